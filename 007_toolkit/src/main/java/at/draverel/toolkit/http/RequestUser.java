package at.draverel.toolkit.http;

import at.draverel.toolkit.authentication.Role;
import at.draverel.toolkit.authentication.UserId;

/**
 * The user behind a web service request, with the role the authenticator gave it.
 */
public class RequestUser implements UserId {

	private final Role role;

	public RequestUser(Role role) {
		this.role = role;
	}

	@Override
	public Role getRole() {
		return role;
	}

	@Override
	public boolean isAuthorized() {
		return role != Role.NONE;
	}
}
