package at.draverel.toolkit.ftp;

/**
 * Decides whether a remote resource is left out of a download.
 */
public interface DownloadSkipper<T> {

    boolean isSkip();

    boolean skipResource(T resource) throws SkipResourceException;

}
