package edu.umich.imlc.mydesk.http;

import com.google.protobuf.AbstractMessageLite;

import edu.umich.imlc.exception.ExceptionTranslator;
import edu.umich.imlc.http.HttpRequest_BasicPostRequest;
import edu.umich.imlc.http.TrailingDataReadCallback;
import edu.umich.imlc.http.TrailingDataWriteCallback;
import edu.umich.imlc.mydesk.MyDeskProtocolBuffer.MyDeskExceptionType_PB;
import edu.umich.imlc.mydesk.MyDeskProtocolBuffer.MyDeskRequestType_PB;
import edu.umich.imlc.mydesk.MyDeskProtocolBuffer.MyDeskRequest_PB;
import edu.umich.imlc.mydesk.MyDeskProtocolBuffer.MyDeskResponse_PB;
import edu.umich.imlc.mydesk.MyDeskProtocolBuffer.ServletUrlExtension_MyDesk_PB;
import edu.umich.imlc.protocolbuffer.IMLCProtocolBuffer;
import edu.umich.imlc.util.Util_IMLC;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * The base class for all messages to MyDesk. It (1) adds the properties and methods used by all MyDesk interface 
 * messages, i.e. the MyDeskRequestType, the MyDeskResponse, etc. and (2) handles the MyDeskRequest file, 
 * MyDeskResponse file, and exception logic at the connection level, so that the child HttpRequest classes and the 
 * overall control flow don't need to worry about them. <br><br>
 * 
 * ALL MyDesk messages are sent with 2 PB files. In the request, these are
 * the "MyDeskRequest_PB" and the RequestObject, and in the response, these are the "MyDeskResponse_PB" and the 
 * ResponseObject. This class handles reading/writing the MyDesk message files, as well as checking for success,
 * translating exceptions, and implementing any trailing data writes and reads. <br><br>
 * 
 * This class is abstract, and cannot be instantiated. To run an actual HTTP request, instantiate the HttpRequest classes
 * for each specific-message type. <br><br>
 *
 * @param <REQUEST> The PB request object in this type's request file (a different info object for creating different request files)
 * @param <RESPONSE> The PB response object in this type's response file (a different info object for reading different response files)
 */
