package at.draverel.toolkit.http;

import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpRequest;

/**
 * A request as a handler method sees it.
 */
public class WebserviceRequest {

	private final HttpRequest request;
	private final String path;
	private final Matcher matcher;

	WebserviceRequest(HttpRequest request, String path, Matcher matcher) {
		this.request = request;
		this.path = path;
		this.matcher = matcher;
	}

	/**
	 * The part of the path that the ":key" segment of the route matched, e.g. "DatabaseCleanupJob"
	 * for "trigger/DatabaseCleanupJob.xml".
	 */
	public String getUrlBaseName() {
		if (matcher.groupCount() > 0) {
			return matcher.group(1);
		}
		String name = StringUtils.substringAfterLast("/" + path, "/");
		return StringUtils.contains(name, '.') ? StringUtils.substringBeforeLast(name, ".") : name;
	}

	public boolean isGzipEncodingAccepted() {
		for (Header header : request.getHeaders("Accept-Encoding")) {
			if (StringUtils.containsIgnoreCase(header.getValue(), "gzip")) {
				return true;
			}
		}
		return false;
	}
}
