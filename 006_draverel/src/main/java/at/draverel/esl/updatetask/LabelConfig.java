package at.draverel.esl.updatetask;

/**
 * A configuration value of a label, by id, and how the label stores it.
 */
public class LabelConfig {

    public enum Type {
        UNSIGNED_WORD_32, UNSIGNED_WORD_16, SIGNED_WORD_16, SIGNED_BYTE, UNSIGNED_BYTE
    }

    private final int configId;

    private final Type type;

    public LabelConfig(int configId, Type type) {
        this.configId = configId;
        this.type = type;
    }

    public int getConfigId() {
        return configId;
    }

    public Type getType() {
        return type;
    }
}
