package edu.umich.imlc.wecollabrify.wesketch;

import android.content.Context;
import android.graphics.drawable.Drawable;

import edu.umich.imlc.wecollabrify.R;
import edu.umich.imlc.wecollabrify.wesketch.toolbars.BuildToolbarController;
import edu.umich.imlc.wecollabrify.wesketch.toolbars.ColorPickerTC;
import edu.umich.imlc.wecollabrify.wesketch.toolbars.EraserTC;
import edu.umich.imlc.wecollabrify.wesketch.toolbars.OvalTC;
import edu.umich.imlc.wecollabrify.wesketch.toolbars.PaintbrushTC;
import edu.umich.imlc.wecollabrify.wesketch.toolbars.RectangleTC;
import edu.umich.imlc.wecollabrify.wesketch.toolbars.SelectAndMoveTC;
import edu.umich.imlc.wecollabrify.wesketch.toolbars.TextBTC;
import edu.umich.imlc.wecollabrify.wesketch.toolbars.TextTC;
import edu.umich.imlc.wecollabrify.wesketch.toolbars.ToolbarController;

import net.londatiga.android.ActionItem;

/**
 * The drawing tools. The id of a tool is both its index in EditSlideActivity.buildEvents and the
 * action id of its item in the tool menu, so the ids run from 0 in declaration order.
 * Tools without buttons of their own get the empty select and move toolbar controller.
 */
public enum Tools {
	/**
	 * The controller objects below are built once, with the enum, so every EditSlideActivity that
	 * uses a tool shares the same instance. The ids must stay 0 to 8 in this order, because they
	 * double as indexes into EditSlideActivity.buildEvents.
	 */
	PAINTBRUSH(0, "Paintbrush", R.drawable.wesketch_ic_menu_brush,
			R.layout.wesketch_editslide_toolbar_paintbrush, new PaintbrushTC(), 0, null),
	ERASER(1, "Eraser", R.drawable.wesketch_ic_menu_eraser,
			R.layout.wesketch_editslide_toolbar_eraser, new EraserTC(), 0, null),
	TEXT(2, "Text", R.drawable.wesketch_ic_menu_text,
			R.layout.wesketch_editslide_toolbar_text, new TextTC(),
			R.layout.wesketch_editslide_buildtoolbar_text, new TextBTC()),
	SELECTANDMOVE(3, "Select & Move", R.drawable.wesketch_ic_menu_selectandmove,
			R.layout.wesketch_editslide_toolbar_selectandmove, new SelectAndMoveTC(), 0, null),
	RECTANGLE(4, "Rectangle", R.drawable.wesketch_ic_menu_rect,
			R.layout.wesketch_editslide_toolbar_rectangle, new RectangleTC(), 0, null),
	OVAL(5, "Oval", R.drawable.wesketch_ic_menu_circle,
			R.layout.wesketch_editslide_toolbar_oval, new OvalTC(), 0, null),
	COLORPICKER(6, "Color Picker", R.drawable.wesketch_ic_menu_colorpicker,
			R.layout.wesketch_editslide_toolbar_colorpicker, new ColorPickerTC(), 0, null),
	/**
	 * Image has a build toolbar layout but no build controller, so initBuildToolbarControllers
	 * does nothing for it.
	 */
	IMAGE(7, "Image", R.drawable.wesketch_ic_menu_picturetool,
			R.layout.wesketch_editslide_toolbar_image, new SelectAndMoveTC(),
			R.layout.wesketch_editslide_buildtoolbar_image, null),
	PAN(8, "Pan", R.drawable.wesketch_ic_sketchbook,
			R.layout.wesketch_editslide_toolbar_pan, new SelectAndMoveTC(), 0, null);

	/**
	 * Null when no tool has that id.
	 */
	public static Tools get(int actionId) {
		// Matches on the stored id rather than the ordinal, so a menu action id always finds the
		// tool whose item carried it.
		for (Tools tool : values()) {
			if (tool.getId() == actionId) {
				return tool;
			}
		}
		return null;
	}

	public static Tools getDefaultTool() {
		return PAINTBRUSH;
	}

	private int id;
	private String readableName;
	private int resourceId;
	private int toolbarLayoutId;
	private ToolbarController toolbarController;
	private int buildToolbarLayoutId;
	private BuildToolbarController buildToolbarController;

	/**
	 * Pass 0 and null when a tool has no build toolbar; getBuildToolbarLayoutId then reports 0.
	 */
	private Tools(int newId, String newReadableName, int newResourceId, int newToolbarLayoutId,
			ToolbarController newToolbarController, int newBuildToolbarLayoutId,
			BuildToolbarController newBuildToolbarController) {
		id = newId;
		readableName = newReadableName;
		resourceId = newResourceId;
		toolbarLayoutId = newToolbarLayoutId;
		toolbarController = newToolbarController;
		buildToolbarLayoutId = newBuildToolbarLayoutId;
		buildToolbarController = newBuildToolbarController;
	}

	public int getId() {
		return id;
	}

	public int getResourceId() {
		return resourceId;
	}

	public int getToolbarLayoutId() {
		return toolbarLayoutId;
	}

	/**
	 * 0 for tools that never show a build toolbar.
	 */
	public int getBuildToolbarLayoutId() {
		return buildToolbarLayoutId;
	}

	public ActionItem getActionItem(final Context aContext) {
		// The item's action id is the tool id, which is what get(int) receives back from the menu.
		return new ActionItem(id, readableName, getDrawable(aContext));
	}

	public Drawable getDrawable(final Context aContext) {
		return aContext.getResources().getDrawable(resourceId);
	}

	/**
	 * Wires the buttons of the toolbar that was just inflated for this tool.
	 */
	public void initToolbarControllers(EditSlideActivity esa) {
		// Never null, since every constant passes a controller.
		toolbarController.initialize(esa);
	}

	public void initBuildToolbarControllers(EditSlideActivity esa) {
		// Only Text has a build controller, so every other tool skips this.
		if (buildToolbarController != null) {
			buildToolbarController.initialize(esa);
		}
	}

	/**
	 * Refreshes what the tool's toolbar shows, such as the colour swatch.
	 */
	public void updateToolbar() {
		toolbarController.update();
	}
}
