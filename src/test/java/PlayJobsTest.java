import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/**
 * The player's jobs played through the real MIDlet with phone keys (one fresh game per test):
 * what the screen number, the values the drawn text comes from and the save record show.
 */
public class PlayJobsTest {
	private static final int UP = GameRun.UP, DOWN = GameRun.DOWN, LEFT = GameRun.LEFT, RIGHT = GameRun.RIGHT,
			FIRE = GameRun.FIRE;
	/** The record's int offset of saveData[0]: it follows the 12 high-score ints. */
	private static final int ROW0 = 12;

	private GameRun g;

	@After
	public void quit() throws Exception {
		if (g != null)
			stopGame();
	}

	/** Stops this game and waits until its MIDlet has ended, so the next one starts clean. */
	private void stopGame() throws Exception {
		g.quit();
		g = null;
	}

	/** A fresh game at the main menu, sound off; rows (if any) are written as the save first. */
	private GameRun menu(int[][] rows) throws Exception {
		g = new GameRun(true);
		if (rows != null)
			GameRun.writeSave(new int[12], rows);
		return g.toMenu();
	}

	/** A default save row pair with row 0 changed at the given {index, value} pairs. */
	private static int[][] rows(int... pairs) {
		int[][] rows = { { 600, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0 },
				{ 500, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0 } };
		for (int i = 0; i < pairs.length; i += 2)
			rows[0][pairs[i]] = pairs[i + 1];
		return rows;
	}

	private void until(String what, GameRun.Check check) throws Exception {
		g.waitFor(what, check, 20000);
	}

	private void untilState(final int state) throws Exception {
		g.waitState(state);
	}

	/** From the main menu: 战役, select the stage with 8, start it, and leave the map view. */
	private void startStage(final int stage) throws Exception {
		g.press(FIRE);
		untilState(3);
		for (int i = 0; i < stage; i++)
			g.press(DOWN);
		until("stage " + stage + " selected", () -> g.engine.selectedStage == stage);
		g.press(FIRE);
		untilState(22);
		g.press(FIRE);
		untilState(8);
	}

	/** Closes the open message with 5 once it has been shown for more than 5 frames. */
	private void dismiss() throws Exception {
		Thread.sleep(400);
		g.hold(FIRE, 150);
		until("message closed", () -> g.engine.messageId < 0);
	}

	/** Closes stage 0's first tutorial hint (message 14), which stops play until 5 is pressed. */
	private void closeFirstHint() throws Exception {
		until("tutorial hint 14", () -> g.engine.messageId == 14);
		dismiss();
	}

	private void playUntilState(final int state, int millis) throws Exception {
		g.playUntil("state " + state, () -> g.engine.state == state, millis);
		untilState(state);
	}

	private void stepUntilMessage(final int message) throws Exception {
		g.press(FIRE);
		until("message " + message, () -> g.engine.messageId == message);
	}

	private int results(int i) {
		return g.engine.resultStats[i];
	}

	private Object field(String name) throws Exception {
		Field f = app.data.GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(g.engine);
	}

	/** Job 2: 战役 → stage select, a locked stage refused, stage 0 loaded and played into room 1. */
	@Test
	public void campaignStartsStageZeroAndWalksIntoTheNextRoom() throws Exception {
		menu(null);
		g.press(FIRE);
		untilState(3);
		g.press(DOWN);
		until("stage 1 selected", () -> g.engine.selectedStage == 1);
		g.press(FIRE);
		until("message 52", () -> g.engine.messageId == 52);
		assertEquals("a locked stage keeps stage select", 3, g.engine.state);
		dismiss();
		g.press(UP);
		until("stage 0 selected", () -> g.engine.selectedStage == 0);
		until("keys", () -> g.engine.repeatTimer == 0 && g.engine.screenFade == 0);
		g.canvas.keyPressed(FIRE); // held while the short loading screen shows
		until("loading", () -> g.engine.state == 12);
		g.canvas.keyReleased(FIRE);
		untilState(22);
		assertEquals(0, g.engine.stageIndex);
		assertEquals(0, g.engine.roomIndex);
		g.press(FIRE);
		untilState(8);
		assertEquals(40, g.engine.player.posX);
		assertEquals(80, g.engine.player.posY);
		until("tutorial hint 14", () -> g.engine.messageId == 14);
		g.playUntil("room 1", () -> g.engine.roomIndex == 1, 90000);
		assertEquals(8, g.engine.state);
	}

