/*
 * Binds REMOVE_PARTICIPANT and the Response_RemoveParticipant_PB parser to the shared Collabrify
 * POST; AsyncLeaveSession builds it.
 */
package edu.umich.imlc.collabrify.http;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.CollabrifyRequestType_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Request_RemoveParticipant_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Response_RemoveParticipant_PB;

/** Leaves a session (REMOVE_PARTICIPANT). */
public class HttpRequest_RemoveParticipant extends HttpRequest_BasicCollabrifyPostRequest<Request_RemoveParticipant_PB, Response_RemoveParticipant_PB> {

	/**
	 * AsyncLeaveSession's doPostExecute reads nothing from the parsed response; only the request's
	 * outcome matters to it.
	 */
	public HttpRequest_RemoveParticipant(String baseURL, Request_RemoveParticipant_PB request) {
		super(baseURL, request, CollabrifyRequestType_PB.REMOVE_PARTICIPANT, Response_RemoveParticipant_PB.getDefaultInstance());
	}
}
