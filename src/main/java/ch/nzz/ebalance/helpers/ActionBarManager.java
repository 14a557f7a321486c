/*
 * Builds custom action bars from layout resources and places them in a holder view supplied at
 * construction. Every style overload follows the same path: inflate one layout, give it full-width
 * wrap-height parameters, fill its icon and text views, forward taps on the back area, icon or
 * ready text to the caller's listener, and insert the result as the holder's first child. The
 * inflater and holder are the only state, shared by all overloads. A bar is never removed, so each
 * call adds another bar above those already there.
 */
package ch.nzz.ebalance.helpers;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.nzz.ebalance.R;

/**
 * Keeps no record of the bars it builds, so a screen that calls style more than once ends up with
 * several stacked bars in the same holder.
 */
@SuppressWarnings("unused")
public class ActionBarManager {

    /**
     * Used by every overload to turn a layout resource into a view tree; it must be set before any
     * style call.
     */
    private LayoutInflater inflater;
    /**
     * Receives each new bar at index 0. Whatever children it already holds shift one position
     * down.
     */
    private LinearLayout abHolder;

    /**
     * Constructor of the action bar manager
     */
    public ActionBarManager(LayoutInflater inflater, LinearLayout abHolder) {

        // Both references are stored as given and reused by every later style call on this
        // manager.
        this.inflater = inflater;
        this.abHolder = abHolder;
    }

    /**
     * Becomes: text content
     */
    public void style(String title) {
        // Inflating with a null root attaches nothing and discards the layout's own root size
        // attributes, which is why parameters are set on the next line.
        RelativeLayout customActionBar = (RelativeLayout) inflater.inflate(R.layout.ab_title, null);
        // Without these parameters the holder would measure the bar with its own defaults. Here
        // the bar spans the holder's width and is only as tall as its content.
        customActionBar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        // The ids used in each overload belong to the inflated layout, so a lookup returns the
        // view only if that layout declares the id. A missing id leaves a null reference, and the
        // setText call then throws.
        TextView titleView = (TextView) customActionBar.findViewById(R.id.ab0_title);
        titleView.setText(title);

        // Index 0 puts the bar before any content already in the holder; in a vertical holder it
        // appears on top.
        abHolder.addView(customActionBar, 0);
    }

