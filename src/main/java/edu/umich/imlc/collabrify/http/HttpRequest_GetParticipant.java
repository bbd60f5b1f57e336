/*
 * Binds GET_PARTICIPANT and the Response_GetParticipant_PB parser to the shared Collabrify POST.
 */
package edu.umich.imlc.collabrify.http;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.CollabrifyRequestType_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Request_GetParticipant_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Response_GetParticipant_PB;

/** Gets the details of participants (GET_PARTICIPANT). */
public class HttpRequest_GetParticipant extends HttpRequest_BasicCollabrifyPostRequest<Request_GetParticipant_PB, Response_GetParticipant_PB> {

	/**
	 * With no connection or a non-200 status, getException returns the IOException itself rather
	 * than a translated server exception.
	 */
	public HttpRequest_GetParticipant(String baseURL, Request_GetParticipant_PB request) {
		super(baseURL, request, CollabrifyRequestType_PB.GET_PARTICIPANT, Response_GetParticipant_PB.getDefaultInstance());
	}
}
