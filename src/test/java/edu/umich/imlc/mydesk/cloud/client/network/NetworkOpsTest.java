package edu.umich.imlc.mydesk.cloud.client.network;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import edu.umich.imlc.mydesk.MyDeskProtocolBuffer.FileMetaData_PB;
import edu.umich.imlc.mydesk.MyDeskProtocolBuffer.FileShortInfoList_PB;
import edu.umich.imlc.mydesk.cloud.client.exceptions.FileAlreadyExist;
import edu.umich.imlc.mydesk.cloud.client.exceptions.FileNotFound;
import edu.umich.imlc.mydesk.cloud.client.exceptions.SequenceMismatch;
import edu.umich.imlc.mydesk.cloud.client.exceptions.UserHasNoMyDeskAccount;
import edu.umich.imlc.mydesk.cloud.client.exceptions.UserNotLoggedIn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.MyDeskServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkOpsTest {
	private static final String USER = "ann@example.com";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private MyDeskServer server;

	@Before
	public void setUp() throws Exception {
		// A new server per test means no file or account carries over between tests.
		server = MyDeskServer.start();
		System.setProperty("mydesk.baseURL", server.baseURL());
		NetworkOps.createNewUser("Ann", "Arbor", USER);
		// Creating the account and setting the email together make the test user logged in with an
		// empty file list.
		NetUtil.setUserEmail(USER);
	}

	@After
	public void tearDown() {
		// The email is static state, so clearing it keeps one test's login out of the next.
		NetUtil.setUserEmail(null);
		System.clearProperty("mydesk.baseURL");
		server.stop();
	}

	private File file(String content) throws IOException {
		// The TemporaryFolder rule removes this file after the test.
		File f = folder.newFile();
		Files.write(f.toPath(), content.getBytes(UTF_8));
		return f;
	}

	private FileMetaData_PB create(String fileId, String content) throws Exception {
		return NetworkOps.createFile(file(content), fileId, "Notes", "WeMap");
	}

	private String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), UTF_8);
	}

	@Test
	public void createNewUserOpensAnAccount() throws Exception {
		NetUtil.setUserEmail("bob@example.com");
		// An email with no account fails; after createNewUser the same call succeeds with zero
		// files.
		assertThrows(UserHasNoMyDeskAccount.class, () -> NetworkOps.getListMetaData());
		NetworkOps.createNewUser("Bob", "Brown", "bob@example.com");
		assertEquals(0, NetworkOps.getListMetaData().getFileCount());
	}

	@Test
	public void createFileReturnsTheNewMetaData() throws Exception {
		FileMetaData_PB meta = create("f1", "hello");
		assertEquals("f1", meta.getFileID());
		assertEquals("Notes", meta.getFileName());
		assertEquals(1, meta.getSequenceNumber());
	}

	@Test
	public void getListMetaDataListsTheUsersFiles() throws Exception {
		create("f1", "hello");
		FileShortInfoList_PB list = NetworkOps.getListMetaData();
		assertEquals(1, list.getFileCount());
		assertEquals("f1", list.getFile(0).getFileID());
		assertEquals("WeMap", list.getFile(0).getFileType());
	}

	@Test
	public void getFileReturnsTheContentOnly() throws Exception {
		create("f1", "hello");
		assertArrayEquals("hello".getBytes(UTF_8), NetworkOps.getFile("f1"));
	}

	@Test
	public void getFileToDiskWritesTheContentAndGivesTheSequenceNumber() throws Exception {
		create("f1", "hello");
		File target = folder.newFile();
		// The disk variant writes the content to the target and returns the sequence number, here
		// 1 for a new file.
		assertEquals(Long.valueOf(1), NetworkOps.getFile("f1", target));
		assertEquals("hello", read(target));
	}

	@Test
	public void getFileMetaDataDescribesTheFile() throws Exception {
		create("f1", "hello");
		FileMetaData_PB meta = NetworkOps.getFileMetaData("f1");
		assertEquals("Notes", meta.getFileName());
		assertEquals("WeMap", meta.getFileType());
	}

	@Test
	public void isConnectedWhileTheServerAnswers() {
		assertTrue(NetworkOps.isConnected());
		// Stopping the server turns the answer from true to false without any exception.
		server.stop();
		assertFalse(NetworkOps.isConnected());
	}

	@Test
	public void overWriteFileReplacesTheContentAndCountsUp() throws Exception {
		create("f1", "hello");
		// Passing the current sequence number 1 lets the overwrite through and moves the number to
		// 2.
		FileMetaData_PB meta = NetworkOps.overWriteFile(file("bye"), "f1", "Notes", "WeMap", 1);
		assertEquals(2, meta.getSequenceNumber());
		assertArrayEquals("bye".getBytes(UTF_8), NetworkOps.getFile("f1"));
	}

	@Test
	public void deleteFileRemovesIt() throws Exception {
		create("f1", "hello");
		NetworkOps.deleteFile("f1");
		assertEquals(0, NetworkOps.getListMetaData().getFileCount());
	}

	@Test
	public void storeFileCreatesThenReplaces() throws Exception {
		// The first call creates the file at sequence 1 and the second replaces it, giving 2.
		NetworkOps.storeFile(file("one"), "f1", "Notes", "WeMap");
		NetworkOps.storeFile(file("two"), "f1", "Notes", "WeMap");
		assertEquals(2, NetworkOps.getFileMetaData("f1").getSequenceNumber());
		assertArrayEquals("two".getBytes(UTF_8), NetworkOps.getFile("f1"));
	}

	@Test
	public void storeFileReportsAnUnreachableCloud() throws Exception {
		File f = file("one");
		server.stop();
		// With the server gone the failure surfaces as an IOException, not as a MyDesk error type.
		assertThrows(IOException.class, () -> NetworkOps.storeFile(f, "f1", "Notes", "WeMap"));
	}

	@Test
	public void loggedOutCallsFail() throws Exception {
		File f = file("hello");
		// Both a null and an empty email count as logged out.
		NetUtil.setUserEmail(null);
		assertThrows(UserNotLoggedIn.class, () -> NetworkOps.createFile(f, "f1", "Notes", "WeMap"));
		NetUtil.setUserEmail("");
		assertThrows(UserNotLoggedIn.class, () -> NetworkOps.getListMetaData());
	}

	@Test
	public void createFileRefusesAnExistingId() throws Exception {
		create("f1", "hello");
		assertThrows(FileAlreadyExist.class, () -> create("f1", "other"));
		// The refused create leaves the first content in place.
		assertArrayEquals("hello".getBytes(UTF_8), NetworkOps.getFile("f1"));
	}

	@Test
	public void unknownFileIsNotFound() throws Exception {
		File target = file("kept");
		assertThrows(FileNotFound.class, () -> NetworkOps.getFile("nope"));
		// A failed download leaves the target file's old content untouched.
		assertThrows(FileNotFound.class, () -> NetworkOps.getFile("nope", target));
		assertEquals("kept", read(target));
		assertThrows(FileNotFound.class, () -> NetworkOps.getFileMetaData("nope"));
		assertThrows(FileNotFound.class, () -> NetworkOps.deleteFile("nope"));
	}

	@Test
	public void overWriteFileWithAStaleSequenceNumberChangesNothing() throws Exception {
		create("f1", "hello");
		// This overwrite moves the sequence number to 2, so the next call still passing 1 is stale
		// and is refused without changing the content.
		NetworkOps.overWriteFile(file("mine"), "f1", "Notes", "WeMap", 1);
		assertThrows(SequenceMismatch.class,
				() -> NetworkOps.overWriteFile(file("theirs"), "f1", "Notes", "WeMap", 1));
		assertArrayEquals("mine".getBytes(UTF_8), NetworkOps.getFile("f1"));
	}
}
