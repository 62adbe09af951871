/*
 * Maps a label's firmware version to one of four fixed feature sets, each later protocol level
 * adding features to the one before. forFirmwareVersion tests thresholds from newest to oldest, so
 * the first threshold the version reaches wins. Since the constructor is private, these four
 * constants are the only instances and can be compared by identity.
 */
package at.draverel.esl.accesspoint;

import at.draverel.toolkit.Version;

public class LabelFeatures {
		
	public static final LabelFeatures BASIC_PROTOCOL = new LabelFeatures(false, false, false, false);
	public static final LabelFeatures COMPRESSION_SUPPORTED = new LabelFeatures(false, false, true, false);
	public static final LabelFeatures EXTENDED_PROTOCOL = new LabelFeatures(false, true, true, false);
	public static final LabelFeatures SECURE_PROTOCOL = new LabelFeatures(false, true, true, true);
	
	public final static Version COMPRESSION_SUPPORTED_VERSION = Version.fromString("2.2.6");
	public final static Version EXTENDED_PROTOCOL_VERSION = Version.fromString("2.3.1");
	public final static Version SECURE_PROTOCOL_VERSION = Version.fromString("3.0.0");
	
	/**
	 * For example, 2.3.0 fails the 3.0.0 and 2.3.1 checks but passes 2.2.6, giving
	 * COMPRESSION_SUPPORTED. Anything below 2.2.6 falls through to BASIC_PROTOCOL.
	 */
	public static final LabelFeatures forFirmwareVersion(Version version) {
		if (version.isEqualOrNewer(SECURE_PROTOCOL_VERSION)) {
			return SECURE_PROTOCOL;
		}
		if (version.isEqualOrNewer(EXTENDED_PROTOCOL_VERSION)) {
			return EXTENDED_PROTOCOL;
		}
		if (version.isEqualOrNewer(COMPRESSION_SUPPORTED_VERSION)) {
			return COMPRESSION_SUPPORTED;
		}
		return BASIC_PROTOCOL;
	}
	
	/**
	 * This is false in all four presets, so isForceWakeupSupported always returns false.
	 */
	private final boolean forceWakeupSupported;
	private final boolean commandsOnDataSupported;
	private final boolean compressionSupported;
	private final boolean securitySupported;
	
	private LabelFeatures(boolean forceWakeupSupported, boolean commandsOnDataSupported, boolean compressionSupported, boolean securitySupported) {
		super();
		this.forceWakeupSupported = forceWakeupSupported;
		this.commandsOnDataSupported = commandsOnDataSupported;
		this.compressionSupported = compressionSupported;
		this.securitySupported = securitySupported;
	}

	public boolean isForceWakeupSupported() {
		return forceWakeupSupported;
	}
	
	public boolean isCommandsOnDataSupported() {
		return commandsOnDataSupported;
	}
	
	public boolean isCompressionSupported() {
		return compressionSupported;
	}
	
	public boolean isSecuritySupported(){
		return securitySupported;
	}
	
	@Override
	public String toString() {
		return String.format(
				"forceWakeup=%b; commandsOnData=%b; compression=%b; security=%b" ,
				forceWakeupSupported, 
				commandsOnDataSupported,
				compressionSupported,
				securitySupported
		);
	}
}
