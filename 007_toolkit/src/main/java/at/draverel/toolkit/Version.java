package at.draverel.toolkit;

/**
 * A release version major.minor.patch with an optional branch name and a build number. Versions
 * compare by major, minor, patch and then build; the branch name does not take part.
 */
public class Version implements Comparable<Version> {

	public static final Version UNDEFINED = new Version((byte) 0, (byte) 0, (byte) 0, null);

	private final int major;
	private final int minor;
	private final int patch;
	private final String branch;
	private final int build;

	public Version(byte major, byte minor, byte patch, String branch) {
		this(major, minor, patch, branch, 0);
	}

	public Version(Version version, int build) {
		this(version.major, version.minor, version.patch, version.branch, build);
	}

	private Version(int major, int minor, int patch, String branch, int build) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
		this.branch = branch;
		this.build = build;
	}

	/**
	 * Parses "major.minor.patch", optionally followed by "-branch"; missing parts count as 0.
	 */
	public static Version fromString(String text) {
		String versionText = text.trim();
		String branch = null;
		int dash = versionText.indexOf('-');
		if (dash >= 0) {
			branch = versionText.substring(dash + 1);
			versionText = versionText.substring(0, dash);
		}
		String[] parts = versionText.split("\\.");
		if (parts.length > 3) {
			throw new IllegalArgumentException("Not a version: " + text);
		}
		int[] numbers = new int[3];
		for (int i = 0; i < parts.length; i++) {
			numbers[i] = Integer.parseInt(parts[i]);
		}
		return new Version(numbers[0], numbers[1], numbers[2], branch, 0);
	}

	/**
	 * Decodes a version packed into one byte: major in bits 7-5, minor in bits 4-3, patch in bits
	 * 2-0. For example 0x56 is 2.2.6.
	 */
	public static Version fromByte(int encoded) {
		return new Version((encoded >> 5) & 0x07, (encoded >> 3) & 0x03, encoded & 0x07, null, 0);
	}

	public String getVersionString() {
		return major + "." + minor + "." + patch;
	}

	public int getBuild() {
		return build;
	}

	public boolean isNewer(Version other) {
		return compareTo(other) > 0;
	}

	public boolean isEqualOrNewer(Version other) {
		return compareTo(other) >= 0;
	}

	@Override
	public int compareTo(Version other) {
		int result = Integer.compare(major, other.major);
		if (result == 0) {
			result = Integer.compare(minor, other.minor);
		}
		if (result == 0) {
			result = Integer.compare(patch, other.patch);
		}
		if (result == 0) {
			result = Integer.compare(build, other.build);
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Version && compareTo((Version) obj) == 0;
	}

	@Override
	public int hashCode() {
		return ((major * 31 + minor) * 31 + patch) * 31 + build;
	}

	@Override
	public String toString() {
		return branch == null || branch.isEmpty() ? getVersionString() : getVersionString() + "-" + branch;
	}
}
