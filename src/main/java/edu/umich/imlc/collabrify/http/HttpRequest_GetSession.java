package edu.umich.imlc.collabrify.http;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.CollabrifyRequestType_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Request_GetSession_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Response_GetSession_PB;

/** Gets a session's details (GET_SESSION). */
public class HttpRequest_GetSession extends HttpRequest_BasicCollabrifyPostRequest<Request_GetSession_PB, Response_GetSession_PB> {

	/** The third argument's use is not known (every caller passes true); it changes nothing here. */
	public HttpRequest_GetSession(String baseURL, Request_GetSession_PB request, boolean unknownFlag) {
		// This sends GET_SESSION. The answer is parsed with Response_GetSession_PB's parser. The
		// type and the default instance must name the same operation.
		super(baseURL, request, CollabrifyRequestType_PB.GET_SESSION, Response_GetSession_PB.getDefaultInstance());
	}
}
