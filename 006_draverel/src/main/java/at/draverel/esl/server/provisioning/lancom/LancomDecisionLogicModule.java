package at.draverel.esl.server.provisioning.lancom;

import at.draverel.esl.configuration.Config;
import at.draverel.esl.persistence.record.AccessPointInfo;
import at.draverel.esl.server.provisioning.ModuleSpecificSettings;
import at.draverel.esl.server.provisioning.decisionlogic.BaseDecisionLogicModule;
import at.draverel.esl.server.provisioning.decisionlogic.DecisionLogicModule;
import at.draverel.esl.server.provisioning.decisionlogic.ThinSettings;
import at.draverel.esl.server.provisioning.field.BaseExtConfigHolder;
import at.draverel.esl.server.provisioning.field.BasicConfigHolder;
import at.draverel.esl.server.provisioning.field.BasicFields;
import at.draverel.esl.server.provisioning.field.ConfigField;
import at.draverel.esl.server.provisioning.field.ConfigFieldValue;

import java.util.Map;

/**
 * Lancom decision logic. Readiness and init decisions depend on whether the UDP port is set;
 * operation-mode changes are always reported as unsupported and not required.
 */
public class LancomDecisionLogicModule extends BaseDecisionLogicModule implements DecisionLogicModule {

    private LancomModuleSettings settings;

    @Override
    public boolean isUpdateApplicable(BasicConfigHolder configUpdateGoal, BaseExtConfigHolder currentConfig) {
        // update is always applicable - it does not depend on current settings
        return true;
    }

    /**
     * True whenever no UDP port is set. With a UDP port, WE_PAPER_MODULE_OPERATING must be present
     * and true; an unset field counts as not operating.
     */
    private boolean innerCanComenOnlineWithCurrentSituation(BasicConfigHolder targetConfig, LancomConfigHolder providedConfig) {
        // without UDP port the situation is accepted, otherwise the paper module has to report operating

        return !providedConfig.isUdpPortSet()
                || (providedConfig.isSet(LancomFields.WE_PAPER_MODULE_OPERATING)
                && providedConfig.get(LancomFields.WE_PAPER_MODULE_OPERATING).getBoolValue());
    }

    @Override
    public boolean canComeOnlineWithCurrentSituation(BasicConfigHolder targetConfig, BaseExtConfigHolder providedConfig) {
        // If the target reports both assigned and empty, the assigned branch wins because it is
        // checked first.
        boolean isStaticAddressAssigned = targetConfig.isStaticAddressAssigned();
        boolean isStaticAddressEmpty = targetConfig.isStaticAddressEmpty();

        // setting up according to target config
        if (isStaticAddressAssigned) {
            for (Map.Entry<ConfigField, ConfigFieldValue> entry : targetConfig.getConfigFields()) {
                // A differing hostname alone never blocks coming online.
                if (entry.getKey().equals(BasicFields.HOSTNAME)) {
                    // skip hostname check
                    continue;
                }

                // Every other target field must match the provided basic value; the first mismatch
                // rejects.
                if (!entriesMatch(entry, providedConfig.getBasicConfig().get(entry.getKey()))) {
                    return false;
                }
            }

            // providedConfig must be a LancomConfigHolder, otherwise the cast throws
            // ClassCastException.
            return innerCanComenOnlineWithCurrentSituation(targetConfig, (LancomConfigHolder) providedConfig);
        }
        else if (isStaticAddressEmpty) {

            // address should be empty - this means that each "important" parameter should be correct
            if (targetConfig.anyNotMandatoryAddressFieldSet()) {
                // any of these is set, if we are supposed to set them - we need to return
                return false;
            }

            // wireless channel should be provided - if it is not - we need to set it
            if (targetConfig.isSet(BasicFields.WIRELESS_CHANNEL) && !targetConfig.get(BasicFields.WIRELESS_CHANNEL).matches(providedConfig.getBasicConfig().get(BasicFields.WIRELESS_CHANNEL))) {
                // The wireless channel is compared only when the target sets one.
                return false;
            }

            return innerCanComenOnlineWithCurrentSituation(targetConfig, (LancomConfigHolder) providedConfig);
        }
        // A target with neither an assigned nor an empty static address never comes online.
        return false;
    }

    @Override
    public void receive(ModuleSpecificSettings settings) {
        // Until this runs, settings is null, and doWeTryInit, isPasswordChangeRequired,
        // accessPointsRequireReinit and getThinConfig would throw.
        this.settings = (LancomModuleSettings) settings;
    }


    // interface methods

    @Override
    public boolean likelyHappenedAfterLastUpdate(long lastUpdateTime, BaseExtConfigHolder newCurrentConfig) {
        // assume update can (theoretically) be done in 7 seconds
        return lastUpdateTime + 7000 < newCurrentConfig.getDiscoveryTime();
    }


    @Override
    public boolean didAuthenticationFail(BaseExtConfigHolder providedConfig) {
        LancomConfigHolder temp = (LancomConfigHolder) providedConfig;
        return !temp.wasAuthenticationSuccessful();
    }

    @Override
    public boolean doWeTryInit(BaseExtConfigHolder providedConfig) {
        LancomConfigHolder temp = (LancomConfigHolder) providedConfig;
        // Init is only tried while no UDP port is set and the configured password differs from the
        // default.
        return !temp.isUdpPortSet() && !settings.getDefaultPassword().equals(settings.getPassword());
    }

    @Override
    public boolean isRfModuleWorking(BaseExtConfigHolder providedConfig) {
        LancomConfigHolder temp = (LancomConfigHolder) providedConfig;
        return temp.isOperating();
    }

    @Override
    public boolean commonSettingsChanged() {
        return false;
    }

    @Override
    public boolean isPasswordChangeRequired(BaseExtConfigHolder providedConfig) {
        // Depends only on the settings; providedConfig is ignored.
        return !settings.getDefaultPassword().equals(settings.getPassword());
    }

    @Override
    public boolean isInitAllowed(long lastInitTime) {
        // The 1000L keeps the multiplication in long. With an interval of 30 s, init is allowed
        // only after more than 30000 ms have passed.
        return (System.currentTimeMillis() - lastInitTime) > Config.getLancomInitRetryIntervalInSeconds() * 1000L;
    }

    @Override
    public boolean accessPointsRequireReinit() {
        return settings.accessPointsRequireReinit();
    }

    // operation mode management - not used for lancom, we use decision based on the fact if we have UDP port activated

    @Override
    public boolean isOperationModeChangeRequired(ModuleSpecificSettings settings, BaseExtConfigHolder currentConfig) {
        return false;
    }

    @Override
    public boolean isOperationModeChangeSupported(ModuleSpecificSettings settings, AccessPointInfo apInfo) {
        // Because this is false, OperationModeSituation takes no action for Lancom access points.
        return false;
    }

    @Override
    public ThinSettings getThinConfig() {
        ThinSettings thinConfig = new ThinSettings();
        // Only the thin-mode flag is set; other ThinSettings values keep their defaults.
        thinConfig.setThinModeEnabled(settings.thinModeEnabled());

        return thinConfig;
    }

    @Override
    public boolean isOutboundModeSupported(AccessPointInfo apInfo) {
        // With outbound mode unsupported, MatchResult skips the APC address and port checks.
        return false;
    }


}
