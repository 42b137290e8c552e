/*
 * Draws every screen of the game on a full-screen canvas and runs the frame loop that drives the
 * engine. The constructor builds a GameScreen, copies its screen size and starts a thread whose
 * run loop calls engine.update, repaints and waits out the rest of each frame. paint stores the
 * fresh Graphics, resets clip and font, and hands control to engine.dispatchState. Key events
 * become action ids that are passed to the engine as pending or cleared keys. Images are decoded
 * per group from packed resource files into images, and loaded records which groups are done;
 * sprites are drawn as regions of a group's sheet found through getRegion. Most draw methods read
 * the shared tick timers[currentTimer] for blinking and animation.
 */
import app.data.GameData;
import app.data.GameListener;
import app.data.GameScreen;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: draws the result screen and the menu screen among others.
public class BattleCanvas extends FullCanvas implements GameListener, Runnable {

	/**
	 * Page ids compared against the page argument of drawMenuScreen. The numbers do not follow the
	 * order of the cases, so always compare against these names.
	 */
	private final static byte MENU_MAIN = 0;
	private final static byte MENU_RECORD = 4;
	private final static byte MENU_HELP = 2;
	private final static byte MENU_SET = 1;
	private final static byte MENU_ABOUT = 3;

	/**
	 * Set by stop. The run loop checks it once per frame, then stops the music and quits the
	 * application.
	 */
	public boolean finished;
	/**
	 * width, height and centerX are copied from the engine in the constructor and are not updated
	 * afterwards.
	 */
	public int width;
	public int height;
	public int centerX;
	GameMIDlet midlet;
	/**
	 * Indexed by group number, then by frame. Groups 7 to 9 hold cells cut by splitImage, group 17
	 * holds every image of its file, and any other loaded group holds one sheet at index 0 that
	 * regions are cut from.
	 */
	Image[][] images;//图像
	/**
	 * drawBackground uses frames[0] as the base layout, frames[3] as the animated layer, and
	 * frames[1] or frames[2] as the overlay for layer 1 or 2.
	 */
	short frames[][][];
	/**
	 * One row per visible menu slot: x, y, then per-step deltas in columns 2 to 4 that the sliding
	 * menus multiply by the remaining step count.
	 */
	short[][] menuSlots;
	public String[] rankNames;
	String[] chapterNames;
	String[] mainMenuItems;
	/**
	 * Tick counters supplied by setTimers. Draw code reads the entry at currentTimer for most
	 * animation and the entry at frameIndex for map, story scroll and panel blinking.
	 */
	int[] timers;
	byte bandCode;
	byte idQuit;
	byte idShop;

	private int[][] enemyHpBar;
	private int[][] hpBar;
	private byte[][] cellFlags;
	private String historyText;
	private int textColor;	//字体颜色
	int currentTimer;
	short[][][] altRegions;

	Graphics graphics;	//屏幕绘制对象
	DirectGraphics dg;
	GameScreen engine;//GameScreen全部传递数据

	Font font;
	/**
	 * The run loop overwrites this with 60 or 150 at the start of every frame, so the initial 160
	 * only lasts until the first frame.
	 */
	public int frameDelay = 160;

	String[] menuItems;
	private int[][] frameOffsetsN;
	private byte[][] storyRatingPieces;
	private byte[][] survivalRatingPieces;
	/**
	 * Maps the transform code in tileProperties column 3 to a drawRegion transform value.
	 */
	int[] tileTransforms;
	long lastTime;

    public byte scaleFactor;
    /**
     * One flag per image group, set by loadImages and cleared by unloadImage and unloadTransient.
     */
    boolean[] loaded;//是否读取完毕
    /**
     * Number of cells or frames per group, used by splitImage, buildFrames and loadFrames to size
     * images[group].
     */
    private short[] frameCounts;	//图像帧数量
    /**
     * Indexed by facing. Column 0 is a transform XORed into part transforms, column 1 is an anchor
     * used for single parts, and column 2 multiplies part x offsets so a facing can flip them.
     */
    private short[][] flags;	//因为镜像而修改的偏移坐标
    /**
     * Per group, the byte length of each image stored back to back in that group's resource file;
     * their sum is the number of bytes read.
     */
    private int[][] imageLengths;
    public String[] labels3;
    /**
     * Cell size of the tile sheets: splitImage cuts groups 7 to 9 with it and drawTiledBackground
     * places tiles on this grid.
     */
    int frameWidth;
    int frameHeight;
    /**
     * transforms and anchors are indexed by the layout code stored with each sprite part; anchors
     * has a first index for facing.
     */
    int[] transforms;
    int[][] anchors;
    /**
     * Anchor for a map item, indexed by that item's facing value.
     */
    int[] drawFlags;
    /**
     * Off-screen image that drawTiledBackground renders the current room into and drawObjects
     * copies to the screen; createBufferImage allocates it and unloadImages drops it.
     */
    Image buffer;
    int slotIndex;

	public int centerY;
	int frameIndex;

	/**
	 * Per image group, the key that loadFrames translates into an imageBoxes set with the same
	 * mapping as toIndex.
	 */
	public byte[] keyMap;
	private String[] storyTexts;
	private byte[][] layoutData;
	String[] characterNames;

	/**
	 * Vertical offsets applied to the scene while freezeTimer is 1 to 4; entry freezeTimer - 1 is
	 * used.
	 */
	byte[] shakeOffsets;
	String[] dialogLines;
	/**
	 * Texts shown by the rising pickup flash, indexed by pickupFlashKind.
	 */
	public String[] skillTexts;

	/**
	 * Reassigned by drawBackground every 30 ticks to a random index within frames[3].
	 */
	private int randomPart;
	/**
	 * armorBar and rageBar, like hpBar and enemyHpBar, hold one row per rectangle: colour, x, y,
	 * full width and full height, as read by drawBars.
	 */
	private int[][] armorBar;
	private int[][] rageBar;
	/**
	 * Sprite layouts for the status frame: entry 0 around the player face, entry 1 around the
	 * targeted enemy.
	 */
	private short[][][] statusPanels;

  // ================= 状态 =================

    // Menu slides, HUD icons, the face and armor of the status bar and the dialog boxes have no
    // state in GameScreen; they are kept here and stay at rest.
    int selectedOption;
    /**
     * slideDirection -1 picks row 0 of the slide step tables and any other value picks row 1;
     * slideStep indexes that row and must stay within 0 to 7.
     */
    int slideDirection;
    int slideStep;
    /**
     * Row 0 lists the icon frames along the footer and row 1 those along the top panel; each icon
     * is 27 pixels right of the previous one.
     */
    byte[][] hudIcons;
    /**
     * Player actions for which the status face uses frame kind + 10 instead of kind.
     */
    int[] altFaceActions;
    /**
     * Drawn by drawStatusBars as a percentage of the player's maxHp.
     */
    int armor;
    /**
     * While true, drawGame draws the dialog boxes and returns before the status bars and hints.
     */
    boolean inDialog;
    /**
     * dialogPhase 0 waits before the boxes appear, 1 shows them and 2 counts down to closing; on
     * close nextDialogIndex becomes dialogIndex and a dialogFlag of 1 is raised to 2.
     */
    int dialogIndex, dialogLine, dialogPhase, dialogTicks, dialogFlag, nextDialogIndex;
    /**
     * Per dialog, the speaker of the top box in column 0 and of the bottom box in column 1: -2
     * means no box, -1 the player, -4 (bottom only) a fixed portrait and name, and any other value
     * an index into engine.enemies.
     */
    short[][] dialogSpeakers;
    /**
     * Per dialog and line: an index into dialogLines, the box it belongs to (1 top, -1 bottom) and
     * an offset added to that speaker's portrait frame.
     */
    short[][][] dialogEntries;

    private int[][] GC;

    private byte[][] regionPhases;

    /**
     * Per scene id, the parts drawn from group 18: frame, layout code, and x and y offsets from
     * the screen centre.
     */
    private short[][][] regionData;

    /**
     * Per scene id, rectangles filled before any parts: x, y, width, height and colour.
     */
    private int[][][] regionAnchors;

    /**
     * Row 0 is the sequence of scene ids played by transitionIn and row 1 the sequence played by
     * transitionOut.
     */
    private byte[][] sceneLayout;

    /**
     * Text pieces assembled by drawMessage; entries from index 6 hold the player names, one per
     * kind.
     */
    public String[] uiTexts;

    /**
     * Per message id, a sequence of uiTexts indices, with negative bytes standing for values
     * inserted at draw time.
     */
    public byte[][] dialogueData;

	/**
	 * allocateImages runs first so the images and loaded arrays exist before anything can load
	 * into them, and the thread starts last so the loop only sees an engine and screen size that
	 * are already set.
	 */
	public BattleCanvas(GameMIDlet midlet) {
		allocateImages();
		this.midlet = midlet;
		// The engine receives this canvas, and the screen geometry is read from it right after.
		engine = new GameScreen(this);
		width = engine.screenWidth;
		height = engine.screenHeight;
		centerX = engine.centerX;
		centerY = engine.centerY;
		startThread();
	}

