/*
 * Sets up the thickness button and its menu of four stroke widths. Constructing it immediately
 * applies the default, THIN, so the activity's stroke width becomes 10 and the button shows THIN's
 * icon, whatever width was chosen before. Choosing a menu item looks the Thickness up by its id,
 * passes its width to the activity's setStrokeWidth and swaps the button icon. The enum holds each
 * width together with its menu id and two icons.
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

public class ThicknessButtonController {

	public ThicknessButtonController(final EditSlideActivity esa) {
		final Context context = esa.aContext;

		final ImageButton thicknessButton = (ImageButton) esa
				.findViewById(R.id.wesketch_editslide_toolbar_button_thickness_imagebutton);
		// Runs on every construction, so each toolbar init that creates this object resets the
		// width.
		Thickness thickness = Thickness.getDefault();
		esa.setStrokeWidth(thickness.getWidth());
		thicknessButton.setImageResource(thickness.getSelectionResourceId());

		WeCollabrifyButtonBackground buttonBackground = new WeCollabrifyButtonBackground(
				context, context.getResources().getColor(
						R.color.wecollabrify_dialog_neutral_button_background),
						true);
		buttonBackground.setBorderColor(Color.BLACK);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			thicknessButton.setBackground(buttonBackground.getDrawable());
		} else {
			thicknessButton.setBackgroundDrawable(buttonBackground
					.getDrawable());
		}

		final QuickAction thicknessQuickAction = new QuickAction(context);

		// Items are added in id order 0 to 3, so position and id coincide here; the lookup still
		// goes by id.
		thicknessQuickAction.addActionItem(Thickness.HAIRLINE
				.getActionItem(context));
		thicknessQuickAction.addActionItem(Thickness.THIN
				.getActionItem(context));
		thicknessQuickAction.addActionItem(Thickness.MEDIUM
				.getActionItem(context));
		thicknessQuickAction.addActionItem(Thickness.THICK
				.getActionItem(context));

		thicknessQuickAction
		.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos,
					int actionId) {
				// Choosing MEDIUM passes actionId 2; get(2) returns MEDIUM and the stroke width
				// becomes 30.
				Thickness thickness = Thickness.get(actionId);

				esa.setStrokeWidth(thickness.getWidth());
				thicknessButton.setImageResource(thickness
						.getSelectionResourceId());
			}
		});

		thicknessButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				thicknessQuickAction.show(v);
			}
		});
	}

	/**
	 * Constructor arguments are width, menu id, menu sample icon and button icon, in that order.
	 */
	public enum Thickness {
		HAIRLINE(0, 0, R.drawable.wesketch_ic_thicknessqa_small,
				R.drawable.wesketch_ic_menu_thickness1all),

				THIN(10, 1, R.drawable.wesketch_ic_thicknessqa_large,
						R.drawable.wesketch_ic_menu_thickness2all),

						MEDIUM(30, 2, R.drawable.wesketch_ic_thicknessqa_xl,
								R.drawable.wesketch_ic_menu_thickness3all),

								THICK(40, 3, R.drawable.wesketch_ic_thicknessqa_xxxl,
										R.drawable.wesketch_ic_menu_thickness4all);

		/**
		 * Width handed to setStrokeWidth; the values are 0, 10, 30 and 40.
		 */
		private int width;
		/**
		 * Must be unique: it is the ActionItem id and the key that get searches for.
		 */
		private int id;
		private int sampleResourceId;
		private int selectionResourceId;

		private Thickness(int newWidth, int newId, int newSampleResourceId,
				int newSelectionResourceId) {
			width = newWidth;
			id = newId;
			sampleResourceId = newSampleResourceId;
			selectionResourceId = newSelectionResourceId;
		}

		public int getWidth() {
			return width;
		}

		public int getId() {
			return id;
		}

		public static Thickness get(int actionId) {
			for (Thickness thickness : values()) {
				if (thickness.getId() == actionId) {
					return thickness;
				}
			}

			// Null if no constant has this id.
			return null;
		}

		public int getSelectionResourceId() {
			return selectionResourceId;
		}

		/**
		 * The sample icon appears only in the menu; the selection icon goes on the button.
		 */
		private Drawable getSampleDrawable(final Context aContext) {
			return aContext.getResources().getDrawable(sampleResourceId);
		}

		public ActionItem getActionItem(final Context aContext) {
			// Menu items carry only an icon and no label, unlike the mode menu.
			return new ActionItem(id, getSampleDrawable(aContext));
		}

		public static Thickness getDefault() {
			return THIN;
		}
	}
}
