/*
 * Base for each tool's toolbar: initialize styles the tool, undo and redo buttons, builds the tool
 * menu and wires their clicks to the activity, then calls the subclass's init. The activity is
 * kept in a protected field that the listeners and the subclasses' update read. Picking a tool
 * from the menu sets the activity's selected tool, swaps the tool button's icon, clears pending
 * build events and asks the activity to show the toolbar again.
 */
package edu.umich.imlc.wecollabrify.wesketch.toolbars;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.ImageButton;

import edu.umich.imlc.wecollabrify.R;
import edu.umich.imlc.wecollabrify.minilauncher.WeCollabrifyButtonBackground;
import edu.umich.imlc.wecollabrify.wesketch.EditSlideActivity;
import edu.umich.imlc.wecollabrify.wesketch.Tools;

import net.londatiga.android.QuickAction;

public abstract class ToolbarController {
	
	/**
	 * Null until initialize runs; the subclasses' update checks it before use.
	 */
	protected EditSlideActivity esa;
	
	public void initialize(EditSlideActivity esa) {
		// Stored first so that init, update and the listeners below can reach the activity through
		// the field.
		this.esa = esa;
		Context context = esa.aContext;
		
		final ImageButton toolButton = (ImageButton) esa
				.findViewById(R.id.wesketch_editslide_toolbar_tool_imagebutton);
		// Each button gets its own background object; they share the neutral resource color and a
		// black border.
		WeCollabrifyButtonBackground toolButtonBackground = new WeCollabrifyButtonBackground(
				context, context.getResources().getColor(
						R.color.wecollabrify_dialog_neutral_button_background),
				true);
		toolButtonBackground.setBorderColor(Color.BLACK);
		
		ImageButton undoButton = (ImageButton) esa
				.findViewById(R.id.wecollabrify_apps_toolbar_undo_imagebutton);
		WeCollabrifyButtonBackground undoButtonBackground = new WeCollabrifyButtonBackground(
				context, context.getResources().getColor(
						R.color.wecollabrify_dialog_neutral_button_background),
				true);
		undoButtonBackground.setBorderColor(Color.BLACK);
		ImageButton redoButton = (ImageButton) esa
				.findViewById(R.id.wecollabrify_apps_toolbar_redo_imagebutton);
		WeCollabrifyButtonBackground redoButtonBackground = new WeCollabrifyButtonBackground(
				context, context.getResources().getColor(
						R.color.wecollabrify_dialog_neutral_button_background),
				true);
		redoButtonBackground.setBorderColor(Color.BLACK);
		
		final QuickAction toolQuickAction = new QuickAction(context);
		
		// Menu order follows the order of these calls.
		toolQuickAction.addActionItem(Tools.PAINTBRUSH.getActionItem(context));
		toolQuickAction.addActionItem(Tools.ERASER.getActionItem(context));
		toolQuickAction.addActionItem(Tools.TEXT.getActionItem(context));
		toolQuickAction.addActionItem(Tools.SELECTANDMOVE.getActionItem(context));
		toolQuickAction.addActionItem(Tools.RECTANGLE.getActionItem(context));
		toolQuickAction.addActionItem(Tools.OVAL.getActionItem(context));
		toolQuickAction.addActionItem(Tools.COLORPICKER.getActionItem(context));
		toolQuickAction.addActionItem(Tools.PAN.getActionItem(context));
		
		// setBackground exists only from API 16 (Jelly Bean); older versions use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			redoButton.setBackground(redoButtonBackground.getDrawable());
			undoButton.setBackground(undoButtonBackground.getDrawable());
			toolButton.setBackground(toolButtonBackground.getDrawable());
		} else {
			redoButton.setBackgroundDrawable(redoButtonBackground.getDrawable());
			undoButton.setBackgroundDrawable(undoButtonBackground.getDrawable());
			toolButton.setBackgroundDrawable(toolButtonBackground.getDrawable());
		}
		
		// The menu is built once per initialize and shown anchored to the tool button.
		toolButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toolQuickAction.show(v);
			}
		});

		toolQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// Tools.get maps the menu's actionId back to a tool; showToolbar is called after
				// selectedTool and the icon are set, so the new selection is in place when it
				// runs.
				ToolbarController.this.esa.selectedTool = Tools.get(actionId);
				toolButton.setImageResource(ToolbarController.this.esa.selectedTool.getResourceId());
				ToolbarController.this.esa.clearBuildEvents();
				ToolbarController.this.esa.showToolbar();
			}
		});

		undoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ToolbarController.this.esa.onUndoButtonPressed();
			}
		});
		
		redoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ToolbarController.this.esa.onRedoButtonPressed();
			}
		});
		
		// Subclass init runs after the shared buttons and the esa field are set up.
		init(esa);
	}

	protected abstract void init(EditSlideActivity esa);
	/**
	 * Refreshes tool-specific controls; the implementations here either repaint a color swatch or
	 * do nothing.
	 */
	public abstract void update();
}
