/*
 * Implements HTTP Basic authentication. authorize parses the Authorization header, decodes its
 * Base64 credentials and passes the username/password check to the injected Authenticator.
 * responseUnauthorized fills a 401 reply with a challenge for the configured realm. A header that
 * is missing or does not have the form "Basic <token>" yields a user with Role.NONE without
 * reaching the Authenticator.
 */
package at.draverel.toolkit.http;

import at.draverel.toolkit.authentication.Authenticator;
import at.draverel.toolkit.authentication.Role;
import at.draverel.toolkit.authentication.UserId;
import at.draverel.toolkit.log.ESLLogger;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

public class BasicAuthentication implements Authentication {

    static ESLLogger logger = ESLLogger.getLogger(BasicAuthentication.class);

    private final Authenticator authenticator;
    /**
     * Realm name sent in the challenge, quoted as given; for example, realm api gives Basic
     * realm="api".
     */
    private final String realm;

    public BasicAuthentication(Authenticator authenticator, String realm) {
        this.authenticator = authenticator;
        this.realm = realm;
    }

    @Override
    public UserId authorize(HttpRequest request) {
        Header authorizationHeader = request.getFirstHeader("Authorization");
        if (authorizationHeader == null) {
            logger.info("Missing authorization header");
            return new RequestUser(Role.NONE);
        }
        String value = authorizationHeader.getValue();
        // Splits on whitespace, so "Basic dXNlcg==" gives two parts; extra tokens or a bare scheme
        // are rejected below.
        String[] parts = StringUtils.split(value);
        if (parts.length != 2) {
            logger.warn("Not a valid authentication request");
            return new RequestUser(Role.NONE);
        }
        // The scheme comparison is case-sensitive.
        if (!parts[0].equals("Basic")) {
            logger.warn("Not a basic authentication request");
            return new RequestUser(Role.NONE);
        }
        if (parts[0] == null || parts[1] == null) {
            logger.warn("Malformed basic authentication request");
            return new RequestUser(Role.NONE);
        }

        String decodedAuth = new String(new Base64().decode(parts[1]));
        // only the first colon separates username and password
        parts = StringUtils.split(decodedAuth, ":", 2);
        // Example: "alice:se:cret" gives username alice and password se:cret; decoded text with no
        // colon is rejected.
        if (parts.length != 2) {
            logger.warn("Malformed basic authentication request");
            return new RequestUser(Role.NONE);
        }
        String username = parts[0];
        String password = parts[1];

        UserId user = authenticator.authorize(username, password);
        // Only the username and the outcome are logged; the password appears as asterisks.
        logger.info("Basic authentication request with username %s, password ***** %s", username,
                user.isAuthorized() ? "successful" : "failed");
        return user;
    }

    @Override
    public void responseUnauthorized(HttpResponse response) {
        try {
            response.setStatusCode(HttpStatus.SC_UNAUTHORIZED);
            response.addHeader(new BasicHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\""));
            StringEntity body = new StringEntity("Unauthorized");
            response.setEntity(body);
        } catch (UnsupportedEncodingException exc) {
            logger.logException(exc);
        }
    }
}
