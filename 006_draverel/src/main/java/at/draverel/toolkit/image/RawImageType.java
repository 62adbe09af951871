/*
 * Converts between BufferedImage and the packed byte layouts of RawImage, with one enum constant
 * per layout: a one-bit plane, a two-bit plane, and two one-bit planes stored back to back. Each
 * constant packs a BufferedImage into the byte array of a new RawImageImpl using
 * ColorMapping.getValue, unpacks a RawImage into a new BufferedImage using ColorMapping.getColor,
 * and reports the byte size for given dimensions. Pixels are numbered row by row as y * width + x,
 * and the earliest pixel of each byte sits in its most significant bits. Packing only ORs bits in,
 * so it needs the array from getBytes to start with all bits clear.
 */
package at.draverel.toolkit.image;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public enum RawImageType {

    /**
     * One bit per pixel: a pixel sets its bit when the first mapping gives it a value above 0, and
     * leaves the bit clear otherwise.
     */
    TYPE_BINARY {
        public RawImage fromBufferedImage(final BufferedImage source, final ColorMapping[] colorMapping) {
            int width = source.getWidth();
            int height = source.getHeight();

            // Only the black-and-white copy is sampled, three samples per pixel, not the original
            // source.
            BufferedImage image = ImageUtils.toBlackWhite(source);
            Raster raster = image.getRaster();
            RawImage target = new RawImageImpl(width, height, this, colorMapping);
            byte[] data = target.getBytes();

            int[] color = new int[3];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    raster.getPixel(x, y, color);
                    int value = colorMapping[0].getValue(color);
                    if (value > 0) {
                        // Example with width 10: pixel (3, 1) is bit 13, so it goes to byte 1 with
                        // shift 7 - 5 = 2, which is mask 0x04.
                        int currentBitPosition = (y * width) + x;
                        int index = currentBitPosition / 8;
                        int shift = 7 - (currentBitPosition % 8);
                        data[index] |= (byte) (1 << shift);
                    }
                }
            }
            return target;
        }

        public BufferedImage toBufferedImage(final RawImage source, final ColorMapping[] colorMapping) {
            int width = source.getWidth();
            int height = source.getHeight();
            byte[] data = source.getBytes();

            BufferedImage target = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            WritableRaster raster = target.getRaster();

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int currentBitPosition = (y * width) + x;
                    int index = currentBitPosition / 8;
                    int shift = 7 - (currentBitPosition % 8);
                    // Reads the bit back as 0 or 1 and lets the first mapping turn it into the
                    // samples written to the TYPE_INT_RGB raster.
                    int value = ((data[index] >> shift) & 0x01);
                    int[] color = colorMapping[0].getColor(value);
                    raster.setPixel(x, y, color);
                }
            }
            return target;
        }

        // Plain integer division: 16 x 8 pixels give 128 / 8 = 16 bytes.
        public int getImageSize(final int width, final int height) {
            return width * height / 8;
        }
    },
    /**
     * Two bits per pixel, four pixels per byte; the mapping value is stored as it is in the
     * pixel's two-bit slot, and the source is not converted first.
     */
    TYPE_2BIT {

        public RawImage fromBufferedImage(final BufferedImage source, final ColorMapping[] colorMapping) {
            int width = source.getWidth();
            int height = source.getHeight();

            Raster raster = source.getRaster();
            RawImage target = new RawImageImpl(width, height, this, colorMapping);
            byte[] data = target.getBytes();

            int[] color = new int[4];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    raster.getPixel(x, y, color);
                    int value = colorMapping[0].getValue(color);

                    // Example: bit position 6 is byte 1, slot 2, shift 6 - 2 * 2 = 2, so a value
                    // of 3 sets mask 0x0C.
                    int currentBitPosition = (y * width) + x;
                    int index = currentBitPosition / 4;
                    int shift = 6 - (currentBitPosition % 4) * 2;
                    data[index] |= (byte) (value << shift);
                }
            }
            return target;
        }

        public BufferedImage toBufferedImage(final RawImage source, final ColorMapping[] colorMapping) {

            int width = source.getWidth();
            int height = source.getHeight();
            byte[] data = source.getBytes();

            BufferedImage target = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            WritableRaster raster = target.getRaster();

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int currentBitPosition = (y * width) + x;
                    int index = currentBitPosition / 4;
                    int shift = 6 - (currentBitPosition % 4) * 2;
                    // The shift acts on the sign-extended byte, but the mask keeps only the two
                    // low bits, so the value is always 0 to 3.
                    int value = ((byte) (data[index] >> shift) & 0b00000011);
                    int[] color = colorMapping[0].getColor(value);
                    raster.setPixel(x, y, color);
                }
            }
            return target;
        }

        // Example: 16 x 8 pixels give 128 / 4 = 32 bytes.
        public int getImageSize(final int width, final int height) {
            return width * height / 4;
        }
    },
    /**
     * Two one-bit planes of (width * height + 7) / 8 bytes each, stored one after the other.
     * colorMapping[0] fills the first plane and colorMapping[1] the second.
     */
    LINED_UP_IMAGES {

        public RawImage fromBufferedImage(final BufferedImage source, final ColorMapping[] colorMapping) {
            int width = source.getWidth();
            int height = source.getHeight();
            WritableRaster imageRaster = source.getRaster();


            RawImage target = new RawImageImpl(width, height, this, colorMapping);
            ColorModel colorModel = source.getColorModel();
            byte[] data = target.getBytes();

            // Start of the second plane; rounding up keeps a partial last byte inside the first
            // plane, so 10 x 1 pixels give offset 2.
            int offset = ((width * height + 7) / 8);
            // A ComponentColorModel is read through DirectColorResolver and any other colour model
            // through IndexedColorResolver, so both mappings receive samples in the same form.
            ColorResolver colorResolver = colorModel instanceof ComponentColorModel ? new DirectColorResolver() : new IndexedColorResolver();

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int[] color = colorResolver.getColor(colorModel, imageRaster, x, y);
                    int value1 = colorMapping[0].getValue(color);
                    int value2 = colorMapping[1].getValue(color);

                    int currentBitPosition = (y * width) + x;
                    int shift = 7 - (currentBitPosition % 8);
                    int index = currentBitPosition / 8;
                    // A pixel sets its bit in both planes when both mappings return non-zero.
                    if (value1 != 0) {
                        data[index] |= (byte) (1 << shift);
                    }
                    if (value2 != 0) {
                        // Same bit and shift, moved into the second plane by the offset.
                        index += offset;
                        data[index] |= (byte) (1 << shift);
                    }
                }
            }
            return target;
        }


        public BufferedImage toBufferedImage(final RawImage source, final ColorMapping[] colorMapping) {
            int width = source.getWidth();
            int height = source.getHeight();
            byte[] data = source.getBytes();

            // Each plane is unpacked into its own ARGB image, and the target is then built in a
            // fixed order: white fill, then the first plane, then the second plane.
            BufferedImage blackWhiteImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            BufferedImage colorWhiteImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

            int offset = ((width * height + 7) / 8);
            writeBufferedImagePart(blackWhiteImage, 0, data, colorMapping[0]);
            writeBufferedImagePart(colorWhiteImage, offset, data, colorMapping[1]);

            BufferedImage target = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

            ImageUtils.fill(target, Color.WHITE);
            ImageUtils.overlay(target, blackWhiteImage);
            ImageUtils.overlay(target, colorWhiteImage);

            return target;
        }

        // Bit positions come from this image's own width and height, so the image must have the
        // same size as the RawImage the data came from.
        private void writeBufferedImagePart(final BufferedImage image, final int offset, final byte[] data, final ColorMapping colorMapping) {
            int width = image.getWidth();
            int height = image.getHeight();

            WritableRaster raster = image.getRaster();
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int currentBitPosition = (y * width) + x;
                    int index = offset + currentBitPosition / 8;
                    int shift = 7 - (currentBitPosition % 8);
                    int value = ((byte) (data[index] >> shift) & 0x01);

                    int[] color = colorMapping.getColor(value);
                    raster.setPixel(x, y, color);
                }
            }
        }

        @Override
        public int getImageSize(final int width, final int height) {
            // Both planes together, 2 * ((width * height + 7) / 8). For 16 x 8 this gives 32 bytes.
            return 2 * ((width * height + 7) / 8);
        }
    };

    public abstract RawImage fromBufferedImage(final BufferedImage source, final ColorMapping[] colorMapping);

    public abstract BufferedImage toBufferedImage(final RawImage source, final ColorMapping[] colorMapping);

    public abstract int getImageSize(final int width, final int height);
}
