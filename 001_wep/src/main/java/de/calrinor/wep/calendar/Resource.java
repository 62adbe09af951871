package de.calrinor.wep.calendar;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * A calendar (e.g. of a room) with its upcoming events.
 */
public class Resource {

	private final String id;
	private String name;
	private final List<Event> events = new ArrayList<>();

	/**
	 * @return a resource for each property whose key starts with "resource"; the value is the calendar id
	 */
	public static Set<Resource> fromProperties(Properties props) {
		Set<Resource> resources = new LinkedHashSet<>();
		for (String key : new TreeSet<>(props.stringPropertyNames())) {
			String id = props.getProperty(key).trim();
			if (key.startsWith(Constants.RESOURCE_PROPERTY_PREFIX) && !id.isEmpty()) {
				resources.add(new Resource(id));
			}
		}
		return resources;
	}

	public Resource(String id) {
		this.id = id;
	}

	public String getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Event> getEvents() {
		return events;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Resource && id.equals(((Resource) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return "Resource [id=" + id + ", name=" + name + ", events=" + events + "]";
	}
}
