package de.calrinor.wep.rest.request;

import de.calrinor.wep.rest.AClient;
import de.calrinor.wep.rest.Constants;
import de.calrinor.wep.rest.request.post.IPostRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Request {

	public static final Logger logger = LogManager.getLogger(Request.class);

	private final String URL_PREFIX = "http://";

	private AClient client;
	private Constants.METHOD method;
	private Constants.REQUEST_TYPE type;
	private Map<String, String> params;

	public Request(AClient client, Constants.REQUEST_TYPE type, Constants.METHOD method) {
		super();
		this.client = client;
		this.type = type;
		this.method = method;
		this.params = new HashMap<>();
	}

	public void addUrlParam(String name, String value) {
		params.put(name, value);
	}

	/**
	 * Sends this request to the client.
	 * 
	 * @return <tt>String</tt> containing the response.
	 */
	public String send() {
		HttpURLConnection con = null;
		String response = null;

		try {

			logger.trace("creating connection");
			con = createConnection();
			logger.trace("connection created");

			createAuthentication(con);

			logger.trace("setting request method to " + type);
			con.setRequestMethod(type.toString());

			if (type.equals(Constants.REQUEST_TYPE.POST)) {
				logger.trace("writing post content");
				writeContent(con);
				logger.trace("post content written");
			}

			handleHttpError(con);
			response = readResponse(con);
			logger.debug("Response is: " + response);
		} catch (Exception e) {
			logger.error(e);
		} finally {
			forceDisconnect(con);
		}

		return response;
	}

	private HttpURLConnection createConnection() throws IOException {
		String urlString = buildUrlString();
		URL url = new URL(urlString);
		logger.trace("Opening connection");
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setDoOutput(true);
		return con;
	}

	private void forceDisconnect(HttpURLConnection con) {
		if (con != null) {
			try {
				con.disconnect();
			} catch (Exception e) {
				logger.error(e);
			}
		}
	}

	/**
	 * Checks if the response code equals 200, otherwise a
	 * {@link RuntimeException} is thrown.
	 * 
	 * @param con
	 *            the connection
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	private void handleHttpError(HttpURLConnection con) throws IOException {
		if (con.getResponseCode() != 200) {
			throw new RuntimeException("HTTP Request Failed with Error code : " + con.getResponseCode());
		}
	}

	/**
	 * Creates the authentication data.
	 * 
	 * @param con
	 *            the connection
	 */
	private void createAuthentication(HttpURLConnection con) {
		if (client.isAuthenticationRequired()) {
			logger.trace("creating authentication");

			String authProp = Constants.REQUEST_PROPERTY.AUTHORIZATION.toString();
			String authVal = client.buildBasicAuthString();

			con.setRequestProperty(authProp, authVal);

			logger.trace("authentication created");
		} else {
			logger.trace("no authentication required");
		}
	}

	/**
	 * Reads the response send from the client.
	 * 
	 * @param con
	 *            the connection
	 * @return the response
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	private String readResponse(HttpURLConnection con) throws IOException {
		BufferedReader responseBuffer = new BufferedReader(new InputStreamReader((con.getInputStream())));
		StringBuilder sb = new StringBuilder();

		String output;
		while ((output = responseBuffer.readLine()) != null) {
			sb.append(output);
		}
		String response = sb.toString();
		return response;
	}

	/**
	 * Writes the content to the connection output stream.
	 * 
	 * @param con
	 *            HTTP connection
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	private void writeContent(HttpURLConnection con) throws IOException {
		if (!(this instanceof IPostRequest)) {
			throw new IllegalArgumentException(
					"The request claims to contain HTTP POST content " + "without implementing IPostRequest");
		} else {
			IPostRequest postRequest = (IPostRequest) this;

			/*
			 * Get the content type and write it to the headers.
			 */
			String prop = Constants.REQUEST_PROPERTY.CONTENT_TYPE.toString();
			String val = postRequest.getContentType();
			con.setRequestProperty(prop, val);

			/*
			 * Get the content of the request.
			 */
			String input = postRequest.getContent();

			logger.debug("Sending content: " + input);

			/*
			 * Write the content to the output stream.
			 */
			OutputStream outputStream = con.getOutputStream();
			outputStream.write(input.getBytes());
			outputStream.flush();
		}
	}

	/**
	 * Creates the full request URL from host, port, method and URL
	 * parameters.
	 * 
	 * @return URL string
	 */
	private String buildUrlString() {
		StringBuilder sb = new StringBuilder();
		sb.append(URL_PREFIX).append(client.getHost()).append(":").append(client.getPort());
		sb.append(method);

		boolean isFirstParam = true;

		if (params.size() > 0) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (isFirstParam) {
					sb.append("?");
					isFirstParam = false;
				} else {
					sb.append("&");
				}
				sb.append(param.getKey()).append("=").append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
			}
		}
		String result = sb.toString();

		logger.debug("URL = " + result);

		return result;
	}

}
