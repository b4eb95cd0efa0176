/*
 * Callback interface for reporting forbidden content, package and bundle downloads, deletions,
 * purchase start and I/O errors.
 */
package de.prinorel.android.billing;

public interface BillingMessageHandler {
	void contentForbidden(String msg);

	void packageDownloadStarted(String pkgName);

	void bundleDownloadStarted(String bundleId);

	void packageDeleted(String pkgName);

	void purchaseStarted();

	void ioError(String ioMessage);
}
