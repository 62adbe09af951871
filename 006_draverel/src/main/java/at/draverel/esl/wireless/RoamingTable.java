package at.draverel.esl.wireless;

import at.draverel.esl.core.security.Key;

import java.util.Collection;
import java.util.Collections;

/**
 * A roaming table as the server sends it: channels, label assignments and network settings. Tables
 * read from XML carry no protocol id, sync profile or encryption flag; they run protocol 0 with the
 * default sync profile and without required encryption.
 */
public class RoamingTable {

    private final int validTimeInMinutes;
    private final int pingIntervalInMinutes;
    private final Collection<ChannelTableEntry> channelTable;
    private final Collection<RoamingAssignment> roamingAssignments;
    private final boolean acceptAllLabels;
    private final Key key;

    /**
     * A missing channel table or assignment list counts as empty.
     */
    public RoamingTable(int validTimeInMinutes, int pingIntervalInMinutes, Collection<ChannelTableEntry> channelTable,
            Collection<RoamingAssignment> roamingAssignments, boolean acceptAllLabels, Key key) {
        this.validTimeInMinutes = validTimeInMinutes;
        this.pingIntervalInMinutes = pingIntervalInMinutes;
        this.channelTable = channelTable != null ? channelTable : Collections.emptyList();
        this.roamingAssignments = roamingAssignments != null ? roamingAssignments : Collections.emptyList();
        this.acceptAllLabels = acceptAllLabels;
        this.key = key;
    }

    public int getValidTimeInMinutes() {
        return validTimeInMinutes;
    }

    public int getPingIntervalInMinutes() {
        return pingIntervalInMinutes;
    }

    public Collection<ChannelTableEntry> getChannelTable() {
        return channelTable;
    }

    public Collection<RoamingAssignment> getRoamingAssignments() {
        return roamingAssignments;
    }

    public boolean isAcceptAllLabels() {
        return acceptAllLabels;
    }

    public Key getKey() {
        return key;
    }

    public int getProtocolId() {
        return 0;
    }

    public SyncProfile getSyncProfile() {
        return SyncProfile.RETAIL_DEFAULT;
    }

    public boolean isEncryptionRequired() {
        return false;
    }
}
