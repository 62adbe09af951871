/*
 * Grants the ADMIN role only when both user name and password equal the web service values from
 * Config, and NONE otherwise.
 */
package at.draverel.esl.server.http;

import at.draverel.esl.configuration.Config;
import at.draverel.toolkit.authentication.Authenticator;
import at.draverel.toolkit.authentication.Role;
import at.draverel.toolkit.authentication.UserId;
import at.draverel.toolkit.http.RequestUser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Accepts the web service user and password of the service's settings.
 */
public class ConfigurationAuthenticator implements Authenticator {

	@Override
	public UserId authorize(String username, String password) {
		// Both comparisons always run, so a wrong user name takes the same path as a wrong
		// password.
		boolean user = equal(username, Config.getValue(Config.WEBSERVICE_USER));
		boolean pass = equal(password, Config.getValue(Config.WEBSERVICE_PASSWORD));
		return new RequestUser(user && pass ? Role.ADMIN : Role.NONE);
	}

	/**
	 * A null on either side never matches, so an unset password in Config locks everyone out; the
	 * bytes are compared with MessageDigest.isEqual.
	 */
	private static boolean equal(String given, String expected) {
		return given != null && expected != null
				&& MessageDigest.isEqual(given.getBytes(StandardCharsets.UTF_8), expected.getBytes(StandardCharsets.UTF_8));
	}
}
