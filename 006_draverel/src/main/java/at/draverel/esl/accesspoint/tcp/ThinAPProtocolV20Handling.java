package at.draverel.esl.accesspoint.tcp;

import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.tcp.TCPSource;
import at.draverel.toolkit.tcp.thinap.CommunicationChannelType;
import at.draverel.toolkit.tcp.thinap.ThinAPPacket;
import at.draverel.toolkit.tcp.thinap.text.RawTextPacket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NonReadableChannelException;
import java.nio.channels.ReadableByteChannel;

/**
 * The class handles low-level TCP communication tasks.
 * It reads byte chunks from the channel and copies them into a
 * ByteBuffer until there are enough bytes to decode the next V20 packet.
 */
public class ThinAPProtocolV20Handling {

    private static ESLLogger logger = ESLLogger.getLogger(ThinAPProtocolV20Handling.class);

    /**
     * Defines the size of the packet length field in bytes.
     */
    private static final int PACKET_LENGTH_FIELD_SIZE = 4;

    /**
     * Buffer for reading data from the associated channel and
     * parsing its contents in text and binary mode.
     */
    private ByteBuffer inputBuffer;

    /**
     * Defines current protocol type to correctly handle
     * data read into the input buffer.
     *
     * Starting type is TEXT.
     */
    enum ProtocolType {
        TEXT, BINARY
    }

    private volatile ProtocolType type;

    /**
     * Defines parsing phases when packet is read in text mode.
     */
    enum TextProtocolPhase {
        FIRST_LINE,
        MESSAGE_TYPE,
        HEADER
    }

    private TextProtocolPhase currentPhase;
    private StringBuilder textBuffer;

    private RawTextPacket currentTextPacket;

    // #################### binary mode section ####################

    private int unprocessedBytes = 0;
    /**
     * Binary mode always expects a length field first.
     */
    private int bytesToProcessInBulk = PACKET_LENGTH_FIELD_SIZE;
    private boolean readLength = true;
    private BinaryPacketHandling binaryPacketHandling;
    private TextPacketHandling textPacketHandling;

    public ThinAPProtocolV20Handling(int inputBufferSize) {
        type = ProtocolType.TEXT;
        textBuffer = new StringBuilder(2048);
        inputBuffer = ByteBuffer.allocate(inputBufferSize);
        // The length field is read little-endian: the bytes 10 00 00 00 (hex) give a packet length
        // of 16.
        inputBuffer.order(ByteOrder.LITTLE_ENDIAN);
        currentPhase = TextProtocolPhase.FIRST_LINE;
        resetTextPacketContext();
    }

    public ThinAPProtocolV20Handling(int inputBufferSize, CommunicationChannelType communicationChannelType) {
        type = ProtocolType.TEXT;
        textBuffer = new StringBuilder(2048);
        inputBuffer = ByteBuffer.allocate(inputBufferSize);
        inputBuffer.order(ByteOrder.LITTLE_ENDIAN);
        currentPhase = TextProtocolPhase.FIRST_LINE;
        resetTextPacketContext();

    }

    public void setBinaryPacketHandling(BinaryPacketHandling binaryPacketHandling) {
        this.binaryPacketHandling = binaryPacketHandling;
    }

    public void setTextPacketHandling(TextPacketHandling textPacketHandling) {
        this.textPacketHandling = textPacketHandling;
    }

    public void switchToBinary() {
        type = ProtocolType.BINARY;
    }

