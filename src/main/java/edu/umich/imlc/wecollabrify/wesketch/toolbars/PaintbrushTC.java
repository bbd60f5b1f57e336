/*
 * Paintbrush toolbar: a color button, kept so update can repaint its swatch, and a thickness menu
 * that is not kept.
 */
package edu.umich.imlc.wecollabrify.wesketch.toolbars;

import edu.umich.imlc.wecollabrify.wesketch.EditSlideActivity;
import edu.umich.imlc.wecollabrify.wesketch.toolbars.buttons.ColorButtonController;
import edu.umich.imlc.wecollabrify.wesketch.toolbars.buttons.ThicknessButtonController;

public class PaintbrushTC extends ToolbarController {
	
	private ColorButtonController cbc;

	@Override
	public void init(EditSlideActivity esa) {
		cbc = new ColorButtonController(esa);
		// Constructing this resets the stroke width to THIN, width 10.
		new ThicknessButtonController(esa);
	}

	@Override
	public void update() {
		if (cbc != null && esa != null) {
			cbc.updateBackgroundColor(esa);
		}
	}
}
