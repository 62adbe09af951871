/*
 * Identifies a label counter by its id for QueryCounterUpdateTask and its result keys.
 */
package at.draverel.esl.updatetask;

public class LabelCounter {

    private final int counterId;

    public LabelCounter(int counterId) {
        this.counterId = counterId;
    }

    public int getCounterId() {
        return counterId;
    }
}
