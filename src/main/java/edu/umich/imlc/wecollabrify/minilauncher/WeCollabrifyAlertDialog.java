package edu.umich.imlc.wecollabrify.minilauncher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

/**
 * Implementation of a WeCollabrify alert dialog.
 */
public class WeCollabrifyAlertDialog implements WeCollabrifyAlertViewBuilder
{
	/**
	 * Wraps a WeCollabrifyAlertView in an AlertDialog; every setter forwards to that view and
	 * takes effect only when show() builds it.
	 */
	private Context context;
	private AlertDialog dialog;

	private WeCollabrifyAlertView alertView;
	
	/**
	 * Constructor
	 * @param context_ <code>Context</code> within which the dialog needs to be shown
	 */
	public WeCollabrifyAlertDialog (Context context_)
	{		
		context = context_;			
		// The alert view wraps its content size in both directions.
		alertView = new WeCollabrifyAlertView (context, new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		dialog = new AlertDialog.Builder(context).create();
		
		dialog.setCancelable(false);
		// Shown at once, before any content exists; the dialog appears empty until show() sets the
		// built view.
		dialog.show();		
		
		// An AlertDialog without an EditText keeps these flags set, which would stop the soft
		// keyboard from reaching input fields in custom content.
		dialog.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);		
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
	 * Set the cancelable property of the dialog
	 * @param cancelable_ <code>boolean</code> value
	 */
	public void setCancelable (boolean cancelable_)
	{
		// Overrides the non-cancelable default set in the constructor.
		dialog.setCancelable(cancelable_);
	}
	
	/**
	 * Set the onCancelListener of the dialog
	 * @param onCancelListener <code>OnCancelListener</code> instance
	 */
	public void setOnCancelListener (DialogInterface.OnCancelListener onCancelListener)
	{
		dialog.setOnCancelListener(onCancelListener);
	}
	
	/**
	 * Set the onDismissListener of the dialog
	 * @param onDismissListener <code>OnDismissListener</code> instance
	 */
	public void setOnDismissListener (DialogInterface.OnDismissListener onDismissListener)
	{
		dialog.setOnDismissListener(onDismissListener);
	}
	
	/**
	 * Creates the actual view of the dialog
	 */
	public void show ()
	{
		// Builds the view from the settings made so far; anything set after this call has no
		// effect unless show() is called again.
		dialog.setContentView(alertView.build());
	}	
	
	/**
	 * Set the header color for the dialog
	 * @param color <code>int</code> ARGB representation of the color
	 */
	@Override
	public void setHeaderColor (int color)
	{
		alertView.setHeaderColor(color);
	}
	
	/**
	 * Set the header color by passing the resource id of the color
	 * @param colorResourceId <code>int</code> resource id of the color
	 */
	@Override
	public void setHeaderColorByResource (int colorResourceId)
	{
		alertView.setHeaderColorByResource(colorResourceId);
	}
	
	/**
	 * Set the border color by passing the resource id of the color
	 * @param colorResourceId resource id of the color
	 */
	@Override
	public void setBorderColorByResource (int colorResourceId)
	{
		alertView.setBorderColorByResource(colorResourceId);
	}
		
	/**
	 * Set the border color for the dialog
	 * @param color <code>int</code> ARGB representation of the color
	 */
	@Override
	public void setBorderColor (int color)
	{
		alertView.setBorderColor(color);
	}
		
	/**
	 * Set the main body content for the dialog by passing the resource id for an inflatable layout
	 * @param contentResourceId <code>int</code> resource id
	 */
	@Override
	public void setContent (int contentResourceId)
	{
		alertView.setContent(contentResourceId);
	}
	
	/**
	 * Set the main body content for the dialog by passing the View instance
	 * @param contentView <code>View</code> instance to set as the content view
	 */
	@Override
	public void setContent (View contentView)
	{
		alertView.setContent(contentView);		
	}
	
	/**
	 * Set the message for the dialog
	 * @param message <code>CharSequence</code> message to set 
	 */
	@Override
	public void setMessage (CharSequence message)
	{
		alertView.setMessage (message);
	}
	
	/**
	 * Set the message for the dialog by resource id
	 * @param messageResourceId resource id for the message
	 */
	@Override
	public void setMessage (int messageResourceId)
	{
		alertView.setMessage (messageResourceId);
	}	
	
	/**
	 * Set the positive button for the dialog
	 * @param text <code>CharSequence</code> text
	 * @param listener <code>OnClickListener</code> which will be used for click monitoring
	 */
	@Override
	public void setPositiveButton (CharSequence text, View.OnClickListener listener)
	{
		alertView.setPositiveButton (text, listener);
	}
	
	/**
	 * Set the positive button for the dialog (Sets button text using the text resource id)
	 * @param textResourceId resource id for the button text
	 * @param listener <code>OnClickListener</code> which will be used for click monitoring
	 */
	@Override
	public void setPositiveButton (int textResourceId, View.OnClickListener listener)
	{
		alertView.setPositiveButton(textResourceId, listener);
	}
	
	/** 
	 * Set the title for the dialog
	 * @param title_ <code>CharSequence</code> text to set as title
	 */
	@Override
	public void setTitle (CharSequence title_)
	{
		alertView.setTitle(title_);
	}
	
	/** 
	 * Set the title for the dialog
	 * @param titleResourceId resource id for the title text
	 */
	@Override
	public void setTitle (int titleResourceId)
	{
		alertView.setTitle(titleResourceId);
	}
	
	/**
	 * Set the negative button for the dialog
	 * @param text <code>CharSequence</code> text
	 * @param listener <code>OnClickListener</code> which will be used for click monitoring
	 */
	@Override
	public void setNegativeButton (CharSequence text, View.OnClickListener listener)
	{
		alertView.setNegativeButton (text, listener);
	}
	
	/**
	 * Set the negative button for the dialog (Sets button text using the text resource id)
	 * @param textResourceId resource id for the button text
	 * @param listener <code>OnClickListener</code> which will be used for click monitoring
	 */
	@Override
	public void setNegativeButton (int textResourceId, View.OnClickListener listener)
	{
		alertView.setNegativeButton(textResourceId, listener);
	}
	
	/**
	 * Set neutral button for the dialog
	 * @param text <code>CharSequence</code> text
	 * @param listener <code>OnClickListener</code> which will be used for click monitoring
	 */
	@Override
	public void setNeutralButton (CharSequence text, View.OnClickListener listener)
	{
		alertView.setNeutralButton (text, listener);
	}
	
	/**
	 * Set the neutral button for the dialog (Sets button text using the text resource id)
	 * @param textResourceId resource id for the button text
	 * @param listener <code>OnClickListener</code> which will be used for click monitoring
	 */
	@Override
	public void setNeutralButton (int textResourceId, View.OnClickListener listener)
	{
		alertView.setNeutralButton(textResourceId, listener);
	}
	
	/**
	 * Get the actual content view that was set using {@link #setContent}
	 * @return <code>View</code> that represents the actual content view
	 */
	@Override
	public View getContentView ()
	{
		return alertView.getContentView();
	}
	
	/**
	 *  Set padding for the actual content view that was set using {@link #setContent}
	 * @param left <code>int</code> left padding in number of pixels
	 * @param top <code>int</code> top padding in number of pixels
	 * @param right <code>int</code> right padding in number of pixels
	 * @param bottom <code>int</code> bottom padding in number of pixels
	 */
	@Override
	public void setContentPadding (int left, int top, int right, int bottom)
	{
		alertView.setContentPadding(left, top, right, bottom);
	}
}
