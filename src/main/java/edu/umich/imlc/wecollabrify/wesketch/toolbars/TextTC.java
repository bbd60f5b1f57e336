/*
 * Text toolbar: adds one button that calls the activity's addText; update has nothing to refresh.
 */
package edu.umich.imlc.wecollabrify.wesketch.toolbars;

import edu.umich.imlc.wecollabrify.wesketch.EditSlideActivity;
import edu.umich.imlc.wecollabrify.wesketch.toolbars.buttons.AddButtonController;

public class TextTC extends ToolbarController {

	@Override
	public void init(EditSlideActivity esa) {
		new AddButtonController(esa);
	}

	@Override
	public void update() {
		
	}
}
