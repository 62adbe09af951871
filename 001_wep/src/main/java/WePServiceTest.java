/*
 * Builds a service from three properties files and starts it. A calendar reader and a client are
 * created first. The client is wrapped in DummyClient, and both are handed to the service before
 * start is called.
 */
import de.calrinor.wep.calendar.CalendarReader;
import de.calrinor.wep.rest.WePClient;
import de.calrinor.wep.service.WePService;
import de.calrinor.wep.utils.Utils;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WePServiceTest {

	private static Logger logger = LogManager.getLogger(WePServiceTest.class);

	/**
	 * All three file names are relative, so they resolve against the process working directory.
	 */
	public static final String CALENDAR_PROPERTIES_FILE = "calendar.properties";
	public static final String CLIENT_PROPERTIES_FILE = "client.properties";
	public static final String SERVICE_PROPERTIES_FILE = "service.properties";

	public static void main(String[] args) {
		logger.debug("Reading calendar properties");
		Properties calProps = Utils.readProperties(CALENDAR_PROPERTIES_FILE);

		logger.info("Setting up calendar module");
		CalendarReader calReader = CalendarReader.fromProperties(calProps);

		logger.debug("Reading client properties");
		Properties clientProps = Utils.readProperties(CLIENT_PROPERTIES_FILE);

		logger.info("Setting up client module");
		// The service receives the wrapper built around the client from properties, not the client
		// itself.
		DummyClient client = new DummyClient(WePClient.fromProperties(clientProps));

		logger.debug("Reading service properties");
		Properties svcProps = Utils.readProperties(SERVICE_PROPERTIES_FILE);

		logger.info("Setting up WeP service");
		WePService service = WePService.fromProperties(svcProps);
		service.setCalendarReader(calReader);
		service.setClient(client);

		logger.info("Starting WeP service");
		service.start();
	}
}
