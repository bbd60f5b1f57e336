/*
 * Shows a chart's columns as ViewPager pages of item lists and turns taps into edits and
 * deletions. Each column gets its own page, except that when the column count is not
 * KWL_COLUMN_SIZE, the L and E columns share one page and their rows are paired by position. A tap
 * opens an edit dialog with Save, Delete and Cancel, and a long press asks to confirm a delete.
 * Each change takes one of two paths: in a session it goes out as a packet through chartActivity;
 * otherwise it is applied to the operator and the activity pulls fresh data for that column.
 */
package edu.umich.imlc.wecollabrify.wekwl;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import edu.umich.imlc.mydesk.app.wekwl.WeKWLProtocolBuffer;
import edu.umich.imlc.wecollabrify.R;
import edu.umich.imlc.wecollabrify.minilauncher.WeCollabrifyAlertDialog;

import java.util.ArrayList;

public class ViewPagerAdapter extends PagerAdapter {
    private final Context context;
    /**
     * This is the list passed to the constructor, not a copy, and it is indexed by the
     * ActionOperator column index constants.
     */
    private ArrayList<Column> kwl_columns;
    private ChartActivity chartActivity;
    private ActionOperator operator;
    /**
     * Empty-column hint of the normal page built most recently; every call to getView_norm rebinds
     * it, so updateDescript only acts on that latest page.
     */
    private TextView cp_descript;
    /**
     * These two hints belong to the L&E page and are rebound each time getView_el runs.
     */
    private TextView el_l_descript;
    private TextView el_e_descript;

    public ViewPagerAdapter(ActionOperator operator, Context context, String fileId, ChartActivity chartActivity, ArrayList<Column> rootColumns) {
        super();
        this.context = context;
        this.chartActivity = chartActivity;
        this.operator = operator;
        this.kwl_columns = rootColumns;
    }

    @Override
    public int getCount() {
        // For example, five columns (if that is not KWL_COLUMN_SIZE) give four pages: two single
        // columns, L&E, then C. instantiateItem decides by operator.getNoOfColumns() instead, so
        // the two counts must match for positions to line up.
        int cnt = kwl_columns.size();
        if (cnt != ActionOperator.KWL_COLUMN_SIZE) {
            cnt--; // E and L are shown together on one page
        }
        return cnt;
    }

    // For a KWLE, the 3rd page we draw must be L and E
    // For a project board, the 3rd page we draw must also be L and E
    @Override
    public Object instantiateItem(View collection, int position) {
        View layout = null;
        //(KWL, KWLE, project board) will all go here
        if (position < 2) {
            // The first two pages are always single columns, with the page position equal to the
            // column index.
            layout = getView_norm(position);
        } else if (operator.getNoOfColumns() == ActionOperator.KWL_COLUMN_SIZE) {
            // In a chart with KWL_COLUMN_SIZE columns there is no shared page, so every position
            // maps straight to its column.
            layout = getView_norm(position);
        } else if (position == 2) {
            layout = getView_el();     //for KWLE, here is draw L and E together
        } else if (position == 3 && operator.getNoOfColumns() == ActionOperator.PROJECT_BOARD_COLUMN_SIZE) {
            layout = getView_norm(ActionOperator.C_COLUMN_INDEX); // For project board, draw C if position == 3 for KWLEC
        }
        ((ViewPager) collection).addView(layout, 0);
        return layout;
    }

