package at.draverel.toolkit.file;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The commons-io file utilities plus relative paths.
 */
public class FileUtils extends org.apache.commons.io.FileUtils {

	/**
	 * Path of the target relative to the base directory, e.g. "/a/b/c.png" against "/a/d" gives
	 * "../b/c.png" with "/" as separator. Throws IllegalArgumentException when no relative path
	 * exists (different roots).
	 */
	public static String getRelativePath(String targetPath, String basePath, String separator) {
		Path relative = Paths.get(basePath).normalize().relativize(Paths.get(targetPath).normalize());
		StringBuilder builder = new StringBuilder();
		for (Path element : relative) {
			if (builder.length() > 0) {
				builder.append(separator);
			}
			builder.append(element.toString());
		}
		return builder.toString();
	}
}
