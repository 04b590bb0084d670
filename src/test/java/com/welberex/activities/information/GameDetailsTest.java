/*
 * Opens detail screens from the available tab against the stub server, which is started once for
 * the whole class. Marble Run is marked installed at 1.0 before each test. Rows 0, 1 and 2 open
 * the installed, bought and plain info screens. The bought Word Hunt screen is then checked for
 * its text, its indicators, its screenshot gallery, the screenshot viewer and the share intent.
 */
package com.welberex.activities.information;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Gallery;
import android.widget.LinearLayout;

import com.welberex.HostTest;
import com.welberex.R;
import com.welberex.activities.BaseActivity;
import com.welberex.activities.list.GamesListActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

public class GameDetailsTest extends HostTest {

	private GamesListActivity available;

	@BeforeClass
	public static void serve() throws IOException {
		startServer();
	}

	@Before
	public void openAvailableTab() {
		installPackage("org.example.games.marble_run", "1.0");
		available = tab(startApp(), R.string.available, GamesListActivity.class);
	}

	@Test
	public void aRowOpensTheScreenOfItsStatusWithTheGame() {
		open(available, 0, InstalledGameInfoActivity.class);
		open(available, 2, GameInfoActivity.class);
		BoughtGameInfoActivity wordHunt = open(available, 1, BoughtGameInfoActivity.class);

		assertEquals("Word Hunt", text(wordHunt.getWindow().getDecorView(), R.id.gameTitle));
		assertTrue(text(wordHunt.getWindow().getDecorView(), R.id.info).startsWith("Find the hidden words."));
		// For Word Hunt, both the indicator row and the screenshot gallery hold 3 entries.
		assertEquals(3, ((LinearLayout) wordHunt.findViewById(R.id.checkBolls)).getChildCount());
		assertEquals(3, ((Gallery) wordHunt.findViewById(R.id.screens)).getAdapter().getCount());
		wordHunt.findViewById(R.id.back_btn).performClick();
		assertTrue(wordHunt.isFinishing());
	}

	@Test
	public void aScreenshotOpensTheViewerAtIt() {
		Gallery screens = (Gallery) open(available, 1, BoughtGameInfoActivity.class).findViewById(R.id.screens);

		// performItemClick needs a view, so the adapter builds one for position 1. Both the
		// position and the id passed are 1.
		screens.performItemClick(screens.getAdapter().getView(1, null, screens), 1, 1);

		Intent viewer = nextStarted();
		ScreenViewerActivity screen = show(ScreenViewerActivity.class, viewer);
		Gallery shown = (Gallery) screen.findViewById(R.id.screens);
		assertEquals(1, shown.getSelectedItemPosition());
		assertEquals(3, shown.getAdapter().getCount());

		// The viewer's error dialog is raised by hand. Its retry button starts the viewer again,
		// and the new viewer, built only from the started intent, must open at the same screenshot
		// with all three images.
		screen.showDialog(BaseActivity.SERVER_CONNECTION_ERROR_DIALOG_ID);
		ShadowDialog.getLatestDialog().findViewById(R.id.err_pos).performClick();
		Gallery again = (Gallery) show(ScreenViewerActivity.class, nextStarted()).findViewById(R.id.screens);
		assertEquals(1, again.getSelectedItemPosition());
		assertEquals(3, again.getAdapter().getCount());
	}

	@Test
	public void shareOffersTheGamesShareText() {
		open(available, 1, BoughtGameInfoActivity.class).findViewById(R.id.shareBtn).performClick();

		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The send intent travels inside the chooser as EXTRA_INTENT. Its text joins the game's
		// name and its link.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Play Word Hunt: http://localhost/word_hunt", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