    /**
     * Asks for confirmation, then deletes the pressed item and, on the L&E page, the E item on the
     * same row. It returns true so the long press is consumed and no normal click follows.
     */
    private boolean longClick(final ListView lv, int position, final int columnIndex) {
        // The item is read when the dialog is built, so Yes deletes the item that was under the
        // finger at press time.
        final Item old_item = (Item) lv.getItemAtPosition(position);
        // On the L&E page the row also shows the E item at the same position, if there is one,
        // which is deleted with its L item.
        ArrayList<Item> evidence_column = ((ChartAdapter) lv.getAdapter()).evidence_column;
        // Normal pages pass null as the evidence list, so old_e_item is null there. On the L&E
        // page, pressing row 2 when the E list holds only 2 items also gives null, and only the L
        // item is deleted.
        final Item old_e_item = evidence_column == null || evidence_column.size() <= position ? null : evidence_column.get(position);
        //Set up the original dialog.
        final WeCollabrifyAlertDialog dialog = new WeCollabrifyAlertDialog(context);
        dialog.setTitle("Delete Item");
        dialog.setMessage("Are you sure you want to delete this item?");

        // Add clicking listener
        dialog.setPositiveButton("Yes", new View.OnClickListener() {
            public void onClick(View v) {
                // The item is stamped with the column it is deleted from before it is handed to
                // the local delete.
                old_item.setColumnIndex(columnIndex);
                if (inSession()) {
                    ArrayList<WeKWLProtocolBuffer.ChartItem_PB> items = new ArrayList<WeKWLProtocolBuffer.ChartItem_PB>();
                    // Each deleted item goes into the packet by its id and column, with empty
                    // text.
                    items.add(operator.getChartItem(old_item.getItemID(), -1, columnIndex, -1, ""));
                    if (old_e_item != null)
                        items.add(operator.getChartItem(old_e_item.getItemID(), -1, ActionOperator.E_COLUMN_INDEX, -1, ""));
                    // In a session nothing is changed locally here; only the packet is sent.
                    chartActivity.sendPacket(WeKWLProtocolBuffer.ActionType_PB.NEW_ACTION, WeKWLProtocolBuffer.EventType_PB.DELETE_ITEM, items);
                } else {
                    ArrayList<Item> items = new ArrayList<Item>();
                    items.add(old_item);
                    if (old_e_item != null) {
                        old_e_item.setColumnIndex(ActionOperator.E_COLUMN_INDEX);
                        items.add(old_e_item);
                    }
                    // Offline, the items are deleted through the operator, and the column is then
                    // refreshed from the activity.
                    operator.deleteItem(items, true);
                    chartActivity.pullNewData(columnIndex);
                }
                dialog.dismiss();
            }
        });
        dialog.setNeutralButton("Cancel", new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Show dialog
        dialog.show();

        return true;
    }

    /**
     * Opens an edit dialog prefilled with the item's text. Save applies the text to a copy of the
     * item, and Delete removes the original.
     */
    private void normalClick(final ListView lv, int position, final int columnIndex) {
        //Construct a dialog for user to edit item; create page content and attach to page.
        final WeCollabrifyAlertDialog dialog = new WeCollabrifyAlertDialog(context);
        dialog.setContent(R.layout.kwl_view_sentence);
        dialog.setTitle("Edit Item");
        final EditText editTextBox = (EditText) dialog.getContentView().findViewById(R.id.vs_box);
        TextView titleTV = (TextView) dialog.getContentView().findViewById(R.id.vs_title);
        // The dialog heading shows the column's question title, not its short name.
        titleTV.setText(kwl_columns.get(columnIndex).getTitle());

        final Item old_item = (Item) lv.getItemAtPosition(position);
        old_item.setColumnIndex(columnIndex);
        // Add clicking listener
        dialog.setPositiveButton("Save", new View.OnClickListener() {
            public void onClick(View v) {
                // The edit is made on a new Item built from the old one, so old_item's text stays
                // as it was.
                Item newItem = new Item(old_item);
                String val = editTextBox.getText().toString();
                newItem.setText(val);
                if (inSession()) {
                    ArrayList<WeKWLProtocolBuffer.ChartItem_PB> items = new ArrayList<WeKWLProtocolBuffer.ChartItem_PB>();
                    // Unlike a delete, the edit packet carries the new text with the item id.
                    items.add(operator.getChartItem(newItem.getItemID(), -1, columnIndex, -1, val));
                    chartActivity.sendPacket(WeKWLProtocolBuffer.ActionType_PB.NEW_ACTION, WeKWLProtocolBuffer.EventType_PB.EDIT_ITEM, items);
                } else {
                    ArrayList<Item> items = new ArrayList<Item>();
                    items.add(newItem);
                    operator.editItem(items, true);
                    chartActivity.pullNewData(columnIndex);
                }

                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("Delete", new View.OnClickListener() {
            public void onClick(View v) {

                if (inSession()) {
                    ArrayList<WeKWLProtocolBuffer.ChartItem_PB> items = new ArrayList<WeKWLProtocolBuffer.ChartItem_PB>();
                    items.add(operator.getChartItem(old_item.getItemID(), -1, columnIndex, -1, ""));
                    chartActivity.sendPacket(WeKWLProtocolBuffer.ActionType_PB.NEW_ACTION, WeKWLProtocolBuffer.EventType_PB.DELETE_ITEM, items);
                } else {
                    ArrayList<Item> items = new ArrayList<Item>();
                    items.add(old_item);
                    operator.deleteItem(items, true);
                    chartActivity.pullNewData(columnIndex);
                }

                dialog.dismiss();
            }
        });
        dialog.setNeutralButton("Cancel", new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Show dialog
        editTextBox.setText(old_item.getText());
        // Places the cursor after the existing text.
        editTextBox.setSelection(editTextBox.length());
        dialog.show();
    }

    // Update the description of the empty page
    private void updateDescript(int columnIndex) {
        // An empty column shows its title as a hint. INVISIBLE hides the hint but keeps its layout
        // space.
        if (kwl_columns.get(columnIndex).getItems().size() == 0) {
            cp_descript.setText(kwl_columns.get(columnIndex).getTitle());
            cp_descript.setVisibility(TextView.VISIBLE);
        } else {
            cp_descript.setVisibility(TextView.INVISIBLE);
        }

    }

    // Update the descript page for EL
    private void updateDescriptEL() {
        System.out.println("updating the descript el: " + kwl_columns.get(ActionOperator.L_COLUMN_INDEX).getItems().size());
        // Only the L column's size decides; the E hint is shown or hidden along with L's.
        if (kwl_columns.get(ActionOperator.L_COLUMN_INDEX).getItems().size() == 0) {
            el_l_descript.setText(kwl_columns.get(ActionOperator.L_COLUMN_INDEX).getTitle());
            el_e_descript.setText(kwl_columns.get(ActionOperator.E_COLUMN_INDEX).getTitle());
            el_l_descript.setVisibility(TextView.VISIBLE);
            el_e_descript.setVisibility(TextView.VISIBLE);
        } else {
            el_l_descript.setVisibility(TextView.INVISIBLE);
            el_e_descript.setVisibility(TextView.INVISIBLE);
        }
    }

    /**
     * Get views for regular columns (includes K-W-L-C and K-W-L-E pages)
     */
    private View getView_norm(final int columnIndex) {
        // Used for every single-column page, including the C page, which is passed C_COLUMN_INDEX
        // rather than its position.
        Column kwl_column = kwl_columns.get(columnIndex);

        // The page header uses the column's short name, while hints and dialogs use its title.
        String header = kwl_column.getName();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.kwl_chart_page, null);
        TextView title_tv = (TextView) layout.findViewById(R.id.cp_title);
        title_tv.setText(header);

        // Must be bound before updateDescript, which reads this field.
        cp_descript = (TextView) layout.findViewById(R.id.cp_descript);
        updateDescript(columnIndex);

        final ListView lv = (ListView) layout.findViewById(R.id.cp_lv);

        // A null evidence list marks this as a single-column page for longClick.
        ChartAdapter adapter = new ChartAdapter(context, R.layout.kwl_adapter_list_item, kwl_column.getArrayListItems(), null);
        lv.setAdapter(adapter);
        // The list's cache color is set to the paper color, matching the page behind it.
        lv.setCacheColorHint(context.getResources().getColor(R.color.kwl_paper));
        //Setup the listeners (long click, click)
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // Each listener captures this page's columnIndex, so edits go to the right column
                // no matter which page is current.
                return longClick(lv, position, columnIndex);
            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() { // click to modify item
            public void onItemClick(AdapterView<?> adapter, View view, int itemPos, long arg) {
                normalClick(lv, itemPos, columnIndex);
            }
        });

        return layout;
    }

    /**
     * Get views for E-L column pair
     */
    private View getView_el() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Builds the shared L&E page, with L and E titles and hints side by side over one list.
        View layout = inflater.inflate(R.layout.kwl_chart_page_el, null);
        TextView l_title_tv = (TextView) layout.findViewById(R.id.cpel_title_l);
        TextView e_title_tv = (TextView) layout.findViewById(R.id.cpel_title_e);
        l_title_tv.setText(kwl_columns.get(ActionOperator.L_COLUMN_INDEX).getName());
        e_title_tv.setText(kwl_columns.get(ActionOperator.E_COLUMN_INDEX).getName());

        el_l_descript = (TextView) layout.findViewById(R.id.cpel_l_descript);
        el_e_descript = (TextView) layout.findViewById(R.id.cpel_e_descript);
        // Both hint fields must be bound before this call reads them.
        updateDescriptEL();

        final ListView lv_el = (ListView) layout.findViewById(R.id.cpel_lv);
        // need to get the items in evidence as well <E>

        ChartAdapter adapter_el = new ChartAdapter(context, R.layout.kwl_adapter_list_item,
                kwl_columns.get(ActionOperator.L_COLUMN_INDEX).getArrayListItems(), kwl_columns.get(ActionOperator.E_COLUMN_INDEX).getArrayListItems());
        // Rows come from the L items, and the E items ride along as evidence_column, so row i
        // pairs L[i] with E[i].
        lv_el.setAdapter(adapter_el);

        lv_el.setCacheColorHint(context.getResources().getColor(R.color.kwl_paper));

        //Setup the listeners (long click, click)
        lv_el.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // The long press deletes the L item together with its paired E item.
                boolean rst = longClick(lv_el, position, ActionOperator.L_COLUMN_INDEX);
                updateDescriptEL();
                return rst;
            }

        });

