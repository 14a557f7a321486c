package ch.nzz.ebalance.helpers.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service lists them (one JSON object).
 */
public class SkuDetails {
	private final String sku;
	private final String title;
	private final String description;
	private final String price;
	private final String currCode;
	private final int priceMicros;

	SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		sku = o.optString("productId");
		title = o.optString("title");
		description = o.optString("description");
		price = o.optString("price");
		currCode = o.optString("price_currency_code");
		priceMicros = (int) o.optLong("price_amount_micros");
	}

	public String getSku() { return sku; }
	public String getTitle() { return title; }
	public String getDescription() { return description; }
	/** The formatted price, with its currency, e.g. "CHF 10.00". */
	public String getPrice() { return price; }
	/** The ISO 4217 currency code of the price, e.g. "CHF". */
	public String getCurrCode() { return currCode; }
	/** The price in millionths of the currency unit; an int, so prices up to 2147 units. */
	public int getPriceMicros() { return priceMicros; }
}
