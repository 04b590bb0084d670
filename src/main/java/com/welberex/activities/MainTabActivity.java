/*
 * Builds a three-tab screen in which each tab starts a game list activity by intent, and each
 * tab's tag is its localized label string. The tab change listener compares the tag with the same
 * resource strings to choose the analytics value and to decide whether to redirect. In offline
 * mode the available and browse tabs redirect to the installed tab, both at start and on every
 * change. After each change every indicator is reset to the plain style and the current one is
 * highlighted. onCreate sets mLayoutInflater, mRes and mTypeface before any placeTab call, because
 * placeTab uses them.
 */
package com.welberex.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.welberex.R;
import com.welberex.activities.list.GamesListActivity;
import com.welberex.activities.list.InstalledGamesListActivity;
import com.welberex.activities.list.SearchGamesListActivity;
import com.welberex.utils.FlurryAnalyticsHelper;
import com.welberex.utils.YandexPoiskHelper;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class MainTabActivity extends TabActivity {
	/**
	 * Must match the position of the installed tab in the placeTab calls in onCreate, which is the
	 * second call and so index 1.
	 */
	private static final int INSTALLED_TAB_INDEX = 1;
	private TabHost mTabHost;
	private Resources mRes;
	private Typeface mTypeface;
	private LayoutInflater mLayoutInflater;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_host_layout);
		mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		mTabHost = getTabHost();
		mRes = getResources();
		mTypeface = Typeface.createFromAsset(getAssets(), "MyriadPro-Semibold.otf");
		mTabHost.setOnTabChangedListener(new OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				// Closes the timed tab event started by the previous change, so each timed event
				// covers the time spent on one tab.
				FlurryAgent.endTimedEvent(FlurryAnalyticsHelper.TabEvent);

				Map<String, String> FlurryMap = new HashMap<String, String>();
				// tabId is the name that placeTab passed to newTabSpec, so these string
				// comparisons depend on the tag and the label staying the same string; an unknown
				// id leaves the map empty but the event is still logged.
				if (tabId.equals(mRes.getString(R.string.available))) {
					FlurryMap.put(FlurryAnalyticsHelper.TabEvent_TAB, FlurryAnalyticsHelper.TabEvent_TABMas[0]);
				} else if (tabId.equals(mRes.getString(R.string.installed_applications))) {
					FlurryMap.put(FlurryAnalyticsHelper.TabEvent_TAB, FlurryAnalyticsHelper.TabEvent_TABMas[1]);
				} else if (tabId.equals(mRes.getString(R.string.browse))) {
					FlurryMap.put(FlurryAnalyticsHelper.TabEvent_TAB, FlurryAnalyticsHelper.TabEvent_TABMas[2]);
				}
				FlurryAgent.logEvent(FlurryAnalyticsHelper.TabEvent, FlurryMap, true);
				if (BaseActivity.isOfflineMode()) {
					if (tabId.equals(mRes.getString(R.string.available)) || tabId.equals(mRes.getString(R.string.browse))) {
						Toast.makeText(MainTabActivity.this, getResources().getString(R.string.offline_mode_toast),
								Toast.LENGTH_LONG).show();
						// setCurrentTab notifies this listener again for the installed tab, and
						// the styling below reads getCurrentTab, which is then the installed tab.
						mTabHost.setCurrentTab(INSTALLED_TAB_INDEX);
					}
				}
				TabWidget tab = mTabHost.getTabWidget();
				// Each indicator is taken to be a RelativeLayout whose first child is the label
				// TextView, so tab_indicator_layout must keep that shape or the casts throw
				// ClassCastException.
				for (int i = 0; i < tab.getChildCount(); i++) {
					RelativeLayout layout = (RelativeLayout) tab.getChildAt(i);
					TextView text = (TextView) layout.getChildAt(0);
					text.setShadowLayer(0.3f, -0.7f, -0.7f, Color.LTGRAY);
					text.setTypeface(mTypeface);
					text.setTextColor(getResources().getColor(R.color.title));
				}
				// The current tab gets white text and a shadow offset of the opposite sign to the
				// one used for the others.
				RelativeLayout layout = (RelativeLayout) tab.getChildAt(mTabHost.getCurrentTab());
				TextView text = (TextView) layout.getChildAt(0);
				text.setTextColor(Color.WHITE);
				text.setShadowLayer(0.5f, 0.7f, 0.7f, Color.LTGRAY);
				text.setTypeface(mTypeface);
			}
		});

		placeTab(mRes.getString(R.string.available), GamesListActivity.class);
		placeTab(mRes.getString(R.string.installed_applications), InstalledGamesListActivity.class);
		placeTab(mRes.getString(R.string.browse), SearchGamesListActivity.class);
		tryInstallYandexPoisk();
		// Offline mode opens on the installed tab, because the other two tabs would redirect there
		// anyway.
		if (BaseActivity.isOfflineMode()) {
			mTabHost.setCurrentTab(INSTALLED_TAB_INDEX);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Opened on every start, so a return to the app without a new onCreate opens one too.
		FlurryAgent.onStartSession(this, FlurryAnalyticsHelper.ApiKey);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Closes the analytics session opened in onStart.
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	/**
	 * onCreate does not run for an intent delivered to the existing instance, so the offline
	 * redirect is repeated here.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if( BaseActivity.isOfflineMode() ){
			mTabHost.setCurrentTab(INSTALLED_TAB_INDEX);
		}
	}

	/**
	 * The label doubles as the tab tag, and the indicator starts in the same unselected style that
	 * the change listener applies.
	 */
	private void placeTab(String name, Class<?> activityClass) {
		Intent intent = new Intent().setClass(this, activityClass);
		View tabIndicator = mLayoutInflater.inflate(R.layout.tab_indicator_layout, null);
		TextView text = (TextView) tabIndicator.findViewById(R.id.text);
		text.setText(name);
		text.setShadowLayer(0.3f, -0.7f, -0.7f, Color.LTGRAY);
		text.setTypeface(mTypeface);
		text.setTextColor(getResources().getColor(R.color.title));
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(name).setIndicator(tabIndicator).setContent(intent);
		mTabHost.addTab(tabSpec);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void tryInstallYandexPoisk() {
		YandexPoiskHelper helper = new YandexPoiskHelper();
		// The && chain stops at the first failed check, so the install starts only if all four
		// checks pass.
		if (helper.checkIfYandexPoiskAttached(this) && helper.checkYandexPlugin(this) && !helper.isYandexPoiskInstalled(this)
				&& !helper.isInstallSequenceOnceCompleted(this)) {
			helper.installYandexPoisk(this);
		}
	}
}
