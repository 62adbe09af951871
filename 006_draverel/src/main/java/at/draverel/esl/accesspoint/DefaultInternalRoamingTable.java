/*
 * Snapshot of a roaming table as seen by one access point, built once in a constructor and then
 * only read. The four-argument constructor copies channels, label types, pins and registrations
 * out of a RoamingTable, and keeps, per slot and overall, just the labels whose assignment names
 * the given access point id. The no-argument constructor yields an empty, invalid table. Readers
 * get unmodifiable views of the sets, and isTimedOut compares the build time with the table's
 * valid time. The two static counters are shared by all instances and grow with every label type
 * and pin put.
 */
package at.draverel.esl.accesspoint;

import at.draverel.esl.core.WirelessChannel;
import at.draverel.esl.core.labeltype.LabelType;
import at.draverel.esl.core.security.Key;
import at.draverel.esl.core.security.Pin;
import at.draverel.esl.roaming.InternalRoamingTable;
import at.draverel.esl.wireless.Address;
import at.draverel.esl.wireless.ChannelTableEntry;
import at.draverel.esl.wireless.RoamingAssignment;
import at.draverel.esl.wireless.RoamingTable;
import at.draverel.esl.wireless.SyncProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Minutes;

public class DefaultInternalRoamingTable implements InternalRoamingTable {

	/**
	 * Incremented once per label-type put in the copying constructor, across all instances;
	 * nothing here resets it.
	 */
	public static AtomicLong PUT_COUNTER_LABEL_TYPES = new AtomicLong(0);
	public static AtomicLong PUT_COUNTER_PINS = new AtomicLong(0);

	/**
	 * One set per slot index 0 to SLOT_COUNT-1, filled by initAssignedLabelsBySlot before any
	 * constructor code reads it.
	 */
	private final List<Set<Address>> assignedLabelsBySlot = new ArrayList<Set<Address>>(SlotId.SLOT_COUNT);
	private final Set<Address> assignedLabels;
	private final Set<Address> registeredLabels;
	private final Set<WirelessChannel> usedChannels;
	private final Map<Address, LabelType> labelTypes;
	private final Map<Address, Pin> pins;
	private final int assignedLabelsCount;
	private final DateTime updateTime;
	private final boolean isValid;
	private final int validTimeInMinutes;
	private final int pingIntervalInMinutes;
	private final boolean acceptAllLabels;
	private final String remoteHostName;
	private final String remoteHostAddress;
	private final Key key;
	private final int protocolId;
	private final String usedChannelsString;
	private final SyncProfile syncProfile;
	private final boolean encryptionRequired;

	/**
	 * Placeholder table: isValid is false and nothing is registered. With a 10-minute valid time,
	 * isTimedOut turns true ten minutes after creation.
	 */
	public DefaultInternalRoamingTable() {
		initAssignedLabelsBySlot();
		this.assignedLabels = Collections.emptySet();
		this.registeredLabels = Collections.emptySet();
		this.usedChannels = Collections.emptySet();
		this.labelTypes = Collections.emptyMap();
		this.pins = Collections.emptyMap();
		this.assignedLabelsCount = 0;
		updateTime = DateTime.now();
		isValid = false;
		validTimeInMinutes = 10;
		pingIntervalInMinutes = 0;
		acceptAllLabels = false;
		remoteHostName = "";
		remoteHostAddress = "";
		usedChannelsString = "[]";
		key = Key.emptyKey();
		protocolId = 0;
		this.syncProfile = SyncProfile.RETAIL_DEFAULT;
		this.encryptionRequired = false;
	}


