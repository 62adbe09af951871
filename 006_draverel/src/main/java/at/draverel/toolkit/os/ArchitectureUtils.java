package at.draverel.toolkit.os;

import java.io.File;

public class ArchitectureUtils {

    public static final boolean IS_64_BIT = System.getProperty("os.arch", "").contains("64");

    private ArchitectureUtils() {
    }

    /**
     * Appends a folder to the java.library.path property. The JVM reads that property once at
     * start, so System.loadLibrary does not search a folder added here (it must be given with
     * -Djava.library.path); only code that reads the property itself sees the change.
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
