/*
 * Runs the periodic calendar-to-label update. Once both setters have been called, start creates
 * one timer whose task calls update at once and then every interval. update refreshes the calendar
 * reader, then for each resource asks the client for the labels tagged with the room's name and
 * posts one task built by buildTask. Reader and client are plain fields read from the timer
 * thread. A failed calendar read ends that run, while a failed room is logged and the loop goes
 * on.
 */
package de.calrinor.wep.service;

import de.calrinor.wep.calendar.CalendarReader;
import de.calrinor.wep.calendar.Constants;
import de.calrinor.wep.calendar.Event;
import de.calrinor.wep.calendar.Resource;
import de.calrinor.wep.rest.WePClient;

import at.draverel.toolkit.xml.XMLToolkit;

import java.io.IOException;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads the calendars at a fixed interval and sends each room's upcoming events as a task to the labels
 * that carry the room's name as a tag.
 */
public class WePService {

	private static Logger logger = LogManager.getLogger(WePService.class);

	/** Milliseconds between two updates, default {@link Constants#DEFAULT_UPDATE_INTERVAL}. */
	public static final String PROP_KEY_UPDATE_INTERVAL = "update_interval";

	private final long updateInterval;
	private CalendarReader calendarReader;
	private WePClient client;
	private Timer timer;

	/**
	 * A missing value keeps the default; e.g. " 60000 " gives 60000 ms after trimming, while "1
	 * min" logs a warning and keeps the default.
	 */
	public static WePService fromProperties(Properties props) {
		long interval = Constants.DEFAULT_UPDATE_INTERVAL;
		String value = props.getProperty(PROP_KEY_UPDATE_INTERVAL);
		if (value != null) {
			try {
				interval = Long.parseLong(value.trim());
			} catch (NumberFormatException e) {
				logger.warn("Couldn't parse the update interval '" + value + "'. Updating every " + interval + " ms.");
			}
		}
		return new WePService(interval);
	}

	public WePService(long updateInterval) {
		this.updateInterval = updateInterval;
	}

	public void setCalendarReader(CalendarReader calendarReader) {
		this.calendarReader = calendarReader;
	}

	public void setClient(WePClient client) {
		this.client = client;
	}

	/**
	 * Starts the updates: the first at once, then one every update interval.
	 */
	public synchronized void start() {
		// Checked before any timer exists, so update never runs with a null reader or client.
		if (calendarReader == null || client == null) {
			throw new IllegalStateException("Calendar reader and client must be set before the service starts");
		}
		// A second call returns at once; synchronized makes concurrent calls create only one
		// timer.
		if (timer != null) {
			return;
		}
		// This constructor gives a non-daemon thread, which keeps the process running while the
		// timer is scheduled.
		timer = new Timer("WePService");
		// Delay 0 runs the first update right away; Timer rejects a period of zero or less with an
		// IllegalArgumentException.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// An exception escaping a TimerTask ends the Timer thread and with it every later
				// update, so it is caught and logged here.
				try {
					update();
				} catch (RuntimeException e) {
					logger.error("Update failed", e);
				}
			}
		}, 0, updateInterval);
		logger.info("Service started, updating every " + updateInterval + " ms");
	}

	/**
	 * One update: reads the calendars and sends a task per room to the labels showing it.
	 */
	public void update() {
		try {
			calendarReader.update();
		} catch (GeneralSecurityException | IOException e) {
			logger.error("Couldn't read the calendars: " + e);
			return;
		}
		for (Resource resource : calendarReader.getResources()) {
			String room = resource.getName();
			// A null name marks a resource whose calendar was not read, so there is no tag to look
			// up.
			if (room == null) {
				logger.warn("Calendar " + resource.getID() + " hasn't been read; no task sent for it");
				continue;
			}
			List<String> labelIds = client.readLabelIds(room);
			// Null and empty differ: null means the server could not be asked, empty that no label
			// carries the tag.
			if (labelIds == null) {
				logger.error("Couldn't get the labels of room '" + room + "' from the ESL server");
			} else if (labelIds.isEmpty()) {
				logger.info("No label carries the tag '" + room + "'; no task sent");
			} else if (client.sendTask(buildTask(resource, labelIds)) == null) {
				logger.error("The ESL server didn't accept the task for room '" + room + "'");
			} else {
				logger.info("Sent " + resource.getEvents().size() + " event(s) of room '" + room + "' to label(s) "
						+ labelIds);
			}
		}
	}

	/**
	 * Builds a task order with one template task per label; the record holds the room and its events.
	 * Characters outside ASCII are written as character references.
	 */
	String buildTask(Resource resource, List<String> labelIds) {
		try {
			Document doc = new XMLToolkit().newDocument();
			Element order = doc.createElement("TaskOrder");
			doc.appendChild(order);
			// Each label gets its own full copy of the room and its events; e.g. two labels and
			// three events give two TemplateTask elements with three Event elements each.
			for (String labelId : labelIds) {
				Element task = doc.createElement("TemplateTask");
				task.setAttribute("labelId", labelId);
				// Fully qualified because the Constants imported here is the calendar one.
				task.setAttribute("template", de.calrinor.wep.rest.Constants.DEFAULT_XSL_TEMPLATE);
				Element room = doc.createElement("Room");
				room.setAttribute("id", resource.getID());
				room.setAttribute("name", resource.getName());
				for (Event event : resource.getEvents()) {
					Element e = doc.createElement("Event");
					// The helper drops null values, so an event without a subject has no subject
					// attribute.
					setAttribute(e, "id", event.getId());
					setAttribute(e, "subject", event.getSubject());
					setAttribute(e, "owner", event.getOwner());
					setAttribute(e, "visibility", event.getVisibility());
					setAttribute(e, "start", event.getStart() == null ? null : event.getStart().toStringRfc3339());
					setAttribute(e, "end", event.getEnd() == null ? null : event.getEnd().toStringRfc3339());
					room.appendChild(e);
				}
				task.appendChild(room);
				order.appendChild(task);
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "US-ASCII");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			// Unchecked, so when called from the timer it reaches the handler in start, and the
			// rooms after this one are skipped for that run.
			throw new IllegalStateException("Couldn't build the task XML", e);
		}
	}

	private static void setAttribute(Element element, String name, String value) {
		if (value != null) {
			element.setAttribute(name, value);
		}
	}
}
