/*
 * Turns the configured service account into a Google credential for the calendar API.
 * fromProperties reads the account id, key file and optional token URL, and createGoogleCredential
 * builds a new credential from them on each call, so nothing is cached between calls.
 */
package de.calrinor.wep.calendar;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.Properties;

/**
 * The service account the calendars are read with: its id and its PKCS12 key file.
 */
public class Credential {

	/** Key file of the service account, default {@link Constants#P12_AUTHENTICATION_FILENAME}. */
	public static final String PROP_KEY_P12_FILE = "p12_file";
	/** Token server URL; unset, the library's default (the real service) is used. */
	public static final String PROP_KEY_TOKEN_URL = "token_url";

	/**
	 * There is no default for the account id, so a missing property leaves it null.
	 */
	private final String serviceAccountId;
	/**
	 * A relative file name resolves against the process working directory.
	 */
	private final File p12File;
	private final String tokenUrl;

	public static Credential fromProperties(Properties props) {
		return new Credential(props.getProperty(Constants.PROP_KEY_GOOGLE_SERVICE_ACCOUNT_ID),
				new File(props.getProperty(PROP_KEY_P12_FILE, Constants.P12_AUTHENTICATION_FILENAME)),
				props.getProperty(PROP_KEY_TOKEN_URL));
	}

	public Credential(String serviceAccountId, File p12File, String tokenUrl) {
		this.serviceAccountId = serviceAccountId;
		this.p12File = p12File;
		this.tokenUrl = tokenUrl;
	}

	public GoogleCredential createGoogleCredential() {
		try {
			GoogleCredential.Builder builder = new GoogleCredential.Builder()
					.setTransport(GoogleNetHttpTransport.newTrustedTransport())
					.setJsonFactory(GsonFactory.getDefaultInstance())
					.setServiceAccountId(serviceAccountId)
					.setServiceAccountScopes(Collections.singleton(Constants.GOOGLE_CALENDAR_API_URL))
					.setServiceAccountPrivateKeyFromP12File(p12File);
			// Only a set URL overrides the builder's token server; null keeps the builder's own.
			if (tokenUrl != null) {
				builder.setTokenServerEncodedUrl(tokenUrl);
			}
			return builder.build();
		} catch (GeneralSecurityException | IOException e) {
			// Key file and transport errors become unchecked, so callers need not declare them,
			// and the message names the file for the log.
			throw new IllegalStateException("Couldn't load the service account key " + p12File + ": " + e, e);
		}
	}
}
