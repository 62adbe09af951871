package at.draverel.toolkit.ftp;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.net.ftp.FTPFile;

/**
 * Download skipper does a simple check to see if a previous file with the same filename exists in the download folder.
 * If so this file is to be skipped (usual handling for file downloads).
 */
public class FilenameDownloadSkipper implements DownloadSkipper<FTPFile> {

    private final File downloadFolder;

    private final boolean skip;

    /**
     * Creates a new download skipper that examines the given download folder.
     *
     * @param skip           set to <code>true</code> to prevent the downloader from downloading the same file twice
     * @param downloadFolder local download destination - examines this download folder for the same filename
     */
    public FilenameDownloadSkipper(boolean skip, File downloadFolder) {
        this.skip = skip;
        this.downloadFolder = downloadFolder;
    }

    @Override
    public boolean isSkip() {
        return skip;
    }

    @Override
    public boolean skipResource(FTPFile resource) throws SkipResourceException {
        if (resource == null) {
            // File is null and therefore we should skip this resource
            return true;
        }

        return containsFile(resource.getName());
    }

    private boolean containsFile(String newFileName) throws SkipResourceException {
        if (isFolderOk()) {
            for (String fileName : downloadFolder.list()) {
                if (stripExtensions(fileName).equalsIgnoreCase(stripExtensions(newFileName))) {
                    // We have found this filename in this folder - we should skip this one because this is most likely the same
                    // newly downloaded file
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isFolderOk() throws SkipResourceException {
        if (downloadFolder == null) {
            throw new SkipResourceException("Download folder must not be null");
        } else if (!downloadFolder.exists()) {
            throw new SkipResourceException("Download folder %s doesn't exist", downloadFolder.getName());
        } else if (!downloadFolder.isDirectory()) {
            throw new SkipResourceException("Download folder %s is not a directory", downloadFolder.getName());
        } else if (!downloadFolder.canWrite()) {
            throw new SkipResourceException("Download folder %s is not writable", downloadFolder.getName());
        }

        return true;
    }

    private String stripExtensions(String fileName) {
        String name = fileName;
        while (hasExtension(name)) {
            // Strip off extension
            name = FilenameUtils.removeExtension(name);
        }
        return name;
    }

    private boolean hasExtension(String fileName) {
        return FilenameUtils.indexOfExtension(fileName) >= 0;
    }
}
