/*
 * Color picker toolbar: holds one color button and repaints its swatch from the activity's current
 * color on update.
 */
package edu.umich.imlc.wecollabrify.wesketch.toolbars;

import edu.umich.imlc.wecollabrify.wesketch.EditSlideActivity;
import edu.umich.imlc.wecollabrify.wesketch.toolbars.buttons.ColorButtonController;

public class ColorPickerTC extends ToolbarController {
	
	private ColorButtonController cbc;

	@Override
	public void init(EditSlideActivity esa) {
		cbc = new ColorButtonController(esa);
	}

	@Override
	public void update() {
		// Skips updates until initialize has set both.
		if (cbc != null && esa != null) {
			cbc.updateBackgroundColor(esa);
		}
	}
}
