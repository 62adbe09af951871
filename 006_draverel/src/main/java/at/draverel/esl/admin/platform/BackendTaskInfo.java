/*
 * Immutable task name plus optional argument; toString gives the name alone or, for task a with
 * argument b, a(b).
 */
package at.draverel.esl.admin.platform;

/**
 * A task for the platform backend: its name and an optional argument.
 */
public class BackendTaskInfo {

    private final String task;
    private final String argument;

    /**
     * Leaves the argument null, so toString prints the task name alone.
     */
    public BackendTaskInfo(String task) {
        this(task, null);
    }

    public BackendTaskInfo(String task, String argument) {
        this.task = task;
        this.argument = argument;
    }

    public String getTask() {
        return task;
    }

    public String getArgument() {
        return argument;
    }

    @Override
    public String toString() {
        return argument == null ? task : task + "(" + argument + ")";
    }
}
