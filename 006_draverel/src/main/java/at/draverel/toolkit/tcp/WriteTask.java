/*
 * Task that a TCPCore runs to write on a TCPCommunicationChannel, either a given byte array or,
 * when no array is held, through the channel's no-argument write; TCPSelector uses the latter when
 * a key becomes writable.
 */
package at.draverel.toolkit.tcp;

import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.tcp.scheduling.TCPTask;

/**
 * Task that requests that an object write some bytes.
 */
public class WriteTask implements TCPTask {
    private static ESLLogger logger = ESLLogger.getLogger(WriteTask.class);

    protected final TCPCommunicationChannel tcpChannel;
    private final byte[] dataArray;
    private final int dataLengthInBytes;
    private final long taskCreationTime;

    /**
     * Data-less form: the null array makes run() call the no-argument write, and the length -1
     * marks that no data is held.
     */
    public WriteTask(TCPCommunicationChannel tcpChannel) {
        this.tcpChannel = tcpChannel;
        this.dataArray = null;
        this.dataLengthInBytes = -1;
        this.taskCreationTime = 0;
    }

    public WriteTask(TCPCommunicationChannel tcpChannel, byte[] dataArray, int dataLengthInBytes) {
        this(tcpChannel, dataArray, dataLengthInBytes, 0);
    }

    /**
     * Passing a null array here also leads to the no-argument write.
     */
    public WriteTask(TCPCommunicationChannel tcpChannel, byte[] dataArray, int dataLengthInBytes, long taskCreationTime) {
        this.tcpChannel = tcpChannel;
        if (logger.isDebugEnabled()) {
            logger.debug("WriteTask: array.length = %d, dataLength = %d.", dataArray == null ? -1 : dataArray.length, dataLengthInBytes);
        }

        this.dataArray = dataArray;
        this.dataLengthInBytes = dataLengthInBytes;
        this.taskCreationTime = taskCreationTime;
    }

    @Override
    public void run() {
        try {
            if (dataArray != null) {
                tcpChannel.write(dataArray, dataLengthInBytes);
            } else {
                tcpChannel.write();
            }
        } catch (Exception e) {
            logger.logException(e);
        }
    }

    @Override
    public long getTaskTime() {
        return taskCreationTime;
    }

    @Override
    public TCPCommunicationChannel getChannel() {
        return tcpChannel;
    }
}
