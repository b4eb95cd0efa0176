// Stand-in for the store's in-app billing service (Android Market's MarketBillingService, which
// apps reach by binding to the store app; served nowhere). It answers unpaid: billing is supported,
// a purchase request ends with RESULT_USER_CANCELED and no purchase, restoring finds no
// transactions. Only test code may switch it to paid through the package-private field; a paid
// purchase comes with its order as JSON data, signed with a key made on first use.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MarketBillingService {
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	/** Purchase state of a paid item. */
	public static final int PURCHASED = 0;

	/** Receives the store's answers on the main thread. */
	public interface ResponseListener {
		void responseCode(Object request, int responseCode);

		void purchaseStateChanged(int purchaseState, String productId, long purchaseTime, Map developerPayload,
				String signedData, String signature);
	}

	/** Whether the user pays on the buy page; tests alone set it. */
	static boolean paid = false;

	private static final List<Object[]> purchases = new ArrayList<Object[]>();
	private static KeyPair keys;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Context context;
	private final ResponseListener listener;

	public MarketBillingService(Context context, ResponseListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public int checkBillingSupported() {
		return RESULT_OK;
	}

	/**
	 * Returns the buy page to start; the answer to the request follows once the user has left it.
	 */
	public PendingIntent requestPurchase(final Object request, final String productId, final Map developerPayload) {
		handler.post(new Runnable() {
			public void run() {
				if (paid) {
					long purchaseTime = System.currentTimeMillis();
					purchases.add(new Object[] { productId, purchaseTime, developerPayload });
					report(productId, purchaseTime, developerPayload);
				}
				listener.responseCode(request, paid ? RESULT_OK : RESULT_USER_CANCELED);
			}
		});
		return PendingIntent.getActivity(context, 0, new Intent("com.android.vending.billing.BUY_PAGE"), PendingIntent.FLAG_IMMUTABLE);
	}

	/** Sends each purchase made so far again, then the answer to the request. */
	public void restoreTransactions(final Object request) {
		handler.post(new Runnable() {
			public void run() {
				for (Object[] purchase : purchases) {
					report((String) purchase[0], (Long) purchase[1], (Map) purchase[2]);
				}
				listener.responseCode(request, RESULT_OK);
			}
		});
	}

	/** Reports a purchase as its order in JSON and the order's signature. */
	private void report(String productId, long purchaseTime, Map developerPayload) {
		try {
			String signedData = new JSONObject().put("packageName", context.getPackageName()).put("productId", productId)
					.put("purchaseTime", purchaseTime).put("purchaseState", PURCHASED)
					.put("developerPayload", new JSONObject(developerPayload)).toString();
			synchronized (MarketBillingService.class) {
				if (keys == null) {
					keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
				}
			}
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(keys.getPrivate());
			signature.update(signedData.getBytes("UTF-8"));
			listener.purchaseStateChanged(PURCHASED, productId, purchaseTime, developerPayload, signedData,
					Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
