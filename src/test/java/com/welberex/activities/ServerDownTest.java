/*
 * Checks what the app shows when the catalogue cannot be reached, and how the network state
 * changes that. No test starts the server. availableTabDialog drives the splash, main screen and
 * available tab by hand and waits for the first dialog. The tests either read that dialog's title
 * and button labels, or set the shadow ConnectivityManager before calling it. One test opens a
 * socket that accepts connections but never answers, to show that stopping a browse tab leaves its
 * loading thread running.
 */
package com.welberex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.welberex.HostTest;
import com.welberex.R;
import com.welberex.activities.list.GamesListActivity;
import com.welberex.activities.list.SearchGamesListActivity;
import com.welberex.utils.ApplicationParams;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;

/** The app started with no server listening, as for a user whose server is down. */
public class ServerDownTest extends HostTest {

	private Dialog availableTabDialog() {
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		Intent main = nextStarted();
		// The splash must move on to the main screen even though the server is down.
		assertEquals(MainTabActivity.class.getName(), main.getComponent().getClassName());
		tab(show(MainTabActivity.class, main), R.string.available, GamesListActivity.class);
		// Presence alone is enough here: each test starts with no dialog, so the first one to
		// appear is the error dialog.
		waitFor("the error dialog", () -> ShadowDialog.getLatestDialog() != null);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Reads a TextView's text by id inside a dialog, as HostTest.text does for views.
	 */
	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void theAvailableTabShowsTheServerErrorDialog() {
		Dialog dialog = availableTabDialog();

		assertEquals(app.getString(R.string.serv_not_responding), text(dialog, R.id.err_title));
		assertEquals(app.getString(R.string.retry), text(dialog, R.id.err_pos));
		assertEquals(app.getString(R.string.exit), text(dialog, R.id.err_neg));
		assertEquals(app.getString(R.string.offline_mode), text(dialog, R.id.err_neutral));
	}

	@Test
	public void aDeviceWithoutMobileNetworkShowsTheServerErrorDialog() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Mobile info is removed and wifi is marked connected, so the app still tries the server
		// and shows the server dialog, not the no-internet one.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

		assertEquals(app.getString(R.string.serv_not_responding), text(availableTabDialog(), R.id.err_title));
	}

	@Test
	public void leavingABrowseTabThatIsStillLoadingDoesNotWaitForIt() throws IOException {
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		MainTabActivity main = show(MainTabActivity.class, nextStarted());
		// a server that takes the request and never answers
		try (ServerSocket silent = new ServerSocket(new URL(ApplicationParams.getConnectionURL()).getPort(), 50,
				InetAddress.getByName("localhost"))) {
			ActivityController<SearchGamesListActivity> browse = Robolectric
					.buildActivity(SearchGamesListActivity.class, tabIntent(main, R.string.browse)).setup();
			browse.get().findViewById(R.id.games_browse_category).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
			// The data controller's thread exists once the category choice has sent the request.
			// It then stays blocked on the socket, which accepts but never replies.
			waitFor("the list request", () -> browse.get().mGamesDataController.getControllerThread() != null);
			Thread loading = browse.get().mGamesDataController.getControllerThread();

			// Pause and stop mimic leaving the tab. The loading thread must still be alive
			// straight afterwards, so stopping the tab did not wait for it to end.
			browse.pause().stop();

			assertTrue(loading.isAlive());
		}
	}

	@Test
	public void withTheNetworkOffItShowsTheNoInternetDialog() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both network types are marked disconnected, which leads to the no-internet dialog, whose
		// positive button carries the settings label.
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
		}

		Dialog dialog = availableTabDialog();

		assertEquals(app.getString(R.string.no_internet_title), text(dialog, R.id.err_title));
		assertEquals(app.getString(R.string.no_internet_settings), text(dialog, R.id.err_pos));
	}
}
