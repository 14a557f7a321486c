package ch.nzz.ebalance.helpers;

import android.graphics.drawable.Drawable;

/**
 * An entry of a QuickAction pop-up: the id reported on a tap, a title (may be empty) and an icon.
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
