package at.draverel.esl.server.provisioning.decisionlogic;

import at.draverel.esl.persistence.record.AccessPointInfo;
import at.draverel.esl.server.provisioning.ModuleSpecificSettings;
import at.draverel.esl.server.provisioning.SettingsReceiver;
import at.draverel.esl.server.provisioning.field.BaseExtConfigHolder;
import at.draverel.esl.server.provisioning.field.BasicConfigHolder;

/**
 * Vendor-specific rules for the provisioning process, which also receive settings as a
 * SettingsReceiver. isUpdateApplicable decides whether a module handles a given provisioning
 * attempt. The other checks then drive initialization, password and operation-mode decisions for
 * that attempt.
 */
public interface DecisionLogicModule extends SettingsReceiver {


	/**
	 * Should return true if the provision attempt is for this vendor specific module.
	 */
	public boolean isUpdateApplicable(BasicConfigHolder target, BaseExtConfigHolder current);

	/**
	 * Will return true if we need to perform a settings update.
	 */
	public boolean commonSettingsChanged();


	/**
	 * Indicates whether access points have to be (re)initialized yet again because of
	 * module specific settings change.
	 */
	public boolean accessPointsRequireReinit();


	/**
	 * Might return <code>null</code> in case thin ap mode is disabled.
	 * This means that thin mode config is not to be passed to AP.
	 */
	public ThinSettings getThinConfig();

	/**
	 * Tries to determine if a certain event, such as an authentication failure likely happened
	 * after the last update to the controller.
	 * An indicator of this might the last successful contact to the access point, which is likely to
	 * have happened after the last update to the controller.
	 * <br/>
	 * It will only decide true if the connection to the controller is actually not working at the
	 * moment, otherwise it probably means the arguments are wrong and we are just outdated.
	 * 
	 * @param lastContactToAccessPoint
	 * @param current
	 */
	public boolean likelyHappenedAfterLastUpdate(long lastContactToAccessPoint, BaseExtConfigHolder current);

	/**
	 * Should return whether the config that should be provisioned is viable for the provisioning
	 * process to continue or whether there is something fundamentally wrong with the data that
	 * our current target configHolder represents right now.
	 * Checking password-validity may be part of this.
	 * This is implicitly a check targeted at the data that is to be provisioned since this should
	 * be a VERY rare case when it is determined that the data is invalid or impossible to be
	 * applied.
	 * 
	 * @param current
	 */
	public TargetConfigValidity getValidity(BasicConfigHolder current, DecisionMode decisionMode);


	/**
	 * Should return true if with the current situation, given the attempted configuration by
	 * an autoprovisioning attempt and the controllers last reported configuration we are able to
	 * establish a connection and go online.<br/>
	 * 
	 * As for the controller's last reported configuration it makes sense to ignore the
	 * configuration diff, as this will lead to either failure or success to provision the
	 * controller, which will also act as our corrective.
	 * 
	 * @param current
	 * @param target
	 */
	public boolean canComeOnlineWithCurrentSituation(BasicConfigHolder current, BaseExtConfigHolder target);

	/**
	 * Should return true if the provisioning attempt genuinely ( or fairly likely ) aborted due to
	 * authentication failure of some kind.
	 */
	public boolean didAuthenticationFail(BaseExtConfigHolder current);

	/**
	 * Decides whether an initialization attempt is to be made for the given configuration.
	 * 
	 * @param current
	 */
	public boolean doWeTryInit(BaseExtConfigHolder current);


	/**
	 * Should return <code>true</code> if it is not to early, not to fast and not to slow
	 * to try and initialize right now.
	 * 
	 * @param lastInitTime
	 */
	public boolean isInitAllowed(long lastInitTime);

	/**
	 * Should return true if the current wireless module is a working one.
	 * 
	 * @param current
	 */
	public boolean isRfModuleWorking(BaseExtConfigHolder current);

	/**
	 * Should return true if the target config's password should be MD5 and we need to change it on the device.
	 * 
	 * @param current
	 */
	public boolean isPasswordChangeRequired(BaseExtConfigHolder current);

	/**
	 * Unlike isOperationModeChangeRequired, this check looks at the module settings together with
	 * the stored access point record rather than a reported configuration. Callers can use it to
	 * decide whether a mode switch may be attempted at all before asking if one is needed.
	 */
	public boolean isOperationModeChangeSupported(ModuleSpecificSettings bss, AccessPointInfo info);

	/**
	 * Should return true if we requested thin mode but it's not set
	 * or if we requested "normal mode" but it's not set.
	 * 
	 * @param bss
	 * @param current
	 */
	public boolean isOperationModeChangeRequired(ModuleSpecificSettings bss, BaseExtConfigHolder current);

	/**
	 * Should return true the outbound mode specified by the access point object is a
	 * supported as a target mode for this module.
	 * 
	 * @param info
	 */
	public boolean isOutboundModeSupported(AccessPointInfo info);

}
