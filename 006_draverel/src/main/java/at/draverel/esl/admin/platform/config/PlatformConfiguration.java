/*
 * Wraps the protection level in a nested ProtectionLevelConfiguration created once in the
 * constructor, so every getter call returns the same instance. The level is read by the access
 * point storage, which defaults it to NORMAL.
 */
package at.draverel.esl.admin.platform.config;

import at.draverel.esl.admin.platform.config.accesspoint.ProtectionLevel;

public class PlatformConfiguration {

    private final ProtectionLevelConfiguration protectionLevelConfiguration;

    public PlatformConfiguration(ProtectionLevel protectionLevel) {
        this.protectionLevelConfiguration = new ProtectionLevelConfiguration(protectionLevel);
    }

    public ProtectionLevelConfiguration getProtectionLevelConfiguration() {
        return protectionLevelConfiguration;
    }

    public static class ProtectionLevelConfiguration {

        private final ProtectionLevel protectionLevel;

        public ProtectionLevelConfiguration(ProtectionLevel protectionLevel) {
            this.protectionLevel = protectionLevel;
        }

        public ProtectionLevel getProtectionLevel() {
            return protectionLevel;
        }
    }
}
