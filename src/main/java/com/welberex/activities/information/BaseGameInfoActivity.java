/*
 * Shared base for the game detail screens. onCreate loads the two fonts; each subclass must then
 * call setContentView and then initInfoActivity. initInfoActivity binds the title, description,
 * share button and screenshot gallery to the GameInfo passed under CURRENT_GAME. The gallery is
 * hidden when offline unless all screenshots are cached; otherwise an ImageAdapter shows them with
 * one indicator dot per screenshot. Share and screenshot clicks log an analytics event and then
 * post their work to mHandler. Enabling offline mode hides the gallery, retry restarts the splash
 * screen, and a change of orientation swaps the panel background.
 */
package com.welberex.activities.information;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welberex.R;
import com.welberex.activities.BaseActivity;
import com.welberex.activities.SplashScreenActivity;
import com.welberex.core.share.Share;
import com.welberex.core.utils.ImageAdapter;
import com.welberex.entity.GameInfo;
import com.welberex.utils.FlurryAnalyticsHelper;
import com.welberex.utils.GamesListenerFactory;
import com.welberex.utils.ImageCacheController;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseGameInfoActivity extends BaseActivity {

	private static final String REGULAR_FONT = "MyriadPro-Regular.otf";
	private static final String BOLD_FONT = "MyriadPro-Bold.otf";
	private static final String TAG = "BASE_GAM_INFO_ACTIVITY";
	private static final String SCREEN_TAG = "screen";
	private TextView mGameTitleView, mShare;
	private TextView mInfoView;
	/**
	 * Protected so subclasses can style their own buttons; they are set in onCreate, before any
	 * initInfoActivity call uses them.
	 */
	protected Typeface mTitle, mText;
	private Gallery mGallery;
	private ImageAdapter mAdapter;
	protected GameInfo mGame;
	private ArrayList<ImageView> mCheckBallsList;
	private LinearLayout mCheckBollsLayout;
	/**
	 * Created as the activity is constructed on the main thread, so posted runnables run on the
	 * main looper.
	 */
	private Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTitle = Typeface.createFromAsset(getAssets(), BOLD_FONT);
		mText = Typeface.createFromAsset(getAssets(), REGULAR_FONT);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Precondition: the content view must already be set, or findViewById returns null and the
	 * first setTypeface throws.
	 */
	protected void initInfoActivity() {
		mShare = (TextView) findViewById(R.id.shareBtn);
		mShare.setTypeface(mTitle);
		mShare.setShadowLayer(0.5f, 0.5f, 0.5f, Color.WHITE);
		mGallery = (Gallery) findViewById(R.id.screens);
		mGallery.setDrawingCacheEnabled(false);
		mGameTitleView = (TextView) findViewById(R.id.gameTitle);
		mGameTitleView.setTypeface(mTitle);
		mGameTitleView.setShadowLayer(0.5f, 0.5f, 0.5f, Color.WHITE);
		mInfoView = (TextView) findViewById(R.id.info);
		mInfoView.setTypeface(mText);
		// mGame must be set before initSharing and setContent; a missing extra leaves it null and
		// setContent throws NullPointerException.
		mGame = (GameInfo) getIntent().getSerializableExtra(CURRENT_GAME);
		mCheckBollsLayout = (LinearLayout) findViewById(R.id.checkBolls);
		initSharing();
		setContent();
	}

	private void initSharing() {
		mShare.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Map<String, String> FlurryMap = new HashMap<String, String>();
				FlurryMap.put(FlurryAnalyticsHelper.App, mGame.getApkId());
				FlurryAgent.logEvent(FlurryAnalyticsHelper.AppShareEvent, FlurryMap);
				// The share itself runs on a later main-loop pass, after the analytics event has
				// been logged.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						new Share(BaseGameInfoActivity.this, mGame.getShareText()).share();
					}
				});

			}

		});

	}

	@Override
	protected OnClickListener getOfflineModeListener() {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				BaseGameInfoActivity.this.processOfflineModeEnabling();
			}
		};
	}

	@Override
	public BaseAdapter getAdapter() {
		// Stays null when setContent hides the gallery.
		return mAdapter;
	}

	private void setContent() {
		mGameTitleView.setText(mGame.getName());
		mInfoView.setText(mGame.getDesciption());
		// The gallery is shown when online, or when offline and every screenshot is already
		// cached; only offline with missing screenshots hides it.
		if (!hasAllScreensInCache(mGame) && isOfflineMode()) {
			findViewById(R.id.gallery_layout).setVisibility(View.GONE);
			findViewById(R.id.checkBolls).setVisibility(View.GONE);
		} else {
			// The dots must exist before the select listener is built, because that listener
			// receives mCheckBallsList.
			initCheckBolls(mGame.getScreenshots());
			ImageCacheController imageLoader = new ImageCacheController(this);
			mAdapter = new ImageAdapter(mGame.getScreenshots(), this, imageLoader);
			mGallery.setAdapter(mAdapter);
			mGallery.setOnItemSelectedListener(GamesListenerFactory.getImageSelectListener(mCheckBallsList));
			mGallery.setOnItemClickListener(imageClicker());
		}
	}

	@Override
	protected OnClickListener getRetryBtnListener() {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), SplashScreenActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
		};
	}

	private OnItemClickListener imageClicker() {
		return new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Map<String, String> FlurryMap = new HashMap<String, String>();
				FlurryMap.put(FlurryAnalyticsHelper.App, mGame.getApkId());
				FlurryAgent.logEvent(FlurryAnalyticsHelper.AppViewScreenshots, FlurryMap);
				showScreens(position, mGame);
			}
		};
	}

	@Override
	protected void processOfflineModeEnabling() {
		super.processOfflineModeEnabling();
		// Both views are hidden even if setContent already hid them.
		findViewById(R.id.gallery_layout).setVisibility(View.GONE);
		findViewById(R.id.checkBolls).setVisibility(View.GONE);
		// dismissDialog throws IllegalArgumentException if the internet error dialog was never
		// created with showDialog.
		dismissDialog(INTERNET_ERROR_DIALOG_ID);
	}

	/**
	 * Adds one dot per screenshot to the layout, for example four dots for four screenshots, so
	 * dot i matches gallery position i; a second call would add a second set to the layout.
	 */
	private void initCheckBolls(List<String> screenshots) {
		mCheckBallsList = new ArrayList<ImageView>();
		for (int i = 0; i < screenshots.size(); i++) {
			ImageView round = new ImageView(this);
			round.setImageDrawable(getResources().getDrawable(R.drawable.round_blue));
			mCheckBollsLayout.addView(round);
			mCheckBallsList.add(round);
		}
	}

	public LinearLayout getCheckBollsLayout() {
		return mCheckBollsLayout;
	}

	/**
	 * The position and the game travel as intent extras under SCREEN_TAG and CURRENT_GAME to
	 * ScreenViewerActivity.
	 */
	protected void showScreens(final Integer position, final GameInfo game) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(getApplicationContext(), ScreenViewerActivity.class);
				intent.putExtra(SCREEN_TAG, position);
				intent.putExtra(CURRENT_GAME, game);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i(TAG, "CONFIG CHANGED");
		// Every layout used by a subclass needs a silver_podl LinearLayout, or this line throws on
		// rotation.
		LinearLayout siler_podl = (LinearLayout) findViewById(R.id.silver_podl);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			siler_podl.setBackgroundResource(R.drawable.silver_podl);
			Log.i(TAG, "ORINTATION: PORT");
		} else {
			siler_podl.setBackgroundResource(R.drawable.silver_podl_landsc);
			Log.i(TAG, "ORINTATION: LAND");
		}

	}

}
