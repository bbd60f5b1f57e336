/*
 * An Android activity for editing one slide of a sketch file. It keeps one builder per drawing
 * tool in a list indexed by tool id, and swaps between the main toolbar and a build toolbar while
 * text is being composed. Clear, undo and redo run in one of two ways: offline they change the
 * slide, save and repaint at once; in a collaborative session they are only broadcast, and they
 * take effect when the event comes back through onReceiveEventOverride. pendingEvents counts this
 * user's broadcasts that have not come back yet, and undo and redo are refused while it is
 * nonzero.
 */
package edu.umich.imlc.wecollabrify.wesketch;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.protobuf.InvalidProtocolBufferException;

import edu.umich.imlc.collabrify.client.CollabrifyListener;
import edu.umich.imlc.collabrify.client.CollabrifySession;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer;
import edu.umich.imlc.wecollabrify.R;
import edu.umich.imlc.wecollabrify.minilauncher.MyDeskAppActivity;
import edu.umich.imlc.wecollabrify.minilauncher.MyDeskFileTypes;
import edu.umich.imlc.wecollabrify.minilauncher.Utils;
import edu.umich.imlc.wecollabrify.minilauncher.WeCollabrifyAlertDialog;
import edu.umich.imlc.wecollabrify.wesketch.events.EventClearCanvas;
import edu.umich.imlc.wecollabrify.wesketch.events.SketchEvent;
import edu.umich.imlc.wecollabrify.wesketch.events.builders.CircleBuilder;
import edu.umich.imlc.wecollabrify.wesketch.events.builders.ColorPickerBuilder;
import edu.umich.imlc.wecollabrify.wesketch.events.builders.DrawLineBuilder;
import edu.umich.imlc.wecollabrify.wesketch.events.builders.ImageBuilder;
import edu.umich.imlc.wecollabrify.wesketch.events.builders.MoveSelectionBuilder;
import edu.umich.imlc.wecollabrify.wesketch.events.builders.PanCanvasBuilder;
import edu.umich.imlc.wecollabrify.wesketch.events.builders.RectBuilder;
import edu.umich.imlc.wecollabrify.wesketch.events.builders.SketchEventBuilder;
import edu.umich.imlc.wecollabrify.wesketch.events.builders.TextBuilder;
import edu.umich.imlc.wecollabrify.wesketch.toolbars.buttons.SizeAndMovementModeButtonController;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class EditSlideActivity extends MyDeskAppActivity {
	
	/**
	 * Request code matched in onActivityResult; a picked image arriving under it is handed to the
	 * IMAGE builder.
	 */
	private final int RESULT_LOAD_IMAGE = 1;
	
	// keep pointer to root for convenience
	private LinearLayout toolbarLL;
	private LinearLayout miniToolBarLL;
	private LinearLayout buildtoolbarLL;
	private LinearLayout miniBuildToolBarLL;
	

	// Class attributes
	private EditSlideViewController svc;
	private Slide currentSlide;
	private TextView slidePositionTV;
	private ImageView previousSlideButton;
	private ImageView nextSlideButton;
	/**
	 * Incremented by sendEvent when a broadcast succeeds, and decremented when an event from this
	 * userId comes back for the slide being viewed. Echoes for any other slide are ignored, so
	 * slide changes reset it to 0, or it could never return to 0.
	 */
	private AtomicInteger pendingEvents;
	
	//State variables
	protected ArrayList<SketchEventBuilder> buildEvents = new ArrayList<>();
	/**
	 * Read by showToolbar and showBuildToolbar to pick which layout to inflate, and by
	 * setStrokeWidth to pick a builder.
	 */
	public Tools selectedTool = Tools.getDefaultTool();
	public SizeAndMovementModeButtonController.SizeAndMovementModes sizeAndMovementMode = SizeAndMovementModeButtonController.SizeAndMovementModes.getDefault();
	/**
	 * Updated by setColor; only the field is set here, and any builder or toolbar reads it through
	 * this activity.
	 */
	public int currentColor = Color.BLACK;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		toolbarLL = (LinearLayout) findViewById(R.id.wesketch_editslide_toolbar_root_ll);
		miniToolBarLL = (LinearLayout) findViewById(R.id.wesketch_editslide_toolbar_miniToolbar_ll);
		miniBuildToolBarLL = (LinearLayout) findViewById(R.id.miniBuildToolbarLL);
		buildtoolbarLL = (LinearLayout) findViewById(R.id.buildToolbarLL);
		
		String slideId = this.getIntent().getStringExtra("slideId");
		// The slide id comes from the launching intent's "slideId" extra.
		this.currentSlide = new Slide(fileMeta.getId(), slideId, gv, aContext);
		
		// Created before the canvas is initialised, since sendEvent and the receive handlers touch
		// it.
		this.pendingEvents  = new AtomicInteger(0);
		this.svc = (EditSlideViewController) findViewById(R.id.wesketch_activity_editslide_esvc);
		// The same activity is passed in both of the roles the controller expects.
		svc.init(this /* editSlideActivity */, this /* MyDeskAppActivity */, gv);

		//Fill in the build events
		buildEvents.add(Tools.PAINTBRUSH.getId(), new DrawLineBuilder(gv, this));
		// Each add inserts at the tool's id, so get(tool.getId()) finds the right builder only if
		// ids match this insertion order (0, 1, 2 and so on). An id larger than the current size
		// throws IndexOutOfBoundsException. Paintbrush and eraser each get their own
		// DrawLineBuilder.
		buildEvents.add(Tools.ERASER.getId(), new DrawLineBuilder(gv, this));
		buildEvents.add(Tools.TEXT.getId(), new TextBuilder(gv, this));
		buildEvents.add(Tools.SELECTANDMOVE.getId(), new MoveSelectionBuilder(gv, this));
		buildEvents.add(Tools.RECTANGLE.getId(), new RectBuilder(gv, this));
		buildEvents.add(Tools.OVAL.getId(), new CircleBuilder(gv, this));
		buildEvents.add(Tools.COLORPICKER.getId(), new ColorPickerBuilder(gv, this));
		buildEvents.add(Tools.IMAGE.getId(), new ImageBuilder(gv, this));
		// The pan builder starts from the canvas's current screen location;
		// updatePanScreenLocation keeps it current afterwards.
		buildEvents.add(Tools.PAN.getId(), new PanCanvasBuilder(gv, this, svc.getScreenLocation().x, svc.getScreenLocation().y));
		// Runs after the builders exist, because the toolbar controllers are initialised against
		// this activity.
		showToolbar();//show the default toolbar

		// hook things up to the Titlebar
		slidePositionTV = (TextView) findViewById(R.id.wecollabrify_apps_titlebar_wesketch_slide_number_textview);
		slidePositionTV.setVisibility(View.VISIBLE);
		previousSlideButton = (ImageView) findViewById(R.id.wecollabrify_apps_titlebar_previous_slide_button);
		nextSlideButton = (ImageView) findViewById(R.id.wecollabrify_apps_titlebar_next_slide_button);

		// Masking keeps only the screen size bucket. On normal or small screens, the expanded
		// second title bar is made visible.
		int screenLayout = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if (screenLayout == Configuration.SCREENLAYOUT_SIZE_NORMAL || screenLayout == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			LinearLayout secondTitlebar = (LinearLayout) findViewById( R.id.wecollabrify_apps_titlebar_expanded_ll );
			secondTitlebar.setVisibility( View.VISIBLE );
		}
		

		// Also sets the visibility of the previous and next arrows.
		updateSlidePositionTV();
		
		previousSlideButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPreviousSlideButtonPressed();
			}
		});	
	
		nextSlideButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNextSlideButtonPressed();
			}
		});	
	}
	
	/* ------------------------
	 * Toolbar Related Functions
	 * ------------------------*/

	public void showToolbar(){
		// removeAllViews comes before inflating, so the old tool's controls don't stack with the
		// new tool's layout.
		toolbarLL.setVisibility( View.VISIBLE );
		buildtoolbarLL.setVisibility( View.GONE );
		miniToolBarLL.removeAllViews();
		LayoutInflater.from(aContext).inflate(selectedTool.getToolbarLayoutId(), miniToolBarLL, true);
		selectedTool.initToolbarControllers(this);
	}
	
	private void showBuildToolbar(){
		// The mirror of showToolbar, used while text is being composed: addText switches here, and
		// confirmBuildEvent or cancelBuildEvent switch back.
		toolbarLL.setVisibility( View.GONE );
		buildtoolbarLL.setVisibility( View.VISIBLE );
		miniBuildToolBarLL.removeAllViews();
		LayoutInflater.from(aContext).inflate(selectedTool.getBuildToolbarLayoutId(), miniBuildToolBarLL, true);
		selectedTool.initBuildToolbarControllers(this);
	}
	
	/* ------------------------
	 * End Toolbar Related Functions
	 * ------------------------*/
	
	/* ------------------------
	 * Screen Updating Related Functions
	 * ------------------------*/


	
	protected void updatePanScreenLocation(Point location_){
		// The cast relies on the PAN slot holding the PanCanvasBuilder that onCreate put there.
		PanCanvasBuilder panBuilder = (PanCanvasBuilder) this.buildEvents.get(Tools.PAN.getId());
		panBuilder.updateLocation(location_);
	}
	
	/**
	 * Returns true as soon as one builder reports it held something to clear; builders after that
	 * one are not cleared in the same call. The screen is then repainted, so it no longer shows what
	 * was cleared, such as a selection's outline.
	 */
	public boolean clearBuildEvents(){
		boolean foundBuildEventsToClear = false;
		int numDiffBuildEvents = buildEvents.size();
		for(int i = 0; i < numDiffBuildEvents; i++){
			// Any iteration that reaches this line has the flag false, because the loop returns as
			// soon as it turns true. So the short-circuit never skips a builder's clear().
			foundBuildEventsToClear = foundBuildEventsToClear || buildEvents.get(i).clear();
			if(foundBuildEventsToClear){ updateScreen(true); return true; }
		}
		// Nothing was held, and no repaint is done.
		return false;
	}
	
	public void updateScreen(boolean updateAll) {
		// Callers pass true after a clear or a slide change, and false after a single event is
		// added, undone or redone.
		svc.updateScreen(updateAll);
	}
	
	public void drawBuildEventToScreen() {
		svc.drawBuildEventToScreen();
	}
	
	public Point getScreenLocation(){
		return svc.getScreenLocation();
	}

	/* ------------------------
	 * End Screen Updating Related Functions
	 * ------------------------*/
	
	public void addText(){
		// Starts a text edit: the builder adds the text, the in-progress event is drawn, and the
		// build toolbar takes over until confirm or cancel.
		TextBuilder textBuilder = (TextBuilder) buildEvents.get(Tools.TEXT.getId());
		textBuilder.addText();
		drawBuildEventToScreen();
		showBuildToolbar();
	}
	
	public void confirmBuildEvent(){
		TextBuilder textBuilder = (TextBuilder) buildEvents.get(Tools.TEXT.getId());
		// build() commits the text; the main toolbar then returns.
		textBuilder.build();
		showToolbar();
	}
	
	public void cancelBuildEvent(){
		TextBuilder textBuilder = (TextBuilder) buildEvents.get(Tools.TEXT.getId());
		// Clearing drops the pending text, and the redraw removes it from the screen.
		textBuilder.clear();
		drawBuildEventToScreen();
		showToolbar();
	}

	
	public void clearSlide() {
		// In-progress builds are dropped first, so none survive on a cleared canvas.
		clearBuildEvents();
		EventClearCanvas ecc = new EventClearCanvas(
				-1, 
				currentSlide.getId(), 
				fileMeta.getId(), 
				gv.userId, 
				gv);
		// In a session the clear is only broadcast; the canvas changes when it comes back as a
		// CLEAR event through onReceiveNewEvent.
		if (this.inSession()) {
			sendEvent(ecc.toProtoEventPacket().toByteArray());
		} else {
			getCurrentSlide().addEvent(ecc, true);
			ecc.save();
			updateScreen(true);
		}
	}
	
	public void setStrokeWidth(float strokeWidth) {
		// The cast is valid only when the selected tool's slot holds a DrawLineBuilder; onCreate
		// puts those at the PAINTBRUSH and ERASER ids.
		DrawLineBuilder dlb = (DrawLineBuilder) buildEvents.get(this.selectedTool.getId());
		dlb.setStrokeWidth(strokeWidth);
	}
	
	
	public void addImage(Uri imageUri) {
		ImageBuilder builder = (ImageBuilder) buildEvents.get(Tools.IMAGE.getId());
		// Reached from onActivityResult with the URI of the picked image.
		builder.onAddImageButtonPressed(imageUri, aContext); 
	}

	public void onPreviousSlideButtonPressed() {
		// Navigation is ignored until the canvas is ready.
		if (!svc.canvasIsInitialized)
			return;
		else if (gv.currentSketchFile.isPreviousSlide(currentSlide.getId())) {
			String newSlideId = gv.currentSketchFile.getPreviousSlideId(currentSlide.getId());
			// The outgoing slide's thumbnail is saved before currentSlide is replaced.
			currentSlide.saveSlideThumbnail();
			currentSlide = new Slide(fileMeta.getId(), newSlideId, gv, aContext);
			//make sure to zero out pending events on a slide change
			pendingEvents.set(0);
			updateSlidePositionTV();
			svc.updateScreen(true);
			updateNextAndPreviousSlideButtons();
		} else {
			// Already on the first slide, so nothing changes.
			return;
		}
	}

	public void onNextSlideButtonPressed() {
		if (!svc.canvasIsInitialized) {
			return;
		}
		// Saved before a blank slide is added, which repaints the shared slide bitmap.
		currentSlide.saveSlideThumbnail();
		// On the last slide offline, a blank slide with id file id plus a random UUID is appended,
		// so the isNextSlide check below succeeds. In a session, pressing next on the last slide
		// does nothing.
		if (gv.currentSketchFile.isLastSlide(currentSlide.getId())) {
			if (this.inSession())
				return;
			String newBlankslideId = fileMeta.getId() + UUID.randomUUID().toString();
			gv.currentSketchFile.addBlankSlide(newBlankslideId);
		}
		if (gv.currentSketchFile.isNextSlide(currentSlide.getId())) {
			String newSlideId = gv.currentSketchFile.getNextSlideId(currentSlide.getId());
			currentSlide = new Slide(fileMeta.getId(), newSlideId, gv, aContext);
			//make sure to zero out pending events on a slide change
			pendingEvents.set(0);
			updateSlidePositionTV();
			svc.updateScreen(true);
			updateNextAndPreviousSlideButtons();
		} else {
			return;
		}
	}
	
	public void onRedoButtonPressed() {
		// Pending broadcasts are checked first, so a redo is refused even before the canvas check.
		// After that, in-progress builds are cleared, and the redo either runs locally or is
		// broadcast.
		int pendEvents = pendingEvents.get();
		Utils.print("0. RedoButtonPressed. pendingEvents:  %d", pendEvents);
		if (pendEvents != 0) {
			Utils.showToast("Can't Redo! " + pendEvents + " event(s) pending.", this, Toast.LENGTH_LONG);
		} else if (svc.canvasIsInitialized) {
			Utils.print("1. canvas is initialized and found zero pending events");
			clearBuildEvents();
			if (!currentSlide.isEventToBeRedone()) {
				Utils.print("2. redo stack is empty. returning.");
				this.showCantRedoDialog(); 
			}
			else if (this.inSession()) {
				Utils.print("2. inSession -- sending event");
				// Only broadcast here; the slide changes when the echo reaches onReceiveRedoEvent.
				sendEvent(getRedoPB(currentSlide.getNextEventToBeRedone()).toByteArray());
			} else {
				// Offline, the slide's redo moves the event back, it is saved again, and only a
				// partial repaint is needed.
				SketchEvent eventToBeRedone = currentSlide.redoEvent();
				
				eventToBeRedone.save();
				svc.updateScreen(false);	
				Utils.print("2. not in session. redoing event with EP: %d", eventToBeRedone.eventPointer);
			}
		}
	}

	public void onUndoButtonPressed() {
		Utils.print("0. undoButtonPressed");
		if (svc.canvasIsInitialized) {
			int pendEvents = pendingEvents.get();
			Utils.print("1. canvas is initialized. Pending events: %d", pendEvents);
			// Builds are cleared before the pending check, so an in-progress build is discarded
			// even when the undo is refused. If a build was found, discarding it counts as the
			// undo and no committed event is touched.
			boolean foundBuildEventToUndo = clearBuildEvents();
			if (pendEvents != 0) {
				Utils.showToast("Can't Undo! " + pendEvents + " event(s) pending.", this, Toast.LENGTH_LONG);
			} else if (!foundBuildEventToUndo) {
				Utils.print("2. found zero build events and found zero pending events.");
				if (!currentSlide.isEventToBeUndone()) {
					Utils.print("3. did not find any events to undo");
					this.showCantUndoDialog(); 
				} else if (this.inSession()) {
					Utils.print("4. broadcasting undo event");
					sendEvent(getUndoPB().toByteArray());
				} else {
					//this is not a session != null scenario so no interaction with the server is necessary we're going to undo this event now
					SketchEvent eventToBeUndone = currentSlide.undoEvent();
					// Offline, the undone event is also removed from the database by its event
					// pointer.
					gv.myDB().deleteEventFromSlide(fileMeta.getId(), currentSlide.getId(), eventToBeUndone.eventPointer);

					svc.updateScreen(false);
					Utils.print("4. undo event with EP: %d", eventToBeUndone.eventPointer);
				}
			}	
		}
	}
	
	/**
	 * Builds a two-layer packet: a REDO_EVENT transport whose payload is a RedoEvent_PB carrying
	 * the event's type and its own full transport packet. onReceiveEventOverride unwraps both
	 * layers.
	 */
	public WeSketchProtocolBuffer.WeSketchEventTransport_PB getRedoPB(SketchEvent eventToBeRedone) {
		WeSketchProtocolBuffer.WeSketchEventTransport_PB.Builder event = WeSketchProtocolBuffer.WeSketchEventTransport_PB.newBuilder();
		event.setEventType(WeSketchProtocolBuffer.WeSketchEventType_PB.REDO_EVENT);
		event.setUserID(gv.userId);
		
		WeSketchProtocolBuffer.RedoEvent_PB.Builder redoEvent = WeSketchProtocolBuffer.RedoEvent_PB.newBuilder();
		redoEvent.setType(eventToBeRedone.getEventType());
		redoEvent.setPayload(eventToBeRedone.toProtoEventPacket().toByteString());
		
		event.setPayload(redoEvent.build().toByteString());
		return event.build();
	}
	
	/**
	 * Only the slide id is sent; receivers call undoEvent with the sender id, and that call
	 * selects which event comes off.
	 */
	public WeSketchProtocolBuffer.WeSketchEventTransport_PB getUndoPB() {
		WeSketchProtocolBuffer.WeSketchEventTransport_PB.Builder event = WeSketchProtocolBuffer.WeSketchEventTransport_PB.newBuilder();
		 WeSketchProtocolBuffer.WeSketchBaseEvent_PB.Builder baseEvent = WeSketchProtocolBuffer.WeSketchBaseEvent_PB.newBuilder();
		 baseEvent.setSlideID(currentSlide.getId());
		
		event.setEventType(WeSketchProtocolBuffer.WeSketchEventType_PB.UNDO_EVENT);
		event.setUserID(gv.userId);
		event.setPayload(baseEvent.build().toByteString());
		return event.build();
	}
	
	public Slide getCurrentSlide() {
		return this.currentSlide;
	}

	/**
	 * If text is being composed, its rect is refreshed and redrawn so the new colour shows at
	 * once. The toolbar is refreshed for every tool.
	 */
	public void setColor(int color){  
		this.currentColor = color;

		if(selectedTool == Tools.TEXT){
			TextBuilder textBuilder = (TextBuilder) buildEvents.get(Tools.TEXT.getId());
			textBuilder.updateTextRect();
			drawBuildEventToScreen();
		}
		selectedTool.updateToolbar();
	}
	
	public void updateCanvasPosition(PointF p) {
		// The float coordinates are truncated toward zero; for example, (12.9, -3.7) becomes (12,
		// -3).
		svc.setScreenLocation((int)p.x, (int)p.y);
	}

	@Override
	public void onBackPressed() {
		
		// The canvas view is released before leaving. The slide list then opens at this slide's
		// zero-based position, with all three session flags set to false.
		svc.onDestroyView();
		
		Intent i = new Intent(aContext, SlideListActivity.class);
		i.putExtra("id", fileMeta.getId());
		i.putExtra("joiningSession", false);
		i.putExtra("creatingSession", false);
		i.putExtra("collaborating", false);
		i.putExtra("slidePosition", gv.currentSketchFile.getSlideOrder(currentSlide.getId()));
		startActivity(i);
		finish();
		overridePendingTransition(R.anim.wecollabrify_slide_in_left, R.anim.wecollabrify_slide_out_right);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	       super.onActivityResult(requestCode, resultCode, data);
	 
	    // Only the image-load request is handled, and only when the result is RESULT_OK; then the
	    // picked URI comes from the returned intent's data.
	    switch(requestCode) { 
	    case (RESULT_LOAD_IMAGE) :
	        if (resultCode == Activity.RESULT_OK) { 
	            Uri targetUri = data.getData();
	            this.addImage(targetUri);
	        }
	    } 
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.wesketch_activity_editslide;
	}
	
	@Override
	public int getAppColor() {
		return MyDeskFileTypes.WeSketch.getAppThemeColor(this);
	}

	public void updateNextAndPreviousSlideButtons() {
		// Next is shown when there is a next slide, or when offline, where pressing it appends a
		// blank slide. In a session it is hidden on the last slide. Previous is shown only when a
		// previous slide exists.
		nextSlideButton.setVisibility(gv.currentSketchFile.isNextSlide(currentSlide.getId()) || !inSession() ? View.VISIBLE : View.INVISIBLE); 
		previousSlideButton.setVisibility(!gv.currentSketchFile.isPreviousSlide(currentSlide.getId()) ? View.INVISIBLE :  View.VISIBLE);
	}
	

	public void onReceiveNewEvent(SketchEvent se, String senderID){
		// Events for other slides are ignored entirely, including for the pending count.
		boolean onSlideBeingViewed = currentSlide.getId().equals(se.slideId);
		if(onSlideBeingViewed){
			boolean createdByMe = gv.userId.equals(senderID);
			// Whether the event is this user's own is passed along to addEvent.
			currentSlide.addEvent(se, createdByMe);
			if(createdByMe)
				pendingEvents.decrementAndGet();
			if (svc.canvasIsInitialized) {
				svc.updateScreen(false);
			}
		}
	}
	
	public void onReceiveUndoEvent(String slideIdEdited, String senderId) {
		boolean onCurrentSlide = currentSlide.getId().equals(slideIdEdited);
		Utils.print("in slide being viewed = " + onCurrentSlide);
		if (onCurrentSlide) { 
			boolean createdByMe = gv.userId.equals(senderId);
			Utils.print("createdByMe: " + createdByMe);
			// The sender id is passed, and it lets the slide choose which event to undo.
			currentSlide.undoEvent(senderId);
			if (createdByMe) {
				pendingEvents.decrementAndGet();
			}
			svc.updateScreen(false);
		}
	}
	
	public void onReceiveRedoEvent(SketchEvent eventToBeRedoneReceived, String senderId) {
		boolean onCurrentSlide = currentSlide.getId().equals(eventToBeRedoneReceived.slideId);
		Utils.print("in slide being viewed = " + onCurrentSlide);
		if (onCurrentSlide) {
			boolean createdByMe = gv.userId.equals(senderId);
			// The received copy of the event is applied together with the sender id; the pending
			// count drops only for this user's own redo.
			currentSlide.redoEvent(eventToBeRedoneReceived, senderId);
			if (createdByMe) {
				pendingEvents.decrementAndGet();
			}
			if (svc.canvasIsInitialized) {
				svc.updateScreen(false);
			}
		}
	}


	public void onReceiveDeleteSlideEvent(String slideIdToBeDeleted) {
		boolean onCurrentSlide = currentSlide.getId().equals(slideIdToBeDeleted);
		// If the slide being viewed was deleted, it is removed from the file and a dialog offers a
		// return to the slide list. Otherwise only the numbering may have shifted, so the label is
		// refreshed.
		if (onCurrentSlide) {
			this.dialog = new WeCollabrifyAlertDialog(this);
			this.dialog.setTitle("Oops!");
			this.dialog.setMessage("Someone deleted this slide! Press OK to return to the slide list.");
			this.dialog.setPositiveButton("Ok", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(aContext, SlideListActivity.class);
					i.putExtra("id", fileMeta.getId());
					i.putExtra("joiningSession", false);
					i.putExtra("creatingSession", false);
					i.putExtra("collaborating", false);
					i.putExtra("slidePosition", gv.currentSketchFile.getSlideOrder(currentSlide.getId()));
					startActivity(i);
					finish();
					overridePendingTransition(R.anim.wecollabrify_slide_in_left, R.anim.wecollabrify_slide_out_right);
					dialog.dismiss();
				}
			});
			// The slide is deleted before the dialog is shown; the OK handler runs later and
			// starts the slide list.
			this.gv.currentSketchFile.deleteSlide(slideIdToBeDeleted);
			dialog.show();
		} else {
			updateSlidePositionTV();
		}
	}
	
	public void updateSlidePositionTV() {
		// getSlideOrder is zero-based, hence the +1. For example, order 0 in a file of 3 slides
		// shows "Slide 1 of 3".
		this.slidePositionTV.setText("Slide " + (gv.currentSketchFile.getSlideOrder(currentSlide.getId()) + 1) + " of " + gv.currentSketchFile.getNumSlides());
		updateNextAndPreviousSlideButtons();
	}
	
	@Override
	public void onReceiveEventOverride(long orderId, int submissionRegistrationId, String type, byte[] data, boolean joiningSession) {	
		// Each received byte array is parsed as a transport packet and dispatched on its type.
		// Drawing and clear types become SketchEvents. Slide-list changes only refresh the label.
		// Delete, undo and redo parse their own payload type. Data that fails to parse is printed
		// and dropped.
		Utils.print("Received event with orderId %d", orderId);
		try {
			  WeSketchProtocolBuffer.WeSketchEventTransport_PB event = WeSketchProtocolBuffer.WeSketchEventTransport_PB.parseFrom(data);
			  String senderID = event.getUserID();
			  String sketchbookID = fileMeta.getId();
			  switch (event.getEventType()) {
			  case DRAW_PATH:
			  case CLEAR:
			  case DRAW_ELLIPSE:
			  case DRAW_RECT:
			  case DRAW_IMAGE:
			  case DRAW_TEXT:
			  case MOVE_SELECTION:
				  SketchEvent se = SketchEvent.toSketchEvent(event, sketchbookID, gv);
				  onReceiveNewEvent(se, senderID);
				  break;
			  case MOVE_SLIDE:
			  case ADD_SLIDE:
			  case DUPLICATE_SLIDE:
				  updateSlidePositionTV();
				  break;
			  case DELETE_SLIDE:
				  WeSketchProtocolBuffer.EditSlide_PB deleteSlide = WeSketchProtocolBuffer.EditSlide_PB.parseFrom(event.getPayload());
				  onReceiveDeleteSlideEvent(deleteSlide.getSlideIDEdited());
				  break;
			  case UNDO_EVENT:
				  String slideIDToBeUndone = WeSketchProtocolBuffer.WeSketchBaseEvent_PB.parseFrom(event.getPayload()).getSlideID();
				  onReceiveUndoEvent(slideIDToBeUndone, senderID);
				  break;
			  case REDO_EVENT:
				  WeSketchProtocolBuffer.RedoEvent_PB redoEvent = WeSketchProtocolBuffer.RedoEvent_PB.parseFrom(event.getPayload());
				  // The second parse unwraps the transport packet that getRedoPB nested inside the
				  // RedoEvent_PB.
				  WeSketchProtocolBuffer.WeSketchEventTransport_PB redoEventTransport = WeSketchProtocolBuffer.WeSketchEventTransport_PB.parseFrom(redoEvent.getPayload());
				  onReceiveRedoEvent(SketchEvent.toSketchEvent(redoEventTransport, sketchbookID, gv), senderID);
				  break;
			  default:
				  break;
			  }
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
	}
	
	public void sendEvent(byte[] eventData) {
		// The count rises only when the broadcast reports success, so a failed send doesn't block
		// undo and redo waiting for an echo.
		boolean success = broadcastEvent(eventData, "");
		if (success)
			pendingEvents.incrementAndGet();
	}
	
	@Override
	public void onJoinedSessionInitializationComplete() {
		
	}
	
	@Override
	public void onJoinedSessionBaseFileLoaded() {
		//do nothing
	}
	
	@Override
	public CollabrifyListener getDBHandler() {
		// A new handler is created on every call, bound to this file's id.
		return new WeSketchCollabrifyDBHandler(aContext, gv, fileMeta.getId());
	}
	
	@Override
	public void onSessionCreatedOverride(CollabrifySession session) {
		// In a session the last slide has no next arrow.
		updateNextAndPreviousSlideButtons();
	}
}
