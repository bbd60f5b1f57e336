package edu.umich.imlc.collabrify.http;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.CollabrifyRequestType_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Request_ListSessions_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Response_ListSessions_PB;

/** Lists the sessions that carry the given tags (LIST_SESSIONS). */
public class HttpRequest_ListSessions extends HttpRequest_BasicCollabrifyPostRequest<Request_ListSessions_PB, Response_ListSessions_PB> {

	/** The third argument's use is not known (every caller passes true); it changes nothing here. */
	public HttpRequest_ListSessions(String baseURL, Request_ListSessions_PB request, boolean unknownFlag) {
		// This sends LIST_SESSIONS. The answer is parsed with Response_ListSessions_PB's parser.
		// The type and the default instance must name the same operation.
		super(baseURL, request, CollabrifyRequestType_PB.LIST_SESSIONS, Response_ListSessions_PB.getDefaultInstance());
	}
}
