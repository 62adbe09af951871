/*
 * A packet with no payload; its shared INSTANCE ignores the input buffer, so filling it reads no
 * bytes.
 */
package at.draverel.toolkit.tcp;

import java.nio.ByteBuffer;

public class InternalClosePacket extends TCPPacket {

	public static InternalClosePacket INSTANCE = new InternalClosePacket();
	
	@Override
	public void fillWithDataFrom(ByteBuffer inputBuffer) {
	}

}
