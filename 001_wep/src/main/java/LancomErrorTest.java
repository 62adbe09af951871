/*
 * Loads client settings from a properties file one directory up and runs the client factory on
 * them. The returned client is discarded, so only the setup step is exercised.
 */
import de.calrinor.wep.rest.WePClient;
import de.calrinor.wep.utils.Utils;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LancomErrorTest {

	private static Logger logger = LogManager.getLogger(LancomErrorTest.class);

	/**
	 * The path is relative to the working directory, not to this class.
	 */
	public static final String CLIENT_PROPERTIES_FILE = "../WePService/client.properties";

	public static void main(String[] args) {
		logger.debug("Reading client properties");
		Properties clientProps = Utils.readProperties(CLIENT_PROPERTIES_FILE);

		logger.info("Setting up client module");
		WePClient.fromProperties(clientProps);
	}
}
