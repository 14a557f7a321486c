/*
 * Registration step where the user picks one of five daily activity levels and passes the choice
 * on. onCreate styles the action bar, background and fonts, and for a French locale shrinks the
 * five level labels to 12sp. Tapping a level runs SelectLevel, which marks that layout selected at
 * full opacity, dims the other four and enables the continue button. sendPhysStatus then reads the
 * selected flags and writes a zero-based level into the User taken from the launching intent's
 * "regUser" extra. It forwards that User to RegisterObjectivesActivity under the same key, while
 * Mixpanel events are tracked on each resume and flushed on destroy.
 */
package ch.nzz.ebalance.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.nzz.ebalance.R;
import ch.nzz.ebalance.helpers.ActionBarManager;
import ch.nzz.ebalance.helpers.BackgroundPicker;
import ch.nzz.ebalance.helpers.OnIconClickListener;
import ch.nzz.ebalance.model.response.User;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.Locale;

import org.json.JSONObject;

public class RegisterPersonalPhysicalStatusActivity extends Activity implements OnIconClickListener {
	
	/**
	 * Alpha given by deselectLevel to the image of an unselected level; despite the name it is
	 * never applied to the button.
	 */
	final float btnOpacityInactive = 0.3f;
	/**
	 * Alpha given by deselectLevel to an unselected level layout.
	 */
	final float layoutOpacityInactive = 0.8f;
	
