/*
 * Holds what the radio protocol runs with at one moment: the access point and protocol ids, sync
 * profile, wireless configuration, channels in use, and the sync, identify-mode and join-forbidden
 * switches. Every field is final and set once in the constructor, and each getter returns its
 * field as stored.
 */
package at.draverel.esl.accesspoint;

import at.draverel.esl.admin.platform.config.accesspoint.WirelessConfiguration;
import at.draverel.esl.core.WirelessChannel;
import at.draverel.esl.wireless.SyncProfile;

import java.util.Set;

/**
 * The settings the radio protocol runs with at one moment.
 */
public class ProtocolSettings {

    private final int accessPointId;
    private final int protocolId;
    private final SyncProfile syncProfile;
    private final WirelessConfiguration wirelessConfiguration;
    private final Set<WirelessChannel> usedChannels;
    private final boolean syncEnabled;
    private final boolean identifyModeEnabled;
    private final boolean joinForbidden;

    /**
     * No argument is checked, so null values are stored and later returned as given.
     */
    public ProtocolSettings(int accessPointId, int protocolId, SyncProfile syncProfile, WirelessConfiguration wirelessConfiguration,
            Set<WirelessChannel> usedChannels, boolean syncEnabled, boolean identifyModeEnabled, boolean joinForbidden) {
        this.accessPointId = accessPointId;
        this.protocolId = protocolId;
        this.syncProfile = syncProfile;
        this.wirelessConfiguration = wirelessConfiguration;
        // The set is kept by reference and not copied, so later changes the caller makes to it are
        // seen through getUsedChannels.
        this.usedChannels = usedChannels;
        this.syncEnabled = syncEnabled;
        this.identifyModeEnabled = identifyModeEnabled;
        this.joinForbidden = joinForbidden;
    }

    public int getAccessPointId() {
        return accessPointId;
    }

    public int getProtocolId() {
        return protocolId;
    }

    public SyncProfile getSyncProfile() {
        return syncProfile;
    }

    public WirelessConfiguration getWirelessConfiguration() {
        return wirelessConfiguration;
    }

    public Set<WirelessChannel> getUsedChannels() {
        return usedChannels;
    }

    public boolean isSyncEnabled() {
        return syncEnabled;
    }

    public boolean isIdentifyModeEnabled() {
        return identifyModeEnabled;
    }

    public boolean isJoinForbidden() {
        return joinForbidden;
    }
}
