package de.calrinor.wep.rest;

import de.calrinor.wep.rest.request.GetReq;
import de.calrinor.wep.rest.request.Request;
import de.calrinor.wep.rest.request.post.TaskRequest;

import at.draverel.toolkit.xml.XMLToolkit;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Client of the ESL server web service: label info and label tasks.
 */
public class WePClient extends AClient {

	private static Logger logger = LogManager.getLogger(WePClient.class);

	public static final String PROP_KEY_HOST = "host";
	public static final String PROP_KEY_PORT = "port";
	public static final String PROP_KEY_USER = "user";
	public static final String PROP_KEY_PASSWORD = "password";
	/** Query parameter of the label info naming a tag the labels carry. */
	public static final String PARAM_TAG = "tag";
	public static final String LABEL_ID_ELEMENT = "labelId";

	public static WePClient fromProperties(Properties props) {
		String host = props.getProperty(PROP_KEY_HOST);
		String port = props.getProperty(PROP_KEY_PORT);
		if (host == null || host.trim().isEmpty()) {
			logger.error("No ESL server host in the client properties (key '" + PROP_KEY_HOST + "')");
			throw new IllegalArgumentException("ESL server host missing");
		}
		WePClient client;
		try {
			client = new WePClient(host.trim(), Integer.parseInt(String.valueOf(port).trim()),
					props.getProperty(PROP_KEY_USER), props.getProperty(PROP_KEY_PASSWORD));
		} catch (NumberFormatException e) {
			logger.error("Invalid ESL server port in the client properties: " + port);
			throw new IllegalArgumentException("Invalid ESL server port: " + port, e);
		}
		logger.info("Client for ESL server http://" + client.getHost() + ":" + client.getPort() + ", "
				+ (client.isAuthenticationRequired() ? "Basic authentication as '" + client.getUser() + "'"
						: "no authentication"));
		return client;
	}

	public WePClient(String host, int port, String user, String password) {
		super(host, port, user, password);
	}

	protected WePClient(WePClient client) {
		this(client.getHost(), client.getPort(), client.getUser(), client.getPassword());
	}

	/**
	 * @return the ids of the labels carrying the given tag, or null if the server couldn't be asked
	 */
	public List<String> readLabelIds(String tag) {
		Request request = GetReq.createLabelInfo(this);
		request.addUrlParam(PARAM_TAG, tag);
		String response = request.send();
		if (response == null) {
			return null;
		}
		try {
			NodeList ids = new XMLToolkit().getDocumentRoot(new InputSource(new StringReader(response)))
					.getElementsByTagName(LABEL_ID_ELEMENT);
			List<String> result = new ArrayList<>();
			for (int i = 0; i < ids.getLength(); i++) {
				result.add(ids.item(i).getTextContent().trim());
			}
			return result;
		} catch (Exception e) {
			logger.error("Couldn't read the label info: " + e);
			return null;
		}
	}

	/**
	 * Posts a task order to the server.
	 * 
	 * @return the server's answer, or null if the task wasn't accepted
	 */
	public String sendTask(String content) {
		return new TaskRequest(this, content).send();
	}
}
