package at.draverel.esl.admin.platform.config.accesspoint;

/**
 * Whether the access point takes its configuration from the network automatically; null when
 * not known.
 */
public class AutoConfiguration {

    public static final AutoConfiguration UNKNOWN = new AutoConfiguration(null);

    private final Boolean enabled;

    public AutoConfiguration(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean isEnabled() {
        return enabled;
    }
}
