/*
 * Builds the launcher, takes the sign-in intent it starts, and keeps the launcher paused and
 * stopped while that screen is filled in and submitted. It then restarts the launcher and waits
 * for two list rows. Each cloud file is made in four steps: a WeMap base file is added to the
 * app's database, its content is read through the storage helper, that content is uploaded with
 * the account's email set on NetUtil, and the local copies are removed. Printing walks the visible
 * views of the decor view. The picture is drawn into an ARGB bitmap sized to the root view.
 */
package edu.umich.imlc.wecollabrify;

import static edu.umich.imlc.wecollabrify.StandIns.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import edu.umich.imlc.mydesk.cloud.client.network.NetUtil;
import edu.umich.imlc.mydesk.cloud.client.network.NetworkOps;
import edu.umich.imlc.mydesk.test.service.NewUserActivity;
import edu.umich.imlc.wecollabrify.minilauncher.Globals;
import edu.umich.imlc.wecollabrify.minilauncher.InternalFileMetaData;
import edu.umich.imlc.wecollabrify.minilauncher.InternalFileStorageHelper;
import edu.umich.imlc.wecollabrify.minilauncher.MiniFileLauncherActivity;
import edu.umich.imlc.wecollabrify.minilauncher.MyDeskFileTypes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

/**
 * The start: runs WeCollabrify in Robolectric with the MyDesk and Collabrify stand-ins on loopback.
 * Two maps wait in the MyDesk cloud for a user; the launcher starts with nobody signed in and opens
 * the sign-in screen; the user signs in, and the launcher shows the account and its files. It
 * prints what the launcher shows and saves a picture of it as target/launcher.png.
 * <p>
 * Run with <code>mvn -q test -Dtest=Start</code>.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {
	private static final String ACCOUNT = "ada@example.com";

	@Rule
	public final StandIns standIns = new StandIns();

	@Test
	public void start() throws Exception {
		Globals gv = (Globals) RuntimeEnvironment.getApplication();
		System.out.println("MyDesk cloud stand-in:     " + standIns.mydesk.baseURL());
		System.out.println("Collabrify stand-in:       " + standIns.collabrify.baseURL());

		// Made on another device: the user's account and two maps in the MyDesk cloud.
		NetworkOps.createNewUser("Ada", "Lovelace", ACCOUNT);
		// The uploads below are made with this email set; it is cleared afterwards so no account
		// is set when the launcher starts.
		NetUtil.setUserEmail(ACCOUNT);
		storeMapInCloud(gv, "Solar system");
		storeMapInCloud(gv, "Food web");
		NetUtil.setUserEmail(null);

		ActivityController<MiniFileLauncherActivity> launcher = Robolectric.buildActivity(MiniFileLauncherActivity.class).setup();
		// setup() of the launcher has already started the sign-in screen, and its intent is taken
		// from the shadow application to build that screen.
		Intent signIn = shadowOf(gv).getNextStartedActivity();
		System.out.println("Nobody is signed in; the launcher opens " + signIn.getComponent().getShortClassName());

		// The launcher goes through pause and stop as when another screen covers it, and comes
		// back through restart once sign-in ends.
		launcher.pause().stop();
		final NewUserActivity newUser = Robolectric.buildActivity(NewUserActivity.class, signIn).setup().get();
		System.out.println("Sign-in screen: " + newUser.getTitle());
		((EditText) newUser.findViewById(edu.umich.imlc.mydesk.test.service.R.id.first_name_txt)).setText("Ada");
		((EditText) newUser.findViewById(edu.umich.imlc.mydesk.test.service.R.id.last_name_txt)).setText("Lovelace");
		((EditText) newUser.findViewById(edu.umich.imlc.mydesk.test.service.R.id.email_txt)).setText(ACCOUNT);
		newUser.findViewById(edu.umich.imlc.mydesk.test.service.R.id.submit_btn).performClick();
		// Sign-in works off the main thread, and the screen finishes itself after it succeeds.
		waitFor(newUser::isFinishing);
		System.out.println("Signed in as " + ACCOUNT);

		final MiniFileLauncherActivity activity = launcher.restart().start().resume().get();
		// Waits until the list has laid out two rows, one for each map stored above.
		waitFor(() -> ((ListView) activity.findViewById(R.id.home_list)).getChildCount() == 2);

		View root = activity.getWindow().getDecorView();
		System.out.println();
		System.out.println("The launcher shows:");
		printTexts(root);

		// Drawing needs real view sizes, which the NATIVE graphics mode and the w360dp-h640dp
		// qualifier provide.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		File png = new File("target/launcher.png");
		FileOutputStream out = new FileOutputStream(png);
		// The stream is closed even if compressing throws.
		try {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		System.out.println();
		System.out.println("Picture of the launcher: " + png.getAbsolutePath());
	}

	/** Stores a new map in the MyDesk cloud the way WeMap saves one. */
	private static void storeMapInCloud(Globals gv, String name) throws Exception {
		// A fresh random ID on each call keeps the two maps apart.
		InternalFileMetaData meta = new InternalFileMetaData(UUID.randomUUID().toString(), name, MyDeskFileTypes.WeMap.name(), false);
		gv.myDB().addFile(meta, MyDeskFileTypes.getBaseFile(meta, MyDeskFileTypes.WeMap, gv));
		InternalFileStorageHelper helper = InternalFileStorageHelper.get(meta.getType(), gv, gv);
		File content = helper.get(meta, gv);
		NetworkOps.createFile(content, meta.getId(), name, meta.getType());
		// Both the temp content and the helper's copy are deleted, so the map is held only in the
		// cloud when the launcher starts.
		content.delete();
		helper.delete(meta);
	}

	private static void printTexts(View view) {
		// An invisible view is skipped with everything under it.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Views with empty text are not printed.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
