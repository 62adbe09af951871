/*
 * Wraps a TCP channel as a schedulable task whose run calls read on it, and carries a creation
 * time that getTaskTime reports; the one-argument constructor sets that time to 0.
 */
package at.draverel.toolkit.tcp;

import at.draverel.toolkit.tcp.scheduling.TCPTask;

/**
 * A task that reads from its TCP communication channel.
 */
public class ReadTask implements TCPTask {
	
	private final TCPCommunicationChannel tcpChannel;
	private final long taskCreationTime;
	
	public ReadTask(TCPCommunicationChannel tcpChannel) {
		this.tcpChannel = tcpChannel;
		this.taskCreationTime = 0;
	}
	
	public ReadTask(TCPCommunicationChannel tcpChannel, long taskCreationTime) {
		this.tcpChannel = tcpChannel;
		this.taskCreationTime = taskCreationTime;
	}

	public void run() {
		this.tcpChannel.read();
	}

	@Override
    public long getTaskTime() {
        return taskCreationTime;
    }
	
	@Override
	public TCPCommunicationChannel getChannel() {
		return this.tcpChannel;
	}
}
