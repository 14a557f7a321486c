/*
 * Loads one recipe from the server and shows it as a list of rows. onCreate reads the "mode" and
 * "recipe_id" extras, styles the custom action bar, restores the saved AuthInfo from shared
 * preferences and sets a blurred background. Every onResume builds an authenticated GET for the
 * recipe and runs it through the spice manager, unless no network is available. The result
 * listener sends the body through checkResult, which handles error answers and a 401 redirect to
 * login, then maps it to a Recipe, turns that into Items and binds them to the ListView through a
 * new adapter.
 */
package ch.nzz.ebalance.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import ch.nzz.ebalance.R;
import ch.nzz.ebalance.adapters.ListArrayAdapter;
import ch.nzz.ebalance.adapters.items.Item;
import ch.nzz.ebalance.helpers.ActionBarManager;
import ch.nzz.ebalance.helpers.BackgroundPicker;
import ch.nzz.ebalance.helpers.DefaultsProvider;
import ch.nzz.ebalance.helpers.NetworkHelper;
import ch.nzz.ebalance.helpers.OnIconClickListener;
import ch.nzz.ebalance.helpers.RecipeManager;
import ch.nzz.ebalance.helpers.UrlBuilder;
import ch.nzz.ebalance.model.response.AuthInfo;
import ch.nzz.ebalance.model.response.Recipe;
import ch.nzz.ebalance.spice.AuthJsonGetSpiceRequest;
import ch.nzz.ebalance.spice.BaseSpiceActivity;
import ch.nzz.ebalance.spice.RawJson;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class RecipeActivity extends BaseSpiceActivity implements OnIconClickListener {
	/**
	 * Replaced by a fresh adapter on every successful load, so each resume rebinds the list.
	 */
	private ListArrayAdapter adapter;
	private String recipeId;
	/**
	 * Taken from the "mode" extra, defaulting to "create"; any value other than "edit" gets the
	 * plain back text.
	 */
	private String mode;
	/**
	 * Parsed from the "authInfo" preference in onCreate; if parsing fails it stays null and is
	 * passed as is to each recipe request.
	 */
	private AuthInfo authInfo;
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recipe);
		// The launching intent must carry extras, since getString is called on this bundle
		// directly.
		Bundle loadInfo = getIntent().getExtras();
		mode = loadInfo.getString("mode", "create");
		recipeId = loadInfo.getString("recipe_id");

		String abTitle = getString(R.string.title_activity_recipe);
		LinearLayout abHolder = (LinearLayout) findViewById(R.id.ab_recipe);
		ActionBarManager abManager = new ActionBarManager(getLayoutInflater(),
				abHolder);
		// Edit mode shows the change-item back text and passes the extra true flag to style.
		if (mode.equals("edit")) {
			String abBackText = getString(R.string.ab_change_item);
			abManager.style(R.drawable.ic_action_previous_item, this,
					abBackText, abTitle, true);
		} else {
			String abBackText = getString(R.string.ab_txt_back);
			abManager.style(R.drawable.ic_action_previous_item, this,
					abBackText, abTitle);
		}

		ObjectMapper mapper = new ObjectMapper();
		prefs = getApplicationContext().getSharedPreferences(
				"ch.nzz.ebalance", MODE_PRIVATE);

		String authInfoJson = prefs.getString("authInfo", "");
		try {
			authInfo = mapper.readValue(authInfoJson, AuthInfo.class);
		} catch (IOException e) {
			e.printStackTrace();
		}

		ImageView img = (ImageView) findViewById(R.id.recipe_img_bg);
		img.setImageResource(BackgroundPicker.chooseBlurredBackground());

	}

	@Override
	protected void onResume() {
		super.onResume();
		System.gc();

		AuthJsonGetSpiceRequest getRecipeRequest = new AuthJsonGetSpiceRequest(
				UrlBuilder.getRecipeUrl(recipeId), authInfo);

		// One cache entry per recipe id; the -1L duration is RoboSpice's always-expired value, so
		// each resume fetches again.
		String cacheKey = "recipe_" + recipeId;

		// Offline, only a toast is shown and the list keeps whatever it showed before.
		if (!NetworkHelper.isNetworkAvailable(this)) {
			Toast.makeText(this, getString(R.string.request_status_no_connection), Toast.LENGTH_SHORT).show();
		} else {
			getSpiceManager().execute(getRecipeRequest, cacheKey,
					-1L, new GetRecipeRequestListener());
		}
	}

	@Override
	public void onIconClick() {
		onBackPressed();

	}

	/**
	 * Returns true for an empty body or JSON without "error". An "error" of 401 clears the
	 * "userInfo" preference and opens LoginActivity; any other error toasts the server "message"
	 * or a generic text. Both error cases, and a body that is not JSON, return false. A
	 * non-numeric "error" reads as 0 through getIntValue, so it takes the toast branch.
	 */
	public boolean checkResult(String resultJson) {

		boolean continueAllowed = false;

		ObjectMapper mapper = new ObjectMapper();
		try {
			if (!"".equals(resultJson)) {
				JsonNode root = mapper.readTree(resultJson);

				if (root.has("error")) {
					if (root.path("error").getIntValue() == 401) {
						// clear old userInfo from pref
						SharedPreferences.Editor edit = prefs.edit();
						edit.putString("userInfo", "");
						edit.commit();

						// redirect to login
						Intent login = new Intent(RecipeActivity.this, LoginActivity.class);
						startActivity(login);

					} else {
						String message = getString(R.string.request_status_general_server_error);
						if (root.has("message")) {
							message = root.path("message").getTextValue();
						}
						Toast.makeText(RecipeActivity.this, message,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					continueAllowed = true;
				}
			} else {
				// empty response
				continueAllowed = true;
			}
		} catch (IOException e) {
			// invalid json string
			e.printStackTrace();
		}
		return continueAllowed;
	}

	/**
	 * Runs on the UI thread once the request ends: a failure shows an alert, a success is checked
	 * by checkResult before Jackson maps it to Recipe and RecipeManager flattens it into list
	 * Items.
	 */
	public final class GetRecipeRequestListener implements RequestListener<RawJson> {

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			DefaultsProvider.alert(RecipeActivity.this,
					getString(R.string.cannot_load_recipe));
		}

		@Override
		public void onRequestSuccess(RawJson result) {

			// The string form of the RawJson is taken as the response body.
			String recipeJson = result.toString();

			if (checkResult(recipeJson)) {

				ObjectMapper mapper = new ObjectMapper();
				try {
					Recipe recipe = mapper.readValue(recipeJson, Recipe.class);

					RecipeManager recipeManager = new RecipeManager();
					List<Item> items = recipeManager.getListItems(recipe);

					adapter = new ListArrayAdapter(RecipeActivity.this, items);
					final ListView listView = (ListView) findViewById(R.id.recipe_list);
					listView.setAdapter(adapter);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
