/*
 * Stand-in for the Fortumo billing SDK, which can't be had here. No payment is ever made: every
 * product is unpaid (status 0) unless a test's own call to setPaymentStatus says otherwise.
 */
package com.fortumo.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class Fortumo {

	/** Action of the payment-status broadcast that PaymentActivity sends. */
	public static final String ACTION_PAYMENT_STATUS_CHANGED = "com.fortumo.android.PAYMENT_STATUS_CHANGED";

	static final int MESSAGE_STATUS_NOT_SENT = 0;

	private static final Map<String, String[]> sPayments = new HashMap<String, String[]>();
	private static String sBroadcastPermission;

	private Fortumo() {
	}

	/** For tests only: the status, price and currency the billing service reports for a product. */
	public static synchronized void setPaymentStatus(String productName, int status, String price, String currency) {
		sPayments.put(productName, new String[] { String.valueOf(status), price, currency });
	}

	public static int getNonConsumablePaymentStatus(Context context, String productName) {
		return Integer.parseInt(getPayment(productName)[0]);
	}

	static synchronized String[] getPayment(String productName) {
		String[] payment = sPayments.get(productName);
		return payment == null ? new String[] { String.valueOf(MESSAGE_STATUS_NOT_SENT), null, null } : payment;
	}

	public static synchronized void enablePaymentBroadcast(Context context, String permission) {
		sBroadcastPermission = permission;
	}

	static synchronized String getBroadcastPermission() {
		return sBroadcastPermission;
	}
}
