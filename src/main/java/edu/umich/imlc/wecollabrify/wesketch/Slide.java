package edu.umich.imlc.wecollabrify.wesketch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import com.google.protobuf.InvalidProtocolBufferException;

import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer;
import edu.umich.imlc.wecollabrify.minilauncher.Globals;
import edu.umich.imlc.wecollabrify.minilauncher.Utils;
import edu.umich.imlc.wecollabrify.wesketch.events.SketchEvent;
import edu.umich.imlc.wecollabrify.wesketch.events.builders.SketchEventBuilder;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One slide: its events keyed by event pointer, undo and redo stacks for the local user, and the
 * shared bitmaps that hold the rendered result.
 */
public class Slide {

	// Defines dimensions of the virtual drawing space
	public static final int VIRTUAL_CANVAS_WIDTH = 1600;
	public static final int VIRTUAL_CANVAS_HEIGHT = 1600;

	// Defines physical pixel dimensions of phone screen
	// Obtained in EditSlideViewController's surfaceCreated
	public static int PHYSICAL_CANVAS_WIDTH = -1;
	/**
	 * Stays -1 until EditSlideViewController.surfaceCreated runs, and any screen rectangle
	 * computed before that is wrong.
	 */
	public static int PHYSICAL_CANVAS_HEIGHT = -1;

	// Bitmaps and Dirty Rects for fast screen drawing
	private Rect dirtyRect = new Rect();
	private Canvas c = new Canvas();
	private Paint brush = new Paint();

	public static Bitmap spareBitmap = null; // Scratch bitmap passed to event drawing

	// These bitmaps are stored statically and shared between slides
	public static Bitmap baseBitmap = null;
	/**
	 * Static, so every Slide draws into the same three bitmaps and only one slide can be shown
	 * correctly at a time. initFromDB rebuilds them from this slide's events.
	 */
	public static Bitmap onScreenBitmap = null;

	private ArrayList<SketchEvent> undoStack = new ArrayList<SketchEvent>();
	private ArrayList<SketchEvent> redoStack = new ArrayList<SketchEvent>();
	/**
	 * Only the newest 35 event pointers stay editable. Older events are drawn into baseBitmap for
	 * good and can no longer be undone or redone.
	 */
	private final int MAX_UNDO_HISTORY_SIZE = 35;
	private int lastFlattenedEventPointer = 0;
	/**
	 * A fair lock shared by touch drawing and event redraws, guarding onScreenBitmap and the
	 * surface lock.
	 */
	public Lock bitmapLock = new ReentrantLock(true);

	private TreeMap<Integer, SketchEvent> events;
	private int eventPointer;

	private String id;
	private String fileId;
	private Globals gv;
	private Context context;

	public Slide(String fileId_, int order, Globals gv_, Context context_,
			WeSketchProtocolBuffer.Slide_PB slidePB) throws InvalidProtocolBufferException {
		this.id = slidePB.getSlideID();
		this.fileId = fileId_;
		this.gv = gv_;
		this.context = context_;

		// Lots of events in the pb to save
		gv.myDB().addSlide(fileId, this.id, order);
		int numSlideEvents = slidePB.getEventCount();
		for (int j = 0; j < numSlideEvents; j++) {
			SketchEvent sketchEvent = SketchEvent.toSketchEvent(
					slidePB.getEvent(j), fileId, gv);
			sketchEvent.save();

		}

		initFromDB();
	}

	public Slide(String fileId_, String id_, Globals gv_, Context context_) {

		this.id = id_;
		this.fileId = fileId_;
		this.gv = gv_;
		this.context = context_;

		initFromDB();
	}

