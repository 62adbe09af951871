/*
 * Contract for resolving a caller's identity from an HTTP request and marking a response as
 * unauthorized.
 */
package at.draverel.toolkit.http;

import at.draverel.toolkit.authentication.UserId;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public interface Authentication {

    public UserId authorize(HttpRequest request);

    public void responseUnauthorized(HttpResponse response);
}
