/*
 * Tests the calendar sync end to end. CalendarReader reads rooms and events from a local calendar
 * server fed a JSON file, WePService turns them into task orders, and WePClient sends them to a
 * local EslServer that records the orders and looks labels up in a CSV file. The JSON helpers
 * express times as offsets from now. Each server runs on a free port and is stopped after every
 * test.
 */
import static org.junit.jupiter.api.Assertions.*;

import de.calrinor.wep.calendar.CalendarReader;
import de.calrinor.wep.calendar.Event;
import de.calrinor.wep.calendar.Resource;
import de.calrinor.wep.rest.WePClient;
import de.calrinor.wep.rest.request.GetReq;
import de.calrinor.wep.rest.request.Request;
import de.calrinor.wep.service.WePService;
import de.calrinor.wep.utils.Utils;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import stubs.calendar.CalendarServer;
import stubs.eslserver.EslServer;

/** The calendar-sync service and the client built from its properties, against the stand-ins; request encoding and the reader's event rules. */
class CalendarSyncTest {

	@TempDir
	Path dir;
	CalendarServer calendars;
	EslServer esl;

	@AfterEach
	void stop() {
		if (calendars != null) calendars.stop();
		if (esl != null) esl.stop();
	}

	/**
	 * Offsets in minutes from the current time keep an event's past, current or upcoming status
	 * independent of the test date; startMinutes -30 and endMinutes 30, for example, give an event
	 * running now. When creator is false the creator object is omitted, and a rule becomes a
	 * single RRULE entry.
	 */
	static String event(String id, String subject, boolean creator, long startMinutes, long endMinutes, String rule) {
		long now = System.currentTimeMillis();
		return "{\"id\":\"" + id + "\",\"summary\":\"" + subject + "\""
				+ (creator ? ",\"creator\":{\"displayName\":\"Owner " + id + "\"}" : "")
				+ ",\"start\":{\"dateTime\":\"" + Instant.ofEpochMilli(now + startMinutes * 60000) + "\"}"
				+ ",\"end\":{\"dateTime\":\"" + Instant.ofEpochMilli(now + endMinutes * 60000) + "\"}"
				+ (rule == null ? "" : ",\"recurrence\":[\"RRULE:" + rule + "\"]") + "}";
	}

	static String calendar(String id, String name, String... events) {
		return "{\"id\":\"" + id + "\",\"summary\":\"" + name + "\",\"timeZone\":\"Europe/Berlin\",\"events\":["
				+ String.join(",", events) + "]}";
	}

	Properties calendarProperties(String... calendarJson) throws Exception {
		Path data = dir.resolve("calendars.json");
		Files.writeString(data, "{\"calendars\":[" + String.join(",", calendarJson) + "]}");
		// The server is started only once per test; a later call just rewrites the data file it
		// reads.
		if (calendars == null) {
			calendars = new CalendarServer(0, data, Paths.get("WePService/calendar-stub.crt"));
		}
		Properties props = new Properties();
		props.setProperty("api_root_url", "http://127.0.0.1:" + calendars.getPort() + "/");
		props.setProperty("token_url", "http://127.0.0.1:" + calendars.getPort() + "/token");
		props.setProperty("serviceaccountid", "sync@test");
		props.setProperty("p12_file", "WePService/calendar.p12");
		props.setProperty("number_events", "3");
		return props;
	}

	WePClient eslClient(String labels, String user, String password) throws Exception {
		Path file = dir.resolve("labels.csv");
		Files.writeString(file, "labelId;tags\n" + labels);
		esl = new EslServer(0, file, user, password);
		return new WePClient("127.0.0.1", esl.getPort(), user, password);
	}

