/*
 * Places, sizes, moves, turns and edits one text item before committing it as a text event.
 * addText puts the item on screen near the visible top-left corner and creates a Mover, Resizer
 * and Rotater from its position and centre. Touches are then routed to one of them by the
 * activity's size-and-movement mode, and each change rebuilds the layout and bounds through
 * updateTextRect. A short tap opens a dialog to edit the text. draw paints a dashed outline and
 * the wrapped text, and build records the event, hides the item, and sends or saves it.
 */
package edu.umich.imlc.wecollabrify.wesketch.events.builders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import edu.umich.imlc.wecollabrify.R;
import edu.umich.imlc.wecollabrify.minilauncher.Globals;
import edu.umich.imlc.wecollabrify.minilauncher.Utils;
import edu.umich.imlc.wecollabrify.minilauncher.WeCollabrifyAlertDialog;
import edu.umich.imlc.wecollabrify.wesketch.EditSlideActivity;
import edu.umich.imlc.wecollabrify.wesketch.Slide;
import edu.umich.imlc.wecollabrify.wesketch.events.EventDrawText;
import edu.umich.imlc.wecollabrify.wesketch.events.SketchEvent;
import edu.umich.imlc.wecollabrify.wesketch.toolbars.buttons.SizeAndMovementModeButtonController;

import java.util.ArrayList;

/**
 * This class manages an event builder of type text.
 * It provides the functionality to store and manipulate a text event's
 * text, size, and position.
 */
public class TextBuilder extends SketchEventBuilder{
	
	private final int INIT_SIZE = 60;

	/**
	 * True only between addText and clear. While it is false, draw paints nothing and touches only
	 * record touchDown.
	 */
	private boolean textOnScreen;
	private String text;
	private int size;
	/**
	 * Degrees, truncated from the Rotater's angle.
	 */
	private int rotation;
	
	/**
	 * Text area plus 5 units of padding on each side, in slide coordinates.
	 */
	private Rect textBounds;
	/**
	 * Centre of textBounds and the pivot for rotation.
	 */
	private PointF anchor;
	private StaticLayout layout;
	
	private Mover mover;
	private Resizer resizer;
	private Rotater rotater;
	
	private PointF location;
	
	public Paint brush;
	private DashPathEffect dashPath;
	
	private InputMethodManager imm;
	
	public TextBuilder(Globals gv_, EditSlideActivity esa_) {
		super(gv_, esa_);
		
		textOnScreen = false;
		text = "Tap to rename";
		size = INIT_SIZE;
		rotation = 0;

		textBounds = new Rect();
		anchor = new PointF();

		brush = new Paint();
        dashPath = new DashPathEffect(new float[]{5, 5}, 1);
        
        boundingRect.set(Slide.VIRTUAL_CANVAS_WIDTH,Slide.VIRTUAL_CANVAS_HEIGHT,0,0);
        
        location = new PointF();
        
        imm = (InputMethodManager) aContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		
	}	
	
	
	public void draw(Canvas c, Bitmap copyOfOnScreenBitmap, int translateX,
			int translateY) {
		
		if(textOnScreen){
			// The outline and the text turn about the text's centre, as EventDrawText draws them.
			c.rotate(rotation, anchor.x, anchor.y);
			initBrushForDashedRect();
			c.drawRect(textBounds, brush);

			// Resets the brush, which drops the dash effect, so the text is drawn filled in the
			// current colour.
			initBrushForText();
			// Undoes the caller's translation to slide coordinates, so the text is placed in canvas
			// coordinates below.
			c.translate(translateX, translateY);
			
			c.save();
			// location is in slide coordinates; subtracting the screen location gives canvas
			// coordinates.
			c.translate(location.x - esa.getScreenLocation().x, location.y - esa.getScreenLocation().y);
			layout.draw(c);
			c.restore();
				
		}
	}

	public void touchDown(PointF point) {
		if(textOnScreen){
			switch(esa.sizeAndMovementMode){
			case RESIZE:
				resizer.onTouchDown(point);
				break;
			case MOVE:
				mover.onTouchDown(point);
				break;
			case ROTATE:
				// A new text or size since addText has moved the centre the text turns about.
				rotater.updatePivot(anchor.x, anchor.y);
				rotater.onTouchDown(point);
				break;
			}
		}
		// Recorded in every case so touchUp can tell a tap from a drag.
		touchDown.set(point);
	}

	public void touchMove(ArrayList<PointF> touchHistory) {
		if(textOnScreen){
			
			switch(esa.sizeAndMovementMode){
			case RESIZE:
				resizer.onTouchMove(touchHistory);
				// For example, a step of +10 on x and +5 on y makes 15, which adds 3 to a size of
				// 60 for 63. A total of +4 adds 0.8 and is truncated away, while -4 takes 60 to
				// 59. Size never drops below 0.
				double movement = (resizer.getChangeInX()+resizer.getChangeInY());
				size = (int) Math.max(0, size + (movement/5));
				Utils.print("size after: %d", size);
				updateTextRect();
				break;
			case MOVE:
				mover.onTouchMove(touchHistory);
				location.set(mover.getLocation());
				// Keeps the Resizer's away/toward test relative to the moved text.
				resizer.updateLocation(location.x, location.y);
				updateTextRect();
				// Runs after updateTextRect, so the pivot is the new centre.
				rotater.updatePivot(anchor.x, anchor.y);
				break;
			case ROTATE:
				rotater.onTouchMove(touchHistory);
				// The bounds and the repainted area do not depend on the rotation, so they stay.
				rotation = (int) rotater.getRotation();
				break;
			}
		}
	}

