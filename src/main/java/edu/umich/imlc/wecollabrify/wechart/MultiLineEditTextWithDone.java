package edu.umich.imlc.wecollabrify.wechart;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

/**
 * Multi-line text box whose soft keyboard shows a Done key in place of Enter; Done reaches the
 * box's OnEditorActionListener as IME_ACTION_DONE.
 */
public class MultiLineEditTextWithDone extends EditText
{
	public MultiLineEditTextWithDone(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * A multi-line box asks the keyboard for no action key (IME_FLAG_NO_ENTER_ACTION), so the
	 * flag is cleared and the action is set to Done.
	 */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs)
	{
		// The flags are changed after super has filled outAttrs, because super would overwrite
		// them otherwise.
		InputConnection connection = super.onCreateInputConnection(outAttrs);
		// Also clears any action the layout set, so Done replaces it instead of mixing bits with
		// it.
		outAttrs.imeOptions &= ~(EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION);
		outAttrs.imeOptions |= EditorInfo.IME_ACTION_DONE;
		return connection;
	}
}
