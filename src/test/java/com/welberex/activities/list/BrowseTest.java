/*
 * Exercises the browse tab's category and sort dialogs against the local catalogue server, which
 * is started once for the class. Each test gets a freshly started app and browse tab. choose then
 * clicks a dialog button, picks an item and polls until the static list adapter holds the expected
 * number of games, and only then do the assertions read them.
 */
package com.welberex.activities.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.welberex.HostTest;
import com.welberex.R;
import com.welberex.core.entity.BaseGameInfo;
import com.welberex.entity.GameInfo;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class BrowseTest extends HostTest {

	private SearchGamesListActivity browse;

	@BeforeClass
	public static void serve() throws IOException {
		startServer();
	}

	@Before
	public void openBrowseTab() {
		browse = tab(startApp(), R.string.browse, SearchGamesListActivity.class);
	}

	/** Opens a choice dialog by its button, picks an item and waits for the list to fill. */
	private List<GameInfo> choose(int button, int item, int expected) {
		// A button of 0 skips the click, for a dialog that an earlier pick has already opened.
		if (button != 0) {
			browse.findViewById(button).performClick();
		}
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// The list fills from the server asynchronously, so the count is polled rather than read
		// at once.
		waitFor(expected + " games", () -> BaseGameListActivity.mAdapter.getCount() == expected);
		return BaseGameListActivity.mAdapter.getGames();
	}

	@Test
	public void aCategoryListsOnlyGamesWithOneOfItsTags() {
		List<GameInfo> games = choose(R.id.games_browse_category, 2, 12);

		for (GameInfo game : games) {
			// Category item 2 must keep only games sharing at least one tag with logic or puzzle;
			// disjoint is false exactly then.
			assertTrue(game.getName(), !Collections.disjoint(game.getTags(), List.of("logic", "puzzle")));
		}
		assertEquals("Logic and Puzzle", ((android.widget.TextView) browse.findViewById(R.id.games_spinner_category)).getText());
	}

	@Test
	public void freeAndPaidFilterByLicence() {
		for (GameInfo game : choose(R.id.games_browse_sort, 5, 20)) {
			assertEquals(BaseGameInfo.GameLicense.FREE, game.getLicense());
		}
		for (GameInfo game : choose(R.id.games_browse_sort, 6, 10)) {
			assertEquals(BaseGameInfo.GameLicense.PAID, game.getLicense());
		}
	}

	@Test
	public void userDefinedOpensItsOwnDialogAndFiltersByItsTag() {
		browse.findViewById(R.id.games_browse_sort).performClick();
		// Sort item 7 opens the user-defined dialog by itself, which is why choose gets 0 and only
		// picks inside it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(7);

		for (GameInfo game : choose(0, 2, 6)) {
			assertTrue(game.getName(), game.getTags().contains("popular_kids"));
		}
	}

	@Test
	public void justInPagesTheNewestGamesInOnScroll() {
		List<GameInfo> games = choose(R.id.games_browse_sort, 1, 25);
		// Newest first: no game may be created after the one above it.
		for (int i = 1; i < games.size(); i++) {
			assertTrue(games.get(i).getName(), !games.get(i).getCreated().after(games.get(i - 1).getCreated()));
		}

		((ListView) browse.findViewById(R.id.games_act_listView)).setSelection(15);

		// Selecting row 15 of the first 25 should load the next page, bringing the count to 30.
		// The distinct count then expects the list fetched earlier to be the adapter's live list,
		// grown by five games that repeat none of the first page.
		waitFor("the second page", () -> BaseGameListActivity.mAdapter.getCount() == 30);
		assertEquals(30, games.stream().map(GameInfo::getApkId).distinct().count());
	}
}
