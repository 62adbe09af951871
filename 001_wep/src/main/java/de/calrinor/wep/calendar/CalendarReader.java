/*
 * Reads upcoming events from a set of Google calendars. fromProperties builds the reader from
 * resources, a credential, a time zone, a result limit and an optional API root URL. Each update
 * call builds a fresh Calendar client. For every resource, it fetches the calendar's title and the
 * next events, then refills the resource's stored event list in place. A failure for one resource
 * is logged and does not stop the others.
 */
package de.calrinor.wep.calendar;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.Events;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CalendarReader {

	public static Logger logger = LogManager.getLogger(CalendarReader.class);

	private GoogleCredential gCred;
	private Set<Resource> resources;
	private int maxResults;
	private String timeZone;
	private String rootUrl;

	/**
	 * Missing keys get defaults: time zone Europe/Berlin and 5 events. An unparsable count such as
	 * "ten" also falls back to 5 with a warning. If api_root_url is absent, rootUrl stays null.
	 */
	public static CalendarReader fromProperties(Properties props) {
		Set<Resource> resources = Resource.fromProperties(props);
		Credential credential = Credential.fromProperties(props);

		GoogleCredential gc = credential.createGoogleCredential();
		CalendarReader calReader = new CalendarReader(gc, resources);

		String timeZone = props.getProperty("time_zone", "Europe/Berlin");
		String strMaxResult = props.getProperty("number_events", "5");
		int maxResults;
		
		try {
			maxResults = Integer.valueOf(strMaxResult);
		} catch(Exception e) {
			maxResults = 5;
			logger.warn("Couldn't parse number of events from properties file. Setting " + maxResults + " events.");
		}
		
		calReader.setMaxResults(maxResults);
		calReader.setTimeZone(timeZone);
		calReader.rootUrl = props.getProperty("api_root_url");

		return calReader;
	}

	public CalendarReader(GoogleCredential gc, Set<Resource> resources) {
		this.gCred = gc;
		this.resources = resources;
	}

	/**
	 * A new transport and client are created on every call. Exceptions from creating the transport
	 * propagate, while per-calendar errors are swallowed in updateEvents.
	 */
	public void update() throws GeneralSecurityException, IOException {
		// Build a new authorized API client service.
		// Note: Do not confuse this class with the
		// com.google.api.services.calendar.model.Calendar class.
		final HttpTransport transport = GoogleNetHttpTransport.newTrustedTransport();
		final JsonFactory json = new GsonFactory();

		Calendar.Builder builder = new Calendar.Builder(transport, json, gCred);
		builder.setApplicationName(Constants.APPLICATION_NAME);
		// The endpoint is only overridden when api_root_url was set; otherwise the library default
		// applies.
		if (rootUrl != null) builder.setRootUrl(rootUrl);
		Calendar calendar = builder.build();

		updateEvents(calendar);
	}

	/**
	 * If either API call in readCalendar fails, that resource keeps its previous events, because
	 * the list is only cleared after both calls return.
	 */
	private void updateEvents(Calendar service) {
		for (Resource resource : resources) {
			try {
				readCalendar(service, resource);
				logger.debug("Successfully read calendar: " + resource);
			} catch (Exception e) {
				logger.warn("Service was unable to read calendar with id: " + resource.getID());
			}
		}
	}

	private void readCalendar(Calendar service, Resource resource) throws IOException {
		Calendar.Calendars.Get calRequest = service.calendars().get(resource.getID());

		com.google.api.services.calendar.model.Calendar calendar = calRequest.execute();
		// The lower bound is the current moment, in the JVM default zone rather than the
		// configured timeZone.
		DateTime startTime = new DateTime(new Date(), TimeZone.getDefault());

		resource.setName(calendar.getSummary());

		Calendar.Events.List eventListRequest = createEventListRequest(service, resource.getID(), startTime);
		Events response = eventListRequest.execute();

		// The resource's own list is cleared and refilled, so holders of getResources see the new
		// events.
		List<Event> events = resource.getEvents();
		events.clear();

		for (com.google.api.services.calendar.model.Event gEvent : response.getItems()) {

			logger.debug("read event: " + gEvent);
			Event event = readEvent(gEvent);

			logger.debug("added event: " + event);
			events.add(event);
		}
	}

	private Calendar.Events.List createEventListRequest(Calendar service, String resourceID, DateTime startTime)
			throws IOException {

		Calendar.Events.List eventListRequest = service.events().list(resourceID);
		eventListRequest.setMaxResults(this.maxResults);
		eventListRequest.setOrderBy(Constants.GOOGLE_CALENDER_ORDER_BY);
		// The Calendar API only allows ordering by startTime when recurring events are expanded
		// into single instances.
		eventListRequest.setSingleEvents(true);
		eventListRequest.setTimeMin(startTime);
		eventListRequest.setTimeZone(timeZone);

		return eventListRequest;
	}

	private Event readEvent(com.google.api.services.calendar.model.Event gEvent) {
		String id = gEvent.getId();
		// The creator may be absent, leaving owner null. Only the timed dateTime is read, which is
		// null for all-day events.
		String owner = gEvent.getCreator() == null ? null : gEvent.getCreator().getDisplayName();
		String subject = gEvent.getSummary();
		String visibility = gEvent.getVisibility();
		DateTime start = gEvent.getStart().getDateTime();
		DateTime end = gEvent.getEnd().getDateTime();
		return new Event(id, owner, visibility, subject, start, end);
	}


	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public Set<Resource> getResources() {
		return resources;
	}
}
