package de.calrinor.wep.rest;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Address and credentials of the ESL server a request goes to.
 */
public abstract class AClient {

	private final String host;
	private final int port;
	private final String user;
	private final String password;

	protected AClient(String host, int port, String user, String password) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getUser() {
		return user;
	}

	protected String getPassword() {
		return password;
	}

	public boolean isAuthenticationRequired() {
		return user != null && !user.isEmpty();
	}

	/**
	 * @return the value of the Authorization header for Basic authentication
	 */
	public String buildBasicAuthString() {
		String pair = user + ":" + (password == null ? "" : password);
		return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
	}
}