    public boolean readAndDecode(TCPSource source) {
        // switching the protocol type may happen from another thread,
        // so the type field is volatile
        ReadableByteChannel channel = source.getChannel().getReadableChannel();
        boolean noError = true;
        try {
            // Between calls the buffer stays compacted in write mode, so new bytes are appended
            // after any unparsed remainder. A full buffer makes read return 0.
            int bytesRead = channel.read(inputBuffer);
            if (logger.isDebugEnabled()) {
                logger.debug("Read %d bytes (common), protocolType = %s.",
                        bytesRead, type.name());
            }
            // A negative count means end of stream, which is reported as failure.
            if (bytesRead >= 0) {
                if (type == ProtocolType.TEXT) {
                    inputBuffer.flip();
                    byte[] temp = new byte[inputBuffer.remaining()];
                    inputBuffer.get(temp);
                    // All bytes read are turned into text. Bytes that follow a switch to binary
                    // within the same chunk are never parsed as binary.
                    textBuffer.append(new String(temp, "US-ASCII"));
                    handleTextContents(source);
                    inputBuffer.compact();
                    // The switch can happen inside handleTextContents. Binary state is reset so
                    // the next read starts at a length field.
                    if (type == ProtocolType.BINARY) {
                        inputBuffer.clear(); // safety
                        unprocessedBytes = 0;
                        bytesToProcessInBulk = PACKET_LENGTH_FIELD_SIZE;
                        readLength = true;
                    }
                } else {
                    // After flip, this counter equals the bytes between position and limit, both
                    // length fields and packet bodies.
                    unprocessedBytes = unprocessedBytes + bytesRead;
                    inputBuffer.flip();
                    // Each pass reads either a length field or a body. Example: length 10 arrives
                    // with 6 body bytes, so readLength becomes false. A later read of 4 bytes
                    // brings the count to 10 and the packet is handled.
                    while(unprocessedBytes >= bytesToProcessInBulk) {
                        if (readLength) {
                            unprocessedBytes = unprocessedBytes - bytesToProcessInBulk;
                            int packetLength = inputBuffer.getInt();
                            // A length above capacity could never fit in the buffer and would
                            // stall parsing. All buffered data is dropped.
                            if (packetLength < 0 || packetLength > inputBuffer.capacity()) {
                                logger.error("Received invalid packet length: %d.", packetLength);
                                inputBuffer.clear();
                                unprocessedBytes = 0;
                                bytesToProcessInBulk = PACKET_LENGTH_FIELD_SIZE;
                                readLength = true;
                                return false;
                            }
                            // A length of 0 is accepted and passes an empty packet to decoding
                            // right away.
                            bytesToProcessInBulk = packetLength;
                        }
                        if (unprocessedBytes >= bytesToProcessInBulk) {
                            // The count drops before decoding. It matches the buffer position only
                            // if decode consumes exactly bytesToProcessInBulk bytes.
                            unprocessedBytes = unprocessedBytes - bytesToProcessInBulk;
                            logger.debug("handlingPacket ====");
                            handlePacketContents(source, inputBuffer, bytesToProcessInBulk);
                            bytesToProcessInBulk = PACKET_LENGTH_FIELD_SIZE;
                            readLength = true;
                        } else {
                            // the rest of the packet content arrives
                            // with a later read. Let's wait...
                            readLength = false;
                        }
                    }
                    // Moves a partial length field or body to the front for the next read.
                    inputBuffer.compact();
                }
            } else {
                noError = false;
            }
        } catch (NonReadableChannelException nrce) {
            logger.error("Channel was not opened for reading. Programming error.");
            noError = false;
        } catch (AsynchronousCloseException ace) {
            logger.info("Connection was closed by another thread.");
            noError = false;
        } catch (ClosedChannelException cce) {
            logger.info("Trying to operate on a closed channel.");
            noError = false;
        } catch (IOException ioe) {
            logger.error("Got I/O exception when reading from channel. Details: "
            + "%s", ioe.getMessage());
            logger.logException(ioe);
            noError = false;
        } catch (Exception e) {
            logger.error("Got exception when reading from channel. Details: %s",
            e.getMessage());
            logger.logException(e);
            noError = false;
        }
        return noError;
    }

    private void resetTextPacketContext() {
        currentPhase = TextProtocolPhase.FIRST_LINE;
        currentTextPacket = new RawTextPacket();
    }

    /**
     * Incrementally constructs text protocol packet contents.
     * Takes help of {@link #currentTextPacket} and {@link #currentPhase}.
     * Starts from the first character in the text buffer and expects two
     * rules for correct reading:
     * - every line is terminated by \r\n
     * - an empty line serves as a logical packet separator
     * @param source Source where contents come from.
     */
    private void handleTextContents(TCPSource source) {
        int currentPosition = 0;
        while(true){
            int newLinePos = textBuffer.indexOf("\r\n", currentPosition);
            if(newLinePos == -1){
                // Drops consumed lines and keeps an unterminated line for the next read.
                textBuffer.delete(0, currentPosition);
                return;
            } else if (newLinePos == currentPosition) { //Empty line: indicates end of packet
                // Invalid packets are logged and dropped, and the context is reset either way.
                if(currentTextPacket.couldBeValid()) {
                    textPacketHandling.handleTextPacket(source, currentTextPacket);
                }else{
                    logger.error("Received invalid packet: %s.", currentTextPacket.toString());
                }
                resetTextPacketContext();
                currentPosition = newLinePos + 2;
            } else { // read Line
                String line = textBuffer.substring(currentPosition, newLinePos);
                // Line 1 is the message kind, line 2 the message type, and every later line up to
                // the blank line is a header.
                if (currentPhase == TextProtocolPhase.FIRST_LINE) {
                    currentTextPacket.setMessageKind(line);
                    currentPhase = TextProtocolPhase.MESSAGE_TYPE;
                    currentPosition = newLinePos + 2;
                } else if (currentPhase == TextProtocolPhase.MESSAGE_TYPE) {
                    currentTextPacket.setMessageType(line);
                    currentPhase = TextProtocolPhase.HEADER;
                    currentPosition = newLinePos + 2;
                } else {
                    currentTextPacket.addHeaderLine(line);
                    currentPosition = newLinePos + 2;
                }
            }

        }
    }

    private void handlePacketContents(TCPSource source,
                                      ByteBuffer inputBuffer, int bytesInPacket) {
        ThinAPPacket packet = ThinAPPacket.decode(inputBuffer, bytesInPacket);
        binaryPacketHandling.handlePacket(source, packet);
    }
}
