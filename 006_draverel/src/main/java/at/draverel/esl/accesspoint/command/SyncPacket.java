/*
 * Broadcast sync packet for a slot and sync profile that holds a command type, an optional data
 * command and a list of transmission commands. Unused slots in the list are filled with the shared
 * EmptyCommand.INSTANCE. Static factories build each kind of packet, and all fields are final.
 * withCorrectCommandType returns either this packet or a new one whose type fits its contents, and
 * it bases that choice on the count of entries that are not the placeholder.
 */
package at.draverel.esl.accesspoint.command;

import at.draverel.esl.accesspoint.SlotId;
import at.draverel.esl.wireless.Address;
import at.draverel.esl.wireless.Packet;
import at.draverel.esl.wireless.SyncProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections15.CollectionUtils;
import org.apache.commons.collections15.Predicate;
import org.apache.commons.lang.StringUtils;

public class SyncPacket extends Packet {

	/**
	 * Only the data command carries content here; all commandCount slots are placeholders.
	 */
	public static SyncPacket createDataInit(final SlotId slotId, final SyncProfile syncProfile, final CommittedDataCommand<?> dataCommand, final int commandCount) {
		return new SyncPacket(slotId, syncProfile, SyncCommandType.DATA_INIT, dataCommand, getEmptyCommands(commandCount));
	}

	public static SyncPacket createCommandList(final SlotId slotId, final SyncProfile syncProfile, final Collection<TransmissionCommand> commands) {
		// The commands are copied into a new list, so later changes to the caller's collection do
		// not reach the packet.
		return new SyncPacket(slotId, syncProfile, SyncCommandType.COMMAND_LIST, null, new ArrayList<TransmissionCommand>(commands));
	}

	public static SyncPacket createEmpty(final SlotId slotId, final SyncProfile syncProfile, final int commandCount) {
		return new SyncPacket(slotId, syncProfile, SyncCommandType.EMPTY, null, getEmptyCommands(commandCount));
	}

	public static SyncPacket createInvalid(final SlotId slotId, final SyncProfile syncProfile, final int commandCount) {
		return new SyncPacket(slotId, syncProfile, SyncCommandType.INVALID, null, getEmptyCommands(commandCount));
	}

	/**
	 * Every slot holds the same EmptyCommand.INSTANCE, which the non-empty filter recognises by
	 * identity. A count of 0 gives an empty list, and a negative count makes the ArrayList
	 * constructor throw IllegalArgumentException.
	 */
	private static List<TransmissionCommand> getEmptyCommands(final int commandCount) {
		final List<TransmissionCommand> commands = new ArrayList<TransmissionCommand>(commandCount);
		for (int index = 0; index < commandCount; ++index)
			commands.add(EmptyCommand.INSTANCE);
		return commands;
	}

	private final SlotId slotId;

	private final SyncProfile syncProfile;

	private final SyncCommandType commandType;

	private final CommittedDataCommand<?> dataCommand;

	private final List<? extends TransmissionCommand> commands;

	private SyncPacket(final SlotId slotId, final SyncProfile syncProfile, final SyncCommandType commandType, final CommittedDataCommand<?> dataCommand, final List<? extends TransmissionCommand> commands) {
		super(Address.BROADCAST);
		this.slotId = slotId;
		this.syncProfile = syncProfile;
		this.commandType = commandType;
		this.dataCommand = dataCommand;
		this.commands = commands;
	}

	public SyncPacket withCorrectCommandType() {
		return withCorrectCommandType(false);
	}

	/**
	 * DATA_INIT is kept as it is. Otherwise an active data transmission forces DATA, at least one
	 * non-empty command forces COMMAND_LIST, and anything else becomes EMPTY. For example, an
	 * INVALID packet with two placeholders and no active transmission becomes EMPTY. A new packet
	 * is built only when the type changes, and it reuses the same fields and list.
	 */
	public SyncPacket withCorrectCommandType(final boolean activeDataTransmission) {
		if (commandType.isDataInit()) {
			// Data init packets stay untouched.
			return this;
		}
		if (activeDataTransmission) {
			// Data packets stay untouched.
			return commandType.isData() ? this : new SyncPacket(slotId, syncProfile, SyncCommandType.DATA, dataCommand, commands);
		}
		if (getNonEmptyCommandCount() > 0) {
			return commandType.isCommandList() ? this : new SyncPacket(slotId, syncProfile, SyncCommandType.COMMAND_LIST, dataCommand, commands);
		}
		return commandType.isEmpty() ? this : new SyncPacket(slotId, syncProfile, SyncCommandType.EMPTY, dataCommand, commands);
	}

	public SyncCommandType getCommandType() {
		return commandType;
	}

	public boolean isValid() {
		return commandType.isValid();
	}

	public SlotId getSlotId() {
		return slotId;
	}

	public SyncProfile getSyncProfile() {
		return syncProfile;
	}

	public CommittedDataCommand<?> getDataCommand() {
		return dataCommand;
	}

	public List<? extends TransmissionCommand> getCommands() {
		// Read-only view over the packet's own list, not a copy.
		return Collections.unmodifiableList(commands);
	}

	public Collection<? extends TransmissionCommand> getNonEmptyCommands() {
		return CollectionUtils.select(commands, new Predicate<TransmissionCommand>() {

			@Override
			public boolean evaluate(final TransmissionCommand command) {
				// Identity comparison, so only the shared placeholder instance counts as empty.
				return command != EmptyCommand.INSTANCE;
			}
		});
	}

	public int getNonEmptyCommandCount() {
		return getNonEmptyCommands().size();
	}

	public int getCommandCount() {
		return commands.size();
	}

	/**
	 * replySlot is a zero-based index into the commands, and an out-of-range slot throws
	 * IndexOutOfBoundsException.
	 */
	public TransmissionCommand getCommand(final int replySlot) {
		return commands.get(replySlot);
	}

	@Override
	public String toString() {
		// %12s right-aligns the command type name in a 12-character field.
		return String.format("%s slot=%s, %12s { %s }", super.toString(), slotId, commandType, getCommandsString());
	}

	private String getCommandsString() {
		// DATA_INIT packets print their data command in place of the placeholder list.
		return commandType.isDataInit() ? dataCommand.toString() : StringUtils.join(commands, ", ");
	}
}