	private final void initFromDB() {
		if (spareBitmap == null)
			spareBitmap = Bitmap.createBitmap(VIRTUAL_CANVAS_WIDTH,
					VIRTUAL_CANVAS_HEIGHT, Bitmap.Config.RGB_565);
		if (baseBitmap == null)
			baseBitmap = Bitmap.createBitmap(VIRTUAL_CANVAS_WIDTH,
					VIRTUAL_CANVAS_HEIGHT, Bitmap.Config.RGB_565);
		if (onScreenBitmap == null)
			onScreenBitmap = Bitmap.createBitmap(VIRTUAL_CANVAS_WIDTH,
					VIRTUAL_CANVAS_HEIGHT, Bitmap.Config.RGB_565);

		clearBaseBitmap();

		// New events are numbered from the count of events stored in the database, not from the
		// highest key loaded.
		eventPointer = gv.myDB().getNumSlideEvents(this.fileId, this.id);

		// Flatten old events, add my unflattened events to the undo stack
		events = gv.myDB().getSlideEvents(this.id, this.fileId, gv);
		if (events.size() > 0) {
			int lastEventPointer = events.lastKey();
			int firstEventPointer = events.firstKey();
			// For keys 1..50 this gives 15: events 1..15 go into baseBitmap, and of 16..50 only
			// the local user's are put on the undo stack.
			lastFlattenedEventPointer = Math.max(lastEventPointer
					- MAX_UNDO_HISTORY_SIZE, 0);
			for (int i = firstEventPointer; i <= lastEventPointer; i++) {
				if (events.get(i) != null) {
					if (i <= lastFlattenedEventPointer) {
						events.get(i).draw(baseBitmap, c, brush, spareBitmap,
								context);
					} else {
						SketchEvent se = events.get(i);
						if (se.userId.equals(gv.userId))
							undoStack.add(events.get(i));
					}
				}
			}
		}

		fillDirtyRect();
		drawAllEventsToOnScreenBitmap();
	}

	/**
	 * The dirty rectangle only grows until a draw of the slide clears it.
	 */
	public void updateDirtyRect(Rect rect) {
		dirtyRect.union(rect);
	}

	public void clearDirtyRect() {
		dirtyRect.set(0, 0, 0, 0);
	}

	public void fillDirtyRect() {
		dirtyRect.set(0, 0, Slide.VIRTUAL_CANVAS_WIDTH,
				Slide.VIRTUAL_CANVAS_HEIGHT);
	}

	/* draws the dirty on-screen part of onScreenBitmap to the canvas */
	public void draw(SurfaceHolder mSurfaceHolder, int translateX, int translateY) {

		Rect virtualDirtyRect = getVirtualScreenRect(translateX, translateY);

		// dirtyRect is read under the lock, so a region that an event adds meanwhile is not
		// cleared below without being drawn.
		bitmapLock.lock();
		// intersect changes virtualDirtyRect in place, leaving only the visible dirty part, or
		// returns false and nothing is drawn.
		boolean onScreenRectIsDirty = virtualDirtyRect.intersect(dirtyRect);
		if (onScreenRectIsDirty) {
			Rect physDirtyRect = getPhysicalRect(virtualDirtyRect, translateX,
					translateY);

			// The physical rectangle is converted back to virtual coordinates after lockCanvas, so
			// the source and destination rectangles match.
			Canvas canvas = mSurfaceHolder.lockCanvas(physDirtyRect);

			// No canvas while the surface is not ready: nothing is drawn and dirtyRect is kept.
			if (canvas != null) {
				// Verify/update virtual rectangle intersection for only the dirty
				// portion of the screen
				Rect newVirtualDirtyRect = getVirtualRect(physDirtyRect, translateX,
						translateY);
				canvas.drawBitmap(onScreenBitmap, newVirtualDirtyRect,
						physDirtyRect, brush);
				clearDirtyRect();

				mSurfaceHolder.unlockCanvasAndPost(canvas);
			}
		}
		bitmapLock.unlock();
	}

	private Rect getVirtualScreenRect(int translateX, int translateY) {
		return new Rect(translateX, translateY, PHYSICAL_CANVAS_WIDTH
				+ translateX, PHYSICAL_CANVAS_HEIGHT + translateY);
	}

