/*
 * Static hub that routes billing results to the one PurchaseObserver registered at a time.
 * register replaces any earlier observer and unregister clears it; both hold the class lock, which
 * purchaseResponse's worker thread also takes before posting to the observer. The two
 * responseCodeReceived methods pass response codes straight to the observer on the caller's
 * thread. buyPageIntentResponse starts the buy page from a PendingIntent, through
 * startIntentSender by reflection when the context's class has that method, and otherwise through
 * PendingIntent.send.
 */
package de.prinorel.android.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Map;

public class ResponseHandler {

	/**
	 * The normal logging tag
	 */
	private static final String LOG_TAG = "ResponseHandler";
	/**
	 * Null when nothing is registered; each dispatch method checks for null first and drops the
	 * result in that case.
	 */
	private static PurchaseObserver sPurchaseObserver;
	
	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		sPurchaseObserver = null;
	}
	
	/**
	 * Parameter types that match Activity.startIntentSender(IntentSender, Intent, int, int, int).
	 */
	private static final Class[] START_INTENT_SENDER_SIG = new Class[] { 
		IntentSender.class, 
		Intent.class, 
		int.class, // flagsMask 
		int.class, // flagsValues 
		int.class // extraFlags
	};

	public static void buyPageIntentResponse(Context activity, PendingIntent pendingIntent, Intent intent) {
		// look up startIntentSender via reflection, falling back to PendingIntent.send if it is missing
		Method mMethodStartIntentSender =  null;
		try {
			// getMethod finds only public methods, inherited ones included. If the context's class
			// lacks the method, the variable stays null and the send fallback is used.
			mMethodStartIntentSender = activity.getClass().getMethod("startIntentSender", START_INTENT_SENDER_SIG);
			
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		}
		if (mMethodStartIntentSender != null) {
			try {
				// 0 flagsMask, flagsValues and extraFlags
				Object[] mMethodArgs = new Object[]{pendingIntent.getIntentSender(), intent, 0, 0, 0};
				// Any failure inside the invoked call arrives wrapped in an exception and is only
				// logged.
				mMethodStartIntentSender.invoke(activity, mMethodArgs);

			} catch (Exception e) {
				Log.e(LOG_TAG, "error starting activity", e);
			} 
		} else {
			try {
				pendingIntent.send(activity, 0, intent);
			} catch (PendingIntent.CanceledException e) {
				Log.e(LOG_TAG, "error starting activity", e);
			}
		}
	}

	public static void purchaseResponse(
			final PurchaseState purchaseState, 
			final String productId, 
			final long purchaseTime, 
			final Map developerPayload) {
		if (sPurchaseObserver == null) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized(ResponseHandler.class) {
					// The observer is checked for null again because unregister may run between
					// the outer check and this thread taking the lock. The quantity passed is
					// always 1.
					if(sPurchaseObserver != null) sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
				}
			}
		}).start();
	}

	public static void responseCodeReceived(Context context, BillingService.RequestPurchase request, BillingService.ResponseCode responseCode) {
		if (sPurchaseObserver != null) sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
	}

	public static void responseCodeReceived(Context context, BillingService.RestoreTransactions request, BillingService.ResponseCode responseCode) {
		if (sPurchaseObserver != null) sPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
	}
	
}
