package at.draverel.toolkit.http;

import at.draverel.toolkit.xml.XMLToolkit;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Element;

/**
 * Sends requests to one web service: request paths are taken relative to the service's base path, and
 * the Basic credentials set are sent with every request.
 */
public class HttpServiceClient {

	private final String host;
	private final int port;
	private final String basePath;
	private final HttpHost target;
	private final CloseableHttpClient httpClient;
	private String authorization;

	/**
	 * @param configuration TLS settings, or null for the platform's defaults
	 * @param gzip whether gzip-compressed responses are asked for
	 */
	public HttpServiceClient(String host, int port, boolean ssl, String basePath,
			HttpServiceClientConfiguration configuration, boolean gzip) {
		this.host = host;
		this.port = port;
		this.basePath = basePath == null ? "" : basePath.replaceAll("/+$", "");
		target = new HttpHost(host, port, ssl ? "https" : "http");
		HttpClientBuilder builder = HttpClients.custom();
		if (configuration != null) {
			builder.setSSLSocketFactory(
					new SSLConnectionSocketFactory(configuration.getSSLContext(), configuration.getHostnameVerifier()));
		}
		if (!gzip) {
			builder.disableContentCompression();
		}
		httpClient = builder.build();
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public void setCredentials(String user, String password) {
		authorization = "Basic "
				+ Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Sends the request, its path taken below the base path, and hands the response to the handler.
	 */
	public <T> T executeRequest(HttpRequestBase request, ResponseHandler<? extends T> handler)
			throws WebserviceException {
		if (!request.getURI().isAbsolute()) {
			request.setURI(URI.create(basePath + request.getURI()));
		}
		if (authorization != null) {
			request.setHeader("Authorization", authorization);
		}
		try {
			return httpClient.execute(target, request, handler);
		} catch (IOException exc) {
			throw new WebserviceException(exc, "%s %s%s failed: %s", request.getMethod(), target.toURI(),
					request.getURI(), exc.getMessage());
		}
	}

	/**
	 * Sends the request and reads the response as an XML document; a status of 300 or above fails.
	 */
	public Element executeXMLRequest(HttpRequestBase request) throws WebserviceException {
		return executeRequest(request, (HttpResponse response) -> {
			if (response.getStatusLine().getStatusCode() >= 300) {
				new IgnoreResponseHandler().handleResponse(response); // throws with status and message
			}
			try {
				return new XMLToolkit().getDocumentRootFromInputStream(response.getEntity().getContent());
			} catch (Exception exc) {
				throw new IOException("The answer is no XML document: " + exc.getMessage(), exc);
			} finally {
				EntityUtils.consumeQuietly(response.getEntity());
			}
		});
	}

	public void close() {
		try {
			httpClient.close();
		} catch (IOException exc) {
			// nothing is left to release
		}
	}
}
