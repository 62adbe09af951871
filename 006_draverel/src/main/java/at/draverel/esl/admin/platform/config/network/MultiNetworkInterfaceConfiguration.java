package at.draverel.esl.admin.platform.config.network;

/**
 * Network settings of a device with more than one interface; only named as a configuration kind.
 */
public class MultiNetworkInterfaceConfiguration {
}
