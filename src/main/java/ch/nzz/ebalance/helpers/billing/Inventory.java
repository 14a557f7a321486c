package ch.nzz.ebalance.helpers.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The details of the products asked for in IabHelper.queryInventoryAsync, by sku.
 */
public class Inventory {
	private final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

	/** Returns null for a sku the store does not know. */
	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}

	void addSkuDetails(SkuDetails details) {
		skuDetails.put(details.getSku(), details);
	}
}
