package at.draverel.toolkit.http;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Route of a request handler (on the class: the base path) or of one of its methods (relative to the
 * base path). A ":name" segment of a method route matches the pattern.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Route {

	String route();

	HttpRequestMethod method() default HttpRequestMethod.GET;

	String pattern() default "[^/]+";
}
