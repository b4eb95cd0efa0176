/*
 * Base class for receivers of billing results. Subclasses implement the three abstract callbacks.
 * postPurchaseStateChange moves onPurchaseStateChange onto the thread of the Handler passed to the
 * constructor.
 */
package de.prinorel.android.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.Map;

public abstract class PurchaseObserver {
	
	/**
	 * Handler whose thread runs onPurchaseStateChange; it must be non-null before
	 * postPurchaseStateChange is called.
	 */
	private final Handler mHandler;
	
	public PurchaseObserver(Handler handler) {
		mHandler = handler;
	}
	
	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, BillingService.ResponseCode responseCode);
	
	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, Map extras);
	
	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, BillingService.ResponseCode responseCode);
	
	void startBuyPageActivity(Context activity, PendingIntent pendingIntent, Intent intent) {
	}
	
	void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId, final int quantity, final long purchaseTime,
			final Map extras) {
		// Returns at once. The callback runs later, when the handler's looper processes this
		// Runnable, and it uses the captured final arguments.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, extras);
			}
		});
	}
}
