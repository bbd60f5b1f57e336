package edu.umich.imlc.wecollabrify.minilauncher;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * Setters for a custom alert dialog; the view they configure is produced by build() on the
 * implementing class.
 */
public interface WeCollabrifyAlertViewBuilder {
	
	/**
	 * Sets the color of the background of the header section
	 * @param color 
	 */
	public void setHeaderColor(int color);
	
	/**
	 * Sets the color of the background of the title section by a color resource ID
	 * @param colorResourceId the color resource ID
	 */
	public void setHeaderColorByResource(int colorResourceId);
	
	/**
	 * Sets the color of the border around the alert dialog and around the root layout.
	 * @param colorResourceId the resource ID of the border color
	 */
	public void setBorderColorByResource(int colorResourceId);

	/**
	 * Sets the color of the border around the alert dialog and around the root layout.
	 * @param color integer representing the real, raw color value
	 */
	public void setBorderColor(int color);
	
	/**
	 * Sets the content of the alert dialog
	 * @param contentResourceId resource ID of the layout inflated to display the content
	 */
	public void setContent(int contentResourceId);

	/**
	 * Sets the content of the alert dialog
	 * @param contentView the view to display when the dialog is displayed
	 */
	public void setContent(View contentView);
	
	/**
	 * This method displays the message as the content of the dialog
	 * @param message  this is the message that will be displayed
	 */
	public void setMessage(CharSequence message);

	/**
	 * This method displays the message as the content of the dialog
	 * @param messageResourceId resource ID that should be displayed as the content message
	 */
    public void setMessage(int messageResourceId);

	/**
	 * Sets the text that will be displayed in the affirmative button as well as the function to perform
	 * when the button is clicked
	 * @param text text that will be displayed in the affirmative button
	 * @param listener the function to perform when the button is clicked
	 */
	public void setPositiveButton(CharSequence text, OnClickListener listener);
	
	 /**
	  * Sets the text that will be displayed in the affirmative button as well as the function to perform
	  * when the button is clicked
	 * @param textResourceId the text that will be displayed in the affirmative button
	 * @param listener
	 */
	public void setPositiveButton(int textResourceId, OnClickListener listener);
	
	/**
	 * Sets the text to display as the title
	 * @param title  the text that will be displayed
	 */
	public void setTitle(CharSequence title);
	
	/**
	 * Sets the text to display as the title
	 * @param titleResourceId the ID of the title resource that will be able to be converted to a string
	 */
	public void setTitle(int titleResourceId);
	
	/**
	 * Sets the text and click listener for the negative button on the Alert Dialog.
	 * @param text  the text which will be displayed on the button
	 * @param listener  the action that will be performed when the button is clicked
	 */
	public void setNegativeButton(CharSequence text, OnClickListener listener);
	
	/**
	 * Sets the text and click listener for the negative button on the Alert Dialog.
	 * @param textResourceId the ID of the text resource for the button title
	 * @param listener the action that will be performed when the button is clicked
	 */
	public void setNegativeButton(int textResourceId, OnClickListener listener);
	
	/**
	 * Sets the text and click listener for the neutral button on the Alert Dialog.
	 * @param text the text of the button
	 * @param listener the action that will be performed when the button is clicked
	 */
	public void setNeutralButton(CharSequence text, OnClickListener listener);
	
	/**
	 * Sets the text and click listener for the neutral button on the Alert Dialog.
	 * @param textResourceId text resource for the button title
	 * @param listener the action that will be performed when the button is clicked
	 */
	public void setNeutralButton(int textResourceId, OnClickListener listener);
	
	/**
	 * set the content padding to match the specified values
	 * @param left the number of pixels in the left padding
	 * @param top the number of pixels in the top padding
	 * @param right the number of pixels in the right padding
	 * @param bottom the number of pixels in the bottom padding
	 */
	public void setContentPadding(int left, int top, int right, int bottom);

	/**
	 * Fetches the content view so that controls in the view may be modified after the view has been displayed
	 * @return the content view
	 * @See WeCollabrifyAlertView
	 */
	public View getContentView();

	
	
	
}
