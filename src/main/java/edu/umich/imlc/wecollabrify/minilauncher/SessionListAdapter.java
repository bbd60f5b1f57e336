/*
 * Shows a list of Collabrify sessions, one row each, with the session name and a button labelled
 * and tinted by the session type taken from its tags. The passed-in list is kept, not copied into
 * the ArrayAdapter's own store, so getCount, getItem and getView all read that list, and changes
 * to it are what the list view sees.
 */
package edu.umich.imlc.wecollabrify.minilauncher;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import edu.umich.imlc.collabrify.client.CollabrifySession;
import edu.umich.imlc.wecollabrify.R;

import java.util.Arrays;
import java.util.List;

/**
 * Adapter representing the list of sessions currently active.
 */
public class SessionListAdapter extends ArrayAdapter<String> 
{
	private final Context context;
	private final List<CollabrifySession> sessionList;	
	private int borderCornerRadius;	
	private int borderEdgeThickness;
	private float[] cornerRadii;
	private LayoutInflater mInflater;

	/**
	 * Constructor
	 * @param context_ within which to display the list.
	 * @param sessionList_ List of active sessions
	 */

	public SessionListAdapter (Context context_, List<CollabrifySession> sessionList_) 
	{
		// No items are handed to the superclass; the overrides below read sessionList instead.
		super(context_, R.id.label);
		context = context_;
		sessionList = sessionList_;

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		Resources r = context.getResources();
		borderCornerRadius = r.getDimensionPixelSize(R.dimen.filelistroundedButtonCornerRadius);
		borderEdgeThickness = r.getDimensionPixelSize(R.dimen.filelistroundedButtonBorderThickness);		

		cornerRadii = new float[8];
		Arrays.fill(cornerRadii, borderCornerRadius);
	}

	@Override
	@SuppressLint("ResourceAsColor") 
	public View getView (int position, View convertView, ViewGroup parent) 
	{		
		// A row is inflated only when none is recycled, so every view in a reused row must be set
		// again below or it keeps the old session's values.
		if(convertView == null) 
		{				
			convertView = mInflater.inflate(R.layout.collabrify_session_list_item_two, null);
		}	

		CollabrifySession session = sessionList.get (position);
		List<String> tags = session.sessionTags();
		// The type comes from the session's tags and gives both the button label and its color.
		MyDeskFileTypes sessionType = MyDeskFileTypes.get(tags);

		TextView sessionNameTV = (TextView) convertView.findViewById(R.id.sessionNameTV);			
		sessionNameTV.setText(session.name());
		
		Button sessionTypeButton = (Button) convertView.findViewById(R.id.sessionType);
		sessionTypeButton.setText(sessionType.name());

		WeCollabrifyButtonBackground background = new WeCollabrifyButtonBackground(context, sessionType.getAppLabelColor(context), false);					
		// 0xc9 is 201 of 255, so the background is about 79% opaque.
		background.setAlpha(0xc9);							
		background.setBorderColor(Color.BLACK);
		background.setCornerRadius(borderCornerRadius);			
		background.setBorderThickness(borderEdgeThickness);

		// setBackground exists only from API 16; older versions fall back to
		// setBackgroundDrawable.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) 
		{
			sessionTypeButton.setBackground(background.getDrawable());
		} 
		else 
		{
			sessionTypeButton.setBackgroundDrawable(background.getDrawable());
		} 


		return convertView;
	}

	@Override
	public int getCount() 
	{
		return sessionList.size(); 
	}


	@Override
	public String getItem(int position) 
	{
		// The item is the session name, which matches the adapter's String type.
		return sessionList.get(position).name();
	}


	@Override
	public long getItemId(int position){
		// The id is just the position, so it changes if the list is reordered.
		return position;
	}
}
