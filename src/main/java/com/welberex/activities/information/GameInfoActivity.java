/*
 * Detail screen for a game that has not been bought: the shared info plus a price line and a buy
 * button.
 */
package com.welberex.activities.information;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.welberex.R;
import com.welberex.utils.GamesListenerFactory;

public class GameInfoActivity extends BaseGameInfoActivity {
	private static final String TAG = "GAME_INFO_ACTIVITY";

	private TextView customBtn;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		Log.i(TAG,"ON CREATE");
		setContentView(R.layout.game_info);
		initInfoActivity();
		customBtn = (TextView) findViewById(R.id.buyBtn);
		customBtn.setShadowLayer(0.3f, 0.5f, 0.5f, Color.LTGRAY);
		customBtn.setTypeface(mTitle);
		TextView costView = (TextView) findViewById(R.id.costView);
		// With a price, the line joins cost and currency with a space, so a cost of 99 and a
		// currency of RUB show "99 RUB"; with no price it shows the paid label.
		if( mGame.getPrice() != null ){
			costView.setText(mGame.getPrice().getCost() + " " + mGame.getPrice().getCurrency());
		} else{
			costView.setText(getResources().getString(R.string.paid));
		}
		costView.setShadowLayer(0.3f, 0.3f, 0.3f, Color.WHITE);
		customBtn.setOnClickListener(GamesListenerFactory.getBuyBtnClickListener(this, mGame));
	}

}
