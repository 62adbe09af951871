package at.draverel.esl.core;

/**
 * Radio output power levels, from A (lowest) to D (highest); the setting byte is what the radio
 * takes.
 */
public enum OutputPower {
    A(0), B(1), C(2), D(3);

    private final int outputPowerSettingByte;

    OutputPower(int outputPowerSettingByte) {
        this.outputPowerSettingByte = outputPowerSettingByte;
    }

    public int getOutputPowerSettingByte() {
        return outputPowerSettingByte;
    }
}
