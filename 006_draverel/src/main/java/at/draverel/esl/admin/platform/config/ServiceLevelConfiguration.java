package at.draverel.esl.admin.platform.config;

/**
 * Service level settings of the appliance; only named as a configuration kind.
 */
public class ServiceLevelConfiguration {
}
