package edu.umich.imlc.mydesk.cloud.client.network;

import static edu.umich.imlc.mydesk.cloud.client.network.NetUtil.checkForFailure;
import static edu.umich.imlc.mydesk.cloud.client.network.NetUtil.checkIfLoggedIn;
import static edu.umich.imlc.mydesk.cloud.client.network.NetUtil.checkResponseCode;
import static edu.umich.imlc.mydesk.cloud.client.network.NetUtil.cleanConnection;
import static edu.umich.imlc.mydesk.cloud.client.network.NetUtil.createPostConnection;
import static edu.umich.imlc.mydesk.cloud.client.network.NetUtil.readInWriteOut;
import static edu.umich.imlc.mydesk.cloud.client.utilities.Util.logD;

import edu.umich.imlc.mydesk.MyDeskProtocolBuffer;
import edu.umich.imlc.mydesk.MyDeskProtocolBuffer.FileMetaData_PB;
import edu.umich.imlc.mydesk.MyDeskProtocolBuffer.FileShortInfoList_PB;
import edu.umich.imlc.mydesk.MyDeskProtocolBuffer.MyDeskFileRequest_PB;
import edu.umich.imlc.mydesk.cloud.client.exceptions.Exception_DS;
import edu.umich.imlc.mydesk.cloud.client.exceptions.FileAlreadyExist;
import edu.umich.imlc.mydesk.cloud.client.exceptions.FileNotFound;
import edu.umich.imlc.mydesk.cloud.client.exceptions.NullOrEmptyField;
import edu.umich.imlc.mydesk.cloud.client.exceptions.NullOrEmptyID;
import edu.umich.imlc.mydesk.cloud.client.exceptions.SequenceMismatch;
import edu.umich.imlc.mydesk.cloud.client.exceptions.SystemException;
import edu.umich.imlc.mydesk.cloud.client.exceptions.UserHasNoMyDeskAccount;
import edu.umich.imlc.mydesk.cloud.client.exceptions.UserNotLoggedIn;
import edu.umich.imlc.mydesk.cloud.client.utilities.QueryString;
import edu.umich.imlc.mydesk.cloud.client.utilities.Tools;
import edu.umich.imlc.mydesk.cloud.client.utilities.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.nio.charset.Charset;

/**
 * 
 * NetworkOps interfaces with the cloud server to retrieve and store files.
 * 
 */
public class NetworkOps {
	private static final String TAG = NetworkOps.class.getSimpleName();
	private static final int BUFFER_SIZE = 1024 * 10;
	private static String FIRST_NAME_KEY = "user_first_name";
	private static String LAST_NAME_KEY = "user_last_name";
	private static String EMAIL_KEY = "user_email";
	private static String CONTENT_TYPE = "application/x-www-form-urlencoded";

	/**
	 * Registers a user account from the three names; all three are validated by the argument
	 * check, and every exception is logged and then thrown, so callers learn that the user was
	 * not created.
	 */
	public static void createNewUser(String firstName, String lastName,
			String gmail) throws IOException, Exception_DS {
		Util.printMethodName(TAG);
		Tools.checkStringArguments(firstName, lastName, gmail);
		HttpURLConnection conn = null;
		OutputStream out = null;
		try {

			QueryString form = new QueryString();
			form.add(FIRST_NAME_KEY, firstName);
			form.add(LAST_NAME_KEY, lastName);
			form.add(EMAIL_KEY, gmail);

			// The form body is encoded once so its exact byte count can be sent as the
			// content-length header.
			byte[] content = form.toUrlSafeBytes();

			conn = createPostConnection(MyDeskUrls.getNewUserUrl());

			// Set the content type.
			conn.setRequestProperty("content-type", CONTENT_TYPE);
			// Set content length.
			conn.setRequestProperty("content-length",
					Integer.toString(content.length));

			// Write the message.
			out = conn.getOutputStream();
			// The body is written fully and closed before the response is checked, since reading
			// the status completes the request.
			out.write(content);
			out.close();

			checkForFailure(conn);
			checkResponseCode(conn);

		} catch (Exception e) {
			// Logs every exception, including runtime ones, and passes it on to the caller.
			logD(TAG, e.getMessage(), e);
			throw e;
		} finally {
			cleanConnection(conn, null, out, null);
		}
	}

