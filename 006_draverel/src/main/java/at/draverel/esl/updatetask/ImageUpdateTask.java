package at.draverel.esl.updatetask;

import at.draverel.esl.core.Page;
import at.draverel.esl.core.labeltype.LabelType;
import at.draverel.esl.wireless.Address;
import at.draverel.toolkit.encoding.DataEncoding;
import at.draverel.toolkit.xml.SerializeException;

import java.awt.image.BufferedImage;
import java.util.UUID;

/**
 * Shows an image on one page of a label. Before sending, the image is turned into the label's
 * driving data: one bit per pixel (1 = dark), rows from the top, eight pixels per byte with the
 * leftmost in the highest bit, each row padded to whole bytes. The image is placed at the top
 * left of the display; what lies outside is cut off and the rest stays white.
 */
public class ImageUpdateTask extends ExternalUpdateTask implements DataUpdateTask {

    private final Page page;
    private final boolean preload;
    private final boolean compressionAllowed;
    private final BufferedImage image;

    private volatile byte[] data;
    private volatile boolean compressed;

    public ImageUpdateTask(UUID taskId, Address address, TaskPriority priority, BufferedImage image, Page page, boolean preload,
            boolean compressionAllowed) {
        super(taskId, address, priority);
        this.image = image;
        this.page = page;
        this.preload = preload;
        this.compressionAllowed = compressionAllowed;
    }

    public Page getPage() {
        return page;
    }

    public boolean isPreload() {
        return preload;
    }

    public boolean isCompressionAllowed() {
        return compressionAllowed;
    }

    public boolean isCompressed() {
        return compressed;
    }

    /**
     * The prepared driving data, null until {@link #prepareCompressedDrivingData} succeeded.
     */
    public byte[] getData() {
        return data;
    }

    public void prepareCompressedDrivingData(LabelType labelType, DataEncoding encoding) throws SerializeException {
        int width = labelType.getDisplayWidth();
        int height = labelType.getDisplayHeight();
        if (width <= 0 || height <= 0) {
            throw new SerializeException("No display size known for label type %s", labelType);
        }
        int bytesPerRow = (width + 7) / 8;
        byte[] drivingData = new byte[bytesPerRow * height];
        for (int y = 0; y < Math.min(height, image.getHeight()); y++) {
            for (int x = 0; x < Math.min(width, image.getWidth()); x++) {
                int rgb = image.getRGB(x, y);
                int luminance = (299 * ((rgb >> 16) & 0xFF) + 587 * ((rgb >> 8) & 0xFF) + 114 * (rgb & 0xFF)) / 1000;
                boolean opaque = (rgb >>> 24) >= 128;
                if (opaque && luminance < 128) {
                    drivingData[y * bytesPerRow + x / 8] |= 0x80 >> (x % 8);
                }
            }
        }
        data = encoding.encode(drivingData);
        compressed = encoding.isCompressing();
    }
}
