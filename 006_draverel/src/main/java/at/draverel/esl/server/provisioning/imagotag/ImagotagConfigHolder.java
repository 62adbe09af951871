/*
 * Holds the configuration read from one access point, with typed getters and setters over the
 * ImagotagFields list and the discovery time passed to the parent class. Setters are
 * package-private, so only code in this package can change values, while getters are public. copy,
 * the customOvertake methods and isDifferentFrom defer to the parent class, each with a field
 * exclusion list. BasicFields.PORT is excluded from both taking over values and comparison, while
 * the gateway and DNS addresses are excluded only from comparison.
 */
package at.draverel.esl.server.provisioning.imagotag;

import at.draverel.esl.server.provisioning.field.BaseConfigHolder;
import at.draverel.esl.server.provisioning.field.BaseExtConfigHolder;
import at.draverel.esl.server.provisioning.field.BasicFields;
import at.draverel.esl.server.provisioning.field.ConfigField;
import at.draverel.esl.server.provisioning.field.Difference;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

public class ImagotagConfigHolder extends BaseExtConfigHolder {

	/**
	 * Fields excluded when values are taken over from another holder; the singleton list cannot be
	 * changed.
	 */
	static final Collection<ConfigField> FIELDS_TO_IGNORE;
	/**
	 * Fields excluded when two holders are compared, a superset of FIELDS_TO_IGNORE. Two holders
	 * that differ only in port, gateway or DNS address are therefore not reported as different.
	 */
	static final Collection<ConfigField> FIELDS_TO_IGNORE_FOR_DIFFERENCE;

	static {
		FIELDS_TO_IGNORE = Collections.singletonList( BasicFields.PORT );
		FIELDS_TO_IGNORE_FOR_DIFFERENCE = new LinkedList<ConfigField>();
		FIELDS_TO_IGNORE_FOR_DIFFERENCE.add( BasicFields.PORT );
		FIELDS_TO_IGNORE_FOR_DIFFERENCE.add( BasicFields.GATEWAY_ADDRESS );
		FIELDS_TO_IGNORE_FOR_DIFFERENCE.add( BasicFields.DNS_ADDRESS );
	}


	/**
	 * @param discoveryTimeInMillis
	 */
	public ImagotagConfigHolder( final long discoveryTimeInMillis ) {
		// All holders of this type share the ImagotagFields field list; only the discovery time
		// varies between instances.
		super( ImagotagFields.FIELDS , discoveryTimeInMillis );
	}


	/**
	 * @return the autoConfigEnabled
	 */
	public boolean getAutoConfigEnabled(  ) {
		// Each getter converts the stored field value with the typed accessor that matches that
		// field, here getBoolValue.
		return get( ImagotagFields.AUTO_CONFIG_ENABLED ).getBoolValue();
	}

	/**
	 * @param autoConfigEnabled the autoConfigEnabled to set
	 */
	void setAutoConfigEnabled( final boolean autoConfigEnabled ) {
		set( ImagotagFields.AUTO_CONFIG_ENABLED, autoConfigEnabled );
	}

	public boolean getThinAPModeEnabled() {
		return get( ImagotagFields.THINAP_MODE_ENABLED ).getBoolValue();
	}

	void setThinAPModeEnabled( final boolean thinApModeEnabled ) {
		set( ImagotagFields.THINAP_MODE_ENABLED, thinApModeEnabled );
	}

	public boolean getOutboundModeEnabled() {
		return get( ImagotagFields.OUTBOUND_MODE_ENABLED ).getBoolValue();
	}

	void setOutboundModeEnabled( final boolean outboundModeEnabled ) {
		set( ImagotagFields.OUTBOUND_MODE_ENABLED, outboundModeEnabled );
	}

	public String getApcAddress() {
		return get( ImagotagFields.APC_ADDRESS ).getStringValue();
	}

	void setApcAddress( final String apcAddress ) {
		set( ImagotagFields.APC_ADDRESS, apcAddress );
	}

	public int getApcPort() {
		return get( ImagotagFields.APC_PORT ).getIntValue();
	}

	void setApcPort( final int apcPort ) {
		set( ImagotagFields.APC_PORT, apcPort );
	}

	public boolean isSslEnabled() {
		return get( ImagotagFields.IS_SSL_ENABLED ).getBoolValue();
	}

	void setIsSslEnabled(final boolean isSslEnabled) {
		set( ImagotagFields.IS_SSL_ENABLED, isSslEnabled );
	}

	public String getWebUsername() {
		return get( ImagotagFields.WEB_USERNAME ).getStringValue();
	}

	void setWebUsername( final String webUsername ) {
		set( ImagotagFields.WEB_USERNAME, webUsername );
	}

	public String getWebPassword() {
		return get( ImagotagFields.WEB_PASSWORD ).getStringValue();
	}

	void setWebPassword( final String webPassword ) {
		set( ImagotagFields.WEB_PASSWORD, webPassword );
	}

	/*
	 * (non-Javadoc)
	 * @see at.draverel.esl.server.provisioning.field.BaseExtConfigHolder#copy()
	 */
	@Override
	public BaseExtConfigHolder copy() {
		// The copy keeps the original discovery time, and transferFrom then fills in the field
		// values.
		final ImagotagConfigHolder imagoConfigHolder = new ImagotagConfigHolder( discoveryTimeInMillis );
		imagoConfigHolder.transferFrom( this );
		return imagoConfigHolder;
	}

	/*
	 * hiding the port here.
	 */
	public void customOvertake( final BaseConfigHolder from ) {
		// Takes over the values of another holder, except BasicFields.PORT.
		super.overtake( from, FIELDS_TO_IGNORE );
	}

	/*
	 * (non-Javadoc)
	 * hiding the port here.
	 * @see at.draverel.esl.server.provisioning.field.BaseExtConfigHolder#customOvertake(at.draverel.esl.server.provisioning.field.BaseExtConfigHolder)
	 */
	@Override
	public void customOvertake( final BaseExtConfigHolder from ) {
		// Same exclusion as the BaseConfigHolder overload; this one overrides the parent's method
		// for BaseExtConfigHolder arguments.
		super.overtake( from, FIELDS_TO_IGNORE );
	}

	/*
	 * (non-Javadoc)
	 * @see at.draverel.esl.server.provisioning.field.BaseExtConfigHolder#isDifferentFrom(at.draverel.esl.server.provisioning.field.BaseExtConfigHolder)
	 */
	@Override
	public Difference isDifferentFrom(final BaseExtConfigHolder other) {
		// Compares with the wider exclusion list, so port, gateway and DNS address never count as
		// a difference here.
		return super.isDifferentFrom( other, FIELDS_TO_IGNORE_FOR_DIFFERENCE );
	}


}
