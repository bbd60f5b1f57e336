/*
 * Shows the slides of the current sketch file as a scrolling list and lets the user open, add,
 * delete, duplicate or move a slide, or start a slideshow. Every edit takes one of two paths:
 * inside a collaboration session the click handler only broadcasts a protocol buffer event, and
 * the list is refreshed later when that event arrives in onReceiveEventOverride; outside a session
 * the handler changes gv.currentSketchFile directly and refreshes the adapter itself. The adapter
 * reads its slides from gv.currentSketchFile, so the file and the list view share that state.
 * onCreate must run first, because it assigns adapter and slideLV, which every later callback
 * uses.
 */
package edu.umich.imlc.wecollabrify.wesketch;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ListView;

import com.google.protobuf.InvalidProtocolBufferException;

import edu.umich.imlc.collabrify.client.CollabrifyListener;
import edu.umich.imlc.collabrify.client.CollabrifySession;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.EditSlide_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.WeSketchEventTransport_PB;
import edu.umich.imlc.mydesk.app.wesketch.WeSketchProtocolBuffer.WeSketchEventType_PB;
import edu.umich.imlc.wecollabrify.R;
import edu.umich.imlc.wecollabrify.minilauncher.Fonts;
import edu.umich.imlc.wecollabrify.minilauncher.Globals;
import edu.umich.imlc.wecollabrify.minilauncher.MyDeskAppActivity;
import edu.umich.imlc.wecollabrify.minilauncher.MyDeskFileTypes;
import edu.umich.imlc.wecollabrify.minilauncher.MyDeskOptionsDialog;
import edu.umich.imlc.wecollabrify.minilauncher.WeCollabrifyAlertDialog;
import edu.umich.imlc.wecollabrify.minilauncher.WeCollabrifyButtonBackground;

import java.util.UUID;

public class SlideListActivity extends MyDeskAppActivity
{
	private SlideListAdapter adapter;
	/**
	 * Kept as a field so the anonymous listeners and the adapter can get the activity as a Context
	 * without writing SlideListActivity.this.
	 */
	private Context context = this;
	private Button refreshButton;
	private ListView slideLV;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle extras = new Bundle();

		// After a recreation the saved state is used instead of the launching intent, so the
		// slidePosition saved in onSaveInstanceState is read back below.
		if (savedInstanceState == null)
		{
			extras = getIntent().getExtras();
		}
		else
	    {
	      extras = savedInstanceState;
	    }

		// A new WeSketchFile is built only when the launch is flagged firstTime; otherwise the
		// existing gv.currentSketchFile is reused, so it must already be set.
		if (extras.getBoolean("firstTime", false))
		{
			gv.currentSketchFile = new WeSketchFile(fileMeta.getId(), fileMeta.getName(), gv, getApplicationContext());
		}
		gv.currentSketchFile.updateDirtyThumbnails(); // Gets the latest state of slides

