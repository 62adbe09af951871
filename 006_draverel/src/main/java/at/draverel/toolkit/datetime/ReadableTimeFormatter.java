/*
 * Prints the time between two instants as days, hours, minutes and seconds; the period holds no
 * years, months or weeks, so a span of 40 days prints as "40d 0s".
 */
package at.draverel.toolkit.datetime;

import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.ReadableInstant;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * Writes a time span as days, hours, minutes and seconds, e.g. "2d 3h 4m 5s".
 */
public final class ReadableTimeFormatter {

    /**
     * Zero fields before the seconds are left out, and the seconds always show, so 90 minutes
     * prints "1h 30m 0s"; milliseconds are never printed.
     */
    private static final PeriodFormatter FORMATTER = new PeriodFormatterBuilder()
            .appendDays().appendSuffix("d").appendSeparator(" ")
            .appendHours().appendSuffix("h").appendSeparator(" ")
            .appendMinutes().appendSuffix("m").appendSeparator(" ")
            .printZeroAlways().appendSeconds().appendSuffix("s")
            .toFormatter();

    private ReadableTimeFormatter() {
    }

    public static String printElapsedTime(ReadableInstant start, ReadableInstant end) {
        return FORMATTER.print(new Period(start, end, PeriodType.dayTime()));
    }
}
