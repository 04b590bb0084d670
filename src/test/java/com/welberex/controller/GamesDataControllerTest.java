/*
 * Runs catalogue XML from strings through GamesDataController.onProcessInputStream and checks the
 * GameInfo list it builds. The fixture covers a fully filled paid game and a sparse free one. The
 * other tests edit that text to cover empty elements and a date that does not parse.
 */
package com.welberex.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welberex.core.entity.BaseGameInfo;
import com.welberex.core.exceptions.GameManagerException;
import com.welberex.entity.GameInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GamesDataControllerTest {

	/**
	 * The paid game pads its name with spaces and writes its license in lower case. The free one
	 * writes it in upper case and has no price. Newlines between the screenshot elements check
	 * that whitespace text is not taken for a screenshot.
	 */
	private static final String CATALOGUE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><games>"
			+ "<game><apkid>com.example.paid</apkid><version>2.1</version><name> Paid game </name>"
			+ "<license>paid</license><price>1.99</price><currency>EUR</currency><url>http://h/apk/paid</url>"
			+ "<icon>http://h/img/p.png</icon><tags>arcade,hot</tags><created>2011-05-03</created>"
			+ "<shdsc>short</shdsc><dsc>long</dsc><sharetext>try it</sharetext>"
			+ "<screenshots>\n<screenshot>http://h/img/1.png</screenshot>\n<screenshot>http://h/img/2.png</screenshot>\n</screenshots></game>"
			+ "<game><apkid>com.example.free</apkid><version>1</version><name>Free game</name><license>FREE</license>"
			+ "<tags>casual</tags><created>2012-01-01</created><screenshots>\n<screenshot>http://h/img/3.png</screenshot>\n</screenshots></game></games>";

	/**
	 * A new controller on the Robolectric application parses each string.
	 */
	private List<GameInfo> parse(String xml) throws GameManagerException {
		return new GamesDataController(RuntimeEnvironment.getApplication())
				.onProcessInputStream(new ByteArrayInputStream(xml.getBytes()));
	}

	@Test
	public void parsesTheCatalogueIntoGames() throws Exception {
		List<GameInfo> games = parse(CATALOGUE);

		assertEquals(2, games.size());
		GameInfo paid = games.get(0);
		assertEquals("com.example.paid", paid.getApkId());
		// The name comes back trimmed, and price and currency are joined as "1.99 EUR".
		assertEquals("Paid game", paid.getName());
		assertEquals(BaseGameInfo.GameLicense.PAID, paid.getLicense());
		assertEquals("1.99 EUR", paid.getPrice().toString());
		assertEquals(Arrays.asList("arcade", "hot"), paid.getTags());
		assertEquals(Arrays.asList("http://h/img/1.png", "http://h/img/2.png"), paid.getScreenshots());
		assertEquals("try it", paid.getShareText());
		GameInfo free = games.get(1);
		assertEquals(BaseGameInfo.GameLicense.FREE, free.getLicense());
		// A game without a price element gets a null price, not zero.
		assertNull(free.getPrice());
		assertEquals(1, free.getScreenshots().size());
	}

	@Test
	public void emptyElementsLeaveEveryGameWhole() throws Exception {
		// The paid game loses its created date and, because replaceFirst with a lazy match takes
		// only the first block, its screenshots; the free game's single screenshot stays.
		List<GameInfo> games = parse(CATALOGUE.replace("<created>2011-05-03</created>", "<created></created>")
				.replaceFirst("(?s)<screenshots>.*?</screenshots>", "<screenshots/>"));

		assertEquals(2, games.size());
		assertEquals("com.example.paid", games.get(0).getApkId());
		// An empty screenshots element yields an empty list, and neither game is dropped.
		assertTrue(games.get(0).getScreenshots().isEmpty());
		assertEquals("com.example.free", games.get(1).getApkId());
		assertEquals(Arrays.asList("http://h/img/3.png"), games.get(1).getScreenshots());
	}

	@Test(expected = GameManagerException.class)
	public void aBadDateFailsTheWholeList() throws Exception {
		// One unparsable date makes the whole parse throw, rather than skipping just that game.
		parse(CATALOGUE.replace("2012-01-01", "yesterday"));
	}
}