	/** Job 3: stage 0 played to its results, then the unlock chain 20, 21, 22 and stage select. */
	@Test
	public void stageResultsUnlockTheNextStageAndSurvival() throws Exception {
		menu(rows(2, 10)); // a level-10 player, nothing unlocked yet
		startStage(0);
		playUntilState(16, 300000);
		for (int i = 1; i <= 3; i++)
			assertTrue("result " + i + " is a percentage: " + results(i), results(i) >= 0 && results(i) <= 100);
		assertTrue("rank " + g.engine.rankIndex, g.engine.rankIndex >= 0 && g.engine.rankIndex <= 9);
		int score = g.intField("scoreValue");
		assertEquals(results(1) + results(2) + results(3), score);
		assertTrue("points earned", g.engine.saveData[0][1] > 0);
		assertEquals(0, g.engine.saveData[0][11]);

		g.press(FIRE); // the first press picks the chain's first message
		stepUntilMessage(20);
		assertEquals("开启战役 names the next battle", 1, g.intField("messageValue"));
		assertEquals(1, g.engine.saveData[0][11]);
		assertEquals("the unlock is saved", 1, GameRun.readSave()[ROW0 + 11]);
		// Read here, not on the results' first frames: a kill's points that land in the frame of the
		// stage-end save are in that record, and the next frame's score copy takes them out again.
		assertEquals("the results are saved", g.engine.saveData[0][1], GameRun.readSave()[ROW0 + 1]);
		dismiss();
		stepUntilMessage(21);
		assertEquals(1, g.engine.saveData[0][6]);
		assertEquals("survival unlock is saved", 1, GameRun.readSave()[ROW0 + 6]);
		dismiss();
		stepUntilMessage(22);
		dismiss();
		g.press(FIRE);
		untilState(3);
		assertEquals(1, g.engine.selectedStage);
		assertEquals("no stage is unlocked twice", 1, g.engine.saveData[0][11]);
		assertEquals("story score of stage 0", 0, g.engine.highScores[0]);
		assertEquals(score, g.engine.highScores[1]);
		assertEquals(score, GameRun.readSave()[1]);
	}

	/** Job 4: a strong player clears stage 6; its results lead to the victory text and the menu. */
	@Test
	public void lastStageEndsWithTheVictoryText() throws Exception {
		menu(rows(0, 7400, 2, 10, 3, 10, 4, 10, 5, 5, 6, 1, 11, 6));
		startStage(6);
		assertEquals(6, g.engine.stageIndex);
		assertEquals(7400, g.engine.player.maxHp);
		playUntilState(16, 400000);
		g.press(FIRE);
		stepUntilMessage(22);
		dismiss();
		g.press(FIRE); // the closing script (screen 12, three frames), then the victory text
		untilState(13);
		assertEquals("no stage past 6 is unlocked", 6, g.engine.saveData[0][11]);
		g.press(FIRE);
		until("closing frame", () -> g.engine.state == 14);
		untilState(5);
		assertEquals(0, g.intField("menuPage"));
		assertEquals(0, g.intField("menuCursor"));
	}

	/** Job 12: the pause list: settings page and back, resume, and leave to the menu with a save. */
	@Test
	public void pauseMenuResumesOpensSettingsAndSavesOnLeaving() throws Exception {
		menu(null);
		startStage(0);
		closeFirstHint();
		g.press(GameRun.SOFT_RIGHT);
		untilState(10);
		assertEquals(10, g.intField("menuCursor"));
		g.press(DOWN);
		until("cursor on 游戏设置", () -> g.intField("menuCursor") == 11);
		g.press(FIRE);
		untilState(5);
		assertEquals("settings page", 1, g.intField("menuPage"));
		g.press(GameRun.SOFT_LEFT);
		untilState(10);
		assertEquals(10, g.intField("menuCursor"));
		g.press(FIRE);
		untilState(8);
		// The record is changed behind the game's back; leaving through the menu must write it anew.
		GameRun.writeSave(new int[12], new int[2][21]);
		g.press(GameRun.SOFT_RIGHT);
		untilState(10);
		g.press(UP);
		until("cursor wraps to 返回菜单", () -> g.intField("menuCursor") == 13);
		g.press(FIRE);
		untilState(5);
		assertEquals(0, g.intField("menuPage"));
		int[] saved = GameRun.readSave();
		for (int j = 0; j < 21; j++)
			assertEquals("saved row 0 entry " + j, g.engine.saveData[0][j], saved[ROW0 + j]);
	}

