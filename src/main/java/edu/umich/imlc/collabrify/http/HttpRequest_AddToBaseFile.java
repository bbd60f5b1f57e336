/*
 * Pairs the ADD_TO_BASE_FILE type with the Response_AddToBaseFile_PB parser; the base class does
 * the sending and reading.
 */
package edu.umich.imlc.collabrify.http;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.CollabrifyRequestType_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Request_AddToBaseFile_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Response_AddToBaseFile_PB;

/** Adds a chunk to a session's base file, or marks it complete (ADD_TO_BASE_FILE). */
public class HttpRequest_AddToBaseFile extends HttpRequest_BasicCollabrifyPostRequest<Request_AddToBaseFile_PB, Response_AddToBaseFile_PB> {

	/**
	 * Failures show through getSuccessFlag and getException of the base class, not as a thrown
	 * transport error.
	 */
	public HttpRequest_AddToBaseFile(String baseURL, Request_AddToBaseFile_PB request) {
		super(baseURL, request, CollabrifyRequestType_PB.ADD_TO_BASE_FILE, Response_AddToBaseFile_PB.getDefaultInstance());
	}
}
