/*
 * Drives the app instead of checking it. It starts the stub catalogue server, marks two games as
 * installed at set versions and launches the app through HostTest. It then builds each of the
 * three tab screens in turn and prints every row's title, price and short description. No
 * assertion is made, so the run passes whenever the screens build.
 */
package com.welberex;

import android.view.View;
import android.widget.ListView;

import com.welberex.activities.MainTabActivity;
import com.welberex.activities.list.BaseGameListActivity;
import com.welberex.activities.list.GamesListActivity;
import com.welberex.activities.list.InstalledGamesListActivity;
import com.welberex.activities.list.SearchGamesListActivity;

import org.junit.Test;

import java.util.List;

/**
 * Starts the app against the catalogue replacement, as the host would, and prints what each tab
 * shows. Run it with: mvn -q test -Dtest=RunApp
 */
public class RunApp extends HostTest {

	@Test
	public void run() throws Exception {
		startServer();
		installPackage("org.example.games.marble_run", "1.0");
		installPackage("org.example.games.word_hunt", "0.9");
		MainTabActivity main = startApp();
		// Labels and screen classes are paired by index, so both arrays must keep the same order.
		int[] labels = { R.string.available, R.string.installed_applications, R.string.browse };
		List<Class<? extends BaseGameListActivity>> screens = List.of(GamesListActivity.class,
				InstalledGamesListActivity.class, SearchGamesListActivity.class);
		for (int i = 0; i < labels.length; i++) {
			BaseGameListActivity screen = tab(main, labels[i], screens.get(i));
			// The row count is read right after the tab is built, with no waiting, so only the
			// rows present at that moment are printed.
			int count = ((ListView) screen.findViewById(R.id.games_act_listView)).getAdapter().getCount();
			System.out.println("== Tab: " + app.getString(labels[i]) + " (" + count + " games)");
			for (int position = 0; position < count; position++) {
				View view = row(screen, position);
				System.out.printf("  %-16s | %-10s | %s%n", text(view, R.id.games_act_appTitle),
						text(view, R.id.games_act_price_text), text(view, R.id.games_act_appShDsc));
			}
		}
	}
}
