/*
 * Integer unit conversion: 1048575 bytes gives 0, and 2097152 bytes gives 2.
 */
package at.draverel.toolkit;

public class ConversionUtils {

	private ConversionUtils() {
	}

	/**
	 * Whole mebibytes, rounded down.
	 */
	public static long toMegaByte(long bytes) {
		return bytes / (1024L * 1024L);
	}
}
