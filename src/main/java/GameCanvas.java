/*
 * Runs the game's frame loop and draws every screen for the GameScreen engine on a full-screen
 * canvas. The constructor builds the engine around this canvas, copies its screen metrics and
 * starts a thread whose run loop updates the engine, forces a repaint, waits for it to finish and
 * sleeps out the rest of the frame. paint stores the Graphics in a field and hands control to
 * engine.dispatchState, which calls back into the draw methods here, so they paint onto the
 * current frame's Graphics, and many return early while graphics is null. Image bundles are read
 * from /data resources by loadImages into the images table, indexed by the sprite constants, and
 * freed by the unload methods. The timers array comes from the engine through setTimers and paces
 * blinking and staged animations, while key events reach the engine as small indices from
 * keyToIndex.
 */
import app.data.GameData;
import app.data.GameListener;
import app.data.GameScreen;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs its own loop thread through run(), started by the constructor, and receives draw callbacks
 * from the engine it creates with itself as argument.
 */
public class GameCanvas extends Canvas implements GameListener, Runnable{
	/**
	 * Holds the game state read by every draw method; created in the constructor with this canvas,
	 * so it exists before the loop thread starts.
	 */
	GameScreen engine;
	GameMIDlet midlet;
	// 垫帧-时间
	public int frameDelay = 160;
	// 屏幕宽高
	public int screenWidth, screenHeight;
	/**
	 * Copied from the engine in the constructor; textY is the engine's vertical centre and anchors
	 * tutorial hints and the type 1 dialog boxes used by drawMessage.
	 */
	public int centerX, textY;
	// 键码
	final int keySoftRight = -22, keySoftLeft = -21, keySpecial = -10, 
	keySelect = -20, keyLeft = -2,keyRight = -5, keyDown = -6, keyUp = -1;
	// type
	public final byte typeZero = 0;
	public final byte typeOne = 1;
	public final byte typeTwo = 2;
	public final byte typeThree = 3;
	public final byte typeFour = 4;
	// 基础
	Graphics graphics;
	/**
	 * Fetched again in every paint; drawWrappedText measures characters with it, so it is null
	 * until the first paint.
	 */
	Font font;
	/**
	 * Replaced by the engine's own array through setTimers. Index currentTimer (0) counts frames
	 * for blinking and staged screens, and index secondTimer (1) paces the blinking general labels
	 * in drawMap.
	 */
	int[] timers = new int[2];
	String loadingText = "载入中……";
	// 文字
	String[] menuItems = { "战  役", "死  斗", "排  行", "设  置", "帮  助", "关  于", "退  出", "新的开始" }; 
	/**
	 * drawPauseMenu draws these top to bottom 20 px apart and highlights the one matching its item
	 * argument minus 10.
	 */
	String[] pauseMenuItems = { "返回游戏", "游戏设置", "游戏帮助", "返回菜单" };
	/**
	 * Indexed by stage number; entries 7 to 9 are dash placeholders, and drawLevelSelect only
	 * draws indices 0 to 6 on its 11-step wheel.
	 */
	String[] battleNames = { "黄巾讨伐", "虎牢击破", "淮阴之争", "火烧新野", "长坂救主", "死守街亭", "征战许昌", 
		       "--------","--------", "--------"};
	// 定时
	int currentTimer = 0, secondTimer = 1;
	// 图片资源
	Image[][] images = null;
	/**
	 * Indices into images, frameCounts, imageLengths and tileFlags; spriteLast, 19, is the number
	 * of bundle slots the constructor allocates. Types 7 to 9 are 16x16 tile sets chosen as 7 plus
	 * a theme.
	 */
	final byte spriteNone = 0, spriteSoldier = 1, spriteGeneral = 2, spriteCavalry = 3, spriteArcher = 4,
	spriteShield = 5, spriteGuard = 6,  spriteBoss = 7, spriteRider = 8, 
	spriteMage = 9, spriteUi = 10, spriteTitle = 11, spriteIcons = 12, 
	spriteElite = 13, spriteChief = 14, spriteMarkers = 15, spriteEffects = 16, 
	spriteLoading = 17, spriteTransition = 18, spriteLast = 19; // 最后一个
	/**
	 * Loaded once in the constructor and drawn centred on the bottom edge of every dialog box.
	 */
	public Image dialogImage;
	// type
	public byte[] tileFlags = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, -11, 12, 13, 14, 15, 16, -17, 18 };
	/**
	 * Number of sub-images cut from each bundle by the slice methods; a zero gives an empty array.
	 * Example: type 16 (spriteEffects) is cut into 23 images using GameData.imageBoxes row 5.
	 */
	private short[] frameCounts = { 94, 0, 36, 46, 0, 50, 32, 84, 84, 38, 9, 1, 6, 0, 0, 32, 23, 3, 4 };
	/**
	 * One row per facing: {transform, anchor, x sign}. Row 0 is untransformed with BOTTOM|LEFT
	 * (36) and sign -1; row 1 uses transform 2 (mirror) with BOTTOM|RIGHT (40) and sign 1.
	 * drawSpriteSet XORs [0] into part transforms, and drawWorld uses [1] and [0] directly for
	 * whole images.
	 */
	private short[][] facingParams = { { 0, 36, 0 - 1 }, { 2, 40, 1 } };
	/**
	 * Set by stop(); run() checks it once per frame, then stops the music and quits the
	 * application.
	 */
	public boolean stopRequested = false;
	/**
	 * Six wheel slots, slot 3 holding the selected item: {x, y, x step moving right, y step, x
	 * step moving left}. Example: slot 0 with offset 2 while moving right sits at 42+2*3 = 48,
	 * 0+2*4 = 8.
	 */
	short[][] spriteLayout = { { 42, 0, 3, 4, -3 }, { 60, 24, 3, 4, -3 }, { 78, 48, 3, 4, -3 }, { 96, 72, -3, 4, -3 },
		       { 78, 96, -3, 4, 3 }, { 60, 120, -3, 4, 3 } };
	/**
	 * Default gold text colour for menus, dialogs and hint lines.
	 */
	private int highlightColor = 0xFDC800;
	/**
	 * Four 1-pixel stripes of a 4-pixel bar, each {colour, x, y, width, height}; drawGame fills a
	 * red backing rectangle at the same spot first, then drawBars paints the remaining share over
	 * it.
	 */
	private int[][] enemyHpBar = new int[][] { { 0xF7FC6F, 0, 6, 60, 1 }, { 0xFFCA00, 0, 7, 60, 1 }, { 0xC39A03, 0, 8, 60, 1 }, 
			{ 0xC36603, 0, 9, 60, 1 } };
	/**
	 * Player health stripes at x 60, y 98 to 101, matching the red backing fillRect in drawGame;
	 * drawn in mode 0, so they shrink toward the left end.
	 */
	private int[][] playerHpBar = new int[][] { { 0xF7FC6F, 60, 98, 60, 1 }, { 0xFFCA00, 60, 99, 60, 1 }, 
			{ 0xC39A03, 60, 100, 60, 1 },{ 0xC36603, 60, 101, 60, 1 } };
	/**
	 * Rage stripes 50 px wide at y 107 to 110 over a grey backing; a full bar flashes white on odd
	 * ticks.
	 */
	private int[][] rageBar = new int[][] { { 0x56E2FB, 60, 107, 50, 1 }, { 0x0096FF, 60, 108, 50, 1 },
			{ 0x0340A5, 60, 109, 50, 1 }, { 0x18325E, 60, 110, 50, 1 } };
	/**
	 * Byte length of each PNG stored back to back in /data/<type>.png; their sum is how many bytes
	 * loadResourceBytes reads. Type 17 holds five separate images, every other type one sheet that
	 * is then sliced.
	 */
	private int[][] imageLengths = { { 6331 }, { 0 }, { 4532 }, { 4598 }, { 0 }, { 4087 }, { 2626 }, { 5819 },
		       { 5284 }, { 0 }, { 675 }, { 3187 }, { 681 }, { 0 }, { 0 }, { 1925 }, { 3790 }, { 921, 338, 1166, 570, 229 }, { 418 } };
	/**
	 * One layout of {spriteUi image, transform slot, x, y} pieces that drawBackground lays over
	 * its brown fill.
	 */
	short[][][] backgroundParts = { { { 0, 0, 0, 0 }, { 0, 2, 128, 0 }, { 2, 0, 0, 16 }, { 2, 2, 128, 16 },
		       { 0, 1, 0, 116 }, { 0, 3, 128, 116 }, { 2, 3, 128, 100 }, { 2, 1, 0, 100 }, { 1, 0, 41, 0 },
		       { 1, 2, 87, 0 } } };
	/**
	 * Per transition effect type 0 to 10, pieces {spriteTransition image, transform slot, x, y}
	 * laid over the rectangles in animRects; types 0 and 5 have none.
	 */
	private short[][][] animFrames = { new short[0][], 
			{ { 2, 0, 0, 33 }, { 2, 0, 32, 14 }, { 2, 0, 64, -5 } },
			{ { 2, 0, 0, 84 }, { 2, 0, 32, 65 }, { 2, 0, 64, 46 }, { 2, 0, 96, 27 } },
		       { { 2, 0, 32, 128 }, { 2, 0, 64, 109 }, { 2, 0, 96, 90 }, { 2, 0, 0, 147 } },
		       { { 0, 1, 79, 68 }, { 3, 0, 79, 40 }, { 3, 2, 143, 32 }, { 3, 0, 47, 58 }, { 1, 0, 47, 67 },
		       { 1, 0, 79, 54 }, { 3, 0, 111, 22 }, { 1, 0, 111, 41 } }, new short[0][], 
		       { { 0, 1, 28, 95 }, { 3, 0, 28, 63 }, { 3, 0, -4, 82 }, { 1, 0, -4, 93 }, { 1, 0, 28, 80 }, { 3, 0, 60, 44 },
		       { 3, 0, 92, 25 }, { 3, 0, 124, 6 }, { 0, 0, 60, 67 }, { 0, 0, 92, 54 }, { 0, 0, 124, 41 } },
		       { { 2, 0, 124, 6 }, { 2, 0, 92, 25 }, { 2, 0, 60, 44 }, { 2, 0, 28, 63 }, { 2, 0, -4, 82 }, { 1, 0, 124, 41 },
		       { 1, 0, 92, 54 }, { 1, 0, 60, 67 }, { 1, 0, 28, 80 }, { 1, 0, -4, 93 } },
		       { { 2, 0, 124, -9 }, { 2, 0, 92, 10 }, { 2, 0, 60, 29 }, { 2, 0, 28, 48 }, { 2, 0, -4, 67 }, { 1, 0, 124, 26 },
		       { 1, 0, 92, 39 }, { 1, 0, 60, 52 }, { 1, 0, 28, 65 }, { 1, 0, -4, 78 } },
		       { { 2, 0, 124, -25 }, { 2, 0, 92, -6 }, { 2, 0, 60, 13 }, { 2, 0, 28, 32 }, { 2, 0, -4, 51 }, { 1, 0, 124, 58 },
		       { 1, 0, 92, 71 }, { 1, 0, 60, 84 }, { 1, 0, 28, 97 }, { 1, 0, -4, 110 } },
		       { { 2, 0, 60, -14 }, { 2, 0, 28, 5 }, { 2, 0, -4, 24 }, { 1, 0, 124, 87 }, { 1, 0, 92, 100 },
		       { 1, 0, 60, 113 }, { 1, 0, 28, 126 }, { 1, 0, -4, 139 } } };
	/**
	 * Per effect type, rectangles {x, y, width, height, colour} filled before the pieces. Types 0
	 * and 4 blank a 128-pixel square in black and type 5 in white.
	 */
	private int[][][] animRects = { { { 0, 0, 128, 128, 0 } }, { { 0, 0, 32, 43, 0 }, { 32, 0, 32, 24, 0 }, { 64, 0, 32, 4, 0 } },
			{ { 0, -42, 32, 128, 0 }, { 32, -42, 32, 109, 0 }, { 64, -42, 32, 90, 0 }, { 96, -42, 32, 71, 0 } },
		       { { 0, 0, 32, 147, 0 }, { 32, 0, 32, 130, 0 }, { 64, 0, 32, 110, 0 }, { 96, 0, 32, 92, 0 } },
		       { { 0, 0, 128, 128, 0 } }, { { 0, 0, 128, 128, 0xffffff } },
		       { { 0, 0, 128, 128, 0 }, { 92, 48, 32, 7, 0xffffff }, { 120, 28, 16, 16, 0xffffff } },
		       { { 0, 0, 28, 83, 0 }, { 28, 0, 32, 65, 0 }, { 60, 0, 32, 45, 0 }, { 92, 0, 32, 25, 0 }, { 124, 0, 32, 6, 0 },
		       { 0, 104, 28, 200, 0 }, { 28, 93, 32, 200, 0 }, { 60, 80, 32, 200, 0 }, { 92, 68, 32, 200, 0 },
		       { 124, 55, 32, 200, 0 } },
		       { { 0, -15, 28, 83, 0 }, { 28, -15, 32, 65, 0 }, { 60, -15, 32, 45, 0 }, { 92, -15, 32, 25, 0 },
		       { 124, -15, 32, 6, 0 }, { 0, 89, 28, 200, 0 }, { 28, 78, 32, 200, 0 }, { 60, 65, 32, 200, 0 },
		       { 92, 53, 32, 200, 0 }, { 124, 40, 32, 200, 0 } },
		       { { 0, -31, 28, 83, 0 }, { 28, -31, 32, 65, 0 }, { 60, -31, 32, 45, 0 }, { 0, 121, 28, 200, 0 },
		       { 28, 110, 32, 200, 0 }, { 60, 98, 32, 200, 0 }, { 92, 85, 32, 200, 0 }, { 124, 72, 32, 200, 0 } },
		       { { 0, -58, 28, 83, 0 }, { 28, -58, 32, 65, 0 }, { 60, -58, 32, 45, 0 }, { 0, 150, 28, 200, 0 },
		       { 28, 139, 32, 200, 0 }, { 60, 127, 32, 200, 0 }, { 92, 114, 32, 200, 0 }, { 124, 101, 32, 200, 0 } } };
	/**
	 * Effect type sequences: row 0 (8 steps) is played by slideIn and row 1 (12 steps) by
	 * slideOut, one step per frame.
	 */
	private byte[][] animSequences = { { 1, 2, 3, 0, 0, 0, 0, 0 }, { 0, 4, 5, 6, 7, 8, 8, 8, 8, 8, 9, 10 } };
	public String[] hpTexts = { "生命+100", "生命+200", "生命+300", "生命+400|外功+20", "生命+500|外功+40|内功+10" };
	/**
	 * Survival ranks, indexed by rank in drawResults mode 1 and by leaderboard entries on menu
	 * page 4; six titles for ranks 0 to 5.
	 */
	public String[] rankNames = { "兵卒", "强者", "偏将", "猛将", "大将军", "无敌龙虎将" };
	/**
	 * Campaign ratings for ranks 0 to 9 in drawResults mode 0; enemy labels come from
	 * GameData.generalNames instead.
	 */
	public String[] generalNames = { "兵卒", "强者", "偏将", "猛将", "虎翼将军", "鹰扬将军", "龙骧将军", "骠骑龙虎将", 
		       "辅国大将军", "外星人" };
	byte[] shakeOffsets = { -2, 2, 0, 0 };
	/**
	 * Text fragments joined by drawMessage through textCodes; entry 6 plus player.kind is what
	 * placeholder -123 inserts.
	 */
	public String[] messages = { " ", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
		    "", "", "", "", "", "", "", "", "", "", "", "游戏保存成功", "开启战役 |", "未开启战役！", "未解锁模式！",
		    "", "", "", "", "２４６８键控制移动！", "５键攻击！", "破敌成功！|从右下路口进入下一区域！", "", "", "怒气满！|按９键释放无双攻击！",
		       "当前", "，", "：", "", "死斗模式 成功开启！|主菜单中可以选择！", "", "", "3键蓄力击，穿插在普通攻击中使用！", "", "", "", "",
		       "", "", "", "", "", "", "", "蓄力招式发动成功！5键与3键搭配还可以发动更多招式！", "按1键可以查看本关地图！", "敌将张梁就在下一地区！",
		    "", "", "", "", "" };
	/**
	 * Each row builds one message: non-negative values index messages, negative ones are
	 * placeholders filled by drawMessage from its value argument. Example: row {17, 23}
	 * concatenates messages[17] and messages[23].
	 */
	public byte[][] textCodes = { { 4, 11, 12, 21, 47, -127, 22, 68, -125 }, { 5, 11, 13, 21, 47, -127, 22, 69, -125 },
		       { 17, 47, 2, 6, 3, 57, 18, -127, 19, 48, 20 }, { 17, 47, 2, 7, 3, 57, 18, -127, 19, 48, 20 }, { 17, 23 },
		       { 24, 6, 46, 25, 27 },{ 24, 7, 46, 26, 27 },{ 28 },{ 10, 11, 14, 16, 36, 47, -127, 70, -125 },
		       { 8, 11, 12, 16, 36, 47, -127, 68, -125 },{ 9, 11, 13, 16, 36, 47, -127, 69, -125 },{ 30 },
		       { 29 },{ 4, 0, 11, 12, 21, 47, -127, 22 },{ 39 },{ 40 },{ 41 },
		       { 42 },{ 43 },{ 44 },{ 32, -124 },{ 49 },{ 31 },{ 14, 36, -127, 1, 35 },
		       { 12, 36, -127, 1, 35 },{ 13, 36, -127, 1, 35 },{ 51, 36, -127, 1, 35 },{ 14, 36, -127, 1, 29 },
		       { 12, 36, -127, 1, 29 },{ 13, 36, -127, 1, 29 },{ 50 },{ 17, 36, -127, 2, 8, 3, 1, 68, -125, 37 },
		       { 17, 36, -127, 2, 8, 3, 1, 38 },{ 17, 36, -127, 2, 9, 3, 1, 69, -125, 37 },
		       { 17, 36, -127, 2, 9, 3, 1, 38 },{ 17, 36, -127, 2, 10, 3, 1, 70, -125, 37 },
		       { 17, 36, -127, 2, 10, 3, 1, 38 },{ 52 },{ 53 },{ 17, 4, 55, 1, 54 },{ 17, 5, 56, 1, 54 },
		       { 58, -126, 46, 59 },{ 60 },{ 61 },{ 62 },{ 63 },{ 64 },{ 65 },
		       { 66 },{ 67 },{ 57, 1, 18, -127, 19, 48, 20 },{ 57, 1, 18, -127, 19, 48, 20 },{ 33 },
		       { 34 },{ 71 },{ 72 } };
	/**
	 * Floating pickup labels indexed by engine.pickupFlashKind; kind 3 is filled blue (255), the
	 * others red.
	 */
	public String[] pickupTexts = { "命+500", "命+9999", "命+9999", "怒+1000" };
	short[][][] levelLayouts = { { { 0, 0, 0, 35 }, { 16, 0, 0, 165 } },
		       { { 17, 0, 0, 60 }, { 15, 0, 18, 34 }, { 6, 0, 58, 15 }, { 4, 0, 93, 155 } },
		       { { 15, 0, 18, 34 }, { 14, 0, 56, 109 }, { 12, 0, 57, 72 }, { 13, 0, 39, 34 }, { 11, 0, 47, 177 },
		       { 8, 0, 14, 175 },{ 5, 0, 93, 154 },{ 10, 0, 0, 60 } },
		       { { 3, 0, 87, 54 }, { 7, 0, 35, 54 }, { 1, 0, 35, 163 }, { 2, 0, 89, 169 }, { 9, 0, 80, 109 } } };

	// 常数
	int tileWidth = 16, tileHeight = 16;
	/**
	 * Portrait pieces [mirror][characterType], each {image, transform slot, dx, dy} relative to
	 * the box's bottom centre; row 1 repeats row 0 with transform slot 2 and negated dx, so the
	 * face is mirrored.
	 */
	short[][][][] portraitParts = { { { { 36, 0, -8, -16 }, { 19, 0, -13, -16 } }, new short[0][], { { 29, 0, -15, -18 } },
		       { { 29, 0, -15, -18 }, { 7, 0, -3, -16 } }, { { 40, 0, -12, -16 } }, { { 28, 0, -3, -16 }, { 27, 0, -21, -12 } },
		       new short[0][], { { 48, 0, -12, -16 } }, { { 48, 0, -12, -16 } }, { { 48, 0, -12, -16 } },
		       { { 12, 0, -10, -17 }, { 31, 0, 0, -17 } }, { { 24, 0, -10, -16 } } },
		       { { { 36, 2, 8, -16 }, { 19, 2, 13, -16 } }, new short[0][], { { 29, 2, 15, -18 } },
		       { { 29, 2, 15, -18 }, { 7, 2, 3, -16 } }, { { 40, 2, 12, -16 } },
		       { { 28, 2, 3, -16 }, { 27, 2, 21, -12 } }, new short[0][],
		       { { 48, 2, 12, -16 } }, { { 48, 2, 12, -16 } },
		       { { 48, 2, 12, -16 } }, { { 12, 2, 10, -17 }, { 31, 2, 0, -17 } },
		       { { 24, 2, 10, -16 } } } };


	/**
	 * Maps a tile's flip code 0 to 7 to a drawRegion transform; for example code 1 gives 6
	 * (TRANS_ROT270) and code 2 gives 3 (TRANS_ROT180).
	 */
	int[] tileTransforms = { 0, 6, 3, 5, 2, 7, 1, 4 };
	/**
	 * Identity table: a part's transform slot is used as its drawRegion transform unchanged.
	 */
	int[] partTransforms = { 0, 1, 2, 3, 4, 5, 6, 7 };
	/**
	 * Anchor per transform slot: row 0 for unflipped drawing, row 1 with LEFT and RIGHT swapped
	 * for direction 1. Within row 0, slots 1 and 3 use BOTTOM and slots 2 and 3 use RIGHT; slots 4
	 * to 7 repeat the anchors of 0 to 3.
	 */
	int[][] partAnchors = {
		{ (Graphics.TOP | Graphics.LEFT), (Graphics.BOTTOM | Graphics.LEFT), (Graphics.TOP | Graphics.RIGHT),
			(Graphics.BOTTOM | Graphics.RIGHT), (Graphics.TOP | Graphics.LEFT), (Graphics.BOTTOM | Graphics.LEFT), 
			(Graphics.TOP | Graphics.RIGHT), (Graphics.BOTTOM | Graphics.RIGHT) }, 
		{ (Graphics.TOP | Graphics.RIGHT), (Graphics.BOTTOM | Graphics.RIGHT), (Graphics.TOP | Graphics.LEFT), 
			(Graphics.BOTTOM | Graphics.LEFT), (Graphics.TOP | Graphics.RIGHT), (Graphics.BOTTOM | Graphics.RIGHT), 
			(Graphics.TOP | Graphics.LEFT), (Graphics.BOTTOM | Graphics.LEFT) } };
	/**
	 * Effect anchor for facing 0, 1 or 2 taken from drawList or visibleItems; all three are
	 * bottom-anchored.
	 */
	int[] effectAnchors = { (Graphics.BOTTOM | Graphics.LEFT), (Graphics.BOTTOM | Graphics.HCENTER), 
			(Graphics.BOTTOM | Graphics.RIGHT) };
	/**
	 * Tile background buffer 16 px larger than the screen each way; built by createBuffer, filled
	 * by drawTiledBackground, drawn by drawWorld and dropped by unloadImages.
	 */
	Image offscreenImage = null;
	long startTime = 0;
	int frameCounter = 0;
	/**
	 * spriteMarkers images for a four-step flag animation picked by a timer mod 4; 07 is an octal
	 * literal equal to 7.
	 */
	byte[] flagIndices = { 27, 28, 27, 07 };

	
	// 构造函数
	public GameCanvas(GameMIDlet midlet) {
		// A missing dialog image leaves dialogImage null instead of aborting construction.
		try {
			dialogImage = Image.createImage("/data/13.png");
		} catch (Exception e) {
		}
		// Valid types are 0..18, matching the 19 entries of frameCounts and imageLengths.
		images = new Image[spriteLast][];
		setFullScreenMode(true);
		this.midlet = midlet;
		// The engine receives this canvas so it can call the draw methods and setTimers; screen
		// metrics are read from it right after, so its constructor must have set them.
		engine = new GameScreen(this);
		screenWidth = engine.screenWidth;
		screenHeight = engine.screenHeight;
		centerX = engine.centerX;
		textY = engine.centerY;
		// Started last: run() calls engine.update at once, so the engine and the metrics must
		// already be in place.
		startThread();
	}

	// 主循环
	public void run() {
		try {
			long lastTime = 0;
			while (!stopRequested) {
				// Reset each frame to 60 ms, then raised to 150 ms while freezeTimer is at least
				// 1, so hit freezes and flashes play slower.
				frameDelay = 60;
				long frameStart = now();
				if (engine.freezeTimer >= 1)
					frameDelay = 150;
				engine.update(); // 更新
				repaint();
				// serviceRepaints blocks until paint returns, so a frame's update and drawing
				// never overlap and both count toward the frame time.
				serviceRepaints();
				// 等待
				long elapsed = now() - frameStart;
				// Sleeps only the unused part of the frame: with a 60 ms budget and 25 ms spent it
				// sleeps 35 ms; a frame that overran is not slept at all.
				if (elapsed < frameDelay) {
					Thread.sleep(frameDelay - elapsed);
				}
			}
		} catch (Exception e) {
			// Any exception ends the loop but still falls through to stopping the music and
			// quitting.
			e.printStackTrace();
		}
		// 结束
		engine.stopMusic();
		GameMIDlet.quitApp();
	}

	// 绘制
	public void paint(Graphics g) {
		// Stored so that the draw methods reached through dispatchState paint onto this call's
		// Graphics.
		graphics = g;
		// Full-screen clip set up front; drawMenuScreen, drawLevelSelect and drawPortrait narrow
		// it and set it back themselves.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		graphics.setFont(font);
		engine.dispatchState(); // 调用
	}

	// 按键检测
	public void keyPressed(int keyCode) {
		// Unmapped keys arrive as -1 and are passed on to the engine as that value.
		engine.setPendingKey(keyToIndex(keyCode));
	}

	// 松开按键
	public void keyReleased(int keyCode) {
		engine.clearPendingKey(keyToIndex(keyCode));
	}

	// 键码
	private int keyToIndex(int keyCode) {
		// Direction key codes and digits share indices: 0 up, 1 down, 2 left, 3 right, 4 fire or
		// select, 5 right soft key, 6 left soft key, and 10 to 16 for 1, 3, 7, 9, 0, * and #.
		// Indices 7 to 9 are never returned, and unknown codes give -1.
		int index = -1;
		switch (keyCode) {
		case keyUp:
		case '2':
			index = 0;
			break;
		case keyDown:
		case '8':
			index = 1;
			break;
		case keyLeft:
		case '4':
			index = 2;
			break;
		case keyRight:
		case '6':
			index = 3;
			break;
		case '5':
		case keySelect:
			index = 4;
			break;
		case keySoftRight:
			index = 5;
			break;
		case keySoftLeft:
			index = 6;
			break;
		case '1':
			index = 10;
			break;
		case '3':
			index = 11;
			break;
		case '7':
			index = 12;
			break;
		case '9':
			index = 13;
			break;
		case '0':
			index = 14;
			break;
		case '*':
			index = 15;
			break;
		case '#':
			index = 16;
			break;
		default:
			break;
		}
		return index;
	}

	// 加载页面
	public void drawLoading(int frame) {
		if (graphics == null)
			return;
		// The spriteLoading bundle is loaded on first use and later dropped by drawSoundPrompt or
		// unloadTransient.
		if (images[spriteLoading] == null)
			loadImages(spriteLoading);
		clearScreen();
		// Staged by timer: below 35 a bar image revealed 8 px per tick through a clip, with a logo
		// from tick 16; 35 to 49 one centred image; 50 to 79 drawLoadingFrame; from 80 only the
		// black clear.
		if (timers[currentTimer] < 35) {
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			// Example: tick 10 shows the left 80 px of the bar image, starting at x 4.
			graphics.setClip(4, 89, timers[currentTimer] * 8, 20);
			graphics.drawImage(images[spriteLoading][1], 4, 89, Graphics.LEFT | Graphics.TOP);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			if (timers[currentTimer] > 15) {
				graphics.drawImage(images[spriteLoading][0], screenWidth >> 1, 8, 
						Graphics.HCENTER | Graphics.TOP);
			}
		} else if (timers[currentTimer] < 50) { // Loading画面
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.drawImage(images[spriteLoading][2], screenWidth >> 1, screenHeight >> 1, 
					Graphics.HCENTER | Graphics.VCENTER);
		} else if (timers[currentTimer] < 80) {
			if (timers[currentTimer] >= 50) {
				// Progress restarts at 0 when this stage begins at tick 50.
				drawLoadingFrame(images, timers[currentTimer] - 50);
			}
		}
	}

	// 画载入
	public void drawLoadingFrame(Image[][] images, int progress) {
		// The lower image slides down 8 px per step from y 16 and stops at 108: progress 5 gives
		// 56, and 12 or more gives 108.
		int arrowY = 16 + progress * 8;
		if (arrowY > 108)
			arrowY = 108;
		graphics.setColor(0xFC0C11);
		// The red column is filled first so both images sit on it; the black strip at y 117 is
		// painted last over anything below it.
		graphics.fillRect(38, 0, 52, 97);
		graphics.drawImage(images[spriteLoading][4], 37, arrowY - 5, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(images[spriteLoading][3], 37, -5, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(0);
		graphics.fillRect(0, 117, screenWidth, 20);
	}

	// 数据载入
	public void drawProgress(int total) {
		if (graphics == null)
			return;
		// Counts timer minus 1 as loaded units and stops drawing once that passes total, leaving
		// the last frame on screen; total must not be zero.
		if (timers[currentTimer] - 1 > total)
			return;
		clearScreen();
		graphics.setColor(0xffffff);
		graphics.drawString(
				"数据载入中" + ((timers[currentTimer] - 1) * 100 / total) + "%", 
				centerX, screenHeight - 45, 
				Graphics.HCENTER | Graphics.BOTTOM);
		graphics.setColor(0xDBB163);
		// Example: total 40 at tick 21 prints 50% and fills 20*86/40 = 43 of the 86-pixel bar
		// inside the 89x7 outline.
		graphics.fillRect(centerX - 43, screenHeight - 38, 
				((timers[currentTimer] - 1) * 86) / total, 4);
		graphics.setColor(0xDBB163);
		graphics.drawRect(centerX - 45, screenHeight - 40, 89, 7);
	}

	// 绘制主面板
	public void drawMenuScreen(int page, int cursor) {
		if (graphics == null)
			return;
		// 选择背景类型
	
		if (page == 0)
			drawBackground(1);
		else
			drawBackground(2);
		graphics.setColor(highlightColor);
		switch (page) {
		case 0:
			// The clip keeps wheel labels inside the 128x100 area starting at (20, 18).
			graphics.setClip(20, 18, 128, 100);
			// offset is 0 when repeatTimer is 6, leaving each slot at its resting spot; other
			// values push slots along their step vectors while a move plays.
			int offset = 6 - engine.repeatTimer;
			int index, yAdjust, spriteX, spriteY, labelOffset;
			for (int i = 0; i < 6; i++) {
				// wrapIndex puts the cursor in slot 3; example: cursor 0 fills slots 0 to 5 with
				// items 5, 6, 7, 0, 1, 2.
				index = wrapIndex(cursor, i, 8);
				labelOffset = 15;
				yAdjust = 3;
				spriteX = spriteLayout[i][0];
				spriteY = spriteLayout[i][1];
				switch (engine.repeatDir) {
				case -1: // 左键
					spriteX = spriteLayout[i][0] + offset * spriteLayout[i][4];
					spriteY = spriteLayout[i][1] - offset * spriteLayout[i][3];
					// Moving left labels each slot with the previous item and moving right with
					// the next one, wrapping within the 8 items.
					index--;
					if (index < 0)
						index = 8 + index;
					break;
				case 1: // 右键
					spriteX = spriteLayout[i][0] + offset * spriteLayout[i][2];
					spriteY = spriteLayout[i][1] + offset * spriteLayout[i][3];
					index = (index + 1) % 8;
					break;
				case 0: // 静止时闪烁选中项
					if (i == 3) {
						if (timers[currentTimer] / 3 % 2 == 0)
							yAdjust = 4;
					}
					break;
				}
				// yAdjust - 1 gives button style 2, or style 3 with corner pieces while the
				// resting centre slot blinks every 3 ticks.
				drawButton(null, spriteX, spriteY, yAdjust - 1);
				graphics.setColor(highlightColor);
				// 未开启死斗时置灰
				if (index == 1 && 
				engine.saveData[0][6] == 0) {
					graphics.setColor(128, 128, 128);
				}
				graphics.drawString(menuItems[index], spriteX + 1, spriteY + labelOffset + 4, 
						Graphics.BOTTOM | Graphics.HCENTER);
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			// Only the OK soft-key icon is shown on this page.
			drawButtons("", "ok");
			break;
		case 1: // 设置		
			drawButton(null, 40, 50, 2);
			graphics.drawString("声音", 40, 50, Graphics.TOP | Graphics.HCENTER);
			// 声音等级
			String[] levels = { "关", "小", "大" };
			graphics.setColor(highlightColor);
			// engine.volume must be 0, 1 or 2 to index levels.
			graphics.drawString(levels[engine.volume], 90, 50, Graphics.LEFT | Graphics.TOP);
			graphics.setColor(0xffffff); // 引导
			graphics.drawString("左右键调节音量", centerX, 95, Graphics.BOTTOM | Graphics.HCENTER);
			graphics.drawString("按左键返回", centerX, 115, Graphics.BOTTOM | Graphics.HCENTER);
			drawButtons("cancel", "");
			break;
		case 2: // 帮助
			// helpPage selects a row of GameData.helpTexts: [0] is the title and [1] the body,
			// split on '|' by drawWrappedText.
			drawButton("", centerX, 10, 2);
			graphics.drawString(GameData.helpTexts[engine.helpPage][0], centerX, 10, 
					Graphics.TOP | Graphics.HCENTER);
			// Flag markers on both sides of the title are turned with transforms 5 and 6 and
			// animate with the timer mod 4.
			drawImageRegion(images[spriteMarkers][flagIndices[timers[currentTimer] % 4]], 
					centerX - 34, 14, Graphics.TOP | Graphics.RIGHT, 5);
			drawImageRegion(images[spriteMarkers][flagIndices[timers[currentTimer] % 4]], 
					centerX + 34, 14, Graphics.TOP | Graphics.LEFT, 6);
			graphics.setColor(highlightColor);
			drawWrappedText(graphics, GameData.helpTexts[engine.helpPage][1], 4, 30, 
					screenWidth - (4 << 1), 
					4 * screenHeight, highlightColor);
			drawButtons("cancel", "");
			break;
		case 3: // 关于
			String[] lines = {"星河科技代理发行",
					"客服电话:","000-00000000",
					"客服email:support@","mail.example",
					"内容提供:晨光工作室" };
			graphics.setColor(highlightColor);
			for (int i = 0; i < lines.length; i++) {
				graphics.drawString(lines[i], 5, 10 + i * 15, 
						Graphics.TOP | Graphics.LEFT);
			}
			drawButtons("cancel", "");
			break;
		case 4:
			drawButton("", centerX, 15, 2);
			// rankPage 0 shows the campaign table and 1 the survival table.
			graphics.drawString(((engine.rankPage == 0) ? "战役" : "死斗") + "排行", centerX, 15, 
					Graphics.TOP | Graphics.HCENTER);
			drawImageRegion(images[spriteMarkers][flagIndices[timers[currentTimer] % 4]], 
					centerX - 34, 19, Graphics.TOP | Graphics.RIGHT, 5);
			drawImageRegion(images[spriteMarkers][flagIndices[timers[currentTimer] % 4]], 
					centerX + 34, 19, Graphics.TOP | Graphics.LEFT, 6);
			// 名次
			for (int i = 1; i < 4; i++) {
				graphics.drawString(i + "", 10, 45 + i * 20, 
						Graphics.BOTTOM | Graphics.HCENTER);
			}
			// 战役排行
			if (engine.rankPage == 0) {
				// highScores holds three campaign pairs {stage index, percent} in 0 to 5 and three
				// survival pairs {rank index, score} in 6 to 11. Example: second place (i = 1)
				// reads highScores[2] and [3].
				for (int i = 0; i < 3; i++) {
					graphics.drawString(
							battleNames[engine.highScores[i << 1]], 20, 
							65 + i * 20, Graphics.LEFT | Graphics.BOTTOM);
					graphics.drawString(
							engine.highScores[(i << 1) + 1] + "%", 85, 
							65 + i * 20, Graphics.LEFT | Graphics.BOTTOM);
				}
			}
			// 死斗排行
			if (engine.rankPage == 1) {
				for (int i = 0; i < 3; i++) {
					graphics.drawString(
							rankNames[engine.highScores[6 + (i << 1)]], 
							20, 65 + i * 20, Graphics.LEFT | Graphics.BOTTOM);
					graphics.drawString(
							engine.highScores[6 + (i << 1) + 1] + "", 
							85, 65 + i * 20, Graphics.LEFT | Graphics.BOTTOM);
				}
			}
			drawButtons("cancel", "");
			break;
		}
	}

	// 以中间项为基准的循环下标
	private int wrapIndex(int base, int i, int size) {
		// Returns base + (i - 3) wrapped into 0..size-1. base must already be in range, since only
		// one size is added to a negative: with size 8, base 1 and i 0 give -2, then 6.
		int index = base;
		if (i < 3)
			index = base - (3 - i);
		else
			index = base + (i - 3);
		if (index < 0)
			index = size + index;
		return index % size;
	}

	// 大图像
	public void unloadTransient() {
		// Frees the loading and title bundles; drawLoading reloads the loading one on demand,
		// while drawSplash needs spriteTitle loaded again before it is called.
		images[spriteLoading] = null;
		images[spriteTitle] = null;
		collectGarbage();
	}

	// 失败
	public void drawGameOver(int selection) {
		if (graphics == null)
			return;
		clearScreen();
		graphics.setColor(0xff0000);
		graphics.drawString("游戏失败！", centerX, 30, Graphics.BOTTOM | Graphics.HCENTER);
		// The question box appears after tick 30; selection 0 draws the left button in style 1
		// (white with corners) and the right one plain, and any other value the reverse.
		if (timers[currentTimer] > 30) {
			drawDialog(4, 40, screenWidth - 4, 110, 2, "");
			graphics.setColor(highlightColor);
			graphics.drawString("是否继续挑战?", centerX, 60, 
					Graphics.BOTTOM | Graphics.HCENTER);
			drawButton("是", centerX - 30, 100, selection == 0 ? 1 : 0);
			drawButton("否", centerX + 30, 100, selection == 0 ? 0 : 1);
			drawButtons("cancel", "ok");
		}
	}

	// 通关
	public void drawVictoryText() {
		if (graphics == null)
			return;
		clearScreen();
		// '|' marks line breaks for drawWrappedText inside the dialog.
		drawDialog(4, 8, screenWidth - 4, 70, 0, "魏国已灭，|赵云辅佐玄德，|最终一统天下。");
		// The prompt blinks: shown for 3 ticks, hidden for 3.
		if (timers[currentTimer] / 3 % 2 == 0) {
			graphics.setColor(0xffffff);
			graphics.drawString("按5键继续", centerX, screenHeight - 2, 
					Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	// 结算
	public void drawResults(int mode, int rank) {
		drawBackground(3);
		graphics.setColor(highlightColor);
		// rank must be 0 to 9 in mode 0 and 0 to 5 in mode 1, the lengths of the matching name
		// arrays; the two modes read different resultStats slots.
		if (mode == 0) { // 战役
			String[] names = { "九", "八", "七", "六", "五", "四", "三", "二", "一", "极" };
			drawButton("", centerX, 10, 2);
			graphics.drawString(battleNames[engine.stageIndex], centerX, 9, 
					Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("武将击破：" + engine.resultStats[1] + "%", 20, 45, 
					Graphics.LEFT | Graphics.BOTTOM);
			graphics.drawString("杂兵击破：" + engine.resultStats[2] + "%", 20, 62, 
					Graphics.LEFT | Graphics.BOTTOM);
			graphics.drawString("残余体力：" + engine.resultStats[3] + "%", 20, 79, 
					Graphics.LEFT | Graphics.BOTTOM);
			String tag = names[rank] + "品" + generalNames[rank];
			drawOutlinedText(tag, centerX - 1, 96, 
					Graphics.BOTTOM | Graphics.HCENTER, 0x880000, 0xFEFF01);
		} else if (mode == 1) {
			String[] names = { "六", "五", "四", "三", "二", "一" };
			drawButton("", centerX, 10, 2);
			graphics.drawString("死斗模式", centerX, 9, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("武将击破：" + engine.resultStats[0], 20, 45, 
					Graphics.LEFT | Graphics.BOTTOM);
			graphics.drawString("敌人击破：" + engine.resultStats[1], 20, 62, 
					Graphics.LEFT | Graphics.BOTTOM); 
			graphics.drawString("获得分数：" + engine.resultStats[2], 20, 79, 
					Graphics.LEFT | Graphics.BOTTOM);
			String tag = names[rank] + "阶" + rankNames[rank];
			drawOutlinedText(tag, centerX - 1, 96, Graphics.BOTTOM | Graphics.HCENTER, 
					0x880000, 0xFEFF01);
		}
		// The continue prompt waits for tick 21 and for any pending message to close (messageId
		// below 0).
		if (timers[currentTimer] > 20 && engine.messageId < 0) {
			if (timers[currentTimer] / 3 % 2 == 0) {
				graphics.setColor(0xffffff);
				graphics.drawString("按5键继续", centerX, screenHeight, 
						Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
	}

	// 暂停菜单
	public void drawPauseMenu(int item) {
		drawBackground(2);
		// Pause rows arrive numbered from 10; item 10 highlights the first row in white.
		item = item - 10;
		graphics.setColor(highlightColor);
		for (int i = 0; i < pauseMenuItems.length; i++) {
			graphics.setColor(i == item ? 0xffffff : highlightColor);
			graphics.drawString(pauseMenuItems[i], centerX, 15 + 20 * i, 
					graphics.TOP | graphics.HCENTER);
		}
		String[] hints = { "濒死怒气自动加", "多走动,别被围", 
				"多用无双攻击", "重击不会被打断", "武将死后不刷兵" };
		graphics.setColor(0xffffff);
		// tipIndex is taken mod 5, so any non-negative value picks one of the five hints.
		graphics.drawString(hints[engine.tipIndex % hints.length], centerX, 100, 
				graphics.TOP | graphics.HCENTER);
		drawButtons("", "ok");
	}

	// 等级信息
	public void drawUpgrade(int selectedItem, int totalExp) {
		String[] labels = { "已有经验", "所需经验", "等级", "生命", "攻击" };
		String[] notes = { "升级成功!", "经验值不足!", "达到最高等级！" };
		// The level comes from hero 0 while the other stats come from the player's role.
		// levelTable[level-1] is the current row and [level] the next, so level must be at least
		// 1. A level above 9 shows dashes for the next values.
		int level = engine.saveData[0][2];
		byte[] portraits = { 45, 44, 43, 41, 42, 41, 43, 44 };
		// [0] is column 2 and [8] column 1 of the player's saveData row; the next-level tests
		// below compare [0] with 9.
		int[] characteristics = { engine.saveData[engine.player.kind][2], engine.saveData[engine.player.kind][3], 
				      engine.saveData[engine.player.kind][4], engine.saveData[engine.player.kind][5], 
				      engine.saveData[engine.player.kind][17], engine.saveData[engine.player.kind][18], 
				      engine.saveData[engine.player.kind][19], engine.saveData[engine.player.kind][20], 
				      engine.saveData[engine.player.kind][1] };
		drawBackground(1);
		graphics.setColor(highlightColor);
	
		// Labels sit 18 px apart from y 30; rows 2 to 4 also get an arrow toward the next-level
		// column at x 83.
		for (int i = 0; i < labels.length; i++) {
			graphics.drawString(labels[i], 5, 30 + i * 18, 
					Graphics.LEFT | Graphics.BOTTOM);
			if (i > 1) {
				graphics.drawString("->", 63, 30 + i * 18, 
						Graphics.LEFT | Graphics.BOTTOM);
			}
		}
		// perfectRun hides the experience figure behind dashes.
		graphics.drawString(engine.perfectRun ? "----" : (characteristics[8] + ""), 90, 30, 
				Graphics.LEFT | Graphics.BOTTOM);
		// 所需经验
		if (characteristics[0] > 9)
			graphics.drawString("----", 90, 48, Graphics.LEFT | Graphics.BOTTOM);
		else
			graphics.drawString(engine.levelTable[level][3] + "", 90, 48, 
					Graphics.LEFT | Graphics.BOTTOM);
		// Current level, health and attack sit at x 35, their next-level values at x 83.
		graphics.drawString(characteristics[0] + "", 35, 66, 
				Graphics.LEFT | Graphics.BOTTOM);
		graphics.drawString(engine.levelTable[level - 1][0] + "", 
				35, 84, 
				Graphics.LEFT | Graphics.BOTTOM);
		graphics.drawString(engine.levelTable[level - 1][1] + "", 
				35, 102, 
				Graphics.LEFT | Graphics.BOTTOM);
		// 升级后的数值
		if (characteristics[0] <= 9) {
			graphics.drawString((characteristics[0] + 1) + "", 
					83, 66, 
					Graphics.LEFT | Graphics.BOTTOM);
			graphics.drawString(engine.levelTable[level][0] + "", 83, 84, 
					Graphics.LEFT | Graphics.BOTTOM);
			graphics.drawString(engine.levelTable[level][1] + "", 83, 102, 
					Graphics.LEFT | Graphics.BOTTOM);
		} else {
			for (int i = 0; i < 3; i++) {
				graphics.drawString("----", 83, 66 + i * 18, 
						Graphics.LEFT | Graphics.BOTTOM);
			}
		}
		// While expReady is false the dialog reports notes[resultCode]: 0 success, 1 not enough
		// experience, 2 maximum level.
		if (!engine.expReady) {
			drawDialog(4, 40, screenWidth - 4, 100, 0, "" + notes[engine.resultCode]);
		}
		// 升级
		graphics.drawString("升级", screenWidth - 10, screenHeight + 1, 
				Graphics.BOTTOM | Graphics.RIGHT);
		drawButtons("cancel", "");
	}

	// 时间
	public void setTimers(int[] timers) { 
		// Keeps the engine's array reference, so later engine updates to it are seen without
		// calling this again.
		this.timers = timers;
	}

	/**
	 * Draws one character frame as the part list in engine.frameParts[spriteType][frame]; each
	 * part's clip id selects an image through engine.spriteFrames of the type's sprite set, whose
	 * column 0 is the bundle and column 5 the image index.
	 */
	private void drawSpriteSet(int spriteType, int spriteSlot, int direction, 
			int x, int y, int action, int animFrame) {
		// A non-negative animFrame looks up the frame in GameData.frameTable. A negative one is used
		// directly as the frame index, so drawWorld passes -drawList[i][3].
		int spriteIndex = animFrame >= 0 ? GameData.frameTable[spriteType][action][animFrame][0] :
			-animFrame;
		for (int i = 0; i < engine.frameParts[spriteType][spriteIndex].length; i++) {
			short s = engine.frameParts[spriteType][spriteIndex][i][0];
			short set = engine.spriteFrames[GameData.spriteSets[spriteType]][s][0];
			short frame = engine.spriteFrames[GameData.spriteSets[spriteType]][s][5];
			// Parts are {clip id, transform slot, x offset, y offset}. The x offset is multiplied
			// by facingParams[direction][2]: it is added in direction 0 and subtracted in
			// direction 1. XOR with 2 toggles the horizontal mirror bit of the Sprite TRANS_*
			// transform, so only direction 1 flips the parts.
			drawImageRegion(
					images[set][frame], 
					x - engine.frameParts[spriteType][spriteIndex][i][2] * facingParams[direction][2], 
					y + engine.frameParts[spriteType][spriteIndex][i][3], 
					partAnchors[direction][engine.frameParts[spriteType][spriteIndex][i][1]], 
					partTransforms[engine.frameParts[spriteType][spriteIndex][i][1]] ^ facingParams[direction][0]);
		}
	}

	protected void drawImageRegion(Image img, int x, int y, int anchor, 
			int transform) {
		// Draws the whole image through drawRegion so a transform can flip or rotate it; the
		// anchor applies to the transformed result.
		graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 
				transform, x, y, anchor);
	}

	public void clearScreen() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	public void startThread() { 
		// Each call starts another loop thread on this canvas; the constructor makes the one call.
		new Thread(this).start();
	}

	protected long now() {
		return System.currentTimeMillis();
	}

	protected void hideNotify() {
		// States 0, 1 and 7 are left alone; any other state is saved in pauseReturnState and
		// replaced by 7 with the music paused, so hiding the canvas mid-play switches to state 7.
		if (engine.state != 0 && engine.state != 1 && 
				engine.state != 7) {
			engine.pauseReturnState = engine.state;
			engine.state = 7;
			engine.pauseMusic();
		}
	}

	protected void showNotify() { 
	}

	/**
	 * /data/<index>.png holds several images stored back to back with their byte lengths in
	 * imageLengths[index]. Each byte is shifted down by 7 when read.
	 */
	public void loadImages(int index) {
		int[] lengths = imageLengths[index];
		byte[] data = loadResourceBytes(lengths, "/data/" + index + ".png", 7);
		Image[] images = splitImages(data, lengths);
		// Types 0..6 are cut by engine.spriteFrames rectangles and 7..9 by a 16x16 grid. Types 11
		// and 17 are kept as whole images, and the rest are cut by GameData.imageBoxes.
		if (index <= spriteGuard) {
			sliceImagesByRects(index, images[0]);
		} else if (index > spriteGuard && index <= 9) {
			sliceImagesGrid(index, images[0]);
		} else if (index == spriteLoading || index == spriteTitle) {
			this.images[index] = images;
		} else {
			sliceImagesByTable(index, images[0]);
		}
	}

	// 按网格切图
	void sliceImagesGrid(int type, Image image) {
		// Cuts frameCounts[type] 16x16 cells row by row, wrapping when sx reaches the sheet width.
		// Example: a 48-pixel-wide sheet gives cells at x 0, 16, 32, then (0, 16).
		images[type] = null;
		images[type] = new Image[frameCounts[type]];
		int sx = 0;
		int sy = 0;
		for (int i = 0; i < images[type].length; i++) {
			if (sx >= image.getWidth()) {
				sx = 0;
				sy += tileHeight;
			}
			images[type][i] = Image.createImage(image, sx, sy, tileWidth, tileHeight, 0);
			sx += tileWidth;
		}
	}

	// 平铺背景
	public void drawTiledBackground(int index, int sourceType) {
		// The buffer is created on first use.
		if (offscreenImage == null) createBuffer();
		Graphics g = offscreenImage.getGraphics();
		int type = 7;
		// sourceType 0 uses the stage theme table and 1 the survival one; the tile set is 7 plus
		// the theme, and any other sourceType uses set 7.
		if (sourceType == 0)
			type = type + engine.stageThemes[index];
		if (sourceType == 1)
			type = type + engine.survivalThemes[index];
		// Fills screenWidth/16+2 by screenHeight/16+2 tiles with tile 0 of the set; a 128x128
		// screen gives 10x10 copies, covering more than the 144x144 buffer.
		for (int x = 0; x < screenWidth / tileWidth + 2; x++) {
			for (int y = 0; y < screenHeight / tileHeight + 2; y++) {
				Image img = images[type][0];
				int dx = x * tileWidth;
				int dy = y * tileHeight;
				g.drawImage(img, dx, dy, Graphics.TOP | Graphics.LEFT); // 背景
			}
		}
	}

	void sliceImagesByRects(int type, Image image) {
		short len = frameCounts[type];
		images[type] = new Image[len];
		for (int i = 0; i < len; i++) {
			// engine.spriteFrames[type][i] supplies x, y, width and height in columns 1 to 4; each
			// rectangle must lie inside the sheet or createImage throws.
			images[type][i] = Image.createImage(image, engine.spriteFrames[type][i][1], 
					engine.spriteFrames[type][i][2], engine.spriteFrames[type][i][3], engine.spriteFrames[type][i][4], 0);
		}
	}

	void sliceImagesByTable(int type, Image image) {
		int tableIndex = 0;
		// tileFlags repeats the index for these types, so the switch maps types 10, 12, 15, 16 and
		// 18 to imageBoxes rows 0, 1, 4, 5 and 6; other values fall back to row 0.
		switch (tileFlags[type]) {
		case 10:
			tableIndex = 0;
			break;
		case 12:
			tableIndex = 1;
			break;
		case 15: 
			tableIndex = 4;
			break;
		case 16:
			tableIndex = 5;
			break;
		case 18:
			tableIndex = 6;
			break;
		default:
			break;
		}
		short count = frameCounts[type];
		images[type] = new Image[count];
		for (int i = 0; i < count; i++) {
			images[type][i] = Image.createImage(image, GameData.imageBoxes[tableIndex][i][0],
					GameData.imageBoxes[tableIndex][i][1], GameData.imageBoxes[tableIndex][i][2], 
					GameData.imageBoxes[tableIndex][i][3], 0);
		}
	}

	// 选关
	public void drawLevelSelect(int level) {
		drawBackground(1);
		// Two copies of the plate image, the second mirrored, frame the label at the bottom left.
		graphics.drawImage(images[spriteUi][3], 30, 88, Graphics.BOTTOM | Graphics.RIGHT);
		drawImageRegion(images[spriteUi][3], 20, 88, 
				Graphics.BOTTOM | Graphics.LEFT, 2);
		graphics.setColor(highlightColor);
		graphics.drawString("选 关", 25, 91, Graphics.BOTTOM | Graphics.HCENTER);
		graphics.setClip(20, 18, 128, 100);
		int offset = 6 - engine.repeatTimer;
		int index, yAdjust, xPosition, yPosition, labelOffset;
		for (int i = 0; i < 6; i++) {
			// Same wheel as the main menu over 11 positions; positions 7 to 10 draw nothing,
			// leaving gaps after the last stage.
			index = wrapIndex(level, i, 11);
			labelOffset = 15;
			yAdjust = 3;
			xPosition = spriteLayout[i][0];
			yPosition = spriteLayout[i][1];
			switch (engine.repeatDir) {
			case -1: // 左
				xPosition = spriteLayout[i][0] + offset * spriteLayout[i][4];
				yPosition = spriteLayout[i][1] - offset * spriteLayout[i][3];
				index--;
				if (index < 0)
					index = 11 + index;
				break;
			case 1: // 右
				xPosition = spriteLayout[i][0] + offset * spriteLayout[i][2];
				yPosition = spriteLayout[i][1] + offset * spriteLayout[i][3];
				index = (index + 1) % 11;
				break;
			case 0:
				if (i == 3) {
					if (timers[currentTimer] / 3 % 2 == 0)
						yAdjust = 4;
				}
				break;
			}
			if (index < 7) {
				drawButton(null, xPosition, yPosition, yAdjust - 1);
				graphics.setColor(highlightColor);
				// Stages beyond the highest one unlocked in saveData[rewardSlot][11] are greyed.
				if (index > engine.saveData[engine.rewardSlot][11]) {
					graphics.setColor(128, 128, 128);
				}
				graphics.drawString(battleNames[index], xPosition, yPosition + labelOffset + 4, 
						Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		drawButtons("cancel", "ok");
	}

	// 死斗说明
	public void drawSurvivalIntro(int selection) {
		drawBackground(2);
		graphics.setColor(highlightColor);
		drawButton(null, 64, 20, 2);
		graphics.drawString("死  斗", 64, 19, graphics.TOP | graphics.HCENTER);
		drawWrappedText(graphics, "源源不断的敌人！|考验你的生存能力！", 4, 35, 120, 70, 
				highlightColor);
		drawButtons("cancel", "ok");
	}
	// 释放地图图像
	public void unloadImages() {
		// Frees bundles 0 to 9 (character sheets and tile sets) and the tile buffer;
		// drawTiledBackground rebuilds the buffer, but the bundles need loadImages again.
		for (int i = 0; i < 10; i++) {
			images[i] = null;
		}
		offscreenImage = null;
		collectGarbage();
	}

	// 文字
	public void drawReturnHint(int frame) {
		clearScreen();
		graphics.setColor(0xffffff);
		graphics.drawString("按5键返回", centerX, 90, Graphics.BOTTOM | Graphics.HCENTER);
	}

	// 战斗画面
	public void drawGame(int[][] drawList) {
		if (graphics == null)
			return;
		// In the transitExtra mode the screen turns black once transitTimer passes 10.
		if ((engine.transitMode == engine.transitExtra) && engine.transitTimer > 10) {
			clearScreen();
			return;
		}
		// 震屏偏移
		byte offsetY = 0;
		// shakeTimer 1..4 selects the shakeOffsets values -2, 2, 0, 0. The extra 24 pixels shift
		// every world draw down.
		if (engine.freezeTimer >= 1 && engine.freezeTimer <= 4) {
			offsetY = shakeOffsets[engine.freezeTimer - 1];
		}
		drawWorld(engine.cameraX, (engine.cameraY + engine.cameraOffsetY + offsetY + 24), drawList); 
		if (engine.showDoors) {
			// The flag frame steps every 2 ticks; door positions come from the current room's
			// doorZones.
			drawDoorMarkers(timers[currentTimer] / 2 % 4, 
					GameData.areaBounds[engine.stageIndex][engine.roomIndex][4]);
		}
		if (engine.pickupFlash) { // 字
			int dx = engine.pickupFlashX + engine.cameraX;
			// The pickup label rises 2 px per tick of pickupFlashTimer from its world spot shifted
			// by the camera.
			int dy = engine.pickupFlashY + engine.cameraY - (engine.pickupFlashTimer << 1);
			String text = pickupTexts[engine.pickupFlashKind];
			drawOutlinedText(text, dx, dy, Graphics.BOTTOM | Graphics.HCENTER, 
					0xffffff, engine.pickupFlashKind == 3 ? 255 : 0xff0000);
		}
		// 画自己
		graphics.setColor(0);
		// During the first 6 freeze ticks with hurtFlash set, the top panel alternates red and
		// white each tick; otherwise it is black.
		if (engine.freezeTimer >= 1 && engine.freezeTimer <= 6) {
			if (engine.hurtFlash) {
				graphics.setColor((engine.freezeTimer % 2 == 0) ? 0xff0000 : 0xffffff);
			}
		}
		graphics.fillRect(0, 0, screenWidth, engine.panelHeight);
		drawPortrait(0, 46, 112, 0);
		graphics.setColor(0xff0000);
		graphics.fillRect(60, 98, 60, 4);
		// Health is passed as a percentage and flashes white on even ticks below a fifth of
		// maximum. Example: 150 of 1000 gives 15 and flashes.
		drawBars(playerHpBar, (engine.player.hp * 100 / 
				engine.player.maxHp), 0, ((engine.player.hp < 
						engine.player.maxHp / 5) && 
						(timers[currentTimer] % 2 == 0)));
		graphics.setColor(0x888888);
		graphics.fillRect(60, 107, 50, 4);
		// fullBar must not be zero; a full rage bar flashes on odd ticks, opposite the health
		// flash.
		drawBars(rageBar, engine.rage * 100 / engine.fullBar, 0, 
				engine.rage == engine.fullBar && (timers[currentTimer] % 2 == 1));
		// 敌人 
		if (engine.targetEnemy != -1) {
			// A defeated target keeps its portrait and gets an icon that blinks every 4 ticks.
			drawPortrait(engine.enemies[engine.targetEnemy].kind, screenWidth - 55, 20, 1);
			if (engine.enemies[engine.targetEnemy].hp <= 0 && timers[currentTimer] / 4 % 2 == 0) {
				graphics.drawImage(images[spriteIcons][5], screenWidth - 55, 21, 
						Graphics.BOTTOM | Graphics.HCENTER);
			}
			// 红色条
			graphics.setColor(0xff0000);
			graphics.fillRect(0, 6, 60, 4);
			// Mode 2 keeps the remaining red anchored at the right end of the 60-pixel bar.
			drawBars(enemyHpBar, engine.enemies[engine.targetEnemy].hp * 100 / 
					engine.enemies[engine.targetEnemy].maxHp, 2, false);
			graphics.setColor(0xffffff);
			graphics.drawString(GameData.generalNames[engine.enemies[engine.targetEnemy].nameId], 
					screenWidth - 44, 0, Graphics.LEFT | Graphics.TOP);
		}
		// Each hint is chosen by the signs of hintMessages entries and drawn on 3 ticks out of 4,
		// so it flickers.
		if (engine.tutorialOn) { // 新手提示
			if (engine.hintMessages[5] < 0) {
				if (engine.hintMessages[6] > 0 && timers[currentTimer] % 4 != 0) {
					graphics.setColor(highlightColor);
					graphics.drawString("7键进升级界面", centerX, textY - 20, 
							Graphics.BOTTOM | Graphics.HCENTER);
				}
			}
			if (engine.hintMessages[3] < 0) {
				if (engine.hintMessages[8] > 0 && timers[currentTimer] % 4 != 0) {
					graphics.setColor(highlightColor);
					graphics.drawString("使用招式 5+5+3", centerX, textY, 
							Graphics.BOTTOM | Graphics.HCENTER);
				}
			}
			if (engine.hintMessages[6] < 0 && engine.hintMessages[9] < 0) {
				if (engine.hintMessages[10] > 0 && timers[currentTimer] % 4 != 0) {
					graphics.setColor(highlightColor);
					graphics.drawString("1键查看本关地图", centerX, textY, 
							Graphics.BOTTOM | Graphics.HCENTER);
				}
			}
			if (engine.roomIndex == 3 && engine.hintMessages[10] < 0) {
				if (timers[currentTimer] % 4 != 0) {
					graphics.setColor(highlightColor);
					graphics.drawString("敌将张梁就在下一地区！", centerX, textY, 
							Graphics.BOTTOM | Graphics.HCENTER);
				}
			}
			if (engine.hintMessages[7] == -1 && engine.rage == engine.fullBar
			&& timers[currentTimer] % 4 != 0 && engine.bonusTimer < 100) {
				graphics.drawString("9键发动无双！", centerX, textY + 20, 
						Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
		// A won stage moves on to its results once a frame has been drawn after the final freeze.
		if (engine.stageFinish == 1) {
			engine.stageFinish = 2;
		}
		// 升级功能：经验足够且未满级时闪烁
		graphics.setColor(0xffffff);
		// The upgrade label blinks when the role's experience reaches levelTable[level][3] and
		// hero 0 is below level 10; otherwise it is drawn steady.
		if (engine.saveData[engine.player.kind][1] >= 
		engine.levelTable[engine.saveData[engine.player.kind][2]][3] && engine.saveData[0][2] != 10) {
			if (timers[currentTimer] % 2 == 0) {
				graphics.drawString("升级", 0, screenHeight, 
						Graphics.BOTTOM | Graphics.LEFT);
			}
		} else {
			graphics.drawString("升级", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT); 
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	// 显示状态条
	private void drawBars(int[][] barArray, int progress, int mode, 
			boolean flash) {
		// progress is a percentage of each stripe's size. Mode 0 fills from the left (25% of 60 is
		// 15 px) and draws nothing at 0 or below; mode 1 fills height from the bottom; any other
		// mode fills the right end, 25% of 60 starting 45 px in.
		for (int i = 0; i < barArray.length; i++) {
			if (flash)
				graphics.setColor(0xffffff);
			else
				graphics.setColor(barArray[i][0]);
			if (mode == 0) { // 左
				if (progress > 0)
					graphics.fillRect(barArray[i][1], barArray[i][2], 
							barArray[i][3] * progress / 100, barArray[i][4]);
			} else if (mode == 1) { // 上
				graphics.fillRect(barArray[i][1], 
						barArray[i][2] + barArray[i][4] - 
						progress * barArray[i][4] / 100, 
						barArray[i][3], progress * barArray[i][4] / 100);
			} else { // 右
				graphics.fillRect(barArray[i][1] + barArray[i][3] * 
						(100 - progress) / 100, barArray[i][2], 
						barArray[i][3] - barArray[i][3] * (100 - progress) / 100, 
						barArray[i][4]);
			}
		}
	}

	// 精简游戏
	public void drawSurvivalGame(int[][] drawList) {
		if (graphics == null)
			return;
		byte offsetY = 0;
		if (engine.freezeTimer >= 1 && 
		engine.freezeTimer <= 4) {
			offsetY = shakeOffsets[engine.freezeTimer - 1];
		}
		drawWorld(engine.cameraX, 
				(engine.cameraY + engine.cameraOffsetY + offsetY + 24), drawList);
		graphics.setColor(0);
		if (engine.freezeTimer >= 1 && 
		engine.freezeTimer <= 6) {
			// Here the hurt flash follows player.action 16 instead of hurtFlash.
			if (engine.player.action == 16) {
				graphics.setColor((engine.freezeTimer % 2 == 0) ? 0xff0000 : 0xffffff);
			}
		}
		graphics.fillRect(0, 0, screenWidth, engine.panelHeight);
		// The portrait moves to x 16 to make room for the bars shifted left below.
		drawPortrait(0, 16, 112, 0);
		// The bars and their tables sit as in drawGame, 30 px further left.
		graphics.translate(-30, 0);
		graphics.setColor(0xff0000);
		graphics.fillRect(60, 98, 60, 4);
		drawBars(playerHpBar, engine.player.hp * 100 / engine.player.maxHp, 
				0, ((engine.player.hp < engine.player.maxHp / 5) && 
				(timers[currentTimer] % 2 == 0)));
		graphics.setColor(0x888888);
		graphics.fillRect(60, 107, 50, 4);
		drawBars(rageBar, engine.rage * 100 / engine.fullBar, 
				0, engine.rage == engine.fullBar && (timers[currentTimer] % 2 == 1));
		// The translation is undone before the enemy side so it keeps its drawGame positions.
		graphics.translate(30, 0);
		if (engine.targetEnemy != -1) {          
			drawPortrait(engine.enemies[engine.targetEnemy].kind, screenWidth - 55, 20, 1);
			if (engine.enemies[engine.targetEnemy].hp <= 0 && timers[currentTimer] / 4 % 2 == 0) {
				graphics.drawImage(images[spriteIcons][5], screenWidth - 55, 21, 
						Graphics.BOTTOM | Graphics.HCENTER);
			}
			graphics.setColor(0xff0000);
			graphics.fillRect(0, 6, 60, 4);
			drawBars(enemyHpBar, engine.enemies[engine.targetEnemy].hp * 100 / 
					engine.enemies[engine.targetEnemy].maxHp, 2, false);
			graphics.setColor(0xffffff);
			graphics.drawString(GameData.generalNames[engine.enemies[engine.targetEnemy].nameId], 
					screenWidth - 44, 0, Graphics.LEFT | Graphics.TOP);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	// 切换
	public void drawTransitionFrame() {
		if (graphics == null)
			return;
		clearScreen();
		// The timer itself is the slide progress, so the lower image rests at 108 from tick 12.
		drawLoadingFrame(images, timers[currentTimer]);
	}

	// 声音开关
	public void drawSoundPrompt(int selection) {
		clearScreen();
		// The loading bundle is freed the first time this prompt draws; the two labels sit over
		// the left and right soft keys.
		if (images[spriteLoading] != null) {
			images[spriteLoading] = null;
			collectGarbage();
		}
		graphics.setColor(0xff0000);
		graphics.drawString("是否开启声音?", centerX, 45, Graphics.BOTTOM | Graphics.HCENTER);
		graphics.drawString("否", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		graphics.drawString("是", screenWidth, screenHeight, 
				Graphics.BOTTOM | Graphics.RIGHT);
	}

	// 清除存档
	public void drawClearArchivePrompt(int selection) {
		drawBackground(2);
		graphics.setColor(highlightColor);
		graphics.drawString("清除存档重新游戏？", centerX, 60, 
				Graphics.BOTTOM | Graphics.HCENTER);
		drawButton("是", centerX - 30, 114, selection == 0 ? 1 : 0);
		drawButton("否", centerX + 30, 114, selection == 0 ? 0 : 1);
		drawButtons("cancel", "ok");
	}

	// 创建画布
	public void createBuffer() {
		offscreenImage = null;
		// The 16 extra pixels each way let drawWorld place the buffer up to one tile left of or
		// above the origin (offsets -16 to 0) and still cover the screen.
		offscreenImage = Image.createImage(screenWidth + 16, 
				screenHeight + 16);
	}

	// 定义退出画布
	public void drawQuitPrompt(int selection) {
		drawBackground(2);
		graphics.setColor(highlightColor);
		graphics.drawString("您确定要离开?", centerX, 60, 
				Graphics.BOTTOM | Graphics.HCENTER);
		drawButton("是", centerX - 30, 110, selection == 0 ? 1 : 0);
		drawButton("否", centerX + 30, 110, selection == 0 ? 0 : 1);
		drawButtons("cancel", "ok");
	}

	// 按键
	public void drawButtons(String backText, String okText) {
		// A label only decides whether that soft-key icon is drawn; its text is not painted. The
		// left icon is spriteUi image 6 and the right one image 5.
		if (backText != "")
			graphics.drawImage(images[spriteUi][6], 0, screenHeight, 
					Graphics.BOTTOM | Graphics.LEFT);
		if (okText != "")
			graphics.drawImage(images[spriteUi][5], screenWidth, screenHeight, 
					Graphics.BOTTOM | Graphics.RIGHT);
	}

	// 画图块组
	public void drawSpriteList(int imageType, short[][] spriteList, 
			int centerX, int centerY) {
		// Entries are {image, transform slot, dx, dy}. The anchor comes from partAnchors[0] and
		// the transform from the identity partTransforms.
		for (int i = 0; i < spriteList.length; i++)
			drawImageRegion(images[imageType][spriteList[i][0]], 
					spriteList[i][2] + centerX, 
					spriteList[i][3] + centerY, 
					partAnchors[0][spriteList[i][1]], 
					partTransforms[spriteList[i][1]]);
	}

	// 头像框
	public void drawPortrait(int characterType, int centerX, int centerY, int mirror) {
		// The full-screen fill is clipped to the 16x16 box above centerY. The clip is reset
		// afterwards because later draws expect the full screen. characterType must be below 12,
		// the length of each portraitParts row.
		graphics.setClip(centerX - 8, centerY - 16, 16, 16);
		graphics.setColor(0x725E45);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		drawSpriteList(GameData.spriteSets[characterType], portraitParts[mirror][characterType], 
				centerX, centerY);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0xffffff);
		graphics.drawRect(centerX - 8, centerY - 16, 16, 16);
	}

	// 画菜单背景
	public void drawBackground(int mode) {
		if (graphics == null)
			return;
		graphics.setColor(0x53402E);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		
		// Without the UI bundle only the plain fill is drawn, so this works before spriteUi is
		// loaded.
		if (images[spriteUi] == null)
			return;
		graphics.setColor(0x814F23);
		drawSpriteList(spriteUi, backgroundParts[0], 0, 0);
	}

	public void stop() { 
		stopRequested = true;
	}

	// 地图
	public void drawWorld(int viewX, int viewY, int[][] drawList) { 
		// Paints the map buffer, two tile layers, back effects, drawList entries in order and
		// front effects (kind 3) last; viewX % 16 keeps the buffer within one tile of the origin,
		// the remainder taking the sign of viewX.
		int totalTiles = 0;
		// 画地图
		if (offscreenImage != null)
			graphics.drawImage(offscreenImage, viewX % 16, viewY % 16, 
					Graphics.LEFT | Graphics.TOP);
		// 绘制图层
		for (int i = 0; i < 2; i++) {
			// layerHeaders[i] gives the layer's origin in tiles (columns 0 and 1) and its size
			// (column count at 2, row count at 3).
			int mapX = engine.layerHeaders[i][0] * tileWidth;
			int mapY = engine.layerHeaders[i][1] * tileHeight;
			int spriteSet = 7 + engine.stageThemes[engine.stageIndex];
			// State 9 takes the tile set from the survival theme of sideIndex instead of the stage
			// theme.
			if (engine.state == 9) {
				spriteSet = 7 + engine.survivalThemes[engine.sideIndex];
			}
			// Visible tiles start 2 before the first one in view, clamped at 0. Example: mapX 0
			// and viewX -100 give 100/16 - 2 = 4.
			int startX = (mapX - viewX) / tileWidth - 2 < 0 ? 0 : 
				(mapX - viewX) / tileWidth - 2;
			// In stage 4, layer 0 starts 4 tiles earlier still.
			if (engine.stageIndex == 4 && i == 0) {
				startX = startX - 4 < 0 ? 0 : startX - 4;
			}
			int startY = (mapY - viewY) / tileHeight - 2 < 0 ? 0 : 
				(mapY - viewY) / tileHeight - 2;
			// The range spans a screen plus 2 tiles and is clamped to the last column and row of
			// the layer.
			int endX = startX + screenWidth / tileWidth + 2;
			if (endX > engine.layerHeaders[i][2] - 1)
				endX = engine.layerHeaders[i][2] - 1;
			int endY = startY + screenHeight / tileHeight + 2;
			if (endY >= engine.layerHeaders[i][3])
				endY = engine.layerHeaders[i][3] - 1;
			// row walks startY..endY and column walks startX..endX, matching
			// tileMap[layer][row][column].
			for (int row = startY; row <= endY; row++) {
				for (int column = startX; column <= endX; column++) {
					totalTiles++;
					// -1 marks an empty cell.
					if (engine.mapLayers[i][row][column] == -1)
						continue;
					// tileProperties[layer][tile] holds the image index at [2] and the flip code
					// at [3].
					byte frameIndex = engine.tileProperties[i][engine.mapLayers[i][row][column]][2];
					// A tile's flip code 0..7 is turned into a drawRegion transform through
					// tileTransforms.
					int mirror = tileTransforms[engine.tileProperties[i][engine.mapLayers[i][row][column]][3]];
					// Tiles whose image slot is empty are skipped.
					if (images[spriteSet][frameIndex] != null) {
						Image tileImage = images[spriteSet][frameIndex];
						// Tile positions add the view offset, so with viewX -100 column 4 lands at
						// x -36.
						int drawX = mapX + viewX + column * tileWidth;
						int drawY = mapY + viewY + row * tileHeight;
						drawImageRegion(
								tileImage, 
								drawX, 
								drawY, 
								Graphics.TOP | Graphics.LEFT,
								mirror);
					}
				}
			}
		}
		// Effects are drawn in two passes. Kind 3 goes after characters, every other kind before
		// them. Rows are {kind, frame, x, y, facing}. Facing 0 draws mirrored and also picks the
		// effectAnchors entry 0..2.
		if (engine.visibleItems != null) {
			for (int i = 0; i < engine.visibleItems.length; i++) {
				if (engine.visibleItems[i][0] == 3)
					continue;
				int mirror = engine.visibleItems[i][4] == 0 ? 
						2 : 0;
				drawImageRegion(
						images[spriteEffects][engine.visibleItems[i][1]], 
						engine.visibleItems[i][2] + viewX, 
						engine.visibleItems[i][3] + viewY - 
						GameData.effectOffsets[engine.visibleItems[i][1]], 
						effectAnchors[engine.visibleItems[i][4]], 
						mirror);
			}
		}
		// 闪屏
		if (engine.freezeTimer > 4) {
			// From freeze tick 5 on, the whole screen flashes white and red in 4-tick steps over
			// the map.
			graphics.setColor(engine.freezeTimer / 4 % 2 == 0 ? 0xffffff : 0xff0000);
			graphics.fillRect(0, 0, screenWidth, screenHeight); 
		}
		if (drawList != null) {
			for (int i = 0; i < drawList.length; i++) {
				// During the flash only characters (non-negative kinds) are drawn over it.
				if (engine.freezeTimer > 4 && drawList[i][0] < 0)
					continue;
				// Character rows use [0] type 0..11, [1] action, [2] frame,
				// [4]/[5] position, [7] facing and [9]/[10] weapon position. Kinds -10, -11 and
				// -12 are effects, items and plain images.
				if (drawList[i][0] >= 0 && drawList[i][0] <= 11) { // 角色
					// A non-negative frame in [2] is looked up through GameData.frameTable.
					drawSpriteSet(
							drawList[i][0], drawList[i][3], 
							drawList[i][7], drawList[i][4] + viewX, 
							drawList[i][5] + viewY, drawList[i][1], 
							drawList[i][2]);
					// Actions 5, 6 and 7 also get a weapon overlay. It uses action 21 when
					// the player is armed and 20 otherwise, and is drawn only for frames
					// below 5 or 4 respectively.
					if (drawList[i][1] == 7 || drawList[i][1] == 6 || 
							drawList[i][1] == 5) {
						int weaponAction = 21;
						if(!engine.player.critical){
							weaponAction = 20;
						}
						if ((weaponAction == 21 && drawList[i][2] < 5) || 
								(weaponAction == 20 && drawList[i][2] < 4)) {
							drawSpriteSet(
									drawList[i][0], drawList[i][3], 
									drawList[i][7], drawList[i][9] + viewX, 
									drawList[i][10] + viewY, weaponAction, 
									drawList[i][2]);
						}
					}
				} else if (drawList[i][0] == -10) {
					// Effect rows use [2] as the effect image, [4] and [6] as position and [8] as
					// facing.
					int mirror = drawList[i][8] == 0 ? 
							2 : 0;
					drawImageRegion(
							images[spriteEffects][drawList[i][2]], 
							drawList[i][4] + viewX, 
							drawList[i][6] + viewY - 
							GameData.effectOffsets[drawList[i][2]], 
							effectAnchors[drawList[i][8]], 
							mirror);
				} else if (drawList[i][0] == -11) {
					// Sets other than 4 are drawn as whole images, bottom-left unflipped for
					// facing 0 or bottom-right mirrored for facing 1.
					if (drawList[i][2] == 4) {
						// Image set 4 is drawn as sprite type 6 through the negative-frame path.
						// Frames below 17 come from spriteUi and the rest from spriteTitle.
						int animationType = drawList[i][3] < 17 ? spriteUi : spriteTitle;
						drawSpriteSet(
								6, 4, drawList[i][7], 
								drawList[i][4] + viewX, drawList[i][6] + viewY, 
								animationType, -drawList[i][3]);
					} else
						drawImageRegion(
								images[drawList[i][2]][drawList[i][3]], 
								drawList[i][4] + viewX, 
								drawList[i][6] + viewY, 
								facingParams[drawList[i][7]][1], 
								facingParams[drawList[i][7]][0]);
				} else if (drawList[i][0] == -12) {
					// Plain images use set [3], index [8] and the position in [4] and [5].
					graphics.drawImage(
							images[drawList[i][3]][drawList[i][8]], 
							drawList[i][4] + viewX, drawList[i][5] + viewY, 
							Graphics.BOTTOM | Graphics.HCENTER);
				}
			}
		}

		// The flash frame ends here, skipping the front effects.
		if (engine.freezeTimer > 4) {
			return;
		}
		if (engine.visibleItems != null) {
			for (int i = 0; i < engine.visibleItems.length; i++) {
				if (engine.visibleItems[i][0] != 3)
					continue;
				int mirror = engine.visibleItems[i][4] == 0 ? 2 : 0;
				drawImageRegion(
						images[spriteEffects][engine.visibleItems[i][1]], 
						engine.visibleItems[i][2] + viewX, 
						engine.visibleItems[i][3] + viewY - 
						GameData.effectOffsets[engine.visibleItems[i][1]],
						effectAnchors[engine.visibleItems[i][4]], 
						mirror);
			}
		}
	}

	// 绘制地图
	public void drawMap(int mapIndex, int room) {
		// pixelScale shrinks world coordinates onto the mini-map, and mapScrollX and mapOffsetY
		// place it. Example: an area starting at x 320 with scale 8 and scroll 10 draws at 50, its
		// border at 48.
		byte scaleFactor = engine.pixelScale;
		clearScreen();
		drawBackground(3);
		int margin = 2;
		// Every area first gets a 3-pixel dark frame, then the next loop draws a 1-pixel light
		// line inside it.
		for (int i = 0; i < GameData.areaBounds[mapIndex].length; i++) {
			drawBorder(GameData.areaBounds[mapIndex][i][0] / scaleFactor + engine.mapScrollX - 
					margin, GameData.areaBounds[mapIndex][i][1] / scaleFactor + engine.mapOffsetY - 
					margin, (GameData.areaBounds[mapIndex][i][2] - 
							GameData.areaBounds[mapIndex][i][0]) / scaleFactor + 
							(margin << 1) - 1, (GameData.areaBounds[mapIndex][i][3] - 
									GameData.areaBounds[mapIndex][i][1]) / scaleFactor + (margin << 1) - 1, 
									0x52524A, 3);
		}
		for (int i = 0; i < GameData.areaBounds[mapIndex].length; i++) {
			drawBorder(GameData.areaBounds[mapIndex][i][0] / scaleFactor + engine.mapScrollX - margin, 
					GameData.areaBounds[mapIndex][i][1] / scaleFactor + engine.mapOffsetY - margin, 
					(GameData.areaBounds[mapIndex][i][2] - GameData.areaBounds[mapIndex][i][0]) / scaleFactor + 
					(margin << 1) - 1, (GameData.areaBounds[mapIndex][i][3] - 
							GameData.areaBounds[mapIndex][i][1]) / scaleFactor + (margin << 1) - 1, 
							0xDECECE, 1);
		}
		// The current room's frame is drawn again in orange shades over the grey ones.
		int roomX = GameData.areaBounds[mapIndex][room][0] / scaleFactor + engine.mapScrollX;
		int roomY = GameData.areaBounds[mapIndex][room][1] / scaleFactor + engine.mapOffsetY;
		int roomWidth = (GameData.areaBounds[mapIndex][room][2] - GameData.areaBounds[mapIndex][room][0]) / 
				scaleFactor;
		int roomHeight = (GameData.areaBounds[mapIndex][room][3] - GameData.areaBounds[mapIndex][room][1]) / 
				scaleFactor;
		drawBorder(roomX - margin, roomY - margin, 
				roomWidth + (margin << 1) - 1, 
				roomHeight + (margin << 1) - 1, 0x9C4206, 3);
		drawBorder(roomX - margin, roomY - margin, 
				roomWidth + (margin << 1) - 1, 
				roomHeight + (margin << 1) - 1, 0xF0AD28, 1);
		for (int i = 0; i < GameData.areaBounds[mapIndex].length; i++) {
			for (int j = 0; j < engine.doorZones[mapIndex][i].length; j++) {
				int doorX = engine.doorZones[mapIndex][i][j][3] / scaleFactor + engine.mapScrollX;
				int doorY = engine.doorZones[mapIndex][i][j][4] / scaleFactor + engine.mapOffsetY;
				int doorWidth = (engine.doorZones[mapIndex][i][j][5] - 
						engine.doorZones[mapIndex][i][j][3]) / scaleFactor;
				int doorHeight = (engine.doorZones[mapIndex][i][j][6] - 
						engine.doorZones[mapIndex][i][j][4]) / scaleFactor;
				// Doors landing at map (0, 0) and entries whose column 6 is below the area index
				// are skipped.
				if ((doorX == 0 && doorY == 0) || i > engine.doorZones[mapIndex][i][j][6]) {
					continue;
				}
				graphics.setColor(0);
				// Map 5 shifts doors 2 px left and narrows them by 2, except door 1 of area 3,
				// drawn as is; other maps pad each door by 1 px all round.
				if (mapIndex == 5) {
					if (i == 3 && j == 1) {
						graphics.fillRect(doorX, doorY, doorWidth, doorHeight);
					} else
						graphics.fillRect(doorX - 2, doorY, doorWidth - 2, 
								doorHeight);
				} else
					graphics.fillRect(doorX - 1, doorY - 1, doorWidth + 2, 
							doorHeight + 2);
			}
		}
		for (int i = 0; i < GameData.areaBounds[mapIndex].length; i++) {
			int areaX = GameData.areaBounds[mapIndex][i][0] / scaleFactor + engine.mapScrollX;
			int areaY = GameData.areaBounds[mapIndex][i][1] / scaleFactor + engine.mapOffsetY;
			int areaWidth = (GameData.areaBounds[mapIndex][i][2] - GameData.areaBounds[mapIndex][i][0]) / 
					scaleFactor;
			int areaHeight = (GameData.areaBounds[mapIndex][i][3] - GameData.areaBounds[mapIndex][i][1]) / 
					scaleFactor;
			// Fill colour: teal by default, black for rooms still to fight, dark blue for the
			// current room, the last test winning.
			graphics.setColor(0x114C5A);
			if (engine.roomsToFight[i]) {
				graphics.setColor(0x0);
			}
			if (room == i) {
				graphics.setColor(0x1F115C);
			}
			graphics.fillRect(areaX + 1, areaY + 1, 
					areaWidth - 3, areaHeight - 3);
		}
		for (int i = 0; i < GameData.areaBounds[mapIndex].length; i++) {
			int areaX = GameData.areaBounds[mapIndex][i][0] / scaleFactor + engine.mapScrollX;
			int areaY = GameData.areaBounds[mapIndex][i][1] / scaleFactor + engine.mapOffsetY;
			int areaWidth = (GameData.areaBounds[mapIndex][i][2] - GameData.areaBounds[mapIndex][i][0]) / 
					scaleFactor;
			int areaHeight = (GameData.areaBounds[mapIndex][i][3] - GameData.areaBounds[mapIndex][i][1]) / 
					scaleFactor;
			// roomEnemies rows start with a count, then 6 shorts per enemy: x at +1, y at +2, a
			// value at +3 that ends the list once it reaches 10, and the name id at +5.
			short[] events = GameData.roomEnemies[mapIndex][i];
			short eventCount = events[0];
			if (engine.roomsToFight[i]) {
				for (int j = 0; j < eventCount; j++) {
					if (events[j * 6 + 3] >= 10)
						break;
					short nameId = events[j * 6 + 5];
					// Name ids 1 to 10 except 6 and 9 are labelled, blinking with the second timer
					// in 2-tick steps.
					if (nameId <= 10 && nameId != 0 && nameId != 6 && nameId != 9 && 
							timers[secondTimer] / 2 % 2 != 0) {
						int markerX = events[j * 6 + 1] / scaleFactor + 
								engine.mapScrollX;
						int markerY = events[j * 6 + 2] / scaleFactor + 
								engine.mapOffsetY + 3;
						graphics.setColor(0x880000);
						graphics.fillRect(markerX - 2, markerY - 2, 4, 4);
						drawOutlinedText(GameData.generalNames[events[j * 6 + 5]], 
								markerX, markerY - 4, Graphics.BOTTOM | Graphics.HCENTER, 
								0x880000, 0xFEFF01);
					}
				}
			}
		}
		graphics.setColor(0xffff00);
		// The player is a 4x4 yellow dot centred on its position; visible enemies are 2x2 red
		// dots.
		int playerX = engine.player.posX / scaleFactor + engine.mapScrollX;
		int playerY = engine.player.posY / scaleFactor + engine.mapOffsetY;
		graphics.fillRect(playerX - 2, playerY - 2, 4, 4); // 玩家点
		graphics.setColor(0xff0000);
		if (engine.enemies != null) {
			for (int i = 0; i < engine.enemies.length; i++) {
				if (!engine.enemies[i].visible)
					continue;
				int enemyX = engine.enemies[i].posX / scaleFactor + engine.mapScrollX;
				int enemyY = engine.enemies[i].posY / scaleFactor + engine.mapOffsetY;
				graphics.fillRect(enemyX, enemyY - 1, 2, 2);
			}
		}
		String[] goals = { "击败张氏三兄弟。", "击败华雄、董卓。", 
				"击败袁术！", "击败所有敌将。", 
				"冲出敌军包围！", "守住街亭！", "击败曹操！" };
		// Any type other than 1 means pixel coordinates in drawDialog, so the box spans from 45 to
		// 7 px above the bottom either way; stageIndex must index goals.
		drawDialog(4, screenHeight - 45, screenWidth - 4, screenHeight - 7, 
				engine.messageId >= 0 ? 2 : 0, "任务：" + goals[engine.stageIndex]);
	}

	void drawBorder(int x, int y, int width, int height, int color, int type) {
		graphics.setColor(color);
		// Type 3 paints a 3-pixel frame inside width by height, type 1 a 1-pixel line inset by 1,
		// and any other type draws nothing.
		if (type == 3) {
			graphics.fillRect(x, y, 3, height);
			graphics.fillRect(x, y, width, 3);
			graphics.fillRect(x, y + height - 3, width, 3);
			graphics.fillRect(x + width - 3, y, 3, height);
		} else if (type == 1) {
			graphics.fillRect(x + 1, y + 1, 1, height - 2);
			graphics.fillRect(x + 1, y + 1, width - 2, 1);
			graphics.fillRect(x + 1, y + height - 2, width - 2, 1);
			graphics.fillRect(x + width - 2, y + 1, 1, height - 2);
		}
	}

	// 标题画面
	public void drawSplash() {
		if (graphics == null) return;
		clearScreen();
		// Needs spriteTitle loaded; the prompt blinks 5 ticks on, 5 off.
		graphics.drawImage(images[spriteTitle][0], 0, 0, Graphics.LEFT | Graphics.TOP);
		graphics.setColor(0xF5AD02);
		if (timers[currentTimer] / 5 % 2 == 0) {
			graphics.drawString("[Player01分享]按5进入", centerX, 80, 
					Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	public boolean slideOut(Graphics g) {
		// While the frame counter counts down from the sequence length, step counts up from 0,
		// so animSequences[1] plays forward one step per call. Example with length 12: calls draw
		// steps 0..11, and the next call returns true with nothing drawn.
		int step = animSequences[1].length - engine.transitionFrame;
		if (step == animSequences[1].length)
			return true;
		drawTransition(1, step);
		if (engine.transitionFrame > -1)
			engine.transitionFrame = engine.transitionFrame - 1;
		if (engine.transitionFrame <= -1)
			return true;
		else
			return false;
	}

	public boolean slideIn(Graphics g, boolean isRight) {
		// Plays animSequences[0] from transitionFrame upward; starting at 0 it takes 8 calls, the
		// last returning true after drawing step 7.
		drawTransition(0, engine.transitionFrame);
		if (engine.transitionFrame < animSequences[0].length)
			engine.transitionFrame = engine.transitionFrame + 1;
		if (engine.transitionFrame >= animSequences[0].length)
			return true;
		return false;
	}

	public void drawTransition(int direction, int frameIndex) {
		if (frameIndex < 0) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			return;
		} 
		// Effect types 0 and 5 are rectangle fills only. Other types also overlay spriteTransition
		// pieces described as {image, transform slot, x, y}.
		byte effectType = animSequences[direction][frameIndex];
		int len = animFrames[effectType].length;
		// Rectangles come first so the image pieces land on top.
		for (int i = 0; i < animRects[effectType].length; i++) {
			graphics.setColor(animRects[effectType][i][4]);
			graphics.fillRect(animRects[effectType][i][0], animRects[effectType][i][1], 
					animRects[effectType][i][2], animRects[effectType][i][3]);
		}
		if (effectType == 0 || effectType == 5)
			return;
		for (int i = 0; i < len; i++) {
			// facingParams[0][0] is 0, so the XOR leaves each part's transform unchanged.
			drawImageRegion(
					images[spriteTransition][animFrames[effectType][i][0]], 
					animFrames[effectType][i][2], 
					animFrames[effectType][i][3], 
					partAnchors[0][animFrames[effectType][i][1]], 
					partTransforms[animFrames[effectType][i][1]] ^ 
					facingParams[0][0]);
		}
	}

	public void updateTransition() { 
		// screenFade above 0 runs a transition: slide in while transitionOut is false; when that
		// completes, transitionFrame becomes 12 and screenFade 2 for the slide out, and when that
		// completes everything returns to 0.
		if (engine.screenFade > 0 && graphics != null) {
			if (engine.transitionOut) {
				if (slideOut(graphics)) {
					engine.transitionOut = false;
					engine.screenFade = 0;
					engine.transitionFrame = 0;
				}
			} else {
				if (slideIn(graphics, engine.transitionOut)) {
					engine.transitionFrame = animSequences[1].length;
					engine.transitionOut = true;
					engine.screenFade = 2;
				}
			}
		}
	}

	// 绘制文字，"|"换行
	void drawWrappedText(Graphics g, String text, int drawX, int drawY, 
			int width, int height, int color) {
		// Lays characters on a fixed grid of width / charWidth columns, centred by half the
		// leftover width. Example: width 120 with 12-pixel characters gives 10 columns and dix 0.
		int singleChinaWidth = font.charWidth('国'); 
		if (singleChinaWidth == 0)
			singleChinaWidth = 12;
		int newLineHeight = font.getHeight() - 4;
		int numberPerLinge = width / singleChinaWidth;
		int dix = width % singleChinaWidth / 2;
		g.setColor(color);
		// suppose counts grid cells added or removed by line breaks, so a character's cell is i +
		// suppose.
		int suppose = 0;
		for (int i = 0; i < text.length(); i++) {
			String currentStr = text.substring(i, i + 1);
			if (currentStr.equals("|") || currentStr == null) {
				// A '|' mid-line jumps to the next line start: at i 3 with suppose 0, suppose
				// becomes 6 and i 4 lands in cell 10, column 0 of row 1. At a line start it takes
				// no cell, so suppose drops by 1.
				if ((i + suppose) % numberPerLinge != 0) {
					suppose += numberPerLinge - (i + suppose) % numberPerLinge - 1;
				} else {
					suppose--;
				}
				continue;
			}
			g.drawString(currentStr, drawX + dix + (suppose + i) % numberPerLinge * 
					singleChinaWidth, drawY + ((newLineHeight) + 1) * 
					((suppose + i) / numberPerLinge), Graphics.TOP | 
					Graphics.LEFT);
		}
	}

	private Image[] splitImages(byte[] source, int[] lengths) {
		// Decodes consecutive slices of source, one per length; any decode failure returns null
		// for the whole set.
		Image[] images = new Image[lengths.length];
		int offset = 0;
		try {
			for (int i = 0; i < lengths.length; i++) {
				images[i] = Image.createImage(source, offset, lengths[i]);
				offset += lengths[i];
			}
			return images;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// 读取资源
	private byte[] loadResourceBytes(int[] lengths, String path, int decodeKey) {
		// The lengths are summed to know how many bytes to read.
		int totalLength = 0;
		for (int i = 0; i < lengths.length; i++) {
			totalLength += lengths[i];
		}
		byte[] result = new byte[totalLength];
		try {
			InputStream is = null;
			is = this.getClass().getResourceAsStream(path);
			// Reads byte by byte and subtracts decodeKey, the cast keeping the low 8 bits. A
			// missing resource gives a null stream, whose read throws and makes this return null.
			for (int i = 0; i < totalLength; i++) {
				result[i] = (byte) (is.read() - decodeKey);// 解码
			}
			is.close();
			is = null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return result;
	}

	// 画区域标记
	private void drawDoorMarkers(int frame, int delay) {
		// Each door row gives x at [0], y at [1] and side at [2]; drawDoorMarker adds the camera
		// offset.
		for (int i = 0; i < engine.doorZones[engine.stageIndex][engine.roomIndex].length; i++) {
			drawDoorMarker(
					engine.doorZones[engine.stageIndex][engine.roomIndex][i][2], 
					frame, 
					engine.doorZones[engine.stageIndex][engine.roomIndex][i][0], 
					engine.doorZones[engine.stageIndex][engine.roomIndex][i][1]);
		}
	}

	/**
	 * side must be 0..3. It picks the anchor, y offset and transform from markerTable.
	 */
	private void drawDoorMarker(int side, int frame, int pixelX, int pixelY) {
		int[][] markerTable = { 
				{ Graphics.BOTTOM | Graphics.HCENTER, 0, 25, 7 }, 
				{ Graphics.RIGHT | Graphics.VCENTER, 0, 25, 1 }, 
				{ Graphics.TOP | Graphics.HCENTER, 0, 20, 4 }, 
				{ Graphics.LEFT | Graphics.VCENTER, 0, 25, 0 } };
		int[] marker = markerTable[side];
		pixelX = engine.cameraX + pixelX;
		pixelY = engine.cameraY + pixelY;
		// markerTable rows are {anchor, dx, dy, drawRegion transform}; side 0, for example, hangs
		// the flag from its bottom centre 25 px below the point with transform 7.
		drawImageRegion(images[spriteMarkers][flagIndices[frame]], 
				pixelX + marker[1], pixelY + marker[2], marker[0], marker[3]);
	}

	/**
	 * In type 1, topY and bottomY count 16-pixel lines around textY. Example: textY 64 with 2 and 2
	 * spans 32 to 112. Otherwise they are pixels. The box always runs from 4 to screenWidth-4.
	 */
	private void drawDialog(int leftX, int topY, int rightX, int bottomY, int type, String text) {
		int border = 4;
		int right = screenWidth - border;
		if (type == 1) {
			topY = textY - topY * 16;
			bottomY = textY + bottomY * 16 + 16;
		}
		// Three nested fills leave a 1-pixel light edge, a 1-pixel dark edge and a black interior.
		graphics.setColor(0xF3C06A);
		graphics.fillRect(border, topY, right - border, bottomY - topY);
		graphics.setColor(0xBF7F01);
		graphics.fillRect(border + 1, topY + 1, (right - border) - 2, (bottomY - topY) - 2);
		graphics.setColor(0);
		graphics.fillRect(border + 2, topY + 2, (right - border) - 4, (bottomY - topY) - 4);
		// Corner pieces: image 8 at the bottom and image 7 at the top, mirrored with transform 2
		// on the right side.
		graphics.drawImage(images[spriteUi][8], border - 1, bottomY + 1, 
				Graphics.BOTTOM | Graphics.LEFT);
		drawImageRegion(images[spriteUi][8], right + 1, bottomY + 1, 
				Graphics.BOTTOM | Graphics.RIGHT, 2);
		graphics.drawImage(images[spriteUi][7], border - 1, topY - 1, Graphics.TOP | Graphics.LEFT);
		drawImageRegion(images[spriteUi][7], right + 1, topY - 1, 
				Graphics.TOP | Graphics.RIGHT, 2);
		// Text starts 4 px inside the border and wraps within the box width minus 8.
		drawWrappedText(graphics, text, border + 4, topY + 4, 
				(right - border) - 8, (bottomY - topY) - 8, highlightColor);
		graphics.drawImage(dialogImage, border + ((right - border) >> 1), bottomY, 
				Graphics.VCENTER | Graphics.HCENTER);
	}

	public void drawMessage(int index, int value) {
		// -1 means no message; indices past the table are ignored too.
		if (index == -1 || index >= textCodes.length)
			return;
		String output = "";
		for (int i = 0; i < textCodes[index].length; i++) {
			// Negative codes are placeholders filled from `value`, which packs two numbers.
			// Example: value 2035 gives 35 for -127 and 2 for -125. For -126 and -124, value must be
			// a battleNames index.
			if (textCodes[index][i] < 0) { // 负数为变量占位
				if (textCodes[index][i] == -127) {
					output += (value % 1000) + "";
				}
				if (textCodes[index][i] == -126) {
					output += battleNames[value];
				}
				if (textCodes[index][i] == -125) {
					output += value / 1000 + "";
				}
				if (textCodes[index][i] == -124) {
					output += " " + battleNames[value];
				}
				// -123 inserts messages[6 + player.kind].
				if (textCodes[index][i] == -123) {
					output += "" + messages[6 + engine.player.kind];
				}
			} else {
				output += messages[textCodes[index][i]];
			}
		}
		// A type 1 box spans two 16-pixel lines above textY and three below it.
		drawDialog(0, 2, 0, 2, 1, output);
	}

	public void collectGarbage() {
		// Requests a collection after bundles are dropped, then yields so other threads get a
		// chance to run.
		Runtime.getRuntime().gc();
		Thread.yield();
	}

	public void drawLoadingProgress(int total) { 
		if (graphics == null)
			return;
		// Same text as drawProgress without the bar; total must not be zero.
		if (timers[currentTimer] - 1 > total) {
			return;
		}
		clearScreen();
		graphics.setColor(0xffffff);
		graphics.drawString("数据载入中" + ((timers[currentTimer] - 1) * 100 / total) + 
				"%", centerX, screenHeight - 45, Graphics.BOTTOM | Graphics.HCENTER);
	}

	public void unloadImage(int index) {
		// Frees one bundle; isImageNull reports the slot as empty until loadImages fills it again.
		images[index] = null;
		collectGarbage();
	}

	// 画按钮
	public void drawButton(String text, int x, int y, int style) {
		// Text is drawn only for styles 0 and 1, so callers pass null with 2 or 3. Style 1 adds
		// corner pieces around the label.
		switch (style) {
		case 0:
			graphics.setColor(highlightColor);
			graphics.drawString(text, x, y + 4, Graphics.BOTTOM | Graphics.HCENTER);
			break;
		case 1:
			graphics.setColor(0xffffff);
			graphics.drawString(text, x, y + 4, Graphics.BOTTOM | Graphics.HCENTER);
			graphics.drawImage(images[spriteUi][8], x - 9, y + 1, 
					Graphics.BOTTOM | Graphics.LEFT);
			drawImageRegion(images[spriteUi][8], x + 9, y + 1, Graphics.BOTTOM | Graphics.RIGHT,
					2);
			graphics.drawImage(images[spriteUi][7], x - 9, y - 17, Graphics.TOP | Graphics.LEFT);
			drawImageRegion(images[spriteUi][7], x + 9, y - 17, 
					Graphics.TOP | Graphics.RIGHT, 2);
			break;
		case 2:
			// Style 2 is four plate images, mirrored pairs meeting at x and 4 px to either side;
			// style 3 adds corner pieces about 32 px out.
			graphics.drawImage(images[spriteUi][3], x, y, Graphics.TOP | Graphics.RIGHT);
			drawImageRegion(images[spriteUi][3], x, y, Graphics.TOP | Graphics.LEFT, 
					2);
			graphics.drawImage(images[spriteUi][3], x - 4, y, Graphics.TOP | Graphics.RIGHT);
			drawImageRegion(images[spriteUi][3], x + 4, y, Graphics.TOP | Graphics.LEFT, 
					2);
			break;
		case 3:
			graphics.drawImage(images[spriteUi][3], x, y, Graphics.TOP | Graphics.RIGHT);
			drawImageRegion(images[spriteUi][3], x, y, Graphics.TOP | Graphics.LEFT, 
					2);
			graphics.drawImage(images[spriteUi][3], x - 4, y, Graphics.TOP | Graphics.RIGHT);
			drawImageRegion(images[spriteUi][3], x + 4, y, Graphics.TOP | Graphics.LEFT, 
					2);
			graphics.drawImage(images[spriteUi][8], x - 28 - 4, y + 17, Graphics.BOTTOM | Graphics.LEFT);
			drawImageRegion(images[spriteUi][8], x + 27 + 4, y + 17, Graphics.BOTTOM | Graphics.RIGHT,
					2);
			graphics.drawImage(images[spriteUi][7], x - 28 - 4, y - 1, Graphics.TOP | Graphics.LEFT);
			drawImageRegion(images[spriteUi][7], x + 27 + 4, y - 1, 
					Graphics.TOP | Graphics.RIGHT, 2);
			break;
		}
	}

	public void drawOutlinedText(String text, int x, int y, int anchor, 
			int strokeColor, int fillColor) {
		// Four copies offset 1 px left, right, up and down form the outline, and the fill copy is
		// drawn on top last.
		graphics.setColor(strokeColor);
		graphics.drawString(text, x - 1, y, anchor);
		graphics.drawString(text, x + 1, y, anchor);
		graphics.drawString(text, x, y - 1, anchor);
		graphics.drawString(text, x, y + 1, anchor);
		graphics.setColor(fillColor);
		graphics.drawString(text, x, y, anchor);
	}

	public boolean isImageNull(int index) {
		// Lets callers load a bundle only when its slot is empty.
		return images[index] == null;
	}
}
