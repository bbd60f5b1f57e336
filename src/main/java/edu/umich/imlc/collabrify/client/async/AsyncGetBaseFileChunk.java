/*
 * Downloads one piece of the current session's base file. getRequest asks for the bytes from start
 * up to the chunk limit or the end of the file. doPostExecute passes the response, the full size
 * and the start-paused flag to getBaseFileChunkDone. The size and the flag pass unchanged through
 * retries, so the callback can carry the download on and still has the join's start-paused choice.
 */
package edu.umich.imlc.collabrify.client.async;

import edu.umich.imlc.android.common.Utils;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer;
import edu.umich.imlc.collabrify.client.CollabrifyClient;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;
import edu.umich.imlc.collabrify.client.exceptions.GetBaseFileException;
import edu.umich.imlc.collabrify.client.util.MainThreadTaskDispatcher;
import edu.umich.imlc.collabrify.http.HttpRequest_GetFromBaseFile;

/**
 * Class that downloads one chunk, of at most MAX_BASE_FILE_CHUNK_SIZE bytes, of the current
 * session's base file.
 * 
 * ERROR: {@link GetBaseFileException}
 */
public class AsyncGetBaseFileChunk extends AsyncSessionTask<HttpRequest_GetFromBaseFile> {

	private static final String TAG = AsyncGetBaseFileChunk.class.getSimpleName();
	private final GetBaseFileChunkInterface gbfci;
	private final int start;
	private final int baseFileSize;
	/**
	 * Not used in the request; it only travels with the task to the callback.
	 */
	private final boolean startPaused;

	/**
	 * @param start where the chunk starts in the base file
	 * @param baseFileSize size of the whole base file
	 */
	public AsyncGetBaseFileChunk(GetBaseFileChunkInterface gbfci, int start, int baseFileSize, boolean startPaused,
			int retries) {
		super(gbfci, retries);
		Utils.printMethodName(TAG);
		this.gbfci = gbfci;
		this.start = start;
		this.baseFileSize = baseFileSize;
		this.startPaused = startPaused;
	}

	@Override
	protected HttpRequest_GetFromBaseFile getRequest() {
		Utils.printMethodName(TAG);
		CollabrifyProtocolBuffer.Request_GetFromBaseFile_PB.Builder builder = CollabrifyProtocolBuffer.Request_GetFromBaseFile_PB.newBuilder();
		// The length is the smaller of MAX_BASE_FILE_CHUNK_SIZE and the bytes left after start;
		// for example, if the limit were 1,000 bytes, a 2,500-byte file read from start 2,000 asks
		// for 500.
		builder.setAccessToken(gbfci.accessToken())
				.setAccountGmail(gbfci.accountGmail())
				.setSessionId(gbfci.currentSession().id())
				.setParticipantId(gbfci.participantId())
				.setSessionPassword(gbfci.sessionPassword())
				.setStartPosition(start)
				.setLength(Math.min(CollabrifyClient.MAX_BASE_FILE_CHUNK_SIZE, baseFileSize - start));
		return new HttpRequest_GetFromBaseFile(gbfci.baseURL(), builder.build());
	}

	@Override
	protected void retry(int retries) {
		Utils.printMethodName(TAG);
		// Retries ask again for the same range.
		MainThreadTaskDispatcher.dispatchAsync(new AsyncGetBaseFileChunk(gbfci, start, baseFileSize, startPaused, retries),
				SERIAL_EXECUTOR);
	}

	@Override
	protected void doPostExecute(HttpRequest_GetFromBaseFile request) {
		Utils.printMethodName(TAG);
		// Only the response, the total size and the flag go back; start is not passed, so the
		// callback must track its own position.
		gbfci.getBaseFileChunkDone(request.getResponseObject(), baseFileSize, startPaused);
	}

	@Override
	protected CollabrifyException createException(Exception e, CollabrifyProtocolBuffer.CollabrifyExceptionType_PB type) {
		return new GetBaseFileException(e, type);
	}

	/**
	 * Callback for {@link AsyncGetBaseFileChunk}.
	 */
	public interface GetBaseFileChunkInterface extends SessionTaskInterface {

		void getBaseFileChunkDone(CollabrifyProtocolBuffer.Response_GetFromBaseFile_PB response, int baseFileSize,
				boolean startPaused);
	}
}