	@Test
	void serviceSendsEachRoomsUpcomingEventsToItsLabels() throws Exception {
		// Room A holds an ended event, a daily series whose first occurrence ended a day ago, and
		// a current event; room B holds one upcoming event. resource.2 names no calendar, and the
		// room of label L3 has none.
		Properties cal = calendarProperties(
				calendar("a@test", "Room A", event("past", "Gone", true, -120, -60, null),
						event("daily", "Stand-up", true, -24 * 60 + 30, -24 * 60 + 45, "FREQ=DAILY;COUNT=5"),
						event("now", "R&D Jörg", true, -30, 30, null)),
				calendar("b@test", "Room B", event("b1", "Planning", true, 60, 90, null)));
		cal.setProperty("resource.1", "a@test");
		cal.setProperty("resource.2", "missing@test");
		cal.setProperty("resource.3", "b@test");
		WePClient client = eslClient("L1;Room A\nL2;Room B,Lobby\nL3;Room C\n", "u", "p");

		WePService service = WePService.fromProperties(new Properties());
		service.setCalendarReader(CalendarReader.fromProperties(cal));
		service.setClient(new DummyClient(client));
		service.update();

		// Two orders are expected, because the unknown resource and the unmatched label L3 add
		// none.
		assertEquals(2, esl.getTaskOrders().size());
		Element a = parse(esl.getTaskOrders().get(0));
		Element task = (Element) a.getElementsByTagName("TemplateTask").item(0);
		assertEquals(1, a.getElementsByTagName("TemplateTask").getLength());
		assertEquals("L1", task.getAttribute("labelId"));
		assertEquals("default.xsl", task.getAttribute("template"));
		assertEquals("Room A", ((Element) task.getElementsByTagName("Room").item(0)).getAttribute("name"));
		NodeList events = task.getElementsByTagName("Event");
		// The ended event and the ended first occurrence are absent. The current event comes
		// first, and the next entry is a daily occurrence whose id begins with the series id and
		// an underscore.
		assertEquals(3, events.getLength());
		// The subject holds an ampersand and a non-ASCII letter, which must come through the XML
		// order unchanged.
		assertEquals("R&D Jörg", ((Element) events.item(0)).getAttribute("subject"));
		assertEquals("Owner now", ((Element) events.item(0)).getAttribute("owner"));
		assertTrue(((Element) events.item(1)).getAttribute("id").startsWith("daily_"));
		Element b = parse(esl.getTaskOrders().get(1));
		assertEquals("L2", ((Element) b.getElementsByTagName("TemplateTask").item(0)).getAttribute("labelId"));
		assertEquals("Planning", ((Element) b.getElementsByTagName("Event").item(0)).getAttribute("subject"));
	}

	@Test
	void clientFromShippedPropertiesAuthenticatesAtTheServer() throws Exception {
		// Uses the credentials from the shipped client.properties, with only the port pointed at
		// the local server. A wrong password must then give null rather than throw, and a
		// non-numeric port must fail when the client is built.
		Properties props = Utils.readProperties("WePService/client.properties");
		eslClient("L1;Room A\n", props.getProperty("user"), props.getProperty("password"));
		props.setProperty("port", String.valueOf(esl.getPort()));
		assertEquals("[L1]", WePClient.fromProperties(props).readLabelIds("Room A").toString());

		props.setProperty("password", "wrong");
		assertNull(WePClient.fromProperties(props).readLabelIds("Room A"));
		props.setProperty("port", "none");
		assertThrows(IllegalArgumentException.class, () -> WePClient.fromProperties(props));
	}

	@Test
	void requestEncodesParameterValues() throws Exception {
		// The tag holds &, +, = and %, so it must be percent-encoded. Sent raw, the ampersand
		// would cut the value to R, the tag of L2, and the check that L2 is absent would fail.
		WePClient client = eslClient("L1;R&D + QA = 100%\nL2;R\n", null, null);
		Request request = GetReq.createLabelInfo(client);
		request.addUrlParam("tag", "R&D + QA = 100%");
		String response = request.send();
		assertTrue(response.contains("<labelId>L1</labelId>") && !response.contains("L2"), response);
	}

	@Test
	void readerTakesEventsWithoutCreatorAndClearsEndedOnes() throws Exception {
		// An event without a creator is expected to be kept, with a null owner.
		Properties cal = calendarProperties(calendar("a@test", "Room A", event("x", "No creator", false, 10, 20, null)));
		cal.setProperty("resource.1", "a@test");
		CalendarReader reader = CalendarReader.fromProperties(cal);
		reader.update();
		Resource room = reader.getResources().iterator().next();
		assertEquals(1, room.getEvents().size());
		Event event = room.getEvents().get(0);
		assertNull(event.getOwner());
		assertEquals("No creator", event.getSubject());

		// The same event, rewritten to have ended ten minutes ago, must be gone after the next
		// update from the room object fetched earlier, so that earlier Resource has to reflect the
		// update.
		calendarProperties(calendar("a@test", "Room A", event("x", "No creator", false, -20, -10, null)));
		reader.update();
		assertEquals(0, room.getEvents().size());
	}

	static Element parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
				.getDocumentElement();
	}
}
