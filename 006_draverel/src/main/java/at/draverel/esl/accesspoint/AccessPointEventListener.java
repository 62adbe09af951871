package at.draverel.esl.accesspoint;

/**
 * Told about events of the access point itself.
 */
public interface AccessPointEventListener {

    void tasksAdded();

    void problemDetected(AccessPointProblem problem);

    void uartError();
}
