/*
 * Eraser toolbar with a thickness menu and a clear button; neither object is kept, so update has
 * nothing to refresh.
 */
package edu.umich.imlc.wecollabrify.wesketch.toolbars;

import edu.umich.imlc.wecollabrify.wesketch.EditSlideActivity;
import edu.umich.imlc.wecollabrify.wesketch.toolbars.buttons.ClearButtonController;
import edu.umich.imlc.wecollabrify.wesketch.toolbars.buttons.ThicknessButtonController;

public class EraserTC extends ToolbarController {
	@Override
	public void init(EditSlideActivity esa) {
		// Also resets the stroke width to THIN, width 10.
		new ThicknessButtonController(esa);
		new ClearButtonController(esa);
	}

	@Override
	public void update() {
	}
}
