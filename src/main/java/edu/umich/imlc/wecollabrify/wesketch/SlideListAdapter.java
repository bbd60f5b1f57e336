/*
 * Feeds a list view with the slides of the sketch file held in Globals, asking it for the count
 * and ids on every call so rows always follow the file's current order. getView fills a new or
 * recycled row, and its arrows route through moveSlide, which either sends an event through the
 * activity or reorders the file and refreshes. loadThumbnail is also used by the slide show, which
 * decodes at a different sample size.
 */
package edu.umich.imlc.wecollabrify.wesketch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.EditSlide_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.WeSketchEventTransport_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.WeSketchEventType_PB;
import edu.umich.imlc.wecollabrify.R;
import edu.umich.imlc.wecollabrify.minilauncher.Globals;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * One row per slide of gv.currentSketchFile: its thumbnail and number. The slide being moved also
 * shows up and down arrows; offline they move it at once, in a session they broadcast MOVE_SLIDE.
 */
public class SlideListAdapter extends BaseAdapter {

	/**
	 * Thumbnails are 1600 px square; a quarter of that is plenty for a list row.
	 */
	private static final int ROW_SAMPLE_SIZE = 4;

	private Context context;
	private Globals gv;
	private SlideListActivity activity;
	/**
	 * Kept by id, since the slide's position changes as it moves.
	 */
	private String movingSlideId = null;

	public SlideListAdapter(Context context_, Globals gv_, SlideListActivity activity_) {
		context = context_;
		gv = gv_;
		activity = activity_;
	}

	/**
	 * The position is turned into an id at once, so the arrows stay with that slide after it
	 * moves.
	 */
	public void setMovingSlide(int position) {
		setMovingSlide(gv.currentSketchFile.getSlideId(position));
	}

	/**
	 * A null id matches no row, so no arrows are shown.
	 */
	public void setMovingSlide(String slideId) {
		movingSlideId = slideId;
	}

	@Override
	public int getCount() {
		return gv.currentSketchFile.getNumSlides();
	}

	@Override
	public Object getItem(int position) {
		return gv.currentSketchFile.getSlideId(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(context).inflate(R.layout.wesketch_slide_list_item, parent, false);
		}
		// The arrow listeners capture this id rather than the position, since a move or row
		// recycling changes which slide sits at a position.
		final String slideId = gv.currentSketchFile.getSlideId(position);

		ImageView slideImage = (ImageView) row.findViewById(R.id.wesketch_slide_list_item_slide_imageview);
		slideImage.setImageBitmap(loadThumbnail(context, slideId, ROW_SAMPLE_SIZE));

		TextView slideNumber = (TextView) row.findViewById(R.id.wesketch_slide_list_item_slide_number_textview);
		// Positions start at 0, so position 0 is labelled "Slide 1".
		slideNumber.setText("Slide " + (position + 1));

		// Visibility is set on every bind because a recycled row may have shown arrows for another
		// slide.
		int arrowVisibility = slideId.equals(movingSlideId) ? View.VISIBLE : View.GONE;
		ImageView upArrow = (ImageView) row.findViewById(R.id.wesketch_slide_list_item_slide_up_imageview);
		ImageView downArrow = (ImageView) row.findViewById(R.id.wesketch_slide_list_item_slide_down_imageview);
		upArrow.setVisibility(arrowVisibility);
		downArrow.setVisibility(arrowVisibility);
		upArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveSlide(slideId, false);
			}
		});
		downArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveSlide(slideId, true);
			}
		});
		return row;
	}

	private void moveSlide(String slideId, boolean isMovingDown) {
		// In a session nothing is reordered here; only the MOVE_SLIDE event is sent, carrying the
		// slide id, the direction (false means up) and this user's id.
		if (activity.inSession()) {
			EditSlide_PB.Builder editSlidePB = EditSlide_PB.newBuilder();
			editSlidePB.setSlideIDEdited(slideId);
			editSlidePB.setIsMovingDown(isMovingDown);

			WeSketchEventTransport_PB.Builder builder = WeSketchEventTransport_PB.newBuilder();
			builder.setEventType(WeSketchEventType_PB.MOVE_SLIDE);
			builder.setPayload(editSlidePB.build().toByteString());
			builder.setUserID(gv.userId);
			activity.broadcastEvent(builder.build().toByteArray(), "");
		} else {
			// The file is reordered at once, and notifyDataSetChanged rebinds the rows so numbers
			// and arrows follow the new order.
			gv.currentSketchFile.moveSlide(slideId, isMovingDown);
			notifyDataSetChanged();
		}
	}

	/**
	 * Decodes the slide's thumbnail file at 1/sampleSize of its size; null when the slide has no
	 * thumbnail yet.
	 */
	static Bitmap loadThumbnail(Context context, String slideId, int sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With a 1600 px thumbnail, a sample size of 4 decodes a 400 px bitmap and 2 decodes an
		// 800 px one.
		options.inSampleSize = sampleSize;
		try {
			// Thumbnails live in the app's private files under the slide id plus "thumbnail"; a
			// missing one throws FileNotFoundException, an IOException, so the result is null.
			FileInputStream fis = context.openFileInput(slideId + "thumbnail");
			Bitmap thumbnail = BitmapFactory.decodeStream(fis, null, options);
			fis.close();
			return thumbnail;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
