package at.draverel.esl.core;

import at.draverel.esl.type.Transaction;

/**
 * Told when the server has taken a task order.
 */
public interface TasksSubmittedNotify {

    void tasksSubmitted(Transaction transaction, int taskCount);
}
