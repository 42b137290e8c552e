package app.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the player's jobs rest on: result ranks, the level-up price, the door check and the
 * save record. Each test builds its own GameScreen; one MIDlet is started first (and left on its
 * sound prompt, where it no longer touches the store) so that RecordStore works.
 */
public class GameRulesTest {
	private static Object run;
	private GameScreen g;

	@BeforeClass
	public static void startEmulator() throws Exception {
		java.lang.reflect.Constructor<?> c = Class.forName("GameRun").getDeclaredConstructor(boolean.class);
		c.setAccessible(true);
		run = c.newInstance(true);
		Field f = run.getClass().getDeclaredField("engine");
		f.setAccessible(true);
		GameScreen started = (GameScreen) f.get(run);
		for (int i = 0; i < 400 && started.state != 17; i++)
			Thread.sleep(25);
		assertEquals("start-up reached the sound prompt", 17, started.state);
	}

	@AfterClass
	public static void stopEmulator() throws Exception {
		deleteSave();
		call(run, "quit");
	}

	@Before
	public void newScreen() {
		g = new GameScreen(new QuietListener());
		g.player = new Actor();
	}

	// --- reflection helpers for private members ---

	private static Object call(Object target, String name, Object... args) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(target, args);
				}
		throw new NoSuchMethodException(name);
	}

	private int get(String field) throws Exception {
		Field f = GameScreen.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.getInt(g);
	}

	private static void deleteSave() {
		try {
			RecordStore.deleteRecordStore("save");
		} catch (Exception e) {
		}
	}

	// --- computeRank ---

	private void storyRank(int majors, int majorTotal, int minors, int minorTotal, int hp, int maxHp, int sum,
			int rank) {
		g.majorKills = majors;
		g.majorTotal = majorTotal;
		g.minorKills = minors;
		g.minorTotal = minorTotal;
		g.player.hp = hp;
		g.player.maxHp = maxHp;
		g.computeRank(0);
		assertEquals("sum", sum, g.scoreValue);
		assertEquals("rank for " + sum, rank, g.rankIndex);
	}

	/** Story results: the first rankLimits index whose value exceeds the sum of three percentages. */
	@Test
	public void storyRankIsTheFirstLimitAboveTheSumOfThePercentages() {
		storyRank(0, 0, 0, 0, 0, 1000, 0, 0); // a stage with no enemies of a class counts 0, no division
		storyRank(1, 2, 49, 100, 490, 1000, 148, 0);
		storyRank(1, 2, 50, 100, 490, 1000, 149, 1);
		storyRank(1, 2, 50, 100, 500, 1000, 150, 2);
		storyRank(2, 3, 1, 3, 840, 1000, 183, 3); // 66 + 33 + 84: each percentage is truncated
		storyRank(9, 10, 10, 10, 1990, 2000, 289, 8);
		storyRank(9, 10, 10, 10, 2000, 2000, 290, 9);
		storyRank(10, 10, 60, 60, 2000, 2000, 300, 9); // a perfect stage: 极品
	}

	private void survivalRank(int majors, int minors, int rank) {
		g.majorKills = majors;
		g.minorKills = minors;
		g.computeRank(1);
		int reward = majors * 50 + minors * 10;
		assertEquals(reward, g.player.reward);
		assertEquals(reward, g.scoreValue);
		assertEquals("rank for " + reward, rank, g.rankIndex);
	}

	/** Survival results: reward = 50 per general + 10 per soldier, ranked by bonusLimits (at most). */
	@Test
	public void survivalRankIsTheFirstLimitAtOrAboveTheReward() {
		survivalRank(0, 0, 0);
		survivalRank(2, 100, 0); // 1100
		survivalRank(2, 101, 1); // 1110
		survivalRank(10, 150, 1); // 2000
		survivalRank(100, 200, 4); // 7000
		survivalRank(100, 201, 5); // 7010
		survivalRank(200, 0, 5); // 10000, past every limit: 一阶
	}

	// --- level-up on screen 11 ---

	private void confirm() throws Exception {
		call(g, "handleUpgradeKey", 4);
	}

	/** A level-up pays levelTable[level][3] and raises the level; the next confirm only clears. */
	@Test
	public void levelUpPaysThePriceOfTheCurrentLevel() throws Exception {
		g.saveData[0][1] = 2000;
		g.saveData[0][2] = 1;
		confirm();
		assertEquals(0, g.resultCode);
		assertEquals(2000 - 400, g.saveData[0][1]);
		assertEquals(2, g.saveData[0][2]);
		assertEquals("level 2 stats", 1500, g.player.maxHp);
		assertEquals(300, g.player.attack);
		assertEquals(5, g.player.critChance);

		confirm(); // clears "升级成功!" and buys nothing
		assertEquals(1600, g.saveData[0][1]);
		assertEquals(2, g.saveData[0][2]);

		confirm();
		assertEquals(1600 - 550, g.saveData[0][1]);
		assertEquals(3, g.saveData[0][2]);

		g.expReady = true;
		g.saveData[0][1] = 700; // exactly the price of level 4
		confirm();
		assertEquals(0, g.resultCode);
		assertEquals(0, g.saveData[0][1]);
		assertEquals(4, g.saveData[0][2]);
	}

	/** "经验值不足!" when points are short of the price, "达到最高等级！" at level 10; nothing is paid. */
	@Test
	public void levelUpIsRefusedWhenPointsAreShortOrAtTheTop() throws Exception {
		g.saveData[0][1] = 849;
		g.saveData[0][2] = 4;
		confirm();
		assertEquals(1, g.resultCode);
		assertEquals(849, g.saveData[0][1]);
		assertEquals(4, g.saveData[0][2]);

		g.expReady = true;
		g.saveData[0][1] = 5000;
		g.saveData[0][2] = 10;
		confirm();
		assertEquals(2, g.resultCode);
		assertEquals(5000, g.saveData[0][1]);
		assertEquals(10, g.saveData[0][2]);
	}

	// --- doors ---

	/**
	 * Checks door d of stage 0 room r for a player 10 px and 11 px inside its outer edge: the
	 * first is taken, records the continue point 11 px inside, moves the player by move px
	 * through the door and slides back over 16 steps so the slide starts on the old spot.
	 */
	private void door(int room, int d, int dx, int dy, int move, int pendX, int pendY) throws Exception {
		short[] z = g.doorZones[0][room][d];
		int side = z[2];
		int cx = (z[3] + z[5]) / 2, cy = (z[4] + z[6]) / 2;
		int x = side == 0 ? z[3] + 10 : side == 2 ? z[5] - 10 : cx;
		int y = side == 1 ? z[4] + 10 : side == 3 ? z[6] - 10 : cy;
		g.roomIndex = room;
		g.continueRoom = -1;

		g.player.posX = x - dx;
		g.player.posY = y - dy;
		assertFalse("side " + side + ": 11 px inside", (Boolean) call(g, "checkDoorZone", 0, room, d, x - dx, y - dy));
		assertEquals(x - dx, g.player.posX);
		assertEquals(y - dy, g.player.posY);
		assertEquals(-1, g.continueRoom);

		g.player.posX = x;
		g.player.posY = y;
		assertTrue("side " + side + ": 10 px inside", (Boolean) call(g, "checkDoorZone", 0, room, d, x, y));
		assertEquals(room, g.continueRoom);
		assertEquals(pendX == 0 ? x : pendX, g.continueX);
		assertEquals(pendY == 0 ? y : pendY, g.continueY);
		assertEquals(x + dx * move, g.player.posX);
		assertEquals(y + dy * move, g.player.posY);
		assertEquals("slide starts on the old spot", x, g.player.posX + 16 * get("transitStepX"));
		assertEquals(y, g.player.posY + 16 * get("transitStepY"));
	}

	@Test
	public void doorIsTakenWithinTenPixelsOfItsOuterEdge() throws Exception {
		door(1, 0, -1, 0, 64, 176 + 11, 0); // side 0, left edge x 176
		door(2, 0, 0, -1, 64, 0, 160 + 11); // side 1, top edge y 160
		door(0, 0, 1, 0, 64, 176 - 11, 0); // side 2, right edge x 176
		door(1, 1, 0, 1, 80, 0, 160 - 11); // side 3, bottom edge y 160: 64 + 16
		g.player.posX = 100; // outside every door of room 0
		g.player.posY = 88;
		g.roomIndex = 0;
		assertFalse((Boolean) call(g, "checkDoorZone", 0, 0, 0, 100, 88));
	}

	/** Every door of every story stage puts its user inside the target room and clear of its doors. */
	@Test
	public void everyDoorLeadsIntoTheWalkAreaOfItsTargetRoom() throws Exception {
		int doors = 0;
		for (int s = 0; s < g.doorZones.length; s++)
			for (int r = 0; r < g.doorZones[s].length; r++)
				for (int d = 0; d < g.doorZones[s][r].length; d++) {
					short[] z = g.doorZones[s][r][d];
					int x = z[2] == 0 ? z[3] : z[2] == 2 ? z[5] : (z[3] + z[5]) / 2;
					int y = z[2] == 1 ? z[4] : z[2] == 3 ? z[6] : (z[4] + z[6]) / 2;
					g.roomIndex = r;
					g.player.posX = x;
					g.player.posY = y;
					String at = "stage " + s + " room " + r + " door " + d;
					assertTrue(at, (Boolean) call(g, "checkDoorZone", s, r, d, x, y));
					int px = g.player.posX, py = g.player.posY;
					short[] walk = GameData.areaBounds[s][z[7]];
					assertTrue(at + " lands at " + px + "," + py,
							px >= walk[5] && px <= walk[7] && py >= walk[6] && py <= walk[8]);
					for (short[] back : g.doorZones[s][z[7]])
						assertFalse(at + " lands in a door", px >= back[3] && px <= back[5] && py >= back[4] && py <= back[6]);
					doors++;
				}
		assertEquals(70, doors);
	}

	// --- the save record ---

	private static int[] record() throws Exception {
		RecordStore store = RecordStore.openRecordStore("save", true);
		byte[] bytes = store.getRecord(1);
		store.closeRecordStore();
		assertEquals("record size", 216, bytes.length);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		int[] ints = new int[54];
		for (int i = 0; i < ints.length; i++)
			ints[i] = in.readInt();
		return ints;
	}

	/** Record 1 holds 12 score ints, then row 0 and row 1 of 21 ints; it loads back into a new game. */
	@Test
	public void saveRecordIsScoresThenTwoRowsAndLoadsBack() throws Exception {
		deleteSave();
		call(g, "createSaveIfMissing");
		int[] fresh = record();
		assertEquals("a new record holds the starting points of row 0", 600, fresh[12]);

		for (int i = 0; i < 12; i++)
			g.highScores[i] = 100 + i;
		for (int r = 0; r < 2; r++)
			for (int j = 0; j < 21; j++)
				g.saveData[r][j] = 1000 * (r + 1) + j;
		call(g, "saveDataWrite");
		int[] ints = record();
		for (int i = 0; i < 12; i++)
			assertEquals("score " + i, 100 + i, ints[i]);
		for (int r = 0; r < 2; r++)
			for (int j = 0; j < 21; j++)
				assertEquals("row " + r + " entry " + j, 1000 * (r + 1) + j, ints[12 + 21 * r + j]);

		GameScreen next = new GameScreen(new QuietListener());
		call(next, "loadSaveData");
		assertArrayEquals(g.highScores, next.highScores);
		assertArrayEquals(g.saveData[0], next.saveData[0]);
		assertArrayEquals(g.saveData[1], next.saveData[1]);
	}

	/** The 1-byte record that createSaveIfMissing adds first loads nothing: the defaults stay. */
	@Test
	public void aShortRecordLeavesTheDefaults() throws Exception {
		deleteSave();
		RecordStore store = RecordStore.openRecordStore("save", true);
		store.addRecord(new byte[] { 0 }, 0, 1);
		store.closeRecordStore();
		int[] scores = g.highScores.clone();
		int[][] rows = { g.saveData[0].clone(), g.saveData[1].clone() };
		call(g, "loadSaveData");
		assertArrayEquals(scores, g.highScores);
		assertArrayEquals(rows[0], g.saveData[0]);
		assertArrayEquals(rows[1], g.saveData[1]);
		assertEquals(1, g.saveData[0][2]);
		assertEquals(0, g.saveData[0][6]);
	}

	// --- enemy shots ---

	/** A kind-4 boss that reaches image 34 in attack 10 fires one shot, not one per branch. */
	@Test
	public void aKindFourBossFiresOneShotPerAttack() throws Exception {
		Actor boss = new Actor();
		boss.setup(4, 10, -1, 200, 80);
		boss.animations = boss.animations.clone();
		boss.animations[10] = boss.animations[11]; // {33, 34}
		boss.frame = 1;
		g.enemies = new Actor[] { boss };
		call(g, "fireProjectile", boss, 0);
		assertEquals(1, call(g, "countProjectiles"));
	}

	// --- data files ---

	/** 0.data, 1.data and a 2.data page read whole from a stream that hands them over in pieces. */
	@Test
	public void dataFilesReadWholeFromAStreamThatGivesThemInPieces() throws Exception {
		ClassLoader pieces = new java.net.URLClassLoader(new java.net.URL[] {
				GameScreen.class.getProtectionDomain().getCodeSource().getLocation() }, GameScreen.class.getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.startsWith("app.data."))
					return super.loadClass(name, resolve);
				synchronized (getClassLoadingLock(name)) {
					Class<?> c = findLoadedClass(name);
					return c != null ? c : findClass(name);
				}
			}

			public java.io.InputStream getResourceAsStream(String name) {
				return new java.io.FilterInputStream(super.getResourceAsStream(name)) {
					public int read(byte[] b, int off, int len) throws java.io.IOException {
						return super.read(b, off, Math.min(len, 500));
					}
				};
			}
		};
		Class<?> host = pieces.loadClass("app.data.GameListener");
		Object other = pieces.loadClass("app.data.GameScreen").getConstructor(host).newInstance(java.lang.reflect.Proxy
				.newProxyInstance(pieces, new Class<?>[] { host }, (p, m, a) -> m.getReturnType() == boolean.class ? false : null));
		call(g, "loadStageData", 4, 0);
		call(other, "loadStageData", 4, 0);
		for (String name : new String[] { "spriteFrames", "frameParts", "mapLayers" }) {
			Field f = GameScreen.class.getDeclaredField(name);
			f.setAccessible(true);
			Field o = other.getClass().getDeclaredField(name);
			o.setAccessible(true);
			assertArrayEquals(name, (Object[]) f.get(g), (Object[]) o.get(other));
		}
		assertArrayEquals((Object[]) GameData.imageBoxes,
				(Object[]) pieces.loadClass("app.data.GameData").getField("imageBoxes").get(null));
	}

	/** A host that draws nothing. */
	static class QuietListener implements GameListener {
		public void drawLoading(int frame) {}
		public void drawProgress(int total) {}
		public void drawLevelSelect(int level) {}
		public void drawSurvivalIntro(int selection) {}
		public void drawMenuScreen(int page, int cursor) {}
		public void drawReturnHint(int frame) {}
		public void drawGame(int[][] drawList) {}
		public void drawSurvivalGame(int[][] drawList) {}
		public void drawPauseMenu(int item) {}
		public void drawUpgrade(int selectedItem, int totalExp) {}
		public void drawLoadingProgress(int total) {}
		public void drawVictoryText() {}
		public void drawTransitionFrame() {}
		public void drawGameOver(int selection) {}
		public void drawResults(int mode, int rank) {}
		public void drawSoundPrompt(int selection) {}
		public void drawClearArchivePrompt(int selection) {}
		public void drawQuitPrompt(int selection) {}
		public void drawMap(int mapIndex, int room) {}
		public void drawSplash() {}
		public void updateTransition() {}
		public void drawMessage(int index, int value) {}
		public void stop() {}
		public void collectGarbage() {}
		public boolean isImageNull(int index) { return false; }
		public void loadImages(int index) {}
		public void drawTiledBackground(int index, int sourceType) {}
		public void unloadImage(int index) {}
		public void unloadTransient() {}
		public void unloadImages() {}
		public void setTimers(int[] timers) {}
	}
}
