package edu.umich.imlc.wecollabrify.wesketch;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import edu.umich.imlc.collabrify.client.CollabrifyListener;
import edu.umich.imlc.collabrify.client.CollabrifySession;
import edu.umich.imlc.wecollabrify.R;
import edu.umich.imlc.wecollabrify.minilauncher.MyDeskAppActivity;
import edu.umich.imlc.wecollabrify.minilauncher.MyDeskFileTypes;

/**
 * Shows the slides of gv.currentSketchFile one at a time, from their thumbnails. A tap on the slide
 * shows the next one; play advances by itself at the chosen speed, going round from the last
 * slide to the first.
 */
public class SlideShowActivity extends MyDeskAppActivity {

	/**
	 * Half of the 1600 px thumbnail is enough for a screen.
	 */
	private static final int SLIDE_SAMPLE_SIZE = 2;

	private enum Speed {
		SLOW(5000, R.string.slow, R.drawable.wesketch_ic_menu_slowtortoise),
		MEDIUM(3000, R.string.medium, R.drawable.wesketch_ic_menu_mediumhare),
		FAST(1000, R.string.fast, R.drawable.wesketch_ic_menu_fastcheetah);

		private int delayMs;
		private int nameId;
		private int resourceId;

		private Speed(int newDelayMs, int newNameId, int newResourceId) {
			delayMs = newDelayMs;
			nameId = newNameId;
			resourceId = newResourceId;
		}

		public Speed next() {
			// Cycles SLOW, MEDIUM, FAST and back to SLOW. The modulo wraps FAST's ordinal 2 round
			// to 0.
			return values()[(ordinal() + 1) % values().length];
		}
	}

	private ImageView slideIV;
	private Button playButton;
	private Button speedButton;
	private int slidePosition = 0;
	private boolean playing = false;
	private Speed speed = Speed.MEDIUM;
	/**
	 * Created with the activity on the main thread, so advance runs there and may touch views.
	 */
	private Handler handler = new Handler();
	private Runnable advance = new Runnable() {
		@Override
		public void run() {
			showNextSlide();
			// Reposts itself with the speed read now. A new speed therefore takes effect only
			// after the delay already waiting.
			handler.postDelayed(this, speed.delayMs);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		slideIV = (ImageView) findViewById(R.id.wesketch_activity_slideshow_ssvc);
		slideIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNextSlide();
			}
		});

		playButton = (Button) findViewById(R.id.wesketch_activity_slideshow_play_button);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPlaying(!playing);
			}
		});

		speedButton = (Button) findViewById(R.id.wesketch_activity_slideshow_speed_button);
		speedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				speed = speed.next();
				updateSpeedButton();
			}
		});

		updateSpeedButton();
		showSlide();
	}

	private void showSlide() {
		int numSlides = gv.currentSketchFile.getNumSlides();
		// With no slides the image is cleared and slidePosition is left as it is.
		if (numSlides == 0) {
			slideIV.setImageBitmap(null);
			return;
		}
		// Clamped because slides may be removed while shown, e.g. position 5 with 3 slides shows
		// index 2.
		slidePosition = Math.min(slidePosition, numSlides - 1);
		String slideId = gv.currentSketchFile.getSlideId(slidePosition);
		slideIV.setImageBitmap(SlideListAdapter.loadThumbnail(this, slideId, SLIDE_SAMPLE_SIZE));
	}

	public void showNextSlide() {
		int numSlides = gv.currentSketchFile.getNumSlides();
		// Wraps from the last slide to the first: with 3 slides, position 2 goes to 0. The zero
		// check avoids a division by zero.
		slidePosition = numSlides == 0 ? 0 : (slidePosition + 1) % numSlides;
		showSlide();
	}

	private void setPlaying(boolean play) {
		playing = play;
		// Any pending advance is removed first, so toggling never leaves two advances running.
		handler.removeCallbacks(advance);
		if (playing) {
			handler.postDelayed(advance, speed.delayMs);
		}
		playButton.setText(playing ? "Pause" : getString(R.string.play));
	}

	private void updateSpeedButton() {
		speedButton.setText(speed.nameId);
		speedButton.setCompoundDrawablesWithIntrinsicBounds(0, speed.resourceId, 0, 0);
	}

	/**
	 * Back goes to the slide list, which finished itself when the show started.
	 */
	@Override
	public void onBackPressed() {
		// Stops the timer before leaving, so no advance is left pending.
		setPlaying(false);
		Intent i = new Intent(aContext, SlideListActivity.class);
		i.putExtra("id", fileMeta.getId());
		// The slide list opens at the slide shown last.
		i.putExtra("slidePosition", slidePosition);
		startActivity(i);
		finish();
		// Called right after startActivity and finish so that the transition applies to this
		// change.
		overridePendingTransition(R.anim.wecollabrify_slide_in_left, R.anim.wecollabrify_slide_out_right);
	}

	@Override
	protected void onDestroy() {
		// Removes the pending advance, which would otherwise run after the activity is gone.
		handler.removeCallbacks(advance);
		super.onDestroy();
	}

	/**
	 * The database handler has already applied the event; slides drawn by others get new
	 * thumbnails, and the slide shown is read again.
	 */
	@Override
	public void onReceiveEventOverride(long orderId, int submissionRegistrationId, String type, byte[] data, boolean joiningSession) {
		// Events marked joiningSession change nothing on screen.
		if (joiningSession) { return; }
		gv.currentSketchFile.updateDirtyThumbnails();
		showSlide();
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.wesketch_activity_slideshow;
	}

	@Override
	public int getAppColor() {
		return MyDeskFileTypes.WeSketch.getAppThemeColor(this);
	}

	@Override
	public CollabrifyListener getDBHandler() {
		// A new handler on every call, bound to this file's id.
		return new WeSketchCollabrifyDBHandler(aContext, gv, fileMeta.getId());
	}

	@Override
	public void onSessionCreatedOverride(CollabrifySession session) {
		//do nothing
	}

	/**
	 * Sessions are joined from the launcher into the slide list, never into the show.
	 */
	@Override
	public void onJoinedSessionBaseFileLoaded() {
		//do nothing
	}

	@Override
	public void onJoinedSessionInitializationComplete() {
		//do nothing
	}
}
