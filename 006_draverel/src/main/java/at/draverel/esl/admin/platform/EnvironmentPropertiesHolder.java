package at.draverel.esl.admin.platform;

/**
 * Keeps the latest environment snapshot; update() takes a new one.
 */
public class EnvironmentPropertiesHolder {

    private volatile EnvironmentProperties properties = new EnvironmentProperties(true);

    public void update() {
        properties = new EnvironmentProperties(true);
    }

    public EnvironmentProperties get() {
        return properties;
    }
}
