package at.draverel.esl.accesspoint;

/**
 * Problems an access point reports in its service status.
 */
public enum AccessPointProblem {
    UART_ERROR("uart-error"),
    PIPELINE_HAZARD("pipeline-hazard"),
    TRANSMISSION_RESTART("transmission-restart"),
    SLOT_CHANNEL_LOST("slot-channel-lost");

    private final String problem;

    AccessPointProblem(String problem) {
        this.problem = problem;
    }

    public String toProblem() {
        return problem;
    }
}
