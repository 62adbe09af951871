/*
 * A command task naming a page and how many minutes the label shows it; when read from XML, both
 * come from the page and duration attributes.
 */
package at.draverel.esl.updatetask;

import at.draverel.esl.core.Page;
import at.draverel.esl.wireless.Address;

import java.util.UUID;

/**
 * Makes a label show another page for a while.
 */
public class SwitchPageUpdateTask extends ExternalUpdateTask implements CommandUpdateTask {

    private final Page page;
    /**
     * Stored as given; no range is checked here.
     */
    private final int durationInMinutes;

    public SwitchPageUpdateTask(UUID taskId, Address address, TaskPriority priority, Page page, int durationInMinutes) {
        super(taskId, address, priority);
        this.page = page;
        this.durationInMinutes = durationInMinutes;
    }

    public Page getPage() {
        return page;
    }

    public int getDurationInMinutes() {
        return durationInMinutes;
    }
}
