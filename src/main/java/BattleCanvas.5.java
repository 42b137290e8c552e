import game.engine.core.GameData;
import game.engine.core.GameListener;
import game.engine.core.GameState;
import game.engine.core.MapData;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends FullCanvas implements GameListener, Runnable {
	GameState state;
	public int width;
	public int height;
	public int centerX;
	Graphics graphics;
	int[] timers;
	int frameIndex2;
	Image[][] images;
	final byte bandCode;
	final byte idQuit;
	final byte idEnding;
	private short[][] flags;
	public boolean finished;
	private int textColor;
	private int frameDelay;
	private int[][] grid;
	private int[][] colorSetB;
	private int[][] colorSetC;
	private int[][] colorSetD;
	short[][][] frames;
	private short[][][] spriteFrames;
	byte[] aiParams;
	int[] delays;
	int[][] anchors;
	int[] drawFlags;
	Image buffer;

	// type 0 fills from the left, 1 from the bottom, anything else from the right
	private void drawBars(int[][] array, int value, int type, boolean flag) {
		for (int i = 0; i < array.length; i++) {
			if (flag) {
				graphics.setColor(0xffffff);
			} else {
				graphics.setColor(array[i][0]);
			}
			if (type == 0) {
				if (value > 0) {
					graphics.fillRect(array[i][1], array[i][2], array[i][3] * value / 100, array[i][4]);
				}
			} else if (type == 1) {
				// Type 1 grows upward from the bottom edge, e.g. height 40 at 25 percent fills the
				// lowest 10 pixels.
				graphics.fillRect(array[i][1], array[i][2] + array[i][4] - value * array[i][4] / 100, array[i][3],
						value * array[i][4] / 100);
			} else {
				// Fills the right part, e.g. width 40 at 25 percent starts 30 pixels in and is 10
				// wide.
				graphics.fillRect(array[i][1] + array[i][3] * (100 - value) / 100, array[i][2],
						array[i][3] - array[i][3] * (100 - value) / 100, array[i][4]);
			}
		}
	}

	public void drawHud(int[][] array) {
		if (graphics == null) {
			return;
		}
		byte b = 0;
		if (state.shakeTimer >= 1 && state.shakeTimer <= 4) {
			b = aiParams[state.shakeTimer - 1];
		}
		// The shake offset comes from aiParams only while shakeTimer is 1 to 4, so those four
		// entries give the vertical jolt per tick; at any other value the scene draws unshifted.
		drawObjects(state.viewX, state.viewY + state.bottomBarHeight + b, array);
		graphics.setColor(0);
		if (state.shakeTimer >= 1 && state.shakeTimer <= 6 && state.player.action == 0x10) {
			graphics.setColor(state.shakeTimer % 2 == 0 ? 0xff0000 : 0xffffff);
		}
		// The top and bottom bars are filled after the scene so they hide anything drawn into the
		// bar areas, including the shake offset.
		graphics.fillRect(0, 0, width, state.topBarHeight);
		graphics.fillRect(0, height - state.bottomBarHeight, width, state.bottomBarHeight);
		drawStatusBars();
		// Resets the clip so later drawing is not limited by clipping left over from the sprite
		// calls.
		graphics.setClip(0, 0, width, height);
	}

	public void drawStatusBars() {
		graphics.setColor(0x725e45);
		graphics.fillRect(6, 278, 52, 39);
		int faceFrame = state.contains(state.player.action, state.altFaceActions) ? state.player.headFrame + 10
				: state.player.headFrame;
		int faceY = height - 5;
		drawSprite(13, faceFrame, 32, faceY, Graphics.HCENTER | Graphics.BOTTOM);
		drawSprites(13, spriteFrames[0]);
		// maxHp and maxPower must be nonzero here; each bar takes a 0 to 100 percent, e.g. hp 30
		// of 120 gives 25.
		drawBars(colorSetC, state.player.armor * 100 / state.player.maxHp, 0, false);
		// The health bar blinks white on even ticks once hp falls below a fifth of maxHp.
		drawBars(colorSetB, state.player.hp * 100 / state.player.maxHp, 0,
				state.player.hp < state.player.maxHp / 5 && timers[frameIndex2] % 2 == 0);
		// The power bar blinks white on odd ticks only when power is exactly full.
		drawBars(colorSetD, state.power * 100 / state.maxPower, 0,
				state.power == state.maxPower && timers[frameIndex2] % 2 == 1);
		if (state.targetIndex != -1) {
			graphics.setColor(0x725e45);
			graphics.fillRect(181, 6, 52, 39);
			int portrait = state.enemies[state.targetIndex].portraitFrame;
			int portraitX = width - 31;
			drawTransformedRegion(13, portrait, portraitX, 43, Graphics.HCENTER | Graphics.BOTTOM, 2);
			drawSprites(13, spriteFrames[1]);
			// Dividing by 4 makes the defeat mark show for four ticks and hide for four.
			if (state.enemies[state.targetIndex].hp <= 0 && timers[frameIndex2] / 4 % 2 == 0) {
				int markX = width - 32;
				drawSprite(13, 13, markX, 44, Graphics.HCENTER | Graphics.BOTTOM);
			}
			// Type 2 fills from the right, so the enemy bar shrinks toward the right edge.
			drawBars(grid, state.enemies[state.targetIndex].hp * 100 / state.enemies[state.targetIndex].maxHp, 2, false);
			graphics.setColor(0xffffff);
			String name = GameData.names[state.enemies[state.targetIndex].nameIndex];
			graphics.drawString(name, 178, 40, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	public void drawFrame() {
		if (graphics == null) {
			return;
		}
		clearScreen();
		drawSidePanel(images, timers[frameIndex2], 0x21, 0x3a);
	}

	public void drawSoundPrompt(int selection) {
		clearScreen();
		// The images in slot 0x11 are released only once, while the first one is still loaded.
		if (images[0x11][0] != null) {
			images[0x11][0] = null;
			images[0x11][1] = null;
			images[0x11][2] = null;
			collectGarbage();
		}
		graphics.setColor(0xff0000);
		graphics.drawString("是否开启声音?", centerX, 130, Graphics.HCENTER | Graphics.BOTTOM);
		graphics.drawString("是", 0, height, Graphics.LEFT | Graphics.BOTTOM);
		graphics.drawString("否", width, height, Graphics.RIGHT | Graphics.BOTTOM);
	}

	public void tick(int value) {
	}

	public void drawClearSavePrompt(int selection) {
		drawBackground(2);
		int leftX = centerX - 50;
		drawSprite(0xa, selection == 0 ? 0x13 : 0x12, leftX, 0xdf, Graphics.HCENTER | Graphics.BOTTOM);
		int rightX = centerX + 50;
		drawSprite(0xa, selection == 1 ? 0x13 : 0x12, rightX, 0xdf, Graphics.HCENTER | Graphics.BOTTOM);
		graphics.setColor(textColor);
		graphics.drawString("清除存档开始新游戏？", centerX, 130, Graphics.HCENTER | Graphics.BOTTOM);
		graphics.setColor(selection == 0 ? 0xffffff : textColor);
		graphics.drawString("是", centerX - 50, 220, Graphics.HCENTER | Graphics.BOTTOM);
		graphics.setColor(selection == 1 ? 0xffffff : textColor);
		graphics.drawString("否", centerX + 50, 220, Graphics.HCENTER | Graphics.BOTTOM);
		drawOkCancel("ok", "cancel");
	}

	public void createBufferImage() {
		int maxWidth = 0;
		int maxHeight = 0;
		// Each bound is read as left, top, right, bottom; the buffer takes the largest width and
		// largest height over all rooms, so one image fits any of them.
		for (int i = 0; i < MapData.areaBounds.length; i++) {
			for (int j = 0; j < MapData.areaBounds[i].length; j++) {
				if (MapData.areaBounds[i][j][2] - MapData.areaBounds[i][j][0] > maxWidth) {
					maxWidth = MapData.areaBounds[i][j][2] - MapData.areaBounds[i][j][0];
				}
				if (MapData.areaBounds[i][j][3] - MapData.areaBounds[i][j][1] > maxHeight) {
					maxHeight = MapData.areaBounds[i][j][3] - MapData.areaBounds[i][j][1];
				}
			}
		}
		// Dropping the old image before allocating lets it be reclaimed before the new one is
		// made.
		buffer = null;
		buffer = Image.createImage(maxWidth, maxHeight);
	}

	public void drawExitPrompt(int selection) {
		drawBackground(2);
		graphics.setColor(textColor);
		int leftX = centerX - 50;
		drawSprite(0xa, selection == 0 ? 0x13 : 0x12, leftX, 0xdf, Graphics.HCENTER | Graphics.BOTTOM);
		int rightX = centerX + 50;
		drawSprite(0xa, selection == 1 ? 0x13 : 0x12, rightX, 0xdf, Graphics.HCENTER | Graphics.BOTTOM);
		graphics.drawString("您确定要离开?", centerX, 130, Graphics.HCENTER | Graphics.BOTTOM);
		graphics.setColor(selection == 0 ? 0xffffff : textColor);
		graphics.drawString("是", centerX - 50, 219, Graphics.HCENTER | Graphics.BOTTOM);
		graphics.setColor(selection == 1 ? 0xffffff : textColor);
		graphics.drawString("否", centerX + 50, 219, Graphics.HCENTER | Graphics.BOTTOM);
		drawOkCancel("ok", "cancel");
	}

	public void drawOkCancel(String left, String right) {
		if (left != "") {
			drawSprite(0xa, 0xf, 0, height, Graphics.LEFT | Graphics.BOTTOM);
		}
		if (right != "") {
			drawSprite(0xa, 0x10, width, height, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	public void drawSprites(int imageId, short[][] array) {
		for (int i = 0; i < array.length; i++) {
			drawTransformedRegion(imageId, array[i][0], array[i][2], array[i][3], anchors[0][array[i][1]], delays[array[i][1]]);
		}
	}

	// for indices 11..18 the listed parts are drawn with their next frame
	public void drawSpritesByLayer(int imgId, short[][] data, int index) {
		int[][] map = { { 0x0e }, { 0x0b, 0x0f }, { 0x02, 0x0c, 0x10 }, { 0x00, 0x03, 0x0d, 0x11 },
				{ 0x01, 0x05, 0x0a, 0x16 }, { 0x13, 0x12, 0x08, 0x06 }, { 0x14, 0x15, 0x07 }, { 0x09, 0x04 } };
		for (int i = 0; i < data.length; i++) {
			// Row index - 11 of map lists the parts that use their next frame at that index.
			if (index >= 11 && index <= 18) {
				drawTransformedRegion(imgId, !state.contains(i, map[index - 11]) ? data[i][0] : data[i][0] + 1, data[i][2], data[i][3],
						anchors[0][data[i][1]], delays[data[i][1]]);
			} else {
				drawTransformedRegion(imgId, data[i][0], data[i][2], data[i][3], anchors[0][data[i][1]], delays[data[i][1]]);
			}
		}
	}

	public void drawBackground(int layer) {
		if (graphics == null) {
			return;
		}
		graphics.setColor(0x53402e);
		graphics.fillRect(0, 0, width, height);
		if (images[0xa] == null) {
			return;
		}
		graphics.setColor(0x814f23);
		drawSprites(0xa, frames[0]);
		if (timers[frameIndex2] % 0x1e == 0) {
			frameDelay = Math.abs(state.random.nextInt()) % frames[3].length;
		}
		// The tick modulo 30 is passed as the index, so the layered frames change only on ticks 11
		// to 18 of each 30-tick cycle.
		drawSpritesByLayer(0xa, frames[3], timers[frameIndex2] % 0x1e);
		if (layer == 1) {
			drawSprites(0xa, frames[1]);
		} else if (layer == 2) {
			drawSprites(0xa, frames[2]);
		}
	}

	public void stopRunning() {
		finished = true;
	}

	public void drawObjects(int x, int y, int[][] array) {
		if (this.buffer != null) {
			// Scene type 8 anchors the buffer at the current room's area bounds; every other scene
			// uses the first stage bound.
			int baseX = state.sceneType == 8 ? MapData.areaBounds[state.areaIndex][state.roomIndex][0]
					: MapData.stageBounds[state.stageIndex][0][0];
			int baseY = state.sceneType == 8 ? MapData.areaBounds[state.areaIndex][state.roomIndex][1]
					: MapData.stageBounds[state.stageIndex][0][1];
			graphics.drawImage(buffer, baseX + x, baseY + y, Graphics.LEFT | Graphics.TOP);
			// While flashTimer is above 4 the whole screen is covered, and then the props below
			// are skipped by the early return.
			if (state.flashTimer > 4) {
				graphics.setColor(state.flashTimer / 4 % 2 == 0 ? 0xffffff : 0xff0000);
				graphics.fillRect(0, 0, width, height);
			}
			if (array != null) {
				for (int i = 0; i < array.length; i++) {
					// while flashing only the character entries are drawn
					if (state.flashTimer > 4 && array[i][0] < 0) {
						continue;
					}
					// Codes 0 to 11 are characters; -10, -11 and -12 are the other drawable kinds.
					if (array[i][0] >= 0 && array[i][0] <= 11) {
						drawCharacterParts(array[i][0], array[i][3], array[i][7], array[i][4] + x, array[i][5] + y, array[i][1],
								array[i][2]);
						if (array[i][1] == 7 || array[i][1] == 6 || array[i][1] == 5) {
							int nImageId = 21;
							if (!state.player.upgraded) {
								nImageId = 20;
							}
							// The extra part for actions 5 to 7 is drawn only on frames below 5
							// with image 21, or below 4 with image 20.
							if (nImageId == 21 && array[i][2] < 5 || nImageId == 20 && array[i][2] < 4) {
								drawCharacterParts(array[i][0], array[i][3], array[i][7], array[i][9] + x, array[i][10] + y,
										nImageId, array[i][2]);
							}
						}
					} else if (array[i][0] == -10) {
						int transform = array[i][8] == 0 ? 2 : 0;
						drawTransformedRegion(0x10, array[i][2], array[i][4] + x, array[i][6] + y - GameData.propOffsets[array[i][2]],
								drawFlags[array[i][8]], transform);
					} else if (array[i][0] == -11) {
						if (array[i][2] == 4) {
							int partImage = array[i][3] < 17 ? 10 : 11;
							// The frame is passed negated, and image 10 or 11 is chosen by whether
							// it is below 17.
							drawCharacterParts(6, 4, array[i][7], array[i][4] + x, array[i][6] + y, partImage, -array[i][3]);
						} else {
							drawTransformedRegion(array[i][2], array[i][3], array[i][4] + x, array[i][6] + y, flags[array[i][7]][1],
									flags[array[i][7]][0]);
						}
					} else if (array[i][0] == -12) {
						int imageId = array[i][3];
						int frame = array[i][8];
						int spriteX = array[i][4] + x;
						int spriteY = array[i][5] + y;
						drawSprite(imageId, frame, spriteX, spriteY, Graphics.BOTTOM | Graphics.HCENTER);
					}
				}
			}
			if (state.flashTimer > 4) {
				return;
			}
			if (state.props != null) {
				for (int k = 0; k < state.props.length; k++) {
					// Only type 3 props are drawn here, and prop 12 never is.
					if (state.props[k][0] == 3 && state.props[k][1] != 12) {
						int transform = state.props[k][4] == 0 ? 2 : 0;
						drawTransformedRegion(16, state.props[k][1], state.props[k][2] + x, state.props[k][3] + y - GameData.propOffsets[state.props[k][1]], drawFlags[state.props[k][4]], transform);
						// Prop 14 in room 2 gets two copies of prop 19, 56 pixels to each side,
						// with opposite flags and transforms.
						if (state.props[k][1] == 14 && state.roomIndex == 2) {
							drawTransformedRegion(16, 19, state.props[k][2] + x - 56, state.props[k][3] + y - GameData.propOffsets[19], drawFlags[0], 0);
							drawTransformedRegion(16, 19, state.props[k][2] + x + 56, state.props[k][3] + y - GameData.propOffsets[19], drawFlags[2], 2);
						}
					}
				}
			}
			return;
		}
		// Without a buffer nothing of the scene is drawn; the screen is only cleared.
		clearScreen();
	}
}
