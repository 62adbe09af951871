/*
 * Base for commands sent to an address. It keeps a header byte, the address and an optional key,
 * and writes a command as the header byte, then the address part, then the data bytes, which
 * subclasses may override.
 */
package at.draverel.esl.accesspoint.command;

import at.draverel.esl.accesspoint.serial.FrameOutputStream;
import at.draverel.esl.core.security.Key;
import at.draverel.esl.wireless.Address;

import java.io.IOException;

public abstract class TransmissionCommand {

	public static final int COMMAND_DATA_SIZE = 2;

	public static final int COMMAND_REPLY_DATA_SIZE = 4;

	/**
	 * Keeps the low four bits of the header as the command id, so header 0x61 gives id 1.
	 */
	public static final int COMMAND_ID_MASK = 0x0F;

	private final int commandHeader;

	private final Address address;

	private final Key key;

	public TransmissionCommand(final int commandHeader, final Address address, final Key key) {
		this.commandHeader = commandHeader;
		this.address = address;
		this.key = key;
	}

	public Address getAddress() {
		return address;
	}

	public Key getKey() {
		return key;
	}

	public boolean isEncrypted() {
		return key != null;
	}

	/**
	 * The key field is always written: with no key, the bytes of Key.emptyKey() take its place.
	 */
	public void writeKey(final FrameOutputStream serialStream) throws IOException {
		if (key != null) {
			serialStream.writeBytes(key.toBytes());
		} else {
			serialStream.writeBytes(Key.emptyKey().toBytes());
		}
	}

	public void writeCommand(final FrameOutputStream serialStream) throws IOException {
		serialStream.writeByte(getCommandHeader());
		serialStream.writeAddressPart(getAddress());
		writeCommandData(serialStream);
	}

	public int getCommandId() {
		return commandHeader & COMMAND_ID_MASK;
	}

	protected int getCommandHeader() {
		return commandHeader;
	}

	/**
	 * The default data is COMMAND_DATA_SIZE (two) zero bytes; the overriding commands in this
	 * package also write two bytes.
	 */
	protected void writeCommandData(final FrameOutputStream serialStream) throws IOException {
		for (int index = 0; index < COMMAND_DATA_SIZE; ++index)
			serialStream.writeByte(0x00);
	}

	@Override
	public String toString() {
		return String.format("%s %s", getClass().getSimpleName(), address);
	}
}
