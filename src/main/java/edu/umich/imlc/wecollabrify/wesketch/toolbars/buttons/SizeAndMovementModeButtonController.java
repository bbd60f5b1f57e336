/*
 * Builds a mode button that gets the neutral background and opens a menu of move, resize and
 * rotate. Choosing an item writes the matching SizeAndMovementModes value to the activity's
 * sizeAndMovementMode and shows that mode's icon on the button. The enum maps each mode to the id,
 * label and icon used for its menu item.
 */
package edu.umich.imlc.wecollabrify.wesketch.toolbars.buttons;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageButton;

import edu.umich.imlc.wecollabrify.R;
import edu.umich.imlc.wecollabrify.minilauncher.WeCollabrifyButtonBackground;
import edu.umich.imlc.wecollabrify.wesketch.EditSlideActivity;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class SizeAndMovementModeButtonController {

	public SizeAndMovementModeButtonController(final EditSlideActivity esa) {
		final Context context = esa.aContext;

		final ImageButton sizeAndMovementModeButton = (ImageButton) esa
				.findViewById(R.id.sizeAndMovementModeButton);
		WeCollabrifyButtonBackground buttonBackground = new WeCollabrifyButtonBackground(
				esa.aContext, esa.getResources().getColor(
						R.color.wecollabrify_dialog_neutral_button_background),
						true);
		buttonBackground.setBorderColor(Color.BLACK);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			sizeAndMovementModeButton.setBackground(buttonBackground.getDrawable());
		} else {
			sizeAndMovementModeButton.setBackgroundDrawable(buttonBackground.getDrawable());
		}

		// Built once per constructor call; the listeners below capture it and the button as
		// finals.
		final QuickAction sizeAndMovementModeQuickAction = new QuickAction(
				context);

		// Menu order is MOVE, RESIZE, ROTATE, unlike the declaration order, so items are matched
		// by id, not position.
		sizeAndMovementModeQuickAction.addActionItem(SizeAndMovementModes.MOVE.getActionItem(context));
		sizeAndMovementModeQuickAction.addActionItem(SizeAndMovementModes.RESIZE.getActionItem(context));
		sizeAndMovementModeQuickAction.addActionItem(SizeAndMovementModes.ROTATE.getActionItem(context));

		sizeAndMovementModeQuickAction
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
					@Override
					public void onItemClick(QuickAction source, int pos,
							int actionId) {
						// pos is ignored: picking the first item, MOVE, passes actionId 1, and
						// get(1) returns MOVE.
						esa.sizeAndMovementMode = SizeAndMovementModes
								.get(actionId);

						// Reads the enum's private resourceId directly, which Java allows because
						// the enum is nested in this class.
						sizeAndMovementModeButton.setImageResource(esa.sizeAndMovementMode.resourceId);
					}
				});

		sizeAndMovementModeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sizeAndMovementModeQuickAction.show(v);
					}
				});
	}

	/**
	 * Each mode's id must be unique, since get returns the first match and the menu item carries
	 * that id.
	 */
	public enum SizeAndMovementModes {
		RESIZE(0, "Resize", R.drawable.wesketch_mode_resize), MOVE(1, "Move",
				R.drawable.wesketch_mode_move), ROTATE(2, "Rotate",
				R.drawable.wesketch_mode_rotate);

		public static SizeAndMovementModes get(int actionId) {
			for (SizeAndMovementModes mode : values()) {
				if (mode.getId() == actionId) {
					return mode;
				}
			}

			// Null when no mode has that id.
			return null;
		}

		public static SizeAndMovementModes getDefault() {
			return MOVE;
		}

		private int id;
		private String readableName;
		private int resourceId;

		private SizeAndMovementModes(int newId, String newReadableName,
				int newResourceId) {
			id = newId;
			readableName = newReadableName;
			resourceId = newResourceId;
		}

		public int getId() {
			return id;
		}

		public String getReadableName() {
			return readableName;
		}

		/**
		 * The item gets this mode's id, label and icon, so a menu click reports the id that get
		 * looks up.
		 */
		public ActionItem getActionItem(final Context aContext) {
			return new ActionItem(id, readableName, getDrawable(aContext));
		}

		public Drawable getDrawable(final Context aContext) {
			return aContext.getResources().getDrawable(resourceId);
		}
	}
}
