/*
 * Each test builds its own GameRun on an in-memory record store, so no save is left over from
 * another test. Tests that need a save write it before toMenu, so the game reads it at start-up.
 * From the main menu (state 5), open turns the ring and enters an item, and back returns to it;
 * the asserts read engine fields directly or, for private ones, through GameRun.intField and
 * field.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The jobs of the main menu ring, each from a fresh start of GameMIDlet: start-up, rankings,
 * settings, help, about, quit and new start.
 */
public class MenuJobsTest {
	GameRun g;

	@After
	public void stop() throws Exception {
		// g is null only when a test has already ended the MIDlet itself, as the quit test does.
		if (g != null)
			g.quit();
	}

	/** Opens the ring item at cursor from the main menu, turning the ring with 6 or 4. */
	void open(int cursor) throws Exception {
		// The ring has 8 items, so it turns the shorter way: cursor 6 takes 2 presses of 4 (8 -
		// 6), and cursor 3 takes 3 presses of 6.
		int key = cursor <= 4 ? GameRun.RIGHT : GameRun.LEFT;
		int moves = cursor <= 4 ? cursor : 8 - cursor;
		for (int i = 0; i < moves; i++)
			g.press(key);
		// Checks that the ring stopped on the wanted item before 5 opens it.
		assertEquals(cursor, g.intField("menuCursor"));
		g.press(GameRun.FIRE);
	}

	void back(int page, int cursor) throws Exception {
		// Soft-left from a subpage goes back to ring page 0, with the cursor still on the item
		// that was opened.
		g.press(GameRun.SOFT_LEFT);
		assertEquals(0, g.intField("menuPage"));
		assertEquals(cursor, g.intField("menuCursor"));
	}

	@Test
	public void startUpAsksForSoundThenShowsTheTitleAndTheRing() throws Exception {
		g = new GameRun(true);
		g.waitState(17);
		// Soft-right at the sound prompt turns sound on at volume 2; toMenu presses soft-left
		// instead, so sound is off there.
		g.press(GameRun.SOFT_RIGHT);
		assertTrue(g.engine.soundOn);
		assertEquals(2, g.engine.volume);
		g.waitState(23);
		g.press(GameRun.FIRE);
		g.waitState(5);
		assertEquals(0, g.intField("menuPage"));
		assertEquals(0, g.intField("menuCursor"));
		g.press(GameRun.RIGHT);
		assertEquals(1, g.intField("menuCursor"));
		g.press(GameRun.LEFT);
		g.press(GameRun.LEFT);
		assertEquals(7, g.intField("menuCursor"));
	}

	@Test
	public void rankingsShowTheSavedTablesAndSwitchBetweenThem() throws Exception {
		g = new GameRun(true);
		int[] scores = { 3, 88, 1, 40, 0, 0, 4, 5300, 2, 2100, 0, 0 };
		// Both rows are the defaults, so only the 12 score ints differ from a fresh save.
		GameRun.writeSave(scores, new int[][] { g.engine.defaultSaveData[0], g.engine.defaultSaveData[1] });
		g.toMenu();
		assertArrayEquals(scores, g.engine.highScores);
		open(2);
		assertEquals(4, g.intField("menuPage"));
		assertEquals(0, g.engine.rankPage);
		g.press(GameRun.RIGHT);
		assertEquals(1, g.engine.rankPage);
		g.press(GameRun.LEFT);
		assertEquals(0, g.engine.rankPage);
		back(4, 2);
	}

	@Test
	public void settingsChangeTheVolumeAtOnceAndZeroTurnsSoundOff() throws Exception {
		g = new GameRun(true).toMenu();
		assertFalse(g.engine.soundOn);
		open(3);
		assertEquals(1, g.intField("menuPage"));
		g.press(GameRun.RIGHT);
		assertEquals(1, g.engine.volume);
		assertTrue(g.engine.soundOn);
		// Raising the volume from 0 turns sound on and loads track 4 at once.
		assertEquals("the menu track is loaded at once", 4, g.engine.currentTrack);
		g.press(GameRun.RIGHT);
		assertEquals(2, g.engine.volume);
		g.press(GameRun.RIGHT);
		// Volume wraps: 6 goes from 2 to 0, and 4 goes from 0 back to 2.
		assertEquals(0, g.engine.volume);
		assertFalse(g.engine.soundOn);
		assertNull("the music is stopped", g.field("musicPlayer"));
		g.press(GameRun.LEFT);
		assertEquals(2, g.engine.volume);
		back(1, 3);
	}