	/**
	 * Uploads a file to the cloud and create's new metadata associated with it.
	 * 
	 * @param filePath
	 *            {@link File} to upload.
	 * @param fileId
	 *            The ID to give the file.
	 * @param fileName
	 *            The name to give the file.
	 * @param filetype
	 *            The type to give the file.
	 * @return The metadata associated with the uploaded file.
	 * @throws FileAlreadyExist
	 * @throws IOException
	 * @throws NullOrEmptyField
	 * @throws UserHasNoMyDeskAccount
	 * @throws SystemException
	 * @throws UserNotLoggedIn
	 */
	public static FileMetaData_PB createFile(File filePath, String fileId,
			String fileName, String filetype) throws FileAlreadyExist,
			IOException, NullOrEmptyField, UserHasNoMyDeskAccount,
			SystemException, UserNotLoggedIn {
		Util.printMethodName(TAG);
		checkIfLoggedIn();

		HttpURLConnection conn = null;
		FileInputStream fileIn = null;
		OutputStream out = null;

		// Remains null if one of the caught exceptions is logged, so a null return means the
		// upload's outcome is unknown.
		FileMetaData_PB meta = null;

		try {
			fileIn = new FileInputStream(filePath);

			// Build the connection and set the headers.
			conn = createPostConnection(MyDeskUrls.getCreateUrl());

			out = conn.getOutputStream();
			MyDeskFileRequest_PB.Builder b = MyDeskFileRequest_PB.newBuilder();
			b.setFileID(fileId);
			b.setFileName(fileName);
			b.setFileType(filetype);

			// Write the metadata.
			b.build().writeDelimitedTo(out);

			// Write the file.
			readInWriteOut(fileIn, out);
			// Closing the request stream finishes the upload; the response status and body are
			// only read after this point.
			out.close();
			checkForFailure(conn);

			// The body is a single undelimited message, so parseFrom reads the stream to its end;
			// any trailing data would be treated as part of the message.
			meta = FileMetaData_PB.parseFrom(conn.getInputStream());

			checkResponseCode(conn);
		} catch (NullOrEmptyID e) {
			logD(TAG, e.getMessage(), e);
		} catch (FileNotFound e) {
			logD(TAG, e.getMessage(), e);
		} catch (SequenceMismatch e) {
			logD(TAG, e.getMessage(), e);
		} finally {
			cleanConnection(conn, fileIn, out, null);
		}

		// Caught exceptions are only logged, so this returns null instead of throwing when they
		// occur.
		return meta;
	}

	/**
	 * Returns the short info list for the logged-in user, or null when one of the caught server
	 * errors is logged.
	 */
	public static FileShortInfoList_PB getListMetaData() throws IOException,
			UserNotLoggedIn, SystemException, UserHasNoMyDeskAccount {
		Util.printMethodName(TAG);
		checkIfLoggedIn();

		HttpURLConnection conn = null;
		InputStream in = null;

		FileShortInfoList_PB pb = null;

		try {

			conn = createPostConnection(MyDeskUrls.getListMetaUrl());

			// The endpoint takes an empty POST body; opening and closing the output stream sends
			// it before the response is checked.
			conn.getOutputStream().close();
			checkForFailure(conn);

			in = conn.getInputStream();
			pb = FileShortInfoList_PB.parseFrom(in);

			checkResponseCode(conn);
		} catch (NullOrEmptyField e) {
			logD(TAG, e.getMessage(), e);
			return null;
		} catch (NullOrEmptyID e) {
			logD(TAG, e.getMessage(), e);
			return null;
		} catch (FileNotFound e) {
			logD(TAG, e.getMessage(), e);
			return null;
		} catch (FileAlreadyExist e) {
			logD(TAG, e.getMessage(), e);
			return null;
		} catch (SequenceMismatch e) {
			logD(TAG, e.getMessage(), e);
			return null;
		} finally {
			cleanConnection(conn, in, null, null);
		}

		return pb;
	}

	/**
	 * Downloads the file information from the cloud based on a specified file
	 * ID and return's it as a byte array.
	 * 
	 * @param fileId
	 *            File ID of the file you want to download.
	 * @return {@code byte []} on success; {@code null} on failure.
	 * @throws IOException
	 * @throws UserNotLoggedIn
	 * @throws SystemException
	 * @throws NullOrEmptyID
	 * @throws FileNotFound
	 * @throws UserHasNoMyDeskAccount
	 */

