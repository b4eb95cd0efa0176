/*
 * Single callback that receives whether billing is supported, as a boolean.
 */
package de.prinorel.android.billing;

public interface CheckBillingSupportedHandler {

	void billingSupportedResponse(boolean isSupported);
	
}
