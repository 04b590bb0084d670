/*
 * Tests the catalogue refresh that keeps a GamesProvider database of games and posts notifications
 * about changes, along with the market self-update notice and the image cache. The class serves a
 * temporary copy of the server data so tests can rewrite catalogue.xml between two refreshes. The
 * first refresh, after startApp, fills the database; a later one, when the available tab opens, is
 * compared against it. GameDatabaseUtil.getNewGames, which does the comparison, is also tested
 * directly with hand-built games.
 */
package com.welberex.service.gameupdating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.welberex.HostTest;
import com.welberex.R;
import com.welberex.activities.MarketUpdatingActivity;
import com.welberex.activities.WelberexApplication;
import com.welberex.activities.information.BoughtGameInfoActivity;
import com.welberex.activities.information.GameInfoActivity;
import com.welberex.activities.information.InstalledGameInfoActivity;
import com.welberex.activities.list.BaseGameListActivity;
import com.welberex.activities.list.GamesListActivity;
import com.welberex.core.entity.BaseGameInfo;
import com.welberex.core.utils.ImageCache;
import com.welberex.entity.GameInfo;
import com.welberex.provider.GamesProvider;
import com.welberex.service.gamedownloading.DownloadingService;
import com.welberex.utils.GameDatabaseUtil;
import com.welberex.versioning.VersionInfo;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class BackgroundUpdateTest extends HostTest {

	private static final String CATALOGUE = "stubs/server/catalogue.xml";
	/**
	 * The temporary folder, created in serveCopy and deleted in removeCopy. The server reads its
	 * files on each request, so rewriting catalogue.xml changes the next answer.
	 */
	private static File data;

	/** Serves a copy of the replacement's data files, whose catalogue the tests change. */
	@BeforeClass
	public static void serveCopy() throws IOException {
		data = Files.createTempDirectory("catalogue").toFile();
		for (String name : new String[] { "catalogue.xml", "version.xml", "game.apk", "image.png" }) {
			Files.copy(new File("stubs/server", name).toPath(), new File(data, name).toPath());
		}
		startServer(data);
	}

	@AfterClass
	public static void removeCopy() {
		// The folder holds only the four copied files, so deleting each file and then the folder
		// removes it entirely.
		for (File file : data.listFiles()) {
			file.delete();
		}
		data.delete();
	}

	/** The catalogue without one game, and with another game's version changed. */
	private static void catalogue(String without, String changed, String version) throws IOException {
		// Each call starts from the untouched original catalogue, so changes never pile up across
		// calls. The pattern removes the named game's whole element. The replace changes the other
		// game's version only where it reads 1.0 right after its apkid. For example,
		// catalogue("card_solitaire", "marble_run", "1.0") leaves 29 games with Marble Run
		// unchanged.
		String xml = new String(Files.readAllBytes(new File(CATALOGUE).toPath()), "UTF-8")
				.replaceAll("(?s)\\s*<game>\\s*<apkid>org.example.games." + without + "</apkid>.*?</game>", "")
				.replace("<apkid>org.example.games." + changed + "</apkid><version>1.0</version>",
						"<apkid>org.example.games." + changed + "</apkid><version>" + version + "</version>");
		Files.write(new File(data, "catalogue.xml").toPath(), xml.getBytes("UTF-8"));
	}

	private List<String> cachedGames() {
		// Queries every row of the games provider and collects its apkId column;
		// try-with-resources closes the cursor.
		try (Cursor cursor = app.getContentResolver().query(GamesProvider.CONTENT_URI, null, null, null, null)) {
			List<String> apkIds = new java.util.ArrayList<String>();
			while (cursor.moveToNext()) {
				apkIds.add(cursor.getString(cursor.getColumnIndex("apkId")));
			}
			return apkIds;
		}
	}

	/** The intents of the notifications posted so far that open the given screen. */
	private List<Intent> notificationsOpening(Class<?> screen) {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Each posted notification's content intent is unwrapped to the intent it would start, and
		// only those aimed at the given screen are kept.
		return shadowOf(manager).getAllNotifications().stream().map((Notification n) -> shadowOf(n.contentIntent).getSavedIntent())
				.filter(i -> i.getComponent().getClassName().equals(screen.getName())).collect(Collectors.toList());
	}

	@Test
	public void laterUpdatesNotifyNewAndUpdatedGamesAndDropGoneOnes() throws IOException {
		installPackage("org.example.games.marble_run", "1.0");
		// First fill: Card Solitaire is left out and Marble Run matches its installed 1.0. This
		// gives 29 rows and no new-game notification of either kind.
		catalogue("card_solitaire", "marble_run", "1.0");
		startApp();
		waitFor("the first fill", () -> cachedGames().size() == 29);
		assertEquals(0, notificationsOpening(GameInfoActivity.class).size() + notificationsOpening(BoughtGameInfoActivity.class).size());

		// The second catalogue brings Card Solitaire back, drops Word Hunt and raises Marble Run
		// to 1.9 over the installed 1.0. Opening the available tab runs the later refresh.
		catalogue("word_hunt", "marble_run", "1.9");
		tab(main.get(), R.string.available, GamesListActivity.class);

		waitFor("the new game", () -> notificationsOpening(GameInfoActivity.class).size() == 1);
		GameInfo newGame = (GameInfo) notificationsOpening(GameInfoActivity.class).get(0).getSerializableExtra("application");
		assertEquals("org.example.games.card_solitaire", newGame.getApkId());
		// The update notification carries the game with status NEW_UPDATE and the new version.
		waitFor("the update", () -> notificationsOpening(InstalledGameInfoActivity.class).size() == 1);
		GameInfo updated = (GameInfo) notificationsOpening(InstalledGameInfoActivity.class).get(0).getSerializableExtra("application");
		assertEquals(BaseGameInfo.GameStatus.NEW_UPDATE, updated.getStatus());
		assertEquals("1.9", updated.getVersion());
		waitFor("the gone game to leave", () -> !cachedGames().contains("org.example.games.word_hunt"));
		assertTrue(cachedGames().contains("org.example.games.card_solitaire"));
		// The open list must also receive the new game, compared with equals against the object
		// from the notification.
		waitFor("the list to receive the new game", () -> BaseGameListActivity.mAdapter.getGames().contains(newGame));
	}

	/** Games of the given names as the server sends them, their icons in the image cache. */
	private static List<GameInfo> games(String... names) {
		// Every game gets version 1.0 and an icon URL whose 4-by-4 bitmap is put in the image
		// cache up front.
		List<GameInfo> games = new ArrayList<GameInfo>();
		for (String name : names) {
			GameInfo game = new GameInfo();
			game.setApkId("org.example.games." + name);
			game.setVersion("1.0");
			game.setName(name);
			game.setIconUrl("http://localhost/img/" + name + ".png");
			ImageCache.add(game.getIconUrl(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
			games.add(game);
		}
		return games;
	}

	@Test
	public void onlyARunThatInsertsTheWholeListIsTakenForTheFirstFill() throws IOException {
		// With an empty database, the run for a and b returns null, marking the first fill.
		assertTrue(GameDatabaseUtil.getAllGamesFromDatabase(app).isEmpty());
		assertNull(GameDatabaseUtil.getNewGames(games("a", "b"), app));

		// The next run drops b and brings c, so only c comes back, mapped to NEW. The key is a
		// freshly built game, so the map comparison relies on equals. After the d run the database
		// has two rows, as many as the last list, not one for every game seen.
		assertEquals(Map.of(games("c").get(0), GameDatabaseUtil.NEW), GameDatabaseUtil.getNewGames(games("a", "c"), app));
		assertEquals(Map.of(games("d").get(0), GameDatabaseUtil.NEW), GameDatabaseUtil.getNewGames(games("a", "d"), app));
		assertEquals(2, GameDatabaseUtil.getAllGamesFromDatabase(app).size());
	}

	@Test
	public void aNewerMarketVersionIsAnnouncedOnceAndDownloaded() {
		startApp();
		// The market notice must appear once. The recount after the tab's refresh, with all 30
		// games cached, checks that it is not posted again.
		waitFor("the market notification", () -> notificationsOpening(MarketUpdatingActivity.class).size() == 1);
		tab(main.get(), R.string.available, GamesListActivity.class);
		waitFor("every update to end", () -> cachedGames().size() == 30);
		assertEquals(1, notificationsOpening(MarketUpdatingActivity.class).size());

		// The notice's intent opens the market screen, which shows the newer version and its
		// changelog from the version file.
		MarketUpdatingActivity market = show(MarketUpdatingActivity.class, notificationsOpening(MarketUpdatingActivity.class).get(0));
		assertEquals("1.1", text(market.getWindow().getDecorView(), R.id.market_version));
		assertEquals("Faster lists and a new browse tab.", text(market.getWindow().getDecorView(), R.id.market_changelog));
		TextView update = (TextView) market.findViewById(R.id.updateBtn);
		update.performClick();
		// The update button queues a download of the market apk, whose URL the server has made
		// absolute. A second click cancels it with action 2 and restores the Update label.
		VersionInfo version = (VersionInfo) runNextService().getSerializableExtra("application");
		assertTrue(version.getUrl(), version.getUrl().endsWith("/apk/market.apk"));
		assertEquals("Cancel", update.getText().toString());
		update.performClick();
		assertEquals(2, runNextService().getIntExtra("action", 0));
		assertEquals("Update", update.getText().toString());
		// The market download is registered under the app's own package name.
		waitFor("the cancelled download", () -> !DownloadingService.hasTask("com.welberex"));
	}

	@Test
	public void lowMemoryEmptiesTheImageCache() {
		// A bitmap in the cache must be gone after the application's onLowMemory.
		ImageCache.add("http://localhost/img/x.png", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));

		((WelberexApplication) app).onLowMemory();

		assertNull(ImageCache.get("http://localhost/img/x.png"));
	}
}
