/*
 * Binds PREVENT_FURTHER_JOINS and its response parser to the shared Collabrify POST.
 */
package edu.umich.imlc.collabrify.http;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.CollabrifyRequestType_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Request_PreventFurtherJoins_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Response_PreventFurtherJoins_PB;

/** Closes a session to new participants; owner only (PREVENT_FURTHER_JOINS). */
public class HttpRequest_PreventFurtherJoins extends HttpRequest_BasicCollabrifyPostRequest<Request_PreventFurtherJoins_PB, Response_PreventFurtherJoins_PB> {

	/**
	 * Nothing here checks ownership: a refusal comes back as a failed header, and its exception
	 * type and parameter are stored on the request.
	 */
	public HttpRequest_PreventFurtherJoins(String baseURL, Request_PreventFurtherJoins_PB request) {
		super(baseURL, request, CollabrifyRequestType_PB.PREVENT_FURTHER_JOINS, Response_PreventFurtherJoins_PB.getDefaultInstance());
	}
}
