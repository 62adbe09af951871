/*
 * Builds the committed data command that removes a label's key, reusing the unlock task's own task
 * id and exposing that task's PUK to the code that sends it.
 */
package at.draverel.esl.accesspoint.command;

import at.draverel.esl.admin.platform.config.accesspoint.WirelessConfiguration;
import at.draverel.esl.core.security.Key;
import at.draverel.esl.core.security.Puk;
import at.draverel.esl.updatetask.UnlockLabelUpdateTask;

public class UnlockCommand extends CommittedDataCommand<UnlockLabelUpdateTask>
{

    /**
     * Command code passed to the superclass for this unlock; TransmissionCommandFactory builds
     * this command for an UnlockLabelUpdateTask.
     */
    public final static int REMOVE_KEY = 0x60;

    public UnlockCommand ( final UnlockLabelUpdateTask updateTask , final Key key , final WirelessConfiguration wirelessConfig )
    {
        super (
                updateTask.getTaskId () ,
                REMOVE_KEY ,
                updateTask ,
                key ,
                new byte [16] ,
                false ,
                wirelessConfig
        );
    }

    /**
     * Reads the PUK from the wrapped update task on each call, since this class keeps no field of
     * its own.
     */
    public Puk getPuk ()
    {
        return getUpdateTask ().getPuk ();
    }

}