	/** Job 13: the level-up screen: points short, a level bought, and the cap at level 10. */
	@Test
	public void upgradeBuysLevelsUntilTheCap() throws Exception {
		// A fresh save has 0 points: 经验值不足! and the level stays 1. Sound is on here to see
		// the music stop on the upgrade screen.
		g = new GameRun(true);
		g.waitState(17);
		g.press(GameRun.SOFT_RIGHT);
		g.waitState(23);
		g.press(FIRE);
		g.waitState(5);
		startStage(0);
		closeFirstHint();
		until("music", () -> field("musicPlayer") != null && ((Player) field("musicPlayer")).getState() == Player.STARTED);
		g.press(GameRun.UPGRADE);
		untilState(11);
		Thread.sleep(300);
		assertTrue("music paused", field("musicPlayer") == null
				|| ((Player) field("musicPlayer")).getState() != Player.STARTED);
		g.press(FIRE);
		until("result", () -> !g.engine.expReady);
		assertEquals("经验值不足!", 1, g.engine.resultCode);
		assertEquals(1, g.engine.saveData[0][2]);
		g.press(GameRun.SOFT_LEFT);
		untilState(8);
		stopGame();

		// Level 9 with 1600 points buys level 10 (cost 1600), and then the cap is reached.
		menu(rows(1, 1600, 2, 9));
		startStage(0);
		closeFirstHint();
		g.press(GameRun.UPGRADE);
		untilState(11);
		g.press(FIRE);
		until("result", () -> !g.engine.expReady);
		assertEquals("升级成功!", 0, g.engine.resultCode);
		assertEquals(10, g.engine.saveData[0][2]);
		assertEquals(0, g.engine.saveData[0][1]);
		assertEquals(7400, g.engine.player.maxHp);
		g.press(FIRE); // clears the dialog
		until("cleared", () -> g.engine.expReady);
		g.press(FIRE);
		until("result", () -> !g.engine.expReady);
		assertEquals("达到最高等级！", 2, g.engine.resultCode);
		assertEquals(10, g.engine.saveData[0][2]);
		g.press(GameRun.SOFT_LEFT);
		untilState(8);
	}

	/** Job 14: the stage map from play, scrolled both ways to its clamps, and back. */
	@Test
	public void stageMapScrollsWithinItsEdges() throws Exception {
		menu(null);
		startStage(0);
		closeFirstHint();
		g.press(GameRun.MAP);
		untilState(22);
		int width = g.engine.mapWidth / 10; // 1408 px at 1/10 scale
		assertEquals(140, width);
		int start = g.intField("mapScrollX");
		g.hold(RIGHT, 2000);
		int right = g.intField("mapScrollX");
		assertTrue("6 scrolls left: " + start + " -> " + right, right < start);
		assertEquals("clamped at the right edge", 128 - 16 - width, right);
		g.hold(LEFT, 2000);
		assertEquals("clamped at the left edge", 16, g.intField("mapScrollX"));
		g.press(FIRE);
		untilState(8);
	}

	/** Job 15: death shows game over; 是 continues at the last door with full hp, 否 leaves. */
	@Test
	public void gameOverContinuesThenLeaves() throws Exception {
		menu(null);
		startStage(0);
		die();
		assertTrue("game over is still in its first 30 frames", g.engine.ticks[0] < 25);
		g.hold(FIRE, 150); // within the first 30 frames: only the timer jumps
		until("timer jumped", () -> g.engine.ticks[0] >= 30);
		assertEquals(15, g.engine.state);
		int room = g.engine.continueRoom, x = g.engine.continueX, y = g.engine.continueY;
		g.press(FIRE);
		untilState(8);
		assertEquals(room, g.engine.roomIndex);
		assertEquals(x, g.engine.player.posX);
		assertEquals(y, g.engine.player.posY);
		assertEquals(g.engine.player.maxHp, g.engine.player.hp);
		die();
		until("the 是/否 choice", () -> g.engine.ticks[0] > 30);
		assertEquals(0, g.intField("confirmChoice"));
		g.press(RIGHT);
		until("否", () -> g.intField("confirmChoice") == 1);
		g.press(FIRE);
		untilState(5);
		assertEquals(0, g.intField("menuPage"));
	}

	/**
	 * Walks (with the harness's player) through the next door, then stands still among the
	 * enemies, closing messages, until game over shows.
	 */
	private void die() throws Exception {
		final int room = g.engine.roomIndex;
		g.playUntil("the next room", () -> g.engine.roomIndex != room, 90000);
		long end = System.currentTimeMillis() + 120000;
		while (g.engine.state != 15 || g.engine.screenFade != 0) {
			assertTrue("died in time (hp " + g.engine.player.hp + ")", System.currentTimeMillis() < end);
			if (g.engine.messageId >= 0 && g.engine.state == 8)
				dismiss();
			Thread.sleep(50);
		}
	}

	/** Job 16: hiding the canvas parks play on screen 7; 5 resumes it. */
	@Test
	public void interruptParksPlayUntilFive() throws Exception {
		menu(null);
		startStage(0);
		closeFirstHint();
		g.canvas.hideNotify();
		assertEquals(7, g.engine.state);
		g.canvas.hideNotify(); // a second hide keeps the state to return to
		assertEquals(8, g.engine.pauseReturnState);
		Thread.sleep(300);
		assertEquals(7, g.engine.state);
		g.press(FIRE);
		untilState(8);
	}
}