	public void touchUp(PointF point) {
		// For example, down at (0,0) and up at (6,8) is a distance of 10, which counts as a drag,
		// not a tap. A short touch opens the editor in any mode.
		if(distTravelled(touchDown, new PointF(point.x, point.y)) < 10 && textOnScreen){
			promptEditText();
			this.updateTextRect();

		}
		
	}

	public boolean clear() {
		// True only when the text was showing and has now been hidden.
		boolean clearNeeded = false;
		if(textOnScreen){
			clearNeeded = true;
			textOnScreen = false;
		}
		
		return clearNeeded;
	}

	public SketchEvent build() {
		
		// location is copied so later moves do not change the event. The event is built before
		// clear, which only hides the preview.
		EventDrawText edt = new EventDrawText(text,new PointF(location.x, location.y),size,esa.currentColor,
				rotation, -1, esa.getCurrentSlide().getId(), esa.fileMeta.getId(), gv.userId, gv);
		
		clear();
		
		if (esa.inSession()) {
			esa.sendEvent(edt.toProtoEventPacket().toByteArray());
		} else {
			// normal save and make events
			esa.getCurrentSlide().addEvent(edt, true);
			edt.save();
			esa.updateScreen(false);
		}
		
		return edt;
	}
	
	public void addText(){
		// Places the text 50 units in from the visible top-left corner, in slide coordinates.
		location.set(esa.getScreenLocation().x + 50,esa.getScreenLocation().y + 50);
		textOnScreen = true;
		rotation = 0;
		// Inverted so the first union in updateTextRect replaces it. After that, boundingRect
		// accumulates every area the text covers until the next addText.
		boundingRect.set(Slide.VIRTUAL_CANVAS_WIDTH,Slide.VIRTUAL_CANVAS_HEIGHT,0,0);
		updateTextRect();
		mover = new Mover(location.x, location.y);
		resizer = new Resizer(location.x, location.y);
		// Built after updateTextRect, which sets anchor.
		rotater = new Rotater(anchor.x, anchor.y);
	}
	
	/**
	 * Rebuilds the text layout and recomputes the padded text bounds,
	 * their center anchor and the overall bounding rectangle.
	 */
	public void updateTextRect(){
		int padding = 5;
		initBrushForText();
		// The wrap width is the distance from location to the canvas's right edge, so the text
		// wraps there.
		layout = new StaticLayout(text, new TextPaint(brush),(int)(Slide.VIRTUAL_CANVAS_WIDTH - location.x), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
		// Narrows to the measured single-line width when the text is shorter than the wrap width.
		int width = Math.min(layout.getWidth(),getTextWidth());
		int height = layout.getHeight();
		textBounds.set((int) (location.x - padding), (int) (location.y - padding),
				(int) (location.x + width + padding), (int) (location.y + height + padding));
		anchor.set(textBounds.exactCenterX(),textBounds.exactCenterY());
		// The turned text reaches at most half the diagonal (and the outline's width) from the
		// centre, so the repainted area covers it at any rotation.
		int reach = (int) Math.ceil(Math.hypot(textBounds.width(), textBounds.height()) / 2) + 2;
		// For example, location (50,50) with width 200 and height 70 gives textBounds
		// (45,45,255,125) and anchor (150,85). Half the diagonal of 210×80 is 112.4, so reach is
		// 113+2=115, and the union adds (35,-30,265,200).
		boundingRect.union((int) anchor.x - reach, (int) anchor.y - reach, (int) anchor.x + reach, (int) anchor.y + reach);
	}
	
	public void promptEditText(){
		 WeCollabrifyAlertDialog dialog = new WeCollabrifyAlertDialog(aContext);
	        dialog.setTitle("Edit Text");
	        dialog.setContent(R.layout.wesketch_editslide_dialog_edit_text);
	        final EditText textBox = ((EditText) dialog.getContentView().findViewById(R.id.editTextET));
	        textBox.setText(text);
	        textBox.setSelectAllOnFocus(true);
	        dialog.setPositiveButton("Save", new View.OnClickListener() {
	            public void onClick(View v) {
	                // An empty entry shows a toast and leaves the dialog open with the old text.
	                if (textBox.getText().length() == 0) {
	                	Utils.showToast("Must provide nonempty name!", esa, Toast.LENGTH_LONG);
	                } else {
	                	text = textBox.getText().toString();
	                	// Rebuilt before repainting, so the preview uses the new text's layout and
	                	// bounds.
	                	updateTextRect();
	                	esa.drawBuildEventToScreen();
	                	dialog.dismiss();
	                }
	            }
	        });
	        
	        dialog.setNeutralButton("Cancel", new View.OnClickListener() {
	            public void onClick(View v) {
	                dialog.dismiss();
	            	}
	        	});
	        dialog.show();
	}
	
	
	public double distTravelled(PointF a, PointF b){
		double dist = 0;
		
		double deltaX = a.x - b.x;
		double deltaY = a.y - b.y;
		
		dist = Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));

		return dist; 
	}
	
	public int getTextWidth(){
		Rect bounds = new Rect();
		// Measures the text on one line with the current brush, so the size must already be set on
		// brush, as updateTextRect does.
		brush.getTextBounds(text, 0, text.length(), bounds);
		int padding = 0;
		return bounds.width()+padding;
	}
	
	public void initBrushForText(){
        // brush is shared with the dashed outline, so each use resets it first.
        brush.reset();
        brush.setColor(esa.currentColor);
        brush.setDither(true);
        brush.setAntiAlias(true);
        brush.setTextSize(size);
        brush.setTextAlign(Paint.Align.LEFT);
	}
	   
	public void initBrushForDashedRect(){
        brush.reset();
        brush.setStrokeWidth(2);
        brush.setColor(Color.BLACK);
        brush.setStyle(Paint.Style.STROKE);
        // Dashes are 5 on and 5 off, with a phase of 1.
        brush.setPathEffect(dashPath);
	}

}
