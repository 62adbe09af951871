import de.calrinor.wep.rest.WePClient;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Client of the test service: passes the requests on to the wrapped client and logs what goes to the
 * ESL server and what comes back.
 */
public class DummyClient extends WePClient {

	private static Logger logger = LogManager.getLogger(DummyClient.class);

	private final WePClient client;

	public DummyClient(WePClient client) {
		super(client);
		this.client = client;
	}

	@Override
	public List<String> readLabelIds(String tag) {
		List<String> labelIds = client.readLabelIds(tag);
		logger.info("Labels tagged '" + tag + "': " + labelIds);
		return labelIds;
	}

	@Override
	public String sendTask(String content) {
		logger.debug("Task sent:\n" + content);
		String answer = client.sendTask(content);
		logger.info("Task of " + content.length() + " characters sent, server answered: " + answer);
		return answer;
	}
}
