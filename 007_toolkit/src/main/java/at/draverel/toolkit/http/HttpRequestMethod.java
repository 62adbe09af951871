/*
 * HTTP methods a Route can name; the dispatcher compares names case-insensitively.
 */
package at.draverel.toolkit.http;

public enum HttpRequestMethod {
	GET, POST, PUT, DELETE, HEAD
}