	public void draw(SurfaceHolder mSurfaceHolder, SketchEventBuilder buildEvent,
			int translateX, int translateY) {
		Rect buildEventboundingRect = buildEvent.getBoundingRect();
		Rect virtualDirtyRect = getVirtualScreenRect(translateX, translateY);

		boolean onScreenRectIsDirty = virtualDirtyRect
				.intersect(buildEventboundingRect);

		// Redraws the slide under the build event's bounds, then draws the event translated into
		// virtual space. dirtyRect is left alone so the slide's own pending changes still get
		// drawn.
		if (!buildEventboundingRect.isEmpty() && onScreenRectIsDirty) {
			bitmapLock.lock();
			// Obtain the physical portion of the virtual rectangle
			Rect physBoundingRect = getPhysicalRect(virtualDirtyRect,
					translateX, translateY);
			Canvas canvas = mSurfaceHolder.lockCanvas(physBoundingRect);

			// No canvas while the surface is not ready: nothing is drawn.
			if (canvas != null) {
				// All buildEvents are in virtual space
				// Verify/update virtual rectangle intersection for only the dirty
				// portion of the screen
				Rect newVirtualDirtyRect = getVirtualRect(physBoundingRect,
						translateX, translateY);
				canvas.drawBitmap(onScreenBitmap, newVirtualDirtyRect,
						physBoundingRect, brush);

				// Draw the buildEvent
				canvas.save();
				canvas.translate(-translateX, -translateY);
				buildEvent.draw(canvas, onScreenBitmap,translateX,translateY);
				canvas.restore();

				// Do not clear dirtyRect because buildEvent is separate entity from
				// slide

				mSurfaceHolder.unlockCanvasAndPost(canvas);
			}
			bitmapLock.unlock();
		}
	}

	// Copies the visible part of onScreenBitmap to the whole surface
	public void drawEntireSurface(SurfaceHolder mSurfaceHolder, int translateX,
			int translateY) {
		Rect virtualDirtyRect = getVirtualScreenRect(translateX, translateY);

		Rect physDirtyRect = getPhysicalRect(virtualDirtyRect, translateX,
				translateY);

		bitmapLock.lock();
		Canvas canvas = mSurfaceHolder.lockCanvas(physDirtyRect);

		// No canvas while the surface is not ready: nothing is drawn and dirtyRect is kept.
		if (canvas != null) {
			Rect newVirtualDirtyRect = getVirtualRect(physDirtyRect, translateX,
					translateY);
			canvas.drawBitmap(onScreenBitmap, newVirtualDirtyRect, physDirtyRect,
					brush);
			clearDirtyRect();

			mSurfaceHolder.unlockCanvasAndPost(canvas);
		}
		bitmapLock.unlock();

	}

	private Rect getVirtualRect(Rect physBoundingRect, int translateX,
			int translateY) {
		Rect virtRect = new Rect();
		virtRect.set(physBoundingRect.left + translateX, physBoundingRect.top
				+ translateY, physBoundingRect.right + translateX,
				physBoundingRect.bottom + translateY);
		return virtRect;
	}

	/*
	 * Returns physical (touch) coordinates of virtual canvas rectangle
	 * intersection with physical screen region before the screen is translated
	 */
	public Rect getPhysicalRect(Rect virtRect, int translateX, int translateY) {
		Rect physRect = new Rect();
		physRect.set(virtRect.left - translateX, virtRect.top - translateY,
				virtRect.right - translateX, virtRect.bottom - translateY);
		return physRect;
	}

	// Fills the background bitmap with white
	public final void clearBaseBitmap() {
		c.setBitmap(baseBitmap);
		c.drawColor(Color.WHITE);
	}

	// Returns null if no event found
	public SketchEvent getEvent(int eventPointerToBeDrawn) {
		return events.get(eventPointerToBeDrawn);
	}

	public Map<Integer, SketchEvent> getUnflattenedEvents() {
		// Strictly after the last flattened pointer, because events at or below it are already in
		// baseBitmap.
		return events.tailMap(lastFlattenedEventPointer, false);
	}

	public Bitmap getSlideBitmap() {
		return onScreenBitmap;
	}

	public Bitmap getBaseBitmap() {
		return baseBitmap;
	}

	public String getId() {
		return id;
	}

	public int getEventPointerOfLastFlattened() {
		return lastFlattenedEventPointer;
	}

