package at.draverel.toolkit.http;

import at.draverel.toolkit.InitializationException;

import java.security.GeneralSecurityException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.NoopHostnameVerifier;

/**
 * The TLS settings of an {@link HttpServiceClient}: the SSL context built from trust and key managers,
 * and whether the server's host name is checked against its certificate.
 */
public class HttpServiceClientConfiguration {

	private final SSLContext sslContext;
	private final HostnameVerifier hostnameVerifier;

	private HttpServiceClientConfiguration(SSLContext sslContext, HostnameVerifier hostnameVerifier) {
		this.sslContext = sslContext;
		this.hostnameVerifier = hostnameVerifier;
	}

	/**
	 * @param protocol the SSL context protocol, "TLS" when null
	 */
	public static HttpServiceClientConfiguration createConfiguration(String protocol, TrustManager trustManager,
			KeyManager[] keyManagers, boolean hostnameVerification) throws InitializationException {
		try {
			SSLContext context = SSLContext.getInstance(protocol == null ? "TLS" : protocol);
			context.init(keyManagers, trustManager == null ? null : new TrustManager[] { trustManager }, null);
			return new HttpServiceClientConfiguration(context,
					hostnameVerification ? new DefaultHostnameVerifier() : NoopHostnameVerifier.INSTANCE);
		} catch (GeneralSecurityException exc) {
			throw new InitializationException(exc, "Could not set up TLS");
		}
	}

	SSLContext getSSLContext() {
		return sslContext;
	}

	HostnameVerifier getHostnameVerifier() {
		return hostnameVerifier;
	}
}
