package edu.umich.imlc.wecollabrify.minilauncher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import edu.umich.imlc.mydesk.cloud.client.network.NetUtil;
import edu.umich.imlc.mydesk.cloud.client.network.NetworkOps;
import edu.umich.imlc.mydesk.test.service.NewUserActivity;
import edu.umich.imlc.wecollabrify.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.MyDeskServer;

@RunWith(RobolectricTestRunner.class)
public class MiniFileLauncherActivityTest {
	private MyDeskServer mydesk;

	@Before
	public void startCloud() throws Exception {
		mydesk = MyDeskServer.start();
		System.setProperty("mydesk.baseURL", mydesk.baseURL());
	}

	@After
	public void stopCloud() {
		mydesk.stop();
	}

	@Test
	public void opensSignInWhenNobodyIsSignedInThenShowsTheAccountAndItsFiles() throws Exception {
		storeInCloud("ada@example.com", "Solar system", "WeMap");
		storeInCloud("bob@example.com", "Plants", "WeKWL");

		ActivityController<MiniFileLauncherActivity> controller = Robolectric.buildActivity(MiniFileLauncherActivity.class).setup();
		MiniFileLauncherActivity launcher = controller.get();
		Intent signIn = shadowOf(launcher.getApplication()).getNextStartedActivity();
		assertEquals(NewUserActivity.class.getName(), signIn.getComponent().getClassName());
		assertEquals(View.GONE, launcher.findViewById(R.id.myDeskEmail).getVisibility());

		controller.pause().stop();
		NewUserActivity newUser = Robolectric.buildActivity(NewUserActivity.class, signIn).setup().get();
		((EditText) newUser.findViewById(R.id.first_name_txt)).setText("Ada");
		((EditText) newUser.findViewById(R.id.last_name_txt)).setText("Lovelace");
		((EditText) newUser.findViewById(R.id.email_txt)).setText("ada@example.com");
		newUser.findViewById(R.id.submit_btn).performClick();
		waitFor(newUser::isFinishing);
		controller.restart().start().resume();

		ListView files = (ListView) launcher.findViewById(R.id.home_list);
		waitFor(() -> files.getAdapter().getCount() == 1);
		assertEquals(View.VISIBLE, launcher.findViewById(R.id.myDeskEmail).getVisibility());
		assertEquals("ada@example.com", text(launcher.findViewById(R.id.myDeskEmail)));
		assertEquals("Create", text(launcher.findViewById(R.id.createButton)));
		assertEquals("Collaborate", text(launcher.findViewById(R.id.collaborateButton)));
		View row = files.getAdapter().getView(0, null, files);
		assertEquals("Solar system", text(row.findViewById(R.id.filelist_title)));
		assertEquals("WeMap", text(row.findViewById(R.id.filelist_type)));
	}

	/** Registers the user and stores a file of theirs in the MyDesk cloud, as another device would. */
	static void storeInCloud(String account, String name, String type) throws Exception {
		NetworkOps.createNewUser("First", "Last", account);
		NetUtil.setUserEmail(account);
		File content = File.createTempFile("content", null);
		FileOutputStream out = new FileOutputStream(content);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		NetworkOps.createFile(content, UUID.randomUUID().toString(), name, type);
		content.delete();
		NetUtil.setUserEmail(null);
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out");
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}
}
