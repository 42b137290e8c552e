import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import app.data.GameScreen;

/**
 * Survival (死斗) and the saved progress, played through the real MIDlet as a player would: keys go
 * in through the canvas, and the checks read the values the screens draw and the record the game
 * writes.
 */
public class SurvivalAndSaveTest {
	private GameRun game;

	@After
	public void stopGame() throws Exception {
		if (game != null) {
			game.quit();
			Thread.sleep(300);
		}
	}

	private static int[] row(int points, int level, int survival, int stage) {
		return new int[] { 600, points, level, 1, 1, 1, survival, 0, 0, 0, 0, stage, 0, 0, 0, 0, 1, 0, 0, 0, 0 };
	}

	private void waitForState(final int state) throws Exception {
		game.waitFor("state " + state, new GameRun.Check() {
			public boolean ok() {
				return game.engine.state == state;
			}
		}, 20000);
	}

	/** J2's checked mistake: on a fresh save 死斗 is refused with message 53 and the menu stays. */
	@Test
	public void survivalIsRefusedWhileLocked() throws Exception {
		game = new GameRun(true).toMenu();
		final GameScreen e = game.engine;
		assertEquals("a fresh save keeps survival locked", 0, e.saveData[0][6]);

		game.press(GameRun.RIGHT);
		assertEquals(1, game.intField("menuCursor"));
		game.press(GameRun.FIRE);
		game.waitFor("message 53", new GameRun.Check() {
			public boolean ok() {
				return e.messageId == 53;
			}
		}, 5000);
		Thread.sleep(400);
		assertEquals("still the main menu", 5, e.state);
		assertEquals(0, game.intField("menuPage"));
		assertEquals(1, game.intField("menuCursor"));

		game.press(GameRun.FIRE);
		game.waitFor("message closed", new GameRun.Check() {
			public boolean ok() {
				return e.messageId == -1;
			}
		}, 5000);
		assertEquals(5, e.state);
	}

	/**
	 * J2: an unlocked save plays a survival run from the menu through the first wave to death and
	 * the results; the score goes into the survival table, and points earned in the run are not
	 * kept.
	 */
	@Test
	public void survivalRunEndsInResultsRecordsTheScoreAndKeepsNoPoints() throws Exception {
		game = new GameRun(true);
		int points = 1234;
		// Survival table: {rank, score} pairs, best first; a run that kills anything lands second.
		GameRun.writeSave(new int[] { 0, 0, 0, 0, 0, 0, 3, 2500, 0, 4, 0, 0 },
				new int[][] { row(points, 1, 1, 0), row(0, 1, 1, 0) });
		game.toMenu();
		final GameScreen e = game.engine;
		assertEquals("the fixture unlocks survival", 1, e.saveData[0][6]);

		game.press(GameRun.RIGHT);
		game.press(GameRun.FIRE);
		game.waitState(4);
		game.press(GameRun.FIRE);
		waitForState(12);
		assertTrue("side " + e.spawnSide, e.spawnSide == 0 || e.spawnSide == 1);
		assertEquals(1, e.waveNumber);
		int[] kinds = new int[12];
		for (int i = 0; i < e.enemies.length; i++)
			kinds[e.enemies[i].kind]++;
		assertEquals(10, e.enemies.length);
		assertEquals(1, kinds[7]);
		assertEquals(7, kinds[11]);
		assertEquals(2, kinds[10]);

		game.waitState(9);
		assertEquals(1000, e.player.hp);
		// Fight until something dies, then stand still and let the wave finish the player.
		game.playUntil("a kill", new GameRun.Check() {
			public boolean ok() {
				return e.majorKills + e.minorKills > 0 || e.state != 9;
			}
		}, 60000);
		assertEquals("alive after the first kill", 9, e.state);
		assertTrue("kills pay points during the run: " + e.saveData[0][1], e.saveData[0][1] > points);
		game.waitState(16);

		assertEquals("survival results", 1, e.resultKind);
		int score = e.majorKills * 50 + e.minorKills * 10;
		assertArrayEquals(new int[] { e.majorKills, e.minorKills, score, 2, 2 }, e.resultStats);
		assertTrue(e.minorKills + e.majorKills > 0);
		assertEquals(score, e.scoreValue);
		assertTrue("score " + score, score <= 1100);
		assertEquals("六阶, the first rank", 0, e.rankIndex);
		assertEquals("points earned in survival are put back", points, e.saveData[0][1]);

		game.press(GameRun.FIRE);
		game.waitState(5);
		assertEquals(0, game.intField("menuPage"));
		assertEquals("cursor back on 死斗", 1, game.intField("menuCursor"));
		int[] table = { 3, 2500, 0, score, 0, 4 };
		for (int i = 0; i < 6; i++)
			assertEquals("highScores[" + (6 + i) + "]", table[i], e.highScores[6 + i]);
		int[] saved = GameRun.readSave();
		assertEquals(54, saved.length);
		for (int i = 0; i < 12; i++)
			assertEquals("saved score " + i, e.highScores[i], saved[i]);
		assertEquals("saved points", points, saved[12 + 1]);
		assertEquals(points, e.saveData[0][1]);
	}

