/*
 * Drives Play in-app billing for managed products over a bound billing service. startSetup must
 * run first: it binds the service and stores it in service only when isBillingSupported answers 0,
 * and every later call checks that field and answers with the NOT_SET_UP result while it is null.
 * Inventory queries and consumes run as posted main-thread tasks. A purchase goes out through
 * launchPurchaseFlow and comes back through handleActivityResult, which matches it by the stored
 * request code and listener. dispose unbinds, clears this shared state and drops the posted tasks
 * still waiting.
 */
package ch.nzz.ebalance.helpers.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Sells managed in-app products through the Play billing service (in-app billing API 3).
 * Every listener is called on the main thread; the service calls are posted there too, so no
 * method waits for the service.
 */
public class IabHelper {
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE = "inapp";
	/**
	 * Indexed by the service's response code, 0 to 8; for example code 7 gives "Item already
	 * owned".
	 */
	private static final String[] RESPONSE_DESCS = { "OK", "User canceled", "Service unavailable",
			"Billing unavailable", "Item unavailable", "Developer error", "Error", "Item already owned",
			"Item not owned" };
	// result codes of the helper itself
	private static final int REMOTE_EXCEPTION = -1001;
	/**
	 * Negative so they never collide with the service's codes, which start at 0; getResponseDesc
	 * gives "Unknown response -1002" for this one.
	 */
	private static final int BAD_RESPONSE = -1002;
	private static final int SEND_INTENT_FAILED = -1004;
	private static final int NOT_SET_UP = -1005;

	private final Context context;
	/**
	 * Tied to the main looper, so posted tasks run on the main thread whatever thread posted them,
	 * and dispose can remove all of them at once.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ServiceConnection connection;
	private IInAppBillingService service;
	/**
	 * This field and purchaseListener describe the single pending purchase; a new launch
	 * overwrites both, so only the latest purchase is answered.
	 */
	private int purchaseRequestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** base64PublicKey is the app's licence key; the purchase data's signature is not checked here. */
	public IabHelper(Context ctx, String base64PublicKey) {
		context = ctx;
	}

	/** Describes a billing response code; non-blank for every code. */
	public static String getResponseDesc(int code) {
		// Any code below 0 or from 9 up falls to the second branch; for example -1005 gives
		// "Unknown response -1005".
		return code >= 0 && code < RESPONSE_DESCS.length ? RESPONSE_DESCS[code] : "Unknown response " + code;
	}

