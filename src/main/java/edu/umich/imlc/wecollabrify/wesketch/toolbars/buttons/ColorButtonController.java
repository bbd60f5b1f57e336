package edu.umich.imlc.wecollabrify.wesketch.toolbars.buttons;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.ImageButton;

import edu.umich.imlc.wecollabrify.R;
import edu.umich.imlc.wecollabrify.minilauncher.WeCollabrifyButtonBackground;
import edu.umich.imlc.wecollabrify.wesketch.EditSlideActivity;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Shows the current color as the button background and opens a color dialog when pressed.
 */
public class ColorButtonController {

	private ImageButton colorButton;

	public ColorButtonController(final EditSlideActivity esa) {
		colorButton = (ImageButton) esa
				.findViewById(R.id.wesketch_editslide_toolbar_button_color_display_imagebutton);
		// The swatch shows the color current at construction; later changes need
		// updateBackgroundColor.
		WeCollabrifyButtonBackground colorButtonBackground = new WeCollabrifyButtonBackground(
				esa.aContext, esa.currentColor, true);
		colorButtonBackground.setBorderColor(Color.BLACK);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			colorButton.setBackground(colorButtonBackground.getDrawable());
		} else {
			colorButton.setBackgroundDrawable(colorButtonBackground
					.getDrawable());
		}

		colorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog opens with the activity's current color as its starting value.
				final AmbilWarnaDialog dialog = new AmbilWarnaDialog(
						esa.aContext, esa.currentColor,
						new AmbilWarnaDialog.OnAmbilWarnaListener() {
							// Executed once the user clicks the 'OK' button
							@Override
							public void onOk(AmbilWarnaDialog dialog, int color) {
								// Only OK applies the color; cancel leaves the current color
								// unchanged. The swatch pressed shows it too, also on a build
								// toolbar, which the tool's update does not reach.
								esa.setColor(color);
								updateBackgroundColor(esa);
							}

							// Executed once the user clicks the 'Cancel' button
							@Override
							public void onCancel(AmbilWarnaDialog dialog) {

							}
						});
				dialog.show();
			}
		});
	}

	/**
	 * Rebuilds the background from esa.currentColor, since a drawable cannot follow later color
	 * changes.
	 */
	public void updateBackgroundColor(EditSlideActivity esa) {
		if (colorButton != null) {
			WeCollabrifyButtonBackground colorButtonBackground = new WeCollabrifyButtonBackground(
					esa.aContext, esa.currentColor, true);
			colorButtonBackground.setBorderColor(Color.BLACK);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				colorButton.setBackground(colorButtonBackground.getDrawable());
			} else {
				colorButton.setBackgroundDrawable(colorButtonBackground
						.getDrawable());
			}
		}
	}

}