	public void run() {
		try {
			long start = 0;
			// The loop only checks finished between frames, so a frame in progress always
			// completes after stop is called.
			for (; !finished;) {
				// The delay is reset every frame so that the slower 150 ms applies only while
				// freezeTimer is at least 1.
				frameDelay = 60;
				start = currentTime();
				if (engine.freezeTimer >= 1) {
					frameDelay = 150;
				}
				// State is updated before the repaint, and serviceRepaints blocks until paint has
				// run, so the measured time covers both logic and drawing.
				engine.update();
				this.repaint();
				this.serviceRepaints();
				// Only the remainder of the frame time is slept; with a 60 ms delay and 25 ms of
				// work the thread sleeps 35 ms, and a frame that already took longer starts the
				// next one at once.
				long elapsed = currentTime() - start;
				if (elapsed < frameDelay) {
					Thread.sleep(frameDelay - elapsed);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		engine.stopMusic();
		GameMIDlet.quitApp();
	}

	public void paint(Graphics graphics) {
		// Stored in a field so every draw method called during this paint uses the Graphics of the
		// current repaint.
		this.graphics = graphics;
		dg = DirectUtils.getDirectGraphics(this.graphics);
		// Earlier draws narrow the clip, so it is reset to the full screen at the start of every
		// paint.
		this.graphics.setClip(0, 0, width, height);
		// The font field is also read by drawWrappedText and drawVerticalText, so those only work
		// after at least one paint has set it.
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		this.graphics.setFont(font);
		engine.dispatchState();
	}

	public void keyPressed(int keyCode) {
		// Unmapped keys arrive at the engine as -1.
		engine.setPendingKey(keyToAction(keyCode));
	}

	public void keyReleased(int keyCode) {
		// The release is mapped the same way, so the action cleared matches the one set by the
		// press.
		engine.clearPendingKey(keyToAction(keyCode));
	}

	// Maps a device key code to the game's action id, -1 if unmapped.
	private int keyToAction(int keyCode) {
		int action = -1;
		// Negative device codes and number-pad characters share actions: code -1 and '2' both give
		// 0. Keys 1, 3, 7, 9, 0, star and hash give ids 10 to 16, and no key produces 7 to 9.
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

	public void drawLoading(int counter) {
		if (graphics == null)
			return;

		// The loading art in group 17 is decoded lazily on the first call that finds it missing.
		if (images[17] == null)
			loadImages(17);
		clearScreen();

		// Ticks below 35 show the growing bar, 35 to 49 a centred image, 50 to 79 the sliding side
		// panel; from 80 on nothing but the black fill is drawn.
		if (timers[currentTimer] < 35) {
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, 0, width, height);
			// The clip width grows 8 pixels per tick, revealing images[17][1] from left to right;
			// at tick 20 it is 160 pixels wide.
			graphics.setClip(61, 208, 8 * timers[currentTimer], 20);
			graphics.drawImage(images[17][1], 61, 208, Graphics.LEFT
					| Graphics.TOP);

			graphics.setClip(0, 0, width, height);
			// From tick 16 the upper image appears above the bar while the bar keeps growing.
			if (timers[currentTimer] > 15) {
				graphics.drawImage(images[17][0], 61, 108, Graphics.LEFT
						| Graphics.TOP);
			}
		} else if (timers[currentTimer] < 50) {
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, width, height);
			graphics.setColor(0);
			graphics.drawImage(images[17][2], width >> 1,
					height >> 1, Graphics.VCENTER | Graphics.HCENTER);
		} else if (timers[currentTimer] < 80 && timers[currentTimer] >= 50) {
			// The counter passed on starts at 0 when this phase begins at tick 50.
			drawSidePanel(images, timers[currentTimer] - 50, 33, 58);
		}

	}

	public void drawSidePanel(Image[][] sheets, int counter, int x, int y) {
		// The strip starts 17 pixels down and moves 8 pixels per tick, stopping at 171; counter 10
		// gives 97, and counter 20 or more gives 171.
		int offset = 17 + counter * 8;
		if (offset > 189 - 18)
			offset = 189 - 18;
		graphics.setColor(0xfc0c11);
		// A red column backs the strip so the area it has moved away from is filled rather than
		// left with the old frame.
		graphics.fillRect(x + 26 + 33, y - 58 + 58, 57, 160);
		graphics.drawImage(sheets[17][4], x + 25 + 33, y + offset, Graphics.TOP
				| Graphics.LEFT);
		graphics.drawImage(sheets[17][3], x + 25 + 33, y - 58 + 58, Graphics.TOP
				| Graphics.LEFT);
		graphics.setColor(0x000000);
		// A black band across the bottom of the panel hides the strip once it reaches its lowest
		// point.
		graphics.fillRect(x + 0, y + 189 - 5, width, 20);
	}

	public void drawProgress(int total) {
		if (graphics == null)
			return;
		// Ticks above total + 1 draw nothing, so the last frame drawn is the one showing 100
		// percent.
		if ((timers[currentTimer] - 1) > total)
			return;
		clearScreen();
		// draw percent
		graphics.setColor(0xffffff);
		int baseY = height - 45;
		// The percentage is (tick - 1) * 100 / total; tick 11 with total 40 shows 25. total must
		// be nonzero.
		graphics.drawString("数据载入中" + ((timers[currentTimer] - 1) * 100 / total)
				+ "%", centerX, baseY, Graphics.BOTTOM | Graphics.HCENTER);
		// fill color
		graphics.setColor(0xdbb163);
		// The bar is 86 pixels wide at full progress; with tick 11 and total 40 it is 21 pixels
		// wide.
		graphics.fillRect(centerX - 43, baseY + 7,
				(timers[currentTimer] - 1) * 86 / total, 4);

		graphics.drawImage(images[17][5], centerX, height - 40, Graphics.TOP
				| Graphics.HCENTER);

	}

	/**
	 * Same guard and percentage text as drawProgress, without the bar or the image.
	 */
	public void drawLoadingProgress(int total) {
		if (graphics == null)
			return;
		if ((timers[currentTimer] - 1) > total)
			return;
		clearScreen();
		graphics.setColor(0xffffff);
		graphics.drawString("数据载入中" + ((timers[currentTimer] - 1) * 100 / total)
				+ "%", centerX, height - 45, Graphics.BOTTOM | Graphics.HCENTER);
	}

	public void drawMenuScreen(int page, int cursor) {
		if (graphics == null)
			return;
		if (page == MENU_MAIN) {
			// The main page uses background layer 1 and every other page layer 2.
			drawBackground(1);
		} else {
			drawBackground(2);
		}
		graphics.setColor(0xfdc800);
		switch (page) {

		case MENU_MAIN:
			// The clip keeps sliding menu slots from drawing outside the menu area until it is
			// reset below.
			graphics.setClip(46, 42, 185, 198);
			// This runs during a slide. Each slot moves by the remaining step count times its
			// per-slot deltas in menuSlots columns 2..4, and the item index shifts one place in the
			// slide direction so the labels track the motion.
			int actualSlideOffset = 6 - engine.repeatTimer;
		
			// Six slots are drawn; wrapIndex centres the cursor item in slot 3 and wraps the rest
			// round the 8 items.
			for (int i = 0; i < 6; i++) {
				int index = wrapIndex(cursor, i, 8);
				int pngIndex = 13;
				int dx = 61;
				int dy = 27;
				int x = menuSlots[i][0];
				int y = menuSlots[i][1];
				// repeatDir 1 and -1 place each slot between its rest position and the
				// neighbouring one and shift its label one item; 0 leaves the slots at rest.
				switch (engine.repeatDir) {
				case 1:
					x = menuSlots[i][0] + actualSlideOffset * menuSlots[i][2];
					y = menuSlots[i][1] + actualSlideOffset * menuSlots[i][3];
					// With repeatDir 1 every label moves one item forward, wrapping 7 to 0.
					index = (index + 1) % 8;
					break;
				case -1:
					x = menuSlots[i][0] + actualSlideOffset * menuSlots[i][4];
					y = menuSlots[i][1] - actualSlideOffset * menuSlots[i][3];
					index = index - 1;
					if (index < 0)
						index = 8 + index;
					break;
				case 0:
					// At rest, slot 3 holds the cursor and alternates between frames 13 and 14
					// every 3 ticks.
					if (i == 3) {
						int flashRate = 3;
						if ((timers[currentTimer] / flashRate) % 2 == 0) {
							pngIndex = 14;
						}
					}
					break;
				}
				// Each button is drawn as two halves meeting at x + 60: the frame as is, anchored
				// at its right edge, then mirrored with transform 2 anchored at its left edge.
				drawSprite(10, pngIndex, x + 60, y, Graphics.TOP
						| Graphics.RIGHT);
				drawTransformedRegion(10, pngIndex, x + 60, y, Graphics.TOP
						| Graphics.LEFT, 2);
				graphics.setColor(this.textColor);
				// Item 1 is greyed out until saveData[0][6] is set.
				if (index == 1 && engine.saveData[0][6] == 0) {
					graphics.setColor(128, 128, 128);
				}

				// Labels are bottom-anchored at 24 pixels below the slot top and centred 61 pixels
				// to the right.
				graphics.drawString( mainMenuItems[index], x + dx ,y + dy - 3, Graphics.BOTTOM
						| Graphics.HCENTER);

			}
			// The clip is restored before the soft-key icons, which lie outside the menu area.
			graphics.setClip(0, 0, width, height);
			drawOkCancel("ok", "cancel");
			break;
		case MENU_SET:

			String menuItemsStrings[] = { "声音", "帮助", "重新开始", };
			final int pngIds[] = { 13, 14 };
			// Only the first row, sound, is drawn. volume must be 0..2 to index the level
			// labels.
			for (int i = 0; i < 1; i++) {
				// The row equal to selectedOption uses frame 14, any other row frame 13.
				int pngIndex = pngIds[i == selectedOption ? 1 : 0];
				drawSprite(10, pngIndex, 90, 140 + i * 30, Graphics.BOTTOM
						| Graphics.RIGHT);
				
				pngIndex = pngIds[i == selectedOption ? 1 : 0];
				drawTransformedRegion(10, pngIndex, 90, 140 + i * 30,Graphics.BOTTOM
						| Graphics.LEFT, 2);
				graphics.drawString(menuItemsStrings[i],  90, 134 + 30 * i, Graphics.BOTTOM
						| Graphics.HCENTER);
				// volume level
				if (i == 0) {
					String str[] = { "关", "小", "大", };
					graphics.setColor(this.textColor);
					// Volume 0, 1 or 2 picks one of the three level labels.
					graphics.drawString(str[engine.volume], 180, 134, Graphics.BOTTOM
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
			// The sequence runs 45, 44, 43, 41, 42 and back, giving a back-and-forth animation.
			byte[] anim = new byte[] { 45, 44, 43, 41, 42, 41, 43, 44 };
			// Each frame lasts two ticks, so the eight entries repeat every 16 ticks.
			byte frameIndex = anim[(timers[currentTimer] / 2 % anim.length)];
			// The same animation is drawn 57 pixels right of centre and mirrored 57 pixels left of
			// it.
			int horizontalOffset = -12 + 69;
			drawSprite(15, frameIndex, centerX + horizontalOffset, 55, Graphics.VCENTER
					| Graphics.LEFT);
			frameIndex = anim[(timers[currentTimer] / 2 % anim.length)];
			drawTransformedRegion(15, frameIndex, centerX - horizontalOffset,
					55,  Graphics.VCENTER | Graphics.RIGHT, 2);

			graphics.setColor(textColor);
			int y = 70;

			// Title plate drawn as two halves around centerX, the right half mirrored.
			drawSprite(10, 17, centerX, y,
					Graphics.BOTTOM | Graphics.RIGHT);
			drawTransformedRegion(10, 17, centerX, y,
					Graphics.BOTTOM | Graphics.LEFT, 2);

			// helpPage must index GameData.helpTexts. Column 0 is drawn as the title and
			// column 1 as the wrapped body.
			graphics.drawString(GameData.helpTexts[engine.helpPage][0], centerX, y
					- 6, Graphics.BOTTOM | Graphics.HCENTER);

			String str = GameData.helpTexts[engine.helpPage][1];
			// The body is wrapped into a box 40 pixels in from each side.
			drawWrappedText(graphics, str, 40, 80, width - 80, height * 4,
					textColor);

			drawOkCancel("", "return");
			break;
		case MENU_ABOUT:
			String aboutLines[] = { "示例无线代理发行", "客服电话：000-00000000", "客服email：",
					"  support@mail.example", "内容提供：示例工作室" };
			graphics.setColor(textColor);
			for (int i = 0; i < aboutLines.length; i++) {
				graphics.drawString(aboutLines[i], 20, 45 + i * 25, Graphics.TOP
						| Graphics.LEFT);
			}
			drawOkCancel("", "return");
			break;
		case MENU_RECORD:
			 byte pairs[][] = new byte[][]{
							{  0, 1, 2, 3, 4, 5, -1, -1 }, { -1, -1, 5, 4, 3, 2, 1,
							0 }
				};
			 // Row 0 is used when slideDirection is -1 and row 1 otherwise, so slideStep must stay
			 // within 0..7. For slideDirection -1 or 1 the sign cancels and tabOffset equals the
			 // table value (slideDirection -1, slideStep 2 gives 2). slideDirection 0 gives 0, so both tabs
			 // rest in place.
			 actualSlideOffset = pairs[(slideDirection == -1 ? 0 : 1)][slideStep]* slideDirection;
			 // The tab offset grows towards one end of the table, so the two tabs swap places
			 // during a slide.
			 int tabOffset = slideDirection == -1 ? pairs[0][slideStep]* slideDirection * -1
					: pairs[1][slideStep] * slideDirection;
			drawSprite(10, 17, centerX + 3 - tabOffset , 70
					- tabOffset + 3, Graphics.BOTTOM | Graphics.RIGHT);
			drawTransformedRegion(10, 17, centerX + 3 - tabOffset,70
					- tabOffset + 3, Graphics.BOTTOM | Graphics.LEFT, 2);
			// The front tab's title follows rankPage and the back tab shows the other ranking, so
			// pressing across swaps which one is on top.
			String backTitle = ((engine.rankPage == 1) ? "战役" : "死斗") + "排行";
			graphics.drawString(backTitle, centerX + 3 - tabOffset, 67 - tabOffset, Graphics.BOTTOM
					| Graphics.HCENTER);
			
			drawSprite(10, 17, centerX - 2 + tabOffset, 68
					+ tabOffset, Graphics.BOTTOM | Graphics.RIGHT);
			drawTransformedRegion(10, 17, centerX - 2 + tabOffset, 68
					+ tabOffset, Graphics.BOTTOM | Graphics.LEFT, 2);
			String frontTitle = ((engine.rankPage == 0) ? "战役" : "死斗") + "排行";
			graphics.drawString(frontTitle, centerX - 2 + tabOffset , 62 + tabOffset, Graphics.BOTTOM
					| Graphics.HCENTER);
		    anim = new byte[] { 45, 44, 43, 41, 42, 41, 43, 44 };
			frameIndex = anim[(timers[currentTimer] / 2 % anim.length)];
			horizontalOffset = -12 + 69;
			drawSprite(15, frameIndex, centerX + horizontalOffset, 50, Graphics.VCENTER
					| Graphics.LEFT);
			frameIndex = anim[(timers[currentTimer] / 2 % anim.length)];
			drawTransformedRegion(15, frameIndex, centerX - horizontalOffset, 50,
					Graphics.VCENTER | Graphics.RIGHT, 2);

			
			// Rank numbers 1 to 3 sit 30 pixels apart, on the same rows as the entries.
			for (int i = 1; i < 4; i++) {
				graphics.drawString("" + i, 40, 100 + i * 30, Graphics.BOTTOM
						| Graphics.HCENTER);
			}

			if (engine.rankPage == 0) {
				for (int i = 0; i < 3; i++) {
					// highScores holds (index, value) pairs. Entries 0..5 are three rows for mode
					// 0 and entries 6..11 are three rows for mode 1. Each stored index must be
					// valid for chapterNames or rankNames.
					graphics.drawString(chapterNames[(engine.highScores[i * 2])],
							80, 130 + i * 30, Graphics.BOTTOM | Graphics.LEFT);
					// Mode 0 values are shown as percentages, mode 1 values as plain numbers.
					graphics.drawString((engine.highScores[i * 2+1]) + "%",
							190, 130 + i * 30, Graphics.BOTTOM | Graphics.LEFT);
				}
			}
			if (engine.rankPage == 1) {
				for (int i = 0; i < 3; i++) {
					graphics.drawString(rankNames[(engine.highScores[6 + i * 2])],
							80, 130 + i * 30, Graphics.BOTTOM | Graphics.LEFT);
					graphics.drawString((engine.highScores[6 + i * 2 + 1]) + "",
							190, 130 + i * 30, Graphics.BOTTOM | Graphics.LEFT);
				}
			}
			drawOkCancel("", "return");
			break;
		}
	}

	private int wrapIndex(int selectedIndex, int i, int numItems) {
		// Slot i shows the item i - 3 places from the cursor. With cursor 1 and 8 items, slot 0
		// gives -2, which wraps to 6. Offsets below -numItems would not wrap fully.
		int index = selectedIndex + (i < 3 ? -(3 - i) : i - 3);
		if (index < 0) {
			index = numItems + index;
		}

		// The modulo wraps values past the end, so cursor 7 in slot 5 gives 9, which becomes 1.
		index %= numItems;
		return index;
	}

	/**
	 * Empty: the listener callback needs no drawing response here.
	 */
	public void onStateChanged(int newState) {
	}

	public void drawGameOver(int selectedIndex) {
		if (graphics == null)
			return;
		clearScreen();

		graphics.setColor(0xff0000);

		// The background layout altRegions[3] of group 11 is drawn before the panel, so it needs
		// that group loaded.
		drawSprites(11, altRegions[3]);

		// The question panel only appears after 30 ticks; before that only the background shows.
		if (timers[currentTimer] > 30) {
			drawPanel(8, 114, width - 8, 210, 2, "");

			graphics.setColor(textColor);
			// The selected option uses button frame 19 and the other frame 18.
			drawSprite(10, (selectedIndex == 0) ? 19 : 18, centerX - 30 , 210 - 7, Graphics.BOTTOM
					| Graphics.HCENTER);

			drawSprite(10, (selectedIndex == 1) ? 19 : 18, centerX + 30, 210 - 7, Graphics.BOTTOM
					| Graphics.HCENTER);
			graphics.setColor(textColor);
			graphics.drawString("是否继续挑战?", centerX, 140, Graphics.BOTTOM
					| Graphics.HCENTER);
			// The selected answer is drawn white and the other in textColor.
			graphics.setColor((selectedIndex == 0) ? 0xffffff : textColor);
			graphics.drawString("是", centerX - 30, 200, Graphics.BOTTOM
					| Graphics.HCENTER);

			graphics.setColor((selectedIndex == 1) ? 0xffffff : textColor);
			graphics.drawString("否", centerX + 30, 200, Graphics.BOTTOM
					| Graphics.HCENTER);
			drawOkCancel("ok", "cancel");
		}
	}

	public void drawVictoryText() {
		if (graphics == null)
			return;
		clearScreen();
		drawSprites(11, altRegions[0]);
		// Columns are laid right to left from startX, which grows by one pixel per tick, so the
		// text moves right and later columns come onto the screen as earlier ones leave.
		drawVerticalText(graphics, historyText, 20 + timers[currentTimer], 22, width - 40, height - 20
				- 20, 0xFFFFFF);
		// Only the hint is drawn here; the keys it names are handled by the engine.
		graphics.drawString("5键加速 0键跳过", centerX, height - 5, Graphics.BOTTOM
				| Graphics.HCENTER);
	}

	public void drawResults(int mode, int rank) {
		this.drawBackground(3);
		// x offsets of the rating pieces, indexed by piece count and piece
		final byte[][] pieceOffsets = { new byte[0], new byte[0], { 20, -20 }, { 40, 0, -40 }, { 60, 20, -20, -60 }, { 80, 40, 0, -40, -80 } };
		this.graphics.setColor(this.textColor);
		// Title plate drawn as a normal right half and a mirrored left half meeting at centerX.
		this.drawSprite(10, 17, this.centerX, 60, Graphics.RIGHT | Graphics.BOTTOM);
		this.drawTransformedRegion(10, 17, this.centerX, 60, Graphics.LEFT | Graphics.BOTTOM, 2);
		if (mode == 0) {
			final String[] gradeNames = { "九", "八", "七", "六", "五", "四", "三", "二", "一", "极" };
			this.graphics.drawString(this.chapterNames[this.engine.stageIndex], this.centerX, 55, Graphics.HCENTER | Graphics.BOTTOM);
			this.drawPortrait(this.engine.player.kind, 37, 141, 0);
			this.graphics.setColor(this.textColor);
			this.graphics.drawString("获得杀气：", 70, 110, Graphics.LEFT | Graphics.BOTTOM);
			this.graphics.drawString("武将击破：", 70, 140, Graphics.LEFT | Graphics.BOTTOM);
			this.graphics.drawString("杂兵击破：", 70, 170, Graphics.LEFT | Graphics.BOTTOM);
			this.graphics.drawString("残余体力：", 70, 200, Graphics.LEFT | Graphics.BOTTOM);
			this.graphics.drawString("综合评价：", 20, 230, Graphics.LEFT | Graphics.BOTTOM);
			// Every step below advances at most one counter per paint, so the result animation
			// runs at the frame rate.
			if (this.timers[this.currentTimer] > 20) {
				// count the shown score up digit by digit, then the percentages, then reveal the rating
				if (this.engine.resultStats[0] % 10 > this.engine.resultStats[4] % 10) {
					this.engine.resultStats[4]++;
				}
				else if (this.engine.resultStats[0] / 10 % 10 > this.engine.resultStats[4] / 10 % 10) {
					this.engine.resultStats[4] += 10;
				}
				else if (this.engine.resultStats[0] / 100 % 10 > this.engine.resultStats[4] / 100 % 10) {
					this.engine.resultStats[4] += 100;
				}
				else if (this.engine.resultStats[0] / 1000 % 10 > this.engine.resultStats[4] / 1000 % 10) {
					this.engine.resultStats[4] += 1000;
				}
				else if (this.engine.resultStats[1] <= this.engine.resultStats[5] && this.engine.resultStats[2] <= this.engine.resultStats[6] && this.engine.resultStats[3] <= this.engine.resultStats[7]) {
					// A positive resultStats[8] counts down with a white flash strip at the
					// bottom.
					if (this.engine.resultStats[8] > 0) {
						this.engine.resultStats[8]--;
						this.graphics.setColor(16777215);
						this.graphics.fillRect(0, 250, this.width, 20);
					}
					else if (this.engine.resultStats[8] == 0) {
						this.engine.resultStats[8] = this.engine.nextResultMessage(0);
					}
					else if (this.engine.resultStats[9] > 0) {
						this.engine.resultStats[9]--;
						this.graphics.setColor(16777215);
						this.graphics.fillRect(0, 250 + 8, this.width, 4);
						// Entries of -1 in a piece sequence are gaps and are skipped, but still
						// count towards the sequence length that selects the offsets.
						for (int i = 0; i < this.storyRatingPieces[rank].length; ++i) {
							if (this.storyRatingPieces[rank][i] != -1) {
								final byte piece = this.storyRatingPieces[rank][i];
								this.drawSprite(10, piece, this.centerX + pieceOffsets[this.storyRatingPieces[rank].length][i], 250 + 10, Graphics.HCENTER | Graphics.VCENTER);
							}
						}
					}
					else {
						for (int j = 0; j < this.storyRatingPieces[rank].length; ++j) {
							if (this.storyRatingPieces[rank][j] != -1) {
								final byte piece = this.storyRatingPieces[rank][j];
								this.drawSprite(10, piece, this.centerX + pieceOffsets[this.storyRatingPieces[rank].length][j], 250 + 10, Graphics.HCENTER | Graphics.VCENTER);
							}
						}
						// rank selects both the piece sequence and the grade name, so it must stay
						// within both arrays.
						this.graphics.drawString("综合评价：" + gradeNames[rank] + "品", 20, 230, Graphics.LEFT | Graphics.BOTTOM);
					}
				}
				else {
					// The three percentages count up by one per paint, the second only after tick
					// 30 and the third after tick 40, so they start one after another.
					if (this.engine.resultStats[1] > this.engine.resultStats[5]) {
						this.engine.resultStats[5]++;
					}
					if (this.timers[this.currentTimer] > 30 && this.engine.resultStats[2] > this.engine.resultStats[6]) {
						this.engine.resultStats[6]++;
					}
					if (this.timers[this.currentTimer] > 40 && this.engine.resultStats[3] > this.engine.resultStats[7]) {
						this.engine.resultStats[7]++;
					}
				}
			}
			// Shown values are redrawn every paint, whichever step ran above.
			this.graphics.drawString(new StringBuffer().append(this.engine.resultStats[4]).append("").toString(), 195, 110, Graphics.RIGHT | Graphics.BOTTOM);
			this.graphics.drawString(new StringBuffer().append(this.engine.resultStats[5]).append("%").toString(), 195, 140, Graphics.RIGHT | Graphics.BOTTOM);
			this.graphics.drawString(new StringBuffer().append(this.engine.resultStats[6]).append("%").toString(), 195, 170, Graphics.RIGHT | Graphics.BOTTOM);
			this.graphics.drawString(new StringBuffer().append(this.engine.resultStats[7]).append("%").toString(), 195, 200, Graphics.RIGHT | Graphics.BOTTOM);
		}
		else if (mode == 1) {
			final String[] survivalGradeNames = { "六", "五", "四", "三", "二", "一" };
			this.graphics.drawString("死斗模式", this.centerX, 55, Graphics.HCENTER | Graphics.BOTTOM);
			this.drawPortrait(this.engine.player.kind, 37, 141, 0);
			this.graphics.setColor(this.textColor);
			this.graphics.drawString("武将击破：", 70, 110, Graphics.LEFT | Graphics.BOTTOM);
			this.graphics.drawString("敌人击破：", 70, 140, Graphics.LEFT | Graphics.BOTTOM);
			this.graphics.drawString("获得分数：", 70, 170, Graphics.LEFT | Graphics.BOTTOM);
			this.graphics.drawString("综合评价：", 20, 230, Graphics.LEFT | Graphics.BOTTOM);
			// In survival mode the three totals are shown at once without counting up.
			this.graphics.drawString(new StringBuffer().append(this.engine.resultStats[0]).append("").toString(), 185, 110, Graphics.RIGHT | Graphics.BOTTOM);
			this.graphics.drawString(new StringBuffer().append(this.engine.resultStats[1]).append("").toString(), 185, 140, Graphics.RIGHT | Graphics.BOTTOM);
			this.graphics.drawString(new StringBuffer().append(this.engine.resultStats[2]).append("").toString(), 185, 170, Graphics.RIGHT | Graphics.BOTTOM);
			if (this.timers[this.currentTimer] > 20) {
				// resultStats[3] flashes the bottom strip while it counts down.
				if (this.engine.resultStats[3] > 0) {
					this.engine.resultStats[3]--;
					this.graphics.setColor(16777215);
					this.graphics.fillRect(0, 250, this.width, 20);
				}
				else if (this.engine.resultStats[3] == 0) {
					// -4 is below zero, so neither earlier branch runs again and the resultStats[4]
					// countdown follows.
					this.engine.resultStats[3] = -4;
				}
				else if (this.engine.resultStats[4] > 0) {
					// resultStats[4] then counts down while the pieces are drawn under a thin
					// white line.
					this.engine.resultStats[4]--;
					this.graphics.setColor(16777215);
					this.graphics.fillRect(0, 250 + 8, this.width, 4);
					for (int k = 0; k < this.survivalRatingPieces[rank].length; ++k) {
						if (this.survivalRatingPieces[rank][k] != -1) {
							final byte piece = this.survivalRatingPieces[rank][k];
							this.drawSprite(10, piece, this.centerX + pieceOffsets[this.survivalRatingPieces[rank].length][k], 250 + 10, Graphics.HCENTER | Graphics.VCENTER);
						}
					}
				}
				else {
					for (int l = 0; l < this.survivalRatingPieces[rank].length; ++l) {
						if (this.survivalRatingPieces[rank][l] != -1) {
							final byte piece = this.survivalRatingPieces[rank][l];
							this.drawSprite(10, piece, this.centerX + pieceOffsets[this.survivalRatingPieces[rank].length][l], 250 + 10, Graphics.HCENTER | Graphics.VCENTER);
						}
					}
					this.graphics.drawString("综合评价：" + survivalGradeNames[rank] + "阶", 20, 230, Graphics.LEFT | Graphics.BOTTOM);
				}
			}
		}
		// blinking "continue" prompt
		if (this.timers[this.currentTimer] > 20 && this.engine.messageId < 0 && this.timers[this.currentTimer] / 3 % 2 == 0) {
			this.graphics.setColor(16777215);
			this.graphics.drawString("按5键继续", this.centerX, this.height - 15, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	public void drawPauseMenu(int cursor) {
		this.drawBackground(2);
		// Cursor values start at 10, so cursor 10 highlights row 0 and cursor 12 row 2.
		final int selectedRow = cursor - 10;
		this.graphics.setColor(this.textColor);
		for (int i = 0; i < this.menuItems.length; ++i) {
			// Rows are 42 pixels apart and each button is drawn as two halves meeting at centerX.
			this.drawSprite(10, i != selectedRow ? 13 : 14, this.centerX, 64 + 42 * i, Graphics.RIGHT | Graphics.TOP);
			this.drawTransformedRegion(10, i != selectedRow ? 13 : 14, this.centerX, 64 + 42 * i, Graphics.LEFT | Graphics.TOP, 2);
			this.graphics.drawString(this.menuItems[i], this.centerX, 87 + 42 * i, Graphics.HCENTER | Graphics.BOTTOM);
		}
		final String[] tips = { "常升级可使游戏更轻松", "濒死状态怒气自动增加", "多走动,别被围", "不要吝啬无双攻击", "顶级武器属性非常强大", "要合理安排经验分配", "选关时可以更换角色", "蓄力攻击不会被打断", "击破武将士兵停止刷新" };
		this.graphics.setColor(16777215);
		// tipIndex must index the nine tips.
		this.graphics.drawString(tips[this.engine.tipIndex], this.centerX, 260, Graphics.HCENTER | Graphics.TOP);
		this.drawOkCancel("ok", "");
	}

    public void drawUpgrade(int status, int slot) {	//绘制武将战斗状态面板
        int i, j;
        String[][] tabLabels = {
            {
				"生  命", "攻  击", "重  击", "武  器"}, {
				"攻击符", "重击符", "青龙之书", "攻击之书", "重击之书", "生命之书"}
        };	//文字
        String[][] weaponNames = {
            {
				"长枪", "钢枪", "霸王枪", "龙啸", "青龙逆鳞"}, {
				"铁剑", "越女剑", "青锋剑", "凤鸣", "朱雀炽焰"}
        };
        byte[] anim = {
            45, 44, 43, 41, 42, 41, 43, 44
        };
        // Columns 2 to 5 of the player's save row are the four levels, 17 to 20 their progress and
        // 1 the experience, so slot t reads level t and progress 4 + t.
        int[] selectCharStatus = {
            engine.saveData[engine.player.kind][2], engine.saveData[engine.player.kind][3], engine.saveData[engine.player.kind][4], engine.saveData[engine.player.kind][5], engine.saveData[engine.player.kind][17], engine.saveData[engine.player.kind][18], engine.saveData[engine.player.kind][19], engine.saveData[engine.player.kind][20], engine.saveData[engine.player.kind][1]	//0-3生命攻击重击武器等级,4-7升级进度,8经验
        };
        // Three values per weapon level, starting at level * 3 - 3: attack, critical percent and
        // life. For kind 0, level 2 reads 180, 0 and 100.
        short[][] weaponBonuses = {
            {
				80, 0, 0, 180, 0, 100, 300, 1, 400, 600, 3, 700, 1000, 10, 1000}, {
				80, 0, 0, 200, 1, 0, 350, 3, 100, 700, 6, 400, 1200, 15, 700}
        };

        drawBackground(1);
        graphics.setColor(textColor);	//字体颜色

        //外框
        byte[][] steps = {
            {
				0, 1, 2, 3, 4, 5, -1, -1}, {
				-1, -1, 5, 4, 3, 2, 1, 0}
        };
        i = steps[slideDirection == -1 ? 0 : 1][slideStep] * slideDirection;
        int dx = 0;
        if (slideDirection == -1) {
            // For slideDirection -1 the two sign flips cancel, so dx is the table value; with
            // slideStep 3 it is 3.
            dx = steps[0][slideStep] * slideDirection * -1;
        } else {
            dx = steps[1][slideStep] * slideDirection;
        }
        drawSprite(10, 17, centerX + 3 - dx, 63 - dx, Graphics.BOTTOM | Graphics.RIGHT);
        drawTransformedRegion(10, 17, centerX + 3 - dx, 63 - dx, Graphics.BOTTOM | Graphics.LEFT, 2);
        // The tab titles swap with status: the front tab names the current page and the back tab
        // the other one.
        graphics.drawString(status == 1 ? "人物升级" : "物品收集", centerX + 3 - dx, 60 - dx, Graphics.BOTTOM | Graphics.HCENTER);
        drawSprite(10, 17, centerX - 2 + dx, 58 + dx, Graphics.BOTTOM | Graphics.RIGHT);
        drawTransformedRegion(10, 17, centerX - 2 + dx, 58 + dx, Graphics.BOTTOM | Graphics.LEFT, 2);
        graphics.drawString(status == 0 ? "人物升级" : "物品收集", centerX - 2 + dx, 55 + dx, Graphics.BOTTOM | Graphics.HCENTER);

        //人物图像
        j = anim[timers[currentTimer] / 2 % anim.length];
        drawSprite(15, j, centerX + 57, 45, Graphics.LEFT | Graphics.VCENTER);
        j = anim[timers[currentTimer] / 2 % anim.length];
        drawTransformedRegion(15, j, centerX - 57, 45, Graphics.RIGHT | Graphics.VCENTER, 2);

        if (status == 0) {//状态面板
            // With perfectRun set the experience is hidden behind dashes.
            graphics.drawString("经验：" + (engine.perfectRun ? "----" : (selectCharStatus[8] + "")), 22, 84, Graphics.BOTTOM | Graphics.LEFT);	//当前经验
            // A weapon above level 3 or any stat above level 9 counts as maxed and shows dashes
            // instead of the points still needed.
            if ((slot == 3 && selectCharStatus[3] > 3) || (selectCharStatus[slot] > 9)) {
                graphics.drawString("升级：----", centerX, 84, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                // Points still needed are the expTable entry for the slot's level minus its
                // progress; a need of 50 with progress 20 shows 30.
                graphics.drawString("升级：" + (GameData.expTable[slot][selectCharStatus[slot]] - selectCharStatus[4 + slot]), centerX, 84, Graphics.BOTTOM | Graphics.LEFT);
            }

            //属性选择
            for (int t = 0; t < 4; t++) {
                drawSprite(10, t == slot ? 14 : 13, 75, 90 + t * 30, Graphics.RIGHT | Graphics.TOP);
                drawTransformedRegion(10, t == slot ? 14 : 13, 75, 90 + t * 30, Graphics.LEFT | Graphics.TOP, 2);
                graphics.setColor(0x000000);
                graphics.fillRect(120, 112 + t * 30, 79, 5);
                graphics.setColor(0x00ff00);
                // The green bar is 79 pixels at full progress; progress 20 of 50 gives 31 pixels.
                // The expTable entry for the level must be nonzero.
                graphics.fillRect(120, 112 + t * 30, 79 * selectCharStatus[4 + t] / GameData.expTable[t][selectCharStatus[t]], 5);
                for (int l = 0; l < 5; l++) {
                    // l / 4 is 0 for the first four icons and 1 for the fifth, so frames 34, 34,
                    // 34, 34 and 35 are drawn 16 pixels apart.
                    j = 34 + l / 4;
                    drawSprite(13, j, 120 + 16 * l, 118 + t * 30, Graphics.BOTTOM | Graphics.LEFT);
                }
                graphics.setColor(t == slot ? 0xffffff : textColor);
                graphics.drawString(tabLabels[0][t], 75, 93 + t * 30, Graphics.HCENTER | Graphics.TOP);
            }

            String[] grades = new String[]{"一", "二", "三", "四", "顶"};
            graphics.setColor(textColor);
            graphics.drawString(engine.player.maxHp + "", 155, 113, Graphics.HCENTER | Graphics.BOTTOM);	//生命
            graphics.drawString(selectCharStatus[0] + "级", 230, 113, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawString(engine.player.attack + "", 155, 143, Graphics.HCENTER | Graphics.BOTTOM);	//攻
            graphics.drawString(selectCharStatus[1] + "级", 230, 143, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawString(engine.player.critChance + "%", 155, 173, Graphics.HCENTER | Graphics.BOTTOM);	//重击秒率
            graphics.drawString(selectCharStatus[2] + "级", 230, 173, Graphics.RIGHT | Graphics.BOTTOM);
            // Weapon level runs from 1, so level - 1 picks the name for this kind.
            graphics.drawString(weaponNames[engine.player.kind][selectCharStatus[3] - 1], 158, 203, Graphics.HCENTER | Graphics.BOTTOM);	//武器
            // Icons alternate by role. For example, level 3 with kind 1 gives icon 5.
            i = (selectCharStatus[3] - 1) * 2 + engine.player.kind;
            drawSprite(14, i, 50, 240, Graphics.LEFT | Graphics.TOP);
            // The three bonus lines read the attack, critical and life entries for the current
            // weapon level.
            graphics.drawString("攻击+" + weaponBonuses[engine.player.kind][selectCharStatus[3] * 3 - 3], 112, 240, Graphics.LEFT | Graphics.TOP); //武器加成
            graphics.drawString("重击+" + weaponBonuses[engine.player.kind][selectCharStatus[3] * 3 - 2] + "%", 112, 260, Graphics.LEFT | Graphics.TOP); //武器加成
            graphics.drawString("生命+" + weaponBonuses[engine.player.kind][selectCharStatus[3] * 3 - 1], 112, 280, Graphics.LEFT | Graphics.TOP); //武器加成
            // grades has five entries, so weapon level must be 1 to 5 here.
            graphics.drawString(grades[selectCharStatus[3] - 1] + "级", 64, 275, Graphics.HCENTER | Graphics.TOP);
        } else if (status == 1) { //物品收集
            // The third item label depends on the player kind and is rewritten on every draw.
            tabLabels[1][2] = engine.player.kind == 0 ?
				"青龙之书" : "朱雀之书";
            for (int t = 0; t < 6; t++) {
                drawSprite(10, t == slot ? 14 : 13, 80, 70 + t * 30, Graphics.RIGHT | Graphics.TOP);
                drawTransformedRegion(10, t == slot ? 14 : 13, 80, 70 + t * 30, Graphics.LEFT | Graphics.TOP, 2);
                graphics.setColor(t == slot ? 0xffffff : textColor);
                graphics.drawString(tabLabels[1][t], 80, 72 + t * 30, Graphics.HCENTER | Graphics.TOP);

                // Items 0 and 1 come from save columns 9 and 10, items 2 to 5 from columns 12 to
                // 15, skipping column 11.
                String items = String.valueOf(engine.saveData[engine.player.kind][t < 2 ?
					9 + t : 10 + t]);
                // Only items 2 to 5 are shown against a maximum of 20.
                if (t > 1) {
                    items += "/20";
                }
                graphics.drawString(items, 150, 72 + t * 30, Graphics.LEFT | Graphics.TOP);
            }
            graphics.setColor(0xffffff);
            // The detail hint blinks five ticks on and five off.
            if (timers[currentTimer] / 5 % 2 == 0) {
                graphics.drawString("按5键查看详细信息", centerX, 270, Graphics.HCENTER | Graphics.TOP);
            }
        }
        drawOkCancel("", "cancel");
    }

    public void setTimers(int[] ticks) {
        // The array reference itself is stored, so changes the caller makes to it are seen by
        // every later draw.
        timers = ticks;
    }

//	绘制人物各部件 图像索引、动作、方向、x坐标、y坐标、动作行、动作列
    private void drawCharacterParts(int index, int action, int dir, int x, int y, int rowIndex, int colIndex) { //colIndex<0 则 -colIndex 为直接节点id
        // A non-negative colIndex looks up the node in frameTable for this set, row and column; a
        // negative one is the node id itself, so -7 gives node 7.
        int handle =
			colIndex >= 0 ? GameData.frameTable[index][rowIndex][colIndex][0] : -colIndex;	//行动图像节点索引
        // Each part row of the node gives a sprite-frame index, a layout code and x and y offsets.
        for (int i = 0; i < engine.frameParts[index][handle].length; i++) {
            short imgIndex = engine.frameParts[index][handle][i][0];
            // spriteFrames column 0 names the image group and column 5 the frame drawn. The x
            // offset is multiplied by the facing sign, and the facing transform is XORed into the
            // part's own transform.
            drawTransformedRegion(
				engine.spriteFrames[GameData.spriteSets[index]][imgIndex][0],
				engine.spriteFrames[GameData.spriteSets[index]][imgIndex][5], x - engine.frameParts[index][handle][i][2] * flags[dir][2], y + engine.frameParts[index][handle][i][3],
				anchors[dir][engine.frameParts[index][handle][i][1]], transforms[engine.frameParts[index][handle][i][1]] ^ flags[dir][0]);
        }
    }

    public int[] getRegion(final int group, final int frame) {
        int[] region = null;
        // Only groups up to 6 (spriteFrames) and from 10 (imageBoxes) have regions. Any other group
        // yields null, so drawSprite and drawTransformedRegion must never be given groups 7 to 9.
        if (group <= 6) {
            // spriteFrames columns 1 to 4 give x, y, width and height within the group sheet.
            region = new int[]{
				engine.spriteFrames[group][frame][1], engine.spriteFrames[group][frame][2], engine.spriteFrames[group][frame][3], engine.spriteFrames[group][frame][4]
            };
        }
        if (group >= 10) {
            // Group numbers from 10 are translated to an imageBoxes set first; 11 maps to set 7.
            final int index = toIndex(group);
            region = new int[]{
				GameData.imageBoxes[index][frame][0], GameData.imageBoxes[index][frame][1], GameData.imageBoxes[index][frame][2], GameData.imageBoxes[index][frame][3]
            };
        }
        return region;
    }

    protected void drawTransformedRegion(final int group, final int frame, final int x, final int y, int anchor, final int transform) {
        // Always draws from images[group][0], so the group must be loaded as a single sheet.
        final int[] region = getRegion(group, frame);
        this.graphics.drawRegion(this.images[group][0], region[0], region[1], region[2], region[3], transform, x, y, anchor);
    }

    public void drawSprite(final int group, final int frame, final int x, final int y, int anchor) {
        final int[] region = getRegion(group, frame);
        // Same as drawTransformedRegion with transform 0.
        this.graphics.drawRegion(this.images[group][0], region[0], region[1], region[2], region[3], 0, x, y, anchor);
    }

    public void clearScreen() {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, width, height);
    }

    public void startThread() {
        // The thread runs run on this canvas until finished is set.
        new Thread(this).start();
    }

    protected long currentTime() {	//系统
        return System.currentTimeMillis();
    }

    protected void hideNotify() {
        // Screens 0, 1 and 7 are not paused. Skipping 7 keeps a second hide from overwriting
        // pauseReturnState with the pause screen itself.
        if (engine.state != 0 && engine.state != 1 && engine.state != 7) {
            // The state to resume is saved before switching to the pause state 7, and the music is
            // paused.
            engine.pauseReturnState = engine.state;
            engine.state = 7;
            engine.pauseMusic();
        }
    }

    protected void showNotify() {
    }

    private void allocateImages() {
        // Group numbers passed to loadImages must be below 19.
        images = new Image[19][];
        loaded = new boolean[19];
    }

    public void loadImages(final int group) {
        // A group is decoded once. Call loadImages again only after clearing loaded[group].
        if (loaded[group]) {
            return;
        }
        images[group] = null;
        // The group file is read with a byte offset of 7 and split into images using the group's
        // byte lengths.
        final Image[] loadedFrames = splitImages(readResource(imageLengths[group], "/data/" + group + ".png", 7), imageLengths[group]);	//读取组图
        // Groups 7 to 9 are tile sheets cut into equal cells, group 17 keeps every image of its
        // file, and any other group keeps only the first image as a sheet.
        if (group > 6 && group <= 9) {
            splitImage(group, loadedFrames[0]);
        } else if (group == 17) {
            images[group] = loadedFrames;
        } else {
            images[group] = new Image[1];
            images[group][0] = loadedFrames[0];
        }
        // The flag is set only after images[group] has been assigned.
        loaded[group] = true;
    }

    void splitImage(final int group, final Image image) {
        images[group] = null;
        images[group] = new Image[frameCounts[group]];
        int x = 0;
        int y = 0;
        for (int i = 0; i < images[group].length; ++i) {
            // Cells are taken row by row. For example, a 96 wide sheet with frameWidth 24 holds 4
            // cells per row, so cell 5 starts at x 24, y frameHeight. frameCounts[group] must not
            // exceed the cells the sheet holds.
            if (x >= image.getWidth()) {
                x = 0;
                y += frameHeight;
            }
            // Each cell is copied out as its own image, so tiles can later be drawn with drawImage
            // or a full-size drawRegion.
            images[group][i] = Image.createImage(image, x, y, frameWidth, frameHeight, 0);
            x += frameWidth;
        }
    }

//	绘制地图 地图索引、地图层索引
    public void drawTiledBackground(int mapIndex, int room) {
        // The view is the room rectangle from areaBounds; columns 0 and 1 are the top-left corner
        // and 2 and 3 the bottom-right.
        short viewX = GameData.areaBounds[mapIndex][room][0];
        short viewY = GameData.areaBounds[mapIndex][room][1];
        int viewWidth = GameData.areaBounds[mapIndex][room][2] - GameData.areaBounds[mapIndex][room][0];
        int viewHeight = GameData.areaBounds[mapIndex][room][3] - GameData.areaBounds[mapIndex][room][1];

        // In state 4 the survival zones replace the story room bounds.
        if (engine.state == 4) {
            viewX = GameData.survivalZones[mapIndex][room][0];
            viewY = GameData.survivalZones[mapIndex][room][1];
            viewWidth = GameData.survivalZones[mapIndex][room][2] - GameData.survivalZones[mapIndex][room][0];
            viewHeight = GameData.survivalZones[mapIndex][room][3] - GameData.survivalZones[mapIndex][room][1];
        }

        Graphics bufferGraphics = buffer.getGraphics();	//图像缓存
        DirectUtils.getDirectGraphics(bufferGraphics);
        // The tile sheet is 7 plus the map's theme, so the theme must select one of the cell-split
        // groups 7 to 9.
        int tileSheet = 7 + (engine.state == 4 ? engine.survivalThemes[mapIndex] : engine.stageThemes[mapIndex]);	//地图地砖序列号
        //地砖绘制
        for (int i = 0; i < viewWidth / frameWidth; i++) {
            for (int row = 0; row < viewHeight / frameHeight + 1; row++) {
                bufferGraphics.drawImage(images[tileSheet][0], i * frameWidth, row * frameHeight, Graphics.TOP | Graphics.LEFT);	//绘制地砖
            }
        }
        // layerHeaders columns 0 and 1 give a layer's origin in cells and columns 2 and 3 its size
        // in cells.
        for (int l = 0; l < engine.layerHeaders.length; ++l) {
            int layerX = engine.layerHeaders[l][0] * frameWidth;
            int layerY = engine.layerHeaders[l][1] * frameHeight;
            int viewYInLayer = viewY - layerY;
            // The first visible column comes from viewX and the first row from viewY relative to the
            // layer's top. Both clamp to 0 when negative.
            int firstCol = viewX < 0 ? 0 : viewX / frameWidth;
            int firstRow = viewYInLayer < 0 ? 0 : viewYInLayer / frameHeight;
            int lastCol = firstCol + viewWidth / frameWidth;
            // End indices are clamped to the layer's last column and row so that mapLayers is never
            // read past its size.
            if (lastCol > engine.layerHeaders[l][2] - 1) {
                lastCol = engine.layerHeaders[l][2] - 1;
            }
            int lastRow = firstRow + viewHeight / frameHeight;
            if (lastRow >= engine.layerHeaders[l][3] - 1) {
                lastRow = engine.layerHeaders[l][3] - 1;
            }
            // Only cells inside the view are visited, so drawing time follows the view size, not
            // the layer size.
            for (int row = firstRow; row <= lastRow; ++row) {
                for (int col = firstCol; col <= lastCol; ++col) {
                    // A cell of -1 is empty and leaves the base tile visible.
                    if (engine.mapLayers[l][row][col] != -1) {
                        // tileProperties column 2 is the cell within the sheet and column 3 the
                        // transform code.
                        byte tileFrame = engine.tileProperties[l][engine.mapLayers[l][row][col]][2];
                        int transform = tileTransforms[engine.tileProperties[l][engine.mapLayers[l][row][col]][3]];
                        Image tile = images[tileSheet][tileFrame];
                        int tileWidth = images[tileSheet][tileFrame].getWidth();
                        int tileHeight = images[tileSheet][tileFrame].getHeight();
                        // Positions are relative to the view origin: layer origin 0, column 5,
                        // frameWidth 24 and viewX 96 give x 24.
                        int tileX = layerX + col * frameWidth - viewX;
                        int tileY = layerY + row * frameHeight - viewY;
                        bufferGraphics.drawRegion(tile, 0, 0, tileWidth, tileHeight, transform, tileX, tileY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        // Each decoration row holds a frame of group 16, x, y and a transform code; set 0 is used
        // on map 5 and set 1 in survival zone 2.
        short[][][] decorations = {//帧索引、x、y、翻转索引
            {
                {
                    16, 0, 408, 0
                }, {
                    16, 336, 408, 2
                }, {
                    16, 408, 624, 0
                }, {
                    16, 744, 624, 2
                }, {
                    16, 816, 192, 0
                }, {
                    16, 1152, 192, 2
                }, {
                    16, 816, 696, 0
                }, {
                    16, 1608, 192, 0
                }, {
                    16, 1942, 192, 2
                }
            }, {
                {
                    16, 96, 180, 2
                }
            }
        };
        if (mapIndex == 5) {
            for (int i = 0; i < decorations[0].length; ++i) {
                // During bossPhase 2, decorations 4 and 5 are left out and all others are drawn.
                if (engine.bossPhase != 2 || i != 4 && i != 5) {
                    final int[] region = getRegion(16, decorations[0][i][0]);
                    // The transform code selects both the transform and the anchor from the shared
                    // tables.
                    bufferGraphics.drawRegion(images[16][0], region[0], region[1], region[2], region[3], transforms[decorations[0][i][3]], decorations[0][i][1] - viewX, decorations[0][i][2] - viewY, anchors[0][decorations[0][i][3]]);
                }
            }
        } else if (engine.state == 4 && engine.sideIndex == 2) {
            for (int i = 0; i < decorations[1].length; ++i) {
                final int[] region = getRegion(16, decorations[1][i][0]);
                bufferGraphics.drawRegion(images[16][0], region[0], region[1], region[2], region[3], transforms[decorations[1][i][3]], decorations[1][i][1] - viewX, decorations[1][i][2] - viewY, anchors[0][decorations[1][i][3]]);
            }
        }
        if (engine.visibleItems != null) {
            for (int i = 0; i < engine.visibleItems.length; ++i) {
                // Objects whose facing is 0 are drawn mirrored. The y position is raised by that
                // frame's effectOffsets value.
                int transform = (engine.visibleItems[i][4] == 0) ? 2 : 0;
                int[] region = getRegion(16, engine.visibleItems[i][1]);
                // The facing also chooses the anchor through drawFlags.
                bufferGraphics.drawRegion(images[16][0], region[0], region[1], region[2], region[3], transform, engine.visibleItems[i][2] - viewX, engine.visibleItems[i][3] - viewY - GameData.effectOffsets[engine.visibleItems[i][1]], drawFlags[engine.visibleItems[i][4]]);
                // Object frame 14 gets frame 19 drawn at -56 and +31 beside it during bossPhase 3
                // and 4. The right-hand copy is mirrored.
                if (engine.visibleItems[i][1] == 14 && (engine.bossPhase == 3 || engine.bossPhase == 4)) {
                    int[] sideRegion = getRegion(16, 19);
                    bufferGraphics.drawRegion(images[16][0], sideRegion[0], sideRegion[1], sideRegion[2], sideRegion[3], 0, engine.visibleItems[i][2] - viewX - 56, engine.visibleItems[i][3] - viewY - GameData.effectOffsets[19], drawFlags[0]);
                    // The right-hand copy uses transform 2 and the second anchor.
                    bufferGraphics.drawRegion(images[16][0], sideRegion[0], sideRegion[1], sideRegion[2], sideRegion[3], 2, engine.visibleItems[i][2] - viewX + 31, engine.visibleItems[i][3] - viewY - GameData.effectOffsets[19], drawFlags[1]);
                }
            }
        }
    }

	/**
	 * Columns 1..4 of each spriteFrames entry are x, y, width and height within the sheet. Column 0
	 * is not read here.
	 */
	void buildFrames(int index, Image image) {
		// Unlike the sheet-based loading, every frame becomes its own image cut at the
		// spriteFrames rectangle.
		short count = this.frameCounts[index];
		this.images[index] = new Image[count];

		for (int frame = 0; frame < count; ++frame) {
			this.images[index][frame] = Image.createImage(image,
					this.engine.spriteFrames[index][frame][1], this.engine.spriteFrames[index][frame][2],
					this.engine.spriteFrames[index][frame][3], this.engine.spriteFrames[index][frame][4],
					0);
		}
	}

	void loadFrames(int index, Image image) {
		byte setIndex = 0;
		// Same group-to-set mapping as toIndex; a key not listed falls back to set 0.
		switch (this.keyMap[index]) {
			case 10:
				setIndex = 0;
				break;
			case 11:
				setIndex = 7;
				break;
			case 12:
				setIndex = 1;
				break;
			case 13:
				setIndex = 2;
				break;
			case 14:
				setIndex = 3;
				break;
			case 15:
				setIndex = 4;
				break;
			case 16:
				setIndex = 5;
				break;
			case 18:
				setIndex = 6;
		}

		short count = this.frameCounts[index];

		// frameCounts must not exceed the number of rectangles in the chosen imageBoxes set.
		this.images[index] = new Image[count];

		for (int frame = 0; frame < count; ++frame) {
			this.images[index][frame] = Image.createImage(image,
					GameData.imageBoxes[setIndex][frame][0],
					GameData.imageBoxes[setIndex][frame][1],
					GameData.imageBoxes[setIndex][frame][2],
					GameData.imageBoxes[setIndex][frame][3],
					0);
		}
	}

	public int toIndex(int key) {
		byte setIndex = 0;
		// Keys 10 and 12 to 16 map to sets 0 to 5 in order, 18 to 6 and 11 to 7; 17 and any other
		// key give 0.
		switch (key) {
			case 10:
				setIndex = 0;
				break;
			case 11:
				setIndex = 7;
				break;
			case 12:
				setIndex = 1;
				break;
			case 13:
				setIndex = 2;
				break;
			case 14:
				setIndex = 3;
				break;
			case 15:
				setIndex = 4;
				break;
			case 16:
				setIndex = 5;
				break;
			case 18:
				setIndex = 6;
		}

		return setIndex;
	}

	public void drawPortrait(int portrait, int x, int y, int facing) {
		this.graphics.setColor(0);
		// A black box 52 by 40 above the given bottom point is cleared before the portrait.
		this.graphics.fillRect(x - 26, y - 40, 52, 40);
		// Portraits 1 and 11 are raised 4 pixels instead of 2, and the facing supplies the
		// transform.
		this.drawTransformedRegion(13, portrait, x,
				portrait != 1 && portrait != 11 ? y - 2 : y - 4, Graphics.BOTTOM | Graphics.HCENTER,
				this.flags[facing][0]);
		// Frame 12 is drawn twice around x, the left half mirrored, to frame the portrait.
		this.drawSprite(13, 12, x, y, Graphics.BOTTOM | Graphics.LEFT);
		this.drawTransformedRegion(13, 12, x, y, Graphics.BOTTOM | Graphics.RIGHT, 2);
	}

	public void drawLevelSelect(int chapter) {
		this.drawBackground(1);
		// slide offsets per animation step, one row for each direction
		byte[][] steps = new byte[][]{{0, 2, 4, 6, 8, 10, -1, -1}, {-1, -1, 10, 8, 6, 4, 2, 0}};
		int stepOffset = steps[this.slideDirection == -1 ? 0 : 1][this.slideStep] * this.slideDirection;
		int offset;
		if (this.slideDirection == -1) {
			// For slideDirection -1 the sign flips cancel, so offset is the table value; step 4
			// gives 8.
			offset = steps[0][this.slideStep] * this.slideDirection * -1;
		} else {
			offset = steps[1][this.slideStep] * this.slideDirection;
		}

		// The first call draws the other hero behind; the second always draws portrait rewardSlot
		// on top, assuming rewardSlot is 0 or 1.
		this.drawPortrait(this.engine.rewardSlot == 1 ? 0 : 1, 55 - offset, 123 - offset, 0);
		this.drawPortrait(this.engine.rewardSlot == 0 ? 0 : 1, 45 + offset, 113 + offset, 0);
		// The selection arrows blink five ticks on and five off.
		if (this.timers[this.currentTimer] / 5 % 2 == 0) {
			this.drawSprite(13, 33, 84, 99, Graphics.BOTTOM | Graphics.LEFT);
			this.drawTransformedRegion(13, 33, 16, 99, Graphics.BOTTOM | Graphics.RIGHT, 2);
		}

		// Name plate for the selected hero, drawn as two halves around x 55.
		this.drawSprite(10, 13, 55, 169, Graphics.BOTTOM | Graphics.RIGHT);
		this.drawTransformedRegion(10, 13, 55, 169, Graphics.BOTTOM | Graphics.LEFT, 2);
		this.graphics.setColor(this.textColor);
		this.graphics.drawString(this.engine.rewardSlot == 0 ? "赵  云" : "孙尚香",
				55, 163, Graphics.BOTTOM | Graphics.HCENTER);
		this.graphics.setClip(46, 42, 185, 198);
		// scroll counts down to 0 as repeatTimer reaches 6, so each row slides back onto its
		// menuSlots position by its own per-step deltas (columns 2..4).
		int scroll = 6 - this.engine.repeatTimer;

		for (int row = 0; row < 6; ++row) {
			// Rows wrap over 11 positions, so the cursor chapter always sits in row 3.
			int chapterIndex = this.wrapIndex(chapter, row, 11);
			int textOffsetX = 61;
			int textOffsetY = 21;
			int frame = 13;
			int x = this.menuSlots[row][0];
			int y = this.menuSlots[row][1];
			switch (this.engine.repeatDir) {
				case -1:
					x = this.menuSlots[row][0]
							+ scroll * this.menuSlots[row][4];
					y = this.menuSlots[row][1]
							- scroll * this.menuSlots[row][3];
					// Sliding backwards shifts every label one chapter back, wrapping 0 to 10.
					--chapterIndex;
					if (chapterIndex < 0) {
						chapterIndex += 11;
					}
					break;
				case 0:
					if (row == 3 && this.timers[this.currentTimer] / 3 % 2 == 0) {
						frame = 14;
					}
					break;
				case 1:
					x = this.menuSlots[row][0]
							+ scroll * this.menuSlots[row][2];
					y = this.menuSlots[row][1]
							+ scroll * this.menuSlots[row][3];
					chapterIndex = (chapterIndex + 1) % 11;
					break;
				default:
					break;
			}

			// Only indices 0..7 are drawn, so 3 of the 11 wrap positions stay empty rows. Chapters
			// past saveData[hero][11] are drawn grey.
			if (chapterIndex < 8) {
				this.drawSprite(10, frame, x + 60, y, Graphics.TOP | Graphics.RIGHT);
				this.drawTransformedRegion(10, frame, x + 60, y, Graphics.TOP | Graphics.LEFT, 2);
				this.graphics.setColor(this.textColor);
				if (chapterIndex > this.engine.saveData[this.engine.rewardSlot][11]) {
					this.graphics.setColor(128, 128, 128);
				}

				this.graphics.drawString(this.chapterNames[chapterIndex], x + textOffsetX,
						y + textOffsetY, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}

		this.graphics.setClip(32, 247, this.width - 64, 60);
		// layoutData maps the hero and chapter to a story text.
		String story = this.storyTexts[this.layoutData[this.engine.rewardSlot][chapter]];
		this.drawWrappedText(this.graphics,
				story,
				32,
				293 - this.timers[this.frameIndex] % (story.length() * 3),
				this.width - 64,
				60,
				this.textColor);
		// The clip is restored after the story box so the soft keys are not cut off.
		this.graphics.setClip(0, 0, this.width, this.height);
		this.drawOkCancel("ok", "cancel");
	}

	public void drawSurvivalIntro(int screen) {
		this.drawBackground(2);
		this.graphics.setColor(this.textColor);
		// slide offsets per animation step, one row for each direction
		byte[][] steps = new byte[][]{{0, 2, 4, 6, 8, 10, -1, -1}, {-1, -1, 10, 8, 6, 4, 2, 0}};
		int stepOffset = steps[this.slideDirection == -1 ? 0 : 1][this.slideStep] * this.slideDirection;
		int offset;
		if (this.slideDirection == -1) {
			offset = steps[0][this.slideStep] * this.slideDirection * -1;
		} else {
			offset = steps[1][this.slideStep] * this.slideDirection;
		}

		// The same layout as the level select, 20 pixels higher, using survivalPlayerKind to pick
		// the hero.
		this.drawPortrait(this.engine.survivalPlayerKind == 1 ? 0 : 1, 55 - offset, 103 - offset, 0);
		this.drawPortrait(this.engine.survivalPlayerKind == 0 ? 0 : 1, 45 + offset, 93 + offset, 0);
		if (this.timers[this.currentTimer] / 5 % 2 == 0) {
			this.drawSprite(13, 33, 84, 79, Graphics.BOTTOM | Graphics.LEFT);
			this.drawTransformedRegion(13, 33, 16, 79, Graphics.BOTTOM | Graphics.RIGHT, 2);
		}
		this.drawSprite(10, 13, 55, 149, Graphics.BOTTOM | Graphics.RIGHT);
		this.drawTransformedRegion(10, 13, 55, 149, Graphics.BOTTOM | Graphics.LEFT, 2);
		this.graphics.setColor(this.textColor);
		this.graphics.drawString(this.engine.survivalPlayerKind == 0 ? "赵  云" : "孙尚香",
				55, 143, Graphics.BOTTOM | Graphics.HCENTER);
		this.drawSprite(10, 13, 170, 90, Graphics.BOTTOM | Graphics.RIGHT);
		this.drawTransformedRegion(10, 13, 170, 90, Graphics.BOTTOM | Graphics.LEFT, 2);
		this.graphics.drawString("死  斗", 170, 85, Graphics.BOTTOM | Graphics.HCENTER);

		// The vertical bars in the text force line breaks in drawWrappedText.
		this.drawWrappedText(this.graphics,
				"源源不断的敌人！|考验你的生存能力！|获得称号会有属性奖励！",
				20,
				215,
				this.width,
				this.height,
				this.textColor);

		this.drawOkCancel("ok", "cancel");
	}

	public void unloadImages() {
		// Only the map buffer is released; image groups stay loaded.
		this.buffer = null;
		this.collectGarbage();
	}

	// loadImages decodes a group again only once its loaded flag is cleared.
	public void unloadTransient() {
		images[17] = null;
		images[11] = null;
		loaded[17] = false;
		loaded[11] = false;
		collectGarbage();
	}

	public void unloadImage(int index) {
		// Clearing the flag lets loadImages decode this group again on its next call.
		images[index] = null;
		loaded[index] = false;
		collectGarbage();
	}

	public boolean isImageNull(int index) {
		// True only for a group never loaded or since unloaded; a loaded group with missing
		// entries still reports false.
		return images[index] == null;
	}

	public void drawReturnHint(int screen) {
		this.drawBackground(2);
		this.graphics.setColor(this.textColor);
		this.graphics.drawString("按5键返回", this.centerX, 90, Graphics.BOTTOM | Graphics.HCENTER);
		this.drawOkCancel("ok", "");
	}

	public void drawGame(int[][] objects) {
		if (this.graphics == null) {
			return;
		}

		// While the extra transition is past tick 10 the screen is just cleared and nothing else
		// is drawn.
		if (this.engine.transitMode == this.engine.transitExtra && this.engine.transitTimer > 10) {
			this.clearScreen();
			return;
		}

		byte shake = 0;
		// freezeTimer 1..4 selects a vertical offset from shakeOffsets[0..3]; outside that range the
		// scene is drawn unshifted.
		if (this.engine.freezeTimer >= 1 && this.engine.freezeTimer <= 4) {
			shake = this.shakeOffsets[this.engine.freezeTimer - 1];
		}

		// The footer height is added so world drawing starts below the top panel, plus the shake
		// offset.
		this.drawObjects(this.engine.cameraX, this.engine.cameraY + this.engine.footerHeight + shake,
				objects);
		System.out.print("oneal.x = " + this.engine.player.posX);
		System.out.println(" oneal.y = " + this.engine.player.posY);
		if (this.engine.showDoors) {
			// The step cycles 1 to 4, changing every two ticks, so drawIcon only uses frameTable
			// entries 1 to 4.
			this.drawUnits(this.timers[this.currentTimer] / 2 % 4 + 1,
					GameData.areaBounds[this.engine.stageIndex][this.engine.roomIndex][4]);
		}

		if (this.engine.pickupFlash) {
			// The text rises 2 pixels for each step of pickupFlashTimer from the pickup point.
			int textX = this.engine.pickupFlashX + this.engine.cameraX;
			int textY = this.engine.pickupFlashY + this.engine.cameraY
					- this.engine.pickupFlashTimer * 2;
			this.graphics.setColor(0, 128, 0);
			// Kind 3 uses a blue outline and every other kind green.
			if (this.engine.pickupFlashKind == 3) {
				this.graphics.setColor(0, 0, 128);
			}

			// Four copies offset by one pixel in the outline colour, then a white copy on top,
			// give outlined text. pickupFlashTimer lifts it 2 pixels per step.
			this.graphics.drawString(this.skillTexts[this.engine.pickupFlashKind], textX - 1,
					textY, Graphics.BOTTOM | Graphics.HCENTER);
			this.graphics.drawString(this.skillTexts[this.engine.pickupFlashKind], textX, textY
					- 1, Graphics.BOTTOM | Graphics.HCENTER);
			this.graphics.drawString(this.skillTexts[this.engine.pickupFlashKind], textX + 1,
					textY, Graphics.BOTTOM | Graphics.HCENTER);
			this.graphics.drawString(this.skillTexts[this.engine.pickupFlashKind], textX, textY
					+ 1, Graphics.BOTTOM | Graphics.HCENTER);
			this.graphics.setColor(16777215);
			this.graphics.drawString(this.skillTexts[this.engine.pickupFlashKind], textX, textY,
					Graphics.BOTTOM | Graphics.HCENTER);
		}

		this.graphics.setColor(0);
		// The panels turn red and white on alternate ticks while freezeTimer is 1 to 6 and
		// hurtFlash is set; otherwise they are black.
		if (this.engine.freezeTimer >= 1 && this.engine.freezeTimer <= 6 && this.engine.hurtFlash) {
			this.graphics.setColor(this.engine.freezeTimer % 2 == 0 ? 16711680
					: 16777215);
		}

		// The top panel and footer strips cover the area outside the play field before the icons
		// are drawn on them.
		this.graphics.fillRect(0, 0, this.width, this.engine.panelHeight);
		this.graphics.fillRect(0, this.height - this.engine.footerHeight, this.width,
				this.engine.footerHeight);

		for (int slot = 0; slot < this.hudIcons[0].length; ++slot) {
			byte icon = this.hudIcons[0][slot];
			this.drawSprite(13, icon, 12 + slot * 27, this.height - 4, Graphics.BOTTOM | Graphics.LEFT);
		}

		for (int slot = 0; slot < this.hudIcons[1].length; ++slot) {
			byte icon = this.hudIcons[1][slot];
			this.drawSprite(13, icon, 12 + slot * 27, 4, Graphics.TOP | Graphics.LEFT);
		}

		if (this.inDialog) {
			this.graphics.setColor(0);
			// With closeDelay 2, phase 2 closes the dialog once dialogTicks / 3 reaches 2, which
			// first happens on the sixth call.
			int closeDelay = 2;
			// dialogTicks advances once per drawGame call. Phase 0 turns to 1 on the sixth call,
			// and phase 2 closes the dialog six calls after its ticks were zeroed.
			++this.dialogTicks;
			if (this.dialogPhase == 0 && this.dialogTicks / 3 == 2) {
				this.dialogPhase = 1;
				this.dialogTicks = 0;
			}

			// The return keeps the status bars and hints hidden while the boxes close.
			if (this.dialogPhase == 2) {
				if (closeDelay - this.dialogTicks / 3 == 0) {
					this.dialogIndex = this.nextDialogIndex;
					this.inDialog = false;
					if (this.dialogFlag == 1) {
						this.dialogFlag = 2;
					}
				}
				return;
			}

			// During phase 0 only the scene and panels are shown.
			if (this.dialogPhase != 1) {
				return;
			}

			// The top box is four nested rectangles, each one pixel smaller, giving a bevelled
			// border around a black centre.
			if (dialogSpeakers[this.dialogIndex][0] != -2) {
				int boxY = 86;
				this.graphics.setColor(6842467);
				this.graphics.fillRect(0, boxY, this.width, 56);
				this.graphics.setColor(10526880);
				this.graphics.fillRect(0, boxY + 1, this.width, 54);
				this.graphics.setColor(6842467);
				this.graphics.fillRect(0, boxY + 2, this.width, 52);
				this.graphics.setColor(0);
				this.graphics.fillRect(0, boxY + 3, this.width, 50);
				this.graphics.setColor(16777215);
				int portrait = dialogSpeakers[this.dialogIndex][0] == -1
						? this.engine.player.kind
						: this.engine.enemies[dialogSpeakers[this.dialogIndex][0]].kind;
				short nameId = dialogSpeakers[this.dialogIndex][0] == -1
						? this.engine.player.nameId
						: this.engine.enemies[dialogSpeakers[this.dialogIndex][0]].nameId;
				// Only a line whose box value is 1 is written here, and its offset changes the
				// speaker's portrait frame, for example to show another expression.
				if (dialogEntries[this.dialogIndex][this.dialogLine][1] == 1) {
					portrait += dialogEntries[this.dialogIndex][this.dialogLine][2];
					this.graphics.drawString(this.dialogLines[dialogEntries[this.dialogIndex][this.dialogLine][0]], this.width - 8, 135, Graphics.RIGHT | Graphics.BOTTOM);
				}

				this.graphics.setColor(0);
				// Facing 1 mirrors the top speaker's portrait at the right edge.
				this.drawPortrait(portrait, 208, 110, 1);
				this.graphics.setColor(16777215);
				this.graphics.drawString(GameData.generalNames[nameId], 180, 108, Graphics.RIGHT | Graphics.BOTTOM);
			}

			if (dialogSpeakers[this.dialogIndex][1] != -2) {
				int boxY = 192;
				this.graphics.setColor(6842467);
				this.graphics.fillRect(0, boxY, this.width, 56);
				this.graphics.setColor(10526880);
				this.graphics.fillRect(0, boxY + 1, this.width, 54);
				this.graphics.setColor(6842467);
				this.graphics.fillRect(0, boxY + 2, this.width, 52);
				this.graphics.setColor(0);
				this.graphics.fillRect(0, boxY + 3, this.width, 50);
				this.graphics.setColor(16777215);
				int offsetX = 0;
				int offsetY = 0;
				int portrait;
				short nameId;
				// Speaker -4 uses portrait 9 and name 48 instead of a unit in play.
				if (dialogSpeakers[this.dialogIndex][1] == -4) {
					portrait = 9;
					nameId = 48;
				} else {
					portrait = dialogSpeakers[this.dialogIndex][1] == -1
							? this.engine.player.kind
							: this.engine.enemies[dialogSpeakers[this.dialogIndex][1]].kind;
					nameId = dialogSpeakers[this.dialogIndex][1] == -1
							? this.engine.player.nameId
							: this.engine.enemies[dialogSpeakers[this.dialogIndex][1]].nameId;
				}

				// The bottom box shows only lines whose box value is -1.
				if (dialogEntries[this.dialogIndex][this.dialogLine][1] == -1) {
					portrait += dialogEntries[this.dialogIndex][this.dialogLine][2];
					this.graphics.drawString(this.dialogLines[dialogEntries[this.dialogIndex][this.dialogLine][0]], 8, 241, Graphics.LEFT | Graphics.BOTTOM);
				}

				this.drawPortrait(portrait, 32, 216, 0);
				this.graphics.setColor(16777215);
				this.graphics.drawString(GameData.generalNames[nameId], 60, 214, Graphics.LEFT | Graphics.BOTTOM);
			}
			// With a dialog open, the status bars, experience and hints are not drawn.
			return;
		}

		this.drawStatusBars();
		// The experience counter is hidden in perfect runs.
		if (!this.engine.perfectRun) {
			this.graphics.setColor(16777215);
			this.graphics.drawString("经验", this.width - 10, 294, Graphics.RIGHT | Graphics.BOTTOM);
			this.graphics.drawString("" + this.engine.saveData[this.engine.player.kind][1], this.width - 10, 315, Graphics.RIGHT | Graphics.BOTTOM);
		}

		if (this.engine.tutorialOn) {
			// Each hint shows while the listed earlier hint entries are below zero and its own
			// trigger is positive; % 4 != 0 blinks it off one tick in four.
			if (this.engine.hintMessages[5] < 0 && this.engine.hintMessages[6] > 0
					&& this.timers[this.currentTimer] % 4 != 0) {
				this.graphics.setColor(this.textColor);
				this.graphics.drawString("按7键进入升级界面!", this.centerX,
						this.centerY, Graphics.BOTTOM | Graphics.HCENTER);
			}

			if (this.engine.hintMessages[3] < 0 && this.engine.hintMessages[8] > 0
					&& this.timers[this.currentTimer] % 4 != 0) {
				this.graphics.setColor(this.textColor);
				this.graphics.drawString("使用招式", 80, this.centerY, Graphics.BOTTOM | Graphics.HCENTER);
				// The icons spell out the key sequence, each group of three nudged a few pixels
				// apart.
				this.drawSprite(13, 38, 128, this.centerY, Graphics.BOTTOM | Graphics.LEFT);
				this.drawSprite(13, 23, 132, this.centerY - 4, Graphics.BOTTOM | Graphics.LEFT);
				this.drawSprite(13, 39, 141, this.centerY - 2, Graphics.BOTTOM | Graphics.LEFT);
				this.drawSprite(13, 38, 149, this.centerY, Graphics.BOTTOM | Graphics.LEFT);
				this.drawSprite(13, 23, 153, this.centerY - 4, Graphics.BOTTOM | Graphics.LEFT);
				this.drawSprite(13, 39, 162, this.centerY - 2, Graphics.BOTTOM | Graphics.LEFT);
				this.drawSprite(13, 38, 170, this.centerY, Graphics.BOTTOM | Graphics.LEFT);
				this.drawSprite(13, 21, 174, this.centerY - 4, Graphics.BOTTOM | Graphics.LEFT);
			}

			if (this.engine.hintMessages[6] < 0 && this.engine.hintMessages[9] < 0
					&& this.engine.hintMessages[10] > 0
					&& this.timers[this.currentTimer] % 4 != 0) {
				this.graphics.setColor(this.textColor);
				this.graphics.drawString("按1键可以查看本关地图！", this.centerX,
						this.centerY, Graphics.BOTTOM | Graphics.HCENTER);
			}

			if (this.engine.roomIndex == 3 && this.engine.hintMessages[10] < 0
					&& this.timers[this.currentTimer] % 4 != 0) {
				this.graphics.setColor(this.textColor);
				this.graphics.drawString("敌将张梁就在下一地区！", this.centerX,
						this.centerY, Graphics.BOTTOM | Graphics.HCENTER);
			}

			// The rage hint shows only when rage is exactly full and bonusTimer is below 100.
			if (this.engine.hintMessages[7] == -1 && this.engine.rage == this.engine.fullBar
					&& this.timers[this.currentTimer] % 4 != 0 && this.engine.bonusTimer < 100) {
				this.drawSprite(13, 38, this.centerX, this.centerY + 16, Graphics.BOTTOM | Graphics.HCENTER);
				this.drawSprite(13, 27, this.centerX, this.centerY + 12, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}

		// The clip is reset after the scene and HUD have been drawn.
		this.graphics.setClip(0, 0, this.width, this.height);
	}

	// type 0 fills from the left, 1 from the bottom, anything else from the right
	private void drawBars(int[][] bar, int value, int type, boolean flash) {
		for (int i = 0; i < bar.length; i++) {
			// A flashing bar is drawn white instead of its own colour.
			if (flash) {
				graphics.setColor(0xffffff);
			} else {
				graphics.setColor(bar[i][0]);
			}
			if (type == 0) {
				// A value of 0 or less draws nothing; width 50 at value 40 fills 20 pixels from
				// the left.
				if (value > 0) {
					graphics.fillRect(bar[i][1], bar[i][2], bar[i][3] * value / 100, bar[i][4]);
				}
			} else if (type == 1) {
				// The bar fills from its bottom edge: height 40 at value 25 fills the lowest 10
				// pixels.
				graphics.fillRect(bar[i][1], bar[i][2] + bar[i][4] - value * bar[i][4] / 100, bar[i][3],
						value * bar[i][4] / 100);
			} else {
				// The bar fills from its right edge: width 50 at value 40 starts 30 pixels in and
				// is 20 pixels wide.
				graphics.fillRect(bar[i][1] + bar[i][3] * (100 - value) / 100, bar[i][2],
						bar[i][3] - bar[i][3] * (100 - value) / 100, bar[i][4]);
			}
		}
	}

	public void drawSurvivalGame(int[][] objects) {
		if (graphics == null) {
			return;
		}
		byte shake = 0;
		if (engine.freezeTimer >= 1 && engine.freezeTimer <= 4) {
			shake = shakeOffsets[engine.freezeTimer - 1];
		}
		// The shake offset comes from shakeOffsets only while freezeTimer is 1 to 4, so those four
		// entries give the vertical jolt per tick; at any other value the scene draws unshifted.
		drawObjects(engine.cameraX, engine.cameraY + engine.footerHeight + shake, objects);
		graphics.setColor(0);
		// Survival flashes the panels while the player action is 0x10 rather than on hurtFlash.
		if (engine.freezeTimer >= 1 && engine.freezeTimer <= 6 && engine.player.action == 0x10) {
			graphics.setColor(engine.freezeTimer % 2 == 0 ? 0xff0000 : 0xffffff);
		}
		graphics.fillRect(0, 0, width, engine.panelHeight);
		graphics.fillRect(0, height - engine.footerHeight, width, engine.footerHeight);
		drawStatusBars();
		graphics.setClip(0, 0, width, height);
	}

	public void drawStatusBars() {
		graphics.setColor(0x725e45);
		graphics.fillRect(6, 278, 52, 39);
		// Actions listed in altFaceActions switch the face to frame kind + 10.
		int faceFrame = engine.inList(engine.player.action, altFaceActions) ? engine.player.kind + 10
				: engine.player.kind;
		drawSprite(13, faceFrame, 32, height - 5, Graphics.HCENTER | Graphics.BOTTOM);
		drawSprites(13, statusPanels[0]);
		// maxHp and fullBar must be nonzero here; each bar takes a 0 to 100 percent, e.g. hp 30
		// of 120 gives 25.
		drawBars(armorBar, armor * 100 / engine.player.maxHp, 0, false);
		// HP flashes on even ticks while below a fifth of maxHp; with maxHp 120 that is below 24.
		drawBars(hpBar, engine.player.hp * 100 / engine.player.maxHp, 0,
				engine.player.hp < engine.player.maxHp / 5 && timers[currentTimer] % 2 == 0);
		// Rage flashes on odd ticks only when it equals fullBar.
		drawBars(rageBar, engine.rage * 100 / engine.fullBar, 0,
				engine.rage == engine.fullBar && timers[currentTimer] % 2 == 1);
		if (engine.targetEnemy != -1) {
			graphics.setColor(0x725e45);
			graphics.fillRect(181, 6, 52, 39);
			// The enemy portrait is mirrored on the right side of the top panel.
			int portrait = engine.enemies[engine.targetEnemy].kind;
			drawTransformedRegion(13, portrait, width - 31, 43, Graphics.HCENTER | Graphics.BOTTOM, 2);
			drawSprites(13, statusPanels[1]);
			// A defeated target shows a marker that blinks four ticks on and four off.
			if (engine.enemies[engine.targetEnemy].hp <= 0 && timers[currentTimer] / 4 % 2 == 0) {
				drawSprite(13, 13, width - 32, 44, Graphics.HCENTER | Graphics.BOTTOM);
			}
			// The enemy bar uses type 2, filling from the right; the enemy's maxHp must be
			// nonzero.
			drawBars(enemyHpBar, engine.enemies[engine.targetEnemy].hp * 100 / engine.enemies[engine.targetEnemy].maxHp, 2, false);
			graphics.setColor(0xffffff);
			String name = GameData.generalNames[engine.enemies[engine.targetEnemy].nameId];
			graphics.drawString(name, 178, 40, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	public void drawTransitionFrame() {
		if (graphics == null) {
			return;
		}
		clearScreen();
		// Reuses the side panel of the loading screen, driven by the raw tick.
		drawSidePanel(images, timers[currentTimer], 0x21, 0x3a);
	}

	public void drawSoundPrompt(int selection) {
		clearScreen();
		// Frees the first three loading images the first time; later calls find slot 0 empty and
		// skip it. images[17] must still hold its array.
		if (images[0x11][0] != null) {
			images[0x11][0] = null;
			images[0x11][1] = null;
			images[0x11][2] = null;
			collectGarbage();
		}
		graphics.setColor(0xff0000);
		graphics.drawString("是否开启声音?", centerX, 130, Graphics.HCENTER | Graphics.BOTTOM);
		// The two answers sit at the bottom corners, matching the soft keys.
		graphics.drawString("是", 0, height, Graphics.LEFT | Graphics.BOTTOM);
		graphics.drawString("否", width, height, Graphics.RIGHT | Graphics.BOTTOM);
	}

	public void tick(int value) {
	}

	public void drawClearArchivePrompt(int selection) {
		drawBackground(2);
		// Group 10 frames 19 and 18 are the selected and plain buttons, 50 pixels either side of
		// centre.
		drawSprite(0xa, selection == 0 ? 0x13 : 0x12, centerX - 50, 0xdf, Graphics.HCENTER | Graphics.BOTTOM);
		drawSprite(0xa, selection == 1 ? 0x13 : 0x12, centerX + 50, 0xdf, Graphics.HCENTER | Graphics.BOTTOM);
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
		// The buffer is sized to the widest and tallest room over every map, so any story room
		// fits.
		for (int i = 0; i < GameData.areaBounds.length; i++) {
			for (int j = 0; j < GameData.areaBounds[i].length; j++) {
				if (GameData.areaBounds[i][j][2] - GameData.areaBounds[i][j][0] > maxWidth) {
					maxWidth = GameData.areaBounds[i][j][2] - GameData.areaBounds[i][j][0];
				}
				if (GameData.areaBounds[i][j][3] - GameData.areaBounds[i][j][1] > maxHeight) {
					maxHeight = GameData.areaBounds[i][j][3] - GameData.areaBounds[i][j][1];
				}
			}
		}
		// Dropping the old buffer first lets its memory be reclaimed before the new image is
		// allocated.
		buffer = null;
		buffer = Image.createImage(maxWidth, maxHeight);
	}

	public void drawQuitPrompt(int selection) {
		drawBackground(2);
		graphics.setColor(textColor);
		// Same layout as the clear-archive prompt with different text.
		drawSprite(0xa, selection == 0 ? 0x13 : 0x12, centerX - 50, 0xdf, Graphics.HCENTER | Graphics.BOTTOM);
		drawSprite(0xa, selection == 1 ? 0x13 : 0x12, centerX + 50, 0xdf, Graphics.HCENTER | Graphics.BOTTOM);
		graphics.drawString("您确定要离开?", centerX, 130, Graphics.HCENTER | Graphics.BOTTOM);
		graphics.setColor(selection == 0 ? 0xffffff : textColor);
		graphics.drawString("是", centerX - 50, 219, Graphics.HCENTER | Graphics.BOTTOM);
		graphics.setColor(selection == 1 ? 0xffffff : textColor);
		graphics.drawString("否", centerX + 50, 219, Graphics.HCENTER | Graphics.BOTTOM);
		drawOkCancel("ok", "cancel");
	}

	public void drawOkCancel(String left, String right) {
		// Passing an empty label hides that side's icon; the label text itself is never drawn,
		// only frame 15 or 16 of group 10.
		if (left != "") {
			drawSprite(0xa, 0xf, 0, height, Graphics.LEFT | Graphics.BOTTOM);
		}
		if (right != "") {
			drawSprite(0xa, 0x10, width, height, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	public void drawSprites(int imageId, short[][] layout) {
		for (int i = 0; i < layout.length; i++) {
			// Each layout row holds a frame, a layout code and x and y; the code picks both the
			// anchor and the transform.
			drawTransformedRegion(imageId, layout[i][0], layout[i][2], layout[i][3], anchors[0][layout[i][1]], transforms[layout[i][1]]);
		}
	}

	// for indices 11..18 the listed parts are drawn with their next frame
	public void drawSpritesByLayer(int imgId, short[][] data, int index) {
		int[][] map = { { 0x0e }, { 0x0b, 0x0f }, { 0x02, 0x0c, 0x10 }, { 0x00, 0x03, 0x0d, 0x11 },
				{ 0x01, 0x05, 0x0a, 0x16 }, { 0x13, 0x12, 0x08, 0x06 }, { 0x14, 0x15, 0x07 }, { 0x09, 0x04 } };
		for (int i = 0; i < data.length; i++) {
			// The index is a tick modulo 30, so ticks 11 to 18 use one map row each; tick 12 draws
			// parts 11 and 15 with their next frame.
			if (index >= 11 && index <= 18) {
				drawTransformedRegion(imgId, !engine.inList(i, map[index - 11]) ? data[i][0] : data[i][0] + 1, data[i][2], data[i][3],
						anchors[0][data[i][1]], transforms[data[i][1]]);
			} else {
				drawTransformedRegion(imgId, data[i][0], data[i][2], data[i][3], anchors[0][data[i][1]], transforms[data[i][1]]);
			}
		}
	}

	public void drawBackground(int layer) {
		if (graphics == null) {
			return;
		}
		graphics.setColor(0x53402e);
		graphics.fillRect(0, 0, width, height);
		// Until group 10 is loaded only the flat fill is drawn.
		if (images[0xa] == null) {
			return;
		}
		graphics.setColor(0x814f23);
		drawSprites(0xa, frames[0]);
		if (timers[currentTimer] % 0x1e == 0) {
			// A new random index within frames[3] is taken once every 30 ticks.
			randomPart = Math.abs(engine.random.nextInt()) % frames[3].length;
		}
		drawSpritesByLayer(0xa, frames[3], timers[currentTimer] % 0x1e);
		// Layer 1 and 2 add their overlay; any other layer, such as 3, draws none.
		if (layer == 1) {
			drawSprites(0xa, frames[1]);
		} else if (layer == 2) {
			drawSprites(0xa, frames[2]);
		}
	}

	public void stop() {
		finished = true;
	}

	public void drawObjects(int x, int y, int[][] objects) {
		if (this.buffer != null) {
			// State 8 places the buffer at the current room's corner, any other state at the first
			// survival zone of sideIndex.
			int baseX = engine.state == 8 ? GameData.areaBounds[engine.stageIndex][engine.roomIndex][0]
					: GameData.survivalZones[engine.sideIndex][0][0];
			int baseY = engine.state == 8 ? GameData.areaBounds[engine.stageIndex][engine.roomIndex][1]
					: GameData.survivalZones[engine.sideIndex][0][1];
			graphics.drawImage(buffer, baseX + x, baseY + y, Graphics.LEFT | Graphics.TOP);
			// While freezeTimer is above 4 the whole screen is covered, and then the props below
			// are skipped by the early return.
			if (engine.freezeTimer > 4) {
				graphics.setColor(engine.freezeTimer / 4 % 2 == 0 ? 0xffffff : 0xff0000);
				graphics.fillRect(0, 0, width, height);
			}
			// Object rows start with a kind: 0 to 11 are character sets, -10 map effects, -11
			// single parts and -12 plain sprites.
			if (objects != null) {
				for (int i = 0; i < objects.length; i++) {
					// while flashing only the character entries are drawn
					if (engine.freezeTimer > 4 && objects[i][0] < 0) {
						continue;
					}
					if (objects[i][0] >= 0 && objects[i][0] <= 11) {
						drawCharacterParts(objects[i][0], objects[i][3], objects[i][7], objects[i][4] + x, objects[i][5] + y, objects[i][1],
								objects[i][2]);
						// Rows 5 to 7 draw an extra part at the position in columns 9 and 10.
						if (objects[i][1] == 7 || objects[i][1] == 6 || objects[i][1] == 5) {
							int actionRow = 21;
							// Row 21 is used while the player is critical, row 20 otherwise.
							if (!engine.player.critical) {
								actionRow = 20;
							}
							// The extra part for actions 5 to 7 is drawn only on frames below 5
							// with row 21, or below 4 with row 20.
							if (actionRow == 21 && objects[i][2] < 5 || actionRow == 20 && objects[i][2] < 4) {
								drawCharacterParts(objects[i][0], objects[i][3], objects[i][7], objects[i][9] + x, objects[i][10] + y,
										actionRow, objects[i][2]);
							}
						}
					} else if (objects[i][0] == -10) {
						// Facing 0 mirrors the effect, and the facing also picks its anchor.
						int transform = objects[i][8] == 0 ? 2 : 0;
						drawTransformedRegion(0x10, objects[i][2], objects[i][4] + x, objects[i][6] + y - GameData.effectOffsets[objects[i][2]],
								drawFlags[objects[i][8]], transform);
					} else if (objects[i][0] == -11) {
						if (objects[i][2] == 4) {
							// Part 4 is drawn from character set 6; row 10 serves frames below 17
							// and row 11 the rest.
							int partRow = objects[i][3] < 17 ? 10 : 11;
							// The frame is passed negated, and row 10 or 11 is chosen by whether
							// it is below 17.
							drawCharacterParts(6, 4, objects[i][7], objects[i][4] + x, objects[i][6] + y, partRow, -objects[i][3]);
						} else {
							// Any other part is drawn with the facing's anchor in column 1 and
							// transform in column 0.
							drawTransformedRegion(objects[i][2], objects[i][3], objects[i][4] + x, objects[i][6] + y, flags[objects[i][7]][1],
									flags[objects[i][7]][0]);
						}
					} else if (objects[i][0] == -12) {
						// Column 3 names the group and column 8 the frame.
						drawSprite(objects[i][3], objects[i][8], objects[i][4] + x, objects[i][5] + y, Graphics.BOTTOM | Graphics.HCENTER);
					}
				}
			}
			// During the full-screen flash the items in front are not drawn.
			if (engine.freezeTimer > 4) {
				return;
			}
			if (engine.visibleItems != null) {
				for (int k = 0; k < engine.visibleItems.length; k++) {
					// Type 3 items other than frame 12 are drawn again over the characters so they
					// appear in front.
					if (engine.visibleItems[k][0] == 3 && engine.visibleItems[k][1] != 12) {
						int transform = engine.visibleItems[k][4] == 0 ? 2 : 0;
						drawTransformedRegion(16, engine.visibleItems[k][1], engine.visibleItems[k][2] + x, engine.visibleItems[k][3] + y - GameData.effectOffsets[engine.visibleItems[k][1]], drawFlags[engine.visibleItems[k][4]], transform);
						// In room 2, frame 14 gets a copy of frame 19 56 pixels to each side, the
						// right one mirrored.
						if (engine.visibleItems[k][1] == 14 && engine.roomIndex == 2) {
							drawTransformedRegion(16, 19, engine.visibleItems[k][2] + x - 56, engine.visibleItems[k][3] + y - GameData.effectOffsets[19], drawFlags[0], 0);
							drawTransformedRegion(16, 19, engine.visibleItems[k][2] + x + 56, engine.visibleItems[k][3] + y - GameData.effectOffsets[19], drawFlags[2], 2);
						}
					}
				}
			}
			return;
		}
		// Without a buffer the screen is only cleared.
		clearScreen();
	}

    public void drawMap(int mapIdx, int regionIdx) {

        // World coordinates are divided by 6 for the map; a rect edge at 120 lands at 20 +
        // mapScrollX.
        final int SCALE = 6;
        // Marker frames cycle 21, 20, 19, 20, one per tick.
        final byte[] frameCycle = {21, 20, 19, 20};

        drawBackground(3);
        final int margin = 2; // 外圈扩展

        // ===== 区域外框（深色底） =====
        for (int i = 0; i < GameData.areaBounds[mapIdx].length; i++) {
            // Every room gets a thick dark frame first; the thin light frame drawn next lies
            // inside it.
            drawFrame(
                    GameData.areaBounds[mapIdx][i][0] / SCALE + engine.mapScrollX - margin,
                    GameData.areaBounds[mapIdx][i][1] / SCALE + engine.mapOffsetY - margin,
                    (GameData.areaBounds[mapIdx][i][2] - GameData.areaBounds[mapIdx][i][0]) / SCALE + margin * 2 - 1,
                    (GameData.areaBounds[mapIdx][i][3] - GameData.areaBounds[mapIdx][i][1]) / SCALE + margin * 2 - 1,
                    0x52524A,
                    3
            );
        }

        // ===== 区域边框 =====
        for (int i = 0; i < GameData.areaBounds[mapIdx].length; i++) {
            drawFrame(
                    GameData.areaBounds[mapIdx][i][0] / SCALE + engine.mapScrollX - margin,
                    GameData.areaBounds[mapIdx][i][1] / SCALE + engine.mapOffsetY - margin,
                    (GameData.areaBounds[mapIdx][i][2] - GameData.areaBounds[mapIdx][i][0]) / SCALE + margin * 2 - 1,
                    (GameData.areaBounds[mapIdx][i][3] - GameData.areaBounds[mapIdx][i][1]) / SCALE + margin * 2 - 1,
                    0xDECECE,
                    1
            );
        }

        // ===== 当前选中区域（选中高亮） =====
        int selX = GameData.areaBounds[mapIdx][regionIdx][0] / SCALE + engine.mapScrollX;
        int selY = GameData.areaBounds[mapIdx][regionIdx][1] / SCALE + engine.mapOffsetY;
        int selW = (GameData.areaBounds[mapIdx][regionIdx][2] - GameData.areaBounds[mapIdx][regionIdx][0]) / SCALE;
        int selH = (GameData.areaBounds[mapIdx][regionIdx][3] - GameData.areaBounds[mapIdx][regionIdx][1]) / SCALE;

        // The selected room is outlined again in orange over the others.
        drawFrame(selX - margin, selY - margin, selW + margin * 2 - 1, selH + margin * 2 - 1, 0x9C4206, 3);
        drawFrame(selX - margin, selY - margin, selW + margin * 2 - 1, selH + margin * 2 - 1, 0xF0AD28, 1);

        // ===== 区域内对象（黑色底块） =====
        for (int i = 0; i < GameData.areaBounds[mapIdx].length; i++) {
            // doorZones columns 3 to 6 give the zone's corners in world coordinates.
            for (int j = 0; j < engine.doorZones[mapIdx][i].length; j++) {
                int x = engine.doorZones[mapIdx][i][j][3] / SCALE + engine.mapScrollX;
                int y = engine.doorZones[mapIdx][i][j][4] / SCALE + engine.mapOffsetY;
                int w = (engine.doorZones[mapIdx][i][j][5] - engine.doorZones[mapIdx][i][j][3]) / SCALE;
                int h = (engine.doorZones[mapIdx][i][j][6] - engine.doorZones[mapIdx][i][j][4]) / SCALE;

                if ((x != 0 || y != 0) && i <= engine.doorZones[mapIdx][i][j][6]) {
                    graphics.setColor(0x000000);

                    if (mapIdx == 5) {
                        // 第 5 张地图的特殊尺寸规则
                        if (i == 3 && j == 1) {
                            graphics.fillRect(x, y, w, h);
                        } else {
                            graphics.fillRect(x - 2, y, w - 2, h);
                        }
                    } else {
                        graphics.fillRect(x - 1, y - 1, w + 2, h + 2);
                    }
                }
            }
        }

        // ===== 区域填充 =====
        for (int i = 0; i < GameData.areaBounds[mapIdx].length; i++) {
            int x = GameData.areaBounds[mapIdx][i][0] / SCALE + engine.mapScrollX;
            int y = GameData.areaBounds[mapIdx][i][1] / SCALE + engine.mapOffsetY;
            int w = (GameData.areaBounds[mapIdx][i][2] - GameData.areaBounds[mapIdx][i][0]) / SCALE;
            int h = (GameData.areaBounds[mapIdx][i][3] - GameData.areaBounds[mapIdx][i][1]) / SCALE;

            graphics.setColor(0x114C5A);

            // Rooms still to fight are filled black and the selected room highlighted; the
            // selected colour wins.
            if (engine.roomsToFight[i]) {
                graphics.setColor(0x000000);
            }

            // 当前选中区域加亮
            if (regionIdx == i) {
                graphics.setColor(0x1F115C);
            }

            // The fill is inset so the frames stay visible around it.
            graphics.fillRect(x + 1, y + 1, w - 3, h - 3);
        }

        // ===== 区域单位名称 =====
        for (int i = 0; i < GameData.areaBounds[mapIdx].length; i++) {
            int x = GameData.areaBounds[mapIdx][i][0] / SCALE + engine.mapScrollX;
            int y = GameData.areaBounds[mapIdx][i][1] / SCALE + engine.mapOffsetY;
            int w = (GameData.areaBounds[mapIdx][i][2] - GameData.areaBounds[mapIdx][i][0]) / SCALE;
            int h = (GameData.areaBounds[mapIdx][i][3] - GameData.areaBounds[mapIdx][i][1]) / SCALE;

            // Entry 0 is the unit count; unit k then uses entries k * 6 + 1 and k * 6 + 2 for
            // position, k * 6 + 3 to stop the list and k * 6 + 5 for its name.
            short[] unitArr = GameData.roomEnemies[mapIdx][i];
            int unitCount = unitArr[0];

            if (engine.roomsToFight[i]) {
                // 遇到第 4 项不小于 10 的记录即停止
                for (int k = 0; k < unitCount && unitArr[k * 6 + 3] < 10; k++) {
                    short unitIdx = unitArr[k * 6 + 5];

                    // Names 1 to 10 except 6 and 9 are shown, blinking every two ticks.
                    if (unitIdx <= 10
                            && unitIdx != 0
                            && unitIdx != 6
                            && unitIdx != 9
                            && timers[frameIndex] / 2 % 2 != 0) {

                        int sx = unitArr[k * 6 + 1] / SCALE + engine.mapScrollX;
                        int sy = unitArr[k * 6 + 2] / SCALE + engine.mapOffsetY;

                        // 阴影描边
                        graphics.setColor(0x880000);
                        // Four dark copies one pixel apart form an outline behind the yellow name.
                        graphics.drawString(
                                GameData.generalNames[unitIdx],
                                sx - 1,
                                sy - 4,
                                Graphics.HCENTER | Graphics.BOTTOM
                        );
                        graphics.drawString(
                                GameData.generalNames[unitIdx],
                                sx + 1,
                                sy - 4,
                                Graphics.HCENTER | Graphics.BOTTOM
                        );
                        graphics.drawString(
                                GameData.generalNames[unitIdx],
                                sx,
                                sy - 5,
                                Graphics.HCENTER | Graphics.BOTTOM
                        );
                        graphics.drawString(
                                GameData.generalNames[unitIdx],
                                sx,
                                sy - 3,
                                Graphics.HCENTER | Graphics.BOTTOM
                        );

                        // 单位位置标记
                        graphics.fillRect(sx - 2, sy - 2, 4, 4);

                        // 单位名
                        graphics.setColor(0xFEFF01);
                        graphics.drawString(
                                GameData.generalNames[unitArr[k * 6 + 5]],
                                sx,
                                sy - 4,
                                Graphics.HCENTER | Graphics.BOTTOM
                        );
                    }
                }
            }
        }

        // ===== 玩家位置 =====
        graphics.setColor(0xFFFF00);
        // The player dot is placed with the same division by 6 and scroll offsets as the rooms.
        int avaX = engine.player.posX / SCALE + engine.mapScrollX;
        int avaY = engine.player.posY / SCALE + engine.mapOffsetY;
        graphics.fillRect(avaX - 2, avaY - 2, 4, 4);

        // 闪烁标记
        byte cornerFrame = frameCycle[timers[frameIndex] % frameCycle.length];
        this.drawSprite(
                15,
                cornerFrame,
                avaX - 1,
                avaY - 1,
                Graphics.HCENTER | Graphics.VCENTER
        );

        // ===== 敌方单位 =====
        graphics.setColor(0xFF0000);
        // Only visible enemies get a 2 by 2 dot.
        if (engine.enemies != null) {
            for (int i = 0; i < engine.enemies.length; i++) {
                if (engine.enemies[i].visible) {
                    int bx = engine.enemies[i].posX / SCALE + engine.mapScrollX;
                    int by = engine.enemies[i].posY / SCALE + engine.mapOffsetY;
                    graphics.fillRect(bx, by - 1, 2, 2);
                }
            }
        }

        // ===== 任务说明 =====
        String[] missionText = {
                "击败张宝、张梁、张角三兄弟。",
                "击败华雄、董卓。",
                "击败袁术！",
                "击败所有敌将。",
                "冲出敌军包围！（击败曹操）",
                "击败曹操！",
                "守住街亭，击败所有敌将！",
                "击败曹操！"
        };

        // width and height here are the canvas fields; the w and h locals above are scoped to their
        // loops. missionText has 8 entries, so engine.stageIndex must be 0..7.
        drawPanel(
                8,                      // 左
                height - 82,                 // 上
                width - 8,                  // 右
                height - 8,                  // 下
                engine.messageId >= 0 ? 2 : 0,      // 样式
                "任务：" + missionText[engine.stageIndex]
        );

        // 无按钮文字
        drawOkCancel("", "");
  }


  /**
   * Draws the frame inside the rectangle; types other than 1 and 3 draw nothing.
   */
  void drawFrame(int x, int y, int w, int h, int color, int type) {
        graphics.setColor(color);

        if (type == 3) {
            // 3 像素粗边框
            graphics.fillRect(x, y, 3, h);
            graphics.fillRect(x, y, w, 3);
            graphics.fillRect(x, y + h - 3, w, 3);
            graphics.fillRect(x + w - 3, y, 3, h);
        } else if (type == 1) {
            // 细线框
            graphics.fillRect(x + 1, y + 1, 1, h - 2);
            graphics.fillRect(x + 1, y + 1, w - 2, 1);
            graphics.fillRect(x + 1, y + h - 2, w - 2, 1);
            graphics.fillRect(x + w - 2, y + 1, 1, h - 2);
        }
    }


  public void drawSplash() {
        if (graphics == null) return;

        clearScreen();

        // altRegions[0] is behind the title image and altRegions[1] in front of it.
        drawSprites(11, altRegions[0]);

        // The title image is drawn from images[11][0] directly, so group 11 must be loaded.
        graphics.drawImage(images[11][0], 0, 0, Graphics.LEFT | Graphics.TOP);

        drawSprites(11, altRegions[1]);

        graphics.setColor(0xF5AD02);

        // The prompt blinks five ticks on and five off.
        if (timers[currentTimer] / 5 % 2 == 0) {
            graphics.drawString(
                    "[ExampleUser分享]按5进入",
                    centerX,
                    height - 30,
                    Graphics.BOTTOM | Graphics.HCENTER
            );
        }
    }

    /**
     * Frames 0..L-1 of sceneLayout[1] are drawn while transitionFrame counts down from L. The call
     * after the last frame sees frame == L and reports done without drawing, so the index never
     * runs past the table.
     */
    public boolean transitionOut(Graphics g) {
        // transitionFrame counts down from the out-sequence length, so the frame index counts up
        // from 0.
        int frame = sceneLayout[1].length - engine.transitionFrame;

        if (frame == sceneLayout[1].length) {
            return true;
        }

        drawScene(1, frame);

        // The counter stops at -1, so a later call reports done without going lower.
        if (engine.transitionFrame > -1) {
            engine.transitionFrame--;
        }

        return engine.transitionFrame <= -1;
    }

  /**
   * Draws frame transitionFrame, then advances it; reports done right after the frame at index L-1
   * is drawn. With L = 4 it draws 0, 1, 2, 3 and returns true on the fourth call.
   */
  public boolean transitionIn(Graphics g, boolean over) {
        drawScene(0, engine.transitionFrame);

        // The step stops at the sequence length, so the next call sees the length and returns true
        // again.
        if (engine.transitionFrame < sceneLayout[0].length) {
            engine.transitionFrame++;
        }

        if (engine.transitionFrame >= sceneLayout[0].length) {
            return true;
        }

        return false;
    }

  public void drawScene(int type, int step) {
        // A negative step clears the screen to black and draws no scene.
        if (step < 0) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, width, height);
            return;
        }

        // The scene id from the sequence selects both its rectangles and its parts.
        byte sceneId = sceneLayout[type][step];
        int drawCount = regionData[sceneId].length;

        for (int i = 0; i < regionAnchors[sceneId].length; i++) {
            graphics.setColor(regionAnchors[sceneId][i][4]);
            graphics.fillRect(
                    regionAnchors[sceneId][i][0],
                    regionAnchors[sceneId][i][1],
                    regionAnchors[sceneId][i][2],
                    regionAnchors[sceneId][i][3]
            );
        }

        // Scenes 0 and 5 are drawn with rectangles only.
        if (sceneId != 0
                && sceneId != 5) {

            for (int i = 0; i < drawCount; i++) {
                // Parts are placed relative to the screen centre, with the first facing's
                // transform XORed in.
                drawTransformedRegion(
                        18,
                        regionData[sceneId][i][0],                           // 帧号
                        centerX + regionData[sceneId][i][2],        // dx（相对屏幕中心）
                        centerY + regionData[sceneId][i][3],        // dy（相对屏幕中心）
                        anchors[0][regionData[sceneId][i][1]],              // 锚点
                        transforms[regionData[sceneId][i][1]]
                                ^ flags[0][0]  // 变换
                );
            }
        }
    }

    /**
     * Two-phase cycle: the in-sequence runs first, then the step is reset to the out-sequence
     * length and transitionOut is set. When the out-sequence ends, state and step return to 0. Nothing
     * advances while graphics is null.
     */
    public void updateTransition() {
        // Nothing runs until screenFade is positive, and nothing advances before the first paint.
        if (engine.screenFade > 0 && graphics != null) {
            if (engine.transitionOut) {
                if (transitionOut(graphics)) {
                    engine.transitionOut = false;
                    engine.screenFade = 0;
                    engine.transitionFrame = 0;
                }
            } else {
                if (transitionIn(graphics, engine.transitionOut)) {
                    // The out-sequence starts from its full length and counts down.
                    engine.transitionFrame = sceneLayout[1].length;
                    engine.transitionOut = true;
                    engine.screenFade = 2;
                }
            }
        }
    }

    void drawWrappedText(Graphics g, String str,
                                int x, int y,
                                int width, int height,
                                int color) {

        // Every character is placed on a grid whose cell is the width of one wide glyph; a zero
        // width falls back to 12 pixels.
        int charWidth = font.charWidth('国');
        if (charWidth == 0) charWidth = 12;

        int lineHeight = font.getHeight();
        // A box 200 wide with 12 pixel cells holds 16 characters per line, and the spare 8 pixels
        // are split to give an offset of 4.
        int charsPerLine = width / charWidth;
        int offsetX = (width % charWidth) / 2;

        int skip = 0;
        g.setColor(color);

        for (int i = 0; i < str.length(); i++) {
            String ch = str.substring(i, i + 1);

            // 换行控制
            if (ch.equals("|") || ch == null) {
                if ((i + skip) % charsPerLine == 0) {
                    skip--;
                } else {
                    skip += charsPerLine - ((i + skip) % charsPerLine) - 1;
                }
                continue;
            }

            // Lines are one pixel taller than the font height.
            int cx = x + offsetX + ((skip + i) % charsPerLine) * charWidth;
            int cy = y + (lineHeight + 1) * ((skip + i) / charsPerLine);

            g.drawString(
                    ch,
                    cx,
                    cy,
                    Graphics.TOP | Graphics.LEFT
            );
        }
    }

  void drawVerticalText(Graphics g,
                          String text,
                          int startX,
                          int startY,
                          int lineHeightLimit,
                          int lineWidth,
                          int color) {

        int charWidth = font.charWidth('国');
        if (charWidth == 0) charWidth = 16;

        int charHeight = font.getHeight();
        // The same grid is used turned sideways: characters run down a column and columns are
        // placed right to left.
        int charsPerCol = lineHeightLimit / charWidth;
        // The spare space across the box is halved to centre the text.
        int offsetY = (lineWidth % charHeight) / 2;

        int skip = 0;
        g.setColor(color);

        for (int i = 0; i < text.length(); i++) {
            String ch = text.substring(i, i + 1);

            if (ch.equals("|") || ch == null) {
                if ((i + skip) % charsPerCol == 0) {
                    skip--;
                } else {
                    skip += charsPerCol - (i + skip) % charsPerCol - 1;
                }
                continue;
            }

            // Column n sits n * (charWidth + 1) pixels left of startX; with 16 pixel glyphs column
            // 2 is 34 pixels left.
            int cx = startX - (charWidth + 1) * ((skip + i) / charsPerCol);
            int cy = startY + offsetY + ((skip + i) % charsPerCol) * charHeight;

            if (cx < 0 || cx > width + 32) {
                // 超出屏幕的列不绘制
                continue;
            }

            g.drawString(
                    ch,
                    cx,
                    cy,
                    Graphics.TOP | Graphics.LEFT
            );
        }
    }


    /**
     * Images are stored back to back in one array, and lengths holds each image's byte length. Any
     * failure returns null, and images already built are dropped.
     */
    private Image[] splitImages(byte[] imgData, int[] lengths) {
        // lengths gives how many images are created and where each starts: lengths 100 and 60
        // decode bytes 0 to 99 and 100 to 159.
        Image[] images = new Image[lengths.length];
        int offset = 0;

        try {
            for (int i = 0; i < lengths.length; i++) {
                // Each image is decoded from its own slice of the shared array.
                images[i] = Image.createImage(imgData, offset, lengths[i]);
                offset += lengths[i];
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return images;
    }


    private byte[] readResource(int[] lengths,
                                String path,
                                int delta) {
        // The buffer size is the sum of lengths. Each byte read has delta subtracted and is cast
        // back to byte, so results wrap around.
        int totalLen = 0;

        // The sum of lengths is the number of bytes read from the stream.
        for (int i = 0; i < lengths.length; i++) {
            totalLen += lengths[i];
        }

        byte[] data = new byte[totalLen];

        try {
            // The resource is read from the application jar through the class's resource lookup.
            InputStream is = getClass().getResourceAsStream(path);

            for (int i = 0; i < data.length; i++) {
                // 解码：每个字节减去偏移量
                data[i] = (byte) (is.read() - delta);
            }

            is.close();
            is = null;
            return data;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }


    private void drawUnits(int step,
                          int index) {
        // Each door zone of the current room gets one icon; columns 0 and 1 give its position and
        // column 2 its direction part.
        for (int i = 0; i < engine.doorZones[engine.stageIndex][engine.roomIndex].length; i++) {

            drawIcon(
                    engine.doorZones[engine.stageIndex][engine.roomIndex][i][2],  // part id
                    step,                          // animation step
                    engine.doorZones[engine.stageIndex][engine.roomIndex][i][0],  // px
                    engine.doorZones[engine.stageIndex][engine.roomIndex][i][1]  // py
            );
        }
    }


    private void drawIcon(int partId, int step,
                                      int x, int y) {

        // 各部位配置：{锚点, dx, dy, 变换}
        int[][] parts = {
                {
                        Graphics.RIGHT | Graphics.VCENTER, 0, 25, 2
                },
                {
                        Graphics.BOTTOM | Graphics.HCENTER, 0, 25, 7
                },
                {
                        Graphics.LEFT | Graphics.VCENTER, 0, 25, 0
                },
                {
                        Graphics.TOP | Graphics.HCENTER, 0, 40, 4
                }
        };

        // The same back-and-forth frame sequence as the menu animation, indexed by the step.
        int[] frameTable = {
                45, 44, 43, 41,
                42, 41, 43, 44
        };

        // Positions are world coordinates, shifted by the camera into screen space.
        int dx = engine.cameraX + x;
        int dy = engine.cameraY + y;

        drawTransformedRegion(
                15,
                frameTable[step],
                dx + parts[partId][1],
                dy + parts[partId][2],
                parts[partId][0],
                parts[partId][3]
        );
    }


    private void drawPanel(int left, int top,
                                       int right, int bottom,
                                       int style,
                                       String text) {

        final int X1 = 8;
        // The panel always spans from 8 pixels in on each side, whatever left and right are.
        final int X2 = width - 8;

        // In style 1, top and bottom are row counts around the centre, not pixel edges. Horizontally
        // the panel always spans X1..X2, whatever left and right hold.
        if (style == 1) {
            top = centerY - top * 16;
            bottom = centerY + bottom * 16 + 16;
        }

        // 背景
        graphics.setColor(0);
        // The black background is filled before the border tiles are laid over it.
        graphics.fillRect(X1, top, X2 - X1, bottom - top);

        // 顶/底边框
        for (int i = 0; i < 14; i++) {
            drawSprite(13, 30, X1 + i * 16, top,
                    Graphics.LEFT | Graphics.TOP);
            drawTransformedRegion(13, 30, X1 + i * 16, bottom,
                    Graphics.LEFT | Graphics.BOTTOM, 1);
        }

        // 左/右边框
        for (int i = 0; i < (bottom - top) / 16; i++) {
            drawSprite(13, 31, X1, top + i * 16,
                    Graphics.LEFT | Graphics.TOP);
            drawTransformedRegion(13, 31, X2, top + i * 16,
                    Graphics.RIGHT | Graphics.TOP, 2);
        }

        // 四角
        drawSprite(13, 29, X1, top, Graphics.LEFT | Graphics.TOP);
        // The right-hand corners are the left ones mirrored with transform 2.
        drawSprite(13, 32, X1, bottom, Graphics.LEFT | Graphics.BOTTOM);
        drawTransformedRegion(13, 29, X2, top, Graphics.RIGHT | Graphics.TOP, 2);
        drawTransformedRegion(13, 32, X2, bottom, Graphics.RIGHT | Graphics.BOTTOM, 2);

        // 文本
        drawWrappedText(
                graphics,
                text,
                X1 + 4,
                top + 4,
                X2 - X1 - 8,
                bottom - top - 8,
                textColor
        );

        // ▼ 底部继续提示
        if (style != 2) {
            drawSprite(13, 36, X1 + ((X2 - X1) >> 1), bottom,
                    Graphics.HCENTER | Graphics.VCENTER);

            // The highlight blinks every two ticks once messageTimer exceeds 3.
            if (timers[frameIndex] / 2 % 2 == 0 && engine.messageTimer > 3) {
                drawSprite(13, 37, X1 + ((X2 - X1) >> 1), bottom,
                        Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }


    public void drawMessage(int id, int value) {
        // Negative bytes are placeholders filled from value: -127 gives value % 1000 and -125 gives
        // value / 1000. With value = 12034 those are 34 and 12. -126 and -124 insert chapterNames[value],
        // the latter after a space. -123 inserts the player name, stored in uiTexts from index 6.
        if (id == -1 || id >= dialogueData.length) return;

        // The message is rebuilt from its pieces on every call.
        String msg = "";

        for (int i = 0; i < dialogueData[id].length; i++) {

            // Negative bytes are placeholders; any non-negative byte indexes uiTexts directly.
            if (dialogueData[id][i] < 0) {

                if (dialogueData[id][i] == -127) {
                    msg += value % 1000;
                }

                if (dialogueData[id][i] == -126) {
                    msg += chapterNames[value];
                }

                if (dialogueData[id][i] == -125) {
                    msg += value / 1000;
                }

                if (dialogueData[id][i] == -124) {
                    msg += " " + chapterNames[value];
                }

                if (dialogueData[id][i] == -123) {
                    msg += "" + uiTexts[6 + engine.player.kind];
                }

            } else {
                msg += uiTexts[dialogueData[id][i]];
            }
        }

        // Style 1 with 3 rows each way spans centerY - 48 to centerY + 64.
        drawPanel(0, 3, 0, 3, 1, msg);
  }

    public void collectGarbage() {
        // Asks the runtime to collect garbage, then yields the thread to give it a chance to run.
        Runtime.getRuntime().gc();
        Thread.yield();
    }

}
