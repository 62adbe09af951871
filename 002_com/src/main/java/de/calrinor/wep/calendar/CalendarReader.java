/*
 * Builds a reader from properties (resources, credential, event count, time zone), and each
 * update() call refreshes every resource in place. For each resource it sets the name from the
 * calendar's summary, lists upcoming single events ordered by start time, and replaces the
 * resource's event list with converted Event objects. A failure on one resource is logged and the
 * loop moves on, so that resource keeps its earlier events. The setters must run before update(),
 * because the list request reads maxResults and timeZone.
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

/**
 * Reads the upcoming events of the configured calendar resources.
 * If reading a calendar fails, the previously known events of that resource are kept.
 */
public class CalendarReader {

    public static Logger logger = LogManager.getLogger(CalendarReader.class);

    private GoogleCredential gCred;
    private Set<Resource> resources;
    private int maxResults;
    private String timeZone;


    public static CalendarReader fromProperties(Properties props) {
	Set<Resource> resources = Resource.fromProperties(props);
	Credential credential = Credential.fromProperties(props);

	// build google API credential
	GoogleCredential gc = credential.createGoogleCredential();

	CalendarReader calReader = new CalendarReader(gc, resources);

	String timeZone = props.getProperty("time_zone", "Europe/Berlin");
	String strMaxResult = props.getProperty("number_events", "5");

	// A value that is not an integer, such as "ten", throws and falls back to 5, while "0" or "-3"
	// parse and are passed on unchanged.
	int maxResults;
	try {
	    maxResults = Integer.valueOf(strMaxResult);
	} catch (Exception e) {
	    maxResults = 5;
	    logger.warn("Couldn't parse number of events from properties file. Setting " + maxResults + " events.");
	}
	// When the reader is built through the constructor instead, these fields stay at 0 and null
	// until set.
	calReader.setMaxResults(maxResults);
	calReader.setTimeZone(timeZone);

	return calReader;
    }

    public CalendarReader(GoogleCredential gc, Set<Resource> resources) {
	gCred = gc;
	this.resources = resources;
    }

    public void update() throws GeneralSecurityException, IOException {

	// A new transport and API client are built on every update, so each call only needs the stored
	// credential.
	HttpTransport transport = GoogleNetHttpTransport.newTrustedTransport();
	JsonFactory json = new GsonFactory();

	// build Google Calendar API
	Calendar.Builder builder = new Calendar.Builder(transport, json, gCred);
	builder.setApplicationName("calendar_sync");
	Calendar calendar = builder.build();

	updateEvents(calendar);
    }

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
	// set up GET request
	Calendar.Calendars.Get calRequest;
	calRequest = service.calendars().get(resource.getID());
	com.google.api.services.calendar.model.Calendar calendar = calRequest.execute();

	// The lower bound is the current moment, so each update moves the window forward.
	DateTime startTime = new DateTime(new Date(), TimeZone.getDefault());

	// The name is set before the event list is requested, so it changes even if that later request
	// fails.
	resource.setName(calendar.getSummary());

	Calendar.Events.List eventListRequest = createEventListRequest(service, resource.getID(), startTime);
	Events response = eventListRequest.execute();

	// An empty result returns before the list is cleared, so a calendar with no upcoming events
	// keeps its previously read events.
	if (response.getItems().isEmpty())
	    return;

	List<Event> events = resource.getEvents();
	// avoid multiple adding of new Events
	events.clear();
	for (com.google.api.services.calendar.model.Event gEvent : response.getItems()) {
	    logger.debug("read event: " + gEvent);
	    // parse and add event as complex type
	    Event event = readEvent(gEvent);
	    logger.debug("added event: " + event);

	    events.add(event);
	}

    }

    private Calendar.Events.List createEventListRequest(Calendar service, String resourceID, DateTime startTime)
	    throws IOException {

	// set up a Google Event List request
	Calendar.Events.List eventListRequest = service.events().list(resourceID);
	eventListRequest.setMaxResults(maxResults);
	eventListRequest.setOrderBy("startTime");
	// Expanding recurring events into single instances is what allows the API to order by start
	// time.
	eventListRequest.setSingleEvents(true);
	eventListRequest.setTimeMin(startTime);
	eventListRequest.setTimeZone(timeZone);

	return eventListRequest;
    }

    private Event readEvent(com.google.api.services.calendar.model.Event gEvent) {
	String id = gEvent.getId();
	String owner = gEvent.getCreator().getDisplayName();
	String subject = gEvent.getSummary();
	String visibility = gEvent.getVisibility();

	// All-day events carry only a date, so their getDateTime values come back null and are passed
	// to Event as such.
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
