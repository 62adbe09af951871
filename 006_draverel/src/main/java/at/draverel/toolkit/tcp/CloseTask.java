/*
 * A WriteTask whose run only shuts down its channel and writes nothing.
 */
package at.draverel.toolkit.tcp;

public class CloseTask extends WriteTask {
	
	public CloseTask(TCPCommunicationChannel tcpChannel) {
		super(tcpChannel);
	}

	@Override
	public void run() {
	    super.tcpChannel.shutdown();
	}
}
