/*
 * Checks the main screen and its game lists against the local catalogue server. The splash loads
 * all 30 catalogue games, and the three tabs carry their labels and screens. The available and
 * installed tabs render rows whose button text depends on whether a package is installed and at
 * which version. Packages are installed before startApp, and rows renders every adapter position
 * so each row view is built as a scrolling list would build it.
 */
package com.welberex.activities.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.welberex.HostTest;
import com.welberex.R;
import com.welberex.activities.BaseServiceConnectedActivity;
import com.welberex.activities.MainTabActivity;
import com.welberex.core.entity.BaseGameInfo;
import com.welberex.core.utils.ImageCache;
import com.welberex.entity.GameInfo;
import com.welberex.utils.ApplicationParams;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GameListsTest extends HostTest {

	/**
	 * Package names as the catalogue lists them; installPackage uses them to mark games as
	 * installed.
	 */
	static final String MARBLE_RUN = "org.example.games.marble_run";
	static final String WORD_HUNT = "org.example.games.word_hunt";

	@BeforeClass
	public static void serve() throws IOException {
		startServer();
	}

	/**
	 * Builds one row view for each position of the static adapter shared by the list screens;
	 * called only for its side effect, it makes the adapter build every row again.
	 */
	static List<View> rows(BaseGameListActivity screen) {
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < BaseGameListActivity.mAdapter.getCount(); i++) {
			rows.add(row(screen, i));
		}
		return rows;
	}

	@Test
	public void theSplashLoadsTheCatalogueAndOpensThreeTabs() {
		MainTabActivity main = startApp();

		assertEquals(30, BaseServiceConnectedActivity.getGames().size());
		int[] labels = { R.string.available, R.string.installed_applications, R.string.browse };
		Class<?>[] screens = { GamesListActivity.class, InstalledGamesListActivity.class, SearchGamesListActivity.class };
		// For each of the three tabs, the indicator must show its label and the tab's intent must
		// start the matching list screen.
		for (int i = 0; i < 3; i++) {
			TabHost.TabSpec spec = shadowOf(main.getTabHost()).getSpecByTag(app.getString(labels[i]));
			assertEquals(app.getString(labels[i]), ((TextView) shadowOf(spec).getIndicatorAsView().findViewById(R.id.text)).getText());
			assertEquals(screens[i].getName(), tabIntent(main, labels[i]).getComponent().getClassName());
		}
	}

	@Test
	public void theAvailableTabShowsEveryGameWithItsButton() {
		// Marble Run installed at 1.0 reads Play and Word Hunt at 0.9 reads Update, so the
		// catalogue must offer Word Hunt in a newer version.
		installPackage(MARBLE_RUN, "1.0");
		installPackage(WORD_HUNT, "0.9");
		GamesListActivity available = tab(startApp(), R.string.available, GamesListActivity.class);
		// Paid games stay LOADING until their payment status is known, and their button text
		// settles only after that.
		waitFor("paid games' statuses", () -> BaseServiceConnectedActivity.getGames().stream()
				.noneMatch(g -> g.getStatus() == BaseGameInfo.GameStatus.LOADING));

		List<View> rows = rows(available);
		assertEquals(30, rows.size());
		// Rows follow catalogue order: 0 Marble Run, 1 Word Hunt, 2 the paid Tiny Farm at 0.99
		// EUR, 3 the free Lost Manor.
		assertEquals("Marble Run", text(rows.get(0), R.id.games_act_appTitle));
		assertEquals("Roll the marble through the maze.", text(rows.get(0), R.id.games_act_appShDsc));
		assertEquals("Play", text(rows.get(0), R.id.games_act_price_text));
		assertEquals("Update", text(rows.get(1), R.id.games_act_price_text));
		assertEquals("Lost Manor", text(rows.get(3), R.id.games_act_appTitle));
		assertEquals("Free", text(rows.get(3), R.id.games_act_price_text));
		assertEquals("Tiny Farm", text(rows.get(2), R.id.games_act_appTitle));
		assertEquals("0.99 EUR", text(rows.get(2), R.id.games_act_price_text));

		// List requests must carry the device's pid under the PID key.
		assertEquals(ApplicationParams.getPid(), available.createRequest().get(BaseServiceConnectedActivity.PID));

		GameInfo lostManor = BaseServiceConnectedActivity.getGames().get(3);
		// With the cache emptied, rebuilding the rows must fetch Lost Manor's icon again from the
		// server's image path before its row can show a drawable.
		ImageCache.clean();
		rows(available);
		waitFor("the icon", () -> ImageCache.get(lostManor.getIconUrl()) != null);
		assertNotNull(((ImageView) rows(available).get(3).findViewById(R.id.games_act_image)).getDrawable());
	}

	@Test
	public void theInstalledTabShowsOnlyInstalledAndUpdatableGames() {
		installPackage(MARBLE_RUN, "1.0");
		installPackage(WORD_HUNT, "0.9");
		InstalledGamesListActivity installed = tab(startApp(), R.string.installed_applications, InstalledGamesListActivity.class);
		List<View> rows = rows(installed);

		// Only the two installed packages appear, in the same order as on the available tab: one
		// current and one updatable.
		assertEquals(2, rows.size());
		assertEquals("Marble Run", text(rows.get(0), R.id.games_act_appTitle));
		assertEquals("Play", text(rows.get(0), R.id.games_act_price_text));
		assertEquals("Word Hunt", text(rows.get(1), R.id.games_act_appTitle));
		assertEquals("Update", text(rows.get(1), R.id.games_act_price_text));
		assertEquals(ApplicationParams.getPid(), installed.createRequest().get(BaseServiceConnectedActivity.PID));
	}
}
