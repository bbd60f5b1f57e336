/*
 * Shows the user's files as a sortable list and is the starting point for opening, duplicating,
 * deleting and creating files and for joining a collaboration session. The rows come from a
 * content-provider query run by a CursorLoader: each of five loader ids carries its own sort
 * order, and currentLoaderId decides whose cursor the list adapter shows. A tap looks up the
 * file's metadata through the MyDesk client, then opens it from local storage or downloads it
 * first; a long press opens an options dialog. Creating files and collaborating need a signed-in
 * account, which isLoggedIn checks while also caching the account email in the shared Globals
 * object. Every path that starts another activity here also finishes this one.
 */
package edu.umich.imlc.wecollabrify.minilauncher;

import android.app.Activity;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import edu.umich.imlc.mydesk.test.common.GenericContract;
import edu.umich.imlc.mydesk.test.common.exceptions.MyDeskException;
import edu.umich.imlc.wecollabrify.R;
import edu.umich.imlc.wecollabrify.wechart.WeChartProtocolBuffer;
import edu.umich.imlc.wecollabrify.wekwl.WeKWLFile;

import java.util.UUID;

/**
 * Upon launching WeCollabrify, this screen appears. It displays a list of the
 * files the user has and the ability to view, edit, duplicate, delete and
 * create them, as well as to join a collaboration session.
 * 
 */