	public static byte[] getFile(String fileId) throws IOException,
			UserNotLoggedIn, SystemException, NullOrEmptyID, FileNotFound,
			UserHasNoMyDeskAccount {
		Util.printMethodName(TAG);
		checkIfLoggedIn();

		HttpURLConnection conn = null;
		OutputStream out = null;
		InputStream in = null;
		ByteArrayOutputStream bArr = new ByteArrayOutputStream();

		try {
			conn = createPostConnection(MyDeskUrls.getDownloadUrl());

			MyDeskFileRequest_PB.Builder b = MyDeskFileRequest_PB.newBuilder();

			out = conn.getOutputStream();
			b.setFileID(fileId);
			b.build().writeDelimitedTo(out);

			checkForFailure(conn);
			in = conn.getInputStream();
			// Skip the delimited metadata that precedes the content (see getFile(String, File)).
			FileMetaData_PB.parseDelimitedFrom(in);
			readInWriteOut(in, bArr);
			checkResponseCode(conn);

			// On success the bytes are returned from inside the try, and the finally block still
			// runs cleanup before the caller receives them.
			return bArr.toByteArray();
		} catch (NullOrEmptyField e) {
			logD(TAG, e.getMessage(), e);
		} catch (FileAlreadyExist e) {
			logD(TAG, e.getMessage(), e);
		} catch (SequenceMismatch e) {
			logD(TAG, e.getMessage(), e);
		} finally {
			cleanConnection(conn, in, bArr, out);
		}

		// Reached only after one of the logged exceptions; other checked exceptions propagate to
		// the caller instead.
		return null;
	}

	/**
	 * Downloads the file information from the cloud based on a specified file
	 * ID and writes it to a file on the disk.
	 * 
	 * @param fileId
	 *            Download information of the file with this ID.
	 * @param filePath
	 *            The location to write the downloaded information to.
	 * @return The sequence number of the downloaded file on success;
	 *         {@code null} on failure.
	 * @throws IOException
	 * @throws UserNotLoggedIn
	 * @throws SystemException
	 * @throws NullOrEmptyID
	 * @throws FileNotFound
	 * @throws UserHasNoMyDeskAccount
	 */
	public static Long getFile(String fileId, File filePath) throws IOException,
			UserNotLoggedIn, SystemException, NullOrEmptyID, FileNotFound,
			UserHasNoMyDeskAccount {
		Util.printMethodName(TAG);
		checkIfLoggedIn();

		HttpURLConnection conn = null;
		OutputStream out = null;
		InputStream in = null;
		// The target file is opened only once the server has answered with the file, so a failed
		// request leaves an existing file as it was.
		FileOutputStream oFile = null;
		// Stays null unless the whole download succeeds; callers get null on the logged failure
		// paths.
		Long seqNum = null;

		try {
			conn = createPostConnection(MyDeskUrls.getDownloadUrl());

			MyDeskFileRequest_PB.Builder b = MyDeskFileRequest_PB.newBuilder();

			out = conn.getOutputStream();
			b.setFileID(fileId);
			b.build().writeDelimitedTo(out);

			checkForFailure(conn);
			in = conn.getInputStream();

			// The response begins with a length-delimited metadata message, so it must be read
			// with parseDelimitedFrom before the rest of the stream is copied as the file's raw
			// bytes; a plain parseFrom would consume the file content too.
			FileMetaData_PB meta = FileMetaData_PB.parseDelimitedFrom(in);

			oFile = new FileOutputStream(filePath);
			readInWriteOut(in, oFile);

			checkResponseCode(conn);
			// The sequence number is taken only after the response code passes, so any failure
			// leaves the method returning null.
			seqNum = meta.getSequenceNumber();

		} catch (NullOrEmptyField e) {
			logD(TAG, e.getMessage(), e);
		} catch (FileAlreadyExist e) {
			logD(TAG, e.getMessage(), e);
		} catch (SequenceMismatch e) {
			logD(TAG, e.getMessage(), e);
		} finally {
			cleanConnection(conn, in, oFile, out);
		}
		return seqNum;
	}

