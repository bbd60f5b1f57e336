package edu.umich.imlc.http;

import com.google.protobuf.AbstractMessageLite;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP POST of a protocol buffer request to baseURL + servletExtension. Subclasses write the
 * request and read the response; a response that reports a failure sets the exception type and
 * parameter, and getSuccessFlag() is false.
 *
 * @param <REQUEST> the request object
 * @param <RESPONSE> the response object
 * @param <EXCEPTION_PARAM> what the server sends to describe a failure
 * @param <EXCEPTION_TYPE> the kind of a failure
 */
@SuppressWarnings("rawtypes")
public abstract class HttpRequest_BasicPostRequest<REQUEST extends AbstractMessageLite, RESPONSE extends AbstractMessageLite, EXCEPTION_PARAM, EXCEPTION_TYPE> {

	private final String baseURL;
	private final String servletExtension;
	private REQUEST requestObject;
	private RESPONSE responseObject;
	private EXCEPTION_PARAM exceptionParameter;
	private EXCEPTION_TYPE exceptionType;
	/**
	 * This stays false until execute reads a response that reports success.
	 */
	private boolean successFlag;
	private long responseTimestamp;

	protected HttpRequest_BasicPostRequest(String baseURL, String servletExtension) {
		this.baseURL = baseURL;
		this.servletExtension = servletExtension;
	}

	/** Writes the request body. */
	protected abstract void writeRequest(OutputStream outStream, HttpURLConnection httpCon) throws Exception;

	/** Reads the response body: 0 on success, 1 when the server reported a failure. */
	protected abstract int readResponse(InputStream inStream, HttpURLConnection httpCon) throws Exception;

	/** The failure that the server reported, as a Java exception. */
	public abstract Exception getException();

	/** Sends the request and reads the response; an HTTP status other than 200 is an IOException. */
	public void execute() throws Exception {
		// No separator is added, so baseURL and servletExtension must join exactly as written.
		HttpURLConnection httpCon = (HttpURLConnection) new URL(baseURL + servletExtension).openConnection();
		try {
			// Output must be enabled before getOutputStream, or no POST body can be sent.
			httpCon.setDoOutput(true);
			httpCon.setRequestMethod("POST");
			httpCon.setRequestProperty("Content-Type", "application/octet-stream");
			// Closing the stream finishes the body before the response code is requested.
			try (OutputStream out = httpCon.getOutputStream()) {
				writeRequest(out, httpCon);
			}
			// On a status other than 200 the body is never read and successFlag keeps its value.
			if (httpCon.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + httpCon.getResponseCode() + " " + httpCon.getResponseMessage());
			}
			// This uses the Date header, or the local clock if it is absent. readResponse may
			// replace it.
			responseTimestamp = httpCon.getHeaderFieldDate("Date", System.currentTimeMillis());
			try (InputStream in = httpCon.getInputStream()) {
				// readResponse returns 0 for success and 1 for a failure the server reported.
				successFlag = readResponse(in, httpCon) == 0;
			}
		} finally {
			// The connection is released on every path, including thrown exceptions.
			httpCon.disconnect();
		}
	}

	public REQUEST getRequestObject() { return requestObject; }
	public void setRequestObject(REQUEST requestObject) { this.requestObject = requestObject; }
	public RESPONSE getResponseObject() { return responseObject; }
	public void setResponseObject(RESPONSE responseObject) { this.responseObject = responseObject; }
	public EXCEPTION_PARAM getExceptionParameter() { return exceptionParameter; }
	public void setExceptionParameter(EXCEPTION_PARAM exceptionParameter) { this.exceptionParameter = exceptionParameter; }
	public EXCEPTION_TYPE getExceptionType() { return exceptionType; }
	public void setExceptionType(EXCEPTION_TYPE exceptionType) { this.exceptionType = exceptionType; }
	public boolean getSuccessFlag() { return successFlag; }
	protected void setSuccessFlag(boolean successFlag) { this.successFlag = successFlag; }
	public long getResponseTimestamp() { return responseTimestamp; }
	protected void setResponseTimestamp(long responseTimestamp) { this.responseTimestamp = responseTimestamp; }
}
