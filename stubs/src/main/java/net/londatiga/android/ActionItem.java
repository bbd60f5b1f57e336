// Stand-in for net.londatiga.android.ActionItem (the QuickAction popup menu library): one action of
// a QuickAction, an icon with an optional title, known by its action id.
package net.londatiga.android;

import android.graphics.drawable.Drawable;

/**
 * Immutable, unlike the library's ActionItem, which has setters.
 */
public class ActionItem {
	private final int actionId;
	private final String title;
	private final Drawable icon;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	public ActionItem(int actionId, Drawable icon) {
		this(actionId, null, icon);
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}
}
