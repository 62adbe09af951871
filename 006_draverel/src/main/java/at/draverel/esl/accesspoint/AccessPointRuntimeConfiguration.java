/*
 * Extends the base runtime configuration with access point state that changes at run time:
 * firmware version, a force-broadcast flag and an identify-mode deadline. Each field is volatile,
 * so a value written by one thread is seen by readers on other threads without locking.
 */
package at.draverel.esl.accesspoint;

import at.draverel.esl.admin.platform.config.RuntimeConfiguration;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.Version;
import at.draverel.toolkit.info.Info;

import org.joda.time.DateTime;

public class AccessPointRuntimeConfiguration extends RuntimeConfiguration {

	/**
	 * Time in minutes how long to enable identify mode
	 */
	public static final int IDENTIFY_MODE_TIME_IN_MINUTES = 5;
	
	/**
	 * Stays UNDEFINED until setFirmwareVersion is called.
	 */
	private volatile Version firmwareVersion = Version.UNDEFINED;
	
	private volatile boolean forceBroadcast = false;
	
	/**
	 * Null means identify mode has never been enabled.
	 */
	private volatile DateTime identifyModeEnabledUntil = null;
		
	public AccessPointRuntimeConfiguration(Info info, int port, boolean simulated) throws InitializationException {
		// Always passes true for parseExtendedInfo to the base class.
		super(info, port, simulated, true);
	}

	public AccessPointRuntimeConfiguration(Info info, int port, boolean simulated, boolean parseExtendedInfo) throws InitializationException {
		super(info, port, simulated, parseExtendedInfo);
	}
	
	public Version getFirmwareVersion() {
		return firmwareVersion;
	}
	
	public void setFirmwareVersion(Version firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}
	
	public boolean isForceBroadcast() {
		return forceBroadcast;
	}

	public void forceBroadcast() {
		this.forceBroadcast = true;
	}
	
	public void resetForceBroadcast() {
		this.forceBroadcast = false;
	}
	
	public boolean isIdentifyModeEnabled() {
		// Enabled at 10:00, this returns true until 10:05 and false after; it is false while the
		// deadline is null.
		return identifyModeEnabledUntil != null && identifyModeEnabledUntil.isAfterNow();
	}
	
	public void enableIdentifyMode() {
		// Calling again resets the deadline to five minutes from the new call instead of adding
		// time.
		identifyModeEnabledUntil = DateTime.now().plusMinutes(IDENTIFY_MODE_TIME_IN_MINUTES);
	}
	
}
