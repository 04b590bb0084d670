/*
 * Exercises offline mode. The server runs only in tests that start it, so otherwise the app's
 * catalogue fetch fails and the available tab shows the error dialog, whose buttons the tests
 * press. BaseActivity's offline and closing flags are static and would outlive a test, so the
 * offline flag is reset before each test and the closing flag is cleared after it, along with the
 * server. goOffline is the shared way into offline mode. cachedGames counts the rows held by
 * GamesProvider.
 */
package com.welberex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welberex.HostTest;
import com.welberex.R;
import com.welberex.activities.information.BoughtGameInfoActivity;
import com.welberex.activities.list.BaseGameListActivity;
import com.welberex.activities.list.GamesListActivity;
import com.welberex.activities.list.InstalledGamesListActivity;
import com.welberex.activities.list.SearchGamesListActivity;
import com.welberex.provider.GamesProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/** Starts with no server listening unless a test starts the catalogue replacement. */
public class OfflineTest extends HostTest {

	@Before
	public void online() {
		BaseActivity.setOfflineMode(false);
	}

	@After
	public void noExit() {
		// isClosing is static, so a value left by one test would carry into the next.
		BaseActivity.isClosing = false;
		stopServer();
	}

	private static Dialog waitForDialog() {
		// The dialog must also be showing, because Robolectric keeps a dismissed dialog as the
		// latest one.
		waitFor("the error dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private static void waitForToast(String text) {
		waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Starts the app with the server down and picks offline mode in the available tab's error dialog. */
	private void goOffline() {
		startApp();
		tab(main.get(), R.string.available, GamesListActivity.class);
		// err_neutral is the offline-mode button. The app answers by starting MainTabActivity
		// again, and that intent is delivered to the existing controller rather than used to build
		// a new screen.
		waitForDialog().findViewById(R.id.err_neutral).performClick();
		Intent mainAgain = nextStarted();
		assertEquals(MainTabActivity.class.getName(), mainAgain.getComponent().getClassName());
		main.newIntent(mainAgain);
		assertTrue(BaseActivity.isOfflineMode());
		// Tab 1 is the installed tab, and offline mode lands there.
		assertEquals(1, main.get().getTabHost().getCurrentTab());
	}

	private int cachedGames() {
		// The cursor is closed by try-with-resources. Only its row count is used.
		try (Cursor cursor = app.getContentResolver().query(GamesProvider.CONTENT_URI, null, null, null, null)) {
			return cursor.getCount();
		}
	}

	@Test
	public void offlineTheInstalledTabIsServedFromTheCacheUntilDataArrives() throws IOException {
		installPackage("org.example.games.marble_run", "1.0");
		startServer();
		startApp();
		// Both the cache table and the static game list must hold all 30 catalogue games before
		// the server is stopped.
		waitFor("the cache", () -> cachedGames() == 30 && BaseServiceConnectedActivity.getGames().size() == 30);
		stopServer();

		goOffline();
		InstalledGamesListActivity installed = tab(main.get(), R.string.installed_applications, InstalledGamesListActivity.class);

		// Only Marble Run was marked installed, so the installed tab built while offline has
		// exactly one row. Its image is checked as well, since the server is down while the row is
		// shown.
		assertEquals(1, BaseGameListActivity.mAdapter.getCount());
		View marbleRun = row(installed, 0);
		assertEquals("Marble Run", text(marbleRun, R.id.games_act_appTitle));
		assertNotNull(((ImageView) marbleRun.findViewById(R.id.games_act_image)).getDrawable());

		// While offline, switching to the available tab is refused: a toast appears and the
		// current tab stays at 1.
		main.get().getTabHost().setCurrentTab(0);
		assertEquals(app.getString(R.string.offline_mode_toast), ShadowToast.getTextOfLatestToast());
		assertEquals(1, main.get().getTabHost().getCurrentTab());

		// Once the server is back, rebuilding the installed tab brings the app online again. The
		// toast is waited for because it arrives only after the main looper has run.
		startServer();
		tab(main.get(), R.string.installed_applications, InstalledGamesListActivity.class);
		waitForToast(app.getString(R.string.online_mode_toast));
		assertFalse(BaseActivity.isOfflineMode());
	}

	@Test
	public void anEmptyCacheShowsTheCacheToast() {
		// No server is ever started here, so the cache table stays empty.
		goOffline();

		tab(main.get(), R.string.installed_applications, InstalledGamesListActivity.class);

		assertEquals(app.getString(R.string.cache_toast), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offlineABrowseChoiceStillTakes() {
		goOffline();
		SearchGamesListActivity browse = tab(main.get(), R.string.browse, SearchGamesListActivity.class);

		// The category picker is an alert dialog. Choosing item 2 must still set the label even
		// though no list can be fetched.
		browse.findViewById(R.id.games_browse_category).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);

		assertEquals("Logic and Puzzle", ((TextView) browse.findViewById(R.id.games_spinner_category)).getText());
	}

	@Test
	public void retryFetchesTheCatalogueAgain() throws IOException {
		startApp();
		tab(main.get(), R.string.available, GamesListActivity.class);
		Dialog dialog = waitForDialog();
		// The server comes up only after the dialog is showing, so it is the retry button, not the
		// first attempt, that loads the 30 games.
		startServer();

		dialog.findViewById(R.id.err_pos).performClick();

		assertFalse(dialog.isShowing());
		waitFor("the catalogue", () -> BaseGameListActivity.mAdapter.getCount() == 30);
	}

	@Test
	public void exitFinishesADetailScreen() throws IOException {
		startServer();
		GamesListActivity available = tab(startApp(), R.string.available, GamesListActivity.class);
		// The server is stopped after the list has its rows, so the error dialog appears while the
		// detail screen is open.
		stopServer();
		BoughtGameInfoActivity details = open(available, 1, BoughtGameInfoActivity.class);

		// err_neg is the exit button. Pressing it must finish the detail screen that the dialog
		// was shown over.
		waitForDialog().findViewById(R.id.err_neg).performClick();

		assertTrue(details.isFinishing());
	}
}