		refreshButton = (Button)findViewById(R.id.wesketch_activity_slidelist_refreshlist_button);
		WeCollabrifyButtonBackground refreshBackground = new WeCollabrifyButtonBackground(aContext, aContext.getResources().getColor(R.color.wecollabrify_dialog_neutral_button_background), true);
		refreshBackground.setBorderColor(Color.BLACK);
		refreshButton.setTypeface(Fonts.ChalkboardSE(context), Typeface.BOLD);
		// The refresh button shows only while in a session. onSessionCreatedOverride and
		// onJoinedSessionInitializationComplete reveal it once a session starts.
		setRefreshButtonVisibility(inSession() ? View.VISIBLE : View.GONE);
		refreshButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				gv.currentSketchFile.updateDirtyThumbnails();
				adapter.notifyDataSetChanged();
			}
		});

		Button addButton = (Button)findViewById(R.id.wesketch_activity_slidelist_addslide_button);
		WeCollabrifyButtonBackground addBackground = new WeCollabrifyButtonBackground(aContext, aContext.getResources().getColor(R.color.wecollabrify_dialog_positive_button_background), true);
		addBackground.setBorderColor(Color.BLACK);
		addButton.setTypeface(Fonts.ChalkboardSE(context), Typeface.BOLD);
		addButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// New slide ids are the file id followed by a random UUID string, so ids from
				// different users in one session should not clash.
				String newSlideId = fileMeta.getId() + UUID.randomUUID().toString();
				// In a session the slide is not added here; every participant, the sender
				// included, updates its list when the ADD_SLIDE event is received.
				if (inSession())
				{
					WeSketchProtocolBuffer.EditSlide_PB.Builder editSlidePB = WeSketchProtocolBuffer.EditSlide_PB.newBuilder();
					editSlidePB.setSlideIDCreated(newSlideId);

					WeSketchEventTransport_PB.Builder builder = WeSketchEventTransport_PB.newBuilder();
					builder.setEventType(WeSketchEventType_PB.ADD_SLIDE);
					builder.setPayload(editSlidePB.build().toByteString());
					builder.setUserID(gv.userId);
					broadcastEvent(builder.build().toByteArray(), ""); // Notify everyone
				}
				else
				{
					gv.currentSketchFile.addBlankSlide(newSlideId);
					adapter.notifyDataSetChanged();
					// Scrolls to the new slide at the end of the list; with 5 slides this selects
					// position 4.
					slideLV.setSelection(gv.currentSketchFile.getNumSlides() - 1);
				}
			}
		});

		Button slideShowButton = (Button)findViewById(R.id.wesketch_activity_slidelist_slideshow_button);
		WeCollabrifyButtonBackground slideshowBackground = new WeCollabrifyButtonBackground(aContext, aContext.getResources().getColor(R.color.wecollabrify_dialog_negative_button_background), true);
		slideshowBackground.setBorderColor(Color.BLACK);
		slideShowButton.setTypeface(Fonts.ChalkboardSE(context), Typeface.BOLD);
		slideShowButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Slide bitmaps are released before the slideshow opens. This activity then
				// finishes, so it is not left on the back stack.
				Slide.recycleBitmaps();
				Intent intent = new Intent(getBaseContext(), SlideShowActivity.class);
				intent.putExtra("id", fileMeta.getId());
				startActivity(intent);
				finish();
			}

		});

		// View.setBackground exists only from API 16; older devices fall back to
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= 16)
		{ // Jelly bean or later
			refreshButton.setBackground(refreshBackground.getDrawable());
			slideShowButton.setBackground(slideshowBackground.getDrawable());
			addButton.setBackground(addBackground.getDrawable());
		}
		else
		{
			refreshButton.setBackgroundDrawable(refreshBackground.getDrawable());
			slideShowButton.setBackgroundDrawable(slideshowBackground.getDrawable());
			addButton.setBackgroundDrawable(addBackground.getDrawable());
		}

		slideLV = (ListView)findViewById(R.id.wesketch_activity_slide_listview);
		adapter = new SlideListAdapter(context, gv, this);
		slideLV.setAdapter(adapter);
		// Restores the saved first visible slide and places it 3/8 of the screen height below the
		// top. On an 800 px screen that is 300 px.
		slideLV.setSelectionFromTop(extras.getInt("slidePosition", 0), Globals.screenHeight * 3 / 8);
		slideLV.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
			{
				// The editor is told which slide and which file to open. This activity finishes,
				// so leaving the editor needs a new launch of the list.
				Intent intent = new Intent(getBaseContext(), EditSlideActivity.class);
				intent.putExtra("slideId", gv.currentSketchFile.getSlideId(position));
				intent.putExtra("id", fileMeta.getId());
				startActivity(intent);
				overridePendingTransition(R.anim.wecollabrify_slide_in_right, R.anim.wecollabrify_slide_out_left);

				finish();
			}
		});
		slideLV.setOnItemLongClickListener(new OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id)
			{
				showSlideOptionsDialog(position,itemView);
				return true;
			}

		});
	}

	@Override
	protected void onRestart()
	{
		// Slides may have changed while another screen was showing, so the list is redrawn on
		// restart and again on resume.
		adapter.notifyDataSetChanged();
		super.onRestart();
	}

	@Override
	protected void onResume()
	{
		adapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// The first visible slide is saved under the same key that onCreate reads for its scroll
		// position.
		outState.putInt("slidePosition", slideLV.getFirstVisiblePosition());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Displays the options dialog when the user long clicks on a slide
	 * @param slidePosition the position of the slide that was long clicked
	 * @param view the view that was long clicked
	 */
	public void showSlideOptionsDialog(final int slidePosition, View view)
	{
		final MyDeskOptionsDialog mainDialog = new MyDeskOptionsDialog(aContext, MyDeskFileTypes.WeSketch.getAppThemeColor(aContext));
		// The title counts from 1. Long-pressing position 2 in a five-slide file shows "Slide
		// 3/5".
		mainDialog.setTitle("Slide " + (slidePosition + 1) + "/" + gv.currentSketchFile.getNumSlides());

		mainDialog.addButtonOption(getResources().getColor(R.color.wemap_lightblue), "Move", getResources().getColor(R.color.kwl_white), new OnClickListener(){

			@Override
			public void onClick(View v)
			{
				// Only marks the slide as being moved in the adapter and redraws; the move itself
				// is carried out through the adapter's rows.
				adapter.setMovingSlide(slidePosition);
				adapter.notifyDataSetChanged();
				mainDialog.dismiss();
			}

		});
		mainDialog.addButtonOption(getResources().getColor(R.color.wecollabrify_dialog_negative_button_background), "Delete", getResources().getColor(R.color.kwl_white), new OnClickListener(){

			@Override
			public void onClick(View v)
			{
				// The slide id is captured before the confirmation dialog, so the delete targets
				// that slide even if positions change while the dialog is open.
				final String slideIdToDelete = gv.currentSketchFile.getSlideId(slidePosition);
				final WeCollabrifyAlertDialog dialog = new WeCollabrifyAlertDialog(aContext);
				dialog.setTitle("Delete Slide");
				dialog.setMessage("Are you sure you want to delete this slide?");
				dialog.setPositiveButton("Yes", new OnClickListener(){
					@Override
					public void onClick(View v)
					{
						if (inSession())
						{
							EditSlide_PB.Builder editSlidePB = WeSketchProtocolBuffer.EditSlide_PB.newBuilder();
							editSlidePB.setSlideIDEdited(slideIdToDelete);

							WeSketchEventTransport_PB.Builder builder = WeSketchEventTransport_PB.newBuilder();
							builder.setEventType(WeSketchEventType_PB.DELETE_SLIDE);
							builder.setPayload(editSlidePB.build().toByteString());
							builder.setUserID(gv.userId);
							broadcastEvent(builder.build().toByteArray(), "");
						}
						else
						{
							gv.currentSketchFile.deleteSlide(slideIdToDelete);
							adapter.notifyDataSetChanged();
						}

						// Confirming closes both dialogs, while Cancel closes only the
						// confirmation and leaves the options dialog open.
						dialog.dismiss();
						mainDialog.dismiss();
					}

				});
				dialog.setNeutralButton("Cancel", new OnClickListener(){
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});
				dialog.show();
			}


		});

		mainDialog.addButtonOption(getResources().getColor(R.color.wecollabrify_dialog_positive_button_background), "Duplicate", getResources().getColor(R.color.kwl_white), new OnClickListener(){

			@Override
			public void onClick(View v)
			{
				String slideIdToBeDuplicated = gv.currentSketchFile.getSlideId(slidePosition);
				UUID uuid = UUID.randomUUID();
				// The copy gets a fresh id built the same way as a new slide's: file id plus a
				// random UUID.
				String slideIdOfDuplicatedSlide = fileMeta.getId() + uuid.toString();
				if (inSession())
				{
					EditSlide_PB.Builder editSlidePB = WeSketchProtocolBuffer.EditSlide_PB.newBuilder();
					// The edited field carries the source slide and the created field carries the
					// id the copy will take.
					editSlidePB.setSlideIDEdited(slideIdToBeDuplicated);
					editSlidePB.setSlideIDCreated(slideIdOfDuplicatedSlide);

					WeSketchEventTransport_PB.Builder builder = WeSketchEventTransport_PB.newBuilder();
					builder.setEventType(WeSketchEventType_PB.DUPLICATE_SLIDE);
					builder.setPayload(editSlidePB.build().toByteString());
					builder.setUserID(gv.userId);
					broadcastEvent(builder.build().toByteArray(), "");
				}
				else
				{
					gv.currentSketchFile.duplicateSlide(slideIdToBeDuplicated, slideIdOfDuplicatedSlide);
					adapter.notifyDataSetChanged();
					// The selection moves one row down from the first visible slide; this is not
					// necessarily the copy's position.
					slideLV.setSelection(slideLV.getFirstVisiblePosition() + 1);
				}

				mainDialog.dismiss();
			}

		});
		mainDialog.addButtonOption(getResources().getColor(R.color.wecollabrify_dialog_neutral_button_background), "Cancel", getResources().getColor(R.color.kwl_white), new OnClickListener(){

			@Override
			public void onClick(View v)
			{
				mainDialog.dismiss();
			}

		});
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Bitmaps are dropped only when leaving by the back button; the database handler is
		// dropped when the session is left.
		Slide.recycleBitmaps();
	}

	@Override
	public int getLayoutResourceId()
	{
		return R.layout.wesketch_activity_slidelist;
	}

	/**
	 * Sets the visibility of the refresh button
	 * @param visibility Can either be View.VISIBLE or View.GONE
	 */
	public void setRefreshButtonVisibility(final int visibility)
	{
		// Posted to the UI thread because session callbacks may call this from other threads. The
		// null check skips the change if the button has not been looked up yet.
		runOnUiThread(new Runnable(){

			@Override
			public void run()
			{
				if (refreshButton != null)
					refreshButton.setVisibility(visibility);
			}

		});
	}

	@Override
	public void onReceiveEventOverride(long orderId, int submissionRegistrationId, String type, final byte[] data, boolean joiningSession)
	{
		// Events replayed while joining are ignored here. onJoinedSessionInitializationComplete
		// refreshes the whole list once joining ends.
		if (joiningSession) { return; }
		// Parsing and list updates run on the UI thread because they touch the adapter and the
		// ListView.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					WeSketchEventTransport_PB event = WeSketchEventTransport_PB.parseFrom(data);
					String senderId = event.getUserID();
					switch (event.getEventType())
					{
						case ADD_SLIDE:
							gv.currentSketchFile.updateDirtyThumbnails();
							adapter.notifyDataSetChanged();
							// Only the user who added the slide scrolls to it, so other
							// participants keep their place.
							if (gv.userId.equals(senderId))
							{
								slideLV.setSelection(gv.currentSketchFile.getNumSlides() - 1);
							}
							break;

						case DELETE_SLIDE:
							// A deletion needs no thumbnail update; the list is simply redrawn
							// from the file.
							adapter.notifyDataSetChanged();
							break;

						case DUPLICATE_SLIDE:
							gv.currentSketchFile.updateDirtyThumbnails();
							adapter.notifyDataSetChanged();
							if (gv.userId.equals(senderId))
							{
								slideLV.setSelection(slideLV.getFirstVisiblePosition() + 1);
							}
							break;

						case MOVE_SLIDE:
							// The MOVE_SLIDE payload is parsed to learn which slide is moving;
							// only the sender's adapter is told that id, while everyone redraws.
							EditSlide_PB moveSlide = EditSlide_PB.parseFrom(event.getPayload());
							@SuppressWarnings("unused")
							boolean isMovingDown = moveSlide.getIsMovingDown();
							String slideIdToBeMoved = moveSlide.getSlideIDEdited();

							if (gv.userId.equals(senderId))
							{
								adapter.setMovingSlide(slideIdToBeMoved);
							}
							adapter.notifyDataSetChanged();
							break;

						default:
							// do nothing
					}
				}
				catch (InvalidProtocolBufferException e)
				{
					// A malformed event or payload is printed and dropped, and the list is left as
					// it was.
					e.printStackTrace();
				}
			}

		});
	}

	@Override
	public CollabrifyListener getDBHandler()
	{
		// Each call builds a new handler bound to this file's id and the shared gv.
		return new WeSketchCollabrifyDBHandler(context, gv, fileMeta.getId());
	}

	@Override
	public void onSessionCreatedOverride(CollabrifySession session)
	{
		// Once this user creates a session, refreshing becomes useful, so the refresh button is
		// shown.
		setRefreshButtonVisibility(View.VISIBLE);
	}

	@Override
	public void onJoinedSessionBaseFileLoaded()
	{
		// Slide ids are reloaded from the base file as soon as it arrives, before the session
		// events that follow are applied.
		gv.currentSketchFile.updateSlideIds();
	}

	@Override
	public void onJoinedSessionInitializationComplete()
	{
		// After joining, the ids are reloaded and stale thumbnails rebuilt. The list then scrolls
		// to the last slide and the refresh button appears.
		gv.currentSketchFile.updateSlideIds();
		gv.currentSketchFile.updateDirtyThumbnails();
		adapter.notifyDataSetChanged();
		slideLV.setSelection(gv.currentSketchFile.getNumSlides() - 1);
		setRefreshButtonVisibility(View.VISIBLE);
	}

	@Override
	public int getAppColor()
	{
		// The theme color is the WeSketch one, the same color the options dialog uses.
		return MyDeskFileTypes.WeSketch.getAppThemeColor(this);
	}
}
