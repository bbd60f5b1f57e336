/*
 * Uses the same request and response messages as HttpRequest_CreateSession and differs only in the
 * CREATE_SESSION_WITH_BASE type written in the header.
 */
package edu.umich.imlc.collabrify.http;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.CollabrifyRequestType_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Request_CreateSession_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Response_CreateSession_PB;

/** Creates a session with the first chunk of its base file (CREATE_SESSION_WITH_BASE). */
public class HttpRequest_CreateSessionWithBase extends HttpRequest_BasicCollabrifyPostRequest<Request_CreateSession_PB, Response_CreateSession_PB> {

	/**
	 * Reuses the Response_CreateSession_PB parser, so both create requests read the same reply
	 * layout.
	 */
	public HttpRequest_CreateSessionWithBase(String baseURL, Request_CreateSession_PB request) {
		super(baseURL, request, CollabrifyRequestType_PB.CREATE_SESSION_WITH_BASE, Response_CreateSession_PB.getDefaultInstance());
	}
}
