/*
 * Value type for an http or https endpoint with optional credentials. fromString parses a URL into
 * it, toString writes it back with percent-encoded credentials, and getConnectionString leaves the
 * credentials out. Equality covers every field, the password included.
 */
package at.draverel.esl.core;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Where a web service is reached: "http(s)://[user:password@]host:port[/path]".
 */
public class ServiceAddress {

    private final boolean ssl;
    private final String host;
    private final int port;
    private final String path;
    private final String username;
    private final String password;

    public ServiceAddress(boolean ssl, String host, int port) {
        this(ssl, host, port, "", null, null);
    }

    public ServiceAddress(boolean ssl, String host, int port, String path, String username, String password) {
        this.ssl = ssl;
        this.host = host;
        this.port = port;
        // A null path becomes empty, so getConnectionString, equals and hashCode never meet null
        // there.
        this.path = path == null ? "" : path;
        this.username = username;
        this.password = password;
    }

    /**
     * Parses the URL form; a missing port is 80 for http and 443 for https.
     */
    public static ServiceAddress fromString(String text) throws MalformedURLException {
        URI uri;
        try {
            // Surrounding blanks are trimmed, and URISyntaxException is rethrown as
            // MalformedURLException so that callers handle one exception type.
            uri = new URI(text.trim());
        } catch (URISyntaxException exc) {
            throw new MalformedURLException(exc.getMessage());
        }
        String scheme = uri.getScheme();
        if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            throw new MalformedURLException("Not an http(s) address: " + text);
        }
        if (uri.getHost() == null) {
            throw new MalformedURLException("No host in " + text);
        }
        boolean ssl = scheme.equalsIgnoreCase("https");
        int port = uri.getPort() != -1 ? uri.getPort() : (ssl ? 443 : 80);
        String username = null;
        String password = null;
        // Raw user info keeps its escapes, so only the first literal colon splits it. "u:p:q"
        // gives user "u" and password "p:q". With no colon the password is empty rather than null,
        // and hasCredentials is still true.
        String userInfo = uri.getRawUserInfo();
        if (userInfo != null) {
            int colon = userInfo.indexOf(':');
            username = decode(colon >= 0 ? userInfo.substring(0, colon) : userInfo);
            password = colon >= 0 ? decode(userInfo.substring(colon + 1)) : "";
        }
        String path = uri.getRawPath();
        if (path != null && path.equals("/")) {
            path = "";
        }
        return new ServiceAddress(ssl, uri.getHost(), port, path, username, password);
    }

    private static String decode(String text) {
        // '+' is escaped first because URLDecoder would turn it into a space, while in user info
        // it is a literal plus.
        return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean useSSL() {
        return ssl;
    }

    public String getPath() {
        return path;
    }

    public boolean hasCredentials() {
        return username != null;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The address without credentials, e.g. "https://host:8001/path".
     */
    public String getConnectionString() {
        return (ssl ? "https" : "http") + "://" + host + ":" + port + path;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ServiceAddress)) {
            return false;
        }
        ServiceAddress other = (ServiceAddress) obj;
        return ssl == other.ssl && port == other.port && host.equals(other.host) && path.equals(other.path)
                && Objects.equals(username, other.username) && Objects.equals(password, other.password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ssl, host, port, path, username, password);
    }

    @Override
    public String toString() {
        if (!hasCredentials()) {
            return getConnectionString();
        }
        // Credentials are encoded so that fromString on this text gives back the same username and
        // password.
        return (ssl ? "https" : "http") + "://" + encode(username) + ":" + encode(password) + "@" + host + ":" + port
                + path;
    }

    private static String encode(String text) {
        // URLEncoder writes spaces as '+', which decode would read back as a literal plus, so they
        // become %20.
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
