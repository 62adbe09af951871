package at.draverel.toolkit.firmware;

import at.draverel.toolkit.FirmwareImage;
import at.draverel.toolkit.Version;
import at.draverel.toolkit.xml.SerializeException;

public class Firmware implements Comparable<Firmware> {

	/**
	 * Size of the bootloader.
	 */
	
	private static final int
	
	BOOTLOADER_SIZE = 2048;
	
	/**
	 * Size of the firmware image.
	 */
	
	private static final int
	
	FIRMWARE_SIZE = 29696;
	
	/**
	 * Offset of the info block version address in the firmware.
	 */
	
	private static final int
	
	INFO_BLOCK_VERSION_ADDRESS = FIRMWARE_SIZE - 3;
	
	/**
	 * Offset of the firmware version address in the firmware.
	 */
	
	private static final int
	
	FIRMWARE_VERSION_ADDRESS = FIRMWARE_SIZE - 4;
	
	/**
	 * Offset of the type address in the firmware.
	 */
	
	private static final int
	
	DEVICE_TYPE_ADDRESS = FIRMWARE_SIZE - 5;
	
	
	/**
	 * Offset of the least significant byte of the extended firmware version.
	 */
	
	private static final int
	
	EXTENDED_FIRMWARE_VERSION_ADDRESS_LSB = FIRMWARE_SIZE - 15;
	
	/**
	 * Offset of the most significant byte of the extended firmware version.
	 */
	
	private static final int
	
	EXTENDED_FIRMWARE_VERSION_ADDRESS_MSB = FIRMWARE_SIZE - 14;
	
	
	/**
	 * This is the only supported info block version.
	 */
	
	private static final int
	
	INFO_BLOCK_VERSION_1 = 1;

	
	public Firmware(FirmwareImage firmwareImage) throws SerializeException{
		
		this(firmwareImage, false);
	}
	
	public Firmware(FirmwareImage firmwareImage, boolean forceFirmwareUpdate) throws SerializeException{
		
		this.firmwareImage = firmwareImage;
		
		/* Make sure firmware has the correct size. */
		
		if (firmwareImage.getSize() != FIRMWARE_SIZE)
			throw new SerializeException("Wrong firmware image size");
		
		/* Currently info block version 1 is supported only. */
		
		if (firmwareImage.getByte(INFO_BLOCK_VERSION_ADDRESS) != INFO_BLOCK_VERSION_1)
			throw new SerializeException("Unsupported info block version %02X", firmwareImage.getByte(INFO_BLOCK_VERSION_ADDRESS));
		
		/* Get encoded device type. */
		
		deviceType = firmwareImage.getByte(DEVICE_TYPE_ADDRESS);
		
		/* Get encoded firmware version. */
		
		Version firmwareVersion = Version.fromByte(firmwareImage.getByte(FIRMWARE_VERSION_ADDRESS));
		
		/* Get encoded build number. If this value is missing, use build number 0. */

		int buildNumber = ((0xFF & firmwareImage.getByte(EXTENDED_FIRMWARE_VERSION_ADDRESS_MSB)) << 8) | (0xFF & firmwareImage.getByte(EXTENDED_FIRMWARE_VERSION_ADDRESS_LSB));
		
		version = new Version(firmwareVersion, (buildNumber == 0xFFFF) ? 0 : buildNumber);
		
		/* Keep or discard flag that specifies if the firmware update must be forced. */
		
		this.forceFirmwareUpdate = forceFirmwareUpdate;
	}
	
	/**
	 * Returns the device type that corresponds to the firmware.
	 * 
	 * @return device type that corresponds to the firmware.
	 */
	
	public int getDeviceType(){ return deviceType; }
	
	/**
	 * Returns the version of the firmware.
	 * 
	 * @return the version of the firmware.
	 */
	
	public Version getVersion(){ return version; }
	
	/**
	 * Returns the force update flag.
	 * 
	 * @return the force update flag.
	 */
	
	public boolean getForceUpdateFlag(){ return forceFirmwareUpdate; }
	
	/**
	 * Returns the raw firmware image.
	 * 
	 * @return raw firmware image.
	 */
	
	public FirmwareImage getFirmwareImage(){ return firmwareImage; }
	
	/**
	 * Clears the force update flag.
	 */
	
	public void clearForceUpdateFlag(){ forceFirmwareUpdate = false; }
	
	@Override
	public int compareTo(Firmware other) {
		
		return version.compareTo(other.version);
	}
	
	private final int
	deviceType;
	
	private final Version
	version;
	
	private final FirmwareImage
	firmwareImage;
	
	private boolean
	forceFirmwareUpdate;
}
