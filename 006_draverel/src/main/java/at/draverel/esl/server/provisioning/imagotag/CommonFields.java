/*
 * Declares the ConfigFields for the common access point settings and collects them in FIELDS, the
 * list that CommonConfigHolder builds on. Each constant is made through create, which asks
 * ConfigFieldCreator for a field with the given name and type and appends it to FIELDS. As a
 * result, the order of FIELDS is the order in which the constants are declared.
 */
package at.draverel.esl.server.provisioning.imagotag;

import at.draverel.esl.server.provisioning.field.ConfigField;
import at.draverel.esl.server.provisioning.field.ConfigFieldCreator;
import at.draverel.esl.server.provisioning.field.ConfigFieldType;

import java.util.LinkedList;
import java.util.List;

public class CommonFields {

	/**
	 * Filled only as a side effect of the constant initializers below. Its order is the
	 * declaration order of the constants.
	 */
	static final List<ConfigField> FIELDS;

	static {
		// Static initializers run in source order, so this block must stay above the constants;
		// otherwise create would add to a list that is still null.
		FIELDS = new LinkedList<ConfigField>();
	}

	/**
	 * For the same reason this must be declared before the first create call, or it would still be
	 * null when the constants are initialized.
	 */
	private static final ConfigFieldCreator CREATOR = new ConfigFieldCreator();


	/**
	 * Returns the created field and also registers it. No check is made for duplicates, so the
	 * same name passed twice gives two entries in FIELDS.
	 */
	private static ConfigField create( final String name, final ConfigFieldType type ) {
		final ConfigField cf = CREATOR.createField( name, type );
		FIELDS.add( cf );
		return cf;
	}


	static final ConfigField TIME_SYNC_ENABLED = create( "TIME_SYNC_ENABLED", ConfigFieldType.BOOL );
	static final ConfigField TIME_SERVER = create( "TIME_SERVER", ConfigFieldType.STRING );
	/**
	 * The string passed to the creator, not the constant's name, becomes the field name; here the
	 * two differ, and the string omits the IN_MINUTES suffix.
	 */
	static final ConfigField TIME_SYNC_UPDATE_INTERVAL_IN_MINUTES = create( "TIME_SYNC_UPDATE_INTERVAL", ConfigFieldType.INTEGER );

	static final ConfigField BROADCAST_ENABLED = create( "BROADCAST_ENABLED", ConfigFieldType.BOOL );
	static final ConfigField BROADCAST_INTERVAL_IN_MIUTES = create( "BROADCAST_INTERVAL", ConfigFieldType.INTEGER );
	static final ConfigField BROADCAST_PORT = create( "BROADCAST_PORT", ConfigFieldType.INTEGER );

	static final ConfigField LOG_LEVEL = create( "LOG_LEVEL", ConfigFieldType.STRING );
	static final ConfigField LOG_REMOTE_ENABLED = create( "LOG_REMOTE_ENABLED", ConfigFieldType.BOOL );
	static final ConfigField LOG_REMOTE_PORT = create( "LOG_REMOTE_PORT", ConfigFieldType.INTEGER );
	static final ConfigField LOG_REMOTE_ADDRESS = create( "LOG_REMOTE_ADDRESS", ConfigFieldType.STRING );

	static final ConfigField MSP_RELAY_HOST = create( "MSP_RELAY_HOST", ConfigFieldType.STRING );
	static final ConfigField MSP_RELAY_PORT = create( "MSP_RELAY_PORT", ConfigFieldType.INTEGER );
	static final ConfigField MSP_USER = create( "MSP_USER", ConfigFieldType.STRING );
	static final ConfigField MSP_PASSWORD = create( "MSP_PASSWORD", ConfigFieldType.STRING );
	static final ConfigField MSP_DISCOVERY_PATH = create( "MSP_DISCOVERY_PATH", ConfigFieldType.STRING );
	static final ConfigField MSP_UPLOAD_INTERVAL_IN_MINUTES = create( "MSP_UPLOAD_INTERVAL", ConfigFieldType.INTEGER );
	static final ConfigField MSP_ENABLED = create( "MSP_ENABLED", ConfigFieldType.BOOL );

	static final ConfigField USE_THIN_MODE = create( "USE_THIN_MODE", ConfigFieldType.BOOL );
	static final ConfigField USE_OUTBOUND_MODE = create( "USE_OUTBOUND_MODE", ConfigFieldType.BOOL );
	/**
	 * The field names registered for these two constants start with an underscore, unlike the
	 * constant names.
	 */
	static final ConfigField APC_ADDRESS = create( "_APC_ADDRESS", ConfigFieldType.STRING );
	static final ConfigField APC_PORT = create( "_APC_PORT", ConfigFieldType.INTEGER );

}
