package at.draverel.toolkit.http;

/**
 * A class of web service methods, each annotated with {@link Route} and taking a
 * {@link WebserviceRequest} and a {@link WebserviceResponse}.
 */
public interface WebserviceRequestHandler {

	/**
	 * Gives the route of a method as the dispatcher matches it; ":name" segments are then replaced
	 * by the method's pattern.
	 */
	default String getRouteFromPattern(String route) {
		return route;
	}
}
