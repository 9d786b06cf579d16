/*
 * Value holder for one transfer product: what the user pays (srcAmount, srcCurrency) and what the
 * destination receives (destAmount, destCurrency), built either from values or from a JSON object.
 */
package unique.packagename.features.transfer;

import org.json.JSONObject;

public class TransferProduct {
	public double destAmount;
	public double srcAmount;
	public String srcCurrency;
	public String destCurrency;
	public String id;
	public TransferProduct(String id, double srcAmount, String srcCurrency, double destAmount, String destCurrency) {
		this.id = id;
		this.srcAmount = srcAmount;
		this.srcCurrency = srcCurrency;
		this.destAmount = destAmount;
		this.destCurrency = destCurrency;
	}
	
	/**
	 * Keys are read with opt methods, so a missing amount becomes NaN rather than throwing.
	 */
	public TransferProduct(JSONObject json) {
		
		this.id = json.optString("productId");
		this.srcAmount = json.optDouble("endUserAmount");
		this.srcCurrency = json.optString("endUserCurrency");
		this.destAmount = json.optDouble("productAmount");
		this.destCurrency = json.optString("productCurrency");    	
	}
	/**
	 * Joins the number and currency with a space; 5.0 and "USD" give "5.0 USD".
	 */
	public String getSrcAmountFormatted() {
		return srcAmount + " " + srcCurrency;
	}	
	
	public String getDestAmountFormatted() {
		return destAmount + " " + destCurrency;
	}
	
}
