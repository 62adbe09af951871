package at.draverel.esl.accesspoint;

/**
 * State of the data transmission the radio reports with each slot reply (bits 0..2 of the status
 * byte).
 */
public enum TransmissionStatus {

    NO_TRANSMISSION(0), RUNNING(1), FINISHED(2), FAILED(3);

    private final int id;

    private TransmissionStatus(int id) {
        this.id = id;
    }

    public boolean isFinished() {
        return this == FINISHED || this == FAILED;
    }

    public boolean isNoTransmission() {
        return this == NO_TRANSMISSION;
    }

    /**
     * Unknown ids count as a failed transmission.
     */
    public static TransmissionStatus fromId(int id) {
        for (TransmissionStatus status : values()) {
            if (status.id == id) {
                return status;
            }
        }
        return FAILED;
    }
}
