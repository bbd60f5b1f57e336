/*
 * Text build toolbar: adds a move, resize and rotate mode menu and a color button beside the
 * confirm and cancel buttons the base class wires.
 */
package edu.umich.imlc.wecollabrify.wesketch.toolbars;

import edu.umich.imlc.wecollabrify.wesketch.EditSlideActivity;
import edu.umich.imlc.wecollabrify.wesketch.toolbars.buttons.ColorButtonController;
import edu.umich.imlc.wecollabrify.wesketch.toolbars.buttons.SizeAndMovementModeButtonController;

public class TextBTC extends BuildToolbarController {
	@Override
	public void init(EditSlideActivity esa) {
		new SizeAndMovementModeButtonController(esa);
		new ColorButtonController(esa);
	}
}
