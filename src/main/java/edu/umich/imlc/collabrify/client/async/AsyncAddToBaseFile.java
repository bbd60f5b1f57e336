/*
 * Uploads one base-file chunk of the current session, or with a null chunk marks the base file
 * complete; the request is built from the callback's credentials and session when the task runs.
 * Success hands the response and the same chunk to addToBaseFileDone. A failure becomes an
 * AddToBaseFileException holding the chunk, and a retry resends that exact chunk on
 * SERIAL_EXECUTOR.
 */
package edu.umich.imlc.collabrify.client.async;

import com.google.protobuf.ByteString;

import edu.umich.imlc.android.common.Utils;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;
import edu.umich.imlc.collabrify.client.exceptions.AddToBaseFileException;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;
import edu.umich.imlc.collabrify.client.util.MainThreadTaskDispatcher;
import edu.umich.imlc.collabrify.http.HttpRequest_AddToBaseFile;

/**
 * Class that uploads one chunk of the current session's base file. A null chunk tells the server
 * that the base file is complete.
 * 
 * ERROR: {@link AddToBaseFileException} carrying the chunk.
 */
public class AsyncAddToBaseFile extends AsyncSessionTask<HttpRequest_AddToBaseFile> {

	private static final String TAG = AsyncAddToBaseFile.class.getSimpleName();
	private final AddToBaseFileInterface atbfi;
	private final byte[] baseFileChunk;

	public AsyncAddToBaseFile(AddToBaseFileInterface atbfi, byte[] baseFileChunk, int retries) {
		super(atbfi, retries);
		Utils.printMethodName(TAG);
		this.atbfi = atbfi;
		this.baseFileChunk = baseFileChunk;
	}

	@Override
	protected HttpRequest_AddToBaseFile getRequest() {
		Utils.printMethodName(TAG);
		CollabrifyProtocolBuffer.Request_AddToBaseFile_PB.Builder builder = CollabrifyProtocolBuffer.Request_AddToBaseFile_PB.newBuilder();
		builder.setAccessToken(atbfi.accessToken())
				.setAccountGmail(atbfi.accountGmail())
				.setSessionId(atbfi.currentSession().id())
				.setParticipantId(atbfi.participantId())
				.setSessionPassword(atbfi.sessionPassword());
		// A null chunk leaves the chunk field unset, which is the completion message; a non-null
		// chunk, even an empty one, is copied into the request.
		if (baseFileChunk != null) {
			builder.setBaseFileChunk(ByteString.copyFrom(baseFileChunk));
		}
		return new HttpRequest_AddToBaseFile(atbfi.baseURL(), builder.build());
	}

	@Override
	protected void retry(int retries) {
		Utils.printMethodName(TAG);
		// The new task gets the same chunk reference and the given retries count, so a retried
		// upload sends identical bytes.
		MainThreadTaskDispatcher.dispatchAsync(new AsyncAddToBaseFile(atbfi, baseFileChunk, retries), SERIAL_EXECUTOR);
	}

	@Override
	protected void doPostExecute(HttpRequest_AddToBaseFile request) {
		Utils.printMethodName(TAG);
		atbfi.addToBaseFileDone(request.getResponseObject(), baseFileChunk);
	}

	@Override
	protected CollabrifyException createException(Exception e, CollabrifyProtocolBuffer.CollabrifyExceptionType_PB type) {
		AddToBaseFileException result = new AddToBaseFileException(e, type);
		result.baseFileChunk = baseFileChunk;
		// A completion marker reports size 0, so code reading the exception can use chunkSize
		// without a null check; for example, a failed 4,096-byte chunk reports 4096.
		result.chunkSize = baseFileChunk == null ? 0 : baseFileChunk.length;
		return result;
	}

	/**
	 * Callback for {@link AsyncAddToBaseFile}.
	 */
	public interface AddToBaseFileInterface extends SessionTaskInterface {

		/** The chunk was added; a null chunk means the base file is now complete. */
		void addToBaseFileDone(CollabrifyProtocolBuffer.Response_AddToBaseFile_PB response, byte[] baseFileChunk);
	}
}
