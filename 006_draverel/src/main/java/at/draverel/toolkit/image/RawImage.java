package at.draverel.toolkit.image;

/**
 * The pixels of an image packed the way a label's display takes them (see {@link RawImageType}).
 */
public interface RawImage {

    int getWidth();

    int getHeight();

    byte[] getBytes();
}
