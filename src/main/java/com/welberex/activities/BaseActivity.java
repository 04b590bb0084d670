/*
 * Base screen that keeps state shared by every screen in static fields: the offline flag, the
 * closing flag and one observable that any screen can fire. Each resume wires the back button,
 * turns the image cache on and starts a fresh update task. Error dialogs are built on demand:
 * onCreateDialog picks the server or internet variant, initDlg applies the shared styling and exit
 * action, and getDialog adds the offline button and stores the result in mDialog.
 * processOfflineModeEnabling later cancels that stored dialog.
 */
package com.welberex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welberex.R;
import com.welberex.core.entity.BaseGameInfo;
import com.welberex.core.utils.ImageCache;
import com.welberex.service.gameupdating.GamesUpdatingTask;
import com.welberex.utils.ApplicationParams;
import com.flurry.android.FlurryAgent;

import java.io.Serializable;
import java.util.Observable;

/**
 * Base for all screens. It opens an analytics session on start and ends it on stop. It builds the
 * shared error dialogs with retry, exit and offline buttons. Subclasses supply the adapter and the
 * retry and offline listeners.
 */
public abstract class BaseActivity extends Activity {

	/**
	 * java.util.Observable keeps setChanged protected, so this subclass exposes it; without the
	 * changed flag notifyObservers informs no one.
	 */
	public static class GameObservable extends Observable implements Serializable {
		private static final long serialVersionUID = -3873506249406417904L;

		public void setGameObservableChanged() {
			setChanged();
		}
	}

	public static final String ApiKey = "YOUR_FLURRY_API_KEY";

	private static final String TAG = "BASE_ACTIVITY";
	private ImageButton mImageButton;
	protected AlertDialog mDialog;
	public static final int SERVER_CONNECTION_ERROR_DIALOG_ID = 1;
	public static final int INTERNET_ERROR_DIALOG_ID = 2;

	public static final String ERROR = "error";
	public static final String CURRENT_GAME = "application";

	protected static final String PROCESSED_GAMES = "processed_games";

	/**
	 * Static, so once the exit button sets it, it stays true for every screen; nothing in this
	 * class resets it.
	 */
	protected static boolean isClosing = false;