	/**
	 * Gets the meta data of a specific file from the cloud.
	 * 
	 * @param fileID
	 *            The ID of the file you want to get the meta data of.
	 * @return A {@link FileMetaData_PB} object on success; {@code null} on
	 *         failure.
	 * @throws IOException
	 * @throws UserNotLoggedIn
	 * @throws SystemException
	 * @throws NullOrEmptyField
	 * @throws NullOrEmptyID
	 * @throws FileNotFound
	 * @throws UserHasNoMyDeskAccount
	 */
	public static FileMetaData_PB getFileMetaData(String fileID)
			throws IOException, UserNotLoggedIn, SystemException,
			NullOrEmptyField, NullOrEmptyID, FileNotFound,
			UserHasNoMyDeskAccount {
		Util.printMethodName(TAG);
		checkIfLoggedIn();

		HttpURLConnection conn = null;
		OutputStream out = null;
		InputStream in = null;

		FileMetaData_PB pb = null;
		try {

			conn = createPostConnection(MyDeskUrls.getFileMetaUrl());

			out = conn.getOutputStream();

			MyDeskFileRequest_PB.Builder b = MyDeskFileRequest_PB.newBuilder();
			b.setFileID(fileID);

			b.build().writeDelimitedTo(out);

			checkForFailure(conn);

			in = conn.getInputStream();
			pb = FileMetaData_PB.parseFrom(in);

			checkResponseCode(conn);
		} catch (FileAlreadyExist e) {
			logD(TAG, e.getMessage(), e);
			return null;
		} catch (SequenceMismatch e) {
			logD(TAG, e.getMessage(), e);
			return null;
		} finally {
			cleanConnection(conn, in, out, null);
		}
		return pb;
	}

	/**
	 * Check to see if you have a connection with our server.
	 * 
	 * @return {@code true} if the server answered with data; {@code false}
	 *         otherwise.
	 */
	public static boolean isConnected() {
		Util.printMethodName(TAG);

		ByteArrayOutputStream bOut = null;
		HttpURLConnection conn = null;

		boolean result = false;

		try {
			bOut = new ByteArrayOutputStream();
			conn = createPostConnection(MyDeskUrls.getTimeUrl());

			conn.getOutputStream().close();
			checkForFailure(conn);

			readInWriteOut(conn.getInputStream(), bOut);

			checkResponseCode(conn);

			// Debug output.
			byte[] data = bOut.toByteArray();

			// An empty body counts as no connection even when the response code passed.
			if (data.length > 0) {

				// The server's reply is decoded as UTF-8 text only for the debug log; any
				// non-empty reply sets the result.
				String time = new String(data, Charset.forName("UTF-8"));

				logD(TAG, time);

				result = true;

			}

		} catch (IOException e) {
			logD(TAG, e.getMessage(), e);
		} catch (Exception_DS e) {
			logD(TAG, e.getMessage(), e);
		} finally {
			// Closing a ByteArrayOutputStream has no effect, so passing it here only releases the
			// connection.
			cleanConnection(conn, null, bOut, null);
		}

		return result;
	}

	/**
	 * Replaces an existing file's content; the sequence number is sent so the server can reject a
	 * stale overwrite with SequenceMismatch, which is thrown to the caller rather than caught.
	 */
	public static FileMetaData_PB overWriteFile(File filePath, String fileId,
			String fileName, String filetype, long sequenceNumber)
			throws IOException, UserNotLoggedIn, SystemException,
			NullOrEmptyField, FileNotFound, SequenceMismatch {

		Util.printMethodName(TAG);
		checkIfLoggedIn();

		HttpURLConnection conn = null;
		FileInputStream fileIn = null;
		OutputStream out = null;

		FileMetaData_PB meta = null;

		try {

			fileIn = new FileInputStream(filePath);

			// Build the connection and set the headers.
			conn = createPostConnection(MyDeskUrls.getOverwriteUrl());

			out = conn.getOutputStream();
			MyDeskFileRequest_PB.Builder b = MyDeskFileRequest_PB.newBuilder();
			b.setFileID(fileId);
			b.setFileName(fileName);
			b.setFileType(filetype);
			// Only overwrite sets the sequence number; create and store requests leave it unset.
			b.setSequenceNumber(sequenceNumber);

			// Write the metadata.
			b.build().writeDelimitedTo(out);

			// Write the file.
			readInWriteOut(fileIn, out);
			out.close();
			checkForFailure(conn);

			meta = FileMetaData_PB.parseFrom(conn.getInputStream());

			checkResponseCode(conn);
		} catch (NullOrEmptyID e) {
			logD(TAG, e.getMessage(), e);
		} catch (FileAlreadyExist e) {
			logD(TAG, e.getMessage(), e);
		} catch (UserHasNoMyDeskAccount e) {
			logD(TAG, e.getMessage(), e);
		} finally {
			cleanConnection(conn, fileIn, out, null);
		}

		return meta;
	}

