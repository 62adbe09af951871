package at.draverel.toolkit.os;

import java.io.File;

public class ArchitectureUtils {

    public static final boolean IS_64_BIT = System.getProperty("os.arch", "").contains("64");

    private ArchitectureUtils() {
    }

    /**
     * Appends a folder to java.library.path. Java 17 reads that property for the class loaders
     * created after the change; libraries that are loaded through System.load with a full path
     * are not affected.
     */
    public static void addLibraryPath(String path) throws Exception {
        String libraryPath = System.getProperty("java.library.path", "");
        for (String element : libraryPath.split(File.pathSeparator)) {
            if (element.equals(path)) {
                return;
            }
        }
        System.setProperty("java.library.path", libraryPath.isEmpty() ? path : libraryPath + File.pathSeparator + path);
    }
}
