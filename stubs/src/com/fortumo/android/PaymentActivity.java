/*
 * Stand-in for the Fortumo billing SDK (see Fortumo). makePayment takes no money: it broadcasts
 * the status the stand-in holds for the product, as the real SDK does when a payment ends.
 */
package com.fortumo.android;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class PaymentActivity extends Activity {

	public void makePayment(PaymentRequest request) {
		Log.i("Fortumo", "payment asked: " + request.displayString);
		String[] payment = Fortumo.getPayment(request.productName);
		Intent status = new Intent(Fortumo.ACTION_PAYMENT_STATUS_CHANGED);
		status.setPackage(getPackageName());
		status.putExtra("billing_status", Integer.parseInt(payment[0]));
		status.putExtra("product_name", request.productName);
		status.putExtra("price", payment[1]);
		status.putExtra("currency", payment[2]);
		sendBroadcast(status, Fortumo.getBroadcastPermission());
	}
}
