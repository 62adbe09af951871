/*
 * Holds the width and height of a raw image together with a zeroed byte array whose length comes
 * from the type's getImageSize; getBytes returns that array itself, so callers fill it in place.
 */
package at.draverel.toolkit.image;

/**
 * A raw image whose bytes start cleared, sized for its type.
 */
public class RawImageImpl implements RawImage {

    private final int width;
    private final int height;
    private final byte[] bytes;

    public RawImageImpl(int width, int height, RawImageType type, ColorMapping[] colorMapping) {
        this.width = width;
        this.height = height;
        this.bytes = new byte[type.getImageSize(width, height)];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
