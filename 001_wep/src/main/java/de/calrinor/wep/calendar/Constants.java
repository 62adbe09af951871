/*
 * Holds configuration names and defaults for the calendar module. CalendarReader uses the
 * application name and the startTime ordering, while parsing its own literals for the property
 * keys.
 */
package de.calrinor.wep.calendar;

public class Constants {

	public final static String APPLICATION_NAME = "calendar_sync";
	public static final String GOOGLE_CALENDAR_API_URL = "https://www.googleapis.com/auth/calendar.readonly";
	public static final String PROP_KEY_MAX_EVENTS = "number_events";
	public static final int DEFAULT_MAX_KEYS = 5;
	public static final String P12_AUTHENTICATION_FILENAME = "calendar.p12";
	public static final String RESOURCE_PROPERTY_PREFIX = "resource";
	public static final String GOOGLE_CALENDER_ORDER_BY = "startTime";
	public static final String PROP_KEY_TIMEZONE = "time_zone";
	public static final String DEFAULT_TIMEZONE = "Europe/Berlin";
	public static final String PROP_KEY_GOOGLE_SERVICE_ACCOUNT_ID = "serviceaccountid";
	/**
	 * Five minutes in milliseconds: 5 × 60 × 1000 = 300000.
	 */
	public static final long DEFAULT_UPDATE_INTERVAL = 5L * 60 * 1000;
}
