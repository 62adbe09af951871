/*
 * Switch page command, id 2, whose two data bytes are the page index and a packed duration code
 * taken from the switch-page timeout table.
 */
package at.draverel.esl.accesspoint.command;

import at.draverel.esl.accesspoint.serial.FrameOutputStream;
import at.draverel.esl.core.labeltype.LabelLookupTables;
import at.draverel.esl.updatetask.SwitchPageUpdateTask;
import at.draverel.toolkit.firmware.LabelLookupTable;

import java.io.IOException;

public class SwitchPageCommand extends CommittedCommand<SwitchPageUpdateTask> {

	public static final int COMMAND_ID = 2;

	public SwitchPageCommand(final SwitchPageUpdateTask updateTask) {
		super(COMMAND_ID, updateTask, null);
	}

	@Override
	protected void writeCommandData(final FrameOutputStream serialStream) throws IOException {
		SwitchPageUpdateTask updateTask = getUpdateTask();
		serialStream.writeByte(updateTask.getPage().getPageIndex());
		serialStream.writeByte(getClosestDuration());
	}

	private int getClosestDuration() {
		LabelLookupTable lookupTable = LabelLookupTables.SWITCH_PAGE_TIMEOUT.getLookupTable();
		// Takes the table's closest match to the requested minutes, so the duration sent can
		// differ from the one toString shows.
		LabelLookupTable.LookupTableIndex closestIndex = lookupTable.findClosestMatch(getUpdateTask().getDurationInMinutes());

		// The base index fills bits 3-4 and the step index bits 0-2, so base 2 and step 5 give (2
		// << 3) | 5 = 21.
		int data = (closestIndex.getBaseIndex() & 0x03) << 3;
		data |= closestIndex.getStepIndex() & 0x07;

		return data;
	}

	@Override
	public String toString() {
		int page = getUpdateTask().getPage().getPageIndex();
		int duration = getUpdateTask().getDurationInMinutes();
		return String.format("SWITCH_PAGE %s, page=%d, durationInMinutes=%d", getAddress(), page, duration);
	}
}
