/*
 * Styles the eraser's clear button and wires each click to the activity's clearSlide; constructing
 * it is all that is needed, since the object keeps no fields.
 */
package edu.umich.imlc.wecollabrify.wesketch.toolbars.buttons;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.ImageButton;

import edu.umich.imlc.wecollabrify.R;
import edu.umich.imlc.wecollabrify.minilauncher.WeCollabrifyButtonBackground;
import edu.umich.imlc.wecollabrify.wesketch.EditSlideActivity;

public class ClearButtonController {

	public ClearButtonController(final EditSlideActivity esa) {
		ImageButton clearButton = (ImageButton) esa.findViewById(R.id.wesketch_editslide_toolbar_button_eraser_clear_imagebutton);
		// Neutral resource color with a black border, the same look as the other non-color toolbar
		// buttons.
		WeCollabrifyButtonBackground clearButtonBackground = new WeCollabrifyButtonBackground(esa.aContext, esa.getResources().getColor(R.color.wecollabrify_dialog_neutral_button_background), true);
		clearButtonBackground.setBorderColor(Color.BLACK);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			clearButton.setBackground(clearButtonBackground.getDrawable());
		} else {
			clearButton.setBackgroundDrawable(clearButtonBackground.getDrawable());
		}
		
		// Nothing confirms the click here; each press goes straight to clearSlide.
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				esa.clearSlide();
			}
		});
	}
	
}
