/*
 * The shared base Activity for document-editing screens that can work on a file alone or inside a
 * live Collabrify session. onCreate loads the file's metadata by id, registers this activity with
 * the application Globals and, on a first launch with a join request, starts joining a session.
 * After that, client callbacks (session created or joined, base file received, replayed and live
 * events, errors) update the title bar, progress dialog and session flags, and forward work to the
 * abstract hooks that subclasses implement. Leaving goes through onBackPressed, which picks an
 * exit dialog from the session flags and ends in a single save-and-return to
 * MiniFileLauncherActivity.
 */
package edu.umich.imlc.wecollabrify.minilauncher;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import edu.umich.imlc.collabrify.client.CollabrifyListener;
import edu.umich.imlc.collabrify.client.CollabrifyParticipant;
import edu.umich.imlc.collabrify.client.CollabrifySession;
import edu.umich.imlc.collabrify.client.exceptions.BroadcastException;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;
import edu.umich.imlc.collabrify.client.exceptions.ConnectException;
import edu.umich.imlc.collabrify.client.exceptions.LeaveException;
import edu.umich.imlc.wecollabrify.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class MyDeskAppActivity extends Activity implements
		CollabrifyListener {
	protected WeCollabrifyAlertDialog dialog = null;
	protected Globals gv;
	public Context aContext = this;
	/**
	 * Per instance: true from a join request until the join finishes, either on the event whose
	 * orderId equals maxOrderId or on the base file when maxOrderId is -1.
	 */
	private boolean joiningSession = false;
	/**
	 * Static, so it is shared by every instance of every subclass; onCreate resets it only when
	 * the extras carry "firstTime".
	 */
	private static boolean joinedSession = false;
	private Button connectionStatusButton;
	public InternalFileMetaData fileMeta;
	private TextView titleBarFileNameTV;
	private static boolean createdSession = false;
	/**
	 * Set in onSessionJoined; the orderId of the last event a joiner must replay, with -1 meaning
	 * there is nothing to replay after the base file.
	 */
	private long maxOrderId;
	private ProgressDialog pDialog;
	private enum ConnectionStatus{WORKING_OFFLINE, IN_SESSION, DISCONNECTED};
	private InputMethodManager imm;
	protected InternalFileStorageHelper storageHelper;
	/**
	 * Guards saveFileToClientAndExit so several exit buttons or back presses start only one save;
	 * it is never reset, since the activity finishes after the save.
	 */
	private boolean alreadyExecuted = false;
	
	public InternalFileMetaData getCurrentFile() {
		return fileMeta;
	}

	public abstract int getLayoutResourceId();

	public abstract int getAppColor();

	/**
	 * Called on the UI thread after the client reports the new session.
	 */
	public abstract void onSessionCreatedOverride(CollabrifySession session);

	/**
	 * Called on the client callback thread right after the received base file replaces the local
	 * copy and fileMeta is reloaded.
	 */
	public abstract void onJoinedSessionBaseFileLoaded();

	/**
	 * Runs on the UI thread once the base file and every replayed event up to maxOrderId have been
	 * applied.
	 */
	public abstract void onJoinedSessionInitializationComplete();

	/**
	 * With joiningSession true this runs directly on the client callback thread during replay;
	 * otherwise it is posted to the UI thread.
	 */
	public abstract void onReceiveEventOverride(long orderId,
			int submissionRegistrationId, String eventType, byte[] data,
			boolean joiningSession);

	/**
	 * Stored in gv.weLearnDBHandler only on a first launch; leaveSession clears it again.
	 */
	public abstract CollabrifyListener getDBHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getLayoutResourceId());
		gv = (Globals) getApplication();
		pDialog = new ProgressDialog(aContext);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		Bundle extras;
		// A recreated activity reads its own saved state, which holds only "id", so the
		// "firstTime" block below is skipped and no second join starts.
		if (savedInstanceState == null) {
			extras = getIntent().getExtras();
		} else {
			extras = savedInstanceState;
		}
		String fileID = extras.getString("id");
		// Every path below relies on this lookup; storageHelper is chosen by the file's type.
		fileMeta = gv.myDB().getFileMeta(fileID);
		storageHelper = InternalFileStorageHelper.get(fileMeta.getType(), gv, aContext);
		
		// Registered on every creation, including recreation, so client callbacks reach the
		// current instance.
		gv.weLearnUIHandler = this;

		// Only a first launch resets the static session flags and installs the DB handler; the
		// join itself also needs "joiningSession" set to true.
		if (extras.containsKey("firstTime")) {
			gv.weLearnDBHandler = getDBHandler();
			createdSession = false;
			joinedSession = false;
			
			if (extras.containsKey("joiningSession")) {
				joiningSession = extras.getBoolean("joiningSession");
				if (joiningSession) {
					String password = extras.getString("password");
					pDialog.setCancelable(false);
					pDialog.setMessage("Contacting Server");
					pDialog.show();
					long sessionId = extras.getLong("sessionId");
					try {
						// Returns once the request is sent; progress then arrives through
						// onSessionJoined, onBaseFileReceived and onReceiveEvent, which dismiss
						// pDialog.
						gv.myCollabrifyClient().joinSession(sessionId, password);
						
						//lock orientation while joining session
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					} catch (ConnectException e) {
						// On failure the user goes back to the launcher and this activity
						// finishes; leaveSession then only clears the DB handler unless the client
						// reports being in a session.
						Utils.showToast("Failed to join session.", this, Toast.LENGTH_LONG);
						pDialog.dismiss();
						startActivity(new Intent(aContext, MiniFileLauncherActivity.class));
						this.overridePendingTransition(R.anim.wecollabrify_slide_in_left, R.anim.wecollabrify_slide_out_right);
						finish();
						leaveSession(false);
						e.printStackTrace();
					} catch (CollabrifyException e) {
						Utils.showToast("Failed to join session.", this, Toast.LENGTH_LONG);
						pDialog.dismiss();
						startActivity(new Intent(aContext, MiniFileLauncherActivity.class));
						this.overridePendingTransition(R.anim.wecollabrify_slide_in_left, R.anim.wecollabrify_slide_out_right);
						finish();
						leaveSession(false);
						e.printStackTrace();
					}
				}
			} 
		} 
		
		configureTitleBar();
	}

	/**
	 * Only the file id is kept, which is all onCreate needs to reload the file on recreation.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("id", fileMeta.getId());
		super.onSaveInstanceState(outState);
	}

	public void configureTitleBar() {
		ViewGroup titleBarRL = (ViewGroup) findViewById(R.id.wecollabrify_apps_titlebar_root_ll);
		titleBarRL.setBackgroundColor(getAppColor());

		titleBarFileNameTV = (TextView) findViewById(R.id.wecollabrify_apps_titlebar_file_title_textview);
		String fileName = "";
		// An empty title is shown when no metadata was found.
		if (fileMeta != null) { 
			fileName = fileMeta.getName();
		}
		titleBarFileNameTV.setText(fileName);

		connectionStatusButton = (Button) findViewById(R.id.wecollabrify_apps_titlebar_connection_status_button);
		connectionStatusButton.setTypeface(Fonts.ChalkboardSE(aContext), Typeface.BOLD);

		Button backButton = (Button) findViewById(R.id.wecollabrify_apps_titlebar_back_button);
		backButton.setTypeface(Fonts.ChalkboardSE(aContext), Typeface.BOLD);
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		//Set up connections button
		if(this.inSession())
			updateConnectionStatusButton(ConnectionStatus.IN_SESSION);
		else updateConnectionStatusButton(ConnectionStatus.WORKING_OFFLINE);

		connectionStatusButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showConnectionStatusDialog();
			}
		});
	}
	
	
	/**
	 * Builds a fresh bordered background in the state's colour and sets the label; note that the
	 * offline state is labelled "Create Session", because tapping it opens the create dialog.
	 */
	private void updateConnectionStatusButton(ConnectionStatus status){
		
		WeCollabrifyButtonBackground background = null;
		Resources r = aContext.getResources();
		
		switch(status){
		case WORKING_OFFLINE:
			background = new WeCollabrifyButtonBackground(aContext, r.getColor(R.color.collabrify_colaborate_button), true);
			background.setBorderColor(Color.BLACK);
			connectionStatusButton.setText("Create Session");
			break;
		case IN_SESSION:
			background = new WeCollabrifyButtonBackground(aContext, r.getColor(R.color.collabrify_in_session_button), true);
			background.setBorderColor(Color.BLACK);
			connectionStatusButton.setText("In Session");
			break;
		case DISCONNECTED:
			background = new WeCollabrifyButtonBackground(aContext, r.getColor(R.color.collabrify_disconnected_button), true);
			background.setBorderColor(Color.BLACK);
			connectionStatusButton.setText("Disconnected");
			break;
		}

		// setBackground exists from API 16; older devices use the older setBackgroundDrawable.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			connectionStatusButton.setBackground(background.getDrawable());
		}	else {
			connectionStatusButton.setBackgroundDrawable(background.getDrawable());
		}
	}

	/**
	 * Posted to the UI thread because it is called from client callbacks such as
	 * onBaseFileReceived.
	 */
	public void updateFileTitle(final String fileName) {
		runOnUiThread(new Runnable() {
			public void run() {
				fileMeta.setName(fileName);
				titleBarFileNameTV.setText(fileName);
			}
		});

	}

	@Override
	public void onBackPressed() {
		// The session creator is asked first whether to end the session; a participant who has
		// joined or is still joining is asked whether to keep a copy; with no session the file is
		// just saved.
		if (createdSession) {
			showExitAndEndSessionDialog();
		} else if (joinedSession || joiningSession) {
			showExitSessionAndSaveCopyDialog();
		} else {
			saveFileToClientAndExit();
		}
	}

	public void saveFileToClientAndExit() {
		// Example: pressing back twice while the save is running starts only the first task; the
		// second call does nothing.
		if(!alreadyExecuted) {
			new SaveFileAsyncTask(fileMeta, true, aContext, gv) {
	
				@Override
				protected void onPostExecute(Boolean success) {
					super.onPostExecute(success);
					// Whether or not the save worked, the activity still returns to the launcher
					// and finishes.
					if (success) { 
						Utils.showToast(
								"File " + MyDeskAppActivity.this.fileMeta.getName() + " saved successfully!", 
								MyDeskAppActivity.this, 
								Toast.LENGTH_SHORT);
					}
					else {
						Utils.showToast(
								"Failed saving file " + MyDeskAppActivity.this.fileMeta.getName(),
								MyDeskAppActivity.this,
								Toast.LENGTH_LONG);
					}
					//exit to miniLauncher
					MyDeskAppActivity.this.startActivity(new Intent(MyDeskAppActivity.this.aContext, MiniFileLauncherActivity.class));
					MyDeskAppActivity.this.overridePendingTransition(R.anim.wecollabrify_slide_in_left, R.anim.wecollabrify_slide_out_right);
					MyDeskAppActivity.this.finish();
				}
			}.execute();
			alreadyExecuted = true;
		}
	}

	@SuppressWarnings("unused")
	private void saveFileToSDCard() {
		File sdCard = Environment.getExternalStorageDirectory();
		File dir = new File(sdCard.getAbsolutePath() + "/" + fileMeta.getType() + "SampleFiles");
		dir.mkdirs();
		File sampleFile = new File(dir, fileMeta.getName());
		try {
			FileOutputStream out = new FileOutputStream(sampleFile);
			storageHelper.writeFileToOutputStream(out, fileMeta);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The DB handler is cleared first, so it is dropped even when no session is active or leaving
	 * fails; endSession true asks the client to end the session for everyone.
	 */
	private void leaveSession(boolean endSession) {
		gv.weLearnDBHandler = null;
		if (inSession()) {
			try {
				gv.myCollabrifyClient().leaveSession(endSession);
			} catch (LeaveException e) {
				e.printStackTrace();
			} catch (CollabrifyException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * The title-bar button shows the status dialog in a session and the create dialog otherwise.
	 */
	private void showConnectionStatusDialog() {
		if(inSession())
			showSessionStatusDialog();
		else 
			showCreateSessionDialog();
	}

	/**
	 * Collects a class name, session name and optional password, then asks the client to create a
	 * session whose base is the current stored file.
	 */
	public void showCreateSessionDialog() {
		dialog = new WeCollabrifyAlertDialog(this);
		dialog.setContent(R.layout.collabrify_dialog_create_session);

		final List<String> hashtags = new ArrayList<String>();
		dialog.setTitle("Create Session");

		final AutoCompleteTextView groupNameACTV = (AutoCompleteTextView) dialog.getContentView().findViewById(R.id.classACTV);
		groupNameACTV.setAdapter(new ArrayAdapter<String>(aContext, android.R.layout.simple_dropdown_item_1line,
				gv.getRecentGroupNames()));
		final AutoCompleteTextView sessionNameACTV = (AutoCompleteTextView) dialog.getContentView().findViewById(R.id.teamACTV);
		sessionNameACTV.setAdapter(new ArrayAdapter<String>(aContext,
				android.R.layout.simple_dropdown_item_1line, gv.getRecentSessionNames()));

		final EditText passwordET = (EditText) dialog.getContentView()
				.findViewById(R.id.passwordEditText);
		final CheckBox passwordCB = (CheckBox) dialog.getContentView()
				.findViewById(R.id.passwordCheckBox);
		passwordCB.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				passwordET.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
				passwordCB.setText(isChecked ? "Password: " : "Password");
			}
		});

		dialog.setPositiveButton("Create", new OnClickListener() {
			public void onClick(View v) {
				String groupName = groupNameACTV.getText().toString();
				String sessionName = sessionNameACTV.getText().toString();
				// Null means no password; a checked box with an empty field is rejected below.
				String password = null;

				if(passwordCB.isChecked())
					password = passwordET.getText().toString();

				// Checks run in order and stop at the first failure, leaving the dialog open for
				// correction.
				if (groupName.equals("")) {
					Utils.showToast("You must enter your class!" , MyDeskAppActivity.this, Toast.LENGTH_LONG);
				}
				else if (sessionName.equals("")) {
					Utils.showToast("You must enter a name for your session!" , MyDeskAppActivity.this, Toast.LENGTH_LONG);
				}  
				else if (password != null && password.equals("")) {
					Utils.showToast("You must enter a valid password!", MyDeskAppActivity.this, Toast.LENGTH_LONG);
				} else {
					pDialog.setCancelable(false);
					pDialog.setMessage("Creating Session...");
					pDialog.show();
					try {
						// The hidden type tag goes first and the class name second; getClassName
						// skips tags with the hidden prefix to find the class name.
						hashtags.add(Globals.HIDDEN_TAG_PREFIX + fileMeta.getType());
						hashtags.add(groupName);
						gv.myCollabrifyClient()
								.createSessionWithBase(sessionName, hashtags, password, 0, new FileInputStream(storageHelper.get(fileMeta, aContext)), false);
					} catch (Exception e) {
						Utils.showToast("Failed creating Session: "+sessionName+". Check your internet connection.", MyDeskAppActivity.this, Toast.LENGTH_LONG);
						pDialog.dismiss();
						e.printStackTrace();
					}
					// Reached on success and failure alike; success is confirmed later in
					// onSessionCreated, and the names are remembered either way.
					dialog.dismiss();

					//remember what the user entered for future suggestions
					gv.addToRecentGroupNames(groupName);
					gv.addToRecentSessionNames(sessionName);
				}
			}
		});
		dialog.setNeutralButton("Cancel", new OnClickListener() {				
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Falls back to an empty string when the client throws.
	 */
	public String getSessionName(){
		String sessionName = "";
		try {
			sessionName = gv.myCollabrifyClient().currentSessionName();
		} catch (CollabrifyException e) {
			e.printStackTrace();
		}
		return sessionName;
	}

	/**
	 * Returns the first tag without the hidden prefix. Example: tags [prefix + type, "Math"] give
	 * "Math"; a session with only hidden tags, or an error, gives "".
	 */
	public String getClassName(){
		try {
			List<String> tags = new ArrayList<String>(gv.myCollabrifyClient()
					.currentSessionTags());
			for (String t : tags) {
				if (t.startsWith(Globals.HIDDEN_TAG_PREFIX)) {
					continue;
				} else {
					return t;
				}
			}
		} catch (CollabrifyException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Fills in class, session name and participant list; if the participant list can't be read,
	 * the member section is hidden and the rest still shows.
	 */
	public void showSessionStatusDialog() {
		dialog = new WeCollabrifyAlertDialog(this);
		dialog.setContent(R.layout.minilauncher_collabrify_dialog_session_status);

		dialog.setTitle("Connected!");

		TextView groupNameTV = (TextView) dialog.getContentView().findViewById(R.id.className);
		groupNameTV.setText(getClassName());

		TextView sessionNameTV = (TextView) dialog.getContentView().findViewById(R.id.teamName);
		sessionNameTV.setText(getSessionName());

		TextView numSessionParts = (TextView) dialog.getContentView().findViewById(R.id.numSessionParticipants);
		LinearLayout sessionMembersLinLay = (LinearLayout) dialog.getContentView().findViewById(R.id.sessionPartsBorderLinLay);
		ListView sessionMembersLV = (ListView) dialog.getContentView().findViewById(R.id.statusSessionParticipants);
		try{
			List<CollabrifyParticipant> sessionParts = new ArrayList<CollabrifyParticipant>(gv.myCollabrifyClient().currentSessionParticipants());
			List<String> usernames = new ArrayList<String>();
			// Participants are listed by their Gmail address, and the count shown is the list's
			// size.
			for(CollabrifyParticipant cp: sessionParts)
				usernames.add(cp.getGmail());
			
			numSessionParts.setText(Integer.toString(usernames.size()));	
			sessionMembersLV.setAdapter(new ArrayAdapter<String>(aContext,
					R.layout.general_centered_list_item, R.id.listItemText, usernames));
			sessionMembersLinLay.setVisibility(View.VISIBLE);
		} catch(CollabrifyException e) {
			sessionMembersLinLay.setVisibility(View.GONE);
			e.printStackTrace();
		}

		dialog.setNeutralButton("Ok", new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Yes and No both save and exit; they differ only in whether leaveSession ends the session for
	 * everyone.
	 */
	public void showExitAndEndSessionDialog() {
		dialog = new WeCollabrifyAlertDialog(this);
		dialog.setTitle("Leaving Session");
		dialog.setMessage("Would you like to end this session?");

		dialog.setPositiveButton("Yes", new OnClickListener() {
			public void onClick(View v) {
				// The save task runs in the background and exits the activity when it finishes, so
				// the session can be left right after it starts.
				saveFileToClientAndExit();
				leaveSession(true);
				dialog.dismiss();
			}
		});
		dialog.setNegativeButton("No", new OnClickListener() {
			public void onClick(View v) {
				saveFileToClientAndExit();
				leaveSession(false);
				dialog.dismiss();
			}
		});
		dialog.setNeutralButton("Cancel", new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Yes opens a rename dialog and then saves; No deletes the local file and leaves without
	 * saving; Cancel keeps editing.
	 */
	public void showExitSessionAndSaveCopyDialog() {
		dialog = new WeCollabrifyAlertDialog(this);
		dialog.setTitle("Leaving Session");
		dialog.setMessage("Would you like to save a copy of this file?");

		dialog.setPositiveButton("Yes", new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				// The field is reused for the rename dialog, so later dismiss calls close this new
				// dialog.
				dialog = new WeCollabrifyAlertDialog(aContext);
				dialog.setContent(R.layout.minilauncher_dialog_create_file);

				dialog.setTitle("Save a copy");

				final EditText fileNameET = (EditText) dialog.getContentView().findViewById(R.id.fileNameET);
				String ogFilename = fileMeta.getName();
				fileNameET.setText(ogFilename);
				// The cursor is put at the end of the prefilled name.
				fileNameET.setSelection(ogFilename.length());

				dialog.setPositiveButton("Save", new OnClickListener() {
					public void onClick(View v) {
						String enteredFileName = fileNameET.getText().toString();
						if (enteredFileName.length() == 0) {
							Utils.showToast("You must provide a name for your file", MyDeskAppActivity.this , Toast.LENGTH_LONG);
						} else {
							// The new name is set on fileMeta before the save task reads it.
							fileMeta.setName(enteredFileName);

							saveFileToClientAndExit();
							leaveSession(false);

							imm.toggleSoftInput(0, 0);
							dialog.dismiss();
						}
					}
				});
				dialog.setNeutralButton("Cancel", new OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});

		dialog.setNegativeButton("No", new OnClickListener() {
			public void onClick(View v) {
				// The local copy is deleted before leaving, so nothing of the session's file is
				// kept on the device.
				storageHelper.delete(fileMeta);
				leaveSession(false);		
				//leave and do nothing else
				startActivity(new Intent(aContext, MiniFileLauncherActivity.class));
				MyDeskAppActivity.this.overridePendingTransition(R.anim.wecollabrify_slide_in_left, R.anim.wecollabrify_slide_out_right);
				imm.toggleSoftInput(0, 0);
				finish();
				dialog.dismiss();
			}
		});
		dialog.setNeutralButton("Cancel", new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				imm.toggleSoftInput(0, 0);
			}
		});
		dialog.show();
	}
	/**
	 * Show dialog indicating user cannot perform an undo
	 */
	protected void showCantUndoDialog() {
		final WeCollabrifyAlertDialog dialog = new WeCollabrifyAlertDialog(this);
		dialog.setTitle("Action Unavailable");
		dialog.setMessage("Limit reached! You can't undo!");
		dialog.setPositiveButton("Ok", new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	/**
	 * Show dialog indicating user cannot perform a redo
	 */
	protected void showCantRedoDialog() {
		final WeCollabrifyAlertDialog dialog = new WeCollabrifyAlertDialog(this);
		dialog.setTitle("Action Unavailable");
		dialog.setMessage("Limit reached! You can't redo!");
		dialog.setPositiveButton("Ok", new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();		
			}
		});
		dialog.show();
	}

	/**
	 * Returns true only when the client accepted the broadcast; a failure shows a toast and
	 * returns false.
	 */
	public boolean broadcastEvent(byte[] byteArr, String eventType) {
		try {
			if (inSession()) {
				// When not in a session, nothing is sent and false is returned.
				gv.myCollabrifyClient().broadcast(byteArr, eventType);
				return true;
			}
		} catch (BroadcastException e1) {
			Utils.showToast("Failed to broadcast event. " + e1.getMessage(), this, Toast.LENGTH_LONG);
			e1.printStackTrace();
		} catch (CollabrifyException e1) {
			Utils.showToast("Failed to broadcast event. " + e1.getMessage(), this, Toast.LENGTH_LONG);
			e1.printStackTrace();
		}
		return false;
	}
	
	public boolean inSession(){
		return gv.myCollabrifyClient().inSession();
	}

	@Override
	public void onBaseFileUploadComplete(long baseFileSize) {
		if (pDialog.isShowing())
			pDialog.dismiss();

	}

	@Override
	public void onBaseFileReceived(File baseFile) {
		//delete old file
		storageHelper.delete(fileMeta);
		try {
			storageHelper.save(fileMeta.getId(), null, new FileInputStream(baseFile), false);
		} catch (IOException e) {
			// Without its base file the join fails: the error is shown and the session left, as for
			// any other session error.
			onError(new CollabrifyException(e));
			return;
		}
		// Reloaded because saving the base file can change the stored metadata, including the name
		// shown in the title.
		fileMeta = gv.myDB().getFileMeta(fileMeta.getId());
		onJoinedSessionBaseFileLoaded();
		updateFileTitle(fileMeta.getName());
		// With maxOrderId -1 there are no events to replay, so the join finishes here instead of
		// in onReceiveEvent.
		if (maxOrderId == -1) {
			runOnUiThread(new Runnable() {
				public void run() {
					onJoinedSessionInitializationComplete();
					// Release orientation lock
					MyDeskAppActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			});
			if (pDialog.isShowing())
				pDialog.dismiss();
			Utils.showToast("Session Joined!", this, Toast.LENGTH_SHORT);
			joinedSession = true;
			joiningSession = false;
		}
	}

	@Override
	public void onReceiveEvent(final long orderId,
			final int submissionRegistrationId, final String eventType,
			final byte[] data, long millisSinceSent) {

		// While joining, past events are replayed one by one; example: with maxOrderId 7 the join
		// completes when the event with orderId 7 arrives.
		if (joiningSession) {
			onReceiveEventOverride(orderId, submissionRegistrationId, eventType, data, true);
			if (orderId == maxOrderId) {
				runOnUiThread(new Runnable() {
					public void run() {
						onJoinedSessionInitializationComplete();
							// Release orientation lock
							MyDeskAppActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);		
					}
				});
				if (pDialog != null && pDialog.isShowing())
					pDialog.dismiss();
				
				Utils.showToast("Session Joined!", this, Toast.LENGTH_SHORT);
				joiningSession = false;
				joinedSession = true;
			}
		} else {
			// Live events after the join go to the subclass on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					onReceiveEventOverride(orderId, submissionRegistrationId, eventType, data, false);
				}
			});
		}

	}

	@Override
	public void onSessionCreated(final CollabrifySession session) {
		// Set right away on the callback thread, so onBackPressed offers to end the session even
		// before the UI update below runs.
		createdSession = true;
		runOnUiThread(new Runnable() {

			public void run() {
				onSessionCreatedOverride(session);
				Utils.showToast("Session Created!", MyDeskAppActivity.this, Toast.LENGTH_SHORT);
				updateConnectionStatusButton(ConnectionStatus.IN_SESSION);
				if (pDialog.isShowing())
					pDialog.dismiss();
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
				imm.toggleSoftInput(0, 0);
			}
		});

	}

	@Override
	public void onSessionJoined(long newMaxOrderId, long baseFileSize) {
		// Stored before the base file arrives, since onBaseFileReceived and onReceiveEvent compare
		// against it.
		maxOrderId = newMaxOrderId;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					pDialog.setMessage("Joining session...");
					updateConnectionStatusButton(ConnectionStatus.IN_SESSION);
				}
			});

	}

	@Override
	public void onDisconnect() {
		runOnUiThread(new Runnable() {
			public void run() {
				Utils.showToast("Disconnected from server", MyDeskAppActivity.this, Toast.LENGTH_LONG);
				// After a disconnect the button goes back to the offline "Create Session" state.
				updateConnectionStatusButton(ConnectionStatus.WORKING_OFFLINE);
				if (pDialog != null && pDialog.isShowing())
					pDialog.dismiss();
			}
		});
	}

	@Override
	public void onError(final CollabrifyException e) {
		// Errors about an invalid order id are dropped; every other error type ends in the default
		// block, which shows the error and leaves the session.
		switch (e.exceptionType()) {
		case INVALID_ORDER_ID:
			// ignore
			break;
		// With no break, a wrong password also runs the default block after opening
		// JoinSessionActivity and finishing.
		case INVALID_SESSION_PASSWORD:
			startActivity(new Intent(aContext, JoinSessionActivity.class));
			this.overridePendingTransition(R.anim.wecollabrify_slide_in_left, R.anim.wecollabrify_slide_out_right);
			finish();
		default:
			// Run on the UI thread because it changes views and the orientation lock set during a
			// join.
			runOnUiThread(new Runnable() {
				public void run() {
					// Release orientation lock
					MyDeskAppActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					Utils.showToast("Error Code: " + e.getMessage(), MyDeskAppActivity.this, Toast.LENGTH_LONG);
					updateConnectionStatusButton(ConnectionStatus.WORKING_OFFLINE);
					if (pDialog != null && pDialog.isShowing())
						pDialog.dismiss();
					Utils.print(e.getMessage());
					leaveSession(false);
				}
			});
			e.printStackTrace();
			break;
		}
	}
	
	
	@Override
	public void onParticipantJoined(CollabrifyParticipant p) {
		Utils.showToast("User " + p.getGmail() + " has joined the session!", this, Toast.LENGTH_SHORT);
	}

	@Override
	public void onParticipantLeft(CollabrifyParticipant p) {
		Utils.showToast("User " + p.getGmail() + " has left the session.", this, Toast.LENGTH_SHORT);
	}

	@Override
	public void onSessionEnd(long id) {
		Utils.showToast("Session has been ended.", this, Toast.LENGTH_LONG);
	}

	@Override
	public void onFurtherJoinsPrevented() {
		// ignore

	}
	
	@Override
	public void onReceiveSessionList(
			List<CollabrifySession> sessionList) {
		//ignore
	}
	
	@Override
	public void onBroadcastDone(byte[] event, long orderId, long srid){
		//ignore
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		// Incoming events are held while the activity is paused and delivered again on resume, so
		// no UI callback runs while the activity is paused or stopped.
		gv.myCollabrifyClient().pauseEvents();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		gv.myCollabrifyClient().resumeEvents();
	}
	
}
