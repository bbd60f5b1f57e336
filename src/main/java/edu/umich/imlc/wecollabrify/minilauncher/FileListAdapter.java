package edu.umich.imlc.wecollabrify.minilauncher;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.TextView;

import edu.umich.imlc.wecollabrify.R;

/**
 * Adapter of the launcher's file list: one row per file of the MyDesk files provider, with the
 * file's name and a label in its app's colour naming its type. The cursor must hold the columns
 * _id, name and file_type.
 */
public class FileListAdapter extends CursorAdapter
{
	private LayoutInflater mInflater;
	private int borderCornerRadius;
	private int borderEdgeThickness;

	/**
	 * Constructor
	 * @param context_ within which to display the list
	 * @param cursor_ rows of the files provider, or <code>null</code> until the first load
	 * @param flags_ <code>CursorAdapter</code> flags
	 * @param gv_ <code>Globals</code> instance
	 */
	public FileListAdapter (Context context_, Cursor cursor_, int flags_, Globals gv_)
	{
		super(context_, cursor_, flags_);
		mInflater = LayoutInflater.from(context_);

		Resources r = context_.getResources();
		// Read once in pixels here rather than on every bind.
		borderCornerRadius = r.getDimensionPixelSize(R.dimen.filelistroundedButtonCornerRadius);
		borderEdgeThickness = r.getDimensionPixelSize(R.dimen.filelistroundedButtonBorderThickness);
	}

	@Override
	public View newView (Context context, Cursor cursor, ViewGroup parent)
	{
		return mInflater.inflate(R.layout.minilauncher_file_list_item, parent, false);
	}

	@Override
	public void bindView (View view, Context context, Cursor cursor)
	{
		// getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks the column.
		String fileType = cursor.getString(cursor.getColumnIndexOrThrow("file_type"));

		TextView fileNameTV = (TextView) view.findViewById(R.id.filelist_title);
		fileNameTV.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));

		Button fileTypeButton = (Button) view.findViewById(R.id.filelist_type);
		fileTypeButton.setText(fileType);

		// A new background on every bind, since a recycled row may have shown another type's
		// colour.
		WeCollabrifyButtonBackground background = new WeCollabrifyButtonBackground(context, MyDeskFileTypes.get(fileType).getAppLabelColor(context), false);
		// 0xc9 is 201 of 255, about 79% opaque.
		background.setAlpha(0xc9);
		background.setBorderColor(Color.BLACK);
		background.setCornerRadius(borderCornerRadius);
		background.setBorderThickness(borderEdgeThickness);
		fileTypeButton.setBackground(background.getDrawable());
	}
}
