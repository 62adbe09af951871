package at.draverel.toolkit;

/**
 * Something that knows the firmware version of a device.
 */
public interface FirmwareVersionProvider {

	Version getFirmwareVersion();
}
