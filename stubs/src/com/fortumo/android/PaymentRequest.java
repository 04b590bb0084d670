/*
 * Stand-in for the Fortumo billing SDK (see Fortumo): the request PaymentRequestBuilder builds.
 */
package com.fortumo.android;

public final class PaymentRequest {

	final boolean consumable;
	final String displayString;
	final String productName;

	PaymentRequest(boolean consumable, String displayString, String productName) {
		this.consumable = consumable;
		this.displayString = displayString;
		this.productName = productName;
	}
}