	/** Binds the device's billing service and reports whether it supports in-app products. */
	public void startSetup(OnIabSetupFinishedListener listener) {
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// dispose or a second startSetup replaces connection, so a late callback from the
				// old binding returns without reporting.
				if (connection != this) return; // disposed meanwhile
				IInAppBillingService billing = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				try {
					int response = billing.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE);
					// Any other code leaves service null, so every later call reports NOT_SET_UP.
					if (response == 0) service = billing;
					result = new IabResult(response, response == 0 ? "Setup successful." : null);
				} catch (RemoteException e) {
					result = new IabResult(REMOTE_EXCEPTION, "Remote exception during setup.");
				}
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// connection is kept, so dispose still unbinds; until then each call reports
				// NOT_SET_UP.
				service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// When binding fails, connection is cleared so dispose does not unbind it. The failure is
		// posted, so the listener runs after startSetup returns, as it does on success; 3 is the
		// "Billing unavailable" code.
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			connection = null;
			handler.post(() -> listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device.")));
		}
	}

	/** Asks the service for the details of moreSkus (if querySkuDetails). */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			QueryInventoryFinishedListener listener) {
		// The inventory is created and handed over inside one task, and service is checked when
		// the task runs, not when it is posted.
		handler.post(() -> {
			Inventory inventory = new Inventory();
			listener.onQueryInventoryFinished(queryInventory(querySkuDetails, moreSkus, inventory), inventory);
		});
	}

	private IabResult queryInventory(boolean querySkuDetails, List<String> moreSkus, Inventory inventory) {
		if (service == null) return notSetUp();
		// Without SKUs to look up, this succeeds without calling the service and leaves the
		// inventory empty.
		if (!querySkuDetails || moreSkus == null || moreSkus.isEmpty()) return new IabResult(0, "Inventory refreshed.");
		Bundle query = new Bundle();
		// Copied because Bundle only takes an ArrayList.
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
		try {
			Bundle answer = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE, query);
			int response = getResponseCode(answer);
			if (response != 0) return new IabResult(response, null);
			// A malformed entry stops the loop with BAD_RESPONSE; entries added before it stay in
			// the inventory.
			for (String json : answer.getStringArrayList("DETAILS_LIST")) {
				inventory.addSkuDetails(new SkuDetails(json));
			}
			return new IabResult(0, "Inventory refreshed.");
		} catch (RemoteException e) {
			return new IabResult(REMOTE_EXCEPTION, "Remote exception while querying the inventory.");
		} catch (JSONException e) {
			return new IabResult(BAD_RESPONSE, "Bad product details from the billing service.");
		}
	}

	/**
	 * Starts the store's purchase screen for sku; its result comes back through the activity's
	 * onActivityResult to handleActivityResult, which calls listener.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// A null result means the purchase screen was opened. Failures are posted, so the listener
		// never runs inside launchPurchaseFlow.
		IabResult failure = startPurchase(act, sku, requestCode, listener, extraData);
		if (failure != null) postPurchaseFinished(listener, failure, null);
	}

	private void postPurchaseFinished(OnIabPurchaseFinishedListener listener, IabResult result, Purchase purchase) {
		handler.post(() -> listener.onIabPurchaseFinished(result, purchase));
	}

	private IabResult startPurchase(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		if (service == null) return notSetUp();
		try {
			Bundle answer = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE, extraData);
			int response = getResponseCode(answer);
			if (response != 0) return new IabResult(response, null);
			PendingIntent buyIntent = answer.getParcelable("BUY_INTENT");
			// Stored before the screen starts so that handleActivityResult can match its result; a
			// RemoteException from getBuyIntent returns before anything is stored.
			purchaseRequestCode = requestCode;
			purchaseListener = listener;
			act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
			return null;
		} catch (RemoteException e) {
			return new IabResult(REMOTE_EXCEPTION, "Remote exception while starting the purchase.");
		} catch (IntentSender.SendIntentException e) {
			// Without a listener, a later result with this request code is ignored.
			purchaseListener = null;
			return new IabResult(SEND_INTENT_FAILED, "Could not open the purchase screen.");
		}
	}

	/**
	 * Takes the result of the purchase screen (RESPONSE_CODE, INAPP_PURCHASE_DATA,
	 * INAPP_DATA_SIGNATURE); returns false if requestCode is not that of a pending purchase.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// The listener is cleared before it is answered, so a second result with the same request
		// code returns false.
		if (requestCode != purchaseRequestCode || purchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		// With no data, the extras are null and getResponseCode reads them as 0.
		Intent screenResult = data == null ? new Intent() : data;
		int response = getResponseCode(screenResult.getExtras());
		String purchaseData = screenResult.getStringExtra("INAPP_PURCHASE_DATA");
		if (resultCode != Activity.RESULT_OK || response != 0) {
			// A screen closed with no error code is reported as 1, "User canceled"; for example
			// RESULT_CANCELED with no RESPONSE_CODE gives IabResult(1).
			postPurchaseFinished(listener, new IabResult(response != 0 ? response : 1, null), null);
		} else if (purchaseData == null) {
			postPurchaseFinished(listener, new IabResult(BAD_RESPONSE, "No purchase data in the purchase result."), null);
		} else {
			try {
				postPurchaseFinished(listener, new IabResult(0, "Purchase successful."), new Purchase(purchaseData));
			} catch (JSONException e) {
				postPurchaseFinished(listener, new IabResult(BAD_RESPONSE, "Bad purchase data in the purchase result."), null);
			}
		}
		return true;
	}

	/** Consumes purchase, so that its product can be bought again. */
	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		handler.post(() -> listener.onConsumeFinished(purchase, consume(purchase)));
	}

	private IabResult consume(Purchase purchase) {
		if (service == null) return notSetUp();
		try {
			// The purchase token names the purchase to the service; a nonzero response gets a null
			// message.
			int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
			return new IabResult(response, response == 0 ? "Consumed " + purchase.getSku() + "." : null);
		} catch (RemoteException e) {
			return new IabResult(REMOTE_EXCEPTION, "Remote exception while consuming.");
		}
	}

	/** Unbinds the service and drops the callbacks still to come; harmless at any time. */
	public void dispose() {
		// Drops every posted task still waiting, including listener calls, so none of them fires
		// after dispose.
		handler.removeCallbacksAndMessages(null);
		if (connection != null) context.unbindService(connection);
		connection = null;
		service = null;
		purchaseListener = null;
	}

	private static IabResult notSetUp() {
		return new IabResult(NOT_SET_UP, "Billing is not set up.");
	}

	private static int getResponseCode(Bundle bundle) {
		Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
		// A missing code counts as 0, OK. Any Number, such as a Long, is narrowed with intValue.
		return code == null ? 0 : ((Number) code).intValue();
	}
}
