/*
 * Rectangle toolbar: keeps its color button so that update can repaint the swatch from the current
 * color.
 */
package edu.umich.imlc.wecollabrify.wesketch.toolbars;

import edu.umich.imlc.wecollabrify.wesketch.EditSlideActivity;
import edu.umich.imlc.wecollabrify.wesketch.toolbars.buttons.ColorButtonController;

public class RectangleTC extends ToolbarController {
	
	private ColorButtonController cbc;

	@Override
	public void init(EditSlideActivity esa) {
		cbc = new ColorButtonController(esa);
	}

	@Override
	public void update() {
		// Does nothing until initialize has set esa and init has set cbc.
		if (cbc != null && esa != null) {
			cbc.updateBackgroundColor(esa);
		}
	}
}
