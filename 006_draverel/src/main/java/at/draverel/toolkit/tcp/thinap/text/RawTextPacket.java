package at.draverel.toolkit.tcp.thinap.text;

import java.util.ArrayList;
import java.util.List;

/**
 * The lines of one received text packet before they are interpreted.
 */
public class RawTextPacket {

    private String messageKind;
    private String messageType;
    private final List<String> headerLines = new ArrayList<>();

    public String getMessageKind() {
        return messageKind;
    }

    public void setMessageKind(String messageKind) {
        this.messageKind = messageKind;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void addHeaderLine(String line) {
        headerLines.add(line);
    }

    public List<String> getHeaderLines() {
        return headerLines;
    }

    /**
     * A packet needs at least its kind and its message type line.
     */
    public boolean couldBeValid() {
        return messageKind != null && messageType != null;
    }

    @Override
    public String toString() {
        return "RawTextPacket [kind=" + messageKind + ", type=" + messageType + ", headers=" + headerLines + "]";
    }
}
