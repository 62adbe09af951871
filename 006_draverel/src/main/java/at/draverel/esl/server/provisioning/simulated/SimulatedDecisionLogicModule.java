/*
 * Answers the provisioning decision-logic questions with fixed values for a test mode: every
 * situation is accepted, and no update, init, password change, operation-mode change or outbound
 * mode is ever requested. Only the thin-mode flag and the reinit answer vary. They come either
 * from the constructor flags or from the settings handed to receive, and ignoreSettings picks
 * which. When ignoreSettings is false, receive has to run before accessPointsRequireReinit or
 * getThinConfig, because until then settings is null.
 */
package at.draverel.esl.server.provisioning.simulated;

import at.draverel.esl.persistence.record.AccessPointInfo;
import at.draverel.esl.server.provisioning.ModuleSpecificSettings;
import at.draverel.esl.server.provisioning.decisionlogic.DecisionLogicModule;
import at.draverel.esl.server.provisioning.decisionlogic.DecisionMode;
import at.draverel.esl.server.provisioning.decisionlogic.TargetConfigValidity;
import at.draverel.esl.server.provisioning.decisionlogic.ThinSettings;
import at.draverel.esl.server.provisioning.field.BaseExtConfigHolder;
import at.draverel.esl.server.provisioning.field.BasicConfigHolder;
import at.draverel.esl.server.provisioning.field.BasicFields;

public class SimulatedDecisionLogicModule implements DecisionLogicModule {

    /**
     * When true, receive drops incoming settings, and thin mode and reinit are answered from the
     * constructor values instead.
     */
    private final boolean ignoreSettings;
    /**
     * Read only by getThinConfig, and only when ignoreSettings is true.
     */
    private final boolean thinModeEnabled;
    /**
     * Stays null until receive runs with ignoreSettings false. The cast in receive throws
     * ClassCastException for any other settings type.
     */
    private SimulatedModuleSettings settings;

    public SimulatedDecisionLogicModule(boolean thinModeEnabled, boolean ignoreSettings) {
        this.ignoreSettings = ignoreSettings;
        this.thinModeEnabled = thinModeEnabled;
    }

    @Override
    public void receive(ModuleSpecificSettings settings) {
        if (!ignoreSettings) {
            this.settings = (SimulatedModuleSettings) settings;
        }
    }

    @Override
    public boolean isUpdateApplicable(BasicConfigHolder configUpdateGoal, BaseExtConfigHolder currentConfig) {
        return false;
    }

    @Override
    public boolean likelyHappenedAfterLastUpdate(long lastUpdateTime, BaseExtConfigHolder newCurrentConfig) {
        return false;
    }

    /**
     * The checks run in order: AP id, then mode, then IP address and port. For example, a target
     * with AP id, IP and port set gives MANUAL_BASIC in decentralized mode, but the same target
     * gives NOT_VALID under CENTRALIZED. No other validity value is ever returned.
     */
    @Override
    public TargetConfigValidity getValidity(BasicConfigHolder targetConfig, DecisionMode mode) {
        if (!targetConfig.isSet(BasicFields.AP_ID)) {

            //  we must have ap id set
            return TargetConfigValidity.NOT_VALID;
        }

        if (mode == DecisionMode.CENTRALIZED) {
            // this decision module does not support centralized mode
            return TargetConfigValidity.NOT_VALID;
        }
        // in decentralized mode both IP and port need to be set
        if (targetConfig.isSet(BasicFields.IP_ADDRESS)
                && targetConfig.isSet(BasicFields.PORT)) {
            return TargetConfigValidity.MANUAL_BASIC;
        } else {
            return TargetConfigValidity.NOT_VALID;
        }
    }


    @Override
    public boolean canComeOnlineWithCurrentSituation(BasicConfigHolder targetConfig, BaseExtConfigHolder providedConfig) {
        // pure test mode - any situation is accepted
        return true;
    }

    @Override
    public boolean didAuthenticationFail(BaseExtConfigHolder providedConfig) {
        return false;
    }

    @Override
    public boolean doWeTryInit(BaseExtConfigHolder providedConfig) {
        return false;
    }

    @Override
    public boolean isRfModuleWorking(BaseExtConfigHolder providedConfig) {
        return true;
    }

    @Override
    public boolean commonSettingsChanged() {
        return false;
    }

    @Override
    public boolean isPasswordChangeRequired(BaseExtConfigHolder providedConfig) {
        return false;
    }

    /**
     * Always false regardless of lastInitTime; together with doWeTryInit returning false, no init
     * is ever attempted.
     */
    @Override
    public boolean isInitAllowed(long lastInitTime) {
        return false;
    }

    /**
     * With ignoreSettings true, settings is never touched, so this works even if receive was never
     * called.
     */
    @Override
    public boolean accessPointsRequireReinit() {
        // two approaches - either we just test execution of the whole situation management
        // or we test also reinit triggering
        return ignoreSettings ? false : settings.accessPointsRequireReinit();
    }

    @Override
    public boolean isOperationModeChangeRequired(ModuleSpecificSettings settings, BaseExtConfigHolder currentConfig) {
        return false;
    }

    @Override
    public boolean isOperationModeChangeSupported(ModuleSpecificSettings settings, AccessPointInfo apInfo) {
        return false;
    }

    @Override
    public ThinSettings getThinConfig() {
        ThinSettings config = new ThinSettings();

        // two approaches -
        // an option for dynamic testing or just controlled test
        if (ignoreSettings) {
            // Controlled test: the value fixed at construction.
            config.setThinModeEnabled(thinModeEnabled);
        } else {
            // Dynamic test: follows whatever settings were last received.
            config.setThinModeEnabled(settings.thinModeEnabled());
        }
        return config;
    }

    @Override
    public boolean isOutboundModeSupported(AccessPointInfo apInfo) {
        return false;
    }
}
