/*
 * Run state of an access point as the controller's table shows it, each with display text.
 */
package at.draverel.esl.accesspoint.controller;

public enum ControllerStatus {

    RUNNING("Running"), NOT_RUNNING("Stopped");

    private final String statusText;

    ControllerStatus(String statusText) {
        this.statusText = statusText;
    }

    public String getStatusText() {
        return statusText;
    }
}
