/*
 * Supplies the current ProtocolSettings snapshot for the radio protocol.
 */
package at.draverel.esl.accesspoint;

public interface ProtocolSettingsProvider {

    ProtocolSettings getProtocolSettings();
}
