/*
 * Attaches a text badge to one item of a BottomNavigationView and detaches it again. showBadge
 * always calls removeBadge first, so repeated calls replace the badge instead of stacking copies.
 * Whether a badge is present is inferred only from the item view's child count.
 */
package com.torvetia.odm.metersdkapplication.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.torvetia.odm.R;

public class BottomNavigationViewHelper {
	private static final BottomNavigationViewHelper instance = new BottomNavigationViewHelper();
	private final String TAG = "NMS:BottomNavigationViewHelper";

	public BottomNavigationViewHelper() {
	}

	public static BottomNavigationViewHelper getInstance() {
		return instance;
	}

	public void showBadge(Context context, BottomNavigationView bottomNavigationView, @IdRes int itemId, String value) {
		// bottomNavigationView must not be null: removeBadge tolerates null, but the lookup below
		// does not.
		removeBadge(bottomNavigationView, itemId);
		ViewGroup itemView = (BottomNavigationItemView) bottomNavigationView.findViewById(itemId);
		// attachToRoot is false, so the badge gets layout parameters from the navigation view but
		// is added by hand to the item view below.
		View badge = LayoutInflater.from(context).inflate(R.layout.notification_badge_view, bottomNavigationView, false);
		TextView badgeTextView = (TextView) badge.findViewById(R.id.badge_text_view);
		badgeTextView.setText(value);

		itemView.addView(badge);
	}

	public void removeBadge(BottomNavigationView bottomNavigationView, @IdRes int itemId) {
		if (bottomNavigationView != null) {
			ViewGroup itemView = (BottomNavigationItemView) bottomNavigationView.findViewById(itemId);
			// the badge is added as the third child of the item view
			if (itemView.getChildCount() == 3) {
				itemView.removeViewAt(2);
			}
		}
	}

}
