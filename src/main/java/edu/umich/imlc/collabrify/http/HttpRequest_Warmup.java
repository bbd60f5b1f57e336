/*
 * Binds WARMUP and the Response_Warmup_PB parser to the shared Collabrify POST; AsyncWarmup sends
 * it.
 */
package edu.umich.imlc.collabrify.http;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.CollabrifyRequestType_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Request_Warmup_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Response_Warmup_PB;

/** Wakes the server up (WARMUP). */
public class HttpRequest_Warmup extends HttpRequest_BasicCollabrifyPostRequest<Request_Warmup_PB, Response_Warmup_PB> {

	/**
	 * The response is still parsed on success, though AsyncWarmup never reads it.
	 */
	public HttpRequest_Warmup(String baseURL, Request_Warmup_PB request) {
		super(baseURL, request, CollabrifyRequestType_PB.WARMUP, Response_Warmup_PB.getDefaultInstance());
	}
}