	private MixpanelAPI mixpanel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_personal_physical_status);
		
		String abTitle = getString(R.string.title_activity_register_personal_physical_status);
		String abBackText = getString(R.string.ab_txt_back);
		
		LinearLayout abHolder = (LinearLayout) this.findViewById(R.id.ab_register_personal_physical_status);
		// Passes this activity as the icon listener, so the back icon ends up in onIconClick,
		// which performs back navigation.
		new ActionBarManager(this.getLayoutInflater(), abHolder).style(R.drawable.ic_action_previous_item, this, abBackText, abTitle);
		
		ImageView img = (ImageView)findViewById(R.id.welcome_img_bg_reg3);
		img.setImageResource(BackgroundPicker.chooseBlurredBackground());
		
		mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_PROJECT_TOKEN");
		
		Button b=(Button)findViewById(R.id.button_register_p_status);
		TextView tv1 = (TextView) findViewById(R.id.lvl1_tv);
		TextView tv2 = (TextView) findViewById(R.id.lvl2_tv);
		TextView tv3 = (TextView) findViewById(R.id.lvl3_tv);
		TextView tv4 = (TextView) findViewById(R.id.lvl4_tv);
		TextView tv5 = (TextView) findViewById(R.id.lvl5_tv);
		Typeface font = Typeface.createFromAsset( getAssets(), "helveticaneue.ttf" );

		b.setTypeface(font);
		tv1.setTypeface(font);
		tv2.setTypeface(font);
		tv3.setTypeface(font);
		tv4.setTypeface(font);
		tv5.setTypeface(font);
		// Only the French locale gets the smaller 12sp level labels; other languages keep the size
		// set by the layout.
		if (Locale.getDefault().getLanguage().equals("fr")) {
			tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);			
			tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tv3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tv4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tv5.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			
		}
	}
	
	 
    /**
     * Click handler for the level rows: the clicked view's id picks the case. Each case selects
     * one layout and deselects the other four, so after a tap exactly that one of the five carries
     * the selected flag. An id that matches no case changes nothing.
     */
    public void SelectLevel(View view) {
    	LinearLayout level1 = (LinearLayout) findViewById(R.id.layout_lvl_1);
    	LinearLayout level2 = (LinearLayout) findViewById(R.id.layout_lvl_2);
    	LinearLayout level3 = (LinearLayout) findViewById(R.id.layout_lvl_3);
    	LinearLayout level4 = (LinearLayout) findViewById(R.id.layout_lvl_4);
    	LinearLayout level5 = (LinearLayout) findViewById(R.id.layout_lvl_5);
    	
    	ImageView imglevel1 = (ImageView) findViewById(R.id.imageView0);
    	ImageView imglevel2 = (ImageView) findViewById(R.id.imageView1);
    	ImageView imglevel3 = (ImageView) findViewById(R.id.imageView2);
    	ImageView imglevel4 = (ImageView) findViewById(R.id.imageView3);
    	ImageView imglevel5 = (ImageView) findViewById(R.id.imageView4);
    	
        switch (view.getId()) {
        	case R.id.layout_lvl_1:
                selectLevel(level1, imglevel1);
                
                deselectLevel(level2, imglevel2);
                deselectLevel(level3, imglevel3);
                deselectLevel(level4, imglevel4);
                deselectLevel(level5, imglevel5);
                break;
            case R.id.layout_lvl_2:
                selectLevel(level2, imglevel2);
                
                deselectLevel(level1, imglevel1);
                deselectLevel(level3, imglevel3);
                deselectLevel(level4, imglevel4);
                deselectLevel(level5, imglevel5);
                break;
            case R.id.layout_lvl_3:
                selectLevel(level3, imglevel3);
                
                deselectLevel(level1, imglevel1);
                deselectLevel(level2, imglevel2);
                deselectLevel(level4, imglevel4);
                deselectLevel(level5, imglevel5);
                break;
            case R.id.layout_lvl_4:
                selectLevel(level4, imglevel4);
                
                deselectLevel(level1, imglevel1);
                deselectLevel(level2, imglevel2);
                deselectLevel(level3, imglevel3);
                deselectLevel(level5, imglevel5);
                break;
            case R.id.layout_lvl_5:
                selectLevel(level5, imglevel5);
                
                deselectLevel(level1, imglevel1);
                deselectLevel(level2, imglevel2);
                deselectLevel(level3, imglevel3);
                deselectLevel(level4, imglevel4);
                break;
        }
    }
    
    /**
     * Shows the row and its image at full opacity and sets the selected flag that sendPhysStatus
     * later reads. It also enables the continue button on every selection.
     */
    public void selectLevel(LinearLayout layout, ImageView image) {
    	
    	image.setAlpha(1f);
    	layout.setAlpha(1f);
    	layout.setSelected(true);
    	
    	Button b=(Button)findViewById(R.id.button_register_p_status);
    	b.setAlpha(1f);
    	b.setEnabled(true);
    }
    
    /**
     * Dims the row and its image and clears the selected flag; the continue button is left as it
     * is.
     */
    public void deselectLevel(LinearLayout layout, ImageView image) {
    	image.setAlpha(btnOpacityInactive);
    	layout.setAlpha(layoutOpacityInactive);
    	layout.setSelected(false);
    }
	
	public void sendPhysStatus(View view) {
		// getExtras() returns null when the intent carries no extras, which would throw here
		// before any level is read.
		User regUser = (User)getIntent().getExtras().getSerializable("regUser");
		

    	LinearLayout level1 = (LinearLayout) findViewById(R.id.layout_lvl_1);
    	LinearLayout level2 = (LinearLayout) findViewById(R.id.layout_lvl_2);
    	LinearLayout level3 = (LinearLayout) findViewById(R.id.layout_lvl_3);
    	LinearLayout level4 = (LinearLayout) findViewById(R.id.layout_lvl_4);
    	LinearLayout level5 = (LinearLayout) findViewById(R.id.layout_lvl_5);
    	
    	// The first selected row in order 1 to 5 maps to a zero-based level, e.g. tapping
    	// layout_lvl_3 stores 2. If no row is selected, the User keeps whatever level it already
    	// held.
    	if(level1.isSelected()) regUser.setActivityLevel(0);
    	else if(level2.isSelected()) regUser.setActivityLevel(1);
    	else if(level3.isSelected()) regUser.setActivityLevel(2);
    	else if(level4.isSelected()) regUser.setActivityLevel(3);
    	else if(level5.isSelected()) regUser.setActivityLevel(4);
		
		// Sends the updated User on under the same "regUser" key this activity read it from.
		Intent intent = new Intent(this, RegisterObjectivesActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("regUser", regUser);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Applies the registration enter and leave animations each time the activity comes to the
		// front.
		overridePendingTransition(R.anim.animation_enter_register, R.anim.animation_leave_register);
		
		JSONObject props = new JSONObject();
    	// Tracked with empty properties on every resume, so coming back from the next step counts
    	// again.
    	mixpanel.track("Register Daily Activity", props);
	}
	
	@Override
	public void onIconClick() {
		
		onBackPressed();
		
	}

	@Override
	protected void onDestroy() {
		
		// Flushes queued Mixpanel events before the activity is torn down.
		mixpanel.flush();
		
		super.onDestroy();
	}
}