	public int getPixelColor(int x, int y) {
		bitmapLock.lock();
		int color = onScreenBitmap.getPixel(x, y);
		bitmapLock.unlock();
		return color;
	}
	
	
	/**
	 * Gives the event the next pointer, flattens whatever has fallen more than 35 behind the
	 * newest key, trims the stacks to match, and draws only the new event instead of redrawing
	 * everything.
	 */
	public void addEvent(SketchEvent newEvent, boolean updateStack) {

		eventPointer++;
		newEvent.eventPointer = eventPointer;

		events.put(newEvent.eventPointer, newEvent);
		if (updateStack) {
			undoStack.add(newEvent);
			// A new local action drops the redo history, because redoing onto a changed sequence
			// would not fit.
			redoStack.clear();
			// Clears a potentially incompatible redo structure (See
			// undoEvent).
		}

		// This uses the highest key, not eventPointer. An event redone with an older pointer does
		// not move the limit.
		int lastEventPointerToBeFlattened = Math.max(0,
				events.lastKey() - MAX_UNDO_HISTORY_SIZE);

		// Redraw baseBitmap by flattening more SketchEvents
		for (int i = lastFlattenedEventPointer + 1; i <= lastEventPointerToBeFlattened; i++) {
			if (events.get(i) != null) {
				c.setBitmap(baseBitmap);
				events.get(i).draw(baseBitmap, c, brush, spareBitmap, context);
			}
		}

		// Save new right border of flattened events
		lastFlattenedEventPointer = lastEventPointerToBeFlattened;

		// Remove flattened events from undo/redo stacks
		cleanStacks();
		
		drawNewEventToOnScreenBitmap(newEvent);
		
	}

	public boolean isEventToBeUndone() {
		return undoStack.size() > 0;
	}

	public SketchEvent getNextEventToBeUndone() {
		if (!isEventToBeUndone())
			return null;
		else
			return undoStack.get(undoStack.size() - 1);
	}

	// Returns a null event if nothing is undone for UI purposes
	public SketchEvent undoEvent() {
		SketchEvent eventToBeUndone;
		if (!isEventToBeUndone()) {
			Utils.print("i have no events to undo.");
			eventToBeUndone = null;
		} else {
			eventToBeUndone = undoStack.remove(undoStack.size() - 1);
			Utils.print("undoing my eventpointer: " + eventToBeUndone.eventPointer);

			// Removed by pointer, so the same object can be put back under the same key by
			// redoEvent.
			events.remove(eventToBeUndone.eventPointer);
			redoStack.add(eventToBeUndone);

			// Redraw screen (to take into account "undone" event removed)
			drawAllEventsToOnScreenBitmap();
		}
		return eventToBeUndone;
	}

	// Undoes a sketchevent from a given user and updates screen if event found
	public SketchEvent undoEvent(String senderId) {

		int eventPointerToBeUndone;
		SketchEvent eventToBeUndone;

		// Events from other users are not on the local stacks. Their newest event is searched for
		// in the map and removed with no redo entry.
		if (senderId.equals(this.gv.userId))
			return undoEvent();
		else {
			// Search for the most recent event from the sender
			Utils.print("not from me.");

			for (Map.Entry<Integer, SketchEvent> entry : events.descendingMap()
					.entrySet()) {
				eventToBeUndone = entry.getValue();
				if (eventToBeUndone.userId.equals(senderId)) {
					eventPointerToBeUndone = entry.getKey();

					// Undo the event (do not pass on to undo stack)

					Utils.print("undoing their eventpointer: "
							+ eventPointerToBeUndone);
					events.remove(eventPointerToBeUndone);

					// Redraw screen (to take into account "undone" event
					// removed)
					drawAllEventsToOnScreenBitmap();
					return eventToBeUndone;
				}
			}
			Utils.print("User: " + senderId + " has no events to undo.");
			return null;
		}
	}

	public boolean isEventToBeRedone() {
		return redoStack.size() > 0;
	}

	public SketchEvent getNextEventToBeRedone() {
		if (!isEventToBeRedone())
			return null;
		else
			return redoStack.get(redoStack.size() - 1);
	}

	public SketchEvent redoEvent() {
		SketchEvent eventToBeRedone;

		if (!isEventToBeRedone())
			eventToBeRedone = null;
		else {

			// Spit out top event from redo, put in SketchEvents, add to undo
			eventToBeRedone = redoStack.remove(redoStack.size() - 1);

			this.events.put(eventToBeRedone.eventPointer, eventToBeRedone);
			this.undoStack.add(eventToBeRedone);

			drawAllEventsToOnScreenBitmap();
		}
		return eventToBeRedone;
	}

	/**
	 * A redo from another user puts the given event back at its own pointer and does not touch the
	 * local stacks.
	 */
	public void redoEvent(SketchEvent eventToBeRedone, String senderId) {
		if (senderId.equals(gv.userId))
			redoEvent();
		else {
			this.events.put(eventToBeRedone.eventPointer, eventToBeRedone);
			drawAllEventsToOnScreenBitmap();
		}
	}

