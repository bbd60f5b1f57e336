/*
 * Binds GET_FROM_BASE_FILE and the Response_GetFromBaseFile_PB parser to the shared Collabrify
 * POST.
 */
package edu.umich.imlc.collabrify.http;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.CollabrifyRequestType_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Request_GetFromBaseFile_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Response_GetFromBaseFile_PB;

/** Reads a chunk of a session's base file (GET_FROM_BASE_FILE). */
public class HttpRequest_GetFromBaseFile extends HttpRequest_BasicCollabrifyPostRequest<Request_GetFromBaseFile_PB, Response_GetFromBaseFile_PB> {

	/**
	 * The stored timestamp is the one from the Collabrify response header, which replaces the HTTP
	 * Date value set earlier.
	 */
	public HttpRequest_GetFromBaseFile(String baseURL, Request_GetFromBaseFile_PB request) {
		super(baseURL, request, CollabrifyRequestType_PB.GET_FROM_BASE_FILE, Response_GetFromBaseFile_PB.getDefaultInstance());
	}
}
