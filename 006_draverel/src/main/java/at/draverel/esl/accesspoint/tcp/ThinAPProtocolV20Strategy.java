/*
 * Wires the V20 decoder into a TCP event strategy: reads go to the handling object, which passes
 * finished text packets to a default text handler and binary packets to a default binary handler,
 * each forwarding to a destination set later. After a successful connect, an introduction request
 * for the channel type and access point id is queued as a write. Disconnects reach the event
 * receiver only if one has been set.
 */
package at.draverel.esl.accesspoint.tcp;

import at.draverel.toolkit.tcp.TCPCommunicationChannel;
import at.draverel.toolkit.tcp.TCPEventStrategy;
import at.draverel.toolkit.tcp.TCPSource;
import at.draverel.toolkit.tcp.WriteTask;
import at.draverel.toolkit.tcp.thinap.CommunicationChannelType;
import at.draverel.toolkit.tcp.thinap.PacketDestinationStrategy;
import at.draverel.toolkit.tcp.thinap.TCPEventReceiver;
import at.draverel.toolkit.tcp.thinap.text.IntroductionRequestPacket;

/**
 * V20 protocol strategy.
 *
 * Decodes read data via {@link ThinAPProtocolV20Handling} and passes
 * disconnect notices to the event receiver.
 *
 * It automatically sends an introduction request for the desired
 * communication channel type after connecting.
 */
public class ThinAPProtocolV20Strategy implements TCPEventStrategy {

    /**
     * Volatile because the receiver may be set on one thread and read on another;
     * detectedDisconnect copies it to a local before use.
     */
    private volatile TCPEventReceiver eventReceiver;

    private final ThinAPProtocolV20Handling handling;
    private final DefaultTextPacketHandling textHandling;
    private final DefaultBinaryPacketHandling binaryHandling;
    private final CommunicationChannelType channelType;
    private final int apId;

    public ThinAPProtocolV20Strategy(int inputBufferSize, int apId) {
        this.handling = new ThinAPProtocolV20Handling(inputBufferSize);
        // This constructor always uses the SLOT channel type, for both the text handler and the
        // introduction request.
        this.channelType = CommunicationChannelType.SLOT;
        this.textHandling = new DefaultTextPacketHandling(channelType);
        this.binaryHandling = new DefaultBinaryPacketHandling();
        // Both handlers must be attached before the first read, because the decoder calls them
        // with no null check.
        handling.setTextPacketHandling(textHandling);
        handling.setBinaryPacketHandling(binaryHandling);
        this.apId = apId;
    }

    public ThinAPProtocolV20Strategy(int inputBufferSize,CommunicationChannelType channelType, int apId){
        this.handling = new ThinAPProtocolV20Handling(inputBufferSize, channelType);
        this.channelType = channelType;
        this.textHandling = new DefaultTextPacketHandling(channelType);
        this.binaryHandling = new DefaultBinaryPacketHandling();
        handling.setTextPacketHandling(textHandling);
        handling.setBinaryPacketHandling(binaryHandling);
        this.apId = apId;
    }

    public void setBinaryPacketDestinationStrategy(PacketDestinationStrategy destination){
        binaryHandling.setPacketDestinationStrategy(destination);
    }

    public void setTextPacketDestinationStrategy(PacketDestinationStrategy destination){
        textHandling.setPacketDestinationStrategy(destination);
    }

    @Override
    public void set(TCPEventReceiver receiver) {
        this.eventReceiver = receiver;
    }

    @Override
    public boolean readAndDecode(TCPSource source) {
        // Returns false at end of stream, on an invalid binary length, or on any exception the
        // decoder catches.
        return handling.readAndDecode(source);
    }

    @Override
    public void doAfterSuccesfullyConnected(TCPSource source) {
        byte[] initPacket = IntroductionRequestPacket.create(channelType, apId);
        // The whole packet is written, since its full array length is passed.
        source.getCore().submit(new WriteTask(source.getChannel(), initPacket, initPacket.length));
    }

    @Override
    public void doAfterWasAccepted(TCPSource source) {

    }

    @Override
    public void doAfterConnectAttemptFailed(TCPSource source) {

    }

    @Override
    public void detectedDisconnect(TCPCommunicationChannel comChannel) {
        // A single read of the field, so the null check and the call use the same receiver.
        TCPEventReceiver temp = eventReceiver;
        if (temp != null) {
            temp.channelDisconnectNotice(comChannel);
        }
    }

    @Override
    public int getApId() {
        return apId;
    }


    /**
     * If this happens during a text read, the decoder drops any bytes still buffered and starts
     * binary parsing from a fresh 4-byte length field.
     */
    public void switchToBinary(){
        handling.switchToBinary();
    }
}