	/**
	 * Static and shared by all screens; onCreateDialog reads it to stop building error dialogs.
	 */
	protected static boolean mOfflineMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ApplicationParams.init(this);
		super.onCreate(savedInstanceState);
		Log.i(TAG, "ON_CREATE");
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, ApiKey);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on each resume, by which point the subclass has set its content view, so back_btn
		// can be found.
		prepareBackBtn();
		ImageCache.setCacheEnabled(true);
		// A new task is created every time because an AsyncTask instance can be executed only
		// once.
		new GamesUpdatingTask(this).execute();

	}

	private void prepareBackBtn() {
		// Once the button is found, its listener stays attached. A layout without back_btn repeats
		// the lookup on each resume.
		if (mImageButton == null) {
			mImageButton = (ImageButton) findViewById(R.id.back_btn);
			if (mImageButton == null)
				return;
			mImageButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					BaseActivity.this.finish();
				}
			});
		}
	}

	/**
	 * One static instance for every screen, so observers registered by one screen hear changes
	 * fired from any other.
	 */
	protected static GameObservable mObservable = new GameObservable();

	/**
	 * setChanged must come first: Observable notifies only while the flag is set and clears it
	 * afterwards.
	 */
	public static void notifyObservers() {
		mObservable.setGameObservableChanged();
		BaseActivity.mObservable.notifyObservers();
	}

	/**
	 * True only for a non-empty list whose every URL is cached. With two URLs and one cached the
	 * loop returns false, and an empty list also gives false.
	 */
	protected boolean hasAllScreensInCache(BaseGameInfo game) {
		if (!game.getScreenshots().isEmpty()) {
			for (String url : game.getScreenshots()) {
				if (ImageCache.get(url) == null) {
					return false;
				}

			}
		} else {
			return false;
		}
		return true;
	}

	public abstract BaseAdapter getAdapter();

	@Override
	protected Dialog onCreateDialog(int id) {
		// In offline mode both ids fall through to Activity's default, which returns null, so no
		// error dialog is shown.
		if (!isOfflineMode()) {
			if (id == SERVER_CONNECTION_ERROR_DIALOG_ID) {
				return getServerErrorDlg();
			} else if (id == INTERNET_ERROR_DIALOG_ID) {
				return getInternetErrorDlg();

			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Shared part of both error dialogs. The title text and the positive button's label and
	 * listener are left for the caller to set. The font is loaded from assets on each call.
	 */
	private View initDlg() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.err_dialog,
				(ViewGroup) findViewById(R.id.err_layout));
		TextView title = (TextView) layout.findViewById(R.id.err_title);
		TextView exit = (TextView) layout.findViewById(R.id.err_neg);
		TextView positiveBtn = (TextView) layout.findViewById(R.id.err_pos);
		Typeface typeface = Typeface.createFromAsset(getAssets(),
				"MyriadPro-Semibold.otf");
		title.setTypeface(typeface);
		title.setShadowLayer(0.5f, 0.5f, 0.5f, Color.WHITE);
		exit.setTypeface(typeface);
		exit.setText(getResources().getString(R.string.exit));
		exit.setShadowLayer(0.3f, 0.3f, 0.3f, Color.WHITE);
		exit.setOnClickListener(getExitBtnListener());
		positiveBtn.setTypeface(typeface);
		positiveBtn.setShadowLayer(0.3f, 0.3f, 0.3f, Color.WHITE);
		return layout;
	}

	protected abstract OnClickListener getRetryBtnListener();

	protected OnClickListener getExitBtnListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before finish so the static flag already reads true while this screen
				// closes.
				isClosing = true;
				BaseActivity.this.finish();
			}
		};
	}

	private AlertDialog getServerErrorDlg() {
		View layout = initDlg();
		TextView title = (TextView) layout.findViewById(R.id.err_title);
		TextView retry = (TextView) layout.findViewById(R.id.err_pos);
		title.setText(getResources().getString(R.string.serv_not_responding));
		retry.setText(getResources().getString(R.string.retry));
		retry.setOnClickListener(getRetryBtnListener());
		return getDialog(layout);
	}

	/**
	 * The neutral button always switches to offline mode. The dialog cannot be cancelled with
	 * back, so the user must pick one of its buttons. Only the most recently built dialog is kept
	 * in mDialog.
	 */
	private AlertDialog getDialog(View layout) {
		TextView offlineMode = (TextView) layout.findViewById(R.id.err_neutral);
		offlineMode.setText(R.string.offline_mode);
		offlineMode.setOnClickListener(getOfflineModeListener());
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setCancelable(false);
		builder.setInverseBackgroundForced(true);
		mDialog = builder.create();
		mDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		return mDialog;
	}

	protected abstract OnClickListener getOfflineModeListener();

	/**
	 * The flag is set before the cancel, so any later onCreateDialog call already sees offline
	 * mode.
	 */
	protected void processOfflineModeEnabling() {
		mOfflineMode = true;
		mDialog.cancel();
	}

	private AlertDialog getInternetErrorDlg() {
		View layout = initDlg();
		TextView title = (TextView) layout.findViewById(R.id.err_title);
		TextView checkSettings = (TextView) layout.findViewById(R.id.err_pos);
		title.setText(getResources().getString(R.string.no_internet_title));
		checkSettings.setText(getResources().getString(
				R.string.no_internet_settings));
		checkSettings.setOnClickListener(getCheckSettingsBtnListener());
		return getDialog(layout);
	}

	protected OnClickListener getCheckSettingsBtnListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The settings screen is opened and this screen is finished, so returning from
				// settings does not land on the error dialog.
				startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
				BaseActivity.this.finish();
			}
		};
	}

	public static boolean isOfflineMode() {
		return mOfflineMode;
	}

	public static void setOfflineMode(boolean offlineMode) {
		// Leaving offline mode turns the image cache back on. Entering it leaves the cache as it
		// is.
		if (!offlineMode) {
			ImageCache.setCacheEnabled(true);
		}
		mOfflineMode = offlineMode;
	}

}
