package at.draverel.esl.updatetask;

import at.draverel.esl.core.Page;
import at.draverel.esl.core.labeltype.LabelType;
import at.draverel.esl.wireless.Address;
import at.draverel.toolkit.encoding.DataEncoding;
import at.draverel.toolkit.image.ColorMapping;
import at.draverel.toolkit.image.ImageUtils;
import at.draverel.toolkit.image.RawImageType;
import at.draverel.toolkit.xml.SerializeException;

import java.awt.image.BufferedImage;
import java.util.UUID;

/**
 * Shows an image on one page of a label. Before sending, the image is turned into the label's
 * driving data of {@link RawImageType#TYPE_BINARY}: one bit per pixel (1 = dark), pixel x, y at
 * bit y * width + x, eight pixels per byte with the first in the highest bit. The image is placed
 * at the top left of the display; what lies outside is cut off and the rest stays white.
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
        BufferedImage display = ImageUtils.createImage(width, height, BufferedImage.TYPE_INT_RGB);
        ImageUtils.overlay(display, image);
        byte[] drivingData = RawImageType.TYPE_BINARY.fromBufferedImage(display, new ColorMapping[] { ColorMapping.BLACK_WHITE }).getBytes();
        data = encoding.encode(drivingData);
        compressed = encoding.isCompressing();
    }
}
