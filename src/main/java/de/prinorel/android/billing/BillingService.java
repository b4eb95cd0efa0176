package de.prinorel.android.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.MarketBillingService;

import de.prinorel.android.MessageService;
import de.prinorel.cdf.client.ContentForbiddenException;
import de.prinorel.cdf.client.data.PurchasePackage;
import de.prinorel.mh.ApplicationInfo;
import de.prinorel.mh.MHApplication;
import de.prinorel.mh.R;

import java.io.IOException;
import java.util.Map;

/**
 * The app's client of the store's billing service. The one instance asks the store whether billing
 * is supported when it is created, and passes the store's answers on through ResponseHandler. A
 * purchase's signed data go to the package downloader, which buys the package at the content server.
 */
public class BillingService implements MarketBillingService.ResponseListener {
	private static final String LOG_TAG = "BillingService";

	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/**
		 * Returns the code at the given ordinal, or RESULT_ERROR if it is out of range.
		 */
		public static ResponseCode valueOf(int code) {
			ResponseCode[] codes = values();
			return (code >= 0 && code < codes.length ? codes[code] : RESULT_ERROR);
		}
	}

	/** A purchase request, handed back with the store's answer. */
	public static class RequestPurchase {
		public final String productId;
		public final Map developerPayload;

		RequestPurchase(String productId, Map developerPayload) {
			this.productId = productId;
			this.developerPayload = developerPayload;
		}
	}

	/** A request to send all purchases again, handed back with the store's answer. */
	public static class RestoreTransactions {
	}

	private static BillingService instance;
	private static boolean billingSupported = false;

	private final Context context;
	private final MarketBillingService market;

	private BillingService(Context context) {
		this.context = context;
		market = new MarketBillingService(context, this);
	}

	/**
	 * Needs the context registered at MessageService.
	 */
	public static synchronized BillingService getBillingService() {
		if (instance == null) {
			instance = new BillingService(MessageService.getRegisteredContext());
			billingSupported = instance.market.checkBillingSupported() == MarketBillingService.RESULT_OK;
		}
		return instance;
	}

	/**
	 * False until getBillingService() has asked the store.
	 */
	public static boolean isBillingSupported() {
		return billingSupported;
	}

	/**
	 * Opens the store's buy page for the product.
	 */
	public void requestPurchase(Activity activity, String productId, Map developerPayload) {
		RequestPurchase request = new RequestPurchase(productId, developerPayload);
		ResponseHandler.buyPageIntentResponse(activity, market.requestPurchase(request, productId, developerPayload), new Intent());
	}

	public void restoreTransactions() {
		market.restoreTransactions(new RestoreTransactions());
	}

	public void responseCode(Object request, int responseCode) {
		if (request instanceof RequestPurchase) {
			ResponseHandler.responseCodeReceived(context, (RequestPurchase) request, ResponseCode.valueOf(responseCode));
		} else {
			ResponseHandler.responseCodeReceived(context, (RestoreTransactions) request, ResponseCode.valueOf(responseCode));
		}
	}

	public void purchaseStateChanged(int purchaseState, final String productId, long purchaseTime, Map developerPayload,
			final String signedData, final String signature) {
		ResponseHandler.purchaseResponse(PurchaseState.valueOf(purchaseState), productId, purchaseTime, developerPayload);
		if (PurchaseState.valueOf(purchaseState) == PurchaseState.PURCHASED) {
			// buying at the content server is a network call, so it runs off the main thread
			new Thread(new Runnable() {
				public void run() {
					PurchasePackage packageData = ApplicationInfo.getPurchasePackages().getPackageData(productId);
					try {
						MHApplication.getDownloader().addForDownload(packageData.getItemData(), null, signedData, signature);
					} catch (ContentForbiddenException | IOException e) {
						Log.e(LOG_TAG, e.getMessage(), e);
						MessageService.showToastMessage(Toast.LENGTH_LONG, R.string.error_with_message, e.getMessage());
					}
				}
			}).start();
		}
	}
}
