/*
 * Fills a BaseConfigHolder over the CommonFields list with the common access point settings: time
 * sync, broadcast, logging, MSP relay, and thin-mode controller values. All values come from
 * Config, except the relay host, which MSPConfigurationBuilder derives from the environment
 * properties, and the thin-mode flag, which the caller passes in.
 */
package at.draverel.esl.server.provisioning.imagotag;

import at.draverel.esl.admin.platform.EnvironmentProperties;
import at.draverel.esl.configuration.Config;
import at.draverel.esl.server.MSPConfigurationBuilder;
import at.draverel.esl.server.provisioning.field.BaseConfigHolder;

/**
 * Common holder for the fixed set of cmws-settings needed for us to configure the AP
 * in the case of the Imagotag2 APs.
 *
 */
public class CommonConfigHolder extends BaseConfigHolder {


	/**
	 * Will initialize with the defaults as per the current ESL-Properties settings.
	 * 
	 * @param env
	 * @param thinModeEnabled
	 */
	CommonConfigHolder( final EnvironmentProperties env , final boolean thinModeEnabled ) {
		// Reading CommonFields.FIELDS initializes CommonFields, whose static initializers fill the
		// list, so the holder is built over the complete field set.
		super( CommonFields.FIELDS );

		set( CommonFields.TIME_SYNC_ENABLED, Config.isTimesyncEnabled() );
		set( CommonFields.TIME_SERVER, Config.getTimeServer() );
		set( CommonFields.TIME_SYNC_UPDATE_INTERVAL_IN_MINUTES, Config.getTimesyncUpdateIntervalInMinutes() );

		set( CommonFields.BROADCAST_ENABLED, Config.isBroadcastEnabled() );
		set( CommonFields.BROADCAST_INTERVAL_IN_MIUTES, Config.getBroadcastIntervalInMinutes() );
		set( CommonFields.BROADCAST_PORT, Config.getBroadcastPort() );

		set( CommonFields.LOG_LEVEL, Config.getLogLevel() );
		set( CommonFields.LOG_REMOTE_ENABLED, Config.isLogSocketAppenderEnabled() );
		set( CommonFields.LOG_REMOTE_ADDRESS, Config.getLogSocketAppenderRemoteAddress() );
		set( CommonFields.LOG_REMOTE_PORT, Config.getLogSocketAppenderPort() );

		set( CommonFields.MSP_RELAY_HOST, MSPConfigurationBuilder.getMspRelayHost( env ) );
		set( CommonFields.MSP_RELAY_PORT, Config.getMspRelayPort() );
		set( CommonFields.MSP_USER, Config.getMspUser() );
		set( CommonFields.MSP_PASSWORD, Config.getMspPassword() );
		set( CommonFields.MSP_DISCOVERY_PATH, Config.getMspDiscoveryPath() );
		set( CommonFields.MSP_UPLOAD_INTERVAL_IN_MINUTES, Config.getMspUploadIntervalInMinutes() );
		set( CommonFields.MSP_ENABLED, Config.isMspIntegrationEnabledOnAccessPoint() );

		set( CommonFields.USE_THIN_MODE, thinModeEnabled );
		// Both branches set all three controller fields. With thin mode off they get neutral
		// values (outbound false, empty address, port -1), so no field is left unset.
		if ( thinModeEnabled ) {
			set( CommonFields.USE_OUTBOUND_MODE, Config.isAccessPointThinUseOutboundMode() );
			set( CommonFields.APC_ADDRESS, Config.getAccessPointThinControllerAddress() );
			int port = Config.getAccessPointThinControllerPort();
			// Only a negative configured port falls back to 7353. For example, -1 becomes 7353,
			// while 0 or 8080 is kept as is.
			if ( port < 0 ) {
				port = 7353;
			}
			set( CommonFields.APC_PORT, port );
		} else {
			set( CommonFields.USE_OUTBOUND_MODE, false );
			set( CommonFields.APC_ADDRESS, "" );
			set( CommonFields.APC_PORT, -1 );
		}
	}

}
