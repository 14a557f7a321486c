/*
 * Shows the side menu as a list built from the signed-in user and forwards each tap to another
 * screen, a mail app or a web page. onCreate copies the user, auth info, avatar and date from the
 * intent extras into fields, and openItem later passes them on to the screens it starts. Every tap
 * is first sent to Mixpanel as an event, then dispatched on the row's category key. Queued events
 * are flushed in onDestroy.
 */
package ch.nzz.ebalance.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ch.nzz.ebalance.R;
import ch.nzz.ebalance.adapters.ListArrayAdapter;
import ch.nzz.ebalance.helpers.BackgroundPicker;
import ch.nzz.ebalance.helpers.DefaultsProvider;
import ch.nzz.ebalance.helpers.MenuManager;
import ch.nzz.ebalance.helpers.UrlBuilder;
import ch.nzz.ebalance.model.response.AuthInfo;
import ch.nzz.ebalance.model.response.User;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Side menu: account, menu plan, nutrition analysis, feedback mail, imprint, terms and logout.
 * The "date" extra is missing when MyAccountActivity restarts this screen; today is used then.
 */
public class MenuActivity extends Activity {

	/**
	 * Read once in onCreate and forwarded unchanged by openItem; no method here changes them.
	 */
	private User user;
	private AuthInfo authInfo;
	private Bitmap avatar;
	private String date;
	private ListArrayAdapter adapter;
	private MixpanelAPI mixpanel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);

		Bundle extras = getIntent().getExtras();
		user = (User) extras.getSerializable("user");
		authInfo = (AuthInfo) extras.getSerializable("authinfo");
		// Read with the untyped get and cast, and passed again as a single extra to the account
		// screen.
		avatar = (Bitmap) extras.get("avatar");
		// The time part of the pattern is quoted literal text, so only the day comes from the
		// local clock and the result always ends in "T00:00:00.000Z".
		date = extras.getString("date", new SimpleDateFormat("yyyy-MM-dd'T00:00:00.000Z'").format(new Date()));

		mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");

		ImageView img = (ImageView) findViewById(R.id.welcome_img_bg_menu);
		img.setImageResource(BackgroundPicker.chooseBackground());

		TextView closeTv = (TextView) findViewById(R.id.close_menu_text_view);
		closeTv.setTypeface(Typeface.createFromAsset(getAssets(), "helveticaneue.ttf"));

		// The adapter holds the rows that MenuManager builds from the user and avatar, and the row
		// keys it returns are the strings openItem compares against.
		adapter = new ListArrayAdapter(this, new MenuManager(user).getListItems(avatar));
		ListView list = (ListView) findViewById(R.id.lvMenu);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked position is turned into its category key, so the dispatch depends on
				// the key and not on the row order.
				openItem(adapter.getItemCategory(position));
			}
		});
	}

	/**
	 * Opens the screen, mail or page that the row key names.
	 */
	public void openItem(String category) {
		JSONObject props = new JSONObject();
		// A JSONException is only logged, so the event is still tracked, possibly without the
		// "item" property.
		try {
			props.put("item", category);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mixpanel.track("Menu item tapped", props);

		// Keys are compared with equals against fixed strings; a key that matches no branch is
		// tracked but opens nothing.
		if (category.equals("account")) {
			Intent account = new Intent(this, MyAccountActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("user", user);
			bundle.putSerializable("authinfo", authInfo);
			// The avatar goes on the intent directly, and putExtras then merges the bundle in, so
			// all three values reach MyAccountActivity.
			account.putExtra("avatar", avatar);
			account.putExtras(bundle);
			startActivity(account);
		} else if (category.equals("plan")) {
			startActivity(new Intent(this, MenuPlanActivity.class));
		} else if (category.equals("nutr_chart")) {
			Intent nutritions = new Intent(this, NutritionsActivity.class);
			Bundle bundle = new Bundle();
			// This key is spelled "authInfo", while the account screen gets "authinfo"; each
			// receiving screen must read the spelling it is sent.
			bundle.putSerializable("authInfo", authInfo);
			// This is either the date from the extras or today's date in the same format.
			bundle.putString("date", date);
			nutritions.putExtras(bundle);
			startActivity(nutritions);
		} else if (category.equals("feedback")) {
			sendFeedback();
		} else if (category.equals("impressum")) {
			openWebPage(UrlBuilder.getImpressumUrl(), getString(R.string.impressum));
		} else if (category.equals("agb")) {
			openWebPage(UrlBuilder.getAgbUrl(), getString(R.string.agb));
		} else if (category.equals("logout")) {
			// Logs out as MembershipActivity does: clear the user info and show the login screen.
			SharedPreferences prefs = getApplicationContext().getSharedPreferences("ch.nzz.ebalance", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = prefs.edit();
			ed.putString("userInfo", "");
			// commit writes synchronously, so the cleared value is stored before the login screen
			// starts.
			ed.commit();
			// The menu is not finished here, so it stays on the back stack below the login screen.
			startActivity(new Intent(this, LoginActivity.class));
		}
	}

	private void openWebPage(String url, String title) {
		Intent intent = new Intent(this, WebPageActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		startActivity(intent);
	}

	/**
	 * Opens the mail app with the app version, date, device and Android version in the body.
	 */
	private void sendFeedback() {
		// If the package lookup fails, the version stays empty and the mail is still built.
		String appVersion = "";
		try {
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The two leading line breaks leave room for the user's own text above the support
		// details.
		String body = "\n\n" + getString(R.string.information_for_support) + "\n"
				+ getString(R.string.email_app) + ": " + getString(R.string.app_name) + " " + appVersion + "\n"
				+ getString(R.string.email_date) + ": " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date()) + "\n"
				+ getString(R.string.email_gerat) + ": " + DefaultsProvider.getDeviceName() + "\n"
				+ getString(R.string.email_os) + ": Android " + DefaultsProvider.getAndroidVersion();
		// A bare "mailto:" URI with ACTION_SENDTO matches only mail apps and leaves the recipient
		// empty.
		Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback));
		mail.putExtra(Intent.EXTRA_TEXT, body);
		// The chooser lets the user pick a mail app, with the feedback string as its title.
		startActivity(Intent.createChooser(mail, getString(R.string.feedback)));
	}

	/**
	 * Takes a View so it fits a click handler; finishing it shows the screen below the menu again.
	 */
	public void closeMenu(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		// Sends the queued events before the activity goes away.
		mixpanel.flush();
		super.onDestroy();
	}
}
