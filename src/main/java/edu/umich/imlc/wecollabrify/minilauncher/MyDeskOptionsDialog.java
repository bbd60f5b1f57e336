package edu.umich.imlc.wecollabrify.minilauncher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import edu.umich.imlc.wecollabrify.R;

import java.util.Arrays;

/**
 * Dialog displaying a set of option buttons.
 */

public class MyDeskOptionsDialog 
{
	private final int BUTTON_CORNER_RADIUS = 15;

	private Context context;
	private ViewGroup content, buttonColumn0, buttonColumn1;
	private TextView title;
	private AlertDialog dialog;

	private int borderCornerRadius;
	private int borderEdgeThickness;
	private LinearLayout header;
	private float[] cornerRadii = new float[8];
	private int numButtons = 0;

	/**
	 * Constructor
	 * @param context_ <code>Context</code> within which to show the dialog	
	 * @param themeColor <code>int</code> indicating the theming color for the dialog
	 */
	public MyDeskOptionsDialog (Context context_, int themeColor)
	{
		context = context_;

		Resources r = context.getResources();
		borderCornerRadius = r.getDimensionPixelSize(R.dimen.wecollabrify_button_corner_radius);
		borderEdgeThickness = r.getDimensionPixelSize(R.dimen.wecollabrify_button_border_thickness);	

		// The dialog is shown here, before any content is set, because its views exist only after
		// setContentView; callers fill it in while it is already on screen.
		dialog = new AlertDialog.Builder(context).create();

		// Not cancelable: the dialog closes only through dismiss(), typically from a button
		// listener.
		dialog.setCancelable(false);
		dialog.show();
		// Must follow show(); every findViewById below depends on this layout being in place.
		dialog.setContentView(R.layout.mydesk_apps_options_dialog);

		// Clear the flags on the dialog window which prevent
		// the window from accepting key input.
		dialog.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

		header = (LinearLayout)dialog.findViewById(R.id.headerLL);
		// Hidden until setTitle is called, so an untitled dialog shows no empty header.
		header.setVisibility(View.INVISIBLE);
		title = (TextView)dialog.findViewById(R.id.dialogTitleTV);
		title.setTypeface(Fonts.ChalkboardSE(context), Typeface.BOLD);

		buttonColumn0 = (ViewGroup)dialog.findViewById(R.id.optionsColumnOneButtons);
		buttonColumn1 = (ViewGroup)dialog.findViewById(R.id.optionsColumnTwoButtons);

		LinearLayout rootLayout = (LinearLayout)dialog.findViewById(R.id.optionsDialogLL);
		GradientDrawable roundedBackground = new GradientDrawable();
		roundedBackground.setShape(GradientDrawable.RECTANGLE);
		roundedBackground.setColor(themeColor);
		roundedBackground.setStroke(borderEdgeThickness, context.getResources().getColor(R.color.wecollabrify_dialog_border));

		// This local array shadows the field of the same name; it carries the border radius, while
		// the field keeps the smaller button radius.
		float[] cornerRadii = new float[8];
		Arrays.fill(cornerRadii, borderCornerRadius);

		roundedBackground.setCornerRadii (cornerRadii);

		ScrollView buttonSV = (ScrollView)dialog.findViewById(R.id.buttonSV);

		GradientDrawable background = new GradientDrawable();
		background.setShape(GradientDrawable.RECTANGLE);
		background.setColor(context.getResources().getColor(R.color.kwl_white));		
		
		// Only the bottom corners are rounded, so the button area sits flush under the header and
		// fits the outer rounded border.
		float smallCornerRadius = 13;
		background.setCornerRadii (new float[] {0, 0, 0, 0, smallCornerRadius, smallCornerRadius, smallCornerRadius, smallCornerRadius });

		// setBackground exists only from API 16; older versions need the deprecated
		// setBackgroundDrawable.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) 
		{
			rootLayout.setBackground(roundedBackground);
			buttonSV.setBackground(background);
		} 
		else 
		{
			rootLayout.setBackgroundDrawable(roundedBackground);
			buttonSV.setBackgroundDrawable(background);
		} 

		// Fills the field, not the local, so every button added later gets BUTTON_CORNER_RADIUS
		// corners.
		Arrays.fill(this.cornerRadii, BUTTON_CORNER_RADIUS);
	}


	/**
	 * Get the <code>View</code> that represents the dialog's content
	 * @return <code>View</code> that represents the dialog's content
	 */
	public View getContentView ()
	{
		return content;
	}

	/**
	 * Set the content for the dialog by passing the resource id
	 * @param contentResourceId <code>int</code> id
	 */
	public void setContent (int contentResourceId)
	{
		// Each call adds to the same container, so calling setContent twice stacks both contents.
		content = (ViewGroup)dialog.findViewById(R.id.contentLL);
		ViewGroup.inflate(context, contentResourceId, content);
	}

	/**
	 * Set the content for the dialog by passing the View instance
	 * @param contentView <code>View</code> instance to set as the content view
	 */
	public void setContent (View contentView)
	{
		content = (ViewGroup)dialog.findViewById(R.id.contentLL);
		content.addView(contentView);
	}

	/**
	 * Set the title for the dialog
	 * @param text title text
	 */
	public void setTitle (String text)
	{
		header.setVisibility(View.VISIBLE);
		title.setText(text);
	}

	/**
	 * Dismiss the dialog
	 */
	public void dismiss ()
	{
		dialog.dismiss();
	}

	/**
	 * Check whether the dialog is being displayed or not
	 * @return <code>true</code> if the dialog is being currently displayed
	 */
	public boolean isShowing ()
	{
		return dialog.isShowing();
	}


	/**
	 * Add a button option to the dialog
	 * @param buttonColor color of the button
	 * @param buttonText Text to display on the button
	 * @param textColor color of the text
	 * @param ocl Listener to query click events from the button
	 */
	public void addButtonOption (int buttonColor, String buttonText, int textColor, android.view.View.OnClickListener ocl)
	{
		Button button = new Button(context);

		button.setText(buttonText);
		button.setTypeface(Fonts.ChalkboardSE(context), Typeface.BOLD);
		button.setOnClickListener(ocl);

		button.setTextAppearance(context, android.R.style.TextAppearance_Large);
		button.setTextColor(textColor);

		GradientDrawable background = new GradientDrawable();
		background.setShape(GradientDrawable.RECTANGLE);
		background.setColor(buttonColor);
		background.setCornerRadii (cornerRadii);
		background.setStroke (2, context.getResources().getColor(R.color.wecollabrify_dialog_border));

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 20, 0, 0);

		button.setLayoutParams(params);

		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) 
		{
			button.setBackground(background);
		} 
		else 
		{
			button.setBackgroundDrawable(background);
		}


		// Buttons alternate between the two columns: the 1st, 3rd, 5th go left and the 2nd, 4th go
		// right, so an odd count leaves the left column one longer.
		if (numButtons % 2 == 0)
		{
			buttonColumn0.addView(button, params);
		}
		else
		{
			buttonColumn1.addView(button, params);
		}


		numButtons++;
	}

	/**
	 * Does nothing; the dialog is already shown by the constructor.
	 */
	public void show ()
	{

	}

}
