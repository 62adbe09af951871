/*
 * Carries the parsed start options to the core service as one value; each getter returns what the
 * constructor stored, with no checks, so any object value may be null.
 */
package at.draverel.esl.custom;

import at.draverel.esl.persistence.maintenance.DatabaseMaintenanceOptions;

import java.io.File;
import java.util.List;

/**
 * The start settings of the core service as given on the command line.
 */
public class ServerStartupSettings {

	private final ConnectorConfiguration connectorConfiguration;
	/**
	 * Stored as given; no range is checked here.
	 */
	private final int serviceLevel;
	private final DatabaseMaintenanceOptions databaseMaintenanceOptions;
	/**
	 * Kept by reference, not copied, so changes to the caller's list show through
	 * getNetworkInterfaces.
	 */
	private final List<String> networkInterfaces;
	/**
	 * Text as given; nothing here parses or resolves it.
	 */
	private final String bindAddress;

	public ServerStartupSettings(ConnectorConfiguration connectorConfiguration, int serviceLevel, int listenPort,
			DatabaseMaintenanceOptions databaseMaintenanceOptions, List<String> networkInterfaces, File importFile, String bindAddress) {
		this.connectorConfiguration = connectorConfiguration;
		this.serviceLevel = serviceLevel;
		this.databaseMaintenanceOptions = databaseMaintenanceOptions;
		this.networkInterfaces = networkInterfaces;
		this.bindAddress = bindAddress;
	}

	public ConnectorConfiguration getConnectorConfiguration() {
		return connectorConfiguration;
	}

	public int getServiceLevel() {
		return serviceLevel;
	}

	public DatabaseMaintenanceOptions getDatabaseMaintenanceOptions() {
		return databaseMaintenanceOptions;
	}

	public List<String> getNetworkInterfaces() {
		return networkInterfaces;
	}

	public String getBindAddress() {
		return bindAddress;
	}
}
