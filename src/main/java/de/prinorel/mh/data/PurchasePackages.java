/*
 * Adapts the purchase package base class for this app. Each package is stored in an internal
 * directory built from its product id, and download errors are logged and shown as a long toast.
 * The complete package is recognised through the base class's activation check.
 */
package de.prinorel.mh.data;

import android.util.Log;
import android.widget.Toast;

import de.prinorel.android.MessageService;
import de.prinorel.cdf.client.DataAccess;
import de.prinorel.cdf.client.PurchasePackageAccess;
import de.prinorel.cdf.client.data.PurchasePackage;
import de.prinorel.mh.R;

import java.io.File;
import java.io.IOException;

public class PurchasePackages extends PurchasePackageAccess {
	/**
	 * Product ids passed to `isActivated`; `PACKAGE_COMPLETE` is the one `hasCompletePackage`
	 * checks.
	 */
	public static final String PACKAGE_COMPLETE = "de.prinorel.MobileHistory.complete" ;
	public static final String PACKAGE_FREE_DATA = "de.prinorel.MobileHistory.freedata" ;

	private static final String LOG_TAG = "PurchasePackages";

	public PurchasePackages(DataAccess.DirectoryProvider dirProvider) {
		super(dirProvider);
	}

	@Override
	public File getPreferedPackageDir(PurchasePackage packageItemData) {
		return buildInternalPackageDir(packageItemData.getProductId());
	}

	@Override
	protected void showPackageDownloadError(IOException ex) {
		Log.e(LOG_TAG, ex.getMessage(), ex);
		MessageService.showToastMessage(Toast.LENGTH_LONG, R.string.error_with_message, ex.getMessage());
	}

	/**
	 * This variant logs only the exception message, without a stack trace.
	 */
	@Override
	protected void logError(Throwable ex) {
		Log.e(LOG_TAG, ex.getMessage());
	}
	@Override
	protected void logError(String msg, Throwable ex) {
		Log.e(LOG_TAG, ex.getMessage(), ex);
	}

	/**
	 * True when the base class reports the complete package as activated.
	 */
	public boolean hasCompletePackage() {
		return isActivated(PACKAGE_COMPLETE);
	}
}
