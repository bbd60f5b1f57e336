package edu.umich.imlc.wecollabrify.minilauncher;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of the gallery of app logos from which a new file's type is chosen. Types without an
 * app (Unknown) are left out. Each item is the type's name.
 */
public class AppLogoAdapter extends BaseAdapter
{
	private Context context;
	private List<MyDeskFileTypes> types = new ArrayList<MyDeskFileTypes>();

	/**
	 * Constructor
	 * @param types_ the file types to offer
	 * @param context_ within which to display the logos
	 */
	public AppLogoAdapter (MyDeskFileTypes[] types_, Context context_)
	{
		context = context_;
		for (MyDeskFileTypes type : types_)
		{
			// A type with no main activity has no app to open, so it gets no logo.
			if (type.getMainActivity() != null)
			{
				types.add(type);
			}
		}
	}

	@Override
	public int getCount ()
	{
		return types.size();
	}

	/**
	 * @return the name of the type at the position, a <code>String</code>
	 */
	@Override
	public Object getItem (int position)
	{
		return types.get(position).name();
	}

	@Override
	public long getItemId (int position)
	{
		// Positions count the filtered list, so they can differ from positions in the array given
		// to the constructor.
		return position;
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent)
	{
		// Reuses the gallery's recycled view when there is one. Padding and layout parameters
		// never change, so they are set only on new views.
		ImageView logo = (ImageView) convertView;
		if (logo == null)
		{
			logo = new ImageView(context);
			logo.setAdjustViewBounds(true);
			logo.setPadding(10, 10, 10, 10);
			logo.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.WRAP_CONTENT));
		}
		MyDeskFileTypes type = types.get(position);
		logo.setImageResource(type.getLogoResource());
		logo.setContentDescription(type.name());
		return logo;
	}
}