public abstract class HttpRequest_BasicMyDeskPostRequest<REQUEST extends AbstractMessageLite, RESPONSE extends AbstractMessageLite>
	extends HttpRequest_BasicPostRequest<REQUEST, RESPONSE, IMLCProtocolBuffer.Exception_PB, MyDeskExceptionType_PB>{

	/*********************************************************************************************************************
	 * Properties
	 *********************************************************************************************************************/
	private MyDeskRequestType_PB requestType;
	private String clientVersion;
	private RESPONSE responseDefaultInstance;
	private TrailingDataReadCallback trailingDataReadCallback;
	private TrailingDataWriteCallback trailingDataWriteCallback;
	
	// trailing data write/read callbacks (used for direct data writing / reading not associated with a message)
	public void doTrailingWriteCallback(final OutputStream outStream, final MyDeskRequest_PB request, 
			final REQUEST requestObject, final HttpURLConnection httpCon) throws Exception{
		// With no callback nothing is written, and the request ends after the two delimited
		// messages.
		if(trailingDataWriteCallback != null){
			trailingDataWriteCallback.write(outStream);
		}
	}
	public void doTrailingDataReadCallback(final InputStream inStream, final MyDeskResponse_PB response, 
			final RESPONSE responseDefaultInstance, final HttpURLConnection httpCon) throws Exception{
		// With no callback any bytes left after the response object are left unread on the stream.
		if(trailingDataReadCallback != null){
			trailingDataReadCallback.read(inStream);
		}
	}

	/*********************************************************************************************************************
	 * Static properties
	 *********************************************************************************************************************/
	/** The default URL extension for HTTP messages to MyDesk. */
	public static final String mainServletExtension = ServletUrlExtension_MyDesk_PB.getDefaultInstance().getUrlForAllRequests();
	
	/*********************************************************************************************************************
	 * Constructor(s)
	 *********************************************************************************************************************/
	/**
	 * A constructor which lets you specify the base URL, the path extension, and the entire requestObject PB object.
	 * @param baseURL_ (required) The base url of the MyDesk for your environment (e.g. localhost, dev, prod)
	 * @param servletExtension_ The extension specifying the target of the actual request
	 * @param requestObject The object which will be serialized and sent in the HTTP message to MyDesk
	 * @param requestType_ The type of this message, i.e. the MyDeskRequestType to send in the header file
	 * @param responseDefaultInstance_pb The PB default instance whose parser reads the response file (must not be null)
	 * @param trailingDataWriteCallback_ Optional TrailingDataWriteCallback - may be null
	 * @param trailingDataReadCallback_ Optional TrailingDataReadCallback - may be null
	 */
	public HttpRequest_BasicMyDeskPostRequest(final String baseURL_, final String servletExtension_, 
			final REQUEST requestObject, final MyDeskRequestType_PB requestType_, final RESPONSE responseDefaultInstance_pb, 
			TrailingDataWriteCallback trailingDataWriteCallback_, TrailingDataReadCallback trailingDataReadCallback_){
		super(baseURL_, servletExtension_);
		this.setRequestObject(requestObject);
		this.responseDefaultInstance = responseDefaultInstance_pb;
		this.requestType = requestType_;
		this.trailingDataWriteCallback = trailingDataWriteCallback_;
		this.trailingDataReadCallback = trailingDataReadCallback_;
		// The check runs after the assignments, so a null default instance still fails
		// construction before any request can run; readResponse depends on it to get a parser.
		if(responseDefaultInstance == null) throw new IllegalArgumentException("responseDefaultInstance cannot be null");
	}

	/*********************************************************************************************************************
	 * Connection logic methods
	 *********************************************************************************************************************/
	/**
	 * Writes a MyDeskRequest_PB and PB-type-specific request message to the HTTP connection output stream.
	 * First writes the MyDeskRequest_PB (contains the MyDeskRequestType and other data), then writes the child-specific
	 * requestObject (which will include data necessary to make the request).
	 */
	protected final void writeRequest(final OutputStream outStream,final HttpURLConnection httpCon) throws Exception {
		Util_IMLC.printMethodName(this);
		
		// Build the MyDeskRequest_PB out of the object and enum specifying the request type
		MyDeskRequest_PB.Builder requestBuilder = MyDeskRequest_PB.newBuilder();
		requestBuilder.setRequestType(requestType);
		// Client version is optional in the header; when unset the field is left absent rather
		// than written empty.
		if(this.clientVersion != null){
			requestBuilder.setClientVersion(clientVersion);
		}
		MyDeskRequest_PB request = requestBuilder.build();
		
		// Write both the request file and the child-specific file
		request.writeDelimitedTo(outStream);
		getRequestObject().writeDelimitedTo(outStream);
		// Trailing data carries no length prefix of its own, so it must be written last.
		this.doTrailingWriteCallback(outStream, request, getRequestObject(), httpCon);		
	}

	@SuppressWarnings("unchecked")
	protected final int readResponse(InputStream inStream, HttpURLConnection httpCon) throws Exception {
		Util_IMLC.printMethodName(this);

		// The response header is read first and decides everything after it; the response object
		// is parsed from the same stream only on success, so the server must send the two
		// delimited messages in this order.
		MyDeskResponse_PB response = MyDeskResponse_PB.parseDelimitedFrom(inStream);
			
		// Set the exceptionParameter if the MyDeskResponse_PB indicates a problem occurred (success_flag == false).
		if(response.hasSuccessFlag() == false){
			throw new IllegalStateException("MyDeskResponse_PB did not have successFlag set");
		}
		
		// On failure the exception and its type are stored for getException() and the method
		// returns 1 without reading the response object or trailing data; a success returns 0.
		if(response.getSuccessFlag() == false){
			// A failure must carry both the exception and its type; if either is missing this
			// throws instead of returning 1.
			if(response.hasException() == false){
				throw new IllegalStateException("MyDeskResponse_PB: Success flag was false but Exception_PB was not set");
			}
			if(response.hasExceptionType() == false){
				throw new IllegalStateException("MyDeskResponse_PB: Success flag was false but ExceptionType_PB was not set");
			}
			this.setExceptionType(response.getExceptionType());
			this.setExceptionParameter(response.getException());
			return 1;
		}
		
		// Only parse the response file if the response_pb.getSuccess() is true
		else{
			// Handle the optional response
			// This should always be present here because we return from above when it is not (no exception thrown, ugly but effective)
			this.setResponseObject((RESPONSE)responseDefaultInstance.getParserForType().parseDelimitedFrom(inStream));
			
			// Handle any trailing data
			this.doTrailingDataReadCallback(inStream, response, this.getResponseObject(), httpCon);
		}
		
		return 0;

	}
	
	/*********************************************************************************************************************
	 * Miscellaneous methods
	 *********************************************************************************************************************/	
	public String getClientVersion(){
		return clientVersion;
	}
	public void setClientVersion(String clientVersion_){
		this.clientVersion = clientVersion_;
	}
	/**
	 * Translates the received exception parameter into a Java-native exception.
	 */
	public RuntimeException getException(){
		// Only valid after a failed readResponse has stored the exception parameter; otherwise
		// this throws IllegalStateException.
		if(getExceptionParameter() == null){
			throw new IllegalStateException("Cannot call getNativeException() if setException() has not been called." );
		}
		else return ExceptionTranslator.translate(getExceptionParameter());
	}

}
