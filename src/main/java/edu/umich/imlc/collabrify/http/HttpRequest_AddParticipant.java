package edu.umich.imlc.collabrify.http;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.CollabrifyRequestType_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Request_AddParticipant_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Response_AddParticipant_PB;

/** Joins a session (ADD_PARTICIPANT). */
public class HttpRequest_AddParticipant extends HttpRequest_BasicCollabrifyPostRequest<Request_AddParticipant_PB, Response_AddParticipant_PB> {

	/** The third argument's use is not known (every caller passes true); it changes nothing here. */
	public HttpRequest_AddParticipant(String baseURL, Request_AddParticipant_PB request, boolean unknownFlag) {
		// The response is parsed with Response_AddParticipant_PB's parser. The type and the
		// default instance must name the same operation.
		super(baseURL, request, CollabrifyRequestType_PB.ADD_PARTICIPANT, Response_AddParticipant_PB.getDefaultInstance());
	}
}