        lv_el.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View view, int itemPos, long arg) {
                //Construct a dialog for user to edit item; create page content and attach to page.
                final WeCollabrifyAlertDialog dialog = new WeCollabrifyAlertDialog(context);
                dialog.setContent(R.layout.kwl_view_sentence_el);
                dialog.setTitle("Edit Item");
                final EditText editTextBox_e = (EditText) dialog.getContentView().findViewById(R.id.vsel_box_e);
                final EditText editTextBox_l = (EditText) dialog.getContentView().findViewById(R.id.vsel_box_l);
                TextView titleTV = (TextView) dialog.getContentView().findViewById(R.id.vsel_title);
                titleTV.setText(kwl_columns.get(ActionOperator.L_COLUMN_INDEX).getTitle());
                TextView titleTV2 = (TextView) dialog.getContentView().findViewById(R.id.vsel_title2);
                titleTV2.setText(kwl_columns.get(ActionOperator.E_COLUMN_INDEX).getTitle());

                ChartAdapter ca = (ChartAdapter) adapter.getAdapter();
                // The L item comes through the adapter, and its E partner is looked up at the same
                // index.
                final Item old_l_item = ca.getItem(itemPos);
                old_l_item.setColumnIndex(ActionOperator.L_COLUMN_INDEX);

                // Expects an E item on every L row, because ArrayList.get throws if the E list is
                // shorter than itemPos + 1.
                final Item old_e_item = ca.evidence_column.get(itemPos);
                old_e_item.setColumnIndex(ActionOperator.E_COLUMN_INDEX);

                // Add clicking listener
                dialog.setPositiveButton("Save", new View.OnClickListener() {
                    public void onClick(View v) {
                        Item newLItem = new Item(old_l_item);
                        Item newEItem = new Item(old_e_item);
                        String val_e = editTextBox_e.getText().toString();
                        String val_l = editTextBox_l.getText().toString();
                        newLItem.setText(val_l);
                        newEItem.setText(val_e);
                        if (inSession()) {
                            ArrayList<WeKWLProtocolBuffer.ChartItem_PB> items = new ArrayList<WeKWLProtocolBuffer.ChartItem_PB>();
                            // Both the L edit and the E edit go in a single EDIT_ITEM packet.
                            items.add(operator.getChartItem(newLItem.getItemID(), -1, ActionOperator.L_COLUMN_INDEX, -1, val_l));
                            items.add(operator.getChartItem(newEItem.getItemID(), -1, ActionOperator.E_COLUMN_INDEX, -1, val_e));

                            chartActivity.sendPacket(WeKWLProtocolBuffer.ActionType_PB.NEW_ACTION, WeKWLProtocolBuffer.EventType_PB.EDIT_ITEM, items);
                        } else {
                            ArrayList<Item> items = new ArrayList<Item>();
                            items.add(newLItem);
                            items.add(newEItem);
                            operator.editItem(items, true);
                            chartActivity.pullNewData(2);
                            // Hints are refreshed only on the offline path, after the local edit.
                            updateDescriptEL();
                        }

                        dialog.dismiss();
                    }
                });
                dialog.setNegativeButton("Delete", new View.OnClickListener() {
                    public void onClick(View v) {
                        if (inSession()) {
                            ArrayList<WeKWLProtocolBuffer.ChartItem_PB> items = new ArrayList<WeKWLProtocolBuffer.ChartItem_PB>();
                            items.add(operator.getChartItem(old_l_item.getItemID(), -1, ActionOperator.L_COLUMN_INDEX, -1, ""));
                            // The paired E item is always deleted together with its L item.
                            items.add(operator.getChartItem(old_e_item.getItemID(), -1, ActionOperator.E_COLUMN_INDEX, -1, ""));
                            chartActivity.sendPacket(WeKWLProtocolBuffer.ActionType_PB.NEW_ACTION, WeKWLProtocolBuffer.EventType_PB.DELETE_ITEM, items);
                        } else {
                            ArrayList<Item> items = new ArrayList<Item>();
                            items.add(old_l_item);
                            items.add(old_e_item);
                            operator.deleteItem(items, true);
                            chartActivity.pullNewData(2);
                            updateDescriptEL();
                        }

                        dialog.dismiss();
                    }
                });
                dialog.setNeutralButton("Cancel", new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Show dialog
                String text_e = old_e_item.getText();
                String text_l = old_l_item.getText();

                // Both boxes open with the cursor after their existing text.
                editTextBox_e.setText(text_e);
                editTextBox_e.setSelection(editTextBox_e.length());
                editTextBox_l.setText(text_l);
                editTextBox_l.setSelection(editTextBox_l.length());
                dialog.show();
            }
        });

        return layout;
    }

    //Removes the page from the view.
    @Override
    public void destroyItem(View pager, int position, Object view) {

        ((ViewPager) pager).removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by their own view, matching what instantiateItem returns.
        return view.equals(object);
    }

    /**
     * This and the other empty overrides below keep no pager state between updates.
     */
    @Override

    public void finishUpdate(View view) {
    }

    @Override
    public void restoreState(Parcelable p, ClassLoader c) {
    }

    @Override
    public Parcelable saveState() {
        // No state is saved, so after a restore each page is rebuilt from the columns.
        return null;
    }


    @Override
    public void startUpdate(View view) {
    }

    /**
     * Decides between the packet path and the local path in every dialog action.
     */
    public boolean inSession() {
        return chartActivity.inSession();
    }
}
