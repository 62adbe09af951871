package at.draverel.toolkit.appliance.led;

import java.util.ArrayList;
import java.util.List;

/**
 * The command line of an LED control executable: the executable followed by its arguments.
 */
public class LedCommand {

    private final List<String> command = new ArrayList<>();

    public void addArgument(String argument) {
        command.add(argument);
    }

    public void addArgument(long argument) {
        command.add(Long.toString(argument));
    }

    public List<String> getCommand() {
        return command;
    }
}
