// Stand-in for net.londatiga.android.QuickAction (the QuickAction popup menu library): a popup list
// of ActionItems shown below an anchor view; a click on an item reports its position and action id
// to the listener and closes the popup.
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

public class QuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final Context context;
	private final LinearLayout tracks;
	private final PopupWindow window;
	private OnActionItemClickListener listener;
	private int itemCount = 0;

	public QuickAction(Context context) {
		this.context = context;
		tracks = new LinearLayout(context);
		tracks.setOrientation(LinearLayout.VERTICAL);
		ScrollView scroller = new ScrollView(context);
		scroller.addView(tracks);
		window = new PopupWindow(scroller, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside the popup close it.
		window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		window.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem action) {
		final int pos = itemCount++;
		final int actionId = action.getActionId();

		LinearLayout item = new LinearLayout(context);
		item.setOrientation(LinearLayout.HORIZONTAL);
		item.setGravity(Gravity.CENTER_VERTICAL);
		item.setPadding(10, 10, 10, 10);
		ImageView icon = new ImageView(context);
		icon.setImageDrawable(action.getIcon());
		item.addView(icon);
		if (action.getTitle() != null) {
			TextView title = new TextView(context);
			title.setText(action.getTitle());
			title.setTextColor(Color.BLACK);
			title.setPadding(10, 0, 10, 0);
			item.addView(title);
		}
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemClick(QuickAction.this, pos, actionId);
				}
				window.dismiss();
			}
		});
		tracks.addView(item);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void show(View anchor) {
		// Always drops below the anchor, while the library's QuickAction shows above it when there
		// is no room below.
		window.showAsDropDown(anchor);
	}
}
