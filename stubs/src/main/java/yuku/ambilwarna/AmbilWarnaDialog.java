// Stand-in for yuku.ambilwarna.AmbilWarnaDialog (the AmbilWarna colour picker library): a dialog
// that starts at a given colour, lets the user pick hue, saturation and value, shows the old and the
// new colour side by side, and hands the new opaque colour to the listener on OK.
package yuku.ambilwarna;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Colour is chosen here with three seek bars, one each for hue, saturation and value, whereas the
 * AmbilWarna library shows a hue strip beside a square in which saturation and value are picked
 * together.
 */
public class AmbilWarnaDialog {

	public interface OnAmbilWarnaListener {
		void onOk(AmbilWarnaDialog dialog, int color);

		void onCancel(AmbilWarnaDialog dialog);
	}

	private final AlertDialog dialog;
	private final float[] hsv = new float[3];
	private final View newColorView;

	public AmbilWarnaDialog(Context context, int color, final OnAmbilWarnaListener listener) {
		Color.colorToHSV(color, hsv);

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(20, 20, 20, 20);

		LinearLayout colors = new LinearLayout(context);
		View oldColorView = new View(context);
		oldColorView.setBackgroundColor(color);
		colors.addView(oldColorView, new LinearLayout.LayoutParams(0, 60, 1));
		newColorView = new View(context);
		colors.addView(newColorView, new LinearLayout.LayoutParams(0, 60, 1));
		content.addView(colors);

		String[] names = {"Hue", "Saturation", "Value"};
		final int[] maxima = {360, 100, 100};
		for (int i = 0; i < 3; i++) {
			final int component = i;
			TextView label = new TextView(context);
			label.setText(names[i]);
			content.addView(label);
			SeekBar bar = new SeekBar(context);
			bar.setMax(maxima[i]);
			bar.setProgress(Math.round(i == 0 ? hsv[0] : hsv[i] * 100));
			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					hsv[component] = component == 0 ? progress : progress / 100f;
					updateNewColor();
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			content.addView(bar);
		}
		updateNewColor();

		dialog = new AlertDialog.Builder(context)
				.setView(content)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						listener.onOk(AmbilWarnaDialog.this, getColor());
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						listener.onCancel(AmbilWarnaDialog.this);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						listener.onCancel(AmbilWarnaDialog.this);
					}
				})
				.create();
	}

	private int getColor() {
		return Color.HSVToColor(hsv);
	}

	private void updateNewColor() {
		newColorView.setBackgroundColor(getColor());
	}

	public void show() {
		dialog.show();
	}
}
