/*
 * Collects, once in the constructor, the network details of the first interface that is up and has
 * an IPv4 address, plus the operating system name and version and the names of the JVM's garbage
 * collectors. Up interfaces are filtered and sorted so non-loopback ones are tried first, and
 * readInterface fills the address fields from the first IPv4 address it finds. A SocketException
 * while listing interfaces leaves the network fields at their empty defaults, but the operating
 * system and collector values are still read. All values are fixed after construction; the UUID is
 * computed from the MAC and the adapter name on each call.
 */
package at.draverel.esl.admin.platform;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Snapshot of the machine the access point runs on: the first IPv4 network interface that is up
 * (a loopback interface only when allowed and no other is there), the operating system and the
 * garbage collectors of the JVM.
 */
public class EnvironmentProperties {

    /**
     * These stay empty strings when no interface qualifies or listing fails, so the getters never
     * return null.
     */
    private String ipAddress = "";
    private String macAddress = "";
    private String subnetMask = "";
    private String broadcast = "";
    private String adapterName = "";
    private final String operatingSystem;
    private final String garbageCollector;

    public EnvironmentProperties(boolean allowLoopback) {
        try {
            List<NetworkInterface> candidates = new ArrayList<>();
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && (!networkInterface.isLoopback() || allowLoopback)) {
                    candidates.add(networkInterface);
                }
            }
            // non-loopback interfaces first
            candidates.sort((first, second) -> Boolean.compare(isLoopback(first), isLoopback(second)));
            // An interface whose addresses are all IPv6 sets nothing, so ipAddress stays empty and
            // the next candidate is tried; the first interface with an IPv4 address ends the
            // search.
            for (NetworkInterface networkInterface : candidates) {
                for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
                    if (address.getAddress() instanceof Inet4Address) {
                        readInterface(networkInterface, address);
                        break;
                    }
                }
                if (!ipAddress.isEmpty()) {
                    break;
                }
            }
        } catch (SocketException exc) {
            // no network information available
        }
        this.operatingSystem = System.getProperty("os.name") + " " + System.getProperty("os.version");
        List<String> collectors = new ArrayList<>();
        for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
            collectors.add(bean.getName());
        }
        this.garbageCollector = String.join(", ", collectors);
    }

    /**
     * Used only for sorting. An interface whose state can't be read counts as loopback and so
     * sorts after the others, since Boolean.compare orders false before true.
     */
    private static boolean isLoopback(NetworkInterface networkInterface) {
        try {
            return networkInterface.isLoopback();
        } catch (SocketException exc) {
            return true;
        }
    }

    private void readInterface(NetworkInterface networkInterface, InterfaceAddress address) throws SocketException {
        ipAddress = address.getAddress().getHostAddress();
        int prefix = address.getNetworkPrefixLength();
        // Builds the mask with the top prefix bits set. For example, prefix 24 gives -1 << 8 =
        // 0xFFFFFF00, printed as 255.255.255.0. Prefix 0 needs its own case because Java shifts an
        // int by the count modulo 32, so -1 << 32 would stay -1 and print 255.255.255.255.
        int mask = prefix == 0 ? 0 : -1 << (32 - prefix);
        subnetMask = String.format("%d.%d.%d.%d", (mask >>> 24) & 0xFF, (mask >>> 16) & 0xFF, (mask >>> 8) & 0xFF, mask & 0xFF);
        broadcast = address.getBroadcast() != null ? address.getBroadcast().getHostAddress() : "";
        adapterName = networkInterface.getName();
        byte[] hardwareAddress = networkInterface.getHardwareAddress();
        if (hardwareAddress != null) {
            StringBuilder mac = new StringBuilder();
            for (byte part : hardwareAddress) {
                // Each byte becomes two uppercase hex digits, separated by colons; for example,
                // bytes 0x00 and 0x1A give 00:1A. %02X prints a negative byte by its unsigned
                // value.
                mac.append(mac.length() > 0 ? ":" : "").append(String.format("%02X", part));
            }
            macAddress = mac.toString();
        }
    }

    public String getIPAddress() {
        return ipAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public String getBroadcast() {
        return broadcast;
    }

    public String getAdapterName() {
        return adapterName;
    }

    public String getOperatingSystem() {
        return operatingSystem;
    }

    /**
     * Derived from the MAC address, so it stays the same for the same machine.
     */
    public String getUUID() {
        // Name-based UUID of the MAC and the adapter name joined by a slash, so the same pair
        // always gives the same result and a different adapter name changes it.
        return UUID.nameUUIDFromBytes((macAddress + "/" + adapterName).getBytes(StandardCharsets.US_ASCII)).toString();
    }

    public String getGarbageCollector() {
        return garbageCollector;
    }
}
