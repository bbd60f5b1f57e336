/*
 * Ties END_SESSION to the Response_EndSession_PB parser for the shared Collabrify POST.
 */
package edu.umich.imlc.collabrify.http;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.CollabrifyRequestType_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Request_EndSession_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Response_EndSession_PB;

/** Ends a session; owner only (END_SESSION). */
public class HttpRequest_EndSession extends HttpRequest_BasicCollabrifyPostRequest<Request_EndSession_PB, Response_EndSession_PB> {

	/**
	 * A refusal from the server sets success to false and stores its exception type and parameter;
	 * getException translates that parameter.
	 */
	public HttpRequest_EndSession(String baseURL, Request_EndSession_PB request) {
		super(baseURL, request, CollabrifyRequestType_PB.END_SESSION, Response_EndSession_PB.getDefaultInstance());
	}
}
