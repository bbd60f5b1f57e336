package edu.umich.imlc.mydesk.cloud.client.network;

import edu.umich.imlc.mydesk.cloud.client.exceptions.FileAlreadyExist;
import edu.umich.imlc.mydesk.cloud.client.exceptions.FileNotFound;
import edu.umich.imlc.mydesk.cloud.client.exceptions.NullOrEmptyField;
import edu.umich.imlc.mydesk.cloud.client.exceptions.NullOrEmptyID;
import edu.umich.imlc.mydesk.cloud.client.exceptions.SequenceMismatch;
import edu.umich.imlc.mydesk.cloud.client.exceptions.SystemException;
import edu.umich.imlc.mydesk.cloud.client.exceptions.UserHasNoMyDeskAccount;
import edu.umich.imlc.mydesk.cloud.client.exceptions.UserNotLoggedIn;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The connection handling of NetworkOps. Every request carries the logged-in
 * user's email in the {@value #USER_HEADER} header. The cloud answers a failure
 * with a status other than 200, the simple name of the exception in the
 * {@value #EXCEPTION_HEADER} header and its message as the body.
 */
public class NetUtil {
	public static final String USER_HEADER = "X-MyDesk-User";
	public static final String EXCEPTION_HEADER = "X-MyDesk-Exception";
	private static final int BUFFER_SIZE = 1024 * 10;

	/**
	 * Written and read on different threads. Each reader copies it once, so the null check and the
	 * use see the same value.
	 */
	private static volatile String userEmail;

	/**
	 * Sets the account that every request is made for; null or empty logs out.
	 */
	public static void setUserEmail(String email) {
		userEmail = email;
	}

	/** Opens a POST connection with the user's email; it does not connect. */
	static HttpURLConnection createPostConnection(String url)
			throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url)
				.openConnection();
		// Must be set before the connection opens, because the request carries a form or file
		// body.
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		String email = userEmail;
		// When logged out the header is simply left out. checkIfLoggedIn is the check that throws.
		if (email != null && !email.isEmpty()) {
			conn.setRequestProperty(USER_HEADER, email);
		}
		return conn;
	}

	static void checkIfLoggedIn() throws UserNotLoggedIn {
		String email = userEmail;
		if (email == null || email.isEmpty()) {
			throw new UserNotLoggedIn("No user is logged in to MyDesk");
		}
	}

	/**
	 * Throws the failure that the cloud reported, if any; on success the body
	 * is left unread.
	 */
	static void checkForFailure(HttpURLConnection conn) throws IOException,
			FileAlreadyExist, FileNotFound, NullOrEmptyField, NullOrEmptyID,
			SequenceMismatch, SystemException, UserHasNoMyDeskAccount,
			UserNotLoggedIn {
		// This call sends the request if it has not been sent yet. Any body must already be
		// written.
		int code = conn.getResponseCode();
		if (code == HttpURLConnection.HTTP_OK) {
			return;
		}
		String message = "HTTP " + code;
		// This is null when the failure has no body. The message then stays "HTTP <code>", for
		// example "HTTP 500".
		InputStream error = conn.getErrorStream();
		if (error != null) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// The whole error body is read into memory before it becomes the message.
			readInWriteOut(error, body);
			error.close();
			if (body.size() > 0) {
				message = body.toString("UTF-8");
			}
		}
		// A missing or unknown name falls through to SystemException below.
		String name = conn.getHeaderField(EXCEPTION_HEADER);
		if ("FileAlreadyExist".equals(name)) {
			throw new FileAlreadyExist(message);
		} else if ("FileNotFound".equals(name)) {
			throw new FileNotFound(message);
		} else if ("NullOrEmptyField".equals(name)) {
			throw new NullOrEmptyField(message);
		} else if ("NullOrEmptyID".equals(name)) {
			throw new NullOrEmptyID(message);
		} else if ("SequenceMismatch".equals(name)) {
			throw new SequenceMismatch(message);
		} else if ("UserHasNoMyDeskAccount".equals(name)) {
			throw new UserHasNoMyDeskAccount(message);
		} else if ("UserNotLoggedIn".equals(name)) {
			throw new UserNotLoggedIn(message);
		}
		throw new SystemException(message);
	}

	/** Throws when the status of the answer is not 200. */
	static void checkResponseCode(HttpURLConnection conn) throws IOException,
			SystemException {
		// Unlike checkForFailure, this ignores the exception header and the body.
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			throw new SystemException("HTTP " + code + " "
					+ conn.getResponseMessage());
		}
	}

	/** Copies in to out until the end of in; closes neither. */
	static void readInWriteOut(InputStream in, OutputStream out)
			throws IOException {
		// A 10 KB buffer, allocated anew on every call.
		byte[] buffer = new byte[BUFFER_SIZE];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/** Closes the streams and the connection, any of which may be null. */
	static void cleanConnection(HttpURLConnection conn,
			Closeable... streams) {
		// Every stream is closed even if an earlier one fails. The connection is disconnected
		// last.
		for (Closeable stream : streams) {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					// Already closed or broken: nothing left to release.
				}
			}
		}
		if (conn != null) {
			conn.disconnect();
		}
	}
}
