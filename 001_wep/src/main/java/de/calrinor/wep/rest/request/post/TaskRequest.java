/*
 * Carries one task body for the ESL server; the body is kept as given and declared as XML.
 */
package de.calrinor.wep.rest.request.post;

import de.calrinor.wep.rest.AClient;
import de.calrinor.wep.rest.Constants;
import de.calrinor.wep.rest.request.Request;

/**
 * Posts label tasks (XML) to the ESL server.
 */
public class TaskRequest extends Request implements IPostRequest {

	private final String content;

	public TaskRequest(AClient client, String content) {
		// Request type and service method come from constants, so every instance targets the same
		// task endpoint.
		super(client, Constants.REQUEST_TYPE.POST, Constants.METHOD.POST_SERVICE_TASK);
		this.content = content;
	}

	@Override
	public String getContentType() {
		return Constants.ContentType.XML.toString();
	}

	@Override
	public String getContent() {
		return content;
	}
}
