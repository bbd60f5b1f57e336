/*
 * Tests a MyDesk POST request against a MyDesk server that is started on loopback before each test
 * and stopped after it. FileRequest fixes the request body to a file-ID message and the expected
 * response type to file metadata. It also passes on the caller's callback for the bytes that
 * follow the response. One test sends GET_TIME and expects three things: success, the default
 * metadata message, and trailing bytes holding the server's clock. The other asks for a file's
 * metadata with nobody signed in and expects a failure typed USER_NOT_LOGGED_IN.
 */
package edu.umich.imlc.mydesk.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import edu.umich.imlc.http.TrailingDataReadCallback;
import edu.umich.imlc.mydesk.MyDeskProtocolBuffer.FileMetaData_PB;
import edu.umich.imlc.mydesk.MyDeskProtocolBuffer.MyDeskExceptionType_PB;
import edu.umich.imlc.mydesk.MyDeskProtocolBuffer.MyDeskFileRequest_PB;
import edu.umich.imlc.mydesk.MyDeskProtocolBuffer.MyDeskRequestType_PB;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.MyDeskServer;

@RunWith(RobolectricTestRunner.class)
public class HttpRequest_BasicMyDeskPostRequestTest {
	/** A request about one file, answered with its metadata. */
	static class FileRequest extends HttpRequest_BasicMyDeskPostRequest<MyDeskFileRequest_PB, FileMetaData_PB> {
		/**
		 * The read callback may be null, as the failure test passes it.
		 */
		FileRequest(String baseURL, MyDeskRequestType_PB type, String fileId, TrailingDataReadCallback read) {
			super(baseURL, mainServletExtension, MyDeskFileRequest_PB.newBuilder().setFileID(fileId).build(), type,
					FileMetaData_PB.getDefaultInstance(), null, read);
		}
	}

	private MyDeskServer server;

	@Before
	public void setUp() throws Exception {
		server = MyDeskServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void successReadsTheResponseAndTheTrailingData() throws Exception {
		ByteArrayOutputStream time = new ByteArrayOutputStream();
		FileRequest request = new FileRequest(server.baseURL(), MyDeskRequestType_PB.GET_TIME, "", in -> in.transferTo(time));
		request.execute();
		assertTrue(request.getSuccessFlag());
		assertEquals(FileMetaData_PB.getDefaultInstance(), request.getResponseObject());
		// The trailing bytes are decimal UTF-8 text of a millisecond time, and any value less than
		// a minute from the local clock passes: 1000 ms apart passes, while exactly 60000 ms apart
		// fails the strict comparison.
		assertTrue(Math.abs(Long.parseLong(time.toString("UTF-8")) - System.currentTimeMillis()) < 60000);
		// After a success, asking for the exception is expected to throw IllegalStateException
		// rather than return anything.
		assertThrows(IllegalStateException.class, () -> request.getException());
	}

	@Test
	public void failureGivesItsTypeAndException() throws Exception {
		FileRequest request = new FileRequest(server.baseURL(), MyDeskRequestType_PB.GET_FILE_META_DATA, "f1", null);
		request.execute();
		assertFalse(request.getSuccessFlag());
		assertEquals(MyDeskExceptionType_PB.USER_NOT_LOGGED_IN, request.getExceptionType());
		// Only part of the message is checked, so other wording around it does not break the test.
		assertTrue(request.getException().getMessage().contains("UserNotLoggedIn"));
	}
}
