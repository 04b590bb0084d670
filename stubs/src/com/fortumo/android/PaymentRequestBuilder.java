/*
 * Stand-in for the Fortumo billing SDK (see Fortumo): collects what a payment is for.
 */
package com.fortumo.android;

public class PaymentRequestBuilder {

	private boolean mConsumable;
	private String mDisplayString;
	private String mProductName;

	public PaymentRequestBuilder setConsumable(boolean consumable) {
		mConsumable = consumable;
		return this;
	}

	public PaymentRequestBuilder setDisplayString(String displayString) {
		mDisplayString = displayString;
		return this;
	}

	public PaymentRequestBuilder setProductName(String productName) {
		mProductName = productName;
		return this;
	}

	public PaymentRequest build() {
		return new PaymentRequest(mConsumable, mDisplayString, mProductName);
	}
}