	// Throws out all events from the undo/redo stacks which have been
	// flattened and can no longer be undone.
	private void cleanStacks() {
		cleanUndoStack();
		cleanRedoStack();
	}

	private void clearStacks() {
		undoStack.clear();
		redoStack.clear();
	}

	// Remove any instances of flattened events from undo stack
	// (Expecting maximum size of 35 events, so no need to make
	// this wiser than simply iterating from end to beginning)
	private void cleanUndoStack() {
		int undoStackSize = undoStack.size();
		if (undoStackSize != 0) {
			for (int i = undoStackSize - 1; i >= 0; i--) {
				// Walks from the end so that removing an entry does not shift indices that are
				// still to be checked.
				if (undoStack.get(i).eventPointer <= lastFlattenedEventPointer) {
					undoStack.remove(i);
				}
			}
		}
	}

	private void cleanRedoStack() {
		int redoStackSize = redoStack.size();
		if (redoStackSize != 0) {
			for (int i = redoStackSize - 1; i >= 0; i--) {
				if (redoStack.get(i).eventPointer <= lastFlattenedEventPointer) {
					redoStack.remove(i);
				}
			}
		}
	}

	public WeSketchProtocolBuffer.Slide_PB toPB() {
		WeSketchProtocolBuffer.Slide_PB.Builder slide = WeSketchProtocolBuffer.Slide_PB.newBuilder();
		slide.setEventPointer(eventPointer);
		slide.setSlideID(id);

		for (Map.Entry<Integer, SketchEvent> event : events.entrySet()) {
			SketchEvent se = event.getValue();
			// Appended in key order, oldest event first.
			slide.addEvent(se.toProtoEventPacket());
		}
		slide.setNumberOfEventsToFollow(0);
		return slide.build();
	}

	public static void recycleBitmaps() {
		// Drops the shared bitmaps so they can be garbage collected
		spareBitmap = null;
		baseBitmap = null;
		onScreenBitmap = null;
	}

	// Draws a single new event on top of the current onScreenBitmap
	private void drawNewEventToOnScreenBitmap(SketchEvent se) {
		bitmapLock.lock();
		
		c.setBitmap(onScreenBitmap);
		se.draw(onScreenBitmap, c, brush, spareBitmap, context);
		
		// Guarantees that future requests for updating the surface will draw the newly
		// incorporated onScreenBitmap update to the canvas (on top of any other updates)
		updateDirtyRect(se.boundingRect);
		
		bitmapLock.unlock();
	}
	
	
	// Recreates the OnScreenBitmap from the baseBitmap plus all SketchEvents which are pushed on top
	// in proper, chronological order
	private void drawAllEventsToOnScreenBitmap() {
		
		bitmapLock.lock();
		c.setBitmap(onScreenBitmap);
		c.drawColor(Color.WHITE);
		brush.reset();
		
		// At 0 nothing has been flattened yet, so drawing the white base would only repeat the
		// clear.
		if(lastFlattenedEventPointer>0)
			c.drawBitmap(baseBitmap, 0, 0, brush);

		Map<Integer, SketchEvent> events = getUnflattenedEvents();

		// Draw all events past the last flattened event
		for (Map.Entry<Integer, SketchEvent> entry : events.entrySet()) {
			// TreeMap order makes events draw oldest first, so later events cover earlier ones.
			entry.getValue().draw(onScreenBitmap, c, brush,
					spareBitmap, context); 		
		}
		fillDirtyRect();
		bitmapLock.unlock();
	}

	// Save the slide's current bitmap as a PNG thumbnail file
	public void saveSlideThumbnail() {
		
		bitmapLock.lock();
		try {
		    // File name is the slide id followed by "thumbnail", in private app storage, and a
		    // slide with the same id overwrites it.
		    FileOutputStream fos = context.openFileOutput(id+"thumbnail", Context.MODE_PRIVATE);
		    onScreenBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		    fos.close();
		} catch (FileNotFoundException e) {
		    e.printStackTrace();
		} catch (IOException e) {
		    e.printStackTrace();
		}
		bitmapLock.unlock();
	}

}
