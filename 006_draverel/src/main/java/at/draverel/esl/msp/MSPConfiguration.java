package at.draverel.esl.msp;

/**
 * Reporting of the access point status to a monitoring service: on or off, and the URL the status
 * is posted to.
 */
public class MSPConfiguration {

    private final boolean enabled;
    private final String url;

    public MSPConfiguration(boolean enabled, String url) {
        this.enabled = enabled;
        this.url = url;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getUrl() {
        return url;
    }
}
