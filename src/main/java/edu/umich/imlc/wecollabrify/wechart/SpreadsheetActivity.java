/*
 * Hosts the collaborative spreadsheet. It loads the sheet from the local database into ssheet and
 * wires the view controller and an edit box to it. A finished edit in the box is written to the
 * selected cell, broadcast as an EDIT_CELL event when in a session, and saved to the database.
 * Events received from peers are decoded, applied to ssheet, saved, and then the sheet is redrawn.
 * keyboardIsShowing is updated from layout changes and guards the keyboard toggles.
 */
package edu.umich.imlc.wecollabrify.wechart;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import edu.umich.imlc.collabrify.client.CollabrifyListener;
import edu.umich.imlc.collabrify.client.CollabrifySession;
import edu.umich.imlc.wecollabrify.R;
import edu.umich.imlc.wecollabrify.minilauncher.MiniFileLauncherActivity;
import edu.umich.imlc.wecollabrify.minilauncher.MyDeskAppActivity;
import edu.umich.imlc.wecollabrify.minilauncher.MyDeskFileTypes;
import edu.umich.imlc.wecollabrify.minilauncher.Utils;
import edu.umich.imlc.wecollabrify.wechart.WeChartProtocolBuffer.Cell_PB;
import edu.umich.imlc.wecollabrify.wechart.WeChartProtocolBuffer.ColumnMetaData_PB;
import edu.umich.imlc.wecollabrify.wechart.WeChartProtocolBuffer.EditCellEvent_PB;
import edu.umich.imlc.wecollabrify.wechart.WeChartProtocolBuffer.ResizeColumnEvent_PB;
import edu.umich.imlc.wecollabrify.wechart.WeChartProtocolBuffer.ResizeRowEvent_PB;
import edu.umich.imlc.wecollabrify.wechart.WeChartProtocolBuffer.RowMetaData_PB;
import edu.umich.imlc.wecollabrify.wechart.WeChartProtocolBuffer.WeChartEventTransport_PB;
import edu.umich.imlc.wecollabrify.wechart.WeChartProtocolBuffer.WeChartEventType_PB;
import edu.umich.imlc.wecollabrify.wechart.WeChartProtocolBuffer.WeChartFile_PB;

public class SpreadsheetActivity extends MyDeskAppActivity {
	private Context context = this;

	private InputMethodManager imm;
	/**
	 * This flag is inferred from view heights, not queried from the input method. showKeyboard and
	 * hideKeyboard rely on it because toggleSoftInput flips whatever the current state is.
	 */
	private boolean keyboardIsShowing = false;

	public Spreadsheet ssheet;

	private SpreadsheetViewController svc;
	private MultiLineEditTextWithDone et;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		svc = (SpreadsheetViewController) findViewById(R.id.wechart_activity_home_spreadsheetviewcontroller);

		// keep the keyboard hidden at start
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Builds ssheet before svc.init runs.
		initFromDB();
		svc.init(this, gv);

		// check if keyboard is open
		final View activityRootView = findViewById(R.id.wechart_activity_home_root_ll);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// The gap between the window's root view and this layout grows when the
						// soft keyboard takes screen space. A gap over 100 pixels is read as the
						// keyboard being open.
						int heightDiff = activityRootView.getRootView()
								.getHeight() - activityRootView.getHeight();

