package at.draverel.toolkit.authentication;

/**
 * What an authenticated user may do; NONE stands for a user that is not authorized at all.
 */
public enum Role {
	NONE, USER, ADMIN
}
