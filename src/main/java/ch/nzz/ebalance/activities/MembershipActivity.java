package ch.nzz.ebalance.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.nzz.ebalance.R;
import ch.nzz.ebalance.helpers.ActionBarManager;
import ch.nzz.ebalance.helpers.BackgroundPicker;
import ch.nzz.ebalance.helpers.DefaultsProvider;
import ch.nzz.ebalance.helpers.NetworkHelper;
import ch.nzz.ebalance.helpers.OnReadyListener;
import ch.nzz.ebalance.helpers.UrlBuilder;
import ch.nzz.ebalance.helpers.billing.Base64;
import ch.nzz.ebalance.helpers.billing.IabHelper;
import ch.nzz.ebalance.helpers.billing.IabResult;
import ch.nzz.ebalance.helpers.billing.Inventory;
import ch.nzz.ebalance.helpers.billing.Purchase;
import ch.nzz.ebalance.helpers.billing.SkuDetails;
import ch.nzz.ebalance.model.request.PaymentData;
import ch.nzz.ebalance.model.response.Activation;
import ch.nzz.ebalance.model.response.AuthInfo;
import ch.nzz.ebalance.model.response.Subscription;
import ch.nzz.ebalance.model.response.User;
import ch.nzz.ebalance.spice.AuthJsonGetSpiceRequest;
import ch.nzz.ebalance.spice.AuthJsonPostSpiceRequest;
import ch.nzz.ebalance.spice.BaseSpiceListActivity;
import ch.nzz.ebalance.spice.RawJson;

import com.android.vending.billing.IInAppBillingService;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

public class MembershipActivity extends BaseSpiceListActivity implements OnReadyListener {
	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	private LinearLayout spinner;
	private SharedPreferences prefs;
	private AuthInfo authInfo;
	private User user;
	private IInAppBillingService billingService;
	private ServiceConnection billingServiceConn;
	private IabHelper mHelper;
	private MixpanelAPI mixpanel;
	private boolean hasTrialOption;
	private boolean clickDisabled;
	private String payload;
	private String purchasedSku;
	private ArrayList<SkuDetails> skus; // store details of the server subscriptions
	private ArrayList<Subscription> serverSubscriptions; // server loaded subscriptions
	private ArrayList<Subscription> subscriptions; // all subscription objects
	private HashMap<String, SkuDetails> skusPrices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();

		/* show the main view */
		setContentView(R.layout.activity_membership);

		/* get the "has_trial_option" parameter from the starting intent */
		hasTrialOption = getIntent().getExtras().getBoolean("has_trial_option", true);
		
		/* prepare action bar */
		String abTitle = this.getString(R.string.title_activity_membership);
		LinearLayout abHolder = (LinearLayout) this.findViewById(R.id.ab_membership);
		ActionBarManager abManager = new ActionBarManager(getLayoutInflater(), abHolder);
		/** style the action bar **/
		if (hasTrialOption) {
			abManager.style(abTitle);
		} else {
			abManager.style(abTitle, getString(R.string.logout), this);
		}
		/* prepare the main view */
		spinner = (LinearLayout) findViewById(R.id.membership_spinner);
		spinner.setOnClickListener(null);
		spinner.setVisibility(View.VISIBLE);

		/* get the shared preferences ref */
		prefs = this.getApplicationContext().getSharedPreferences("ch.nzz.ebalance", 0);
		/* load the backed up user/authinfo from the shared preferences */
		String authInfoJson = prefs.getString("authInfo", "");
		String userInfoJson = prefs.getString("userInfo", "");
		ObjectMapper mapper = new ObjectMapper();
		try {
			authInfo = mapper.readValue(authInfoJson, AuthInfo.class);
			user = mapper.readValue(userInfoJson, User.class);
		} catch (IOException e) {
			e.printStackTrace();
		}
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("fresh_reload", true);
		ed.commit();
		
		/* background image */
		ImageView img = (ImageView) findViewById(R.id.welcome_img_bg_reg7);
		int backId = BackgroundPicker.chooseBlurredBackground();
		img.setImageResource(backId);
		
		/* prepare the mixpanel tracker */
		mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
		clickDisabled = false;