	/** J2's HUD: the hp bar fills its red background from its left edge, 30 px left of the story HUD's. */
	@Test
	public void survivalHpBarFillsItsBackground() throws Exception {
		game = new GameRun(true);
		GameRun.writeSave(new int[12], new int[][] { row(0, 1, 1, 0), row(0, 1, 1, 0) });
		game.toMenu();
		game.press(GameRun.RIGHT);
		game.press(GameRun.FIRE);
		game.waitState(4);
		game.press(GameRun.FIRE);
		game.waitState(9);
		// Ends the loop so that the frame stays for one paint of our own; the MIDlet's end parks
		// play on the interrupt screen 7, and the paint is that of screen 9.
		game.quit();
		game.engine.state = 9;
		javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(128, 116);
		game.canvas.paint(screen.getGraphics());
		int[] bar = new int[60];
		screen.getRGB(bar, 0, 60, 30, 98, 60, 1);
		for (int x = 0; x < 60; x++)
			assertEquals("full hp at x " + (30 + x), 0xF7FC6F, bar[x] & 0xFFFFFF);
	}

	/**
	 * J15: with the emulator's file store, what 新的开始 writes is what the next start of the MIDlet
	 * loads.
	 */
	@Test
	public void progressInTheFileStoreSurvivesARestart() throws Exception {
		int[] scores = { 2, 90, 1, 80, 0, 70, 3, 2500, 1, 1500, 0, 800 };
		try {
			game = new GameRun(false);
			GameRun.deleteSave();
			GameRun.writeSave(scores, new int[][] { row(777, 3, 1, 4), row(55, 2, 1, 2) });
			game.toMenu();
			GameScreen e = game.engine;
			assertEquals(777, e.saveData[0][1]);

			// 新的开始 (cursor 7, one step back from 0), then 是.
			game.press(GameRun.LEFT);
			assertEquals(7, game.intField("menuCursor"));
			game.press(GameRun.FIRE);
			game.waitState(19);
			game.press(GameRun.FIRE);
			game.waitState(3);
			int[][] defaults = { e.defaultSaveData[0].clone(), e.defaultSaveData[1].clone() };
			game.quit();
			Thread.sleep(500);

			game = new GameRun(false);
			final GameScreen again = game.engine;
			// The frame that sets state 17 loads the save after it; ticks[0] moves on in the next frame.
			game.waitFor("the save loaded", new GameRun.Check() {
				int tick = -1;

				public boolean ok() {
					if (again.state == 17 && tick < 0)
						tick = again.ticks[0];
					return tick >= 0 && again.ticks[0] != tick;
				}
			}, 20000);
			assertArrayEquals("scores kept", scores, again.highScores);
			assertArrayEquals("row 0 reset", defaults[0], again.saveData[0]);
			assertArrayEquals("row 1 reset", defaults[1], again.saveData[1]);
			assertEquals(0, again.saveData[0][1]);
			assertEquals(1, again.saveData[0][2]);
			assertEquals("only 黄巾讨伐 open", 0, again.saveData[0][11]);
			assertEquals("死斗 locked again", 0, again.saveData[0][6]);
		} finally {
			GameRun.deleteSave();
		}
	}
}
