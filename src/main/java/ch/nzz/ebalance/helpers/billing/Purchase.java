package ch.nzz.ebalance.helpers.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A completed purchase, read from the purchase data JSON the billing service returns.
 */
public class Purchase {
	private final String orderId;
	private final String sku;
	private final String developerPayload;
	private final String token;

	Purchase(String purchaseData) throws JSONException {
		JSONObject o = new JSONObject(purchaseData);
		orderId = o.optString("orderId");
		sku = o.optString("productId");
		developerPayload = o.optString("developerPayload");
		token = o.optString("purchaseToken");
	}

	public String getOrderId() { return orderId; }
	public String getSku() { return sku; }
	/** The extraData given to launchPurchaseFlow; "" if none. */
	public String getDeveloperPayload() { return developerPayload; }
	String getToken() { return token; }
}
