/*
 * Exposes a user's role and whether that user is authorized.
 */
package at.draverel.toolkit.authentication;

public interface UserId {

	Role getRole();

	boolean isAuthorized();
}
