/*
 * Feeds a list view with one row per WeMapColors value, each row showing a colour swatch and its
 * label. The row at selectedPosition gets the dialog neutral-button background, so callers move
 * the highlight with setSelected and let the list redraw.
 */
package edu.umich.imlc.wecollabrify.wemap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import edu.umich.imlc.wecollabrify.R;

public class ColorPickerListAdapter extends BaseAdapter
{
	private Context context;
	private LayoutInflater mInflater;
	/**
	 * Starts on Blue's list position, so a highlight shows before any setSelected call; getView
	 * compares each row position against it.
	 */
	public int selectedPosition = WeMapColors.Blue.getListPosition();

	public ColorPickerListAdapter(Context context_){
		context = context_;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount()
	{
		return WeMapColors.values().length;
	}

	@Override
	public Object getItem(int position)
	{
		return WeMapColors.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A new row is inflated on every call, so no background carries over from an earlier row,
		// and unselected rows keep the layout's own background.
		View rowView = mInflater.inflate(R.layout.wemap_color_picker_list_item, null);
		WeMapColors color = (WeMapColors) getItem(position);

		if (position == selectedPosition){
			rowView.setBackgroundColor(context.getResources().getColor(R.color.wecollabrify_dialog_neutral_button_background));
		}

		View colorView = rowView.findViewById(R.id.wemap_color_picker_list_item_color_view);
		colorView.setBackgroundColor(color.getColor(context));

		TextView colorText = (TextView) rowView.findViewById(R.id.wemap_color_picker_list_item_color_textview);
		colorText.setText(color.getString(context));
		return rowView;
	}

	/**
	 * Changes only the field; rows already on screen keep their old background until the list asks
	 * for them again.
	 */
	public void setSelected(int selectedPosition_){
		selectedPosition = selectedPosition_;
	}
}
