/*
 * Keeps the settings in force in a static concurrent map that setValue fills. Any key with no
 * stored value falls back to its entry in DEFAULTS at each read. The typed getters parse that
 * text, and an int setting whose text is no number falls back to its default. Because the map is
 * concurrent, reads on any thread see the latest setValue.
 */
package at.draverel.esl.configuration;

import at.draverel.esl.persistence.record.Configuration;
import at.draverel.esl.type.BasicType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service's settings with their defaults; the values in force are those of the configuration
 * dataset, which the service hands over with {@link #setValue(String, String)}.
 */
public final class Config {

    /**
     * These keys are shared between DEFAULTS and the typed getters; the other defaults appear only
     * as literals inside the list.
     */
    public static final String DATABASE_COMPRESSION_TYPE = "databaseCompressionType";
    public static final String DATABASE_CLEANUP_RETENTION_DAYS = "databaseCleanupRetentionDays";
    public static final String DISK_SPACE_SHUTDOWN_THRESHOLD_PERCENT = "diskSpaceShutdownThresholdPercent";
    public static final String WEBSERVICE_USER = "webserviceUser";
    public static final String WEBSERVICE_PASSWORD = "webservicePassword";

    /**
     * The settings every database holds; a new database gets them with their default values.
     */
    public static final List<Configuration> DEFAULTS = Arrays.asList(
            new Configuration("databaseCleanupJobEnabled", BasicType.BOOLEAN, "true"),
            new Configuration("databaseCleanupJobSchedule", BasicType.STRING, "0 0 2 * * ?"),
            new Configuration("databaseCompressionJobEnabled", BasicType.BOOLEAN, "true"),
            new Configuration("databaseCompressionJobSchedule", BasicType.STRING, "0 0 3 ? * SUN"),
            new Configuration("databaseStatisticsJobEnabled", BasicType.BOOLEAN, "true"),
            new Configuration("databaseStatisticsJobSchedule", BasicType.STRING, "0 0 * * * ?"),
            new Configuration("batteryClassificationJobEnabled", BasicType.BOOLEAN, "true"),
            new Configuration("batteryClassificationJobSchedule", BasicType.STRING, "0 30 1 * * ?"),
            new Configuration(DATABASE_COMPRESSION_TYPE, BasicType.STRING, "inplace"),
            new Configuration(DATABASE_CLEANUP_RETENTION_DAYS, BasicType.INTEGER, "30"),
            new Configuration(DISK_SPACE_SHUTDOWN_THRESHOLD_PERCENT, BasicType.INTEGER, "98"),
            new Configuration(WEBSERVICE_USER, BasicType.STRING, "admin"),
            new Configuration(WEBSERVICE_PASSWORD, BasicType.STRING, "admin"));

    /**
     * Holds only the values handed over by setValue; a key absent here is answered from DEFAULTS.
     */
    private static final Map<String, String> values = new ConcurrentHashMap<String, String>();

    private Config() {
    }

    /**
     * A null value removes the key, so later reads return the default again; the branch is needed
     * because ConcurrentHashMap rejects null values.
     */
    public static void setValue(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /**
     * Searches DEFAULTS linearly and returns null for a key that is not in the list.
     */
    private static String getDefaultValue(String key) {
        for (Configuration configuration : DEFAULTS) {
            if (configuration.getName().equals(key)) {
                return configuration.getDefaultValue();
            }
        }
        return null;
    }

    /**
     * Before any setValue, DATABASE_CLEANUP_RETENTION_DAYS gives "30"; after setValue with "14" it
     * gives "14", and after setValue with null it gives "30" again.
     */
    public static String getValue(String key) {
        String value = values.get(key);
        return value != null ? value : getDefaultValue(key);
    }

    /**
     * A value that is no number counts as the default.
     */
    private static int getInt(String key) {
        // Surrounding blanks are trimmed, so " 45 " gives 45. Text such as "abc" throws, and the
        // default is parsed instead, for example 98 for the disk threshold.
        try {
            return Integer.parseInt(getValue(key).trim());
        } catch (NumberFormatException exc) {
            return Integer.parseInt(getDefaultValue(key));
        }
    }

    public static String getDatabaseCompressionType() {
        return getValue(DATABASE_COMPRESSION_TYPE);
    }

    public static int getDatabaseCleanupRetentionDays() {
        return getInt(DATABASE_CLEANUP_RETENTION_DAYS);
    }

    public static int getDiskSpaceShutdownThresholdPercent() {
        return getInt(DISK_SPACE_SHUTDOWN_THRESHOLD_PERCENT);
    }
}