	public DefaultInternalRoamingTable(RoamingTable roamingTable, int accessPointId, String remoteHostName, String remoteHostAddress) {
		initAssignedLabelsBySlot();
		this.assignedLabels = new HashSet<Address>();
		// Sizing at the entry count with load factor 1.0 lets these sets and maps take every entry
		// without rehashing.
		this.registeredLabels = new HashSet<Address>(roamingTable.getRoamingAssignments().size(), 1.0f);
		this.usedChannels = new HashSet<WirelessChannel>(roamingTable.getChannelTable().size(), 1.0f);
		this.labelTypes = new HashMap<Address, LabelType>(roamingTable.getRoamingAssignments().size(), 1.0f);
		this.pins = new HashMap<Address, Pin>();

		updateTime = DateTime.now();
		isValid = true;
		validTimeInMinutes = roamingTable.getValidTimeInMinutes();
		pingIntervalInMinutes = roamingTable.getPingIntervalInMinutes();
		acceptAllLabels = roamingTable.isAcceptAllLabels();
		this.remoteHostName = remoteHostName;
		this.remoteHostAddress = remoteHostAddress;
		// A null key becomes the empty key, so key is never null and hasKey can call isEmptyKey
		// directly.
		this.key = roamingTable.getKey() == null ? Key.emptyKey() : roamingTable.getKey();
		protocolId = roamingTable.getProtocolId();
		syncProfile = roamingTable.getSyncProfile();
		encryptionRequired = roamingTable.isEncryptionRequired();

		for (ChannelTableEntry channelEntry : roamingTable.getChannelTable()) {
			this.usedChannels.add(channelEntry.getWirelessChannel());
		}

		int assignedLabelsCount = 0;
		for (RoamingAssignment roamingAssignment : roamingTable.getRoamingAssignments()) {
			Address labelAddress = roamingAssignment.getAddress();
			// The slot indexes assignedLabelsBySlot, so it must lie in 0 to SLOT_COUNT-1 or get
			// throws IndexOutOfBoundsException.
			int slotId = labelAddress.getSlot();
			if (roamingAssignment.isAssigned()) {
				// Only assignments for this access point go into the slot sets and the count. Pins
				// are kept for any assigned label, whatever access point it belongs to.
				if (accessPointId == roamingAssignment.getAccessPointId()) {
					assignedLabelsBySlot.get(slotId).add(labelAddress);
					assignedLabels.add(labelAddress);
					// Counts assignments, not distinct addresses: an address listed twice for this
					// access point adds 2 here but only one entry to assignedLabels.
					assignedLabelsCount++;
				}
				if (roamingAssignment.hasPin()) {
					PUT_COUNTER_PINS.incrementAndGet();
					pins.put(labelAddress, roamingAssignment.getPin());
				}
			}
			PUT_COUNTER_LABEL_TYPES.incrementAndGet();
			// Every assignment, assigned or not, is registered with its label type; a later entry
			// for the same address overwrites the earlier type.
			labelTypes.put(labelAddress, roamingAssignment.getLabelType());
			this.registeredLabels.add(labelAddress);
		}
		this.assignedLabelsCount = assignedLabelsCount;
		// Built once here in HashSet iteration order, e.g. channels A and B give "[A, B]".
		this.usedChannelsString = String.format("[%s]", StringUtils.join(usedChannels, ", "));
	}

	private void initAssignedLabelsBySlot() {
		for (int slotId = 0; slotId < SlotId.SLOT_COUNT; slotId++) {
			assignedLabelsBySlot.add(slotId, new HashSet<Address>());
		}
	}


	public Collection<Address> getAssignedLabelsForSlot(int slotId) {
		return Collections.unmodifiableSet(assignedLabelsBySlot.get(slotId));
	}

	public Set<Address> getAssignedLabels() {
		return Collections.unmodifiableSet(assignedLabels);
	}

	public int getAssignedLabelsCount() {
		return assignedLabelsCount;
	}

	public int getRegisteredLabelsCount() {
		return registeredLabels.size();
	}

	public Set<Address> getRegisteredLabels() {
		return Collections.unmodifiableSet(registeredLabels);
	}

	public Set<WirelessChannel> getUsedChannels() {
		return Collections.unmodifiableSet(usedChannels);
	}

	public int getValidTimeInMinutes() {
		return validTimeInMinutes;
	}

	public int getPingIntervalInMinutes() {
		return pingIntervalInMinutes;
	}

	public boolean isAcceptAllLabels() {
		return acceptAllLabels;
	}

	public DateTime getUpdateTime() {
		return updateTime;
	}

	public boolean isValid() {
		return isValid;
	}

	public String getRemoteHostName() {
		return remoteHostName;
	}

	public String getRemoteHostAddress() {
		return remoteHostAddress;
	}

	public Key getKey() {
		return key;
	}

	public boolean hasKey() {
		return !key.isEmptyKey();
	}

	/**
	 * Returns null for a label without a stored pin; hasPin tells this case apart.
	 */
	public Pin getPin(Address labelAddress) {
		return pins.get(labelAddress);
	}

	public boolean hasPin(Address labelAddress) {
		return pins.containsKey(labelAddress);
	}

	/**
	 * minutesBetween truncates to whole minutes. With a 10-minute valid time and an update at
	 * 10:00, a check at 10:09:59 gives 9 and is not timed out, while 10:10:00 gives 10 and is.
	 */
	public boolean isTimedOut(DateTime now) {
		return Minutes.minutesBetween(updateTime, now).getMinutes() >= validTimeInMinutes;
	}

	/**
	 * acceptAllLabels short-circuits, so when it is set every address counts as registered, even
	 * one absent from the table.
	 */
	public boolean isLabelRegistered(Address labelAddress) {
		return acceptAllLabels || registeredLabels.contains(labelAddress);
	}

	public String getUsedChannelsString() {
		return usedChannelsString;
	}

	public int getProtocoId() {
		return protocolId;
	}

	/**
	 * Returns null for an address that had no roaming assignment.
	 */
	public LabelType getLabelType(Address address) {
		return labelTypes.get(address);
	}

	public SyncProfile getSyncProfile() {
		return syncProfile;
	}

	public boolean isEncryptionRequired() {
		return encryptionRequired;
	}

}
