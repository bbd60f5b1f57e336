/*
 * Styles the text add button with the neutral background and a black border, and makes each click
 * call the activity's addText.
 */
package edu.umich.imlc.wecollabrify.wesketch.toolbars.buttons;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.ImageButton;

import edu.umich.imlc.wecollabrify.R;
import edu.umich.imlc.wecollabrify.minilauncher.WeCollabrifyButtonBackground;
import edu.umich.imlc.wecollabrify.wesketch.EditSlideActivity;

public class AddButtonController {
	/**
	 * Keeps no state; the listener captures esa, so all the constructor does is set up the button.
	 */
	public AddButtonController(final EditSlideActivity esa) {
		ImageButton addButton = (ImageButton) esa.findViewById(R.id.wesketch_editslide_toolbar_text_add_imagebutton);
		// The background color comes from resources, not from the current drawing color.
		WeCollabrifyButtonBackground addButtonBackground = new WeCollabrifyButtonBackground(esa.aContext, esa.getResources().getColor(R.color.wecollabrify_dialog_neutral_button_background), true);
		addButtonBackground.setBorderColor(Color.BLACK);
		// setBackground needs API 16; older devices fall back to setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			addButton.setBackground(addButtonBackground.getDrawable());
		} else {
			addButton.setBackgroundDrawable(addButtonBackground.getDrawable());
		}
		
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				esa.addText();
			}
		});
	}
}
