/*
 * Select-and-move toolbar: only the shared tool, undo and redo buttons; init and update do
 * nothing.
 */
package edu.umich.imlc.wecollabrify.wesketch.toolbars;

import edu.umich.imlc.wecollabrify.wesketch.EditSlideActivity;

public class SelectAndMoveTC extends ToolbarController {

	@Override
	public void init(EditSlideActivity esa) {
	}

	@Override
	public void update() {
	}
}
