package at.draverel.esl.updatetask;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The content of a label's auxiliary page: the page shown and for how many minutes, then the
 * page's own bytes.
 */
public class AuxPageData {

    private final int pageIndex;
    private final int durationInMinutes;
    private final byte[] content;

    public AuxPageData(int pageIndex, int durationInMinutes, byte[] content) {
        this.pageIndex = pageIndex;
        this.durationInMinutes = durationInMinutes;
        this.content = content;
    }

    /**
     * Page index (byte), duration in minutes (little-endian word), then the content.
     */
    public byte[] prepareData() {
        ByteBuffer buffer = ByteBuffer.allocate(3 + content.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) pageIndex);
        buffer.putShort((short) durationInMinutes);
        buffer.put(content);
        return buffer.array();
    }
}
