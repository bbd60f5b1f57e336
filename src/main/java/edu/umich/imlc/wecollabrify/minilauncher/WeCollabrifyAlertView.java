/*
 * Builds a dialog-styled view from an inflated layout. The constructor finds the header, content
 * and footer parts and hides the header, every button and all but one divider. The setters then
 * fill in text, listeners and content, and each one reveals the pieces it touches. The two colors
 * for the root background are kept in fields, and every color setter rebuilds that background from
 * both. build() must come after all setters, because it reads the current visibility of the header
 * and buttons to choose corner shapes, the content's top border and which dividers to show, and
 * then returns the same inflated view.
 */
package edu.umich.imlc.wecollabrify.minilauncher;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import edu.umich.imlc.wecollabrify.R;

public class WeCollabrifyAlertView implements WeCollabrifyAlertViewBuilder {
	/**
	 * Fill color of the root's rounded background; changing it or the border color rebuilds that
	 * background at once.
	 */
	private int headerColor;
	/**
	 * curvedCornersRadius is read only by getCornerRadiiArray; borderEdgeThickness becomes the
	 * content margins when no title is set.
	 */
	private int borderColor, curvedCornersRadius, borderEdgeThickness;
	private Context context;
	private Resources r;
	private View alertView;
	private LinearLayout root;
	private ViewGroup header, content, footer;
	private TextView titleTV;
	private Button positiveButton, negativeButton, neutralButton;
	private View headerContentDivider, contentFooterDivider, posNegDivider, negNeutralDivider;
	/**
	 * Creates a new WeCollabrifyAlertView using the context provided and the layout parameters of the alert view
	 * @param context
	 * @param layoutParams
	 */
	public WeCollabrifyAlertView(Context context, LinearLayout.LayoutParams layoutParams) {
		this.context = context;
		r = context.getResources();
		// Defaults come from resources; the color setters overwrite these and redraw.
		this.borderColor = r.getColor(R.color.wecollabrify_dialog_border);
		this.headerColor = r.getColor(R.color.wecollabrify_dialog_titlebar_background);
		this.curvedCornersRadius = r.getDimensionPixelSize(R.dimen.wecollabrify_button_corner_radius);
		this.borderEdgeThickness = r.getDimensionPixelSize(R.dimen.wecollabrify_button_border_thickness);
		
		// Inflated with no parent, so the layout's own root layout attributes are not applied; the
		// caller's params are set explicitly next.
		alertView = LayoutInflater.from(context).inflate(R.layout.wecollabrify_alert_dialog, null);
		alertView.setLayoutParams(layoutParams);
		// init looks up views inside alertView, so it must run after inflation.
		init();
	}

