package at.draverel.esl.template.editor.common;

import at.draverel.esl.core.ServiceAddress;
import at.draverel.toolkit.InitializationException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.lang.BooleanUtils;

/**
 * Keeps editor settings in the user Preferences tree under one root node. These are the
 * design-mode flag, the recently used template and record files, and known service addresses. All
 * values are loaded once in the constructor into in-memory fields, and the mutators update both
 * the field and the matching node. Recent files are stored as numbered keys, Recent_0, Recent_1
 * and so on, that are rewritten in list order after each change.
 */
public class TemplateEditorPreferences {

	private static final String ROOT_NODE_NAME = "iMAGOTAG Template Editor";
	private static final String CONFIGURATION_NODE_NAME = "Configuration";
	private static final String RECENT_TEMPLATES_NODE_NAME = "Recent Templates";
	private static final String RECENT_RECORDS_NODE_NAME = "Recent Records";
	private static final String DESIGN_MODE_ENABLED_KEY = "Design Mode Enabled";
	private static final String SERVICE_ADDRESSES_NODE_NAME = "ServiceAddresses";
	
	/**
	 * Neither recent list grows past this size when entries are added.
	 */
	private static final int DEFAULT_MAX_RECENT_COUNT = 10;
	private static final String RECENT_PREFIX = "Recent_";

	private Preferences rootNode;
	private Preferences configurationNode;
	private Preferences recentTemplatesNode;
	private Preferences recentRecordsNode;
	private Preferences recentServiceAddressesNode;
	
	private boolean designModeEnabled;
	private List<String> recentTemplates;
	private List<String> recentRecords;
	private Collection<ServiceAddress> serviceAddresses;
	
	/**
	 * Wraps any failure while reading preferences, including an unparsable service address, in
	 * InitializationException.
	 */
	public TemplateEditorPreferences() throws InitializationException {
		
		try {
			rootNode = Preferences.userRoot().node(ROOT_NODE_NAME);
			configurationNode = this.rootNode.node(CONFIGURATION_NODE_NAME);

			recentServiceAddressesNode = this.rootNode.node(SERVICE_ADDRESSES_NODE_NAME);
			serviceAddresses = new HashSet<ServiceAddress>();
			// Service addresses are stored with their string form as both key and value, and are
			// rebuilt from the keys.
			for (String addressString : recentServiceAddressesNode.keys()) {
				serviceAddresses.add(ServiceAddress.fromString(addressString));
			}
			
			String designModeEnabledString = configurationNode.get(DESIGN_MODE_ENABLED_KEY, null);
			// Design mode is on when the key was never stored.
			this.designModeEnabled = designModeEnabledString!=null ? BooleanUtils.toBoolean(designModeEnabledString) : true;
			
			recentTemplatesNode = this.rootNode.node(RECENT_TEMPLATES_NODE_NAME);
			recentTemplates = new ArrayList<String>();
			// Keys without the Recent_ prefix are ignored.
			for (String recentTemplate : recentTemplatesNode.keys()) {
				if (recentTemplate.startsWith(RECENT_PREFIX)) {
					recentTemplates.add(recentTemplatesNode.get(recentTemplate, null));
				}
			}

			recentRecordsNode = this.rootNode.node(RECENT_RECORDS_NODE_NAME);
			recentRecords = new ArrayList<String>();
			for (String recentTemplate : recentRecordsNode.keys()) {
				if (recentTemplate.startsWith(RECENT_PREFIX)) {
					recentRecords.add(recentRecordsNode.get(recentTemplate, null));
				}
			}
		} catch (Exception exc) {
			throw new InitializationException(exc);
		}
	}
	
	public boolean isDesignModeEnabled() {
		return designModeEnabled;
	}
	
	/**
	 * Writes the value and flushes at once so it survives a restart.
	 */
	public void storeDesignModeEnabled(boolean designMode) throws BackingStoreException {
		this.designModeEnabled = designMode;
		this.configurationNode.put(DESIGN_MODE_ENABLED_KEY, String.valueOf(designMode));
		this.configurationNode.flush();
	}

	/**
	 * Returns the live list, so callers see later additions and removals.
	 */
	public List<String> getRecentRecords() {
		return this.recentRecords;
	}

	public List<String> getRecentTemplates() {
		return this.recentTemplates;
	}

	public void addRecentTemplate(File templateFile) throws BackingStoreException {
		addRecentEntry(templateFile, this.recentTemplates, this.recentTemplatesNode);
	}

	public void addRecentRecord(File recordFile) throws BackingStoreException {
		addRecentEntry(recordFile, this.recentRecords, this.recentRecordsNode);
	}
	
	/**
	 * Stores the absolute path, and an entry already in the list is neither moved nor added again.
	 * When the list is full, the entry at index 0 is dropped before the new path is appended at
	 * the end.
	 */
	private void addRecentEntry(File entry, List<String> list, Preferences node) throws BackingStoreException {
		String entryString = entry.getAbsolutePath();
		if (!list.contains(entryString)) {
			if (list.size()>=DEFAULT_MAX_RECENT_COUNT) {
				String lastFile = list.remove(0);
				node.remove(lastFile);
			}
			list.add(entryString);
			addRecentEntry(list, node);
		}
	}

	/**
	 * Overwrites the keys Recent_0 to Recent_(n-1) from the list and flushes. After a removal, the
	 * caller must delete the then-unused highest key itself.
	 */
	private void addRecentEntry(List<String> list, Preferences node) throws BackingStoreException {
		for (int i=0; i<list.size(); ++i) {
			node.put(RECENT_PREFIX + String.valueOf(i), list.get(i));
		}
		node.flush();
	}

	public void removeRecentRecord(File recordFile) throws BackingStoreException {
		removeRecentEntry(recordFile.getAbsolutePath(), this.recentRecords, this.recentRecordsNode);
	}

	public void removeRecentTemplate(File templateFile) throws BackingStoreException {
		removeRecentEntry(templateFile.getAbsolutePath(), this.recentTemplates, this.recentTemplatesNode);
	}

	private void removeRecentEntry(String entry, List<String> list, Preferences node) throws BackingStoreException {
		if (list.remove(entry)) {
			// entries are stored under numbered keys, so drop the last key and renumber the rest
			node.remove(RECENT_PREFIX + String.valueOf(list.size()));
			addRecentEntry(list, node);
		}
	}
	
	/**
	 * Adds the address to the node only when the set did not already hold it; unlike the recent
	 * lists, no flush follows.
	 */
	public void addServiceAddress(ServiceAddress serviceAddress) {
		if (this.serviceAddresses.add(serviceAddress)) {
			this.recentServiceAddressesNode.put(serviceAddress.toString(), serviceAddress.toString());
		}
	}
	
	/**
	 * Replaces both the set and the node contents with the given addresses, so addresses left out
	 * are forgotten.
	 */
	public void setServiceAddresses(Collection<ServiceAddress> serviceAddresses) throws BackingStoreException {
		this.serviceAddresses.clear();
		this.serviceAddresses.addAll(serviceAddresses);
		this.recentServiceAddressesNode.clear();
		for (ServiceAddress address : this.serviceAddresses) {
			this.recentServiceAddressesNode.put(address.toString(), address.toString());
		}
	}
	
	public Collection<ServiceAddress> getRecentServiceAddresses() {
		return this.serviceAddresses;
	}
}
