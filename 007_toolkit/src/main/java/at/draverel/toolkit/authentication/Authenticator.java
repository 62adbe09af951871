package at.draverel.toolkit.authentication;

/**
 * Checks a user name and password. An unknown user or wrong password gives a user with Role.NONE.
 */
public interface Authenticator {

	UserId authorize(String username, String password);
}