	private void init() {
		root = (LinearLayout) alertView.findViewById(R.id.wecollabrify_alert_dialog_root_ll);
		// root must be assigned before this call, which sets its background.
		updateRootBackground();

		// Header
		header = (ViewGroup) alertView.findViewById(R.id.wecollabrify_alert_dialog_header_ll);
		// The header stays hidden until setTitle; setContentShape relies on this to decide whether
		// the content needs its own top border.
		header.setVisibility(View.GONE);
		titleTV = (TextView) alertView.findViewById(R.id.wecollabrify_alert_dialog_header_title_tv);
		titleTV.setTypeface(Fonts.ChalkboardSE(context), Typeface.BOLD);

		// Footer
		positiveButton = (Button) alertView.findViewById(R.id.wecollabrify_alert_dialog_positive_button);
		positiveButton.setTypeface(Fonts.ChalkboardSE(context), Typeface.BOLD);
		// Every button starts hidden; a set*Button call reveals it, and build shapes only the
		// visible ones.
		positiveButton.setVisibility(View.GONE);

		negativeButton = (Button) alertView.findViewById(R.id.wecollabrify_alert_dialog_negative_button);
		negativeButton.setTypeface(Fonts.ChalkboardSE(context), Typeface.BOLD);
		negativeButton.setVisibility(View.GONE);

		neutralButton = (Button) alertView.findViewById(R.id.wecollabrify_alert_dialog_neutral_button);
		neutralButton.setTypeface(Fonts.ChalkboardSE(context), Typeface.BOLD);
		neutralButton.setVisibility(View.GONE);

		posNegDivider = alertView.findViewById(R.id.wecollabrify_alert_dialog_positive_negative_divider_v);
		// Button dividers stay hidden until build decides which ones the visible buttons need.
		posNegDivider.setVisibility(View.GONE);
		posNegDivider.setBackgroundColor(Color.BLACK);
		negNeutralDivider = alertView.findViewById(R.id.wecollabrify_alert_dialog_negative_neutral_divider_v);
		negNeutralDivider.setVisibility(View.GONE);
		negNeutralDivider.setBackgroundColor(Color.BLACK);

		// Content
		content = (ViewGroup) alertView.findViewById(R.id.wecollabrify_alert_dialog_content_ll);

		// Dividers
		headerContentDivider = alertView.findViewById(R.id.wecollabrify_alert_dialog_header_content_divider_v);
		headerContentDivider.setVisibility(View.GONE);
		headerContentDivider.setBackgroundColor(Color.BLACK);
		contentFooterDivider = alertView.findViewById(R.id.wecollabrify_alert_dialog_content_footer_divider_v);
		// Unlike the other dividers, this one is never hidden, so the line above the footer shows
		// even when no button is set.
		contentFooterDivider.setBackgroundColor(Color.BLACK);

		footer = (ViewGroup) alertView.findViewById(R.id.wecollabrify_alert_dialog_footer_ll);
	}

