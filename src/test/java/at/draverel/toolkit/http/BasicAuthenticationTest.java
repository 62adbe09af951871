package at.draverel.toolkit.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.draverel.toolkit.authentication.Authenticator;
import at.draverel.toolkit.authentication.Role;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.junit.jupiter.api.Test;

class BasicAuthenticationTest {

    private final Authenticator authenticator = (user, password) -> new RequestUser(
            user.equals("admin") && password.equals("pa:ss") ? Role.ADMIN : Role.NONE);

    private final BasicAuthentication authentication = new BasicAuthentication(authenticator, "ESL");

    private static BasicHttpRequest request(String authorization) {
        BasicHttpRequest request = new BasicHttpRequest("GET", "/service/scheduler/scheduling.xml");
        if (authorization != null) {
            request.addHeader("Authorization", authorization);
        }
        return request;
    }

    private static String basic(String credentials) {
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void authorizesOnlyValidBasicCredentials() {
        assertTrue(authentication.authorize(request(basic("admin:pa:ss"))).isAuthorized());
        assertFalse(authentication.authorize(request(basic("admin:wrong"))).isAuthorized());
        assertFalse(authentication.authorize(request(basic("admin"))).isAuthorized());
        assertFalse(authentication.authorize(request("Bearer " + basic("admin:pa:ss").substring(6))).isAuthorized());
        assertFalse(authentication.authorize(request(null)).isAuthorized());

        HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        authentication.responseUnauthorized(response);
        assertEquals(401, response.getStatusLine().getStatusCode());
        assertEquals("Basic realm=\"ESL\"", response.getFirstHeader("WWW-Authenticate").getValue());
    }
}
