// Stand-in for the Play Store's in-app billing service AIDL (com.android.vending.billing.IInAppBillingService, not in
// the tree and not served). Billing is not rebuilt: Stub's own answers are "unpaid" (no owned purchases, no buy
// intent: BILLING_UNAVAILABLE, nothing to consume). Only a test's own call to Stub.addOwnedPurchase makes an item
// owned. A run hands a Stub to the app's bindService for "com.android.vending.billing.InAppBillingService.BIND".
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public interface IInAppBillingService extends IInterface {

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
		static final int RESULT_OK = 0;
		static final int RESULT_BILLING_UNAVAILABLE = 3;
		static final int RESULT_ITEM_NOT_OWNED = 8;

		private final ArrayList<String> purchaseData = new ArrayList<String>();
		private final ArrayList<String> signatures = new ArrayList<String>();

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** The service behind a binder of this process; null for any other binder. */
		public static IInAppBillingService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		/** For a test only: makes an item owned, given its purchase JSON (with a purchaseToken) and signature. */
		public synchronized void addOwnedPurchase(String purchaseJson, String signature) {
			purchaseData.add(purchaseJson);
			signatures.add(signature);
		}

		@Override
		public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
				String continuationToken) {
			Bundle result = new Bundle();
			if (apiVersion < 3 || !"inapp".equals(type)) {
				result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
				return result;
			}
			ArrayList<String> skus = new ArrayList<String>();
			for (String data : purchaseData) {
				skus.add(field(data, "productId"));
			}
			result.putInt("RESPONSE_CODE", RESULT_OK);
			result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
			result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(purchaseData));
			result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(signatures));
			return result;
		}

		@Override
		public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			for (int i = 0; i < purchaseData.size(); i++) {
				if (purchaseToken != null && purchaseToken.equals(field(purchaseData.get(i), "purchaseToken"))) {
					purchaseData.remove(i);
					signatures.remove(i);
					return RESULT_OK;
				}
			}
			return RESULT_ITEM_NOT_OWNED;
		}

		/** Nothing can be bought here. */
		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
				String developerPayload) {
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
			return result;
		}

		private static String field(String json, String name) {
			try {
				return new JSONObject(json).optString(name, null);
			} catch (JSONException e) {
				return null;
			}
		}
	}
}
