/*
 * Buys the paid Tiny Farm through its info screen and the Fortumo payment screen, with each game's
 * billing answer set in advance through Fortumo.setPaymentStatus. Answer 0 ends in the cancelled
 * toast with nothing pending. Answer 2 ends in the success toast and puts the game in the static
 * set of processed games; a pause and resume of the list screen then polls that set until each
 * game is billed and removed. Because the set and the games list are static, @Before empties the
 * set and resets both answers to 0.
 */
package com.welberex.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.fortumo.android.Fortumo;
import com.welberex.HostTest;
import com.welberex.R;
import com.welberex.activities.BaseServiceConnectedActivity;
import com.welberex.activities.MainTabActivity;
import com.welberex.activities.information.BoughtGameInfoActivity;
import com.welberex.activities.information.GameInfoActivity;
import com.welberex.activities.list.GamesListActivity;
import com.welberex.core.entity.BaseGameInfo;
import com.welberex.entity.GameInfo;
import com.welberex.utils.ApplicationParams;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Set;

public class BuyingTest extends HostTest {

	/**
	 * Positions in the games list, which follows catalogue order.
	 */
	private static final int TINY_FARM = 2;
	private static final int SUDOKU_DAILY = 5;

	@BeforeClass
	public static void serve() throws IOException {
		startServer();
	}

	@Before
	public void nothingIsPaid() {
		BaseServiceConnectedActivity.getProcessedGames().clear();
		ApplicationParams.init(app);
		billing(0);
		billing("sudoku_daily", 0);
	}

	/** Sets what the billing service answers for the paid game, as only a test may. */
	private static void billing(int status) {
		billing("tiny_farm", status);
	}

	private static void billing(String game, int status) {
		// A throwaway game only yields the product name the app uses with Fortumo, so the answer
		// is keyed the way the app will look it up.
		GameInfo paid = new GameInfo();
		paid.setApkId("org.example.games." + game);
		Fortumo.setPaymentStatus(paid.getProductNameForFortumo(), status, "0.99", "EUR");
	}

	/** Opens the paid game's screen from the available tab and presses buy, the billing answering the status. */
	private ActivityController<GamesListActivity> buyTinyFarm(int billingStatus) {
		MainTabActivity main = startApp();
		// Waits for the startup status checks to finish before setting the answer meant for the
		// purchase.
		waitFor("the payment statuses", () -> BaseServiceConnectedActivity.getGames().stream()
				.noneMatch(game -> game.getStatus() == BaseGameInfo.GameStatus.LOADING));
		billing(billingStatus);
		// A separate controller for the available screen lets tests pause and resume it later to
		// trigger the polling.
		ActivityController<GamesListActivity> available = Robolectric
				.buildActivity(GamesListActivity.class, tabIntent(main, R.string.available)).setup();
		GameInfoActivity info = open(available.get(), TINY_FARM, GameInfoActivity.class);
		// The info screen must show the price before buy is pressed. The click must start
		// FortumoPaymentActivity, which is then shown with that intent.
		assertEquals("0.99 EUR", text(info.getWindow().getDecorView(), R.id.costView));
		info.findViewById(R.id.buyBtn).performClick();
		Intent payment = nextStarted();
		assertEquals(FortumoPaymentActivity.class.getName(), payment.getComponent().getClassName());
		show(FortumoPaymentActivity.class, payment);
		return available;
	}

	private ActivityController<GamesListActivity> buyAndBill() {
		ActivityController<GamesListActivity> available = buyTinyFarm(2);
		// The success toast is the paymentSucceded text followed by the price and the game name.
		waitForToast(app.getString(R.string.paymentSucceded) + " 0.99 EUR for Tiny Farm");
		return available;
	}

	private static void waitForToast(String text) {
		waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static GameInfo tinyFarm() {
		return BaseServiceConnectedActivity.getGames().get(TINY_FARM);
	}

	@Test
	public void anUnpaidPaymentIsCancelled() {
		buyTinyFarm(0);

		waitForToast(app.getString(R.string.paymentCanceled));
		assertTrue(BaseServiceConnectedActivity.getProcessedGames().isEmpty());
	}

	@Test
	public void aBilledPaymentIsPolledUntilTheGameIsBilled() {
		ActivityController<GamesListActivity> available = buyAndBill();
		Set<GameInfo> processed = BaseServiceConnectedActivity.getProcessedGames();
		assertTrue(processed.contains(tinyFarm()));

		available.pause().resume();

		// The poll drops a game from the set once it has marked it billed.
		waitFor("the status polling", processed::isEmpty);
		// Once billed, the row's button reads the update text and the row opens the bought-game
		// screen.
		assertEquals(app.getString(R.string.update), text(row(available.get(), TINY_FARM), R.id.games_act_price_text));
		open(available.get(), TINY_FARM, BoughtGameInfoActivity.class);
	}

	@Test
	public void everyPendingPaymentIsPolledWhenOneIsBilled() {
		ActivityController<GamesListActivity> available = buyAndBill();
		Set<GameInfo> processed = BaseServiceConnectedActivity.getProcessedGames();
		GameInfo sudokuDaily = BaseServiceConnectedActivity.getGames().get(SUDOKU_DAILY);
		// Sudoku Daily is added to the pending set by hand with answer 2, so a single resume has
		// to poll both games.
		processed.add(sudokuDaily);
		billing("sudoku_daily", 2);

		available.pause().resume();

		waitFor("the status polling", processed::isEmpty);
		assertEquals(BaseGameInfo.GameStatus.BILLED, sudokuDaily.getStatus());
		assertEquals(BaseGameInfo.GameStatus.BILLED, tinyFarm().getStatus());
	}

	@Test
	public void pendingPaymentsAreKeptOverARestart() {
		ActivityController<GamesListActivity> available = buyAndBill();
		available.pause();
		Set<GameInfo> processed = BaseServiceConnectedActivity.getProcessedGames();
		// The set is emptied by hand, so finding Tiny Farm in it after startApp shows that the
		// restart refilled it.
		processed.clear();
		billing(1);

		startApp();

		assertTrue(processed.contains(tinyFarm()));
	}
}
