/*
 * Shows a chart of text items held in columns by an ActionOperator: in portrait as a swipeable
 * ViewPager with one page per column, and in landscape as side-by-side lists, where non-KWL charts
 * merge the L and E columns into one paired list. Adds, edits and deletes come from dialogs.
 * Outside a collaborative session they go straight to the operator and the views are redrawn.
 * Inside one, they are encoded as WeKWLEvent_PB packets, broadcast, and applied only when the
 * event comes back through onReceiveEventOverride. pendingEvents counts own packets still waiting
 * to come back, and undo and redo ignore clicks while it is above zero; a layout method must run
 * before pullNewData, which fills the views it inflates.
 */
package edu.umich.imlc.wecollabrify.wekwl;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.protobuf.InvalidProtocolBufferException;

import edu.umich.imlc.collabrify.client.CollabrifyListener;
import edu.umich.imlc.collabrify.client.CollabrifySession;
import edu.umich.imlc.mydesk.app.wekwl.WeKWLProtocolBuffer.ActionType_PB;
import edu.umich.imlc.mydesk.app.wekwl.WeKWLProtocolBuffer.ChartItem_PB;
import edu.umich.imlc.mydesk.app.wekwl.WeKWLProtocolBuffer.EventType_PB;
import edu.umich.imlc.mydesk.app.wekwl.WeKWLProtocolBuffer.WeKWLEvent_PB;
import edu.umich.imlc.wecollabrify.R;
import edu.umich.imlc.wecollabrify.minilauncher.Fonts;
import edu.umich.imlc.wecollabrify.minilauncher.MyDeskAppActivity;
import edu.umich.imlc.wecollabrify.minilauncher.MyDeskFileTypes;
import edu.umich.imlc.wecollabrify.minilauncher.WeCollabrifyAlertDialog;
import edu.umich.imlc.wecollabrify.minilauncher.WeCollabrifyButtonBackground;
import edu.umich.imlc.wecollabrify.wekwl.WeKWLFile.KWLTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class ChartActivity extends MyDeskAppActivity {

	/**
	 * Orientation read from the current Configuration by setChartOrientation. pullNewData and
	 * updatePromptInfo branch on it, so it must be refreshed before they run after a rotation.
	 */
	private int chartOrientation;
	/**
	 * Selected ViewPager page in portrait, kept in step with swipes by DetailOnPageChangeListener.
	 * Page numbers match column indices except page 3, which stands for the C column.
	 */
	private int currentPage; // get para: currentPage
	private Button addButton;
	private ImageButton undoButton;
	private ImageButton redoButton;
	/**
	 * Landscape list views in on-screen order. For non-KWL charts, index 2 is the combined L&E
	 * list and index 3 the C list, so list index and column index differ from 2 onward.
	 */
	ArrayList<ListView> column_list_views = new ArrayList<ListView>();
	/**
	 * Columns as returned by the operator. Reassigned on every pullNewData and after a joined
	 * session's base file loads, so never keep a reference across a redraw.
	 */
	private ArrayList<Column> kwl_columns = new ArrayList<Column>();
	private final Context context = this;
	private ViewPager vp = null;
	private ViewPagerAdapter vpa;

	/**
	 * Prompt views shown over empty landscape columns. For non-KWL charts the L and E prompts sit
	 * in learning_evidence_linear_layout instead, so this list holds K, W and, for ProjectBoard
	 * only, C.
	 */
	private ArrayList<TextView> column_text_views = new ArrayList<TextView>();
	private LinearLayout learning_evidence_linear_layout;
	ActionOperator operator;

	/**
	 * Incremented in sendPacket after a successful broadcast and decremented in
	 * onReceiveEventOverride when an own event arrives outside a session join.
	 */
	AtomicInteger pendingEvents;

	private WeCollabrifyButtonBackground createButtonBackground;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle intentExtras = new Bundle();
		// Saved state wins over the launching intent's extras when the activity is recreated.
		if (savedInstanceState == null) {
			intentExtras = getIntent().getExtras();
		} else {
			intentExtras = savedInstanceState;
		}
		// The key is looked up on the launching intent, but the value is read from whichever
		// bundle was chosen above. Without the key the chart opens on page 0.
		if (getIntent().hasExtra("currentPage")) {
			currentPage = intentExtras.getInt("currentPage");
		} else {
			currentPage = 0;
		}

		// One background drawable for the create button, reused by both the portrait and landscape
		// layouts.
		createButtonBackground = new WeCollabrifyButtonBackground(this, aContext
				.getResources().getColor(
						R.color.wecollabrify_dialog_positive_button_background), true);
		createButtonBackground.setBorderColor(Color.BLACK);

		// create KWL kwl_columns in the create section of the class
		operator = new ActionOperator(fileMeta.getId(), this.context, this, gv);
		kwl_columns = operator.getColumns();

		pendingEvents = new AtomicInteger(0);
	}

	private void setChartOrientation() {
		chartOrientation = getResources().getConfiguration().orientation;
	}

	@Override
	public void onResume() {
		super.onResume();
		// With no columns there is nothing to lay out. The joined-session callbacks below reload
		// the columns and run the same configWindow then pullNewData pair, in that order because
		// pullNewData fills the views configWindow inflates.
		if (kwl_columns.size() != 0) {
			configWindow();
			pullNewData(currentPage);
		}
	}

	public void configWindow() {
		setChartOrientation();
		// Any orientation other than portrait, including an undefined one, gets the landscape
		// layout.
		if (chartOrientation == Configuration.ORIENTATION_PORTRAIT) {
			configPortrait();
		} else {
			configLandscape();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Unlike configWindow, an orientation that is neither landscape nor portrait leaves the
		// current layout untouched. Each branch re-inflates first, since setContentView drops the
		// old views that pullNewData would otherwise fill.
		super.onConfigurationChanged(newConfig);

		setChartOrientation();
		if (chartOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			configLandscape();
			pullNewData(currentPage);
		} else if (chartOrientation == Configuration.ORIENTATION_PORTRAIT) {
			configPortrait();
			pullNewData(currentPage);
		}
	}

	/**
	 * The parameter hides the field of the same name. In landscape it is not used: lists are
	 * filled by position as configLandscape arranged them. In portrait a new ViewPagerAdapter is
	 * built and the pager moves to the given page.
	 */
	public void pullNewData(int currentPage) {
		kwl_columns = operator.getColumns();

		if (chartOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			// KWL lists map one-to-one to columns. Other types fill lists 0 and 1 directly, then
			// list 2 with the L/E pair.
			if (operator.getKwlType() == KWLTypes.KWL) {
				for (int i = 0; i < ActionOperator.KWL_COLUMN_SIZE; i++) {
					column_list_views.get(i).setAdapter(
							new ChartAdapter(context, R.layout.kwl_adapter_list_item, kwl_columns
									.get(i).getArrayListItems(), null));
				}
			} else {
				for (int i = 0; i < 2; i++) {
					column_list_views.get(i).setAdapter(
							new ChartAdapter(context, R.layout.kwl_adapter_list_item, kwl_columns
									.get(i).getArrayListItems(), null));
				}
				// The paired adapter gets the L items as its main list and the E items as the
				// second list, so row n shows L item n next to E item n.
				column_list_views.get(2).setAdapter(
						new ChartAdapter(context, R.layout.kwl_adapter_list_item_el, kwl_columns
								.get(ActionOperator.L_COLUMN_INDEX).getArrayListItems(), kwl_columns.get(ActionOperator.E_COLUMN_INDEX).getArrayListItems()));
				// List 3 exists only when configLandscape added the C list for ProjectBoard.
				if (operator.getKwlType() == KWLTypes.ProjectBoard) {
					column_list_views.get(3).setAdapter(
							new ChartAdapter(context, R.layout.kwl_adapter_list_item, kwl_columns
									.get(ActionOperator.C_COLUMN_INDEX).getArrayListItems(), null));
				}
			}
		} else if (chartOrientation == Configuration.ORIENTATION_PORTRAIT) {

			vpa = new ViewPagerAdapter(operator, this.context, fileMeta.getId(), this, kwl_columns);

			// The adapter is only attached once configPortrait has inflated the pager; otherwise
			// it waits in vpa for the next configPortrait.
			if (vp != null) {
				vp.setAdapter(vpa);
				vp.setCurrentItem(currentPage);
			}
		}
	}

	/**
	 * Opens the create dialog for the column behind a page number. Page 2 of a non-KWL chart uses
	 * the two-box layout and creates an L item and an E item together; any other page creates one
	 * item. Example: on a ProjectBoard, page 3 gives columnIndex C_COLUMN_INDEX and the title of
	 * that column.
	 */
	public void promptAddKWL(int curpage_in) {

		int viewSentence_resource = R.layout.kwl_view_sentence;
		int title_resource = R.id.vs_title;
		int second_title_resource = R.id.vsel_title2;

		boolean isAddToLE = false;

		if (operator.getKwlType() != KWLTypes.KWL && curpage_in == 2) {
			viewSentence_resource = R.layout.kwl_view_sentence_el;
			title_resource = R.id.vsel_title;
			isAddToLE = true;
		}
		// page 3 shows the column stored at index 4
		final int columnIndex = curpage_in == 3 ? ActionOperator.C_COLUMN_INDEX : curpage_in;

		final WeCollabrifyAlertDialog dialog = new WeCollabrifyAlertDialog(aContext);

		dialog.setContent(viewSentence_resource);
		dialog.setTitle("Create Item");
		final TextView titleTV = (TextView) dialog.getContentView().findViewById(title_resource);
		if (isAddToLE) {
			titleTV.setText(kwl_columns.get(ActionOperator.L_COLUMN_INDEX).getTitle());
			TextView titleTV2 = (TextView) dialog.getContentView().findViewById(second_title_resource);
			titleTV2.setText(kwl_columns.get(ActionOperator.E_COLUMN_INDEX).getTitle());
			final EditText valueET_e = (EditText) dialog.getContentView().findViewById(
					R.id.vsel_box_e);
			final EditText valueET_l = (EditText) dialog.getContentView().findViewById(
					R.id.vsel_box_l);
			// In session both items get fresh UUIDs and travel in one ADD_ITEM packet, so peers
			// receive the pair as a single event; nothing changes locally until the packet comes
			// back.
			dialog.setPositiveButton("Save", new Button.OnClickListener() {

				@Override
				public void onClick(View v) {
					String e_val = valueET_e.getText().toString();
					String l_val = valueET_l.getText().toString();
					if (inSession()) {
						String lItemId = UUID.randomUUID().toString();
						String eItemId = UUID.randomUUID().toString();
						ArrayList<ChartItem_PB> items = new ArrayList<ChartItem_PB>();
						items.add(operator.getChartItem(lItemId, -1, ActionOperator.L_COLUMN_INDEX, -1, l_val));
						items.add(operator.getChartItem(eItemId, -1, ActionOperator.E_COLUMN_INDEX, -1, e_val));
						sendPacket(ActionType_PB.NEW_ACTION, EventType_PB.ADD_ITEM, items);
					} else {
						// Offline, the pair is added in one operator call with order -1, the same
						// order handleNewAction gives items from new-action packets. Views and
						// empty-column prompts are redrawn afterward.
						ArrayList<Item> items = new ArrayList<Item>();
						Item lItem = new Item();
						lItem.setText(l_val);
						lItem.setColumnIndex(ActionOperator.L_COLUMN_INDEX);
						lItem.setOrder(-1);
						items.add(lItem);

						Item eItem = new Item();
						eItem.setText(e_val);
						eItem.setColumnIndex(ActionOperator.E_COLUMN_INDEX);
						eItem.setOrder(-1);
						items.add(eItem);
						operator.addItem(items, true);
						pullNewData(currentPage);
						updatePromptInfo();
					}
					dialog.dismiss();
				}
			});
		} else {
			titleTV.setText(kwl_columns.get(columnIndex).getTitle());
			final EditText valueET = (EditText) dialog.getContentView().findViewById(R.id.vs_box);
			dialog.setPositiveButton("Save", new Button.OnClickListener() {

				@Override
				public void onClick(View v) {
					String val = valueET.getText().toString();
					// This Item is only used offline; in session only its text and column go into
					// the packet.
					Item item = new Item();
					item.setColumnIndex(columnIndex);
					item.setText(val);
					item.setOrder(-1);
					if (inSession()) {
						// A random id is made here so every peer's copy of the item carries the
						// same id, which later edit and delete packets refer to.
						String itemId = UUID.randomUUID().toString();
						ArrayList<ChartItem_PB> items = new ArrayList<ChartItem_PB>();
						items.add(operator.getChartItem(itemId, -1, columnIndex, -1, val));
						sendPacket(ActionType_PB.NEW_ACTION, EventType_PB.ADD_ITEM, items);
					} else {
						ArrayList<Item> items = new ArrayList<Item>();
						items.add(item);
						operator.addItem(items, true);
						pullNewData(currentPage);
						updatePromptInfo();
					}
					dialog.dismiss();
				}
			});
		}
		dialog.setNeutralButton("Cancel", new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Inflates the portrait layout and rewires the toolbar. The views found here belong to this
	 * setContentView, so it must rerun after any other layout call. vpa may still be null on the
	 * first call; the pullNewData that follows attaches a fresh adapter.
	 */
	public void configPortrait() {
		setContentView(R.layout.kwl_chart);
		configureTitleBar();
		vp = (ViewPager) findViewById(R.id.chart_viewPager);
		vp.setAdapter(vpa);
		vp.setCurrentItem(currentPage);
		// Keeps currentPage equal to the swiped-to page, which add, undo and redo below read.
		vp.setOnPageChangeListener(new DetailOnPageChangeListener() {

		});

		undoButton = (ImageButton) findViewById(R.id.wecollabrify_apps_toolbar_undo_imagebutton);
		redoButton = (ImageButton) findViewById(R.id.wecollabrify_apps_toolbar_redo_imagebutton);
		addButton = (Button) findViewById(R.id.wekwl_toolbar_create_item_button);
		addButton.setTypeface(Fonts.ChalkboardSE(context), Typeface.BOLD);

		// setBackground exists from API 16 on; older versions need the deprecated
		// setBackgroundDrawable.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			addButton.setBackground(createButtonBackground.getDrawable());
		} else {
			addButton.setBackgroundDrawable(createButtonBackground.getDrawable());
		}

		undoButton.setOnClickListener(new ImageButton.OnClickListener() {

			@Override
			public void onClick(View v) {
				// While own packets are still waiting to come back, the operator has not seen
				// those edits yet, so the click is ignored.
				if (pendingEvents.get() == 0) {
					// The operator's undo takes a column index, so page 3 is converted to the C
					// column first.
					if (currentPage == 3) {
						currentPage = ActionOperator.C_COLUMN_INDEX;
					}
					// A null result means nothing to undo for this column; the pager is rebuilt
					// either way.
					if (operator.undoAction(currentPage, inSession()) == null) {
						showCantUndoDialog();
					}
					pullNewData(currentPage);
				}
			}
		});

		redoButton.setOnClickListener(new ImageButton.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (pendingEvents.get() == 0) {
					if (currentPage == 3) {
						currentPage = ActionOperator.C_COLUMN_INDEX;
					}
					if (operator.redoAction(currentPage, inSession()) == null) {
						showCantRedoDialog();
					}
					pullNewData(currentPage);
				}
			}
		});

		addButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				promptAddKWL(currentPage);

			}
		});
	}

	/**
	 * Edit or delete dialog for a single-column item. columnIndex is the list's column, already
	 * remapped from 3 to 4 by the caller.
	 */
	private void normalClick(final ListView lv, int position, final int columnIndex) {

		// The dialog is only opened from landscape list clicks, where pullNewData ignores its
		// argument.
		final WeCollabrifyAlertDialog dialog = new WeCollabrifyAlertDialog(aContext);

		dialog.setContent(R.layout.kwl_view_sentence);
		dialog.setTitle("Edit Item");
		final EditText editTextBox = (EditText) dialog.getContentView().findViewById(R.id.vs_box);

		TextView titleTV = (TextView) dialog.getContentView().findViewById(R.id.vs_title);
		titleTV.setText(kwl_columns.get(columnIndex).getTitle());
		final Item old_item = (Item) lv.getItemAtPosition(position);
		// The list item does not come with its column set, so the column is stamped on before
		// Save or Delete.
		old_item.setColumnIndex(columnIndex);
		// In session the delete packet carries the item id and column with empty text. Offline the
		// item is removed at once and the lists and prompts are redrawn.
		dialog.setNegativeButton("Delete", new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (inSession()) {
					ArrayList<ChartItem_PB> items = new ArrayList<ChartItem_PB>();
					items.add(operator.getChartItem(old_item.getItemID(), -1, columnIndex, -1, ""));
					sendPacket(ActionType_PB.NEW_ACTION, EventType_PB.DELETE_ITEM, items);
				} else {
					ArrayList<Item> items = new ArrayList<Item>();
					items.add(old_item);
					operator.deleteItem(items, true);
					pullNewData(columnIndex);
					updatePromptInfo();
				}
				dialog.dismiss();
			}
		});
		dialog.setPositiveButton("Save", new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Save builds a new Item from old_item and gives it the edited text; in session
				// only its id, column and text are sent in an EDIT_ITEM packet.
				Item newItem = new Item(old_item);
				String val = editTextBox.getText().toString();
				newItem.setText(val);
				if (inSession()) {
					ArrayList<ChartItem_PB> items = new ArrayList<ChartItem_PB>();
					items.add(operator.getChartItem(newItem.getItemID(), -1, columnIndex, -1,
							newItem.getText()));
					sendPacket(ActionType_PB.NEW_ACTION, EventType_PB.EDIT_ITEM, items);
				} else {
					ArrayList<Item> items = new ArrayList<Item>();
					items.add(newItem);
					operator.editItem(items, true);
					pullNewData(columnIndex);
					updatePromptInfo();
				}
				dialog.dismiss();
			}
		});
		dialog.setNeutralButton("Cancel", new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// The box starts with the current text and the cursor placed after its last character.
		editTextBox.setText(old_item.getText());
		editTextBox.setSelection(editTextBox.length());
		dialog.show();
	}

	/**
	 * Shows each landscape column's prompt only while that column is empty. In portrait nothing
	 * happens here.
	 */
	public void updatePromptInfo() {
		if (chartOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			// for KWL , index is range o to 2, but for KWLE, index is 0 to 4
			if (kwl_columns.size() == ActionOperator.KWL_COLUMN_SIZE) {
				for (int i = 0; i < kwl_columns.size(); i++) {
					if (kwl_columns.get(i).getItems().size() == 0) {
						column_text_views.get(i).setVisibility(View.VISIBLE);
					} else {
						column_text_views.get(i).setVisibility(View.INVISIBLE);
					}
				}
			} else {
				// The loop runs one past the prompt list. For KWLE (two prompts) i runs 0, 1, 2;
				// for ProjectBoard (three prompts) i runs 0 to 3, where i = 2 handles the L&E pair
				// and i = 3 writes the C column into prompt slot 2, then returns.
				for (int i = 0; i < column_text_views.size() + 1; i++) {
					if (i == 2) {
						setLEDescriptVisibility();
					} else {
						if (i == 3) {
							column_text_views.get(2).setText(
									kwl_columns.get(ActionOperator.C_COLUMN_INDEX).getTitle());
							if (kwl_columns.get(ActionOperator.C_COLUMN_INDEX).getItems().size() == 0) {
								column_text_views.get(2).setVisibility(View.VISIBLE);
							} else {
								column_text_views.get(2).setVisibility(View.INVISIBLE);
								
							}
							return;
						}else{
						column_text_views.get(i).setText(kwl_columns.get(i).getTitle());
						if (kwl_columns.get(i).getItems().size() == 0) {
							column_text_views.get(i).setVisibility(View.VISIBLE);
						} else {
							column_text_views.get(i).setVisibility(View.INVISIBLE);
						}}
					}
				}
			}
		}
	}

	/**
	 * Both the L and E prompts depend only on whether L is empty, because the two columns are
	 * shown as rows of one paired list. GONE removes them from the layout rather than leaving
	 * blank space.
	 */
	private void setLEDescriptVisibility() {
		TextView l_text_view = (TextView) learning_evidence_linear_layout
				.findViewById(R.id.lce_descript_l);
		TextView e_text_view = (TextView) learning_evidence_linear_layout
				.findViewById(R.id.lce_descript_e);

		if (kwl_columns.get(ActionOperator.L_COLUMN_INDEX).getItems().size() == 0) {
			l_text_view.setText(kwl_columns.get(ActionOperator.L_COLUMN_INDEX).getTitle());
			e_text_view.setText(kwl_columns.get(ActionOperator.E_COLUMN_INDEX).getTitle());
			l_text_view.setVisibility(View.VISIBLE);
			e_text_view.setVisibility(View.VISIBLE);
		} else {
			l_text_view.setVisibility(View.GONE);
			e_text_view.setVisibility(View.GONE);
		}
	}

	/**
	 * Inflates the landscape layout for the chart type and gathers its lists, prompts and titles
	 * into the shared lists in on-screen order. It then fills them and wires item clicks, the
	 * column picker and undo/redo. Every listener is set again because setContentView discards the
	 * previous views.
	 */
	public void configLandscape() {
		ArrayList<TextView> title_text_views = new ArrayList<TextView>();
		System.out.println("kwl type is: " + operator.getKwlType());
		if (operator.getKwlType() == KWLTypes.KWL) {
			setContentView(R.layout.kwl_chart_land);
			column_list_views.clear();
			column_list_views.add((ListView) findViewById(R.id.cl_lv_k));
			column_list_views.add((ListView) findViewById(R.id.cl_lv_w));
			column_list_views.add((ListView) findViewById(R.id.cl_lv_l));
			column_text_views.clear();
			column_text_views.add((TextView) findViewById(R.id.lc_descript_k));
			column_text_views.add((TextView) findViewById(R.id.lc_descript_w));
			column_text_views.add((TextView) findViewById(R.id.lc_descript_l));
			title_text_views.add((TextView) findViewById(R.id.cl_title_k));
			title_text_views.add((TextView) findViewById(R.id.cl_title_w));
			title_text_views.add((TextView) findViewById(R.id.cl_title_l));

			// The loop runs over the column count, so a KWL chart must not have more columns than
			// the three lists found above.
			for (int i = 0; i < kwl_columns.size(); i++) {
				ListView this_view = column_list_views.get(i);
				this_view.setCacheColorHint(context.getResources().getColor(
						R.color.kwl_paper));
				title_text_views.get(i).setText(kwl_columns.get(i).getName());
				column_text_views.get(i).setText(kwl_columns.get(i).getTitle());
				if (kwl_columns.get(i).getItems().size() == 0) {
					column_text_views.get(i).setVisibility(View.VISIBLE);
				} else {
					column_text_views.get(i).setVisibility(View.INVISIBLE);
				}

				this_view.setAdapter(new ChartAdapter(context,
						R.layout.kwl_adapter_list_item, kwl_columns.get(i).getArrayListItems(), null));

				column_list_views.set(i, this_view);
			}
		} else {
			setContentView(R.layout.kwl_chart_land_e);
			column_list_views.clear();
			column_list_views.add((ListView) findViewById(R.id.lce_lv_k));
			column_list_views.add((ListView) findViewById(R.id.lce_lv_w));
			column_list_views.add((ListView) findViewById(R.id.lce_lv_el));

			column_text_views.clear();
			column_text_views.add((TextView) findViewById(R.id.lce_descript_k));
			column_text_views.add((TextView) findViewById(R.id.lce_descript_w));
			learning_evidence_linear_layout = (LinearLayout) findViewById(R.id.lce_descript_el);

			title_text_views.add((TextView) findViewById(R.id.cle_title_k));
			title_text_views.add((TextView) findViewById(R.id.cle_title_w));
			title_text_views.add((TextView) findViewById(R.id.cle_title_l));
			title_text_views.add((TextView) findViewById(R.id.cle_title_e));
			// KWLE hides the challenge column. ProjectBoard adds its C list, prompt and title as
			// the last entry of each list.
			if (operator.getKwlType() == KWLTypes.KWLE) {
				findViewById(R.id.cl_divider_challenge).setVisibility(View.GONE);
				findViewById(R.id.cl_relative_layout_challenge).setVisibility(View.GONE);
			} else {
				column_list_views.add((ListView) findViewById(R.id.lce_lv_c));
				column_text_views.add((TextView) findViewById(R.id.lce_descript_c));
				title_text_views.add((TextView) findViewById(R.id.cle_title_c));
			}

			// Titles map one-to-one to column indices. On a ProjectBoard the fifth title gets
			// column 4, which is the C column.
			for (int i = 0; i < title_text_views.size(); i++) {
				title_text_views.get(i).setText(kwl_columns.get(i).getName());
			}

			// Same walk as in updatePromptInfo, but with break instead of return so the adapter
			// setup below still runs.
			for (int i = 0; i < column_text_views.size() + 1; i++) {
				if (i == 2) {
					setLEDescriptVisibility();
				} else {
					if (i == 3) {
						column_text_views.get(2).setText(
								kwl_columns.get(ActionOperator.C_COLUMN_INDEX).getTitle());
						if (kwl_columns.get(ActionOperator.C_COLUMN_INDEX).getItems().size() == 0) {
							column_text_views.get(2).setVisibility(View.VISIBLE);
						} else {
							column_text_views.get(2).setVisibility(View.INVISIBLE);
						}
						break;
					}
					column_text_views.get(i).setText(kwl_columns.get(i).getTitle());
					if (kwl_columns.get(i).getItems().size() == 0) {
						column_text_views.get(i).setVisibility(View.VISIBLE);
					} else {
						column_text_views.get(i).setVisibility(View.INVISIBLE);
					}
				}
			}

			for (int i = 0; i < 2; i++) {
				ListView this_view = column_list_views.get(i);
				this_view.setCacheColorHint(context.getResources().getColor(
						R.color.kwl_paper));
				this_view.setAdapter(new ChartAdapter(context,
						R.layout.kwl_adapter_list_item, kwl_columns.get(i).getArrayListItems(), null));
				column_list_views.set(i, this_view);
			}
			ListView this_view = column_list_views.get(2);
			this_view.setCacheColorHint(context.getResources().getColor(R.color.kwl_paper));
			this_view
					.setAdapter(new ChartAdapter(context, R.layout.kwl_adapter_list_item_el,
							kwl_columns.get(ActionOperator.L_COLUMN_INDEX).getArrayListItems(), kwl_columns.get(ActionOperator.E_COLUMN_INDEX).getArrayListItems()));
			column_list_views.set(2, this_view);

			// The column count, not the type, decides whether list 3 is filled. It must agree with
			// the ProjectBoard branch above, which is the only one that adds list 3.
			if (kwl_columns.size() == ActionOperator.PROJECT_BOARD_COLUMN_SIZE) {
				ListView challenge_view = column_list_views.get(3);
				challenge_view.setCacheColorHint(context.getResources().getColor(R.color.kwl_paper));
				challenge_view.setAdapter(new ChartAdapter(context, R.layout.kwl_adapter_list_item,
						kwl_columns.get(ActionOperator.C_COLUMN_INDEX).getArrayListItems(), null));
				column_list_views.set(3, challenge_view);
			}
		}
		configureTitleBar();
		for (int i = 0; i < column_list_views.size(); i++) {
			// A final copy per iteration so each listener keeps its own list index.
			final int listIndex = i;
			final ListView lv = column_list_views.get(listIndex);
			// Single-column lists (every list in KWL, the first two otherwise) use their list
			// index as the column index.
			if (listIndex < 2 || operator.getKwlType() == KWLTypes.KWL) {
				column_list_views.get(i).setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						normalClick(lv, position, listIndex);
					}
				});
			} else {
				// List 3 shows the C column, so the dialog gets C_COLUMN_INDEX, not 3.
				if (listIndex == 3) {
					column_list_views.get(i).setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, final int position,
								long id) {
							System.out.println("THe position is " + position + " size is: " + listIndex);
							normalClick(lv, position, ActionOperator.C_COLUMN_INDEX);
						}
					});
				} else {
					// List 2 of a non-KWL chart is the paired L&E list and opens a two-box edit
					// dialog.
					column_list_views.get(2).setOnItemClickListener(
							new OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> adapter, View view,
										final int itemPos, long id) {

									final WeCollabrifyAlertDialog dialog = new WeCollabrifyAlertDialog(
											aContext);

									dialog.setContent(R.layout.kwl_view_sentence_el);
									dialog.setTitle("Edit Item");

									final EditText editTextBox_e = (EditText) dialog
											.getContentView().findViewById(R.id.vsel_box_e);
									final EditText editTextBox_l = (EditText) dialog
											.getContentView().findViewById(R.id.vsel_box_l);
									TextView titleTV = (TextView) dialog.getContentView()
											.findViewById(R.id.vsel_title);
									titleTV.setText(kwl_columns.get(ActionOperator.L_COLUMN_INDEX).getTitle());
									TextView titleTV2 = (TextView) dialog.getContentView()
											.findViewById(R.id.vsel_title2);
									titleTV2.setText(kwl_columns.get(ActionOperator.E_COLUMN_INDEX).getTitle());
									// L and E items are paired by row: the adapter's main list
									// gives the L item and evidence_column at the same position
									// gives the E item. Each gets its column index stamped, as
									// normalClick does.
									ChartAdapter ca = (ChartAdapter) adapter.getAdapter();
									final Item old_l_item = ca.getItem(itemPos);
									old_l_item.setColumnIndex(ActionOperator.L_COLUMN_INDEX);
									final Item old_e_item = ca.evidence_column.get(itemPos);
									old_e_item.setColumnIndex(ActionOperator.E_COLUMN_INDEX);
									dialog.setPositiveButton("Save", new Button.OnClickListener() {

										@Override
										public void onClick(View v) {
											// Save sends both edited items in one EDIT_ITEM
											// packet, or edits them offline in one operator call.
											Item newLItem = new Item(old_l_item);
											Item newEItem = new Item(old_e_item);
											String val_e = editTextBox_e.getText().toString();
											String val_l = editTextBox_l.getText().toString();
											newLItem.setText(val_l);
											newEItem.setText(val_e);
											if (inSession()) {
												ArrayList<ChartItem_PB> items = new ArrayList<ChartItem_PB>();
												items.add(operator.getChartItem(newLItem.getItemID(), -1, ActionOperator.L_COLUMN_INDEX, -1,
														val_l));
												items.add(operator.getChartItem(newEItem.getItemID(), -1, ActionOperator.E_COLUMN_INDEX, -1,
														val_e));
												sendPacket(ActionType_PB.NEW_ACTION, EventType_PB.EDIT_ITEM, items);
											} else {
												ArrayList<Item> items = new ArrayList<Item>();
												items.add(newLItem);
												items.add(newEItem);
												operator.editItem(items, true);
												pullNewData(2);
											}

											dialog.dismiss();

										}
									});
									// Delete always removes the L and E items together, so the two
									// columns stay row-aligned.
									dialog.setNegativeButton("Delete", new Button.OnClickListener() {

										@Override
										public void onClick(View v) {
											if (inSession()) {
												ArrayList<ChartItem_PB> items = new ArrayList<ChartItem_PB>();
												items.add(operator.getChartItem(old_l_item.getItemID(), -1, ActionOperator.L_COLUMN_INDEX, -1,
														""));
												items.add(operator.getChartItem(old_e_item.getItemID(), -1, ActionOperator.E_COLUMN_INDEX, -1,
														""));
												sendPacket(ActionType_PB.NEW_ACTION, EventType_PB.DELETE_ITEM, items);
											} else {
												ArrayList<Item> items = new ArrayList<Item>();
												items.add(old_l_item);
												items.add(old_e_item);
												operator.deleteItem(items, true);
												pullNewData(2);
												updatePromptInfo();
											}

											dialog.dismiss();
										}
									});
									dialog.setNeutralButton("Cancel", new Button.OnClickListener() {

										@Override
										public void onClick(View v) {
											dialog.dismiss();
										}
									});
									editTextBox_l.setText(old_l_item.getText());
									editTextBox_l.setSelection(editTextBox_l.length());
									editTextBox_e.setText(old_e_item.getText());
									dialog.show();
								}
							});
				}
			}
		}
		// Toolbar buttons are looked up again because setContentView replaced them.
		addButton = (Button) findViewById(R.id.wekwl_toolbar_create_item_button);
		undoButton = (ImageButton) findViewById(R.id.wecollabrify_apps_toolbar_undo_imagebutton);
		redoButton = (ImageButton) findViewById(R.id.wecollabrify_apps_toolbar_redo_imagebutton);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			addButton.setBackground(createButtonBackground.getDrawable());
		} else {
			addButton.setBackgroundDrawable(createButtonBackground.getDrawable());
		}

		addButton.setTypeface(Fonts.ChalkboardSE(context), Typeface.BOLD);
		// Landscape has no selected page, so adding first asks for a column through a picker with
		// three choices, or four on a ProjectBoard.
		addButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				final WeCollabrifyAlertDialog alertDialog = new WeCollabrifyAlertDialog(context);

				alertDialog.setTitle("Select a column");
				alertDialog.setNeutralButton("Cancel", new Button.OnClickListener() {

					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
					}
				});
				alertDialog.setContent(R.layout.kwl_chart_land_pick_chart);
				ArrayList<TextView> pick_view_list = new ArrayList<TextView>();
				pick_view_list.add((TextView) alertDialog.getContentView().findViewById(
						R.id.cl_pick_k));
				pick_view_list.add((TextView) alertDialog.getContentView().findViewById(
						R.id.cl_pick_w));
				pick_view_list.add((TextView) alertDialog.getContentView().findViewById(
						R.id.cl_pick_l));
				if (operator.getKwlType() == KWLTypes.ProjectBoard) {
					pick_view_list.add((TextView) alertDialog.getContentView().findViewById(
							R.id.cl_pick_4));
				} else {
					alertDialog.getContentView().findViewById(R.id.cl_pick_4).setVisibility(View.GONE);
					alertDialog.getContentView().findViewById(R.id.cl_divider_4).setVisibility(View.GONE);
				}
				// In a three-column chart every choice is labelled with its column name and passes
				// its own index. Otherwise choice 2 reads "L&E" and promptAddKWL(2) opens the
				// paired dialog, while choice 3 shows the C column's name and promptAddKWL(3) maps
				// to C_COLUMN_INDEX.
				for (int i = 0; i < pick_view_list.size(); i++) {
					if (i < 2
							|| operator.getNoOfColumns() == ActionOperator.KWL_COLUMN_SIZE) {
						final int index = i;
						pick_view_list.get(i).setText(kwl_columns.get(i).getName());
						pick_view_list.get(i).setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View view) {
								alertDialog.dismiss();
								promptAddKWL(index);
							}
						});
					} else {
						if (i == 2) {
							final int index = i;
							pick_view_list.get(i).setText("L&E");
							pick_view_list.get(i).setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View view) {
									alertDialog.dismiss();
									promptAddKWL(index);
								}
							});
						} else if (i == 3) {
							final int index = i;
							pick_view_list.get(i).setText(kwl_columns.get(ActionOperator.C_COLUMN_INDEX).getName());
							pick_view_list.get(i).setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View view) {
									alertDialog.dismiss();
									promptAddKWL(index);
								}
							});
						}
					}
				}

				updatePromptInfo();
				alertDialog.show();
			}
		});

		undoButton.setOnClickListener(new ImageButton.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (pendingEvents.get() == 0) {
					// Landscape undo is not tied to a column; -1 means nothing could be undone.
					// Lists and prompts are refreshed either way.
					if (operator.undoInLandscape(inSession()) == -1) {
						showCantUndoDialog();
					}
					pullNewData(currentPage);
					updatePromptInfo();
				}
			}
		});

		redoButton.setOnClickListener(new ImageButton.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (pendingEvents.get() == 0) {
					// Mirrors undo: -1 means nothing to redo.
					if (operator.redoInLandscape(inSession()) == -1) {
						showCantRedoDialog();
					}
					pullNewData(currentPage);
					updatePromptInfo();
				}
			}
		});
	}

	/**
	 * Packs the action type, event type, this user's id and the items into one event and
	 * broadcasts it with the event type's name as its type string.
	 */
	public void sendPacket(ActionType_PB actionT, EventType_PB eventT, ArrayList<ChartItem_PB> items) {
		WeKWLEvent_PB.Builder event = WeKWLEvent_PB.newBuilder();
		event.setActionType(actionT);
		event.setEventType(eventT);
		event.setUserId(gv.userId);
		for (ChartItem_PB i : items) {
			event.addChartItem(i);
		}

		boolean success = broadcastEvent(event.build().toByteArray(), eventT.name());
		// Only a successful broadcast will come back, so only then is it counted; counting a
		// failed one would block undo and redo for good.
		if (success) {
			pendingEvents.incrementAndGet();
		}

	}

	/**
	 * Turns received items into Items and applies them to the operator in one call per event.
	 * Items whose column index is outside kwl_columns are skipped; for example, index 4 is dropped
	 * on a three-column chart.
	 */
	public void handleNewAction(EventType_PB eventType, List<ChartItem_PB> chartItems,
			boolean isCreatedByMe, boolean undoredo) {
		ArrayList<Item> items = new ArrayList<Item>();
		switch (eventType) {
		case ADD_ITEM:
			for (ChartItem_PB i : chartItems) {
				if (!isValidColumn(i.getNewColumnIndex())) {
					continue;
				}
				Item item = new Item(i.getItemId(), i.getText());
				item.setColumnIndex(i.getNewColumnIndex());
				int position = -1;
				// New actions get order -1. Adds replayed by another user's undo or redo keep the
				// order carried in the packet.
				if (undoredo) {
					position = i.getOrder();
				}
				item.setOrder(position);

				items.add(item);
			}
			operator.addItem(items, isCreatedByMe);
			break;
		case EDIT_ITEM:
			for (ChartItem_PB i : chartItems) {
				if (!isValidColumn(i.getNewColumnIndex())) {
					continue;
				}
				Item item = new Item(i.getItemId(), i.getText());
				item.setColumnIndex(i.getNewColumnIndex());
				items.add(item);
			}
			operator.editItem(items, isCreatedByMe);
			break;
		case DELETE_ITEM:
			for (ChartItem_PB i : chartItems) {
				if (!isValidColumn(i.getNewColumnIndex())) {
					continue;
				}
				Item item = new Item(i.getItemId(), i.getText());
				item.setColumnIndex(i.getNewColumnIndex());
				items.add(item);
			}
			operator.deleteItem(items, isCreatedByMe);
			break;
		}
	}

	private boolean isValidColumn(int columnIndex) {
		// Valid range is [0, size): with five columns, 0 to 4 pass and -1 or 5 fail.
		return columnIndex >= 0 && columnIndex < kwl_columns.size();
	}

	/**
	 * Applies one broadcast event, whether it came from this user or another. Data that does not
	 * parse is logged and the event dropped.
	 */
	@Override
	public void onReceiveEventOverride(long orderId, int submissionRegistrationId, String type,
			byte[] data, boolean joiningSession) {
		WeKWLEvent_PB kwlEvent = null;
		try {
			kwlEvent = WeKWLEvent_PB.parseFrom(data);
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
			return;
		}

		boolean isCreatedByMe;
		String userId = kwlEvent.getUserId();
		// An event is treated as this user's own when its user id equals gv.userId.
		if (userId.equals(gv.userId)) {
			isCreatedByMe = true;
		} else {
			isCreatedByMe = false;
		}

		switch (kwlEvent.getActionType()) {
		case NEW_ACTION:
			handleNewAction(kwlEvent.getEventType(), kwlEvent.getChartItemList(), isCreatedByMe,
					false);
			break;
		case UNDO_ACTION:
			// For an own undo, the operator's undo for the first item's column runs now with
			// inSession false; the packet's items are not applied. Events with no items are
			// ignored. Another user's undo is applied like a new action of the carried event type,
			// keeping packet order.
			if (isCreatedByMe) {
				if (kwlEvent.getChartItemCount() > 0) {
					int columnIndex = kwlEvent.getChartItem(0).getNewColumnIndex();
					operator.undoAction(columnIndex, false);
				}
			} else {
				handleNewAction(kwlEvent.getEventType(), kwlEvent.getChartItemList(), isCreatedByMe,
						true);
			}
			break;
		case REDO_ACTION:
			// Same split as for undo, with the operator's redo.
			if (isCreatedByMe) {
				if (kwlEvent.getChartItemCount() > 0) {
					int columnIndex = kwlEvent.getChartItem(0).getNewColumnIndex();
					operator.redoAction(columnIndex, false);
				}
			} else {
				handleNewAction(kwlEvent.getEventType(), kwlEvent.getChartItemList(), isCreatedByMe,
						true);
			}
			break;
		}
		// While joining, replayed events neither redraw nor decrement the counter;
		// onJoinedSessionInitializationComplete redraws once afterward. View updates are posted
		// with runOnUiThread because Android views must be changed on the UI thread.
		if (!joiningSession) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					pullNewData(currentPage);
					updatePromptInfo();
				}
			});

			if (isCreatedByMe)
				pendingEvents.decrementAndGet();
		}
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.kwl_chart;
	}

	@Override
	public CollabrifyListener getDBHandler() {
		return null;
	}

	@Override
	public void onSessionCreatedOverride(CollabrifySession session) {
		
	}
	
	@Override
	public void onJoinedSessionBaseFileLoaded() {
		// Reloads the file's latest data into the operator and takes its columns; layout is left
		// to onJoinedSessionInitializationComplete.
		operator.getLatestFileData(fileMeta.getId());
		kwl_columns = operator.getColumns();
	}
	
	@Override
	public void onJoinedSessionInitializationComplete() {
		// Same pair as onResume, in the same order.
		configWindow();
		pullNewData(currentPage);
	}

	@Override
	public int getAppColor() {
		return MyDeskFileTypes.WeKWL.getAppThemeColor(this);
	}

	/**
	 * Writes each selected page into the activity's currentPage, so the portrait toolbar acts on
	 * the visible column.
	 */
	public class DetailOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

		public int getCurrentPage() {
			return currentPage;
		}

		@Override
		public void onPageSelected(int position) {
			currentPage = position;
		}
	}

}
