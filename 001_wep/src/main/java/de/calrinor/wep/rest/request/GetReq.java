/*
 * Factory for the GET request that asks the client for label information.
 */
package de.calrinor.wep.rest.request;

import de.calrinor.wep.rest.Constants;
import de.calrinor.wep.rest.WePClient;

public class GetReq {

	public static Request createLabelInfo(WePClient client) {
		return new Request(client, Constants.REQUEST_TYPE.GET, Constants.METHOD.GET_LABEL_INFO);
	}
}
