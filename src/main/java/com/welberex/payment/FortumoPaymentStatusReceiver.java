/*
 * Turns Fortumo payment-status broadcasts into Flurry events, toasts and log lines. The billing
 * status and product name are read from the extras. Every game in BaseServiceConnectedActivity's
 * shared list whose Fortumo product name equals that name is then handled by status. Only a billed
 * payment changes state, by adding the game to the shared processed-games collection. A Flurry
 * session is opened and closed within each onReceive.
 */
package com.welberex.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.welberex.R;
import com.welberex.activities.BaseServiceConnectedActivity;
import com.welberex.entity.GameInfo;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FortumoPaymentStatusReceiver extends BroadcastReceiver {

	private static String TAG = FortumoPaymentStatusReceiver.class.getSimpleName();

	private Resources mRes;

	@Override
	public void onReceive(final Context context, final Intent intent) {

		FlurryAgent.onStartSession(context, "YOUR_FLURRY_API_KEY");

		mRes = context.getResources();

		Bundle extras = intent.getExtras();
		// getInt gives 0 for a missing key, so a broadcast without a status is handled as
		// canceled.
		int billingStatus = extras.getInt("billing_status");
		String productName = extras.getString("product_name");
		// One map serves every match; each case rewrites the "App" entry before logging its event.
		Map<String, String> FlurryMap = new HashMap<String, String>();
		Log.i(TAG, "Fortumo broadcast received");

		// A product name that matches no game produces no event or toast, while two games sharing
		// one name are each handled.
		for (GameInfo mGame : BaseServiceConnectedActivity.getGames()) {
			// equals is called on the game's own name, so a null product name in the broadcast
			// matches no game.
			if (mGame.getProductNameForFortumo().equals(productName)) {
				// billing status: 0 canceled, 1 pending, 2 billed, 3 failed
				switch (billingStatus) {
				case 2:
					FlurryMap.put("App", mGame.getApkId());
					FlurryAgent.logEvent("App payment success", FlurryMap);
					Toast.makeText(
							context,
							mRes.getString(R.string.paymentSucceded) + " " + extras.getString("price")
									+ " " + extras.getString("currency") + " for " + mGame.getName(),
							Toast.LENGTH_LONG).show();
					Log.i(TAG, "Payment for " + mGame.getName() + " is OK");
					// The size is logged before the add, so it shows the count without this game.
					Log.i(TAG, "PROCESSED GAMES SET SIZE: " + BaseServiceConnectedActivity.getProcessedGames().size());
					BaseServiceConnectedActivity.getProcessedGames().add(mGame);
					break;

				case 3:
					FlurryMap.put("App", mGame.getApkId());
					FlurryAgent.logEvent("App payment failed", FlurryMap);
					Toast.makeText(context, mRes.getString(R.string.paymentFailed) + " for " + mGame.getName(),
							Toast.LENGTH_LONG).show();
					Log.e(TAG, "Payment for " + mGame.getName() + " was failed!!!");
					break;

				case 0:
					FlurryMap.put("App", mGame.getApkId());
					FlurryAgent.logEvent("App payment canceled", FlurryMap);
					Toast.makeText(context, mRes.getString(R.string.paymentCanceled), Toast.LENGTH_LONG).show();
					Log.i(TAG, "Payment for " + mGame.getName() + " canceled");
					break;

				case 1:
					FlurryMap.put("App", mGame.getApkId());
					FlurryAgent.logEvent("App payment pending", FlurryMap);
					Log.w(TAG, "Fortumo reported that could not yet determine payment status for " + mGame.getName());
					Log.w(TAG, "PriceAmount: " + extras.getString("price"));
					break;

				default:
					Log.w(TAG, "Payment status received is Unknown");
					break;
				}
			}
		}

		FlurryAgent.onEndSession(context);
	}
}