	@Test
	public void helpPagesTurnBothWaysAndWrap() throws Exception {
		g = new GameRun(true).toMenu();
		open(4);
		assertEquals(2, g.intField("menuPage"));
		assertEquals(0, g.engine.helpPage);
		g.press(GameRun.RIGHT);
		assertEquals(1, g.engine.helpPage);
		g.press(GameRun.LEFT);
		// The 4 help pages wrap: 4 from page 0 gives page 3, and 6 from page 3 gives page 0.
		g.press(GameRun.LEFT);
		assertEquals(3, g.engine.helpPage);
		g.press(GameRun.RIGHT);
		assertEquals(0, g.engine.helpPage);
		back(2, 4);
	}

	@Test
	public void aboutPageOnlyGoesBack() throws Exception {
		g = new GameRun(true).toMenu();
		open(5);
		assertEquals(3, g.intField("menuPage"));
		g.press(GameRun.FIRE);
		g.press(GameRun.RIGHT);
		assertEquals(3, g.intField("menuPage"));
		back(3, 5);
	}

	@Test
	public void quitAsksFirstAndYesEndsTheMidlet() throws Exception {
		g = new GameRun(true).toMenu();
		open(6);
		g.waitState(21);
		// 6 then 5 picks the second choice, which cancels and returns to the menu without a stop
		// request.
		g.press(GameRun.RIGHT);
		g.press(GameRun.FIRE);
		g.waitState(5);
		assertFalse(g.canvas.stopRequested);
		g.press(GameRun.FIRE);
		g.waitState(21);
		g.press(GameRun.FIRE);
		assertTrue(g.canvas.stopRequested);
		g.waitFor("GameMIDlet.quitApp to end the MIDlet", g.ended, 5000);
		// Cleared so that @After does not quit a MIDlet that has already ended.
		g = null;
	}

	@Test
	public void newStartAsksFirstAndYesRestoresTheDefaultProgress() throws Exception {
		g = new GameRun(true);
		// The rows are cloned so that the changes below leave defaultSaveData as it is.
		int[][] rows = { g.engine.defaultSaveData[0].clone(), g.engine.defaultSaveData[1].clone() };
		rows[0][1] = 900;
		rows[0][2] = 4;
		rows[0][6] = 1;
		rows[0][11] = 3;
		GameRun.writeSave(new int[12], rows);
		g.toMenu();
		open(7);
		g.waitState(19);
		g.press(GameRun.SOFT_LEFT);
		g.waitState(5);
		assertEquals(3, g.engine.saveData[0][11]);
		// Row 0 starts at int 12 of the record, after the high scores.
		assertEquals(3, GameRun.readSave()[12 + 11]);
		g.press(GameRun.FIRE);
		g.waitState(19);
		g.press(GameRun.FIRE);
		g.waitState(3);
		int[] defaults = { 600, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0 };
		assertArrayEquals(defaults, g.engine.saveData[0]);
		int[] saved = GameRun.readSave();
		// 216 bytes are 54 ints: 12 scores plus 2 rows of 21.
		assertEquals(216 / 4, saved.length);
		for (int i = 0; i < 21; i++)
			assertEquals(defaults[i], saved[12 + i]);
		// Points won after a reset are taken back by the next one.
		g.press(GameRun.FIRE);
		g.waitState(22);
		g.press(GameRun.FIRE);
		g.playUntil("points from a kill", () -> g.engine.saveData[0][1] > 0 && g.engine.messageId < 0, 120000);
		g.press(GameRun.SOFT_RIGHT);
		g.waitState(10);
		// From the first pause item, 8 (up) wraps the cursor to the last one, which leaves to the
		// menu.
		g.press(GameRun.UP);
		g.press(GameRun.FIRE);
		g.waitState(5);
		open(7);
		g.waitState(19);
		g.press(GameRun.FIRE);
		g.waitState(3);
		assertArrayEquals(defaults, g.engine.saveData[0]);
	}
}
