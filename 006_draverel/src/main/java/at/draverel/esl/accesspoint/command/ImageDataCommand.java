/*
 * Sends an image for one display page as a data transfer. The header combines the type, 0x20 for a
 * direct image or 0x40 for a preload, with the page index in the low bits. DataCommand adds 0x10
 * when the task marks the data compressed. One constructor sends the task's bytes; the other only
 * announces a given size and carries no bytes.
 */
package at.draverel.esl.accesspoint.command;

import at.draverel.esl.admin.platform.config.accesspoint.WirelessConfiguration;
import at.draverel.esl.core.security.Key;
import at.draverel.esl.updatetask.ImageUpdateTask;

public class ImageDataCommand extends CommittedDataCommand<ImageUpdateTask> {

    public static final int DATA_IMAGE = 0x20;
    public static final int DATA_PRELOAD_IMAGE = 0x40;


    public ImageDataCommand(ImageUpdateTask updateTask, Key key, WirelessConfiguration wirelessConfiguration) {
        // The page index is ORed in without a mask, so only indices 0-15 leave the type and
        // compression bits untouched. For example, a preload of page 2 gives 0x42.
        super(updateTask.getTaskId(),
                (updateTask.isPreload() ? DATA_PRELOAD_IMAGE : DATA_IMAGE) | updateTask.getPage().getPageIndex(),
                updateTask,
                key,
                updateTask.getData(),
                updateTask.isCompressed(),
                wirelessConfiguration);
    }

    public ImageDataCommand(ImageUpdateTask updateTask, Key key, int dataSize, WirelessConfiguration wirelessConfiguration) {
        super(updateTask.getTaskId(),
                (updateTask.isPreload() ? DATA_PRELOAD_IMAGE : DATA_IMAGE) | updateTask.getPage().getPageIndex(),
                updateTask,
                key,
                dataSize,
                updateTask.isCompressed(),
                wirelessConfiguration);
    }

    @Override
    public String toString() {
        ImageUpdateTask updateTask = getUpdateTask();
        int page = updateTask.getPage().getPageIndex();
        boolean preload = updateTask.isPreload();
        return String.format("IMAGE %s, page=%s, preload=%b", super.toString(), page, preload);
    }

}
