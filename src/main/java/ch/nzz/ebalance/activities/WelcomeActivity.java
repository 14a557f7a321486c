/*
 * Start screen that either forwards a returning user to the diary or offers login and
 * registration. onCreate reads stored "authInfo" and "userInfo" JSON from the "ch.nzz.ebalance"
 * preferences. When both are non-empty it parses them with Jackson and, if both ids are set,
 * starts DiaryActivity. The welcome buttons are styled afterwards in every case, and their click
 * handlers open LoginActivity or RegisterActivity. Mixpanel events mark app opens and the start of
 * registration.
 */
package ch.nzz.ebalance.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import ch.nzz.ebalance.R;
import ch.nzz.ebalance.helpers.DefaultsProvider;
import ch.nzz.ebalance.model.response.AuthInfo;
import ch.nzz.ebalance.model.response.User;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.IOException;
import java.util.Locale;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends Activity {
	
	private SharedPreferences prefs;
	
	private AuthInfo authInfo;
	private User user;
	
	private MixpanelAPI mixpanel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_welcome);
		
		prefs = this.getApplicationContext().getSharedPreferences(
	      "ch.nzz.ebalance", Context.MODE_PRIVATE);
	    // An empty string is the default for a missing key, and the check below treats it as not
	    // logged in.
	    String authInfoJson = prefs.getString("authInfo", "");
	    String userInfoJson = prefs.getString("userInfo", "");
		
    	mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_PROJECT_TOKEN");
	    
	    if(!authInfoJson.equals("") && !userInfoJson.equals("")) {
	    	ObjectMapper mapper = new ObjectMapper();
			try {
				authInfo = mapper.readValue(authInfoJson, AuthInfo.class);
				user = mapper.readValue(userInfoJson, User.class);
		    	// Both ids must be non-null to skip to the diary; otherwise the welcome screen
		    	// stays and only the later event is sent.
		    	if(authInfo.getUserId() != null && user.getId() != null) {
		    		JSONObject props = new JSONObject();
			    	mixpanel.track("App Opens", props);
		    		Intent diary = new Intent(this, DiaryActivity.class);
		    		
		    		// Clears any activities above an existing diary instance and lets it start as
		    		// a new task.
		    		diary.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    		diary.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    		
		    		startActivity(diary);
		    	}

				// Sent whenever both stored strings parse, whether or not the diary was started.
				JSONObject props = new JSONObject();
		    	props.put("Device", DefaultsProvider.getDeviceName());
		    	mixpanel.track("App opened", props);
			} catch (IOException e) {
				// A parse failure is only printed, and the user sees the welcome screen.
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    	
	    }
	    
		Button loginButton=(Button)findViewById(R.id.welcome_button_login);
		Button registerButton=(Button)findViewById(R.id.welcome_button_register);
		Typeface font = Typeface.createFromAsset( getAssets(), "helveticaneue.ttf" );
		loginButton.setTypeface(font);
		registerButton.setTypeface(font);
		
		// A French locale swaps in a French-specific drawable for the top image.
		if (Locale.getDefault().getLanguage().equals("fr")) {
			ImageView iv = (ImageView)findViewById(R.id.imageView);
			iv.setImageResource(R.drawable.ebalancefr);
		}	
	}
	
	public void welcomeLogin(View view) {
		Intent login = new Intent(this, LoginActivity.class);
		login.putExtra("back_enabled", true);
		startActivity(login);
	}
	
	public void welcomeRegister(View view) throws JSONException {
		
		JSONObject props = new JSONObject();
    	props.put("Device", DefaultsProvider.getDeviceName());
    	// Tracks the start of registration with the device name before opening RegisterActivity.
    	mixpanel.track("Register Start", props);
	    
		Intent register = new Intent(this, RegisterActivity.class);
		startActivity(register);
	}
	
	@Override 
	protected void onDestroy() {
		mixpanel.flush();
		super.onDestroy();
	}
}
