/*
 * Covers the detail screen of an installed game and how the app reacts when the package changes
 * under it. Each test marks Marble Run installed at some version in the shadow package manager,
 * then opens it through the available tab or lists it in the installed tab. The play button reads
 * Play at version 1.0 and Update at 0.5, and turns to Cancel once a download is queued.
 * Uninstalling while a screen is paused is checked on resume, both for the detail screen and for
 * the installed tab.
 */
package com.welberex.activities.information;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.welberex.HostTest;
import com.welberex.R;
import com.welberex.activities.list.BaseGameListActivity;
import com.welberex.activities.list.GamesListActivity;
import com.welberex.activities.list.InstalledGamesListActivity;
import com.welberex.core.entity.BaseGameInfo;
import com.welberex.entity.GameInfo;
import com.welberex.service.gamedownloading.DownloadingService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;

public class InstalledGameTest extends HostTest {

	private static final String MARBLE_RUN = "org.example.games.marble_run";

	@BeforeClass
	public static void serve() throws IOException {
		startServer();
	}

	/** Opens the installed Marble Run from the available tab. */
	private ActivityController<InstalledGameInfoActivity> openMarbleRun() {
		GamesListActivity available = tab(startApp(), R.string.available, GamesListActivity.class);
		// Row 0 is Marble Run. The click only records the intent, which is then built into the
		// screen here.
		row(available, 0).performClick();
		return Robolectric.buildActivity(InstalledGameInfoActivity.class, nextStarted()).setup();
	}

	private static TextView button(ActivityController<InstalledGameInfoActivity> screen) {
		return (TextView) screen.get().findViewById(R.id.playBtn);
	}

	@Test
	public void playStartsTheGame() {
		installPackage(MARBLE_RUN, "1.0");
		// The play button needs a launcher activity for the package: an ACTION_MAIN,
		// CATEGORY_LAUNCHER filter on the package name plus .Main.
		ComponentName game = new ComponentName(MARBLE_RUN, MARBLE_RUN + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
		TextView play = button(openMarbleRun());
		assertEquals("Play", play.getText().toString());

		play.performClick();

		assertEquals(game, nextStarted().getComponent());
	}

	@Test
	public void playWithoutALauncherEntryStartsNothing() {
		installPackage(MARBLE_RUN, "1.0");

		button(openMarbleRun()).performClick();

		// Without that launcher entry, the click must start no activity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void anotherInstalledVersionIsUpdatedByADownload() {
		// At 1.0 the button reads Play, as in playStartsTheGame. At 0.5 it reads Update.
		installPackage(MARBLE_RUN, "0.5");
		TextView update = button(openMarbleRun());
		assertEquals("Update", update.getText().toString());

		update.performClick();

		// runNextService hands the queued command to DownloadingService. The intent carries the
		// game and the detail screen's class, and the button reads Cancel afterwards.
		Intent download = runNextService();
		assertEquals(MARBLE_RUN, ((GameInfo) download.getSerializableExtra("application")).getApkId());
		assertEquals(InstalledGameInfoActivity.class, download.getSerializableExtra("activity_class"));
		assertEquals("Cancel", update.getText().toString());
		// The test ends only once DownloadingService no longer holds a task for the package.
		waitFor("the download", () -> !DownloadingService.hasTask(MARBLE_RUN));
	}

	@Test
	public void anUninstalledGameIsResetAndItsScreenCloses() {
		installPackage(MARBLE_RUN, "1.0");
		ActivityController<InstalledGameInfoActivity> screen = openMarbleRun();
		GameInfo marbleRun = (GameInfo) screen.getIntent().getSerializableExtra("application");
		assertEquals(BaseGameInfo.GameStatus.INSTALLED, marbleRun.getStatus());

		// After the package is deleted, a pause and resume makes the screen finish and clears the
		// status on the GameInfo in its intent.
		shadowOf(app.getPackageManager()).deletePackage(MARBLE_RUN);
		screen.pause().resume();

		assertTrue(screen.get().isFinishing());
		assertNull(((GameInfo) screen.get().getIntent().getSerializableExtra("application")).getStatus());
	}

	@Test
	public void anUninstalledGameWithAnUpdateLeavesTheInstalledTab() {
		installPackage(MARBLE_RUN, "0.5");
		ActivityController<InstalledGamesListActivity> installed = Robolectric
				.buildActivity(InstalledGamesListActivity.class, tabIntent(startApp(), R.string.installed_applications)).setup();
		// Marble Run at 0.5 has an update, so it is listed. Once it is uninstalled, the resume
		// drops it and leaves 0 rows.
		assertEquals(1, BaseGameListActivity.mAdapter.getCount());

		shadowOf(app.getPackageManager()).deletePackage(MARBLE_RUN);
		installed.pause().resume();

		assertEquals(0, BaseGameListActivity.mAdapter.getCount());
	}
}