    /**
     * Becomes: a back button (ico + txt) left; text content center
     */
    public void style(int drawable, final OnIconClickListener iconListener, String back, String title) {

        // Uses the layout with icon, back text and title; the image resource, back label and title
        // are all set from the arguments.
        RelativeLayout customActionBar = (RelativeLayout) inflater.inflate(R.layout.ab_ico_icotxt_title, null);
        customActionBar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        ImageView imageView = (ImageView) customActionBar.findViewById(R.id.ab1_ico);
        imageView.setImageResource(drawable);

        TextView backText = (TextView) customActionBar.findViewById(R.id.ab1_ico_txt);
        backText.setText(back);

        TextView titleView = (TextView) customActionBar.findViewById(R.id.ab1_title);
        titleView.setText(title);

        // The whole back area, icon and label together, is the click target, not only the image.
        LinearLayout backLayout = (LinearLayout) customActionBar.findViewById(R.id.ab1_back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the final parameter captured by the anonymous class, so a null listener
                // passed in throws only when the back area is tapped, not when the bar is built.
                iconListener.onIconClick();
            }
        });

        abHolder.addView(customActionBar, 0);
    }


	/**
	 * Becomes: a back button (ico + txt) left; text content center
	 *
	 *      we make the back button longer (2 lines), for text like... "Selbsttest beenden und  neu starteten"
	 */
	public void style(int drawable, final OnIconClickListener iconListener, String back, String title, boolean longBack) {

		// Inflates the variant whose back label can take two lines; the views carry the ab5 ids
		// instead of ab1.
		RelativeLayout customActionBar = (RelativeLayout) inflater.inflate(R.layout.ab_ico_icotxt_title_long, null);
		customActionBar.setLayoutParams(new  RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

		ImageView imageView = (ImageView) customActionBar.findViewById(R.id.ab5_ico);
		imageView.setImageResource(drawable);

		TextView backText = (TextView) customActionBar.findViewById(R.id.ab5_ico_txt);
		backText.setText(back);

		TextView titleView = (TextView) customActionBar.findViewById(R.id.ab5_title);
		titleView.setText(title);

		LinearLayout backLayout = (LinearLayout) customActionBar.findViewById(R.id.ab5_back);
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				iconListener.onIconClick();
			}
		});

		abHolder.addView(customActionBar, 0);
	}

    /**
     * Becomes: text content left and text content (ready) right
     */
    public void style(String title, String ready, final OnReadyListener listener) {

        // Only the ready text is clickable; the title stays plain text.
        RelativeLayout customActionBar = (RelativeLayout) inflater.inflate(R.layout.ab_title_ready, null);
        customActionBar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        TextView titleView = (TextView) customActionBar.findViewById(R.id.ab2_title);
        titleView.setText(title);

        TextView readyView = (TextView) customActionBar.findViewById(R.id.ab2_ready_txt);
        readyView.setText(ready);
        readyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onReadyClick();
            }
        });

        abHolder.addView(customActionBar, 0);
    }

    /**
     * Becomes: text content left and text content (ready) right
     */
    public void style(String title, String ready, final OnReadyListener listener, boolean sort) {

        // Inflates a different layout from the three-argument version but looks up the same ab2
        // ids, so that layout must declare both of them.
        RelativeLayout customActionBar = (RelativeLayout) inflater.inflate(R.layout.ab_title_ready_sort, null);
        customActionBar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        TextView titleView = (TextView) customActionBar.findViewById(R.id.ab2_title);
        titleView.setText(title);

        TextView sortView = (TextView) customActionBar.findViewById(R.id.ab2_ready_txt);
        sortView.setText(ready);
        // The tap is forwarded to onReadyClick, the same callback the plain ready bar uses, so a
        // caller cannot tell the two bars apart from the callback alone.
        sortView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onReadyClick();
            }
        });

        abHolder.addView(customActionBar, 0);
    }

    /**
     * Becomes: a back button (ico + txt) left; text content center; text content (ready) right
     */
    public void style(int drawable, final OnIconClickListener iconListener, String back, String title, String ready, final OnReadyListener listener) {

        // Combines the back area and the ready text. The two click handlers are independent: one
        // taps to iconListener, the other to listener.
        RelativeLayout customActionBar = (RelativeLayout) inflater.inflate(R.layout.ab_ico_icotxt_title_ready, null);
        customActionBar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        ImageView imageView = (ImageView) customActionBar.findViewById(R.id.ab6_ico);
        imageView.setImageResource(drawable);

        TextView backText = (TextView) customActionBar.findViewById(R.id.ab6_ico_txt);
        backText.setText(back);

        TextView titleView = (TextView) customActionBar.findViewById(R.id.ab6_title);
        titleView.setText(title);

        LinearLayout backLayout = (LinearLayout) customActionBar.findViewById(R.id.ab6_back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iconListener.onIconClick();
            }
        });

        TextView readyView = (TextView) customActionBar.findViewById(R.id.ab6_ready_txt);
        readyView.setText(ready);
        readyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onReadyClick();
            }
        });

        abHolder.addView(customActionBar, 0);
    }

    /**
     * Becomes: an icon left; text content center; text content (done) right
     */
    public void style(int drawable, final OnIconClickListener iconListener, String title, String ready, final OnReadyListener listener) {

        // Unlike the back-button layouts, there is no label beside the icon, and the click target
        // is the image view itself.
        RelativeLayout customActionBar = (RelativeLayout) inflater.inflate(R.layout.ab_ico_title_ready, null);
        customActionBar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        ImageView imageView = (ImageView) customActionBar.findViewById(R.id.ab3_ico);
        imageView.setImageResource(drawable);
        // A tap on the icon goes straight to the icon callback. The listener is held by the click
        // handler for as long as the bar exists.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iconListener.onIconClick();
            }
        });

        TextView titleView = (TextView) customActionBar.findViewById(R.id.ab3_title);
        titleView.setText(title);

        TextView readyView = (TextView) customActionBar.findViewById(R.id.ab3_ready_txt);
        readyView.setText(ready);
        readyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onReadyClick();
            }
        });

        abHolder.addView(customActionBar, 0);
    }

    /**
     * Becomes: an icon left; text content center
     */
    public void style(int drawable, final OnIconClickListener iconListener, String title) {

        // The smallest icon layout: icon and title only, so a screen that needs a ready action
        // must use another overload.
        RelativeLayout customActionBar = (RelativeLayout) inflater.inflate(R.layout.ab_ico_title, null);
        customActionBar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        ImageView imageView = (ImageView) customActionBar.findViewById(R.id.ab4_ico);
        imageView.setImageResource(drawable);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iconListener.onIconClick();
            }
        });

        TextView titleView = (TextView) customActionBar.findViewById(R.id.ab4_title);
        titleView.setText(title);

        // As in every overload, the bar goes in at index 0.
        abHolder.addView(customActionBar, 0);
    }
}
