/*
 * Declares only queries, no mutators, over one access point's roaming table. They cover assigned
 * and registered label addresses, channels in use, validity and timing, the remote host, the key
 * and per-label PINs, label types and the sync profile.
 */
package at.draverel.esl.roaming;

import at.draverel.esl.core.WirelessChannel;
import at.draverel.esl.core.labeltype.LabelType;
import at.draverel.esl.core.security.Key;
import at.draverel.esl.core.security.Pin;
import at.draverel.esl.wireless.Address;
import at.draverel.esl.wireless.SyncProfile;

import java.util.Collection;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * The roaming table as one access point uses it.
 */
public interface InternalRoamingTable {

    /**
     * Takes the slot as a plain int and returns a Collection, where getAssignedLabels returns a
     * Set.
     */
    Collection<Address> getAssignedLabelsForSlot(int slotId);

    Set<Address> getAssignedLabels();

    int getAssignedLabelsCount();

    int getRegisteredLabelsCount();

    Set<Address> getRegisteredLabels();

    Set<WirelessChannel> getUsedChannels();

    int getValidTimeInMinutes();

    int getPingIntervalInMinutes();

    boolean isAcceptAllLabels();

    DateTime getUpdateTime();

    boolean isValid();

    String getRemoteHostName();

    String getRemoteHostAddress();

    Key getKey();

    boolean hasKey();

    Pin getPin(Address labelAddress);

    boolean hasPin(Address labelAddress);

    /**
     * The caller passes in the current time; the method does not read a clock.
     */
    boolean isTimedOut(DateTime now);

    boolean isLabelRegistered(Address labelAddress);

    String getUsedChannelsString();

    int getProtocoId();

    LabelType getLabelType(Address address);

    SyncProfile getSyncProfile();

    boolean isEncryptionRequired();
}
