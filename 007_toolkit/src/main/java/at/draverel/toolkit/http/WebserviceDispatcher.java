/*
 * Routes each request from an embedded HTTP server to an annotated handler method.
 * registerRequestHandler turns every Route method into a compiled regex entry. start binds the
 * listener with this object handling every path. handle walks the entries in registration order
 * and calls the first one whose path and HTTP method match, authorizing first when the entry is
 * restricted. A path match with no method match gives 405, no path match gives 404, and a failing
 * handler gives 500. Routes sit in a copy-on-write list, so handle iterates a snapshot even if a
 * handler is registered meanwhile.
 */
package at.draverel.toolkit.http;

import at.draverel.toolkit.Shutdownable;
import at.draverel.toolkit.authentication.UserId;
import at.draverel.toolkit.log.ESLLogger;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * Serves the methods of registered {@link WebserviceRequestHandler}s on one HTTP(S) listener. A method
 * marked {@link Restrict} is called only for a user the authentication accepts.
 */
public class WebserviceDispatcher implements HttpRequestHandler, Shutdownable {

	static ESLLogger logger = ESLLogger.getLogger(WebserviceDispatcher.class);

	private static final Pattern PARAMETER = Pattern.compile(":\\w+");

	private final List<RouteEntry> routes = new CopyOnWriteArrayList<RouteEntry>();
	private final Authentication authentication;
	private HttpServer server;

	public WebserviceDispatcher(Authentication authentication) {
		this.authentication = authentication;
	}

	public void registerRequestHandler(WebserviceRequestHandler handler) {
		Route base = handler.getClass().getAnnotation(Route.class);
		String basePath = base != null ? base.route() : "";
		for (Method method : handler.getClass().getMethods()) {
			Route route = method.getAnnotation(Route.class);
			if (route != null) {
				// Joining with slashes and collapsing runs leaves exactly one slash between parts;
				// e.g. base "trigger" and route ":key.xml" give "/trigger/:key.xml".
				String path = ("/" + basePath + "/" + handler.getRouteFromPattern(route.route())).replaceAll("/+", "/");
				// Literal text is quoted, and each ":name" becomes a capture group of the route's
				// pattern, so "/trigger/:key.xml" compiles to \Q/trigger/\E([^/]+)\Q.xml\E, whose
				// group 1 WebserviceRequest reads.
				StringBuilder regex = new StringBuilder();
				Matcher parameter = PARAMETER.matcher(path);
				int last = 0;
				while (parameter.find()) {
					regex.append(Pattern.quote(path.substring(last, parameter.start()))).append('(').append(route.pattern()).append(')');
					last = parameter.end();
				}
				regex.append(Pattern.quote(path.substring(last)));
				// Whether Restrict is present is decided once here, not on each request.
				routes.add(new RouteEntry(Pattern.compile(regex.toString()), route.method(), handler, method,
						method.isAnnotationPresent(Restrict.class)));
				logger.debug("Registered %s %s", route.method(), path);
			}
		}
	}

	/**
	 * Starts listening; a null address listens on all interfaces, a null SSL context serves plain HTTP.
	 */
	public void start(InetAddress bindAddress, int port, SSLContext sslContext) throws WebserviceException {
		ServerBootstrap bootstrap = ServerBootstrap.bootstrap().setListenerPort(port).setLocalAddress(bindAddress)
				.setSslContext(sslContext).registerHandler("*", this);
		server = bootstrap.create();
		try {
			server.start();
		} catch (IOException exc) {
			throw new WebserviceException(exc);
		}
		logger.info("Web service listening on port %d%s", server.getLocalPort(), sslContext != null ? " (SSL)" : "");
	}

	public int getLocalPort() {
		// Requires start to have run, since server is only assigned there.
		return server.getLocalPort();
	}

	@Override
	public void shutdown() {
		if (server != null) {
			// Gives running requests up to one second before the listener stops.
			server.shutdown(1, TimeUnit.SECONDS);
		}
	}

	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext context) {
		String path;
		try {
			// Only the path is matched, so any query string is ignored; a URI that does not parse
			// gets 400.
			path = new URI(request.getRequestLine().getUri()).getPath();
		} catch (URISyntaxException exc) {
			response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
			return;
		}
		String method = request.getRequestLine().getMethod();
		boolean pathFound = false;
		for (RouteEntry entry : routes) {
			Matcher matcher = entry.pattern.matcher(path);
			if (!matcher.matches()) {
				continue;
			}
			// Remembers the path match so a method mismatch ends as 405 rather than 404.
			pathFound = true;
			if (!entry.requestMethod.name().equalsIgnoreCase(method)) {
				continue;
			}
			if (entry.restricted) {
				// Authorization is asked only for restricted entries, and only after both path and
				// method match.
				UserId user = authentication.authorize(request);
				if (!user.isAuthorized()) {
					authentication.responseUnauthorized(response);
					return;
				}
			}
			try {
				// Handler methods take exactly a WebserviceRequest and a WebserviceResponse; the
				// matcher passed along carries the captured path parameters.
				entry.method.invoke(entry.handler, new WebserviceRequest(request, path, matcher), new WebserviceResponse(response));
			} catch (InvocationTargetException exc) {
				// The handler's own exception is unwrapped so the log and the 500 body show it,
				// not the reflection wrapper.
				Throwable cause = exc.getCause();
				logger.warn("Request %s %s failed: %s", method, path, cause);
				logger.logExceptionIfDebugEnabled(cause);
				new WebserviceResponse(response).respond(HttpStatus.SC_INTERNAL_SERVER_ERROR, String.valueOf(cause), ContentType.TEXT_PLAIN);
			} catch (IllegalAccessException exc) {
				logger.logException(exc);
				new WebserviceResponse(response).respond(HttpStatus.SC_INTERNAL_SERVER_ERROR, String.valueOf(exc), ContentType.TEXT_PLAIN);
			}
			// Stops at the first full match even when its handler failed, so later entries never
			// run.
			return;
		}
		new WebserviceResponse(response).respond(pathFound ? HttpStatus.SC_METHOD_NOT_ALLOWED : HttpStatus.SC_NOT_FOUND,
				pathFound ? "Method not allowed" : "Not found", ContentType.TEXT_PLAIN);
	}

	/**
	 * One compiled route: its pattern, its HTTP method, the handler instance and method to call,
	 * and whether authorization is required.
	 */
	private static class RouteEntry {
		final Pattern pattern;
		final HttpRequestMethod requestMethod;
		final WebserviceRequestHandler handler;
		final Method method;
		final boolean restricted;

		RouteEntry(Pattern pattern, HttpRequestMethod requestMethod, WebserviceRequestHandler handler, Method method, boolean restricted) {
			this.pattern = pattern;
			this.requestMethod = requestMethod;
			this.handler = handler;
			this.method = method;
			this.restricted = restricted;
		}
	}
}
