/*
 * Binds ADD_EVENT and the Response_AddEvent_PB parser to the shared Collabrify POST, which writes,
 * sends and reads everything.
 */
package edu.umich.imlc.collabrify.http;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.CollabrifyRequestType_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Request_AddEvent_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Response_AddEvent_PB;

/** Adds an event to a session (ADD_EVENT). */
public class HttpRequest_AddEvent extends HttpRequest_BasicCollabrifyPostRequest<Request_AddEvent_PB, Response_AddEvent_PB> {

	/**
	 * The type goes into the header; the default instance's parser reads the reply only after a
	 * success header.
	 */
	public HttpRequest_AddEvent(String baseURL, Request_AddEvent_PB request) {
		super(baseURL, request, CollabrifyRequestType_PB.ADD_EVENT, Response_AddEvent_PB.getDefaultInstance());
	}
}
