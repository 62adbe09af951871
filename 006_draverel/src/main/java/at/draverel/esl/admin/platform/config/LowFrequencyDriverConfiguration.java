package at.draverel.esl.admin.platform.config;

/**
 * Low-frequency driver settings of the appliance; only named as a configuration kind.
 */
public class LowFrequencyDriverConfiguration {
}
