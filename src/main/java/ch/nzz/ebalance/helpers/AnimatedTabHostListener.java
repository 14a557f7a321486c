package ch.nzz.ebalance.helpers;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TabHost;

/**
 * Slides tab contents on a tab change: the old content leaves and the new one enters from the
 * side of the chosen tab (from the right when a tab further right is chosen).
 */
public class AnimatedTabHostListener implements TabHost.OnTabChangeListener {

	private static final int DURATION_MS = 250;

	private final TabHost tabHost;
	private View previousView;
	private int previousTab;

	public AnimatedTabHostListener(TabHost tabHost) {
		this.tabHost = tabHost;
		previousView = tabHost.getCurrentView();
		previousTab = tabHost.getCurrentTab();
	}

	@Override
	public void onTabChanged(String tabId) {
		View currentView = tabHost.getCurrentView();
		int currentTab = tabHost.getCurrentTab();
		float direction = currentTab > previousTab ? 1 : -1;
		if (previousView != null && previousView != currentView) {
			// TabHost has hidden the old content already; it stays visible until it has slid out.
			final View leavingView = previousView;
			leavingView.setVisibility(View.VISIBLE);
			Animation leave = slide(0, -direction);
			leave.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (leavingView != tabHost.getCurrentView()) {
						leavingView.setVisibility(View.GONE);
					}
				}
			});
			leavingView.startAnimation(leave);
		}
		if (currentView != null) {
			currentView.startAnimation(slide(direction, 0));
		}
		previousView = currentView;
		previousTab = currentTab;
	}

	/**
	 * A horizontal move between two offsets given in widths of the parent.
	 */
	private static Animation slide(float fromX, float toX) {
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
				Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
		animation.setDuration(DURATION_MS);
		animation.setInterpolator(new DecelerateInterpolator());
		return animation;
	}
}
