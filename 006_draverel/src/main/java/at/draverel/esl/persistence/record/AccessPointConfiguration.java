/*
 * JPA entity with one row per access point, keyed by its id. It holds text columns for address,
 * host name, subnet mask, gateway and DNS, a port, an SSL flag and the radio channel. Every field
 * is a plain column except the channel, which is stored as text and converted to and from
 * WirelessChannel by its accessors.
 */
package at.draverel.esl.persistence.record;

import at.draverel.esl.core.WirelessChannel;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * How the service reaches an access point and the network and radio settings it gives it.
 */
@Entity
@Table(name = "ACCESS_POINT_CONFIGURATION")
public class AccessPointConfiguration {

    /**
     * Primary key assigned by the caller; no generation strategy is declared.
     */
    @Id
    @Column(name = "ACCESS_POINT_ID")
    private int accessPointId;

    @Column(name = "ADDRESS", length = 256)
    private String address;

    @Column(name = "PORT")
    private int port;

    @Column(name = "SSL")
    private boolean ssl;

    @Column(name = "HOST_NAME", length = 256)
    private String hostName;

    @Column(name = "SUBNET_MASK", length = 64)
    private String subnetMask;

    @Column(name = "GATEWAY", length = 64)
    private String gateway;

    @Column(name = "DNS", length = 256)
    private String dns;

    /**
     * Kept as a String column of up to 16 characters holding the channel's toString form; read and
     * write it only through getChannel and setChannel.
     */
    @Column(name = "CHANNEL", length = 16)
    private String channel;

    public int getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(int accessPointId) {
        this.accessPointId = accessPointId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isSsl() {
        return ssl;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public void setSubnetMask(String subnetMask) {
        this.subnetMask = subnetMask;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getDns() {
        return dns;
    }

    public void setDns(String dns) {
        this.dns = dns;
    }

    /**
     * The radio channel, or null when none is set.
     */
    public WirelessChannel getChannel() {
        // Null stays null; any other text is parsed again with WirelessChannel.fromString on every
        // call.
        return channel != null ? WirelessChannel.fromString(channel) : null;
    }

    public void setChannel(WirelessChannel channel) {
        // Null clears the column; otherwise the channel's toString is stored, and fromString has
        // to be able to read that text back.
        this.channel = channel != null ? channel.toString() : null;
    }
}
