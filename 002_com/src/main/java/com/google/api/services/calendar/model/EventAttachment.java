package com.google.api.services.calendar.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for EventAttachment.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON
 * that is transmitted over HTTP when working with the Google Calendar API. </p>
 *
 * @see Event
 */
public final class EventAttachment extends GenericJson {

    /**
     * The title of the attachment.
     * The value may be {@code null}.
     */
    @Key
    private String title;


    /**
     * The title of the attachment.
     *
     * @return value or {@code null} for none
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the title of the attachment {@link #getTitle()}.
     *
     * @param title title or {@code null} for none
     * @return the modified {@link EventAttachment} instance for easy chaining of method calls
     */
    public EventAttachment setTitle(java.lang.String title) {
        // Returns this instance so setter calls can be chained.
        this.title = title;
        return this;
    }

    @Override
    public EventAttachment set(String fieldName, Object value) {
        // Narrows the inherited return type so chained calls keep the EventAttachment type.
        return (EventAttachment) super.set(fieldName, value);
    }

    @Override
    public EventAttachment clone() {
        // Narrows the inherited clone result so callers get an EventAttachment without casting.
        return (EventAttachment) super.clone();
    }

}
