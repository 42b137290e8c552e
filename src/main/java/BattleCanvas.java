import game.engine.core.GameListener;
import game.engine.core.GameState;
import game.engine.core.MapData;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends FullCanvas implements GameListener, Runnable {

	private final static byte MENU_MAIN = 0;
	private final static byte MENU_RECORD = 4;
	private final static byte MENU_HELP = 2;
	private final static byte MENU_SET = 1;
	private final static byte MENU_ABOUT = 3;

	public boolean finished;
	public int width;
	public int height;
	public int centerX;
	GameMIDlet midlet;
	Image[][] images;
	short frames[][][];
	short[][] hitBoxes;
	public String[] labels;
	String[] chapterNames;
	String[] mainMenuItems;
	int[] timers;
	final byte bandCode;
	final byte idQuit;

	private int[][] grid;
	private int[][] colorSetB;
	private byte[][] cellFlags;
	private String historyText;
	private int textColor;
	int frameIndex2;
	short[][][] altRegions;

	Graphics graphics;
	DirectGraphics dg;
	GameState state;

	Font font;
	public int frameDelay2 = 160;

	public void run() {
		try {
			long start = 0;
			for (; !finished;) {
				// The delay is reset every frame so that fast-forward applies only while
				// fastForward is at least 1.
				frameDelay2 = 60;
				start = currentTime();
				if (state.fastForward >= 1) {
					frameDelay2 = 150;
				}
				state.update();
				this.repaint();
				this.serviceRepaints();
				// The loop sleeps only for the time left in the frame budget. A frame that
				// overruns is followed at once by the next.
				long debits = currentTime() - start;
				if (debits < frameDelay2) {
					Thread.sleep(frameDelay2 - debits);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This runs after the loop ends or after an Exception is caught.
		state.release();
		midlet.shutdown();
	}

	public void paint(Graphics graphics) {
		// The Graphics is kept for the draw methods. They return early until the first paint has
		// set it.
		this.graphics = graphics;
		dg = DirectUtils.getDirectGraphics(this.graphics);
		this.graphics.setClip(0, 0, width, height);
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		this.graphics.setFont(font);
		state.render();
	}

	public void keyPressed(int keyCode) {
		state.keyDown(keyToAction(keyCode));
	}

	public void keyReleased(int keyCode) {
		state.keyUp(keyToAction(keyCode));
	}

	// Maps a device key code to the game's action id, -1 if unmapped.
	private int keyToAction(int keyCode) {
		int action = -1;
		switch (keyCode) {
		case -1:
		case '2':
			action = 0; // up
			break;
		case -2:
		case '8':
			action = 1; // down
			break;
		case -3:
		case '4':
			action = 2; // left
			break;
		case -4:
		case '6':
			action = 3; // right
			break;
		case -5:
		case '5':
			action = 4; // fire
			break;
		case -6:
			action = 5; // soft key
			break;
		case -7:
			action = 6; // soft key
			break;
		case '7':
			action = 12;
			break;
		case '9':
			action = 13;
			break;
		case '1':
			action = 10;
			break;
		case '3':
			action = 11;
			break;
		case '0':
			action = 14;
			break;
		case '*':
			action = 15;
			break;
		case '#':
			action = 16;
			break;
		default:
			break;
		}
		return action;
	}

	public void drawTransition(int counter) {
		if (graphics == null)
			return;

		if (images[17] == null)
			loadImage(17);
		clearScreen();

		// Phases follow the timer. Ticks 0..34 reveal an image through a clip that grows 8 px per
		// tick (tick 10 shows 80 px). Ticks 35..49 show a centred image, and ticks 50..79 run the
		// side panel with counter 0..29. From tick 80 on only the cleared screen remains.
		if (timers[frameIndex2] < 35) {
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, 0, width, height);
			graphics.setClip(61, 208, 8 * timers[frameIndex2], 20);
			graphics.drawImage(images[17][1], 61, 208, Graphics.LEFT
					| Graphics.TOP);

			graphics.setClip(0, 0, width, height);
			if (timers[frameIndex2] > 15) {
				graphics.drawImage(images[17][0], 61, 108, Graphics.LEFT
						| Graphics.TOP);
			}
		} else if (timers[frameIndex2] < 50) {
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, width, height);
			graphics.setColor(0);
			graphics.drawImage(images[17][2], width >> 1,
					height >> 1, Graphics.VCENTER | Graphics.HCENTER);
		} else if (timers[frameIndex2] < 80 && timers[frameIndex2] >= 50) {
			drawSidePanel(images, timers[frameIndex2] - 50, 33, 58);
		}

	}

	public void drawSidePanel(Image[][] images2, int counter, int x, int y) {
		// The panel slides 8 px per tick from 17 and stops at 171. Counter 19 gives 169, and any
		// counter from 20 on is pinned at 171.
		int offset = 17 + counter * 8;
		if (offset > 189 - 18)
			offset = 189 - 18;
		graphics.setColor(0xfc0c11);
		graphics.fillRect(x + 26 + 33, y - 58 + 58, 57, 160);
		graphics.drawImage(images2[17][4], x + 25 + 33, y + offset, Graphics.TOP
				| Graphics.LEFT);
		graphics.drawImage(images2[17][3], x + 25 + 33, y - 58 + 58, Graphics.TOP
				| Graphics.LEFT);
		graphics.setColor(0x000000);
		graphics.fillRect(x + 0, y + 189 - 5, width, 20);
	}

	public void drawLoadingProgress(int total) {
		if (graphics == null)
			return;
		// Progress is the timer minus one. Drawing stops once progress passes total, so the text
		// and bar never exceed 100%. total must be positive. With total 20 and progress 10 this
		// shows 50% and fills 43 of 86 px.
		if ((timers[frameIndex2] - 1) > total)
			return;
		clearScreen();
		// draw percent
		graphics.setColor(0xffffff);
		int baseY = height - 45;
		graphics.drawString("数据载入中" + ((timers[frameIndex2] - 1) * 100 / total)
				+ "%", centerX, baseY, Graphics.BOTTOM | Graphics.HCENTER);
		// fill color
		graphics.setColor(0xdbb163);
		graphics.fillRect(centerX - 43, baseY + 7,
				(timers[frameIndex2] - 1) * 86 / total, 4);

		graphics.drawImage(images[17][5], centerX, height - 40, Graphics.TOP
				| Graphics.HCENTER);

	}

	public void drawMenu(int selectedIndex, int offset) {
		if (graphics == null)
			return;
		if (selectedIndex == 0) {
			drawBackground(1);
		} else {
			drawBackground(2);
		}
		graphics.setColor(0xfdc800);
		switch (selectedIndex) {

		case MENU_MAIN:
			graphics.setClip(46, 42, 185, 198);
			// This runs during a slide. Each slot moves by the remaining step count times its
			// per-slot deltas in hitBoxes columns 2..4, and the item index shifts one place in the
			// slide direction so the labels track the motion.
			int actualSlideOffset = 6 - state.slideOffset;
		
			for (int i = 0; i < 6; i++) {
				int index = wrapIndex(offset, i, 8);
				int pngIndex = 13;
				int dx = 61;
				int dy = 27;
				int x = hitBoxes[i][0];
				int y = hitBoxes[i][1];
				switch (state.direction) {
				case 1:
					x = hitBoxes[i][0] + actualSlideOffset * hitBoxes[i][2];
					y = hitBoxes[i][1] + actualSlideOffset * hitBoxes[i][3];
					index = (index + 1) % 8;
					break;
				case -1:
					x = hitBoxes[i][0] + actualSlideOffset * hitBoxes[i][4];
					y = hitBoxes[i][1] - actualSlideOffset * hitBoxes[i][3];
					index = index - 1;
					if (index < 0)
						index = 8 + index;
					break;
				case 0:
					// When idle, the centre slot switches between two sprites every 3 ticks.
					if (i == 3) {
						int flashRate = 3;
						if ((timers[frameIndex2] / flashRate) % 2 == 0) {
							pngIndex = 14;
						}
					}
					break;
				}
				// The sprite is drawn as two halves that meet at x + 60, one anchored to the right
				// and one to the left.
				drawTransformedSprite(10, pngIndex, x + 60, y, Graphics.TOP
						| Graphics.RIGHT);
				drawTransformedRegion(10, pngIndex, x + 60, y, Graphics.TOP
						| Graphics.LEFT, 2);
				graphics.setColor(this.textColor);
				// Item 1 is greyed out until unlocked[0][6] is set.
				if (index == 1 && state.unlocked[0][6] == 0) {
					graphics.setColor(128, 128, 128);
				}

				graphics.drawString( mainMenuItems[index], x + dx ,y + dy - 3, Graphics.BOTTOM
						| Graphics.HCENTER);

			}
			graphics.setClip(0, 0, width, height);
			drawOkCancel("ok", "cancel");
			break;
		case MENU_SET:

			String menuItemsStrings[] = { "声音", "帮助", "重新开始", };
			final int pngIds[] = { 13, 14 };
			// Only the first row, sound, is drawn. volumeLevel must be 0..2 to index the level
			// labels.
			for (int i = 0; i < 1; i++) {
				int pngIndex = pngIds[i == state.selectedOption ? 1 : 0];
				drawTransformedSprite(10, pngIndex, 90, 140 + i * 30, Graphics.BOTTOM
						| Graphics.RIGHT);
				
				pngIndex = pngIds[i == state.selectedOption ? 1 : 0];
				drawTransformedRegion(10, pngIndex, 90, 140 + i * 30,Graphics.BOTTOM
						| Graphics.LEFT, 2);
				graphics.drawString(menuItemsStrings[i],  90, 134 + 30 * i, Graphics.BOTTOM
						| Graphics.HCENTER);
				// volume level
				if (i == 0) {
					String str[] = { "关", "小", "大", };
					graphics.setColor(this.textColor);
					graphics.drawString(str[state.volumeLevel], 180, 134, Graphics.BOTTOM
							| Graphics.LEFT);
				}
			}

			graphics.setColor(0xffffff);
			graphics.drawString("左右方向键调节音量", centerX, 185, Graphics.BOTTOM
					| Graphics.HCENTER);
			graphics.drawString("按右键返回", centerX, 215, Graphics.BOTTOM
					| Graphics.HCENTER);
			drawOkCancel("", "cancel");
		    break;
		case MENU_HELP:
			byte[] anim = new byte[] { 45, 44, 43, 41, 42, 41, 43, 44 };
			// The frame advances every 2 ticks and cycles through the 8 entries. The same frame is
			// drawn on both sides of the centre, 57 px out.
			byte frameIndex = anim[(timers[frameIndex2] / 2 % anim.length)];
			int horizontalOffset = -12 + 69;
			drawTransformedSprite(15, frameIndex, centerX + horizontalOffset, 55, Graphics.VCENTER
					| Graphics.LEFT);
			frameIndex = anim[(timers[frameIndex2] / 2 % anim.length)];
			drawTransformedRegion(15, frameIndex, centerX - horizontalOffset,
					55,  Graphics.VCENTER | Graphics.RIGHT, 2);

			graphics.setColor(textColor);
			int y = 70;

			drawTransformedSprite(10, 17, centerX, y,
					Graphics.BOTTOM | Graphics.RIGHT);
			drawTransformedRegion(10, 17, centerX, y,
					Graphics.BOTTOM | Graphics.LEFT, 2);

			// chapterIndex must index MapData.chapterInfo. Column 0 is drawn as the title and
			// column 1 as the wrapped body.
			graphics.drawString(MapData.chapterInfo[state.chapterIndex][0], centerX, y
					- 6, Graphics.BOTTOM | Graphics.HCENTER);

			String str = MapData.chapterInfo[state.chapterIndex][1];
			drawWrappedText(graphics, str, 40, 80, width - 80, height * 4,
					textColor);

			drawOkCancel("", "return");
			break;
		case MENU_ABOUT:
			String gn[] = { "示例无线代理发行", "客服电话：000-00000000", "客服email：",
					"  support@mail.example", "内容提供：示例工作室" };
			graphics.setColor(textColor);
			for (int i = 0; i < gn.length; i++) {
				graphics.drawString(gn[i], 20, 45 + i * 25, Graphics.TOP
						| Graphics.LEFT);
			}
			drawOkCancel("", "return");
			break;
		case MENU_RECORD:
			 byte pairs[][] = new byte[][]{
							{  0, 1, 2, 3, 4, 5, -1, -1 }, { -1, -1, 5, 4, 3, 2, 1,
							0 }
				};
			 // Row 0 is used when slideDir is -1 and row 1 otherwise, so slideIndex must stay
			 // within 0..7. For slideDir -1 or 1 the sign cancels and deflateFactor equals the
			 // table value (slideDir -1, slideIndex 2 gives 2). slideDir 0 gives 0, so both tabs
			 // rest in place.
			 actualSlideOffset = pairs[(state.slideDir == -1 ? 0 : 1)][state.slideIndex]* state.slideDir;
			 int deflateFactor = state.slideDir == -1 ? pairs[0][state.slideIndex]* state.slideDir * -1
					: pairs[1][state.slideIndex] * state.slideDir;
			drawTransformedSprite(10, 17, centerX + 3 - deflateFactor , 70
					- deflateFactor + 3, Graphics.BOTTOM | Graphics.RIGHT);
			drawTransformedRegion(10, 17, centerX + 3 - deflateFactor,70
					- deflateFactor + 3, Graphics.BOTTOM | Graphics.LEFT, 2);
			String str1 = ((state.rankingMode == 1) ? "战役" : "死斗") + "排行";
			graphics.drawString(str1, centerX + 3 - deflateFactor, 67 - deflateFactor, Graphics.BOTTOM
					| Graphics.HCENTER);
			
			drawTransformedSprite(10, 17, centerX - 2 + deflateFactor, 68
					+ deflateFactor, Graphics.BOTTOM | Graphics.RIGHT);
			drawTransformedRegion(10, 17, centerX - 2 + deflateFactor, 68
					+ deflateFactor, Graphics.BOTTOM | Graphics.LEFT, 2);
			String str2 = ((state.rankingMode == 0) ? "战役" : "死斗") + "排行";
			graphics.drawString(str2, centerX - 2 + deflateFactor , 62 + deflateFactor, Graphics.BOTTOM
					| Graphics.HCENTER);
		    anim = new byte[] { 45, 44, 43, 41, 42, 41, 43, 44 };
			frameIndex = anim[(timers[frameIndex2] / 2 % anim.length)];
			horizontalOffset = -12 + 69;
			drawTransformedSprite(15, frameIndex, centerX + horizontalOffset, 50, Graphics.VCENTER
					| Graphics.LEFT);
			frameIndex = anim[(timers[frameIndex2] / 2 % anim.length)];
			drawTransformedRegion(15, frameIndex, centerX - horizontalOffset, 50,
					Graphics.VCENTER | Graphics.RIGHT, 2);

			
			for (int i = 1; i < 4; i++) {
				graphics.drawString("" + i, 40, 100 + i * 30, Graphics.BOTTOM
						| Graphics.HCENTER);
			}

			if (state.rankingMode == 0) {
				for (int i = 0; i < 3; i++) {
					// rankScores holds (index, value) pairs. Entries 0..5 are three rows for mode
					// 0 and entries 6..11 are three rows for mode 1. Each stored index must be
					// valid for chapterNames or labels.
					graphics.drawString(chapterNames[(state.rankScores[i * 2])],
							80, 130 + i * 30, Graphics.BOTTOM | Graphics.LEFT);
					graphics.drawString((state.rankScores[i * 2+1]) + "%",
							190, 130 + i * 30, Graphics.BOTTOM | Graphics.LEFT);
				}
			}
			if (state.rankingMode == 1) {
				for (int i = 0; i < 3; i++) {
					graphics.drawString(labels[(state.rankScores[6 + i * 2])],
							80, 130 + i * 30, Graphics.BOTTOM | Graphics.LEFT);
					graphics.drawString((state.rankScores[6 + i * 2 + 1]) + "",
							190, 130 + i * 30, Graphics.BOTTOM | Graphics.LEFT);
				}
			}
			drawOkCancel("", "return");
			break;
		}
	}

	private int wrapIndex(int selectedIndex, int i, int numItems) {
		// Slot 3 is centred on selectedIndex, and the other slots are offset by i - 3. With
		// selectedIndex 0 and 8 items, slot 0 gives -3, which becomes 5. The single add only
		// corrects values down to -numItems, and the modulo handles overflow above.
		int index = selectedIndex + (i < 3 ? -(3 - i) : i - 3);
		if (index < 0) {
			index = numItems + index;
		}

		index %= numItems;
		return index;
	}

	public void onStateChanged(int newState) {
	}

	public void drawRetryDialog(int selectedIndex) {
		if (graphics == null)
			return;
		clearScreen();

		graphics.setColor(0xff0000);

		loadFrames(11, altRegions[3]);

		// The dialog appears only after 30 ticks. selectedIndex 0 is yes and 1 is no.
		if (timers[frameIndex2] > 30) {
			drawPanel(8, 114, width - 8, 210, 2, "");

			graphics.setColor(textColor);
			drawTransformedSprite(10, (selectedIndex == 0) ? 19 : 18, centerX - 30 , 210 - 7, Graphics.BOTTOM
					| Graphics.HCENTER);

			drawTransformedSprite(10, (selectedIndex == 1) ? 19 : 18, centerX + 30, 210 - 7, Graphics.BOTTOM
					| Graphics.HCENTER);
			graphics.setColor(textColor);
			graphics.drawString("是否继续挑战?", centerX, 140, Graphics.BOTTOM
					| Graphics.HCENTER);
			graphics.setColor((selectedIndex == 0) ? 0xffffff : textColor);
			graphics.drawString("是", centerX - 30, 200, Graphics.BOTTOM
					| Graphics.HCENTER);

			graphics.setColor((selectedIndex == 1) ? 0xffffff : textColor);
			graphics.drawString("否", centerX + 30, 200, Graphics.BOTTOM
					| Graphics.HCENTER);
			drawOkCancel("ok", "cancel");
		}
	}

	public void drawHelpScreen() {
		if (graphics == null)
			return;
		clearScreen();
		loadFrames(11, altRegions[0]);
		// The x position grows with the timer, so the text scrolls as ticks pass.
		drawVerticalText(graphics, historyText, 20 + timers[frameIndex2], 22, width - 40, height - 20
				- 20, 0xFFFFFF);
		graphics.drawString("5键加速 0键跳过", centerX, height - 5, Graphics.BOTTOM
				| Graphics.HCENTER);
	}

}
