/*
 * Builds a RoamingTable from the SAX events of one XML document. startElement copies the
 * roaming-table attributes into scalar fields, creates a list when channel-table or
 * roaming-assignments opens, and appends one entry for each channel-entry and roaming element.
 * endDocument then assembles the result from these fields. The container elements must open before
 * their children, because the children add to the lists the containers create. Element names other
 * than the five matched ones, and every other callback, have no effect.
 */
package at.draverel.esl.xml.sax;

import at.draverel.esl.core.WirelessChannel;
import at.draverel.esl.core.labeltype.LabelType;
import at.draverel.esl.core.labeltype.LabelTypeMapping;
import at.draverel.esl.core.security.Key;
import at.draverel.esl.core.security.Pin;
import at.draverel.esl.wireless.Address;
import at.draverel.esl.wireless.ChannelTableEntry;
import at.draverel.esl.wireless.RoamingAssignment;
import at.draverel.esl.wireless.RoamingTable;
import at.draverel.toolkit.xml.sax.AbstractSAXContentHandler;

import java.util.ArrayList;
import java.util.Collection;

import joptsimple.internal.Strings;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class RoamingTableContentHandler extends AbstractSAXContentHandler<RoamingTable> {

	private final LabelTypeMapping labelTypeMapping;

	/**
	 * Stays null until a channel-table element opens.
	 */
	private Collection<ChannelTableEntry> channelTable;

	private Collection<RoamingAssignment> roamingAssignments;

	private int validTimeInMinutes;
	private int pingIntervalInMinutes;
	private boolean acceptAllLabels;
	private Key key;

	public RoamingTableContentHandler(LabelTypeMapping labelTypeMapping) {
		this.labelTypeMapping = labelTypeMapping;
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		// void
	}

	@Override
	public void endDocument() throws SAXException {
		// A list whose container element never appeared is passed on as null.
		this.result = new RoamingTable(this.validTimeInMinutes, this.pingIntervalInMinutes, this.channelTable,
				this.roamingAssignments, this.acceptAllLabels, this.key);
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		// void
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
		// void
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		// Elements are matched by local name, so any namespace prefix is ignored.
		if (localName.equals("roaming-table")) {
			// Boolean.valueOf gives false for a missing attribute and for any text other than
			// "true" in any case.
			this.acceptAllLabels = Boolean.valueOf(atts.getValue("accept-all-labels"));
			// Both attributes must hold decimal integers, because a missing or non-numeric value
			// throws NumberFormatException.
			this.pingIntervalInMinutes = Integer.valueOf(atts.getValue("ping-interval"));
			this.validTimeInMinutes = Integer.valueOf(atts.getValue("valid-for-minutes"));
			this.key = parseKey(atts.getValue("network-key"));
		} else if (localName.equals("channel-table")) {
			// Each channel-table element starts a new list, so a second one discards the entries
			// collected before it.
			this.channelTable = new ArrayList<>();
		} else if (localName.equals("channel-entry")) {
			int accessPointId = parseAccessPointId(atts.getValue("access-point"));
			WirelessChannel channel = WirelessChannel.fromString(atts.getValue("channel"));
			// Appends to the list created by the enclosing channel-table.
			this.channelTable.add(new ChannelTableEntry(accessPointId, channel));
		} else if (localName.equals("roaming-assignments")) {
			this.roamingAssignments = new ArrayList<>();
		} else if (localName.equals("roaming")) {
			Address address = Address.fromString(atts.getValue("address"));
			// The label type can be omitted; parseLabelType then derives it from the label's
			// address.
			LabelType labelType = parseLabelType(this.labelTypeMapping, address, atts.getValue("type"));
			int accessPointId = parseAccessPointId(atts.getValue("access-point"));
			// The pin stays null when the attribute is absent or empty.
			Pin pin = parsePin(atts.getValue("pin"));

			this.roamingAssignments.add(new RoamingAssignment(address, pin, labelType, accessPointId));
		}
	}

	private LabelType parseLabelType(final LabelTypeMapping labelTypeMapping, final Address address,
			final String typeString) {
		// A missing or empty type is looked up in the mapping by the address's hardware address;
		// otherwise the attribute text is converted directly.
		return Strings.isNullOrEmpty(typeString) ? labelTypeMapping.getTypeForLabelId(address.getHardwareAddress())
				: LabelType.fromString(typeString);
	}

	private Key parseKey(String keyBase64) {
		// A missing or empty key becomes Key.emptyKey() rather than null.
		return Strings.isNullOrEmpty(keyBase64) ? Key.emptyKey() : Key.fromBase64(keyBase64);
	}

	private Pin parsePin(String pinBase64) {
		return Strings.isNullOrEmpty(pinBase64) ? null : Pin.fromBase64(pinBase64);
	}

	private int parseAccessPointId(String accessPointIdString) {
		// A missing or empty access point gives 0; for example "7" gives 7.
		return Strings.isNullOrEmpty(accessPointIdString) ? 0 : Integer.valueOf(accessPointIdString);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// void

	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		// void
	}

	@Override
	public void processingInstruction(String target, String data) throws SAXException {
		// void
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
		// void
	}

	@Override
	public void onStartDocument() {
		// void
	}
}
