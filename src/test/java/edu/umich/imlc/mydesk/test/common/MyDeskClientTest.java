/*
 * Drives MyDeskClient against the loopback MyDesk and Collabrify servers run by the StandIns rule,
 * with an account registered and signed in before each test. Tests change the cloud behind the
 * client's back through NetworkOps. They then check what the device holds through the files table
 * of the content provider, where a missing row reads as sequence number -1. One test shows a save
 * over a newer cloud version failing and opening ConflictActivity until a sync brings the newer
 * content. One shows sync adding and dropping files to match the cloud, and a local delete
 * reaching the cloud. One shows a failed registration leaving the signed-in account current.
 */
package edu.umich.imlc.mydesk.test.common;

import static edu.umich.imlc.wecollabrify.StandIns.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import edu.umich.imlc.mydesk.cloud.client.network.NetworkOps;
import edu.umich.imlc.mydesk.test.common.GenericContract.GenericURIs;
import edu.umich.imlc.mydesk.test.common.exceptions.MyDeskException;
import edu.umich.imlc.mydesk.test.service.ConflictActivity;
import edu.umich.imlc.mydesk.test.service.NewUserActivity;
import edu.umich.imlc.mydesk.test.service.R;
import edu.umich.imlc.wecollabrify.StandIns;
import edu.umich.imlc.wecollabrify.minilauncher.Globals;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MyDeskClientTest {
	@Rule
	public final StandIns standIns = new StandIns();
	private Globals gv;
	private MyDeskClient client;

	@Before
	public void signIn() throws Exception {
		gv = standIns.signIn("ada@example.com", "Ada Lovelace");
		client = gv.myDeskClient();
		assertEquals("ada@example.com", gv.userId);
	}

	@Test
	public void aSaveOverANewerCloudVersionOpensTheConflictScreenUntilSynced() throws Exception {
		String id = client.createNewFile("Notes", "WeMap", content(1)).fileId();
		// The cloud copy moves ahead of the device's copy, and after the sync below the device row
		// reads sequence number 2.
		NetworkOps.overWriteFile(content(2), id, "Notes", "WeMap", 1);

		// saveFile takes no file ID, so this load decides which file the later saves write.
		client.loadFile(id).close();
		try {
			client.saveFile(content(3));
			fail("saved over a newer version");
		} catch (MyDeskException expected) {
		}
		// The conflict screen is started through the main looper, so the looper is run before
		// reading which activity started next.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ConflictActivity.class.getName(), shadowOf(gv).getNextStartedActivity().getComponent().getClassName());

		client.requestSync();
		// Sync runs off the main thread, so waitFor keeps running the main looper until the local
		// row shows sequence number 2.
		waitFor(() -> sequenceNumber(id) == 2);
		InputStream newer = client.loadFile(id);
		assertArrayEquals(new byte[] { 2 }, newer.readAllBytes());
		newer.close();
		// With the newer version loaded the same save succeeds and moves the sequence number from
		// 2 to 3.
		client.saveFile(content(3));
		assertEquals(3, sequenceNumber(id));
	}

	@Test
	public void syncMirrorsTheCloudAndDeleteReachesIt() throws Exception {
		String kept = client.createNewFile("Kept", "WeKWL", content(1)).fileId();
		String goneElsewhere = client.createNewFile("Gone", "WeMap", content(1)).fileId();
		NetworkOps.deleteFile(goneElsewhere);
		// A file made only in the cloud, under a fixed ID so its local row can be looked up by
		// that ID.
		NetworkOps.createFile(content(4), "from-the-web", "From the web", "WeChart");

		client.requestSync();
		// After sync the cloud-only file has a row with sequence 1, and the file deleted in the
		// cloud has lost its row and reads -1.
		waitFor(() -> sequenceNumber("from-the-web") == 1 && sequenceNumber(goneElsewhere) == -1);
		assertEquals(1, sequenceNumber(kept));

		client.deleteFile(kept);
		// The local row is gone by the time deleteFile returns, and the cloud then lists only the
		// file made on the web.
		assertEquals(-1, sequenceNumber(kept));
		assertEquals("from-the-web", NetworkOps.getListMetaData().getFile(0).getFileID());
		assertEquals(1, NetworkOps.getListMetaData().getFileCount());
		try {
			// A second delete of the same ID is expected to throw MyDeskException rather than be
			// ignored.
			client.deleteFile(kept);
			fail("deleted a file twice");
		} catch (MyDeskException expected) {
		}
	}

	@Test
	public void aSignInThatTheCloudCannotRegisterSaysSoAndKeepsTheAccount() throws Exception {
		// Sessions are left before the MyDesk server stops, as StandIns asks of a test that stops
		// a server itself; with the server stopped, registration cannot reach the cloud.
		standIns.leaveSessions();
		standIns.mydesk.stop();
		NewUserActivity newUser = Robolectric.buildActivity(NewUserActivity.class).setup().get();
		((EditText) newUser.findViewById(R.id.first_name_txt)).setText("Bob");
		((EditText) newUser.findViewById(R.id.last_name_txt)).setText("Brown");
		((EditText) newUser.findViewById(R.id.email_txt)).setText("bob@example.com");
		View submit = newUser.findViewById(R.id.submit_btn);
		submit.performClick();
		// Waits for either outcome, the button enabled again or the screen finishing, so a success
		// fails the next assertion instead of timing out.
		waitFor(() -> submit.isEnabled() || newUser.isFinishing());
		assertFalse(newUser.isFinishing());
		assertEquals("Could not register you in MyDesk. Please try again.", ShadowToast.getTextOfLatestToast());
		// The account signed in before the test stays the current one.
		assertEquals("ada@example.com", client.getCurrentAccount());
	}

	private long sequenceNumber(String fileId) {
		Cursor row = gv.getContentResolver().query(GenericURIs.URI_FILES, new String[] { "sequence_number" },
				"file_id=?", new String[] { fileId }, null);
		try {
			// A missing row reads as -1, which the tests use to mean the file is not on the
			// device.
			return row.moveToFirst() ? row.getLong(0) : -1;
		} finally {
			row.close();
		}
	}

	/**
	 * Writes a one-byte temp file holding the value: content(2) holds the single byte 2, which the
	 * conflict test reads back.
	 */
	private static File content(int value) throws Exception {
		File file = File.createTempFile("content", null);
		Files.write(file.toPath(), new byte[] { (byte) value });
		return file;
	}
}
