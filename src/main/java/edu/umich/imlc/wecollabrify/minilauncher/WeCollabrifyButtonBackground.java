/*
 * Wraps one rectangular GradientDrawable whose fill, border stroke and per-corner rounding the
 * constructor sets from the given color and resource dimensions, with all four corners rounded.
 * Each setter changes a field and re-applies it to that same drawable, which getDrawable returns.
 * Changes made after the drawable is attached to a view therefore alter that view's background.
 */
package edu.umich.imlc.wecollabrify.minilauncher;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;

import edu.umich.imlc.wecollabrify.R;

public class WeCollabrifyButtonBackground {
	/**
	 * Which corners receive cornerRadius; all start true.
	 */
	private boolean roundTopLeft, roundTopRight, roundBottomLeft, roundBottomRight;
	private int cornerRadius;
	private int color;
	private GradientDrawable drawable;
	private Resources r;
	private int borderColor, borderThickness;
	public WeCollabrifyButtonBackground(Context context, int backgroundColor, boolean applyGradient) {
		roundTopLeft = roundTopRight = roundBottomLeft = roundBottomRight = true;
		r = context.getResources();
		
		borderThickness = r.getDimensionPixelSize(R.dimen.wecollabrify_button_border_thickness);
		cornerRadius = r.getDimensionPixelSize(R.dimen.wecollabrify_button_corner_radius);
		
		borderColor = r.getColor(R.color.wecollabrify_dialog_border);
		

		
		drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);

		color = backgroundColor;
		// setColors(int[]) needs Jelly Bean, so on older versions, or without a gradient, the fill
		// is a single color.
		if(applyGradient && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			drawable.setColors(getGradientColors(color));
		} else {
			drawable.setColor(color);
		}
		// setStroke takes width and color together, so setBorderColor and setBorderThickness
		// re-apply both stored values.
		drawable.setStroke(borderThickness, borderColor);
		drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		updateCornerRadii();
	}
	
	public void hideBorder() {
		// Zero width removes the border; a later setBorderColor or setBorderThickness brings it
		// back from the stored fields.
		drawable.setStroke(0,  0);
	}
	private int[] getGradientColors(int color) {
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		
		// Each channel is shifted by 20 and clamped to 0..255, and Color.rgb makes the results
		// opaque. Example: rgb(100, 250, 10) gives start rgb(80, 230, 0) and end rgb(120, 255,
		// 30).
		int startingColor = Color.rgb(Math.max(0, r - 20), Math.max(0,  g - 20), Math.max(0,  b - 20));
		int endingColor = Color.rgb(Math.min(255,  r + 20), Math.min(255,  g + 20), Math.min(255, b + 20));
		
		// The lighter shade comes first, then the base color, then the darker shade.
		return new int[]{endingColor, color, startingColor};
	}
	
	public void setBorderColor(int newBorderColor) {
		this.borderColor = newBorderColor;
		drawable.setStroke(borderThickness, borderColor);
	}
	
	public void setCornerRadius(int newCornerRadius) {
		this.cornerRadius = newCornerRadius;
		updateCornerRadii();
	}
	
	/**
	 * Parameters run clockwise from top-left, which differs from the field declaration order.
	 */
	public void setCornerShapes(boolean roundTopLeft, boolean roundTopRight, boolean roundBottomRight, boolean roundBottomLeft) {
		this.roundTopLeft = roundTopLeft;
		this.roundTopRight = roundTopRight;
		this.roundBottomRight = roundBottomRight;
		this.roundBottomLeft = roundBottomLeft;
		updateCornerRadii();
	}
	
	private void updateCornerRadii() {
		// Two values, the x and y radius, per corner in the order top-left, top-right,
		// bottom-right, bottom-left; corners left at 0 are square.
		float[] cornerRadii = new float[8];
		if(this.roundTopLeft) {
			cornerRadii[0] = cornerRadius;
			cornerRadii[1] = cornerRadius;
		}
		if(this.roundTopRight) {
			cornerRadii[2] = cornerRadius;
			cornerRadii[3] = cornerRadius;
		}
		if(this.roundBottomRight) {
			cornerRadii[4] = cornerRadius;
			cornerRadii[5] = cornerRadius;
		}
		if(this.roundBottomLeft) {
			cornerRadii[6] = cornerRadius;
			cornerRadii[7] = cornerRadius;
		}
		drawable.setCornerRadii(cornerRadii);
	}
	
	public GradientDrawable getDrawable() {
		return drawable;
	}

	public void setAlpha(int alpha) {
		drawable.setAlpha(alpha);
	}
	


	public void setBorderThickness(int newBorderThickness) {
		this.borderThickness = newBorderThickness;
		drawable.setStroke(borderThickness, borderColor);
	}
}