						if (heightDiff > 100) {
							keyboardIsShowing = true;
						} else {
							keyboardIsShowing = false;
						}
					}
				});

		et = (MultiLineEditTextWithDone) findViewById(R.id.wechart_activity_home_mletwd);
		et.setImeActionLabel("Done",
				EditorInfo.IME_ACTION_DONE);

		et.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.v("edittext", "edit text on click");
				getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			}
		});

		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// The text is applied to the sheet first, so the selected cell serialized
					// below already carries it.
					ssheet.setText(et.getText().toString());
					Cell selectedCell = ssheet.getSelectedCell();
					if (selectedCell != null) {
						// Outside a session, the edit is only saved locally.
						if (inSession()) {
							EditCellEvent_PB.Builder editCellEvent = EditCellEvent_PB.newBuilder();
							editCellEvent.setCell(selectedCell.getProtocolBuffer(ssheet.getColumnIndexOfSelectedCell(),
									ssheet.getRowIndexOfSelectedCell()));
							sendData(WeChartEventType_PB.EDIT_CELL, editCellEvent.build().toByteString());
						}
						gv.myDB().updateCell(fileMeta.getId(),
								selectedCell.getProtocolBuffer(ssheet.getColumnIndexOfSelectedCell(),
										ssheet.getRowIndexOfSelectedCell()));
					}
					hideKeyboard();
					svc.draw(true);
				}
				// Returning false leaves the action unconsumed, so the editor's default handling
				// still runs.
				return false;
			}
		});
	}

	/**
	 * pushUpView chooses pan, which slides the window up, instead of resize. Nothing happens if
	 * the keyboard already counts as showing.
	 */
	public void showKeyboard(boolean pushUpView) {
		if (!keyboardIsShowing) {
			if (pushUpView) {
				getWindow()
						.setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			} else {
				getWindow()
						.setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			}
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
	}

	/**
	 * Uses the same toggle as showKeyboard, so the guard keeps it from opening a closed keyboard.
	 */
	public void hideKeyboard() {
		if (keyboardIsShowing) {
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
	}

	public void initFromDB() {
		try {
			// The sheet is sized from the file's row and column counts before the row heights,
			// column widths and cells are applied by index.
			WeChartFile_PB chartPB = gv.myDB().getSpreadsheet(context, fileMeta.getId());
			ssheet = new Spreadsheet(context,
					chartPB.getFileMeta().getNumRows(), chartPB.getFileMeta().getNumColumns());

			// set row heights and column widths
			for (RowMetaData_PB rowMeta : chartPB.getRowMetaList()) {
				ssheet.setRowHeight(rowMeta.getIndex(), rowMeta.getHeight());
			}

			for (ColumnMetaData_PB columnMeta : chartPB.getColumnMetaList()) {
				ssheet.setColumnWidth(columnMeta.getIndex(),
						columnMeta.getWidth());
			}

			// set cells
			for (Cell_PB cell : chartPB.getCellList()) {
				ssheet.setCell(Cell.build(cell,context), cell.getColumnIndex(),
						cell.getRowIndex());
			}
		} catch (InvalidProtocolBufferException e) {
			// A file that cannot be parsed sends the user back to the file launcher and closes
			// this activity.
			Utils.showToast("Error Loading Spreadsheet", this, Toast.LENGTH_LONG);
			Intent intent = new Intent(aContext, MiniFileLauncherActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.wecollabrify_slide_in_left, R.anim.wecollabrify_slide_out_right);

			this.finish();

			e.printStackTrace();
		}
	}

	public void setText(String text) {
		et.setText(text);
		// Puts the cursor after the last character, for example at 3 for "abc".
		et.setSelection(text.length());
	}

	@Override
	public void onJoinedSessionBaseFileLoaded() {
		// Rebuilds ssheet from the database once the joined session's base file has loaded.
		initFromDB();
	}

	@Override
	public void onJoinedSessionInitializationComplete() {
		svc.draw(true);
	}

	@Override
	public void onSessionCreatedOverride(CollabrifySession session)
	{
	}

	@Override
	public int getLayoutResourceId()
	{
		return R.layout.wechart_activity_home;
	}
	
	@Override
	public CollabrifyListener getDBHandler()
	{
		return null;
	}

	@Override
	public int getAppColor()
	{
		return MyDeskFileTypes.WeChart.getAppThemeColor(this);
	}

	@Override
	public void onReceiveEventOverride(long orderId, int submissionRegistrationId, String type, byte[] data, boolean joiningSession) {
		WeChartEventTransport_PB eventTransport;
		try {
			eventTransport = WeChartEventTransport_PB.parseFrom(data);
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
			return;
		}
		
		// Each branch parses its own payload, updates the in-memory sheet, then writes to the
		// database. A parse or index failure returns early, which skips the remaining steps and
		// the redraw.
		WeChartEventType_PB eventType = eventTransport.getEventType();
		switch(eventType) {
		case EDIT_CELL:
			try {
				EditCellEvent_PB editCellEvent = EditCellEvent_PB.parseFrom(eventTransport.getPayload());
				Cell_PB cellPB = editCellEvent.getCell();
				Cell cell = Cell.build(cellPB, context);
				ssheet.setCell(cell, cellPB.getColumnIndex(), cellPB.getRowIndex());
				gv.myDB().updateCell(fileMeta.getId(), cellPB);

				// When the edited cell is the one selected on this device, the edit box is
				// refreshed with its new text.
				if (ssheet.isSelected(cellPB.getCellType(), cellPB.getRowIndex(), cellPB.getColumnIndex()))
					setText(ssheet.getSelectedText());
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
				return;
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
				return;
			}
			break;
		case RESIZE_ROW:
			try {
				ResizeRowEvent_PB resizeRowEvent = ResizeRowEvent_PB.parseFrom(eventTransport.getPayload());
				ssheet.setRowHeight(resizeRowEvent.getRowMeta().getIndex(), resizeRowEvent.getRowMeta().getHeight());
				gv.myDB().updateRowMetaData(fileMeta.getId(), resizeRowEvent.getRowMeta());
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
				return;
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
				return;
			}
			break;
		case RESIZE_COLUMN:
			try {
				ResizeColumnEvent_PB resizeColumnEvent = ResizeColumnEvent_PB.parseFrom(eventTransport.getPayload());
				ssheet.setColumnWidth(resizeColumnEvent.getColumnMeta().getIndex(), resizeColumnEvent.getColumnMeta().getWidth());
				gv.myDB().updateColumnMetaData(fileMeta.getId(), resizeColumnEvent.getColumnMeta());
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
				return;
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
				return;
			}
			break;
		// Unknown event types change nothing but still reach the redraw below.
		default:
			break;
		}
		// No redraw while joining: onJoinedSessionInitializationComplete draws the sheet once the
		// join ends.
		if (!joiningSession)
			svc.draw(true);
	}

	/**
	 * Wraps every outgoing event in the same transport with its type and the sender's user id,
	 * which is the form onReceiveEventOverride parses.
	 */
	public void sendData(WeChartEventType_PB eventType, ByteString payload) {
		WeChartEventTransport_PB.Builder eventTransport = WeChartEventTransport_PB.newBuilder();
		
		eventTransport.setEventType(eventType);
		
		eventTransport.setPayload(payload);
		eventTransport.setUserID(gv.userId);
		
		broadcastEvent(eventTransport.build().toByteArray(), "");
	}

}
