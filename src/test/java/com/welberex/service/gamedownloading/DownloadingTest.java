/*
 * Follows a game download from the button to the installer. Clicking install or a row's price
 * button queues an intent for DownloadingService, which runNextService runs. The tests then check
 * the task registry, the progress notification, the apk under the app's files folder and the
 * installer intent, and check that cancelling undoes all of them. Row 1 of the available tab is
 * Word Hunt, which is not installed here, so its info screen is the bought-game one with an
 * Install button.
 */
package com.welberex.service.gamedownloading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.welberex.HostTest;
import com.welberex.R;
import com.welberex.activities.information.BoughtGameInfoActivity;
import com.welberex.activities.information.InstalledGameInfoActivity;
import com.welberex.activities.list.GamesListActivity;
import com.welberex.core.entity.ApplicationInfo;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

public class DownloadingTest extends HostTest {

	private static final String WORD_HUNT = "org.example.games.word_hunt";

	@BeforeClass
	public static void serve() throws IOException {
		startServer();
	}

	/** How many download progress notifications are shown. */
	private long progressNotifications() {
		// Only notifications using the downloading layout count, so other notifications do not
		// change the totals.
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications().stream()
				.filter(n -> n.contentView.getLayoutId() == R.layout.downloading_notification_layout).count();
	}

	private TextView installButton() {
		GamesListActivity available = tab(startApp(), R.string.available, GamesListActivity.class);
		return (TextView) open(available, 1, BoughtGameInfoActivity.class).findViewById(R.id.installBtn);
	}

	private File apk() {
		// The apk is saved under the game's display name in a welberex folder of the app's files.
		return new File(app.getFilesDir(), "welberex/Word Hunt.apk");
	}

	@Test
	public void installDownloadsTheApkWithProgressAndOpensTheInstaller() throws IOException {
		TextView install = installButton();
		assertEquals("Install", install.getText().toString());

		install.performClick();
		assertEquals("Cancel", install.getText().toString());
		// The command names the game to fetch. Just after it runs, the task and one progress
		// notification exist; once nextStarted yields the installer intent, both are gone and the
		// button reads Install again.
		Intent command = runNextService();
		assertEquals(WORD_HUNT, ((ApplicationInfo) command.getSerializableExtra("application")).getApkId());
		assertTrue(DownloadingService.hasTask(WORD_HUNT));
		assertEquals(1, progressNotifications());

		Intent installer = nextStarted();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(apk().getPath(), installer.getData().getPath());
		// A length equal to the served apk shows that the whole file arrived.
		assertEquals(new File("stubs/server/game.apk").length(), apk().length());
		// Read for others on the file and search for others on its folder let another process,
		// such as the package installer, open the apk inside the app's private storage.
		assertTrue(Files.getPosixFilePermissions(apk().toPath()).contains(PosixFilePermission.OTHERS_READ));
		assertTrue(Files.getPosixFilePermissions(apk().getParentFile().toPath()).contains(PosixFilePermission.OTHERS_EXECUTE));
		assertFalse(DownloadingService.hasTask(WORD_HUNT));
		assertEquals(0, progressNotifications());
		assertEquals("Install", install.getText().toString());
	}

	@Test
	public void aPartialApkLeftBehindIsDownloadedAgain() throws IOException {
		apk().getParentFile().mkdirs();
		// A ten-byte leftover must be removed when the screen opens. It is then written again, so
		// the download has to overwrite it and end at the full length.
		Files.write(apk().toPath(), new byte[10]);
		TextView install = installButton();
		assertFalse("the start removes earlier downloads", apk().exists());
		Files.write(apk().toPath(), new byte[10]);

		install.performClick();
		runNextService();

		assertEquals(apk().getPath(), nextStarted().getData().getPath());
		assertEquals(new File("stubs/server/game.apk").length(), apk().length());
	}

	@Test
	public void cancelStopsTheDownloadAndRemovesThePartialFile() {
		TextView install = installButton();
		install.performClick();
		runNextService();

		install.performClick();
		// The second click on the same button queues a command with action 2, which cancels the
		// download.
		assertEquals(2, runNextService().getIntExtra("action", 0));

		assertFalse(DownloadingService.hasTask(WORD_HUNT));
		// The notification goes away asynchronously, hence the wait; no partial file and no
		// installer may remain.
		waitFor("the notification to go", () -> progressNotifications() == 0);
		assertFalse(apk().exists());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("Install", install.getText().toString());
	}

	@Test
	public void aRowsFreeAndUpdateButtonsStartTheDownload() {
		// With Marble Run installed at 0.5, row 0's button starts an update and row 1's, Word
		// Hunt's, starts a first download.
		installPackage("org.example.games.marble_run", "0.5");
		GamesListActivity available = tab(startApp(), R.string.available, GamesListActivity.class);

		row(available, 0).findViewById(R.id.games_act_price_text).performClick();
		Intent update = runNextService();
		row(available, 1).findViewById(R.id.games_act_price_text).performClick();
		Intent free = runNextService();

		// Each command names the info screen to open for its game: the installed-game screen for
		// the update, the bought-game one for the new download.
		assertEquals(InstalledGameInfoActivity.class, update.getSerializableExtra("activity_class"));
		assertEquals(BoughtGameInfoActivity.class, free.getSerializableExtra("activity_class"));
		assertEquals(WORD_HUNT, ((ApplicationInfo) free.getSerializableExtra("application")).getApkId());
		assertEquals("Cancel", text(row(available, 1), R.id.games_act_price_text));
		// Both downloads are left to finish so that no task outlives the test.
		waitFor("both downloads", () -> !DownloadingService.hasTask(WORD_HUNT)
				&& !DownloadingService.hasTask("org.example.games.marble_run"));
	}
}
