/*
 * Checks how WeSketch sketch events travel as WeSketchEventTransport_PB packets and how they land
 * in the database. Two tests run a live session: a sketchbook with one slide is shared, a second
 * CollabrifyClient joins with a proxy listener that records each received event's bytes, and
 * drawing on either side is checked as packets, stored events and pixels. The other tests call the
 * packet codec, WeSketchCollabrifyDBHandler.onReceiveEvent or Slide directly on a database seeded
 * with addSlide, setting gv.currentSketchFile first wherever the handler is used. storedInBook
 * reduces stored events to "pointer user" strings so their order can be compared.
 */
package edu.umich.imlc.wecollabrify.wesketch;

import static edu.umich.imlc.wecollabrify.StandIns.waitFor;
import static edu.umich.imlc.wecollabrify.wesketch.SketchUser.*;
import static org.junit.Assert.*;

import android.graphics.*;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;

import com.google.protobuf.InvalidProtocolBufferException;

import edu.umich.imlc.collabrify.client.CollabrifyClient;
import edu.umich.imlc.collabrify.client.CollabrifyListener;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.*;
import edu.umich.imlc.wecollabrify.R;
import edu.umich.imlc.wecollabrify.StandIns;
import edu.umich.imlc.wecollabrify.minilauncher.Globals;
import edu.umich.imlc.wecollabrify.wesketch.events.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.concurrent.CompletableFuture;

