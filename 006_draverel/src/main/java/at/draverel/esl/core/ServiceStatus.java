/*
 * Collects a service's status as name/value text kept in the order the names were first set, plus
 * a list of distinct problem strings. Every typed setProperty overload funnels into the String
 * one, and the getters hand out read-only views.
 */
package at.draverel.esl.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Status report of a service: named properties as text, in the order they were set, and the
 * problems currently seen.
 */
public class ServiceStatus {

    private final Map<String, String> properties = new LinkedHashMap<>();

    private final List<String> problems = new ArrayList<>();

    public void setProperty(String name, String value) {
        // Null becomes empty text, so getProperty returns null only for a name that was never set.
        // Setting a name again keeps its first position.
        properties.put(name, value != null ? value : "");
    }

    public void setProperty(String name, boolean value) {
        setProperty(name, String.valueOf(value));
    }

    public void setProperty(String name, long value) {
        setProperty(name, String.valueOf(value));
    }

    public void setProperty(String name, double value) {
        setProperty(name, String.valueOf(value));
    }

    public void setProperty(String name, DateTime value) {
        setProperty(name, value != null ? value.toString() : "");
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    public Map<String, String> getProperties() {
        // The view is live, so later setProperty calls show through it, but callers cannot modify
        // the map.
        return Collections.unmodifiableMap(properties);
    }

    public void addProblem(String problem) {
        // Duplicates are dropped by a linear contains check, so the same text added twice is
        // listed once.
        if (!problems.contains(problem)) {
            problems.add(problem);
        }
    }

    public List<String> getProblems() {
        return Collections.unmodifiableList(problems);
    }
}
