package edu.umich.imlc.wecollabrify.minilauncher;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import edu.umich.imlc.wecollabrify.R;

import java.text.SimpleDateFormat;

/**
 * Class which wraps various static utility functions
 */

public class Utils 
{
	private static Toast toast;
	/**
	 * SimpleDateFormat is not thread-safe; this shared instance must only be used from one thread
	 * at a time.
	 */
	public static SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yy");
	
	public static final boolean DEBUG_MODE = false;	

	/**
	 * Debug print hook; currently does nothing
	 * @param format <code>String</code> format
	 * @param args arguments
	 */
	public static void print (String format, Object ... args)
	{
	}	
	
	/**
	 * Display a temporary toast message
	 * @param message <code>String</code> message to be displayed in the toast
	 * @param activity <code>Activity</code> Activity instance within which this toast will be displayed
	 * @param duration <code>int</code> flag to indicate whether this toast should be displayed for a long or short duration
	 */
	public static void showToast (final String message, final Activity activity, final int duration)
	{
		// Posted to the UI thread so callers may show toasts from background threads.
		activity.runOnUiThread(new Runnable() 
		{	
			@Override
			public void run ()
			{				
				// Only one toast reference is kept; a new one replaces it each call.
				if(toast != null && toast.getView().getWindowToken() != null)
				{
					toast.cancel();
				}
				
				View layout = LayoutInflater.from(activity).inflate(R.layout.mydesk_apps_custom_toast, null);
				TextView text = (TextView) (layout.findViewById(R.id.customToastTV));
				text.setTextColor(Color.WHITE);
				text.setText(message);

				toast = new Toast(activity);				
				// Centered and shifted 100 pixels down from the center.
				toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 100);			
				toast.setDuration(duration);
				toast.setView(layout);
				toast.show();	
			}			
		});		
	}
	
	
	/**
	 * Get the name of the caller method
	 * @return the name of the caller method
	 */
	public static String getMethodName ()
	{
		// Element 1 of the stack trace is the caller of this method; index 0 is this method
		// itself.
		String caller = new Throwable ("dummy").getStackTrace() [1].toString();
		int end = caller.indexOf("(");
		// Cuts from the second-to-last dot before the parenthesis, so "a.b.Cls.run(Cls.java:5)"
		// gives "Cls.run()".
		int start = caller.lastIndexOf(".", caller.lastIndexOf(".", end)-1 ) + 1;
		
		return caller.substring(start, end) + "()";
	}
	
	
	/**
	 * Function to trim a string text to maxlength while adding postfix characters to indicate the same
	 * @param textToBeTrimmed <code>String</code> text to be trimmed
	 * @param maxLength <code>int</code> max number of characters needed in the string
	 * @return <code>String</code> trimmed version of the string
	 */
	public static String trimText (String textToBeTrimmed, int maxLength)
	{
		String trimmedText;
		
		// An empty text or a non-positive maxLength yields an empty string, never null; a null
		// text throws.
		if(!textToBeTrimmed.isEmpty() && maxLength > 0)
		{
			trimmedText = textToBeTrimmed;			
			
			if(textToBeTrimmed.length() > maxLength)
			{
				// With room for the ellipsis, the result is exactly maxLength long: "abcdefgh"
				// with 6 becomes "abc...". At 3 or less the text is simply cut, so "abcdef" with 3
				// gives "abc".
				if(maxLength > 3)
				{
					trimmedText = trimmedText.substring(0, maxLength - 3);
					trimmedText += "...";			
				}
				else
				{
					trimmedText = trimmedText.substring(0, maxLength);
				}
			}	
		}
		else
		{
			trimmedText = "";
		}
		
		return trimmedText;
	}
}