/** WeSketch events shared live with a peer in a session; the rules beneath: packets, stored order. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class WeSketchEventsTest {
	@Rule
	public final StandIns standIns = new StandIns();
	/**
	 * Appended by the peer's listener and polled inside waitFor conditions, hence the synchronized
	 * list.
	 */
	private final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());
	/**
	 * The application object is the Globals in use, so the direct handler and Slide tests work
	 * without signing in.
	 */
	private final Globals gv = (Globals) RuntimeEnvironment.getApplication();
	private CollabrifyClient peer;
	private EditSlideActivity esa;

	/** Ann shares a sketchbook from its slide list, Bob joins, and Ann opens its slide. */
	private void shareASlideWithAPeer() throws Exception {
		standIns.signIn("ann@example.com", "ann@example.com");
		ShadowLooper.idleMainLooper();
		SlideListActivity list = newSketchbook(gv, "Shared", 1);
		// The connection status button opens the session dialog; a class and team name are filled
		// in before Create.
		list.findViewById(R.id.wecollabrify_apps_titlebar_connection_status_button).performClick();
		((EditText) dialogView().findViewById(R.id.classACTV)).setText("Art");
		((EditText) dialogView().findViewById(R.id.teamACTV)).setText("Team");
		clickInDialog("Create");
		View refresh = list.findViewById(R.id.wesketch_activity_slidelist_refreshlist_button);
		// The refresh button becoming visible is taken as the sign that the session is up.
		waitFor(() -> refresh.getVisibility() == View.VISIBLE);

		// Every listener method returns null; only onReceiveEvent is acted on, keeping its fourth
		// argument, the event's bytes.
		CollabrifyListener bob = (CollabrifyListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { CollabrifyListener.class }, (proxy, method, args) -> {
					if (method.getName().equals("onReceiveEvent")) {
						received.add((byte[]) args[3]);
					}
					return null;
				});
		peer = standIns.peer(new CollabrifyClient(gv, "bob@example.com", "Bob", "bob@example.com", "token", false, bob));
		// The peer joins whatever session the app's own client is in now.
		peer.joinSession(gv.myCollabrifyClient().currentSessionId(), null);
		waitFor(peer::inSession);
		esa = openSlide(list, 0);
	}

	@Test
	public void strokeDrawnInTheAppReachesThePeer() throws Exception {
		shareASlideWithAPeer();
		drag(esa, 20, 20, 120, 120);
		// Waits for both sides: the broadcast reaching the peer and the local copy being stored.
		waitFor(() -> received.size() == 1 && stored(esa).size() == 1);
		WeSketchEventTransport_PB packet = WeSketchEventTransport_PB.parseFrom(received.get(0));
		assertEquals("ann@example.com", packet.getUserID());
		EventDrawLine line = (EventDrawLine) SketchEvent.toSketchEvent(packet, "copy", gv);
		assertEquals(esa.getCurrentSlide().getId(), line.slideId);
		// The event rebuilt from the packet has the same bounding rect as the stored one.
		assertEquals(stored(esa).get(0).boundingRect, line.boundingRect);
		assertEquals(Color.BLACK, pixel(esa, 70, 70));
		// The next-slide button stays hidden while the book's only slide is edited.
		assertEquals(View.INVISIBLE, esa.findViewById(R.id.wecollabrify_apps_titlebar_next_slide_button).getVisibility());
	}

	@Test
	public void peersEventIsStoredAndShownOnTheSlide() throws Exception {
		shareASlideWithAPeer();
		Point at = esa.getScreenLocation();
		// The rect is offset by the canvas's screen location; on the canvas it spans x 100 to 160
		// and y 40 to 100, so (130, 70) lies inside and (95, 70) just left of it.
		Rect area = new Rect(at.x + 100, at.y + 40, at.x + 160, at.y + 100);
		peer.broadcast(new EventDrawRect(Color.RED, area, 7, esa.getCurrentSlide().getId(), "copy", "bob@example.com", gv)
				.toProtoEventPacket().toByteArray(), "");
		waitFor(() -> stored(esa).size() == 1);
		EventDrawRect rect = (EventDrawRect) stored(esa).get(0);
		assertEquals("bob@example.com", rect.userId);
		assertEquals(area, rect.rectangle);
		// The sender's pointer 7 is not kept: the first event stored on this slide gets pointer 1.
		assertEquals(1, rect.eventPointer);
		assertEquals(Color.RED, pixel(esa, 130, 70));
		assertEquals(Color.WHITE, pixel(esa, 95, 70));
	}

	@Test
	public void everyEventComesBackFromItsPacket() throws Exception {
		SerializablePath path = new SerializablePath();
		path.addPathPoints(new float[] { 10, 20 });
		path.addPathPoints(new float[] { 30, 45 });
		// Two points loaded as a line give the path one segment from (10, 20) to (30, 45).
		path.loadPathPointsAsLineTo();
		List<SketchEvent> events = Arrays.asList(
				new EventDrawLine(path, Color.RED, 10f, new Rect(0, 10, 40, 55), 1, "s", "book", "bob", gv),
				new EventClearCanvas(2, "s", "book", "bob", gv),
				new EventDrawCircle(Color.BLUE, new RectF(10, 20, 110, 70), 3, "s", "book", "bob", gv),
				new EventDrawRect(Color.GREEN, new Rect(10, 20, 110, 70), 4, "s", "book", "bob", gv),
				new EventDrawText("Hi", new PointF(30, 40), 24, Color.BLACK, 0, 5, "s", "book", "bob", gv),
				new EventMoveSelection(new Rect(0, 0, 50, 50), new Rect(100, 90, 150, 140), 6, "s", "book", "bob", gv),
				new EventFillPaint(new PointF(5, 6), Color.RED, 7, "s", "book", "bob", gv));
		for (SketchEvent event : events) {
			WeSketchEventTransport_PB packet = event.toProtoEventPacket();
			// Each event goes to bytes and back; encoding the result must give the same packet,
			// and its recomputed bounding rect must match, with the class name as the failure
			// message.
			SketchEvent back = SketchEvent.toSketchEvent(WeSketchEventTransport_PB.parseFrom(packet.toByteArray()), "copy", gv);
			assertEquals(packet, back.toProtoEventPacket());
			assertEquals(event.getClass().getSimpleName(), event.boundingRect, back.boundingRect);
		}
		try {
			// A DRAW_IMAGE packet with an empty payload must throw InvalidProtocolBufferException
			// instead of yielding an event.
			SketchEvent.toSketchEvent(WeSketchEventTransport_PB.newBuilder().setEventType(WeSketchEventType_PB.DRAW_IMAGE).build(), "copy", gv);
			fail("an image packet made an event");
		} catch (InvalidProtocolBufferException expected) {
		}
	}

	private static byte[] undo(String userId) {
		// An undo packet carries only the base event with slide "s"; which event it removes
		// follows from the user id.
		return WeSketchEventTransport_PB.newBuilder().setEventType(WeSketchEventType_PB.UNDO_EVENT).setUserID(userId)
				.setPayload(WeSketchBaseEvent_PB.newBuilder().setSlideID("s").build().toByteString()).build().toByteArray();
	}

	private static byte[] redo(SketchEvent event) {
		// A redo packet wraps the event's type and its whole packet.
		return WeSketchEventTransport_PB.newBuilder().setEventType(WeSketchEventType_PB.REDO_EVENT).setUserID(event.userId)
				.setPayload(RedoEvent_PB.newBuilder().setType(event.getEventType()).setPayload(event.toProtoEventPacket().toByteString())
						.build().toByteString()).build().toByteArray();
	}

	private byte[] rect(int color, String userId) {
		// Pointer 0 and file id "theirs" differ from what the receiver uses, yet storedInBook
		// finds these events under "book", the handler's file, with pointers it assigns.
		return new EventDrawRect(color, new Rect(100, 100, 200, 200), 0, "s", "theirs", userId, gv).toProtoEventPacket().toByteArray();
	}

	@Test
	public void receivedEventsKeepTheirOrderThroughUndoAndRedo() throws Exception {
		gv.myDB().addSlide("book", "s", 0);
		gv.currentSketchFile = new WeSketchFile("book", "Book", gv, gv);
		WeSketchCollabrifyDBHandler handler = new WeSketchCollabrifyDBHandler(gv, gv, "book");
		handler.onReceiveEvent(0, -1, "", rect(Color.RED, "ann"), 0);
		handler.onReceiveEvent(1, -1, "", rect(Color.BLUE, "bob"), 0);
		handler.onReceiveEvent(2, -1, "", rect(Color.GREEN, "ann"), 0);
		// Arrival order sets the pointers: 1, 2, 3.
		assertEquals(Arrays.asList("1 ann", "2 bob", "3 ann"), storedInBook());

		handler.onReceiveEvent(3, -1, "", undo("ann"), 0);
		// The undo from "ann" removes her latest event, pointer 3, and leaves bob's alone.
		assertEquals(Arrays.asList("1 ann", "2 bob"), storedInBook());
		handler.onReceiveEvent(4, -1, "", rect(Color.BLACK, "bob"), 0);
		EventDrawRect undone = new EventDrawRect(Color.GREEN, new Rect(100, 100, 200, 200), 3, "s", "theirs", "ann", gv);
		// The green rect comes back with pointer 3 after bob's black rect has already arrived.
		handler.onReceiveEvent(5, -1, "", redo(undone), 0);
		// The redone event takes pointer 3 again and bob's later rect is numbered 4 after it.
		assertEquals(Arrays.asList("1 ann", "2 bob", "3 ann", "4 bob"), storedInBook());
		// Black shows at (150, 150), so bob's later rect is drawn over the redone green one.
		assertEquals(Color.BLACK, new Slide("book", "s", gv, gv).getPixelColor(150, 150));
		assertEquals(4, gv.myDB().getNumSlideEvents("book", "s"));
	}

	private static byte[] editSlide(WeSketchEventType_PB type, String slideId) {
		return WeSketchEventTransport_PB.newBuilder().setEventType(type).setUserID("bob").setPayload(
				EditSlide_PB.newBuilder().setSlideIDEdited(slideId).setIsMovingDown(true).build().toByteString()).build().toByteArray();
	}

	@Test
	public void aMoveOfASlideThatWasDeletedFirstLeavesTheListAlone() throws Exception {
		// The slide list is [a, b]; "a" is deleted and then a move of "a" arrives.
		gv.myDB().addSlide("book", "a", 0);
		gv.myDB().addSlide("book", "b", 1);
		gv.currentSketchFile = new WeSketchFile("book", "Book", gv, gv);
		WeSketchCollabrifyDBHandler handler = new WeSketchCollabrifyDBHandler(gv, gv, "book");
		handler.onReceiveEvent(0, -1, "", editSlide(WeSketchEventType_PB.DELETE_SLIDE, "a"), 0);
		handler.onReceiveEvent(1, -1, "", editSlide(WeSketchEventType_PB.MOVE_SLIDE, "a"), 0);
		// The move of a missing slide is ignored, both in memory and in the database.
		assertEquals(Arrays.asList("b"), gv.currentSketchFile.slideIds);
		assertEquals(Arrays.asList("b"), gv.myDB().getSlideIds("book"));
	}

	@Test
	public void anImageEventDrawsItsImageOnTheSlide() throws Exception {
		Bitmap red = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		try (OutputStream out = gv.openFileOutput("photo", 0)) {
			// The image is stored as a 10x10 red PNG in the file "photo", which the event names.
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		gv.myDB().addSlide("book", "s", 0);
		Slide slide = new Slide("book", "s", gv, gv);
		EventDrawImage image = new EventDrawImage(0, "s", "book", "photo", "ann", gv);
		// Setting the bounding rect to 100..200 makes the image cover (150, 150), while (250, 250)
		// stays white.
		image.boundingRect.set(100, 100, 200, 200);
		slide.addEvent(image, true);
		assertEquals(Color.RED, slide.getPixelColor(150, 150));
		assertEquals(Color.WHITE, slide.getPixelColor(250, 250));
	}

	@Test
	public void aSlideDrawnWithoutASurfaceDrawsNothingAndLeavesItsLockFree() throws Exception {
		gv.myDB().addSlide("book", "s", 0);
		Slide slide = new Slide("book", "s", gv, gv);
		// Static canvas sizes are set before draw runs.
		Slide.PHYSICAL_CANVAS_WIDTH = 360;
		Slide.PHYSICAL_CANVAS_HEIGHT = 528;
		SurfaceHolder notLaidOut = new SurfaceView(gv).getHolder(); // gives no canvas yet
		// With no surface canvas available, both draw calls must return without drawing.
		slide.draw(notLaidOut, 0, 0);
		slide.drawEntireSurface(notLaidOut, 0, 0);
		// Trying from a separate thread means the check fails if either draw call left bitmapLock
		// held; on the test thread a reentrant lock would be acquired even while still held.
		assertTrue(CompletableFuture.supplyAsync(slide.bitmapLock::tryLock).get()); // from another thread
	}

	private List<String> storedInBook() {
		List<String> events = new ArrayList<>();
		// Values come back oldest first, so the list shows stored order.
		for (SketchEvent event : gv.myDB().getSlideEvents("s", "book", gv).values()) {
			events.add(event.eventPointer + " " + event.userId);
		}
		return events;
	}
}
