/*
 * Ties CREATE_SESSION to the Response_CreateSession_PB parser on top of the shared Collabrify
 * POST.
 */
package edu.umich.imlc.collabrify.http;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.CollabrifyRequestType_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Request_CreateSession_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Response_CreateSession_PB;

/** Creates a session (CREATE_SESSION). */
public class HttpRequest_CreateSession extends HttpRequest_BasicCollabrifyPostRequest<Request_CreateSession_PB, Response_CreateSession_PB> {

	/**
	 * The response is parsed only when the server's header reports success; otherwise the response
	 * object stays unset.
	 */
	public HttpRequest_CreateSession(String baseURL, Request_CreateSession_PB request) {
		super(baseURL, request, CollabrifyRequestType_PB.CREATE_SESSION, Response_CreateSession_PB.getDefaultInstance());
	}
}
