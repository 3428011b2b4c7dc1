/*
 * Stand-in for the ActionItem of the QuickAction popup library (net.londatiga.android), which no registry here
 * serves: one entry of a QuickAction, a title with an icon.
 */
package net.londatiga.android;

import android.graphics.drawable.Drawable;

public class ActionItem {
	String title;
	Drawable icon;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}
}