public class MiniFileLauncherActivity extends Activity implements
		LoaderManager.LoaderCallbacks<Cursor> {
	// /////////////////////////////////////////////////////////
	// //// Variables
	// /////////////////////////////////////////////////////////
	private static final String TAG = "MiniFileLauncherActivity";

	// Contexts
	private Context aContext = this;

	// Adapters
	private FileListAdapter adapter;

	// Globals
	private Globals gv;

	// GUI Elements
	private TextView myDeskEmailTV;

	// Needed data for database
	private static final String[] loaderProjection = new String[] {
			"_id", "name", "uri", "file_type" };

	/**
	 * Each loader id is turned into a sort order by onCreateLoader; any other id makes it return
	 * null.
	 */
	private static final int SORT_FILE_NAME_ASC_LOADER = 1;
	private static final int SORT_FILE_NAME_DESC_LOADER = 2;
	private static final int SORT_FILE_TYPE_ASC_LOADER = 3;
	private static final int SORT_FILE_TYPE_DESC_LOADER = 4;
	private static final int SORT_LAST_MODIFIED_LOADER = 5;

	// Sort state variables
	private boolean fileNameIsAscending = true, fileTypeIsAscending = true;
	/**
	 * Starts at the last-modified loader, matching the loader started in onCreate, so that
	 * loader's first cursor passes the id check in onLoadFinished.
	 */
	private int currentLoaderId = SORT_LAST_MODIFIED_LOADER;

	// Sort header labels and direction markers
	String fileNameHeader, fileTypeHeader;
	/**
	 * Header labels and direction markers, read from string resources in onCreate and joined by
	 * the sort header click listeners.
	 */
	String ascendingChar, descendingChar;

	// /////////////////////////////////////////////////////////
	// //// Inherited Methods
	// /////////////////////////////////////////////////////////
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.minilauncher_activity_home);

		// Start loader sorted by last modified
		getLoaderManager().initLoader(SORT_LAST_MODIFIED_LOADER, null, this);

		// Initialize globals
		gv = (Globals) getApplication();

		// Read once so each header click can rebuild its label from the marker plus the plain
		// text.
		fileNameHeader = getResources().getString(R.string.filename);
		fileTypeHeader = getResources().getString(R.string.filetype);
		ascendingChar = getResources().getString(R.string.ascending_char);
		descendingChar = getResources().getString(R.string.descending_char);

		// Setup MyDesk email text view
		myDeskEmailTV = (TextView) findViewById(R.id.myDeskEmail);
		myDeskEmailTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showChangeUserDialog();
			}
		});

		// If not logged in and have latest google play services, login
		if (!isLoggedIn() && hasLatestGooglePlayServices()) {
			// The short-circuit skips the Play Services check, and its possible error dialog, when
			// an account is already signed in.
			gv.myDeskClient().startLoginActivity();
		}

		// Update loggin text
		updateLoginText();

		// Setup ListView
		final ListView fileLV = (ListView) findViewById(R.id.home_list);
		adapter = new FileListAdapter(this, null, 0, gv);
		fileLV.setAdapter(adapter);
		fileLV.setCacheColorHint(Color.WHITE);
		fileLV.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Get the file's metadata from the service

				final GenericContract.MetaData fileMetaData = gv.myDeskClient()
						.getMetaData(id);
				// The row id is used to fetch metadata, and the metadata's type string picks the
				// handler; a type with no match comes back as Unknown and is rejected just below.
				final MyDeskFileTypes fileType = MyDeskFileTypes
						.get(fileMetaData.fileType());

				// Don't try to create unsupported file types
				if (fileType == MyDeskFileTypes.Unknown) {
					Utils.showToast("Unsupported file type \""
							+ fileMetaData.fileType() + "\"",
							MiniFileLauncherActivity.this, Toast.LENGTH_LONG);
					return;
				}

				// If already in local storage, open it directly
				if (gv.myDB().getFileMeta(fileMetaData.fileId()) != null) {
					Log.v(TAG, "found file in temp storage. Opening");
					openFile(fileType, fileMetaData.fileId());
				} else {
					Log.v(TAG,
							"Did not find file in temp storage, loading from mydesk service");
					// Try downloading the file from the service
					new LoadFileAsyncTask(new InternalFileMetaData(fileMetaData, true), fileMetaData.fileId(), gv, aContext) {
						@Override
						protected void onPostExecute(Boolean success) {
							super.onPostExecute(success);

							// onPostExecute runs after the download finishes, so openFile, which
							// finishes this activity, runs only on success; a failure leaves the
							// list open and asks for a sync.
							if (success) {
								openFile(fileType, fileMetaData.fileId());
							} else {
								// If not successful, request an mydesk sync and
								// ask user to try again
								requestSync();
								Utils.showToast(
										"Syncing files... Please try again in a few moments. ",
										MiniFileLauncherActivity.this, Toast.LENGTH_LONG);
							}
						}
					}.execute();
				}
			}
		});
		fileLV.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				GenericContract.MetaData fileMeta = gv.myDeskClient()
						.getMetaData(id);
				showFileOptionsDialog(fileMeta);
				return true;
			}

		});

		// Set button listeners
		Button createButton = (Button) findViewById(R.id.createButton);
		// The same styling steps are repeated for the collaborate button below, with the orange
		// logo color instead.
		WeCollabrifyButtonBackground createButtonBackground = new WeCollabrifyButtonBackground(
				aContext, aContext
						.getResources()
						.getColor(
								R.color.wecollabrify_dialog_positive_button_background),
				true);
		createButtonBackground.setBorderColor(Color.BLACK);
		// setBackground exists only from Jelly Bean on; older versions fall back to
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			createButton.setBackground(createButtonBackground.getDrawable());
		} else {
			createButton.setBackgroundDrawable(createButtonBackground
					.getDrawable());
		}
		createButton.setTypeface(Fonts.ChalkboardSE(aContext), Typeface.BOLD);
		createButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isLoggedIn()) {
					showChooseFileTypeDialog();
				} else {
					showNotLoggedInDialog();
				}
			}
		});

		// GoToCollaborate button
		Button collaborateButton = (Button) findViewById(R.id.collaborateButton);
		WeCollabrifyButtonBackground collabButtonBackground = new WeCollabrifyButtonBackground(
				aContext, aContext.getResources().getColor(
						R.color.wecollabrify_logo_orange), true);
		collabButtonBackground.setBorderColor(Color.BLACK);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			collaborateButton.setBackground(collabButtonBackground
					.getDrawable());
		} else {
			collaborateButton
					.setBackgroundDrawable(collabButtonBackground.getDrawable());
		}
		collaborateButton
				.setTypeface(Fonts.ChalkboardSE(aContext), Typeface.BOLD);
		collaborateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The session screen replaces this launcher rather than sitting above it.
				if (isLoggedIn()) {
					Intent intent = new Intent(aContext,
							JoinSessionActivity.class);
					startActivity(intent);
					finish();
				} else {
					showNotLoggedInDialog();
				}
			}
		});

		// Setup sort headers
		final TextView fileTypeHeaderTV = (TextView) findViewById(R.id.minilauncher_activity_home_file_type_header_textview);
		final TextView fileNameHeaderTV = (TextView) findViewById(R.id.minilauncher_activity_home_file_name_header_textview);

		// File Name TextView
		fileNameHeaderTV.setText(fileNameHeader);
		fileNameHeaderTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				int loaderType;
				String fileNameHeaderText = "";

				// Flips the direction first, so it starts from the stored flag. The flag starts
				// true, so the first click on a fresh screen gives descending: the label becomes
				// the descending marker, a space and the file name header, and loader 2 is used.
				fileNameIsAscending = !fileNameIsAscending;
				if (fileNameIsAscending) {
					fileNameHeaderText += ascendingChar;
					loaderType = SORT_FILE_NAME_ASC_LOADER;
				} else {
					fileNameHeaderText += descendingChar;
					loaderType = SORT_FILE_NAME_DESC_LOADER;
				}
				fileNameHeaderText += " " + fileNameHeader;
				fileNameHeaderTV.setText(fileNameHeaderText);

				// Clearing the other header's flag means its next click flips it to true and
				// starts that column ascending, and its label loses any direction marker.
				fileTypeIsAscending = false;
				fileTypeHeaderTV.setText(fileTypeHeader);

				// onLoadFinished drops cursors whose loader id differs from currentLoaderId, so it
				// must name the new loader or its rows would never appear.
				currentLoaderId = loaderType;
				getLoaderManager().restartLoader(loaderType, null,
						MiniFileLauncherActivity.this);
			}
		});

		// File Type TextView
		fileTypeHeaderTV.setText(fileTypeHeader);
		fileTypeHeaderTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int loaderType;
				String fileTypeHeaderText = "";

				// Mirrors the file name header: the first click on a fresh screen gives
				// descending, and after a file name click the next click here gives ascending
				// (loader 3).
				fileTypeIsAscending = !fileTypeIsAscending;
				if (fileTypeIsAscending) {
					fileTypeHeaderText += ascendingChar;
					loaderType = SORT_FILE_TYPE_ASC_LOADER;
				} else {
					fileTypeHeaderText += descendingChar;
					loaderType = SORT_FILE_TYPE_DESC_LOADER;
				}
				fileTypeHeaderText += " " + fileTypeHeader;
				fileTypeHeaderTV.setText(fileTypeHeaderText);

				fileNameIsAscending = false;
				fileNameHeaderTV.setText(fileNameHeader);

				currentLoaderId = loaderType;
				getLoaderManager().restartLoader(loaderType, null,
						MiniFileLauncherActivity.this);
			}
		});

	}

	/**
	 * Starts the handler activity for the given type with the file id, marks it as not joining a
	 * session and as a first open, then slides in from the right and finishes this launcher.
	 */
	public void openFile(MyDeskFileTypes fileType, String fileId) {
		Intent i = new Intent(aContext, fileType.getMainActivity());
		i.putExtra("id", fileId);
		i.putExtra("joiningSession", false);
		i.putExtra("firstTime", true);
		startActivity(i);
		overridePendingTransition(R.anim.wecollabrify_slide_in_right,
				R.anim.wecollabrify_slide_out_left);
		finish();
	}

	/**
	 * Returns true only when Play Services reports success; every other result returns false,
	 * after showing Play Services' own error dialog when one exists.
	 */
	public boolean hasLatestGooglePlayServices() {
		int isAvailable = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (isAvailable != ConnectionResult.SUCCESS) {
			// Request code -1 means no result is expected. The dialog cannot be cancelled, so the
			// user must act on the Play Services error. An error with no resolution has no dialog.
			Dialog d = GooglePlayServicesUtil.getErrorDialog(isAvailable, this,
					-1);
			if (d != null) {
				d.setCancelable(false);
				d.show();
			}

			return false;
		}
		return true;
	}

	/**
	 * Shows the cached account email when signed in and removes the label from the layout
	 * otherwise; isLoggedIn runs first and refreshes that email.
	 */
	public void updateLoginText() {
		if (isLoggedIn()) {
			myDeskEmailTV.setVisibility(View.VISIBLE);
			myDeskEmailTV.setText(gv.myDeskEmail);
		} else {
			myDeskEmailTV.setVisibility(View.GONE);
		}
	}

	/**
	 * Unknown file types get a toast and no dialog. For known types the dialog shows the file's
	 * name, color, type, last-modified time and sequence number, with Duplicate, Delete and Cancel
	 * buttons.
	 */
	public void showFileOptionsDialog(final GenericContract.MetaData fileMeta) {
		// Don't try to create unsupported file types
		final MyDeskFileTypes fileType = MyDeskFileTypes.get(fileMeta
				.fileType());
		if (fileType == MyDeskFileTypes.Unknown) {
			Utils.showToast("Unsupported file type \""
					+ fileMeta.fileType() + "\"",
					MiniFileLauncherActivity.this, Toast.LENGTH_LONG);
			return;
		}
		final MyDeskOptionsDialog optionsDialog = new MyDeskOptionsDialog(this,
				getResources().getColor(R.color.wecollabrify_logo_orange));
		optionsDialog.setContent(R.layout.minilauncher_dialog_file_options);
		optionsDialog.setTitle("Edit File");

		// Populate dialog with file info
		TextView fileNameTV = (TextView) optionsDialog.getContentView()
				.findViewById(R.id.fileName);
		// Utils.trimText is given a limit of 15 for the name shown in the small dialog.
		fileNameTV.setText(Utils.trimText(fileMeta.fileName(), 15));

		LinearLayout fileColorLL = (LinearLayout) optionsDialog
				.getContentView().findViewById(R.id.fileColor);
		fileColorLL
				.setBackgroundColor(MyDeskFileTypes.get(fileMeta.fileType())
						.getAppThemeColor(aContext));

		TextView fileTypeTV = (TextView) optionsDialog.getContentView()
				.findViewById(R.id.fileType);
		fileTypeTV.setText(fileMeta.fileType());

		// Set last modified date and version no
		((TextView) optionsDialog.getContentView().findViewById(
				R.id.minilauncher_dialog_file_options_last_modified_date_tv))
				.setText(Utils.dateFormatter.format(fileMeta.timestamp()));

		((TextView) optionsDialog.getContentView().findViewById(
				R.id.minilauncher_dialog_file_options_version_no_tv))
				.setText(fileMeta.sequenceNumber() + "");

		// Add "Duplicate" button click listener
		optionsDialog.addButtonOption(getResources().getColor(R.color.wecollabrify_dialog_positive_button_background),
				"Duplicate", getResources().getColor(R.color.kwl_white),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Generate a new id for the duplicate file
						String newFileId = UUID.randomUUID().toString();

						// The copy gets a fresh random UUID and the original name with "-Dup"
						// appended, keeping the original type.
						final InternalFileMetaData newFileMeta = new InternalFileMetaData(
								newFileId, fileMeta.fileName() + "-Dup",
								fileMeta.fileType(), false);

						// The copy's content is loaded from the source file id into the new
						// metadata, and only a successful load is saved by SaveFileAsyncTask; a
						// failed load requests a sync and asks the user to retry.
						new LoadFileAsyncTask(
								newFileMeta, fileMeta.fileId(),
								gv, aContext) {
							@Override
							protected void onPostExecute(Boolean success) {
								super.onPostExecute(success);

								if (success) {
									new SaveFileAsyncTask(newFileMeta, true, aContext, gv).execute();
								} else {
									requestSync();
									Utils.showToast("Syncing Files... Please try again in a few moments.", MiniFileLauncherActivity.this, Toast.LENGTH_LONG);
								}
							};
						}.execute();

						// The options dialog closes at once while the copy keeps loading in the
						// background.
						optionsDialog.dismiss();
					}

				});

		// Delete button click listener
		optionsDialog.addButtonOption(getResources().getColor(R.color.wecollabrify_dialog_negative_button_background),
				"Delete", getResources().getColor(R.color.kwl_white),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Show radical delete confirmation
						final WeCollabrifyAlertDialog confirmDeleteDialog = new WeCollabrifyAlertDialog(
								aContext);
						confirmDeleteDialog.setTitle("Confirm Delete");
						confirmDeleteDialog.setMessage("Are you sure you want to delete '"
								+ fileMeta.fileName()
								+ "'?");

						// Set delete button onclick
						confirmDeleteDialog.setPositiveButton("Delete",
								new OnClickListener() {
									@Override
									public void onClick(View v) {
										// On success both dialogs close. If deleteFile throws, a
										// toast names the file and the return skips the options
										// dismiss, but the finally block still closes the
										// confirmation, leaving the options dialog open.
										try {
											gv.myDeskClient().deleteFile(
													fileMeta.fileId());
											optionsDialog.dismiss();
										} catch (MyDeskException e) {
											Utils.showToast("Failed to delete file '"
													+ fileMeta.fileName() + "'",
													MiniFileLauncherActivity.this, Toast.LENGTH_LONG);
											e.printStackTrace();
											return;
										} finally {
											confirmDeleteDialog.dismiss();
										}
									}
								});

						// Cancel button click listener
						confirmDeleteDialog.setNeutralButton("Cancel",
								new OnClickListener() {
									@Override
									public void onClick(View v) {
										confirmDeleteDialog.dismiss();
									}
								});

						// Not cancelable, so the user must pick Delete or Cancel.
						confirmDeleteDialog.setCancelable(false);
						confirmDeleteDialog.show();
					}
				});

		optionsDialog.addButtonOption(getResources().getColor(R.color.wecollabrify_dialog_neutral_button_background),
				"Cancel", getResources().getColor(R.color.kwl_white),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						optionsDialog.dismiss();
					}
				});

		optionsDialog.show();
	}

	/**
	 * Builds a two-step flow: a gallery of file type logos, then a create dialog for the chosen
	 * type. The create dialog either rejects the input and stays open, or stores a new file
	 * locally and opens it.
	 */
	public void showChooseFileTypeDialog() {
		final Gallery gallery = new Gallery(MiniFileLauncherActivity.this);
		gallery.setAdapter(new AppLogoAdapter(MyDeskFileTypes.values(),
				MiniFileLauncherActivity.this));
		gallery.setSpacing(0);
		gallery.setBackgroundColor(getResources().getColor(R.color.kwl_white));
		// The gallery starts on its second item.
		gallery.setSelection(1);
		// The gallery takes at least five sixths of the screen width; for a 1200-pixel screen,
		// 1200 * 5 / 6 = 1000.
		gallery.setMinimumWidth(Globals.screenWidth * 5 / 6);
		gallery.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
		gallery.setHorizontalScrollBarEnabled(true);
		final WeCollabrifyAlertDialog dialog = new WeCollabrifyAlertDialog(
				aContext);
		dialog.setContent(gallery);
		dialog.setTitle("Select a file type");
		dialog.setNeutralButton("Cancel", new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		gallery.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				dialog.dismiss();
				final MyDeskFileTypes fileType = MyDeskFileTypes
						.get((String) gallery.getItemAtPosition(position));
				final WeCollabrifyAlertDialog innerDialog = new WeCollabrifyAlertDialog(
						aContext);
				innerDialog.setContent(R.layout.minilauncher_dialog_create_file);
				innerDialog.setTitle("Create " + fileType.name());

				final RadioGroup kwlRadioButtons = (RadioGroup) innerDialog
						.getContentView().findViewById(R.id.kwlRadioGroup);
				final RadioButton kwlRadio = (RadioButton) innerDialog
						.getContentView().findViewById(R.id.kwl_radio);
				final RadioButton kwleRadio = (RadioButton) innerDialog
						.getContentView().findViewById(R.id.kwle_radio);
				final RadioButton pbRadio = (RadioButton) innerDialog
						.getContentView().findViewById(R.id.project_board_radio);

				// Set visibility of kwl type radio buttons
				if (fileType == MyDeskFileTypes.WeKWL) {
					kwlRadioButtons.setVisibility(View.VISIBLE);

					// If WeKWL selected, automatically change KWL type
					// selected
					kwlRadio.setChecked(true);
				}

				// Set chart dimensions if file type is chart
				final LinearLayout wechartSetDimensionsLayout = (LinearLayout) innerDialog
						.getContentView().findViewById(R.id.wechartSetDimensions);
				final EditText numRowsET = (EditText) innerDialog
						.getContentView()
						.findViewById(
								R.id.wechart_activity_home_dialog_setdimensions_rows_edittext);
				final EditText numColumnsET = (EditText) innerDialog
						.getContentView()
						.findViewById(
								R.id.wechart_activity_home_dialog_setdimensions_columns_edittext);
				if (fileType == MyDeskFileTypes.WeChart) {
					wechartSetDimensionsLayout.setVisibility(View.VISIBLE);
				}

				innerDialog.setPositiveButton("Create", new OnClickListener() {
					@Override
					public void onClick(View v) {
						WeKWLFile.KWLTypes kwlType = WeKWLFile.KWLTypes.KWL;

						// If visible, set kwlType based on user selection
						if (kwlRadioButtons.getVisibility() == View.VISIBLE) {
							if (kwleRadio.isChecked()) {
								kwlType = WeKWLFile.KWLTypes.KWLE;
							} else if (pbRadio.isChecked()) {
								kwlType = WeKWLFile.KWLTypes.ProjectBoard;
							}
						}

						String fileName = ((EditText) innerDialog
								.getContentView()
								.findViewById(R.id.fileNameET)).getText()
								.toString();

						// Ensure file name is not empty
						if (fileName.length() == 0) {
							Utils.showToast("You must specify a name for your file.", MiniFileLauncherActivity.this, Toast.LENGTH_LONG);
						} else {
							// If chart, set app specific metadata
							byte[] appSpecificMetaData = null;
							if (fileType == MyDeskFileTypes.WeChart) {
								String numRowsText = numRowsET.getText()
										.toString();
								String numColumnsText = numColumnsET.getText()
										.toString();

								// Ensure correct input. A number too long for an int counts as 0.
								int numRows, numColumns;
								try {
									numRows = Integer.parseInt(numRowsText);
									numColumns = Integer.parseInt(numColumnsText);
								} catch (NumberFormatException e) {
									// Any parse failure zeroes both values, so the check below
									// rejects it; for example, rows "3" with columns "abc" fails
									// to parse and shows the dimensions toast.
									numRows = numColumns = 0;
								}
								if (numRowsText.isEmpty()
										|| numRows == 0
										|| numColumnsText.isEmpty()
										|| numColumns == 0) {
									Utils.showToast(
											"You must enter valid dimensions for your chart!",
											MiniFileLauncherActivity.this, Toast.LENGTH_LONG);
									return;
								}

								// Only charts get app-specific metadata: a protocol buffer with
								// row count, column count and title, serialized to bytes. Other
								// types keep null.
								WeChartProtocolBuffer.WeChartFileMetaData_PB.Builder fileMeta = WeChartProtocolBuffer.WeChartFileMetaData_PB
										.newBuilder();
								fileMeta.setNumRows(numRows);
								fileMeta.setNumColumns(numColumns);
								fileMeta.setTitle(fileName);
								appSpecificMetaData = fileMeta.build()
										.toByteArray();
							}

							// Create file instance
							InternalFileMetaData metaData = new InternalFileMetaData(
									UUID.randomUUID().toString(), fileName,
									fileType.name(), false);
							metaData.setKwlType(kwlType);
							metaData.setAppSpecificMetaData(appSpecificMetaData);

							// Add file to local storage
							byte[] fileData = MyDeskFileTypes.getBaseFile(
									metaData, fileType, gv);
							gv.myDB().addFile(metaData, fileData);

							// Go to file activity
							Intent i = new Intent(aContext, MyDeskFileTypes
									.get(metaData.getType()).getMainActivity());
							i.putExtra("id", metaData.getId());
							i.putExtra("joiningSession", false);
							i.putExtra("firstTime", true);
							startActivity(i);
							overridePendingTransition(
									R.anim.wecollabrify_slide_in_right,
									R.anim.wecollabrify_slide_out_left);
							finish();
						}
					}
				});
				innerDialog.setNeutralButton("Cancel", new OnClickListener() {
					@Override
					public void onClick(View v) {
						innerDialog.dismiss();
					}

				});
				innerDialog.show();
			}

		});
		dialog.show();
	}

	/**
	 * Log in first checks Play Services and shows the account chooser only if it passes; the
	 * dialog closes either way.
	 */
	public void showNotLoggedInDialog() {
		final WeCollabrifyAlertDialog dialog = new WeCollabrifyAlertDialog(
				aContext);
		dialog.setMessage("You must log in to do that!");
		dialog.setTitle("Error!");
		dialog.setPositiveButton("Log in", new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (hasLatestGooglePlayServices()) {
					gv.myDeskClient().loginChooseAccount();
				}
				dialog.dismiss();
			}
		});
		dialog.setNeutralButton("Cancel", new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	public void showChangeUserDialog() {
		final WeCollabrifyAlertDialog dialog = new WeCollabrifyAlertDialog(
				aContext);
		dialog.setContent(R.layout.minilauncher_dialog_change_user);
		dialog.setTitle("Change User");

		TextView gmailAccountTV = (TextView) dialog.getContentView()
				.findViewById(R.id.gmailAccountTV);
		// Shows the account currently signed in, so the user sees what Yes would replace.
		gmailAccountTV.setText(gv.myDeskClient().getCurrentAccount());

		dialog.setPositiveButton("Yes", new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (hasLatestGooglePlayServices()) {
					gv.myDeskClient().loginChooseAccount();
				}
				dialog.dismiss();
			}
		});
		dialog.setNeutralButton("Cancel", new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();

	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Has a side effect: it overwrites gv.myDeskEmail with the client's current account, which
	 * updateLoginText then displays. An empty account string means signed out.
	 */
	public boolean isLoggedIn() {
		gv.myDeskEmail = gv.myDeskClient().getCurrentAccount();

		return !gv.myDeskEmail.isEmpty();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the email label so an account chosen while another screen was in front shows
		// up on return.
		updateLoginText();
	}

	/**
	 * A sync needs an account, so when signed out the login prompt is shown instead.
	 */
	public void requestSync() {
		if (!isLoggedIn()) {
			showNotLoggedInDialog();
		} else {
			gv.myDeskClient().requestSync();
		}
	}

	/**
	 * Called when a loader is initialized or restarted to create a
	 * CursorLoader that queries the file list with the sort order matching the
	 * given loader id.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = new CursorLoader(this);
		loader.setUri(GenericContract.GenericURIs.URI_FILES);
		loader.setProjection(loaderProjection);

		// Builds one OR clause per known file type name and then adds the two KWL variants; the
		// fixed ending absorbs the trailing " OR ". With types A and B it gives: file_type = 'A'
		// OR file_type = 'B' OR file_type = 'WeKWLE' OR file_type = 'WeProjectBoard'.
		String selection = "";
		for (MyDeskFileTypes type : MyDeskFileTypes.values()) {
			selection += "file_type = '" + type.name() + "' OR ";
		}
		selection += "file_type = 'WeKWLE' OR file_type = 'WeProjectBoard'";
		loader.setSelection(selection);

		switch (id) {
		case SORT_FILE_NAME_ASC_LOADER:
			loader.setSortOrder("name COLLATE NOCASE ASC");
			break;
		case SORT_FILE_NAME_DESC_LOADER:
			loader.setSortOrder("name COLLATE NOCASE DESC");
			break;
		case SORT_FILE_TYPE_ASC_LOADER:
			loader.setSortOrder("file_type COLLATE NOCASE ASC");
			break;
		case SORT_FILE_TYPE_DESC_LOADER:
			loader.setSortOrder("file_type COLLATE NOCASE DESC");
			break;
		case SORT_LAST_MODIFIED_LOADER:
			// Sort by timestamp descending
			loader.setSortOrder("timestamp COLLATE NOCASE DESC");
			break;
		default:
			loader = null;
			break;
		}
		return loader;
	}

	/**
	 * Returns the query back to the main thread, which has the previously
	 * created ListAdapter set as its listener. When this function is called,
	 * the list will be changed to the items that were retrieved from the
	 * background query.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor swaps in the new cursor and leaves the previous one open, since each cursor
		// belongs to its loader: the loader closes it, and may hand it over again (the newest
		// first loader does after the device turns). The loaders of earlier sorts still reload
		// when the files change; only the current sort's rows are shown.
		if (loader.getId() == currentLoaderId) {
			adapter.swapCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Clears the list when a loader is reset.
		adapter.changeCursor(null);
	}
}
