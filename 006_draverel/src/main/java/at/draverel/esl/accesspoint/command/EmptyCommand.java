/*
 * Placeholder command with id 0x00, the undefined address and no key, available as the shared
 * INSTANCE. toString prints EMPTY.
 */
package at.draverel.esl.accesspoint.command;

import at.draverel.esl.wireless.Address;

/**
 * Special command which has no command specified.
 */
public class EmptyCommand extends TransmissionCommand {
    public static TransmissionCommand INSTANCE = new EmptyCommand();
    public static final int COMMAND_ID = 0x00;

    public EmptyCommand() {
        super(COMMAND_ID, Address.UNDEFINED, null);
    }

    @Override
    public String toString() {
        return "EMPTY";
    }

}
