package ch.nzz.ebalance.helpers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import ch.nzz.ebalance.R;

/**
 * Pop-up of action items pointing at an anchor view: the long-press menu of the diary and
 * menu-plan lists. Orientation 0 lays the items out in a row, any other value in a column. It
 * opens above the anchor when there is room, else below, with the arrow at the anchor's centre.
 * A tap on an item reports it to the listener and closes the pop-up; so does a tap outside.
 */
public class QuickAction {

	private static final int HORIZONTAL = 0;

	private final Context context;
	private final LayoutInflater inflater;
	private final int orientation;
	private final View rootView;
	private final ViewGroup tracks;
	private final PopupWindow window;
	private OnActionItemClickListener listener;

	public interface OnActionItemClickListener {
		/**
		 * @param pos the item's position in the pop-up
		 */
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	public QuickAction(Context context, int orientation) {
		this.context = context;
		this.orientation = orientation;
		inflater = LayoutInflater.from(context);
		rootView = inflater.inflate(orientation == HORIZONTAL ? R.layout.popup_horizontal : R.layout.popup_vertical, null);
		tracks = (ViewGroup) rootView.findViewById(R.id.tracks);
		window = new PopupWindow(rootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside the pop-up or the back key dismiss it.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setOutsideTouchable(true);
	}

	public void addActionItem(final ActionItem action) {
		final int pos = tracks.getChildCount();
		View itemView = inflater.inflate(orientation == HORIZONTAL ? R.layout.action_item_horizontal : R.layout.action_item_vertical,
				tracks, false);
		ImageView icon = (ImageView) itemView.findViewById(R.id.iv_icon);
		TextView title = (TextView) itemView.findViewById(R.id.tv_title);
		icon.setImageDrawable(action.getIcon());
		icon.setVisibility(action.getIcon() == null ? View.GONE : View.VISIBLE);
		title.setText(action.getTitle());
		title.setVisibility(action.getTitle() == null || action.getTitle().length() == 0 ? View.GONE : View.VISIBLE);
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemClick(QuickAction.this, pos, action.getActionId());
				}
				window.dismiss();
			}
		});
		tracks.addView(itemView);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void show(View anchor) {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		int anchorCenterX = location[0] + anchor.getWidth() / 2;

		rootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int width = rootView.getMeasuredWidth();
		int height = rootView.getMeasuredHeight();
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		// Centred on the anchor, but kept on the screen.
		int x = Math.max(0, Math.min(anchorCenterX - width / 2, screenWidth - width));
		boolean above = location[1] > height;
		int y = above ? location[1] - height : location[1] + anchor.getHeight();

		View arrow = rootView.findViewById(above ? R.id.arrow_down : R.id.arrow_up);
		rootView.findViewById(above ? R.id.arrow_up : R.id.arrow_down).setVisibility(View.INVISIBLE);
		arrow.setVisibility(View.VISIBLE);
		((ViewGroup.MarginLayoutParams) arrow.getLayoutParams()).leftMargin = anchorCenterX - x - arrow.getMeasuredWidth() / 2;

		window.setAnimationStyle(above ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}
}
