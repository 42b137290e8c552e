import app.data.GameScreen;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

/**
 * Starts GameMIDlet in MicroEmulator without a display and plays it through its canvas with the
 * handset's key codes, as a player would.
 */
public class GameRun {
	static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', MAP = '1', CHARGE = '3',
			UPGRADE = '7', MUSOU = '9', SOFT_RIGHT = -22, SOFT_LEFT = -21;
	GameCanvas canvas;
	GameScreen engine;

	/** A fresh game; memory is the emulator's RecordStore kept in memory (else in files). */
	GameRun(boolean memory) throws Exception {
		GameMIDlet.instance = null;
		org.microemu.app.Headless.main(new String[] { "--rms", memory ? "memory" : "file",
				"--appclassloader", "system", "GameMIDlet" });
		for (int i = 0; i < 100 && (GameMIDlet.instance == null || GameMIDlet.instance.canvas == null); i++)
			Thread.sleep(50);
		canvas = GameMIDlet.instance.canvas;
		engine = canvas.engine;
	}

	static void deleteSave() {
		try {
			RecordStore.deleteRecordStore("save");
		} catch (Exception e) {
		}
	}

	/** Writes record 1 of "save" in the game's layout: 12 score ints, then 2 rows of 21 ints. */
	static void writeSave(int[] scores, int[][] rows) throws Exception {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		for (int i = 0; i < 12; i++)
			out.writeInt(scores[i]);
		for (int i = 0; i < 2; i++)
			for (int j = 0; j < 21; j++)
				out.writeInt(rows[i][j]);
		RecordStore store = RecordStore.openRecordStore("save", true);
		byte[] record = bytes.toByteArray();
		if (store.getNumRecords() == 0)
			store.addRecord(record, 0, record.length);
		else
			store.setRecord(1, record, 0, record.length);
		store.closeRecordStore();
	}

	/** Record 1 of "save" as ints. */
	static int[] readSave() throws Exception {
		RecordStore store = RecordStore.openRecordStore("save", true);
		java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
		int[] ints = new int[store.getRecordSize(1) / 4];
		for (int i = 0; i < ints.length; i++)
			ints[i] = in.readInt();
		store.closeRecordStore();
		return ints;
	}

	/** True once the canvas's loop has run to its end, GameMIDlet.quitApp included. */
	final Check ended = new Check() {
		public boolean ok() {
			for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
				for (StackTraceElement e : t.getValue())
					if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run"))
						return false;
			return true;
		}
	};

	/** Stops the canvas, whose loop then ends the MIDlet through GameMIDlet.quitApp. */
	void quit() throws Exception {
		canvas.stop();
		waitFor("the MIDlet to end", ended, 5000);
	}

	interface Check {
		boolean ok() throws Exception;
	}

	void waitFor(String what, Check check, int millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (state " + engine.state + ")");
			Thread.sleep(20);
		}
	}

	void waitState(final int state) throws Exception {
		waitFor("state " + state, new Check() {
			public boolean ok() {
				return engine.state == state && engine.screenFade == 0;
			}
		}, 20000);
	}

	/** Holds a key for a few frames once keys are taken again, then lets it go. */
	void press(int key) throws Exception {
		waitFor("keys", new Check() {
			public boolean ok() {
				return engine.screenFade == 0 && engine.repeatTimer == 0;
			}
		}, 20000);
		hold(key, 150);
	}

	void hold(int key, int millis) throws Exception {
		canvas.keyPressed(key);
		Thread.sleep(millis);
		canvas.keyReleased(key);
		Thread.sleep(70);
	}

	/** Start-up: logo, sound prompt (sound off), loading and title, then the main menu. */
	GameRun toMenu() throws Exception {
		waitState(17);
		press(SOFT_LEFT);
		waitState(23);
		press(FIRE);
		waitState(5);
		return this;
	}

	/** One step of a simple player: read a message, fight the nearest enemy, or walk to the next door. */
	void step() throws Exception {
		GameScreen e = engine;
		if (e.messageId >= 0) {
			Thread.sleep(350);
			hold(FIRE, 120);
			return;
		}
		if (e.state == 22) {
			press(FIRE);
			return;
		}
		if (e.state == 15 && engine.ticks[0] > 30) {
			press(FIRE);
			return;
		}
		if (e.state == 8 && e.rage == e.fullBar) {
			hold(MUSOU, 120);
			return;
		}
		if (e.state != 8 && e.state != 9) {
			Thread.sleep(60);
			return;
		}
		if (e.tutorialOn && e.hintMessages != null && e.hintMessages[9] < 0 && e.hintMessages[10] >= 0) {
			hold(MAP, 120);
			return;
		}
		int px = e.player.posX, py = e.player.posY, tx = px, ty = py, near = 1 << 30;
		boolean fight = false;
		for (int i = 0; e.enemies != null && i < e.enemies.length; i++) {
			app.data.Actor a = e.enemies[i];
			int d = Math.abs(a.posX - px) + Math.abs(a.posY - py);
			if (a.visible && a.hp > 0 && d < near) {
				near = d;
				tx = a.posX;
				ty = a.posY;
				fight = true;
			}
		}
		if (!fight && !e.roomOpen && e.state == 8) {
			hold(FIRE, 150);
			hold(FIRE, 150);
			hold(CHARGE, 300);
			return;
		}
		if (fight && !e.roomOpen) {
			if (Math.abs(ty - py) > 5)
				hold(ty < py ? UP : DOWN, 120);
			else if (Math.abs(tx - px) > 30)
				hold(tx < px ? LEFT : RIGHT, 120);
			else {
				if ((tx < px) != (e.player.facing == 1))
					hold(tx < px ? LEFT : RIGHT, 70);
				hold(FIRE, 150);
			}
			return;
		}
		short[][] doors = e.doorZones[e.stageIndex][e.roomIndex];
		short[] door = null;
		for (int i = 0; i < doors.length; i++)
			if (door == null || doors[i][7] > door[7])
				door = doors[i];
		if (door == null) {
			Thread.sleep(60);
			return;
		}
		tx = door[2] == 0 ? door[3] + 4 : door[2] == 2 ? door[5] - 4 : (door[3] + door[5]) / 2;
		ty = door[2] == 1 ? door[4] + 4 : door[2] == 3 ? door[6] - 4 : (door[4] + door[6]) / 2;
		boolean across = door[2] == 0 || door[2] == 2;
		if (across ? Math.abs(ty - py) > 3 : Math.abs(tx - px) <= 3)
			hold(ty < py ? UP : DOWN, 100);
		else
			hold(tx < px ? LEFT : RIGHT, 100);
	}

	void playUntil(String what, Check done, int millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!done.ok()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out playing until " + what + " (state " + engine.state + ", room "
						+ engine.roomIndex + ")");
			step();
		}
	}

	int intField(String name) throws Exception {
		return ((Integer) field(name)).intValue();
	}

	Object field(String name) throws Exception {
		Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(engine);
	}
}
