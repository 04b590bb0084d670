/*
 * Starts a non-consumable Fortumo payment for the game passed in the launching intent, then
 * finishes at once. Before the request it enables Fortumo's payment broadcast under an app
 * permission, so the outcome reaches a broadcast receiver rather than this activity. A Flurry
 * session covers the activity from creation until it stops.
 */
package com.welberex.payment;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.welberex.R;
import com.welberex.entity.GameInfo;
import com.flurry.android.FlurryAgent;
import com.fortumo.android.Fortumo;
import com.fortumo.android.PaymentActivity;
import com.fortumo.android.PaymentRequestBuilder;

public class FortumoPaymentActivity extends PaymentActivity {

	private static final String TAG = FortumoPaymentActivity.class.getSimpleName();

	public static final String GAME_INTENT_PARAMETR = "game";

	private GameInfo mGame;

	private Resources mRes;

	private String mYouAreAboutToBuyString;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		setContentView(R.layout.fortumo_payment_layout);

		mGame = (GameInfo) getIntent().getSerializableExtra(GAME_INTENT_PARAMETR);
		mRes = getResources();
		mYouAreAboutToBuyString = mRes.getString(R.string.youAreAboutToBuyString);

		// The check comes after the resource lookups but before any payment call, so a missing
		// extra stops creation before anything is charged.
		if (mGame == null) {
			throw new IllegalStateException("GAME_INTENT_PARAMETR should not be null");
		}

		Fortumo.enablePaymentBroadcast(this, "com.welberex.payment.PAYMENT_BROADCAST_PERMISSION");

		PaymentRequestBuilder builder = new PaymentRequestBuilder();
		builder.setConsumable(false);
		builder.setDisplayString(mYouAreAboutToBuyString + " " + mGame.getName());
		// The status receiver finds the game again by this same product name.
		builder.setProductName(mGame.getProductNameForFortumo());
		makePayment(builder.build());
		Log.i("pay", "Name " + mGame.getName());
		Log.i("pay", "apkid " + mGame.getApkId());
		Log.i("pay", "pr name " + mGame.getProductNameForFortumo());
		Log.i("pay", "lisence " + mGame.getLicense());

		// Finishing right after makePayment means no screen of this app waits for the result.
		finish();

	}

	@Override
	protected void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}

}
