/*
 * Value object for one calendar event as the service passes it on; the constructor stores what it
 * gets without checks, so any field may be null.
 */
package de.calrinor.wep.calendar;

import com.google.api.client.util.DateTime;

/**
 * An event of a calendar resource, as far as a label shows it.
 */
public class Event {

	private final String id;
	private final String owner;
	private final String visibility;
	private final String subject;
	/**
	 * Start and end stay as the client library's DateTime; the task builder writes them in RFC
	 * 3339 form and leaves out null ones.
	 */
	private final DateTime start;
	private final DateTime end;

	public Event(String id, String owner, String visibility, String subject, DateTime start, DateTime end) {
		this.id = id;
		this.owner = owner;
		this.visibility = visibility;
		this.subject = subject;
		this.start = start;
		this.end = end;
	}

	public String getId() {
		return id;
	}

	public String getOwner() {
		return owner;
	}

	public String getVisibility() {
		return visibility;
	}

	public String getSubject() {
		return subject;
	}

	public DateTime getStart() {
		return start;
	}

	public DateTime getEnd() {
		return end;
	}

	/**
	 * Every field is in the text, so a resource's text lists its events in full.
	 */
	@Override
	public String toString() {
		return "Event [id=" + id + ", owner=" + owner + ", visibility=" + visibility + ", subject=" + subject
				+ ", start=" + start + ", end=" + end + "]";
	}
}
