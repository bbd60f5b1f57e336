package edu.umich.imlc.collabrify.http;

import com.google.protobuf.AbstractMessageLite;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.CollabrifyExceptionType_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.CollabrifyRequestType_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.CollabrifyRequest_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.CollabrifyResponse_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.ServletUrlExtension_Collabrify_PB;
import edu.umich.imlc.exception.ExceptionTranslator;
import edu.umich.imlc.http.HttpRequest_BasicPostRequest;
import edu.umich.imlc.protocolbuffer.IMLCProtocolBuffer.Exception_PB;
import edu.umich.imlc.util.Util_IMLC;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * The base class for all messages to Collabrify. Every request is sent as a CollabrifyRequest_PB
 * (carrying the request type) followed by the request object; every response is a
 * CollabrifyResponse_PB (success flag, server time, and on failure the exception and its type)
 * followed, on success, by the response object. Both are length-delimited. <br><br>
 * 
 * A request that cannot reach the server fails with IO_EXCEPTION, the one type the tasks retry.
 *
 * @param <REQUEST> The PB request object sent after the header
 * @param <RESPONSE> The PB response object read after the header
 */
public abstract class HttpRequest_BasicCollabrifyPostRequest<REQUEST extends AbstractMessageLite, RESPONSE extends AbstractMessageLite>
	extends HttpRequest_BasicPostRequest<REQUEST, RESPONSE, Exception_PB, CollabrifyExceptionType_PB> {

	/** The URL extension for HTTP messages to Collabrify. */
	public static final String mainServletExtension = ServletUrlExtension_Collabrify_PB.getDefaultInstance().getUrlForAllRequests();

	private final CollabrifyRequestType_PB requestType;
	private final RESPONSE responseDefaultInstance;
	/**
	 * This is set only when execute caught an IOException. It takes precedence in getException,
	 * because no server exception exists then.
	 */
	private IOException transportException;

	/**
	 * @param baseURL_ the base url of the Collabrify server
	 * @param requestObject the object sent to the server
	 * @param requestType_ the type of this message, sent in the header
	 * @param responseDefaultInstance_pb the PB default instance whose parser reads the response
	 */
	protected HttpRequest_BasicCollabrifyPostRequest(final String baseURL_, final REQUEST requestObject,
			final CollabrifyRequestType_PB requestType_, final RESPONSE responseDefaultInstance_pb) {
		// Every operation posts to the same URL. Only the request type in the header selects what
		// the server does.
		super(baseURL_, mainServletExtension);
		this.setRequestObject(requestObject);
		this.requestType = requestType_;
		this.responseDefaultInstance = responseDefaultInstance_pb;
	}

	/**
	 * Sends the request; a transport failure (no connection, HTTP status other than 200) leaves the
	 * request failed with IO_EXCEPTION instead of throwing.
	 */
	@Override
	public void execute() throws Exception {
		// A transport IOException is turned into a failed request, so callers handle it like a
		// server failure. Any other exception still propagates.
		try {
			super.execute();
		} catch (IOException e) {
			transportException = e;
			setSuccessFlag(false);
			setExceptionType(CollabrifyExceptionType_PB.IO_EXCEPTION);
		}
	}

	@Override
	protected final void writeRequest(final OutputStream outStream, final HttpURLConnection httpCon) throws Exception {
		Util_IMLC.printMethodName(this);
		// The header must come before the object. The server reads two length-delimited messages
		// in this order.
		CollabrifyRequest_PB.newBuilder().setRequestType(requestType).build().writeDelimitedTo(outStream);
		getRequestObject().writeDelimitedTo(outStream);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected final int readResponse(final InputStream inStream, final HttpURLConnection httpCon) throws Exception {
		Util_IMLC.printMethodName(this);
		CollabrifyResponse_PB response = CollabrifyResponse_PB.parseDelimitedFrom(inStream);
		// The server's time replaces the Date-header time that execute stored.
		setResponseTimestamp(response.getTimestamp());
		if (!response.getSuccessFlag()) {
			setExceptionType(response.getExceptionType());
			setExceptionParameter(response.getException());
			// Returning 1 makes successFlag false. The response object is not read and stays null.
			return 1;
		}
		// The unchecked cast holds because the parser comes from RESPONSE's own default instance.
		setResponseObject((RESPONSE) responseDefaultInstance.getParserForType().parseDelimitedFrom(inStream));
		return 0;
	}

	/**
	 * The failure of this request as a Java exception: the transport's IOException, or the one the
	 * server reported.
	 */
	@Override
	public Exception getException() {
		if (transportException != null) {
			return transportException;
		}
		return ExceptionTranslator.translate(getExceptionParameter());
	}
}
