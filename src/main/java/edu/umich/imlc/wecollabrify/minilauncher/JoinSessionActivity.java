/*
 * Lets the user find live collaboration sessions by class name and join one. refreshList sends the
 * typed class name as a tag to the shared Collabrify client held by Globals. The results come back
 * through the CollabrifyListener callbacks onReceiveSessionList or onError, which move the work
 * onto the main thread, dismiss the progress dialog and fill or hide the results panel. Tapping a
 * session first checks its file type from its tags and asks for a password only if the session is
 * protected. joinSessionAndStartActivity then records a new local file, launches that file type's
 * main activity with the session extras, and finishes this activity.
 */
package edu.umich.imlc.wecollabrify.minilauncher;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import edu.umich.imlc.collabrify.client.CollabrifyListener;
import edu.umich.imlc.collabrify.client.CollabrifyParticipant;
import edu.umich.imlc.collabrify.client.CollabrifySession;
import edu.umich.imlc.collabrify.client.exceptions.CollabrifyException;
import edu.umich.imlc.wecollabrify.R;
import edu.umich.imlc.wecollabrify.wechart.WeChartProtocolBuffer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class JoinSessionActivity extends Activity implements CollabrifyListener
{
	/**
	 * Alias for this activity, used wherever a Context is needed, including inside anonymous
	 * listeners.
	 */
	private Context context = this;
	/**
	 * Stays null until the first session list arrives; list view positions index straight into it,
	 * so it must match the adapter's contents.
	 */
	private ArrayList<CollabrifySession> sessionList = null;
	/**
	 * Replaced with a new SessionListAdapter each time a non-empty session list arrives.
	 */
	private ArrayAdapter<String> adapter;
	private Globals gv;
	private ListView sessionLV;
	private ProgressDialog progressDialog = null;
	private WeCollabrifyAlertDialog dialog = null;
	private LinearLayout collabrifySessionSearchResultsLL;
	private AutoCompleteTextView groupNameACTV;
	/**
	 * Feeds the autocomplete dropdown, so earlier class names can be picked instead of typed.
	 */
	private ArrayList<String> recentGroupNames;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.minilauncher_collabrify_activity_join_session);
		
		gv = ((Globals) getApplication());
		// Assigning this activity to the application-wide field replaces whatever handler was
		// stored there before.
		gv.weLearnUIHandler = this;

		ViewGroup root = (ViewGroup) findViewById(R.id.joinSessionActivityRootLL);
		// LayoutTransition.enableTransitionType only exists from API 16 on, so older devices show
		// and hide the results panel without animation.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			LayoutTransition transition = new LayoutTransition();
			transition.enableTransitionType(LayoutTransition.CHANGING);
			root.setLayoutTransition(transition);
		}
		
		// Update the header text
		((TextView) findViewById(R.id.session_title)).setText("Session Search");
		
		recentGroupNames = gv.getRecentGroupNames();

		collabrifySessionSearchResultsLL = (LinearLayout) findViewById(R.id.collabrifySessionSearchResultsLL);
		// The results panel stays hidden until a non-empty session list arrives.
		collabrifySessionSearchResultsLL.setVisibility(View.GONE);

		// Inflate the session list template into the session search results list
		WeCollabrifyAlertView alertView = new WeCollabrifyAlertView(context, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        alertView.setTitle("Active Sessions");
        // Refresh searches again with whatever class name is currently in the search field.
        alertView.setNeutralButton("Refresh", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refresh list
				refreshList();					
			}
        });
        alertView.setContent(R.layout.collabrify_session_list_layout);
        alertView.setContentPadding(0, 0, 0, 0);
        alertView.setBorderColor(Color.BLACK);
        collabrifySessionSearchResultsLL.addView(alertView.build());
		
		// Update the session list header
		((TextView) findViewById(R.id.columnTitleSessionNameTV)).setText("Session Name");
		
		groupNameACTV = (AutoCompleteTextView) findViewById(R.id.groupACTV);
		groupNameACTV.setHint("Enter class name here");
		
		// Backed by the recentGroupNames list taken from Globals.
		ArrayAdapter<String> recentGroupsAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, recentGroupNames);
		groupNameACTV.setAdapter(recentGroupsAdapter);
		
		// Handle the user pressing the search button on the input method
		groupNameACTV.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean called = false;
				// Only the keyboard's search action is handled here; returning false for any other
				// action leaves it to the default handling.
				if(actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Refresh list
					refreshList();
					
					// Hide the keyboard
					hideKeyboard(groupNameACTV);
					
					called = true;
				}
				return called;
			}
			
		});
		
		groupNameACTV.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit hides the old results, so the panel never shows sessions for a class
				// name other than the one typed.
				collabrifySessionSearchResultsLL.setVisibility(View.GONE);
			}

			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		// Picking a suggested class name runs the search at once, with no need to press search.
		groupNameACTV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				refreshList();
				
				// Hide the keyboard
				hideKeyboard(groupNameACTV);
				
			}
		});
		
		// Set up the search button
		ImageButton searchButton = (ImageButton)findViewById(R.id.searchButton);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Refresh list
				refreshList();
				
				// Hide the keyboard
				hideKeyboard(groupNameACTV);
			}
		});
		
		// Initialize the progress dialog
		progressDialog = new ProgressDialog(this);
		// Not cancelable, so the user waits until onReceiveSessionList, onError or the failure
		// branch in refreshList dismisses it.
		progressDialog.setCancelable(false);
				
		// Connect session list list view to the adapter
		sessionLV = (ListView) findViewById(R.id.sessionList);
		// The adapter field is still null here; onReceiveSessionList later sets a real adapter on
		// this list view.
		sessionLV.setAdapter(adapter);
		sessionLV.setCacheColorHint(Color.WHITE);
		sessionLV.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The same sessionList backs the adapter, so the tapped row's position picks the
				// matching session.
				final CollabrifySession session = sessionList.get(position);
				MyDeskFileTypes fileType = MyDeskFileTypes.get(session.sessionTags());
				// Sessions whose tags give no recognised type are refused here, which also keeps a
				// null activity class away from joinSessionAndStartActivity.
				if(fileType == MyDeskFileTypes.Unknown) {
					Utils.showToast("Unsupported file type", JoinSessionActivity.this, Toast.LENGTH_LONG);
					return;
				}
				if(session.isPasswordProtected()) {
					showProvidePasswordDialog(session);
				} else {
					// A null password is passed on as the "password" extra for sessions that are
					// not protected.
					joinSessionAndStartActivity(session, null);
				}
			}
		});
	}
	
	/**
	 * Each join makes a new local file id from a random UUID, so joining the same session twice
	 * creates two local records. The record is stored in the database, and its id is passed as the
	 * "id" extra together with sessionId, joiningSession=true, the password and firstTime=true.
	 * The activity then finishes and adds the current class name and the session's name to the
	 * recent lists.
	 */
	protected void joinSessionAndStartActivity(final CollabrifySession session, String password) {
		MyDeskFileTypes sessionFileType = MyDeskFileTypes.get(session.sessionTags());

		Intent intent = null;
		long sessionId = session.id();
		String newFileId = UUID.randomUUID().toString();
		
		byte[] appSpecificMetaData = null;
		// Use fixed chart dimensions for the joined file
		WeChartProtocolBuffer.WeChartFileMetaData_PB.Builder builder;
		// The same 99-by-99 chart metadata is attached whatever the session's file type is.
		builder = WeChartProtocolBuffer.WeChartFileMetaData_PB.newBuilder();
		builder.setNumRows(99);
		builder.setNumColumns(99);
		appSpecificMetaData = builder.build().toByteArray();
		
		// The file starts with an empty name, and its type is stored as the enum constant's name,
		// for example "WeMap".
		InternalFileMetaData mFile = new InternalFileMetaData(newFileId, 
				"",
				sessionFileType.name(), 
				false);
		mFile.setAppSpecificMetaData(appSpecificMetaData);
		
		intent = new Intent(context, sessionFileType.getMainActivity());
		// Store the new file in the MyDesk database
		gv.myDB().addFile(mFile, null);
		
		intent.putExtra("id", newFileId);
		intent.putExtra("sessionId", sessionId);
		intent.putExtra("joiningSession", true);
		intent.putExtra("password", password);
		intent.putExtra("firstTime", true);
			
		startActivity(intent);
		
		// Animate the transition
		overridePendingTransition(R.anim.wecollabrify_slide_in_left, R.anim.wecollabrify_slide_out_right);
		
		// Close this activity
		this.finish();
		
		// Update recent group names
		gv.addToRecentGroupNames(groupNameACTV.getText().toString());
		
		
		// Update recent session names
        gv.addToRecentSessionNames(session.name());
	}
	
	/**
	 * An empty password keeps the dialog open and shows a toast. Any other text joins the session,
	 * hides the keyboard and closes the dialog. The dialog field is overwritten on every call.
	 */
	protected void showProvidePasswordDialog(final CollabrifySession session) {
		dialog = new WeCollabrifyAlertDialog(this);
		dialog.setContent(R.layout.collabrify_dialog_join_session_wpassword);
		dialog.setTitle("Enter Password");
		
		// In this layout the field with id sessionNameEditText is the one that holds the password.
		final EditText passwordET = (EditText) dialog.getContentView().findViewById(R.id.sessionNameEditText);
		dialog.setPositiveButton("Join", new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			String password = passwordET.getText().toString();
    			if(password.equals("")) {
    				Utils.showToast("You must enter a valid password!", JoinSessionActivity.this, Toast.LENGTH_LONG);
    			} else {
    				joinSessionAndStartActivity(session, password);
    				hideKeyboard(passwordET);
    				dialog.dismiss();
    			}
    		}
    	});
    	dialog.setNeutralButton("Cancel", new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			dialog.dismiss();
    			hideKeyboard(passwordET);
    		}
    	});
    	dialog.show();
	}
	
	/**
	 * Runs every time the activity becomes visible; if the class field is empty, refreshList only
	 * hides the list.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		// Refresh list
		refreshList();
	}
	
	// If the user presses the back button, change to the previous activity
	@Override
	public void onBackPressed()
	{
		// Go back to the file launcher activity
		Intent intent = new Intent(context, MiniFileLauncherActivity.class);
		startActivity(intent);
		
		this.finish();
	}
	
	/**
	 * With an empty class name no request is sent and the list view is hidden. Otherwise it shows
	 * the progress dialog and asks for sessions tagged with that exact name; typing "Math101"
	 * sends the tag list ["Math101"]. The answer arrives later through onReceiveSessionList or
	 * onError.
	 */
	protected void refreshList() { 		
		// Get the content of the Class search bar
		String className = groupNameACTV.getText().toString();
		
		// Hide the session search list if the class name edit text is empty
		if(className.isEmpty()) {
			sessionLV.setVisibility(View.GONE);
		} else { // If the class name is not empty, display the list of session names 
			// Retrieve the list of sessions
			progressDialog.setMessage("Retrieving class list");
			progressDialog.show();
			
			sessionLV.setVisibility(View.VISIBLE); // Show the session search results
			
			// Handle retrieving a list of sessions
			List<String> tags = new ArrayList<String>();
			// Filter sessions to be from the class specified by the user
			tags.add(className);
			// The catch only covers errors thrown while submitting the request; failures reported
			// later go to onError.
			try {
				gv.myCollabrifyClient().requestSessionList(tags);
			} catch (CollabrifyException e1) {
				Utils.showToast("Failed to pull class list. Check your internet connection.", JoinSessionActivity.this, Toast.LENGTH_LONG);
				progressDialog.dismiss();
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Forces the soft keyboard to appear by toggling it.
	 */
	public void showKeyboard() {
    	InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
	
	/**
	 * Called after each search trigger and whenever the password dialog closes.
	 */
	public void hideKeyboard(View editTextView) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
    }
	
	/**
	 * Of the listener callbacks, only onError and onReceiveSessionList do anything in this
	 * activity; the others are empty.
	 */
	@Override
	public void onSessionJoined(long maxOrderId, long baseFileSize) {}
	@Override
	public void onSessionEnd(long sessionId) {}
	@Override
	public void onDisconnect() {}
	@Override
	public void onError(final CollabrifyException e) {
		// Views and dialogs may only be changed on the main thread, so the handling is posted
		// there.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Dismiss the progress dialog
				if(progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				
				// Show a error log and print the error stack trace
				e.printStackTrace();
				Utils.showToast("Error receiving class list", JoinSessionActivity.this, Toast.LENGTH_LONG);
			}
		});
	}
	@Override
	public void onBaseFileReceived(File baseFile) {}
	@Override
	public void onBaseFileUploadComplete(long baseFileSize) {}
	@Override
	public void onReceiveSessionList(final List<CollabrifySession> sessions)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Dismiss the loading dialog
				progressDialog.dismiss();
				
				// Save the local session list
				sessionList = (ArrayList<CollabrifySession>) sessions;
				
				// Check if there are any sessions to show
				int numSessions = sessionList.size();
				// With zero sessions the panel is hidden, and the list view keeps its previous
				// adapter behind it.
				if(numSessions == 0) {
					Utils.showToast("There are currently no session in this class!", JoinSessionActivity.this, Toast.LENGTH_LONG);
					collabrifySessionSearchResultsLL.setVisibility(View.GONE);
				} else { // If there are sessions, show them in the ListView
					groupNameACTV.clearFocus();
					// A new adapter is built for every result instead of updating the old one in
					// place.
					adapter = new SessionListAdapter(context, sessionList);
					sessionLV.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					
					// Show the session search results
					collabrifySessionSearchResultsLL.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	@Override
	public void onSessionCreated(CollabrifySession sess) {}
	@Override
	public void onReceiveEvent(long orderId, int submissionRegistrationId, String eventType, byte[] data, long millisSinceSent) {}
	@Override
	public void onFurtherJoinsPrevented() {}
	@Override
	public void onParticipantJoined(CollabrifyParticipant participant) {}
	@Override
	public void onParticipantLeft(CollabrifyParticipant participant) {}
	@Override
	public void onBroadcastDone(byte[] event, long orderId, long submissionRegistrationId) {}
}