		/* create the billing helper */
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		/* query the subscription options */
		AuthJsonGetSpiceRequest getProductIdsRequest;
		getProductIdsRequest = new AuthJsonGetSpiceRequest(UrlBuilder.getSubscriptionsUrl(), authInfo);
		String cacheKey = "innAppProducts";
		this.getSpiceManager().execute(getProductIdsRequest, cacheKey, -1L,
				new GetProductIdsRequestListener());
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!hasTrialOption) {
			/* update the text */
			TextView tvSubscr = (TextView) findViewById(R.id.subscriptionText);
			tvSubscr.setText(getString(R.string.register_subscriptions_renew_txt));
			Typeface font = Typeface.createFromAsset(getAssets(), "helveticaneue.ttf");
			tvSubscr.setTypeface(font);
		}
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabPurchaseFinishedListener();

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabConsumeFinishedListener();

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabInventoryFinishedListener();

	/** Verifies the developer payload of a purchase. */
	boolean verifyDeveloperPayload(Purchase p) {
		String responsePayload = p.getDeveloperPayload();
		return responsePayload.equals(payload);
	}
	
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		bld.create().show();
	}

	private class SubscriptionsArrayAdapter extends ArrayAdapter<Subscription> {

		private List<Subscription> list;
		private LayoutInflater layoutInflater;

		public SubscriptionsArrayAdapter(Context context, List<Subscription> objects) {
			super(context, 0, objects);
			this.list = objects;
			this.layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View rowView = convertView;

			Typeface font = Typeface.createFromAsset(getAssets(), "helveticaneue.ttf");

			// reuse views
			if (rowView == null) {
				ViewHolder viewHolder = new ViewHolder();
				// configure view holder

				if (this.list.get(position).isFixed()) {
					rowView = layoutInflater.inflate(R.layout.membership_fixed_button, null);
					viewHolder.subscrBtn = (Button) rowView.findViewById(R.id.register_membership_fixed);
					viewHolder.subscrBtn.setTag(this.list.get(position).getSubscriptionId());
					
				} else {
					rowView = layoutInflater.inflate(R.layout.membership_button, null);
					viewHolder.subscrBtn = (Button) rowView.findViewById(R.id.register_membership_start);
					viewHolder.subscrBtn.setTag(this.list.get(position).getSubscriptionId());

				}
				rowView.setTag(viewHolder);
			}
			// fill data
			ViewHolder holder = (ViewHolder) rowView.getTag();
			holder.subscrBtn.setText(this.list.get(position).getTitle());

			/* add the click event */
			holder.subscrBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!clickDisabled) {
						JSONObject props = new JSONObject();
						/* free testing option clicked? */
						if (v.getTag().toString().equals("")) {
							try {
								props.put("Subscription", "free");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							mixpanel.track("Selected Membership", props);
							/* launch the diary activity */
							Intent intent = new Intent(MembershipActivity.this, DiaryActivity.class);
							/* clear the activities above it */
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							/* start it as a new task */
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							/* start the day activity */
							MembershipActivity.this.startActivity(intent);
						} else {
							/* start the purchase flow */
							try {
								props.put("Subscription", v.getTag().toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							mixpanel.track("Selected Membership", props);
							startPurchase(v.getTag().toString());
						}
					}
				}
			});

			holder.subscrBtn.setTypeface(font);
			return rowView;
		}

		class ViewHolder {

			public Button subscrBtn;
		}

	}

	/**
	 * rest event
	 */
	public final class GetProductIdsRequestListener implements RequestListener<RawJson> {

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			DefaultsProvider.alert(MembershipActivity.this, getString(R.string.cannot_load_filtered));
			createOptions();
		}

		@Override
		public void onRequestSuccess(final RawJson result) {
			String subscriptionsJson = result.toString();
			if (checkResult(subscriptionsJson)) {
				ObjectMapper mapper = new ObjectMapper();
				try {
					serverSubscriptions = mapper.readValue(subscriptionsJson, mapper.getTypeFactory()
							.constructCollectionType(List.class, Subscription.class));

					mHelper.startSetup(new IabSetupFinishListener());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			/* hide the spinner */
			spinner.setVisibility(View.GONE);
		}

	}

	public void createOptions() {
		ArrayList<Subscription> allSubscriptions = new ArrayList<Subscription>();

		if (hasTrialOption) {
			/* always add the trial fixed option */
			Subscription subFix = new Subscription();
			subFix.setFixed(true);
			subFix.setType("");
			subFix.setSubscriptionId("");
			subFix.setTitle(getString(R.string.gratis_testing));
			allSubscriptions.add(subFix);
		}
		if (skus != null && skus.size() > 0) {
			/* order the skus */
			Collections.sort(skus, new CustomComparator());
			/* merge the subscriptions with the skus */
			for (SkuDetails s : skus) {
				Subscription sub = new Subscription();
				sub.setFixed(false);
				String title = s.getTitle().replace("(" + getString(R.string.app_name) + ")", "");
				if ("".equals(s.getDescription())) {
					sub.setTitle(title + " " + s.getPrice());
				} else {
					sub.setTitle(title + " " + s.getPrice() + " - " + s.getDescription());
				}
				sub.setSubscriptionId(s.getSku());
				allSubscriptions.add(sub);
			}
		}
		SubscriptionsArrayAdapter adapter = new SubscriptionsArrayAdapter(this, allSubscriptions);
		setListAdapter(adapter);

		spinner.setVisibility(View.GONE);
	}
	
	public void startPurchase(String id) {
		/* prepare the payload */
		String payloadStr = user.getMembership().getStartDate() + id;
		payload = Base64.encode(payloadStr.getBytes());
		
		/* launch the purchase flow */
		mHelper.launchPurchaseFlow(this, id, RC_REQUEST,
				mPurchaseFinishedListener, payload);
	}
	

	/**
	 * rest event
	 */
	public final class ActivateUserRequestListener implements RequestListener<RawJson> {

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			Toast.makeText(MembershipActivity.this, getString(R.string.cannot_load_info), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onRequestSuccess(final RawJson result) {
			/* parse the response */
			String resultJson = result.toString();
			if (checkResult(resultJson)) {
				String membershipInfoJson = result.toString();
				ObjectMapper mapper = new ObjectMapper();
				Activation activation = new Activation();
				try {
					activation = mapper.readValue(membershipInfoJson, Activation.class);
					user.setMembership(activation.getMembership());
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (activation.getMembership() == null) {
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
					Date expireDate = DefaultsProvider.addMonth(new Date(), 3);
					String expireDateStr = dateFormat.format(expireDate);

					user.getMembership().setExpirationDate(expireDateStr);
					user.getMembership().setActive(true);
				}
				user.setActive(true);

				try {
					String userInfoJson = mapper.writeValueAsString(user);
					/* save the updated user to cache */
					SharedPreferences.Editor ed = prefs.edit();
					ed.putString("userInfo", userInfoJson);
					ed.commit();
				} catch (IOException e) {
					e.printStackTrace();
				}

				/* go back to the day */
				/* launch the diary activity */
				Intent intent = new Intent(MembershipActivity.this, DiaryActivity.class);
				/* clear the activities above it */
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				/* start it as a new task */
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				/* start the day activity */
				MembershipActivity.this.startActivity(intent);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mHelper != null) {

			if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				Log.d("IABUtil", "onActivityResult handled by IABUtil.");
			}
		}
	}

	/* enforce back button pressing on the main window to perform nothing */
	@Override
	public void onBackPressed() {
	}

	/* logout action of the action bar */
	@Override
	public void onReadyClick() {
		/* clean user info */
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("userInfo", "");
		ed.commit();

		/* restart the login screen */
		Intent login = new Intent(this, LoginActivity.class);
		startActivity(login);
	}

	@Override
	protected void onDestroy() {
		/* flush mixpanel */
		mixpanel.flush();

		super.onDestroy();
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}

	}

	public boolean checkResult(String resultJson) {
		boolean continueAllowed = false;
		ObjectMapper mapper = new ObjectMapper();
		try {
			if (!"".equals(resultJson)) {
				/* try to parse the result */
				JsonNode root = mapper.readTree(resultJson);
				/* look for error fields */
				if (root.has("error")) {
					/* is this an autentication error ? */
					if (root.path("error").getIntValue() == 401) {
						/* clean user info */
						SharedPreferences.Editor ed = prefs.edit();
						ed.putString("userInfo", "");
						ed.commit();

						/* restart the login screen */
						Intent login = new Intent(this, LoginActivity.class);
						startActivity(login);
					} else {
						/* try to show the server generated message */
						String message = this.getString(R.string.request_status_general_server_error);
						if (root.has("message")) {
							message = root.path("message").getTextValue();
						}
						Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
					}
				} else {
					/* continue processing the request */
					continueAllowed = true;
				}
			} else {
				/* continue processing the request */
				continueAllowed = true;
			}
		} catch (IOException e) {

			e.printStackTrace();
		}
		return continueAllowed;
	}

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	class IabInventoryFinishedListener implements IabHelper.QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null)
				return;

			// Is it a failure?
			if (result.isFailure()) {
				alert(getString(R.string.no_products_found));
				return;
			}

			skus = new ArrayList<SkuDetails>();
			/* preload the skus from the server subscriptions */
			if (serverSubscriptions.size() > 0) {
				for (Subscription s : serverSubscriptions) {
					/* does the server subscription exists gp side? */
					SkuDetails prod = inventory.getSkuDetails(s.getSubscriptionId());
					if (prod != null) {
						skus.add(prod);
						if (skusPrices == null) skusPrices = new HashMap<String, SkuDetails>();
						skusPrices.put(prod.getSku(), prod);
					}
				}
			}

			/* show the subscription options */
			createOptions();
		}
	}

	// Callback for when a purchase is finished
	class IabPurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			if (result.isFailure()) {
				alert(result.getMessage());
				return;
			}

			if (!verifyDeveloperPayload(purchase)) {
				alert(getString(R.string.error_purchasing_auth_failed));
				return;
			}

			clickDisabled = true;

			String sku = purchase.getSku();
			purchasedSku = sku;
			
			/* also prepare mixpanel track */
			JSONObject props = new JSONObject();
			SkuDetails selectedPrice = skusPrices.get(sku);
			String currCode = selectedPrice.getCurrCode();
			String price = selectedPrice.getPrice().replace(currCode, "");
			try {
				/** convert to dolars **/
				float prc = Float.parseFloat(price);
				if ("CHF".equals(currCode)) {
					prc = prc * 1.02f;
					String prcf = String.format("%.02f", prc);
					currCode = "$";
					props.put("Price of purchase", prcf + " " + currCode);
					mixpanel.track("Purchased Membership", props);
				} else if ("EUR".equals(currCode)) {
					prc = prc * 1.23f;
					String prcf = String.format("%.02f", prc);
					currCode = "$";
					props.put("Price of purchase", prcf + " " + currCode);
					mixpanel.track("Purchased Membership", props);
				}
				
			} catch (NumberFormatException e) {
				/* no tracking option */
			} catch (JSONException e) {
				e.printStackTrace();
			}			

			/* consume the purchase and do not update ui */
			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		}
	}

	// Called when consumption is complete
	class IabConsumeFinishedListener implements IabHelper.OnConsumeFinishedListener {
		public void onConsumeFinished(Purchase purchase, IabResult result) {

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			if (result.isSuccess()) {
				PaymentData paymentData = new PaymentData();
				paymentData.setType("GOOGLE");
				paymentData.setSubscription(purchase.getSku());
				paymentData.setPayload(payload);
				paymentData.setOrderId(purchase.getOrderId());

				/* send the payment to the server to confirm the purchase */
				/* transform the paymentData into a json string */
				ObjectMapper mapper = new ObjectMapper();
				try {
					String body = mapper.writeValueAsString(paymentData);

					/* prepare the confirm payment request */
					AuthJsonPostSpiceRequest confirmPaymentRequest = new AuthJsonPostSpiceRequest(
							UrlBuilder.getConfirmPaymentUrl(authInfo), authInfo, body);
					/* send the activate request to server */
					String cacheKey = "confirm_payment";
					/* check if we have network connection */
					if (!NetworkHelper.isNetworkAvailable(MembershipActivity.this)) {
						Toast.makeText(MembershipActivity.this,
								getString(R.string.request_status_no_connection), Toast.LENGTH_SHORT).show();
					} else {
						MembershipActivity.this.getSpiceManager().execute(confirmPaymentRequest, cacheKey,
								-1L, new ActivateUserRequestListener());
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				alert(getString(R.string.error_while_consuming) + " " + result);
			}

		}

	}

	// Called when initialization of the IAB is done
	class IabSetupFinishListener implements IabHelper.OnIabSetupFinishedListener {
		@Override
		public void onIabSetupFinished(IabResult result) {
			if (!result.isSuccess()) {
				// there was a problem.
				alert(getString(R.string.problem_setting_up_billing) + result);
			} else {
				// IAB is fully set up.
				// prepare the additional sku list
				if (mHelper != null) {
					List<String> additionalSkuList = new ArrayList<String>();
					if (serverSubscriptions.size() > 0) {
						for (Subscription s : serverSubscriptions) {
							additionalSkuList.add(s.getSubscriptionId());
						}
					}
					mHelper.queryInventoryAsync(true, additionalSkuList, mGotInventoryListener);
				}
			}
		}
	}

	/**
	 * orders the skus by price
	 */
	public class CustomComparator implements Comparator<SkuDetails> {
		@Override
		public int compare(SkuDetails o1, SkuDetails o2) {
			return o1.getPriceMicros() - o2.getPriceMicros();
		}
	}

}
