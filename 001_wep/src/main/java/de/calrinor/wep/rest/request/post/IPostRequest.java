/*
 * Gives a request sent by POST its body and that body's content type.
 */
package de.calrinor.wep.rest.request.post;

public interface IPostRequest {

	String getContentType();

	String getContent();
}
