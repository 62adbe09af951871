/*
 * Reads and drops a response body. A status of 300 or more throws an HttpResponseException
 * carrying the reason phrase, plus the trimmed body when the body says more.
 */
package at.draverel.toolkit.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

/**
 * Discards the response body; a status of 300 or above fails the request.
 */
public class IgnoreResponseHandler implements ResponseHandler<Void> {

	@Override
	public Void handleResponse(HttpResponse response) throws IOException {
		// The body is read before the status check, so the entity is consumed on success and its
		// text can go into the error message.
		String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
		int status = response.getStatusLine().getStatusCode();
		if (status >= 300) {
			String reason = response.getStatusLine().getReasonPhrase();
			throw new HttpResponseException(status,
					body.isBlank() || body.trim().equals(reason) ? reason : reason + ": " + body.trim());
		}
		return null;
	}
}
