package de.prinorel.android.billing;

public enum PurchaseState {
	PURCHASED(),
	CANCELED(),
	REFUNDED();
	
	/**
	 * Returns the state at the given ordinal, or CANCELED if it is out of range.
	 */
	public static PurchaseState valueOf(int state) {
		PurchaseState[] states = values();
		return (state >=0 && state < states.length ?  states[state]: CANCELED);
	}
}
