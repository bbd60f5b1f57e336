/*
 * Binds GET_EVENT and the Response_GetEvent_PB parser to the shared Collabrify POST.
 */
package edu.umich.imlc.collabrify.http;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.CollabrifyRequestType_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Request_GetEvent_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Response_GetEvent_PB;

/** Gets one event of a session (GET_EVENT). */
public class HttpRequest_GetEvent extends HttpRequest_BasicCollabrifyPostRequest<Request_GetEvent_PB, Response_GetEvent_PB> {

	/**
	 * The request object is sent length-delimited, right after the header that carries GET_EVENT.
	 */
	public HttpRequest_GetEvent(String baseURL, Request_GetEvent_PB request) {
		super(baseURL, request, CollabrifyRequestType_PB.GET_EVENT, Response_GetEvent_PB.getDefaultInstance());
	}
}
