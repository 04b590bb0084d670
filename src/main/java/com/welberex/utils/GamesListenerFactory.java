/*
 * Builds the click listeners behind the game buttons, plus one selection listener for a row of
 * indicator dots. Each click listener first logs an analytics event keyed by the game's apk id,
 * then acts. It can start or cancel a download by sending DownloadingService an intent with an
 * ACTION extra, open the game's URL, uninstall, launch the game, or open the payment screen. The
 * start and cancel listeners each install the other on the clicked view, so one button toggles
 * between the two states. willStartDownloadingService decides, from the URL, whether a click goes
 * to the service or to a URL viewer.
 */
package com.welberex.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.welberex.R;
import com.welberex.activities.BaseActivity;
import com.welberex.activities.information.BoughtGameInfoActivity;
import com.welberex.activities.information.InstalledGameInfoActivity;
import com.welberex.activities.list.GamesAdapter;
import com.welberex.core.entity.ApplicationInfo;
import com.welberex.core.entity.BaseGameInfo;
import com.welberex.entity.GameInfo;
import com.welberex.payment.FortumoPaymentActivity;
import com.welberex.service.gamedownloading.DownloadingService;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GamesListenerFactory {
	final static private String TAG = "ON_CLICK_LISTENER_FACTORY";	
	/**
	 * Prefix for the data URI of the uninstall intent, so an apk id such as com.example.game
	 * becomes package:com.example.game.
	 */
	final static private String PACKAGE = "package:";
	
	/**
	 * Listener for a detail-screen button: a direct http or https link starts DownloadingService
	 * and turns the button into a cancel button, while any other URL is opened with ACTION_VIEW
	 * and leaves the button unchanged.
	 */
	public static OnClickListener getDownloadingStartBtnClickListener(final Context context, final ApplicationInfo application, final Class<? extends BaseActivity> classToStart) {
		return new OnClickListener() {			
			@Override
			public void onClick(final View v) {
				Map<String, String> FlurryMap = new HashMap<String, String>();
				FlurryMap.put(FlurryAnalyticsHelper.App, application.getApkId());
				FlurryAgent.logEvent(FlurryAnalyticsHelper.AppDownloadingStartEvent, FlurryMap);
				
				if(application != null &&  willStartDownloadingService(application)) {					
					Intent downloadIntent = new Intent(context, DownloadingService.class);
					// ACTION tells the service which operation to run; the same service receives
					// CANCEL_DOWNLOADING from the cancel listeners.
					downloadIntent.putExtra(DownloadingService.ACTION, DownloadingService.START_DOWNLOADING);				
					downloadIntent.putExtra(DownloadingService.APPLICATION_KEY, application);
					// classToStart is passed through to the service unchanged.
					downloadIntent.putExtra(DownloadingService.ACTIVITY_CLASS, classToStart);
					context.startService(downloadIntent);						
					// Captures the button's current text before it is replaced, so the cancel
					// listener can put the same text back.
					String newLabel = (String) ((TextView)v).getText();
					((TextView)v).setText(R.string.cancel);
					((TextView)v).setBackgroundResource(R.drawable.uninstall_btn);					
					Log.i(TAG, "CUSTOM BUTTON:INSTALL STARTED");
					// A new cancel listener replaces this one, and the cancel listener later
					// builds a new start listener, so the view alternates between the two for as
					// long as it lives.
					v.setOnClickListener(getDownloadingCancelBtnClickListener(context, application, newLabel, classToStart));		
					
				} else {					
					// Market links and non-http schemes end here, and the URL goes to whatever
					// activity handles ACTION_VIEW for it.
					Intent marketIntent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse(application.getUrl()));
					context.startActivity(marketIntent);
				}
			}	
		};
	}
	
	/**
	 * label is the text restored on the button; it is the text that was captured when the download
	 * started.
	 */
	public static OnClickListener getDownloadingCancelBtnClickListener(final Context context, final ApplicationInfo application, final String label, final Class<? extends BaseActivity> classToStart) {
		return new OnClickListener() {			
			@Override
			public void onClick(final View v) {
				Map<String, String> FlurryMap = new HashMap<String, String>();
				FlurryMap.put(FlurryAnalyticsHelper.App, application.getApkId());
				FlurryAgent.logEvent(FlurryAnalyticsHelper.AppDownloadingStopEvent, FlurryMap);
				
				Intent downloadIntent = new Intent(context, DownloadingService.class);
				// A cancel request carries only the action and the application, with no
				// ACTIVITY_CLASS.
				downloadIntent.putExtra(DownloadingService.ACTION, DownloadingService.CANCEL_DOWNLOADING);				
				downloadIntent.putExtra(DownloadingService.APPLICATION_KEY, application);
				context.startService(downloadIntent);
				((TextView)v).setText(label);
				((TextView)v).setBackgroundResource(R.drawable.install_btn);
				// classToStart is carried back so a restarted download targets the same activity
				// class.
				v.setOnClickListener(getDownloadingStartBtnClickListener(context, application, classToStart));					
			}	
		};
	}
	
	/**
	 * List-row variant of the start listener: it never touches the view's text or background and
	 * instead asks the adapter to redraw, so the row's look comes from the adapter.
	 */
	public static OnClickListener getListDownloadingStartBtnClickListener(final Context context, final GameInfo game, final GamesAdapter adapter) {
		return new OnClickListener() {			
			@Override
			public void onClick(final View v) {
				Map<String, String> FlurryMap = new HashMap<String, String>();
				FlurryMap.put(FlurryAnalyticsHelper.App, game.getApkId());
				FlurryAgent.logEvent(FlurryAnalyticsHelper.AppDownloadingStartEvent, FlurryMap);
				
				if(game != null &&  willStartDownloadingService(game)) {					
					Intent downloadIntent = new Intent(context, DownloadingService.class);
					downloadIntent.putExtra(DownloadingService.ACTION, DownloadingService.START_DOWNLOADING);				
					downloadIntent.putExtra(DownloadingService.APPLICATION_KEY, game);
					// The status picks the screen class passed to the service: INSTALLED or
					// NEW_UPDATE selects InstalledGameInfoActivity, and any other status,
					// including null, selects BoughtGameInfoActivity.
					if(game.getStatus() == BaseGameInfo.GameStatus.INSTALLED || game.getStatus() == BaseGameInfo.GameStatus.NEW_UPDATE) {
						downloadIntent.putExtra(DownloadingService.ACTIVITY_CLASS, InstalledGameInfoActivity.class);
					} else {
						downloadIntent.putExtra(DownloadingService.ACTIVITY_CLASS, BoughtGameInfoActivity.class);
					}
					context.startService(downloadIntent);						
					v.setOnClickListener(getListDownloadingCancelBtnClickListener(context, game, adapter));							
				} else {					
					Intent marketIntent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse(game.getUrl()));
					context.startActivity(marketIntent);
				}		
				Log.i(TAG, "CUSTOM BUTTON:INSTALL STARTED");
				// Runs on both branches, so the list rebinds its rows whether a download started
				// or only a URL was opened.
				adapter.notifyDataSetChanged();
			}	
		};
	}	
	
	public static OnClickListener getListDownloadingCancelBtnClickListener(final Context context, final GameInfo game, final GamesAdapter adapter) {
		return new OnClickListener() {			
			@Override
			public void onClick(final View v) {
				Map<String, String> FlurryMap = new HashMap<String, String>();
				FlurryMap.put(FlurryAnalyticsHelper.App, game.getApkId());
				FlurryAgent.logEvent(FlurryAnalyticsHelper.AppDownloadingStopEvent, FlurryMap);
				
				Intent downloadIntent = new Intent(context, DownloadingService.class);
				downloadIntent.putExtra(DownloadingService.ACTION, DownloadingService.CANCEL_DOWNLOADING);				
				downloadIntent.putExtra(DownloadingService.APPLICATION_KEY, game);
				context.startService(downloadIntent);
				// Puts the start listener back on the row's view, and the following line makes the
				// adapter redraw the row.
				v.setOnClickListener(getListDownloadingStartBtnClickListener(context, game, adapter));					
				adapter.notifyDataSetChanged();
			}	
		};
	}
	
	public static OnClickListener getUninstallBtnClickListener(final Context context, final GameInfo game) {
		return new OnClickListener() { 
			
			@Override
			public void onClick(final View v) {
				Map<String, String> FlurryMap = new HashMap<String, String>();
				FlurryMap.put(FlurryAnalyticsHelper.App, game.getApkId());
				FlurryAgent.logEvent(FlurryAnalyticsHelper.AppUninstallEvent, FlurryMap);
				// ACTION_DELETE with this package URI opens the system uninstall prompt for that
				// package.
				Uri packageURI = Uri.parse(PACKAGE + game.getApkId()); 
	        	Intent intent = new Intent(Intent.ACTION_DELETE); 
	        	intent.setData(packageURI);
	        	
	        	context.startActivity(intent);
	        	Log.i(TAG, "CUSTOM BUTTON: UNINSTALL STARTED");
			}	
		};
	}
	
	public static OnClickListener getPlayBtnClickListener(final Context context, final GameInfo game) {
		return new OnClickListener() {			
			@Override
			public void onClick(final View v) {
				Map<String, String> FlurryMap = new HashMap<String, String>();
				FlurryMap.put(FlurryAnalyticsHelper.App, game.getApkId());
				FlurryAgent.logEvent(FlurryAnalyticsHelper.AppPlayEvent, FlurryMap);
				// PackageManager returns the intent for the package's launcher activity.
				Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(game.getApkId());
				// null for a package with no launcher entry, or one removed since the list was built
				if (launchIntent != null) context.startActivity(launchIntent);
				Log.i(TAG, "CUSTOM BUTTON: BUING STARTED");
			}	
		};
	}
	
	public static OnClickListener getBuyBtnClickListener(final Context context, final GameInfo game) {
		return new OnClickListener() {			
			@Override
			public void onClick(final View v) {	
				Map<String, String> FlurryMap = new HashMap<String, String>();
				FlurryMap.put(FlurryAnalyticsHelper.App, game.getApkId());
				FlurryAgent.logEvent(FlurryAnalyticsHelper.AppBuyEvent, FlurryMap);
				// Direct-link games go to FortumoPaymentActivity with the game under the extra key
				// "game"; any other game opens its URL instead.
				if(game != null &&  willStartDownloadingService(game)) {					
					Intent downloadIntent = new Intent(context, FortumoPaymentActivity.class);
					downloadIntent.putExtra("game", game); 				
					context.startActivity(downloadIntent);					
				} else {					
					Intent marketIntent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse(game.getUrl()));
					context.startActivity(marketIntent);
				}
				Log.i(TAG, "CUSTOM BUTTON: BUING STARTED");
			}	
		};
	}
	
	/**
	 * Expects one ImageView per adapter position; a position at or past the list size makes get
	 * throw IndexOutOfBoundsException.
	 */
	public static OnItemSelectedListener getImageSelectListener(final ArrayList<ImageView> chekBallsList) {
		return new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {
				chekBallsList.get(position).setImageResource(R.drawable.round_white);
				// The selected dot is white and every other dot is blue; with three dots and
				// position 1, dot 1 turns white and dots 0 and 2 turn blue.
				for(int i = 0; i < chekBallsList.size(); i++) {
					if(i != position) {						
						chekBallsList.get(i).setImageResource(R.drawable.round_blue);
					}
				}
				
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}			
		};
	}
	
	// Direct http and https links outside the market are downloaded by the service itself.
	private static boolean willStartDownloadingService(ApplicationInfo info) {
		boolean result = false;		
		if(info != null && info.getUrl() != null) {
			// trim lets leading or trailing spaces pass the prefix test; the prefixes are
			// case-sensitive, so a URL starting with HTTP: gives false.
			String url = info.getUrl().trim();			
			// An http or https URL that contains market.android.com gives false, as does any URL
			// with another scheme.
			if((url.startsWith("http:") || url.startsWith("https:")) && !url.contains("market.android.com")) {
				result = true;
			}
		}
		return result;
	}	
}
