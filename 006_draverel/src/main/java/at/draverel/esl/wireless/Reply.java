package at.draverel.esl.wireless;

/**
 * The reply data a label sent for a command.
 */
public class Reply {

    private final byte[] data;

    public Reply(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