	/**
	 * Deletes the file with the given ID; the response body is opened but not read, and only the
	 * status checks decide success.
	 */
	public static void deleteFile(String fileID) throws UserNotLoggedIn,
			IOException, FileNotFound, UserHasNoMyDeskAccount, SystemException,
			NullOrEmptyField, NullOrEmptyID {

		Util.printMethodName(TAG);
		checkIfLoggedIn();

		HttpURLConnection conn = null;
		OutputStream out = null;
		InputStream in = null;
		try {
			conn = createPostConnection(MyDeskUrls.getDeleteUrl());

			MyDeskProtocolBuffer.MyDeskFileRequest_PB.Builder b = MyDeskProtocolBuffer.MyDeskFileRequest_PB
					.newBuilder();

			out = conn.getOutputStream();
			b.setFileID(fileID);
			b.build().writeDelimitedTo(out);

			checkForFailure(conn);
			in = conn.getInputStream();
			checkResponseCode(conn);
		} catch (FileAlreadyExist e) {
			logD(TAG, e.getMessage(), e);
		} catch (SequenceMismatch e) {
			logD(TAG, e.getMessage(), e);
		} finally {
			cleanConnection(conn, in, null, out);
		}

	}

	/**
	 * Uploads a file to the cloud.
	 * 
	 * @param filePath
	 *            {@link File} to upload.
	 * @param fileId
	 *            The ID to give the file.
	 * @param fileName
	 *            The name to give the file.
	 * @param filetype
	 *            The type to give the file.
	 * @throws IOException
	 * @throws NullOrEmptyField
	 * @throws UserHasNoMyDeskAccount
	 * @throws SystemException
	 * @throws UserNotLoggedIn
	 * @throws FileNotFound
	 * @throws NullOrEmptyID
	 */
	public static void storeFile(File filePath, String fileId,
			String fileName, String filetype) throws IOException,
			UserNotLoggedIn, SystemException, NullOrEmptyField, NullOrEmptyID,
			FileNotFound, UserHasNoMyDeskAccount {
		Util.printMethodName(TAG);
		checkIfLoggedIn();

		HttpURLConnection conn = null;
		FileInputStream fileIn = null;
		OutputStream out = null;

		try {
			fileIn = new FileInputStream(filePath);

			// Build the connection and set the headers.
			conn = createPostConnection(MyDeskUrls.getUploadUrl());

			out = conn.getOutputStream();
			MyDeskFileRequest_PB.Builder b = MyDeskFileRequest_PB.newBuilder();
			b.setFileID(fileId);
			b.setFileName(fileName);
			b.setFileType(filetype);

			// Write the metadata.
			b.build().writeDelimitedTo(out);

			// Write the file.
			byte[] buffer = new byte[BUFFER_SIZE];
			int read = 0;
			// Copies in chunks of BUFFER_SIZE (10240 bytes); a 25000-byte file takes three writes
			// of 10240, 10240 and 4520 bytes.
			while ((read = fileIn.read(buffer, 0, buffer.length)) > 0) {
				out.write(buffer, 0, read);
			}

			// The request stream is not closed before the status checks here, unlike createFile
			// and overWriteFile.
			checkForFailure(conn);

			checkResponseCode(conn);

		} catch (MalformedURLException e) {
			logD(TAG, e.getMessage(), e);
			throw e;
		} catch (IOException e) {
			logD(TAG, e.getMessage(), e);
			throw e;
		} catch (SystemException e) {
			logD(TAG, e.getMessage(), e);
			throw e;
		} catch (FileAlreadyExist e) {
			logD(TAG, e.getMessage(), e);
		} catch (SequenceMismatch e) {
			logD(TAG, e.getMessage(), e);
		} finally {
			cleanConnection(conn, fileIn, out, null);
		}

	}

}
