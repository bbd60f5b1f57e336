/*
 * Describes a picture placed on a slide as a sketch event that refers to its image by imageId, the
 * name of a file in the app's private storage. draw reads and decodes that file on every call and
 * scales the whole picture into boundingRect, save persists the event through Globals.myDB(), and
 * newInstance copies it to another slide with the same image id.
 */
package edu.umich.imlc.wecollabrify.wesketch.events;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.WeSketchEventTransport_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.WeSketchEventType_PB;
import edu.umich.imlc.wecollabrify.minilauncher.Globals;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class EventDrawImage extends SketchEvent {

	public final static String type = "AddImage";
	public Rect bounds;
	/**
	 * Name passed to Context.openFileInput, so the image file must sit in this app's files
	 * directory.
	 */
	public String imageId;
	
	// for google protobufs
	private static final WeSketchEventType_PB event_type = WeSketchEventType_PB.DRAW_IMAGE;
	
	private Globals gv;
	
	public EventDrawImage(int eventPointer_, String slideId_, String sketchbookId_, String imageId_, String userId_, Globals gv_) {
		eventPointer = eventPointer_;
		slideId = slideId_;
		sketchbookId = sketchbookId_;
		imageId = imageId_;
		userId = userId_;
		gv = gv_;
	}
	
	@Override
	public SketchEvent newInstance(String newSlideId) {
		return new EventDrawImage(eventPointer, newSlideId, sketchbookId, imageId, userId, gv);
	}

	@Override
	public void draw(Bitmap bmp, Canvas canvas, Paint brush, Bitmap spareBitmap, Context context) {

		try {
			// A missing file lands in the FileNotFoundException handler, which prints the trace
			// and draws nothing.
			FileInputStream fis = context.openFileInput(imageId);
			Bitmap imageBitmap;
			try {
				imageBitmap = BitmapFactory.decodeStream(fis);
			} finally {
				// Closing in finally releases the stream even when decoding throws.
				fis.close();
			}

			// The whole image is stretched into boundingRect, as ImageBuilder shows it.
			brush.reset();
			canvas.drawBitmap(imageBitmap, new Rect(0, 0, imageBitmap.getWidth(), imageBitmap.getHeight()), boundingRect, brush);

			// The decoded bitmap serves only this one draw call, so its pixel memory is released
			// at once.
			imageBitmap.recycle();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void save() {
		gv.myDB().updateEventDrawImage(sketchbookId, this);
		gv.myDB().updateNumSlideEvents(sketchbookId, slideId, eventPointer);
	}

	@Override
	public WeSketchEventType_PB getEventType() {
		return event_type;
	}

	@Override
	public WeSketchEventTransport_PB toProtoEventPacket() {
		return null;
	}
}