	private void updateRootBackground() {
		// A new background object each time: the fill is the header color, the stroke is the
		// border color, and all four corners are rounded by default.
		WeCollabrifyButtonBackground background = new WeCollabrifyButtonBackground(context, headerColor, false);
		background.setBorderColor(borderColor);
		// setBackground exists only from Jelly Bean; older versions use setBackgroundDrawable
		// instead.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			root.setBackground(background.getDrawable());
		} else {
			root.setBackgroundDrawable(background.getDrawable());
		}
	}

	
	@Override
	public void setHeaderColor(int color) {
		headerColor = color;
		// Redraws immediately, so this takes effect whether it is called before or after build.
		updateRootBackground();
	}

	@Override
	public void setHeaderColorByResource(int colorResourceId) {
		headerColor = r.getColor(colorResourceId);
		updateRootBackground();
	}

	@Override
	public void setBorderColorByResource(int colorResourceId) {
		borderColor = r.getColor(colorResourceId);
		updateRootBackground();

	}

	@Override
	public void setBorderColor(int color) {
		borderColor = color;
		updateRootBackground();
	}

	@Override
	public void setContent(int contentResourceId) {
		// Attaches the inflated layout to content after any children already there, so repeated
		// calls stack content.
		ViewGroup.inflate(context, contentResourceId, content);
	}

	@Override
	public void setContent(View contentView) {
		content.addView(contentView);

	}

	@Override
	public void setMessage(CharSequence message) {
		// Inflates a fresh message layout and sets the text of that new view, the content's last
		// child; a second call adds a second message.
		setContent(R.layout.mydesk_apps_dialog_content_message);
		TextView messageTV = (TextView) content.getChildAt(content.getChildCount() - 1);
		messageTV.setText(message);
	}

	@Override
	public void setMessage(int messageResourceId) {
		setMessage(r.getText(messageResourceId));
	}

	@Override
	public void setPositiveButton(CharSequence text, OnClickListener listener) {
		// Visibility is what build reads to shape and divide the buttons; a button revealed after
		// build keeps the layout's own background.
		positiveButton.setVisibility(View.VISIBLE);
		positiveButton.setText(text);
		positiveButton.setOnClickListener(listener);
	}

	@Override
	public void setPositiveButton(int textResourceId, OnClickListener listener) {
		setPositiveButton(r.getText(textResourceId), listener);
	}

	@Override
	public void setTitle(CharSequence title) {
		// Revealing the header also reveals its divider, and it keeps setContentShape from adding
		// a top border.
		header.setVisibility(View.VISIBLE);
		headerContentDivider.setVisibility(View.VISIBLE);
		titleTV.setText(title);
	}

	@Override
	public void setTitle(int titleResourceId) {
		setTitle(r.getText(titleResourceId));
	}

	@Override
	public void setNegativeButton(CharSequence text, OnClickListener listener) {
		negativeButton.setVisibility(View.VISIBLE);
		negativeButton.setText(text);
		negativeButton.setOnClickListener(listener);
	}

	@Override
	public void setNegativeButton(int textResourceId, OnClickListener listener) {
		setNegativeButton(r.getText(textResourceId), listener);
	}

	@Override
	public void setNeutralButton(CharSequence text, OnClickListener listener) {
		neutralButton.setVisibility(View.VISIBLE);
		neutralButton.setText(text);
		neutralButton.setOnClickListener(listener);

	}

	@Override
	public void setNeutralButton(int textResourceId, OnClickListener listener) {
		setNeutralButton(r.getText(textResourceId), listener);
	}

	

	/**
	 * Initializes button shapes depending on the visibility of the positive button, negative button and neutral button
	 */
	private void setButtonShapes() {
		// Corner flags below follow setCornerShapes order: top-left, top-right, bottom-right,
		// bottom-left, and buttons are never rounded on top. Positive rounds its bottom-left and
		// neutral its bottom-right, and each also rounds the other bottom corner when no other
		// button is visible. Example: positive and neutral visible gives positive (F,F,F,T) and
		// neutral (F,F,T,F); negative alone gives (F,F,T,T).
		boolean posButtonIsVisible = (positiveButton.getVisibility() == View.VISIBLE) ? true : false;
		boolean negButtonIsVisible = (negativeButton.getVisibility() == View.VISIBLE) ? true : false;
		boolean neutButtonIsVisible = (neutralButton.getVisibility() == View.VISIBLE) ? true : false;
		if(posButtonIsVisible) {
			WeCollabrifyButtonBackground posBackground = new WeCollabrifyButtonBackground(context, r.getColor(R.color.wecollabrify_dialog_positive_button_background), false);
			posBackground.setCornerShapes(false, false, !negButtonIsVisible && !neutButtonIsVisible, true);
			// Button backgrounds draw no stroke.
			posBackground.hideBorder();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				positiveButton.setBackground(posBackground.getDrawable());
			} else {
				positiveButton.setBackgroundDrawable(posBackground.getDrawable());
			}
		}
		if(negButtonIsVisible) {
			WeCollabrifyButtonBackground negBackground = new WeCollabrifyButtonBackground(context, r.getColor(R.color.wecollabrify_dialog_negative_button_background), false);
			negBackground.setCornerShapes(false, false, !neutButtonIsVisible, !posButtonIsVisible);
			negBackground.hideBorder();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				negativeButton.setBackground(negBackground.getDrawable());
			} else {
				negativeButton.setBackgroundDrawable(negBackground.getDrawable());
			}
		}
		if(neutButtonIsVisible) {
			WeCollabrifyButtonBackground neutBackground = new WeCollabrifyButtonBackground(context, r.getColor(R.color.wecollabrify_dialog_neutral_button_background), false);
			neutBackground.setCornerShapes(false, false, true, !posButtonIsVisible && !negButtonIsVisible);
			neutBackground.hideBorder();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				neutralButton.setBackground(neutBackground.getDrawable());
			} else {
				neutralButton.setBackgroundDrawable(neutBackground.getDrawable());
			}
		}
	}

	/**
	 * Sets the content's background shape and margins (in the event the alert dialog
	 * has no title, the content needs a border on top)
	 */
	private void setContentShape() {
		// Runs only when setTitle was never called; the content then gets a white fill rounded at
		// its top two corners.
		if(header.getVisibility() == View.GONE) {
			//roundTopLeft, roundTopRight, roundBottomRight, roundBottomLeft
			WeCollabrifyButtonBackground roundedCornersBackground = new WeCollabrifyButtonBackground(context, Color.WHITE, false);
			roundedCornersBackground.setCornerShapes(true, true, false, false);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				content.setBackground(roundedCornersBackground.getDrawable());
			} else {
				content.setBackgroundDrawable(roundedCornersBackground.getDrawable());
			}
			// Replaces the content's layout params with wrap-content ones. Left, top and right
			// margins equal the border thickness, so the root's border stays visible around the
			// content, and the bottom margin is 0.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(borderEdgeThickness, borderEdgeThickness, borderEdgeThickness, 0);
			content.setLayoutParams(layoutParams);
		}
	}
	
	/**
	 * Returns the 8-value radii array GradientDrawable.setCornerRadii expects: an x and y radius
	 * per corner, ordered top-left, top-right, bottom-right, bottom-left, with unrounded corners
	 * left at 0. Example: (true, false, false, true) with radius 8 gives {8,8,0,0,0,0,8,8}.
	 */
	private float[] getCornerRadiiArray(boolean roundTopLeft, boolean roundTopRight, boolean roundBottomRight, boolean roundBottomLeft) {
		float[] cornerRadii = new float[8];
		if(roundTopLeft) {
			cornerRadii[0] = curvedCornersRadius;
			cornerRadii[1] = curvedCornersRadius;
		}
		if(roundTopRight) {
			cornerRadii[2] = curvedCornersRadius;
			cornerRadii[3] = curvedCornersRadius;
		}
		if(roundBottomRight) {
			cornerRadii[4] = curvedCornersRadius;
			cornerRadii[5] = curvedCornersRadius;
		}
		if(roundBottomLeft) {
			cornerRadii[6] = curvedCornersRadius;
			cornerRadii[7] = curvedCornersRadius;
		}
		return cornerRadii;
	}

	/**
	 * Dynamically shows button dividers depending on which buttons are visible
	 */
	private void setButtonDividersVisibility() {
		// Dividers are only turned on here, never hidden. Example: positive and neutral visible
		// shows the positive/negative divider and leaves the negative/neutral one hidden; negative
		// and neutral alone show only the negative/neutral divider.
		boolean posButtonIsVisible = (positiveButton.getVisibility() == View.VISIBLE) ? true : false;
		boolean negButtonIsVisible = (negativeButton.getVisibility() == View.VISIBLE) ? true : false;
		boolean neutButtonIsVisible = (neutralButton.getVisibility() == View.VISIBLE) ? true : false;
		if(posButtonIsVisible && (negButtonIsVisible || neutButtonIsVisible)) {
			posNegDivider.setVisibility(View.VISIBLE);
		}
		if(negButtonIsVisible && neutButtonIsVisible) {
			negNeutralDivider.setVisibility(View.VISIBLE);
		}

	}
	
	@Override
	public void setContentPadding(int left, int top, int right, int bottom) {
		this.content.setPadding(left, top, right, bottom);
	}

	/**
	 * Applies the content shape, button shapes and button dividers and returns the alert view
	 * @return the inflated alert view
	 */
	public View build() {
		// Each step reads the current visibility, so all setters must run first. Calling build
		// again re-creates the backgrounds but does not hide a divider that was already shown.
		setContentShape();
		setButtonShapes();
		setButtonDividersVisibility();
		return alertView;
	}

	@Override
	public View getContentView() {
		// Returns the content container itself, holding whatever setContent or setMessage added.
		return content;
	}


}
