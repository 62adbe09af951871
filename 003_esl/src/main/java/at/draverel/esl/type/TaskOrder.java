/*
 * Fixed group of tasks under one name and an external id.
 */
package at.draverel.esl.type;

import at.draverel.esl.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tasks sent to the server together under one name.
 */
public class TaskOrder {

    private final String name;
    private final long externalId;
    private final List<Task> tasks;

    public TaskOrder(String name, long externalId, List<Task> tasks) {
        this.name = name;
        this.externalId = externalId;
        // Copied and wrapped, so later changes to the caller's list don't show and callers of
        // getTasks can't change it; a null list throws a NullPointerException.
        this.tasks = Collections.unmodifiableList(new ArrayList<Task>(tasks));
    }

    public String getName() {
        return name;
    }

    public long getExternalId() {
        return externalId;
    }

    public List<Task> getTasks() {
        return tasks;
    }
}
