/*
 * Runs a small fighting game on a Java ME device. One object owns the current screen number, the
 * player and enemy actors, the room data, the saved progress and the music player. The host
 * forwards presses through setPendingKey and clearPendingKey, calls update once per frame (key
 * handling, then tick) and calls dispatchState to draw; every drawing request goes out through the
 * GameListener. Screen changes go through scheduleScreen, which either switches at once or stores
 * a target that applyPendingScreen applies when screenFade reads 2. Sprite, box and map data are cut
 * from three packed resource files by summing chunk sizes, and progress lives in record 1 of the
 * "save" record store.
 */
package app.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class GameScreen {
    public GameListener listener;
    /**
     * ticks[0] counts frames on the current screen and is reset by scheduleScreen,
     * applyPendingScreen, enterRoom and the end of a room slide. ticks[1] is reset on screen
     * changes and menu moves, and each multiple of 100 clears hitCounter. Both are handed to the
     * listener at the end of every tick.
     */
    public int[] ticks = new int[2];
    /**
     * At most one MIDI player exists at a time: loadMusic closes the old one before creating the
     * next, and stopMusic closes it and sets it to null.
     */
    Player musicPlayer;
    public boolean soundOn = true;
    /**
     * Volume step from 0 to 2. loadMusic sets the player level to volume * 40, so 0, 40 or 80 on
     * the 0 to 100 scale, and applyVolumeChange treats 0 as sound off.
     */
    public int volume = 2;
    VolumeControl volumeControl;
    public int originX;
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;
    public int cameraOffsetY;
    public final int unsetValue = -1;
    public final int nothing = 0;
    public final int num1 = 1;
    public final int num2 = 2;
    public final int num3 = 3;
    public final int num4 = 4;
    public final int num5 = 5;
    public final int num6 = 6;
    public final int num7 = 7;
    public final int num8 = 8;
    public final int num9 = 9;
    public final int num10 = 10;
    public final int num11 = 11;
    public final int num12 = 12;
    public final int num13 = 13;
    public final int num14 = 14;
    public final int num15 = 15;
    public final int num16 = 16;
    /**
     * Key code currently held, or -1. scheduleScreen and several hit reactions clear it, so a held
     * key does not carry into the next screen or action. On most screens codes 0 to 3 move a
     * cursor or the player, 4 and 5 confirm and 6 backs out.
     */
    int pendingKey = 0;
    /**
     * Indexed by key code, so codes must stay below 17. A positive value counts frames the key has
     * been held, up to 20; a negative one counts frames since it was let go, down to -20.
     */
    int[] keyCounts = new int[17];
    /**
     * True between setPendingKey and clearPendingKey; update only calls handleKey while it is set.
     */
    boolean keyPressed = false;
    /**
     * Re-armed by every setPendingKey. handleKey clears it after handling a press except on screen
     * 22, so a held key acts once everywhere else but scrolls the map every frame.
     */
    boolean keyRepeat = true;
    public final byte code0 = 0;
    public final byte code1 = 1;
    public final byte code2 = 2;
    public final byte code3 = 3;
    public final byte code4 = 4;
    public final byte code5 = 5;
    public final byte code6 = 6;
    public final byte code7 = 7;
    public final byte code8 = 8;
    public final byte code9 = 9;
    public final byte code10 = 10;
    public final byte code11 = 11;
    public final byte code12 = 12;
    public final byte code13 = 13;
    public final byte code14 = 14;
    public final byte code15 = 15;
    public final byte code16 = 16;
    public final byte code17 = 17;
    public final byte code18 = 18;
    public final byte code19 = 19;
    public final byte code20 = 20;
    public final byte code21 = 21;
    public final byte code22 = 22;
    public final byte code23 = 23;
    public final byte codeNone = -1;
    /**
     * Screen number. It picks the branch in dispatchState, handleKey and tick and indexes
     * musicTracks, which has 24 entries, so it must stay within 0 to 23.
     */
    public int state = 0;
    public final byte step0 = 0;
    public final byte step1 = 1;
    public final byte step2 = 2;
    public final byte step3 = 3;
    public final byte step4 = 4;
    /**
     * Page shown on screen 5, read by handleMainKey as 0 (main list) to 4; scheduleScreen kinds 1
     * and 3 change it.
     */
    int menuPage = 0;
    public final byte phase0 = 0;
    public final byte phase1 = 1;
    public final byte phase2 = 2;
    public final byte phase3 = 3;
    public final byte phase4 = 4;
    public final byte phase5 = 5;
    public final byte phase6 = 6;
    public final byte phase7 = 7;
    public final byte phase8 = 8;
    public final byte phase9 = 9;
    public final byte phase10 = 10;
    public final byte phase11 = 11;
    public final byte phase12 = 12;
    public final byte phase13 = 13;
    /**
     * Screen that handleReturnHintKey goes back to when screen 7 is confirmed.
     */
    public int pauseReturnState = -1;
    /**
     * Cursor whose range depends on the screen: 0 to 7 on the main list and 10 to 13 on screen 10.
     * It is also passed to drawStats and drawCharacterSelect.
     */
    int menuCursor = 0;
    int helpOrigin = 0;
    int soundOrigin = 0;
    public int helpPage = 0;
    /**
     * Highest helpPage value; left and right wrap between 0 and this.
     */
    private int helpPageMax = 3;
    public Random random = new Random();
    /**
     * Built fresh by handleSurvivalKey and handleStageSelectKey. Most per-frame methods use it without a
     * null check, so screens 8 and 9 need it set.
     */
    public Actor player;
    /**
     * Actors of the current room or wave, rebuilt by enterRoom, spawnWave and the stage 5 phases;
     * null when the room has none.
     */
    public Actor[] enemies;
    /**
     * Pool of 20 projectile rows created on first use by spawnProjectile. A row whose entry 0
     * (type) is 0 is free; the row layout is given at makeProjectile.
     */
    public int[][] projectiles;
    public boolean hurtFlash = false;
    public boolean flagB = false;
    public final byte kindZero = 0;
    public final byte kindOne = 1;
    /**
     * Per enemy kind, the aiState values (1, 2 or 5) that updateEnemies draws at random whenever
     * an enemy's aiState is 0. A value that appears more often in a row is drawn more often.
     */
    private byte[][] aiPatterns = new byte[][]{new byte[0], new byte[0], {1, 2, 5, 2, 1, 2, 2, 1, 5, 2},
            {1, 1, 1, 5, 2, 2, 2, 5, 2, 2}, {1, 5, 2, 2, 2, 5, 2, 1, 1, 2}, {1, 1, 2, 5, 2, 2, 2, 1, 2, 5},
            new byte[0], {5, 1, 2, 2, 1, 2, 5, 2, 1, 2}, {2, 5, 1, 2, 1, 2, 2, 2, 5, 1},
            {2, 1, 2, 5, 2, 1, 2, 2, 1, 5}, {1, 5, 2, 5, 2, 5, 1, 5, 1, 2}, {5, 2, 1, 5, 2, 5, 2, 1, 5, 2}};
    /**
     * Per enemy kind and bossTier: {horizontal reach, vertical reach, chase time, align time}.
     * chooseAttack attacks only when both distances are below the first two, and updateEnemies
     * uses the last two as aiTimer for aiState 1 and 2. For kind 2 at tier 0, {53, 15, 25, 15}
     * means the enemy attacks within 52 px across and 14 px in depth, and chases for 25 frames.
     */
    public short[][][] rangeTable = new short[][][]{{new short[0], new short[0]}, {new short[0], new short[0]},
            {{53, 15, 25, 15}, {70, 12, 15, 25}}, {{48, 15, 25, 15}, {48, 15, 25, 15}},
            {{40, 13, 25, 15}, {70, 10, 10, 25}}, {{30, 15, 25, 10}, {70, 10, 10, 25}},
            {new short[0], new short[0]}, {{35, 15, 25, 15}, {35, 13, 25, 15}},
            {{45, 10, 20, 15}, {45, 10, 20, 15}}, {{40, 12, 20, 20}, {10, 12, 20, 20}},
            {{80, 10, 15, 25}, {80, 10, 15, 25}}, {{30, 10, 25, 15}, {30, 10, 25, 15}}};
    private boolean inputReady = true;
    /**
     * Screen to go back to from screens 10, 11 and 22; handlePlayKey sets it before opening
     * them.
     */
    public int returnState = -1;
    public int storyPlayerKind = 0;
    public int selectedStage = 0;
    /**
     * selectedStage is clamped to 0 through this value.
     */
    private int maxStage = 6;
    public int sideIndex = 0;
    public int survivalPlayerKind = 0;
    /**
     * Per story stage: the player's start x, start y and facing. prepareStage also copies the
     * first two into continueX and continueY as the first continue point.
     */
    private int[][] stageStarts = new int[][]{{40, 80, 0}, {25, 269, 0}, {22, 224, 0}, {131, 122, 0},
            {1369, 266, 1}, {200, 64, 0}, {16, 67, 0}};
    /**
     * transitMode equals transitActive while the player slides between rooms, and transitNone
     * otherwise. During the slide, player input and door checks are skipped.
     */
    public byte transitNone = 0;
    public byte transitActive = 1;
    public byte transitExtra = 2;
    public byte transitMode = transitNone;
    /**
     * Story stage 0 to 6, set to 0 for survival. It indexes doorZones and the GameData room
     * tables. Stages 0, 3, 5 and 6 have special cases in updateStageState and handleResultsKey.
     */
    public int stageIndex = 0;
    /**
     * Room the player is walking into through a door, or -1.
     */
    public int exitTarget = -1;
    /**
     * 1 plus the side of the last door rectangle the player stood in, or -1 after a scan that
     * found none.
     */
    public int doorIndex = -1;
    /**
     * Set true when a room is won, when stage 0 room 0 is entered and on continue. Set false on
     * entering a room that still has a fight.
     */
    public boolean showDoors = false;
    /**
     * True means the room is open: no enemy is still active. While it is true, updateBoundsAndDoors
     * stops clamping the player to the walk area, isInActiveZone also allows door rectangles and
     * findExitRoom checks the doors.
     */
    public boolean roomOpen = false;
    /**
     * One flag per room of the story stage: true while the room's fight is still to come, false
     * once it has been won. enterRoom only builds enemies for rooms still marked true.
     */
    public boolean[] roomsToFight = null;
    /**
     * Index of the stage's last room, treated as the boss room by roomClearCheck and
     * updateStageState.
     */
    public int bossRoom = -1;
    /**
     * Index into enemies of the boss, or -1. The enemy at this index
     * stays visible after dying, and the boss checks in updateStageState read its hp.
     */
    public int bossIndex = -1;
    /**
     * Set when the stage's last fight is won. From then on updateActorsAndCamera drives every enemy's hp to
     * -1, and updateStageState moves stageFinish to 1 once the freeze ends.
     */
    public boolean stageComplete = false;
    public int roomIndex = 0;
    /**
     * Camera limits of the current room in world pixels, taken from a zones row by loadRoomBounds.
     * updateActorsAndCamera keeps the view inside them, and updateProjectiles removes shots that go 60 px
     * beyond the left or right limit.
     */
    private int clipTop = 0;
    private int clipLeft = 0;
    private int clipRight = 0;
    private int clipBottom = 0;
    /**
     * Walk area of the current room. Actors that have entered are clamped into it, an enemy counts
     * as entered once it stands inside it, and draw items at or below maxY go to the front layer.
     */
    private int minY = 0;
    private int minX = 0;
    private int maxX = 0;
    private int maxY = 0;
    /**
     * Respawns left in the room for kind 10 and kind 11 enemies. Each death of that kind uses one,
     * and the same actor respawns while the count is still above zero.
     */
    private int kind10Respawns = 0;
    private int kind11Respawns = 0;
    /**
     * Totals of minor enemies (kind above 9) and major enemies in the stage, and how many of each
     * died. Their ratios feed resultStats and computeRank.
     */
    public int minorTotal = 0;
    public int majorTotal = 0;
    public int minorKills = 0;
    public int majorKills = 0;
    private int spareCount = 0;
    /**
     * Actions 9 to 16 count as attacks for hit checks, for facing changes and in the enemy hit
     * test.
     */
    private int[] attackStates = new int[]{9, 10, 11, 12, 13, 14, 15, 16};
    /**
     * Reused by each loader; every load opens and closes its own stream.
     */
    private InputStream dataStream = null;
    /**
     * mapLayers[layer][row][col] holds a tile number, with -1 as empty in findLayoutEntry;
     * tileProperties[layer][tile] holds four property bytes per tile. loadStageData fills both for
     * two layers.
     */
    public byte[][][] mapLayers = null;
    public byte[][][] tileProperties = null;
    /**
     * Seven header bytes per layer, read by loadStageData: origin x and y in tiles, columns, rows,
     * tile width, tile height and the number of tile property rows.
     */
    public byte[][] layerHeaders = new byte[2][7];
    public int mapWidth = 0;
    public int mapHeight = 0;
    /**
     * Per story stage and per survival side: the spriteLayouts row that buildDecorations uses, and the
     * value added to 7 to pick the stage image in the loading script.
     */
    public byte[] stageThemes = new byte[]{0, 1, 0, 1, 0, 0, 1};
    public byte[] survivalThemes = new byte[]{0, 1};
    /**
     * Offset added to world coordinates to get screen coordinates. It becomes negative once the
     * player moves away from the room's top left corner.
     */
    public int cameraX = 0;
    public int cameraY = 0;
    /**
     * Horizontal offset of the scaled-down map on screen 22, kept between screenWidth - cellWidth
     * - mapWidth / pixelScale and cellWidth.
     */
    public int mapScrollX = 0;
    public int mapOffsetY = 0;
    /**
     * The slide lasts transitSteps frames and covers transitDistance pixels. checkDoorZone moves
     * the player 64 px into the new room and sets a step of 64 / 16 = 4, and updateStageState sets
     * the draw offset to step * timer. The drawn player therefore moves from the old spot (offset
     * 64) to the new one (offset 0).
     */
    public int transitTimer = 0;
    private int transitSteps = 16;
    private int transitStepX = 0;
    private int transitStepY = 0;
    private int transitOffsetX = 0;
    private int transitOffsetY = 0;
    private int transitDistance = 64;
    /**
     * Actions during which projectiles pass through an actor.
     */
    int[] ignoredStates = new int[]{8, 6, 5};
    /**
     * Menu key throttle. After a move, repeatTimer is set to repeatDelay (7 frames) and counts
     * down in tick on screens 3 and 5, and moves are ignored until it reaches 0. repeatDir is 1
     * after keys 0 or 2, -1 after keys 1 or 3, and returns to 0 when the timer runs out.
     */
    public int repeatDir = 0;
    public int repeatTimer = 0;
    public int repeatDelay = 7;
    /**
     * Fade state for deferred screen changes. scheduleScreen kinds 0 and 1 store the target here
     * and set screenFade to 3; applyPendingScreen applies the target when screenFade reads 2 and
     * then sets it to 1. While screenFade is above 0, handleKey ignores keys and scheduleScreen
     * ignores new requests.
     */
    public int pendingScreen = -1;
    public int pendingMenuPage = -1;
    public int screenFade = 0;
    /**
     * Step of the fade's slide and whether the out-slide is playing; the listener's
     * updateTransition advances both.
     */
    public int transitionFrame = 0;
    public boolean transitionOut = false;
    public int spareCounter = 0;
    /**
     * Kind of the last scheduleScreen call. applyPendingScreen does nothing for kinds 2 and 3, which
     * have already switched.
     */
    public int transitionKind = -1;
    final byte slot0 = 0;
    final byte slot1 = 1;
    final byte slot2 = 2;
    final byte slot3 = 3;
    final byte slot4 = 4;
    final byte slot5 = 5;
    final byte slot6 = 6;
    final byte slot7 = 7;
    final byte slot8 = 8;
    final byte slot9 = 9;
    final byte slot10 = 10;
    final byte slot11 = 11;
    final byte slot12 = 12;
    final byte slot13 = 13;
    final byte slot14 = 14;
    final byte slot15 = 15;
    final byte slot16 = 16;
    final byte slot17 = 17;
    final byte slot18 = 18;
    final byte slot19 = 19;
    /**
     * Image numbers loaded one per frame on screen 1 before it moves on to screen 23.
     */
    private int[] introSequence = new int[]{11, 10, 16, 15, 12, 18};
    public int auxValue = 0;
    public int auxLimit = 2;
    /**
     * Index of the enemy last hit or hitting, or -1. When several meet in one frame, the lowest
     * kind wins. It is cleared when that enemy dies and when the room changes.
     */
    public int targetEnemy = -1;
    /**
     * Survival waves. waveNumber counts waves started, and spawnWave ends the run on screen 13
     * once it reaches waveLimit; the three counts record the current wave's make-up.
     */
    public int waveNumber = 0;
    public int waveLimit = 99999;
    public int kind7Count = 0;
    public int kind10Count = 0;
    public int kind11Count = 0;
    /**
     * Filled by parseSpriteData. spriteFrames is indexed by slot from GameData.spriteSets and
     * holds rows of six shorts; entries 3 and 4 serve as width and height for projectiles.
     */
    public short[][][] spriteFrames = new short[7][][];
    public short[][][][] frameParts = new short[12][][][];
    /**
     * Per kind and box number, {left, top, right, bottom} offsets from the actor's feet.
     * updateActorBoxes mirrors the horizontal ones for facing 1.
     */
    public short[][][] hitFrames = new short[12][][];
    public short[][][] bodyBoxes = new short[12][][];
    public int confirmChoice = 0;
    /**
     * Two score tables of three {value, score} pairs: offset 0 for story (value is the stage) and
     * offset 6 for survival (value is the rank). They are stored before saveData in the save
     * record.
     */
    public int[] highScores = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public int scoreValue = 0;
    /**
     * One row of 21 ints per player kind, stored after highScores. Entries used here: 1 points, 2
     * level (1 to 10, giving row level - 1 of levelTable), 3 to 5 for perfectRun, 11 the highest
     * stage that may be chosen, and 12 in nextResultMessage. In row 0, a non-zero entry 6
     * unlocks survival.
     */
    public int[][] saveData = new int[][]{{600, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0},
            {500, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0}};
    /**
     * Starting rows for a reset. handleResetKey copies them into the saveData rows.
     */
    public int[][] defaultSaveData = new int[][]{{600, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0},
            {500, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0}};
    public byte[] upgradeCosts = new byte[]{10, 10, 10, 4};
    /**
     * Per level: {max hp, attack, crit chance, points needed to reach this level}. Stats come from
     * row level - 1 and the price of the next level from row level: level 3 uses {2000, 400, 10}
     * and costs 700 points to reach level 4. Row 10 repeats row 9, so the price lookup at level 10
     * stays inside the table.
     */
    public int[][] levelTable = new int[][]{{1000, 200, 0, 0}, {1500, 300, 5, 400}, {2000, 400, 10, 550},
            {2600, 500, 15, 700}, {3200, 650, 20, 850}, {4000, 750, 30, 1000}, {4800, 900, 40, 1150},
            {5600, 1050, 50, 1300}, {6400, 1200, 65, 1450}, {7400, 1400, 80, 1600}, {7400, 1400, 80, 1600}};
    /**
     * Alternates with each confirm on screen 11: one press tries a level-up and shows resultCode,
     * and the next press only clears the result.
     */
    public boolean expReady = true;
    public byte resultCode = 0; // 0: level up, 1: not enough points, 2: maximum reached
    /**
     * saveData row that kill points are added to; this class never changes it from 0.
     */
    public int rewardSlot = 0;
    public int maxHealth = 0;
    /**
     * Combo gauge from 0 to fullBar. When it is full, key 13 spends it on a combo (comboMode).
     */
    public int rage = 0;
    public int fullBar = 1000;
    public int extraTimer = 0;
    public int critChance = 0;
    public int gameMode = 0;
    public int earnedTotal = 0;
    public int attackPower = 0;
    public int score = 0;
    /**
     * Cap on score from kills.
     */
    public static int maxScore = 9999;
    /**
     * Rows kept for the top panel and the footer. The playfield height used by the camera is
     * screenHeight minus both: 116 - 24 - 24 = 68.
     */
    public int panelHeight = 24;
    public int footerHeight = 24;
    public int[] gameMenuKeys = new int[]{9, 10, 11, 12};
    public int[] spareKeys = new int[]{13, 14, 15, 16};
    public int resultKind = 0;
    public int rankIndex = 0;
    /**
     * Rank limits for story results. computeRank mode 0 picks the first index whose limit exceeds
     * the sum of three percentages, so 175 gives index 3 and 300 gives the last index, 9.
     */
    public short[] rankLimits = new short[]{149, 150, 170, 190, 210, 230, 250, 270, 290, 300};
    /**
     * Limits for survival rewards. The rank is the first of the first five indices whose limit is
     * at least the reward, so 2500 gives index 2 and anything above 7000 gives 5.
     */
    public short[] bonusLimits = new short[]{1100, 2000, 3500, 5300, 7000, 9000};
    /**
     * Hit pause. It is -1 when off; otherwise updateStageState counts it up each frame to
     * freezeLength and then resets it to -1. updateCombat skips combat while it is above 4, so a
     * 2-frame freeze never stops combat, but the 30-frame stage-end freeze stops it from frame 5
     * on.
     */
    public int freezeTimer = -1;
    public int freezeLength = 2;
    /**
     * Stays -1 until the player's attack 12 or 15 reaches its second frame, then counts up every
     * frame.
     */
    public int hintTimer = -1;
    public int selX = 0;
    public int scaleFactor = 1;
    public int selY = 0;
    public int[] sidePanelCounts = new int[]{4, 4, 2};
    public boolean tutorialOn = false;
    /**
     * Spawn rectangles {x, y, width, height}, two per row. A position is x + random % width and y
     * + random % height, so a width of 1 pins x. Row spawnSide serves survival waves and row 3
     * serves the stage 5 phases.
     */
    public short[][][] spawnZones = new short[][][]{{{-25, 65, 1, 46}, {233, 65, 1, 46}},
            {{-25, 81, 1, 46}, {233, 81, 1, 46}}, {{-25, 49, 1, 62}, {233, 49, 1, 62}},
            {{-7, 70, 1, 40}, {407, 65, 1, 40}}};
    /**
     * Respawn rectangles {x, y, width, height} that GameData.spawnPoints refers to. A width of 1
     * makes the enemy walk in sideways (entry action 1), and a height of 1 makes it walk in
     * through depth (entry action 2).
     */
    public static short[][] spawnTable = {{0, 0, 0, 0}, {416, 208, 32, 1}, {640, 160, 32, 1}, {560, 88, 1, 16},
            {776, 0, 32, 1}, {808, 208, 32, 1}, {808, 160, 32, 1}, {1104, 193, 1, 14}, {1336, 64, 32, 1},
            {1424, 134, 1, 32}, {1072, 177, 1, 30}, {256, 240, 1, 32}, {440, 160, 32, 1}, {352, 72, 1, 32},
            {592, 208, 32, 1}, {592, 160, 32, 1}, {752, 368, 32, 1}, {752, 320, 32, 1}, {560, 528, 32, 1},
            {560, 480, 32, 1}, {288, 528, 1, 32}, {320, 528, 1, 32}, {138, 416, 32, 1}, {135, 688, 16, 1},
            {-16, 456, 1, 32}, {320, 233, 1, 32}, {609, 368, 30, 1}, {585, 160, 32, 1}, {912, 353, 1, 14},
            {584, 208, 32, 1}, {912, 69, 1, 32}, {880, 69, 1, 32}, {1108, 208, 24, 1}, {880, 340, 1, 24},
            {1108, 160, 24, 1}, {336, 80, 1, 32}, {496, 0, 32, 1}, {656, 97, 1, 30}, {624, 97, 1, 30},
            {944, 103, 1, 32}, {912, 104, 1, 32}, {1296, 128, 1, 14}, {1616, 168, 1, 16}, {1264, 129, 1, 30},
            {1361, 96, 30, 1}, {1072, 233, 1, 32}, {968, 368, 32, 1}, {752, 224, 1, 32}, {785, 208, 30, 1},
            {561, 208, 30, 1}, {784, 224, 1, 32}, {448, 249, 1, 32}, {968, 320, 32, 1}, {528, 377, 1, 32},
            {336, 368, 32, 1}, {336, 320, 32, 1}, {560, 376, 1, 32}, {273, 480, 30, 1}, {303, 358, 32, 1},
            {569, 319, 32, 1}, {839, 160, 32, 1}, {982, 57, 1, 48}, {842, 168, 32, 1}, {960, 57, 1, 48},
            {1232, 66, 1, 40}, {-16, 65, 1, 46}, {416, 65, 1, 46}, {248, 208, 32, 1}, {560, 232, 1, 32},
            {425, 368, 32, 1}, {736, 368, 64, 1}, {672, 364, 1, 32}, {728, 528, 32, 1}, {913, 528, 30, 1},
            {725, 479, 32, 1}, {912, 566, 1, 32}, {880, 566, 1, 32}, {921, 478, 32, 1}};
    /**
     * Survival side, 0 or 1, chosen at random in handleSurvivalKey.
     */
    public byte spawnSide = -1;
    public int rankPage = 0;
    public int volumeStep = 1;
    public boolean canSave = true;
    /**
     * Music track per screen number, or -1 for silence. tick starts the listed track ten frames
     * after the screen is entered.
     */
    public byte[] musicTracks = new byte[]{-1, -1, -1, -1, 4, 4, -1, -1, 2, 2, -1, -1, -1, 4, -1, 3, -1, -1, -1, -1,
            -1, -1, -1, 4};
    public int currentTrack = -1;
    public int stageFinish = 0;
    public int bossPhase = 0;
    /**
     * When true, updateActorsAndCamera refills the player's hp every frame.
     */
    public boolean invulnerable = false;
    // per stage, per room: doors as {targetX, targetY, side, left, top, right, bottom, targetRoom}
    public short[][][][] doorZones = new short[][][][]{{{{152, 87, 2, 156, 48, 176, 128, 1}},
            {{0, 0, 0, 176, 48, 196, 128, 0}, {432, 128, 3, 400, 124, 464, 160, 2}},
            {{0, 0, 1, 400, 160, 464, 196, 1}, {656, 191, 1, 624, 160, 688, 196, 3}},
            {{0, 0, 3, 624, 124, 688, 160, 2}, {824, 128, 3, 800, 124, 848, 160, 4}},
            {{0, 0, 1, 800, 160, 848, 196, 3}, {1056, 199, 2, 1040, 176, 1088, 208, 5}}, new short[0][]},
            {{{216, 256, 2, 220, 224, 240, 288, 1}},
            {{0, 0, 0, 240, 224, 260, 288, 0}, {456, 208, 1, 432, 160, 480, 228, 2}},
            {{0, 0, 3, 432, 124, 480, 160, 1}, {608, 128, 3, 576, 124, 640, 160, 3}},
            {{0, 0, 1, 576, 160, 640, 228, 2}, {768, 294, 3, 736, 300, 800, 320, 4}},
            {{0, 0, 1, 736, 320, 800, 356, 3}, {576, 444, 3, 544, 428, 608, 480, 5}},
            {{0, 0, 1, 544, 480, 608, 516, 4}, {328, 551, 0, 304, 512, 324, 592, 6}}, new short[0][]},
            {{{280, 240, 2, 284, 224, 304, 272, 1}},
            {{0, 0, 0, 304, 224, 324, 272, 0}, {600, 196, 1, 576, 160, 624, 212, 4},
            {624, 288, 3, 608, 284, 640, 320, 2}},
            {{624, 352, 1, 608, 320, 640, 356, 1}, {0, 0, 3, 768, 444, 816, 480, 3},
            {865, 352, 2, 828, 336, 912, 368, 6}}, {{792, 511, 1, 768, 480, 816, 516, 2}},
            {{600, 128, 3, 576, 124, 624, 160, 1}, {872, 80, 2, 876, 64, 896, 112, 5}},
            {{920, 80, 0, 896, 64, 916, 112, 4}, {1121, 128, 3, 1104, 124, 1136, 160, 6}}, new short[0][]},
            {{{297, 96, 2, 300, 64, 320, 128, 1}},
            {{0, 0, 0, 320, 64, 340, 128, 0}, {616, 111, 2, 620, 96, 640, 128, 2}},
            {{0, 0, 0, 640, 96, 660, 128, 1}, {903, 120, 2, 908, 96, 928, 144, 3}},
            {{0, 0, 0, 928, 96, 948, 144, 2}, {1248, 141, 2, 1228, 128, 1280, 160, 4}}, new short[0][]},
            {{{1111, 248, 0, 1088, 224, 1108, 272, 1}},
            {{0, 0, 2, 1068, 224, 1088, 272, 0}, {984, 283, 3, 960, 268, 1008, 320, 4},
            {800, 192, 1, 784, 160, 816, 196, 2}, {790, 239, 0, 768, 208, 788, 272, 3}},
            {{800, 134, 3, 784, 136, 816, 160, 1}, {576, 134, 3, 560, 136, 592, 160, 3}},
            {{745, 240, 2, 748, 208, 768, 272, 1}, {576, 200, 1, 560, 160, 592, 212, 2},
            {487, 263, 0, 464, 240, 484, 288, 5}},
            {{984, 361, 1, 960, 320, 1008, 372, 1}, {567, 393, 0, 544, 368, 564, 416, 6}},
            {{439, 264, 2, 444, 240, 464, 288, 3}, {352, 289, 3, 320, 284, 384, 320, 6}},
            {{352, 352, 1, 320, 320, 384, 356, 5}, {518, 392, 2, 524, 368, 544, 416, 4},
            {288, 449, 3, 272, 444, 304, 480, 7}}, new short[0][]}, {new short[0][]},
            {{{264, 128, 3, 240, 108, 288, 160, 1}},
            {{0, 0, 1, 240, 160, 288, 212, 0}, {440, 288, 3, 416, 268, 464, 320, 3},
            {518, 240, 2, 524, 224, 544, 272, 2}},
            {{568, 248, 0, 544, 224, 564, 272, 1}, {772, 297, 3, 720, 300, 816, 320, 4}},
            {{440, 352, 1, 416, 320, 464, 356, 1}, {632, 375, 2, 636, 352, 656, 416, 4}},
            {{768, 344, 1, 720, 320, 816, 340, 2}, {678, 376, 0, 656, 352, 676, 416, 3},
            {740, 449, 3, 720, 444, 768, 480, 5}, {928, 439, 3, 912, 444, 960, 480, 6}},
            {{740, 511, 1, 720, 480, 768, 532, 4}, {871, 586, 2, 876, 560, 896, 608, 6}}, new short[0][]}};
    /**
     * True while a message is open. tick then stops before any per-screen work, so play freezes
     * until the message is dismissed.
     */
    public boolean messageOpen = false;
    /**
     * Combo mode. The player's actions follow comboPatterns, and enemy attacks and projectiles no
     * longer hurt the player.
     */
    public boolean comboMode = false;
    /**
     * Per player kind, the actions of the combo in order; updateActorsAndCamera forces each one in turn.
     */
    public byte[][] comboPatterns = new byte[][]{{16, 13, 14, 14, 14, 14, 15}, {16, 14, 13, 14, 13, 14, 15}};
    public int comboStep = 0;
    public int killScore = 0;
    public int[] resultStats = null;
    /**
     * Message number drawn over any screen by drawMessage, with messageValue as its argument, or
     * -1 for none. While it is 0 or more, keys only serve to dismiss it with key 4, and only after
     * five frames.
     */
    public int messageId = -1;
    public int messageValue = 0;
    public int messageTimer = 0;
    /**
     * Tutorial hint message per slot, set to -1 once shown; prepareStage rebuilds it for every
     * story stage.
     */
    public byte[] hintMessages = null;
    /**
     * Slot of the hint on screen, so that dismissing it marks that slot as used.
     */
    public int hintSlot = -1;
    /**
     * 0 normally, 1 once a kind 2 to 5 enemy in the room drops below 30% hp. Tier 1 selects the
     * second rangeTable row and the rage attacks.
     */
    public int bossTier = 0;
    /**
     * Hits taken since ticks[1] last reached a multiple of 100; the third one knocks the player
     * down.
     */
    public int hitCounter = 0;
    /**
     * True when every enemy in the room is kind 10 or above, which changes the clear rule in
     * roomClearCheck.
     */
    public boolean allMinor = false;
    /**
     * Continue point: the room index and spot where handleGameOverKey restarts the player, updated
     * each time a door is used.
     */
    public int continueRoom = 0;
    public int continueX = 0;
    public int continueY = 0;
    /**
     * Tutorial charge hint. It counts frames after a finishing attack ends and shows hint 8 once
     * past 10.
     */
    public int chargeCount = 0;
    public boolean chargeReady = false;
    public boolean clearBonus = false;
    /**
     * Screen 13 speed-up. While pendingKey is 4, each frame adds speedUp, which grows by one per
     * frame up to speedUpMax, on top of the normal tick, and ticks[0] stops at slowLimit. Five held
     * frames advance 5 + (1+2+3+4+5) = 20.
     */
    public int slowLimit = 1600;
    public int speedUp = 0;
    public int speedUpMax = 30;
    public int tipIndex = -1;
    /**
     * saveData[kind][1] as it was when the survival run started. It is written back when the run
     * ends or is left, so survival does not change stored points.
     */
    public int savedPoints = 0;
    /**
     * Pickup flash. pickupFlash stays on for 11 frames after a pickup, pickupFlashKind records which pickup it
     * was (0, 2 or 3), and the target point is the player's position moved 32 px down.
     */
    public boolean pickupFlash = false;
    public int pickupFlashTimer = 0;
    public int pickupFlashKind = 0;
    public int pickupFlashX = 0;
    public int pickupFlashY = 0;
    /**
     * Byte sizes of the packed chunks in 0.data, 1.data and 2.data; a chunk's offset is the sum of
     * the sizes before it. Each list adds up exactly to the matching dataFileSizes entry: 42596,
     * 626 and 34550.
     */
    private int[] spriteSizes = new int[]{9090, 1, 3472, 3930, 3984, 3896, 1, 4272, 3570, 4624, 2956, 2800};
    private int[] levelSizes = new int[]{78, 54, 2, 2, 262, 190, 38};
    private int[] pageSizes = new int[]{4124, 4632, 6512, 3402, 7348, 786, 6704, 510, 532};
    private String[] dataFiles = new String[]{"/data/0.data", "/data/1.data", "/data/2.data"};
    private int[] dataFileSizes = new int[]{42596, 626, 34550};
    /**
     * Map cell size in pixels; loadStageData multiplies the page's cell counts by these.
     */
    int cellWidth = 16;
    int cellHeight = 16;
    /**
     * True when entries 2, 3 and 4 of the player kind's saveData row are all 10 and entry 5 is at
     * least 4, as computed by prepareStage.
     */
    public boolean perfectRun = false;
    /**
     * Set to 0 when a combo starts. In the tutorial it counts frames while the gauge is full and
     * hint 7 has been used.
     */
    public int bonusTimer = -1;
    /**
     * Loading script run on screen 12, one entry per frame, with scriptNext as the screen to show
     * after the last entry. The negative codes are listed at the screen 12 branch of tick.
     */
    public int[] scriptCommands = null;
    public int scriptNext = -1;
    /**
     * Indexed by facing. Moves use x - sign * distance, so facing 0 moves toward larger x and
     * facing 1 toward smaller x.
     */
    private byte[] directionSigns = new byte[]{-1, 1};
    /**
     * The map on screen 22 is drawn at 1/10 scale.
     */
    public byte pixelScale = 10;
    private final byte konst0 = 0;
    private final byte konst1 = 1;
    private final byte konst2 = 2;
    private final byte konst3 = 3;
    private final byte konst5 = 5;
    private final byte konst6 = 6;
    private final byte konst7 = 7;
    private final byte konst9 = 9;
    private final byte konst10 = 10;
    private final byte konst12 = 12;
    private final byte konst13 = 13;
    private final byte konst14 = 14;
    private final byte konst15 = 15;
    private final byte konst16 = 16;
    /**
     * Per-frame sprite list rebuilt by buildDrawList, with 12-int rows {kind, action, frame,
     * spriteSlot, x, y, height, facing, extra, offsetX, offsetY, effect}. The player uses its own
     * kind, projectiles use -11 and pickups -12.
     */
    public int[][] drawList = null;
    /**
     * Per theme, decoration rules {property 1, property 2, image, frame, anchor mode}. buildDecorations
     * turns every layer 1 tile whose properties 1 and 2 match an entry into a draw item.
     */
    public byte[][][] spriteLayouts = new byte[][][]{
            {{1, 35, 1, 0, 0}, {1, 27, 1, 2, 0}, {1, 28, 1, 3, 0}, {1, 73, 1, 4, 0}, {1, 72, 1, 5, 1},
            {1, 47, 1, 7, 1}, {1, 45, 1, 8, 1}, {1, 44, 1, 21, 1}, {1, 43, 1, 22, 1}, {1, 49, 1, 9, 0},
            {1, 50, 1, 11, 1}, {1, 51, 1, 12, 1}},
            {{1, 56, 1, 0, 0}, {1, 23, 1, 2, 0}, {1, 24, 1, 3, 0}, {1, 66, 1, 4, 0}, {1, 65, 1, 5, 1},
            {1, 49, 1, 7, 1}, {1, 47, 1, 8, 1}, {1, 46, 1, 21, 1}, {1, 45, 1, 22, 1}, {1, 51, 1, 9, 0},
            {1, 52, 1, 11, 1}}, {{1, 10, 1, 15, 1}, {1, 11, 1, 17, 0}}};
    public byte[][] currentLayout = null;
    /**
     * 300 decoration slots {flag, frame, x, y, anchor, width, height}. addDrawItem writes the
     * image number into entry 0, and loadRoomBounds overwrites that entry with 1 (back), 3 (front) or
     * -1 (out of view or free).
     */
    public int[][] drawItems = null;
    /**
     * The drawItems rows with entry 0 above 0 after the last loadRoomBounds, sharing the same row
     * arrays. It is null when no row or every row is in view.
     */
    public int[][] visibleItems = null;
    /**
     * Pickup pool of 20 rows {type, x, y, half width 8, half height 8, content, timer}, created on
     * first use. Type 0 marks a free row, and rows with an odd timer are not drawn.
     */
    private int[][] pickups = null;
    private RecordStore recordStore;

    /**
     * Parses the collision and sprite data up front. Sprite chunks 1 and 6 are 1 byte and level
     * chunks 2 and 3 are 2 bytes, too short for the int header the parsers read, so they are
     * skipped. GameData.partOffsets must exist before parseSpriteData fills it.
     */
    public GameScreen(GameListener gameListener) {
        this.state = 0;
        byte[] spriteBytes = this.loadSpriteBytes();
        GameData.partOffsets = new short[12][][][];
        for (int i = 0; i < 12; i++) {
            if (i != 1 && i != 6) {
                this.parseSpriteData(i, spriteBytes);
            }
        }
        byte[] levelBytes = this.loadLevelBytes();
        GameData.imageBoxes = new short[7][][];
        for (int i = 0; i < GameData.imageBoxes.length; i++) {
            if (i != 2 && i != 3) {
                GameData.imageBoxes[i] = this.parseLevelBoxes(i, levelBytes);
            }
        }
        this.listener = gameListener;
        // Fixes the screen at 128 by 116 before any screen runs.
        this.initScreenSize();
    }

    /**
     * Per-frame entry point: a held key is handled first, so its effect shows in the same tick.
     */
    public void update() {
        if (this.keyPressed) {
            this.handleKey();
        }
        this.tick();
    }

    /**
     * Draws the current screen through the listener, then flushes and draws the message overlay
     * last so it sits above the screen. Screens without a case (2, 6, 18, 20) draw nothing but
     * still flush.
     */
    public void dispatchState() {
        switch (this.state) {
            case 0:
                this.showLogo();
                break;
            case 1:
                this.showIntro();
                break;
            case 3:
                this.showStageSelect();
                break;
            case 4:
                this.showSurvivalIntro();
                break;
            case 5:
                this.showMainMenu();
                break;
            case 7:
                this.showReturnHint();
                break;
            case 8:
                this.showStoryPlay();
                break;
            case 9:
                this.showSurvivalPlay();
                break;
            case 10:
                this.showPauseMenu();
                break;
            case 11:
                this.showUpgrade();
                break;
            case 12:
                this.showLoadingScript();
                break;
            case 13:
                this.showVictoryText();
                break;
            case 14:
                this.showClosingFrame();
                break;
            case 15:
                this.showGameOver();
                break;
            case 16:
                this.showResults();
                break;
            case 17:
                this.showSoundPrompt();
                break;
            case 19:
                this.showResetPrompt();
                break;
            case 21:
                this.showQuit();
                break;
            case 22:
                this.showMap();
                break;
            case 23:
                this.showSplash();
                break;
            default:
                break;
        }
        this.listener.updateTransition();
        this.listener.drawMessage(this.messageId, this.messageValue);
    }

    public void showSplash() {
        this.listener.drawSplash();
    }

    public void showReturnHint() {
        this.listener.drawReturnHint(this.selectedStage);
    }

    public void showClosingFrame() {
        this.listener.drawTransitionFrame();
    }

    public void showMap() {
        this.listener.drawMap(this.stageIndex, this.roomIndex);
    }

    public void showSoundPrompt() {
        this.listener.drawSoundPrompt(this.confirmChoice);
    }

    public void showResetPrompt() {
        this.listener.drawClearArchivePrompt(this.confirmChoice);
    }

    public void showQuit() {
        this.listener.drawQuitPrompt(this.confirmChoice);
    }

    public void showLogo() {
        this.listener.drawLoading(0);
    }

    public void showMainMenu() {
        this.listener.drawMenuScreen(this.menuPage, this.menuCursor);
    }

    public void showIntro() {
        this.listener.drawProgress(this.introSequence.length);
    }

    /**
     * Screen 12 reads the loading script's length, so scriptCommands must be set before switching
     * to 12.
     */
    public void showLoadingScript() {
        this.listener.drawLoadingProgress(this.scriptCommands.length);
    }

    /**
     * Screen 8 is story play and draws from drawList.
     */
    public void showStoryPlay() {
        this.listener.drawGame(this.drawList);
    }

    /**
     * Screen 9 is survival play and also draws from drawList.
     */
    public void showSurvivalPlay() {
        this.listener.drawSurvivalGame(this.drawList);
    }

    public void showGameOver() {
        this.listener.drawGameOver(this.confirmChoice);
    }

    private void showResults() {
        this.listener.drawResults(this.resultKind, this.rankIndex);
    }

    private void showVictoryText() {
        this.listener.drawVictoryText();
    }

    public void showStageSelect() {
        this.listener.drawLevelSelect(this.selectedStage);
    }

    public void showSurvivalIntro() {
        this.listener.drawSurvivalIntro(this.survivalPlayerKind);
    }

    public void showPauseMenu() {
        this.listener.drawPauseMenu(this.menuCursor);
    }

    public void showUpgrade() {
        this.listener.drawUpgrade(this.selX, this.selY);
    }

    /**
     * Routes one key press to the handler of the current screen. Presses are dropped while a fade
     * runs or once keyRepeat is spent. While a message is open, only key 4 can close it, and only
     * after the message has been open at least five frames.
     */
    public void handleKey() {
        if (!this.keyRepeat || this.screenFade > 0) {
            return;
        }
        // From here a held key is spent, except on screen 22, where the map keeps scrolling every
        // frame.
        this.keyRepeat = this.state == 22;
        if (this.messageId >= 0) {
            if (this.keyRepeat && this.state != 22) {
                this.pendingKey = -1;
                return;
            }
            if (this.pendingKey == 4) {
                this.pendingKey = -1;
                if (this.messageTimer < 5) {
                    return;
                }
                this.messageTimer = 0;
                this.messageOpen = false;
                this.messageId = -1;
                // In the tutorial, the dismissed hint's slot is marked used so it is not shown
                // again.
                if (this.tutorialOn && this.hintSlot != -1) {
                    this.hintMessages[this.hintSlot] = -1;
                }
            }
            return;
        }
        switch (this.state) {
            case 3:
                this.handleStageSelectKey(this.pendingKey);
                break;
            case 4:
                this.handleSurvivalKey(this.pendingKey);
                break;
            case 5:
                this.handleMainKey(this.pendingKey);
                break;
            case 7:
                this.handleReturnHintKey(this.pendingKey);
                break;
            case 8:
                this.handlePlayKey(this.pendingKey);
                break;
            case 9:
                this.handlePlayKey(this.pendingKey);
                break;
            case 10:
                this.handlePauseKey(this.pendingKey);
                break;
            case 11:
                this.handleUpgradeKey(this.pendingKey);
                break;
            case 13:
                if (this.pendingKey == 4) {
                    // A fresh confirm on screen 13 goes straight to screen 14, which returns to
                    // the main list after 30 frames.
                    this.scheduleScreen(14, 2);
                }
                break;
            case 15:
                this.handleGameOverKey(this.pendingKey);
                break;
            case 16:
                this.handleResultsKey(this.pendingKey);
                break;
            case 17:
                this.handleSoundPromptKey(this.pendingKey);
                break;
            case 19:
                this.handleResetKey(this.pendingKey);
                break;
            case 21:
                this.handleQuitKey(this.pendingKey);
                break;
            case 22:
                this.handleMapKey(this.pendingKey);
                break;
            case 23:
                if (this.pendingKey == 4) {
                    this.scheduleScreen(5, 0);
                    this.menuPage = 0;
                    this.menuCursor = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Map view on screen 22. Confirm or key 10 returns to play at once, and keys 3 and 2 scroll by
     * 2 px when the scaled map is wide enough.
     */
    private void handleMapKey(int key) {
        if (key == 10 || key == 4) {
            this.scheduleScreen(8, 2);
        }
        // Scrolling is off while the scaled map width is below screenWidth - 2 * cellWidth,
        // which is 96 px; a 1600 px map is 160 px wide when scaled, so it scrolls.
        if (this.mapWidth / this.pixelScale < this.screenWidth - this.cellWidth * 2) {
            return;
        }
        if (key == 3) {
            this.mapScrollX -= 2;
            // Clamps so the map's right edge stays at screenWidth - cellWidth; for a 160 px scaled
            // map the lowest offset is 128 - 16 - 160 = -48.
            if (this.mapScrollX + this.mapWidth / this.pixelScale < this.screenWidth - this.cellWidth) {
                this.mapScrollX = this.screenWidth - this.cellWidth - this.mapWidth / this.pixelScale;
            }
        } else if (key == 2) {
            this.mapScrollX += 2;
            if (this.mapScrollX > this.cellWidth) {
                this.mapScrollX = this.cellWidth;
            }
        }
    }

    /**
     * Keys during play on screens 8 and 9. Key 5 opens the pause list on screen 10 from either;
     * the level-up screen (keys 6 and 12) and the map (key 10) exist only in story play.
     */
    private void handlePlayKey(int key) {
        switch (key) {
            case 5:
                this.returnState = this.state;
                if (this.state == 9) {
                    // Survival points are put back before leaving, so saving from the pause list
                    // does not keep survival gains.
                    this.saveData[this.player.kind][1] = this.savedPoints;
                }
                this.scheduleScreen(10, 2);
                this.tipIndex++;
                this.menuCursor = 10;
                break;
            case 6:
            case 12:
                if (this.state != 8) {
                    return;
                }
                this.returnState = 8;
                this.scheduleScreen(11, 2);
                this.selX = 0;
                this.selY = 0;
                this.pauseMusic();
                break;
            case 10:
                if (this.state != 8) {
                    return;
                }
                this.returnState = 8;
                this.scheduleScreen(22, 2);
                // Opens the map scrolled to match the camera. With cameraX -300 and centerX 64,
                // (-364) / 10 truncates to -36, giving 16 - 36 = -20, and then the same two clamps
                // as handleMapKey apply.
                this.mapScrollX = this.cellWidth + (this.cameraX - this.centerX) / this.pixelScale;
                if (this.mapScrollX > this.cellWidth) {
                    this.mapScrollX = this.cellWidth;
                }
                if (this.mapScrollX + this.mapWidth / this.pixelScale < this.screenWidth - this.cellWidth) {
                    this.mapScrollX = this.screenWidth - this.cellWidth - this.mapWidth / this.pixelScale;
                }
                this.mapOffsetY = (new byte[]{40, 16, 20, 35, 16, 30, 10, 16})[this.stageIndex];
                break;
            default:
                break;
        }
    }

    /**
     * Level-up screen 11. Back re-applies the current stats and returns to play; confirm
     * alternates, through expReady, between an attempt and clearing its result.
     */
    private void handleUpgradeKey(int key) {
        if (key == 6 || key == 12) {
            this.applyLevelStats(this.player.kind);
            this.scheduleScreen(this.returnState, 2);
        } else if (key == 5 || key == 4) {
            if (this.expReady) {
                this.expReady = false;
                // An attempt succeeds when the points reach the price in levelTable at the current
                // level and row 0's level is below 10. At level 3 with 800 points, 700 are paid
                // and the level becomes 4 with 100 left. resultCode is 0 on success, 2 at the cap
                // and 1 when points are short.
                if (this.saveData[this.player.kind][1] >= this.levelTable[this.saveData[this.player.kind][2]][3]
                        && this.saveData[0][2] != 10) {
                    this.saveData[this.player.kind][1] = this.saveData[this.player.kind][1]
                            - this.levelTable[this.saveData[this.player.kind][2]][3];
                    this.saveData[this.player.kind][2]++;
                    this.resultCode = 0;
                    this.applyLevelStats(0);
                } else if (this.saveData[0][2] == 10) {
                    this.resultCode = 2;
                } else if (this.saveData[this.player.kind][1] < this.levelTable[this.saveData[this.player.kind][2]][3]) {
                    this.resultCode = 1;
                }
            } else {
                this.expReady = true;
            }
        }
    }

    /**
     * Pause list on screen 10, cursor 10 to 13, wrapping at both ends. 10 resumes play (turning
     * tutorial hints back on in stage 0), 11 opens the sound page and 12 the help page of screen 5
     * in their in-game form, and 13 saves and leaves to the main list.
     */
    private void handlePauseKey(int key) {
        // A cursor value left over from another screen is reset to the first entry.
        if (this.menuCursor != 10 && this.menuCursor != 11 && this.menuCursor != 12 && this.menuCursor != 13) {
            this.menuCursor = 10;
        }
        switch (key) {
            case 0:
            case 2:
                this.menuCursor = this.menuCursor == 10 ? 13 : this.menuCursor - 1;
                break;
            case 1:
            case 3:
                this.menuCursor = this.menuCursor == 13 ? 10 : this.menuCursor + 1;
                break;
            case 4:
            case 5:
                if (this.menuCursor == 10) {
                    this.scheduleScreen(this.returnState, 2);
                    this.tutorialOn = this.returnState == 8 && this.stageIndex == 0;
                } else if (this.menuCursor == 11) {
                    this.scheduleScreen(5, 2);
                    this.menuPage = 1;
                    this.menuCursor = 8;
                    // soundOrigin 1 makes back on the sound page return here through openPauseMenu
                    // instead of to the main list.
                    this.soundOrigin = 1;
                } else if (this.menuCursor == 12) {
                    this.scheduleScreen(5, 2);
                    this.menuPage = 2;
                    this.helpOrigin = 1;
                    this.helpPage = 0;
                } else if (this.menuCursor == 13) {
                    this.saveDataWrite();
                    this.openMainMenu();
                    this.menuCursor = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts a survival run from screen 4. Everything from a previous run is dropped, a random
     * side picks map page 7 or 8, and the loading script on screen 12 loads the images before play
     * moves to screen 9. Back returns to the main list with the cursor on survival.
     */
    private void handleSurvivalKey(int key) {
        if (key != 4 && key != 5) {
            if (key == 6) {
                this.scheduleScreen(5, 0);
                this.menuPage = 0;
                this.menuCursor = 1;
            }
        } else {
            this.stageIndex = 0;
            this.roomIndex = 0;
            this.mapLayers = null;
            this.tileProperties = null;
            this.drawItems = null;
            this.enemies = null;
            this.pickups = null;
            this.scheduleScreen(12, 2);
            this.waveNumber = 0;
            this.waveLimit = 99999;
            this.stageFinish = 0;
            this.player = null;
            this.player = new Actor();
            this.player.nameId = (short) (byte) (51 + this.player.kind);
            this.stageIndex = 0;
            this.roomIndex = 0;
            this.minorKills = 0;
            this.majorKills = 0;
            this.applyLevelStats(this.survivalPlayerKind);
            this.player.maxHp = this.player.hp = this.maxHealth;
            this.bossIndex = -1;
            this.stageComplete = false;
            this.rage = 0;
            this.stageFinish = 0;
            this.bossPhase = 0;
            this.targetEnemy = -1;
            this.savedPoints = this.saveData[this.player.kind][1];
            int side = this.absolute(this.random.nextInt()) % 2;
            this.enemies = null;
            this.spawnSide = (byte) side;
            // Order matters here. The page must be loaded before the player is centred on mapWidth
            // and mapHeight and before buildDecorations reads the layers. clearDrawItems must run
            // before buildDecorations, because addDrawItem ignores a null pool. loadRoomBounds then sorts the
            // new items into view.
            this.loadStageData(side, 1);
            this.player.setup(this.survivalPlayerKind, 0, -1, this.mapWidth >> 1, this.mapHeight >> 1);
            this.clearDrawItems();
            this.buildDecorations(side, false);
            this.loadRoomBounds(side, 0, true, GameData.survivalZones);
            this.sideIndex = side;
            // Script: reload the common images, load the side's stage image, the player's image
            // and images 5 and 6, then load the survival tileset (-2); after that comes screen 9.
            this.scriptCommands = new int[]{-3, 7 + this.survivalThemes[this.spawnSide], this.player.kind, 5, 6, -2};
            this.scriptNext = 9;
            // The first wave is built at once, before the loading script runs.
            this.spawnWave();
        }
    }

    /**
     * Stage select on screen 3. Keys 0 and 1 step selectedStage within 0 to maxStage with a repeat
     * delay, back returns to the main list, and confirm starts the chosen story stage.
     */
    private void handleStageSelectKey(int key) {
        if (this.repeatTimer > 0) {
            return;
        }
        if (key == 0) {
            this.repeatTimer = this.repeatDelay;
            this.repeatDir = 1;
            this.selectedStage--;
            if (this.selectedStage < 0) {
                this.repeatTimer = 0;
                this.selectedStage = 0;
            } else {
                this.ticks[1] = 0;
            }
        } else if (key == 1) {
            this.repeatTimer = this.repeatDelay;
            this.repeatDir = -1;
            this.selectedStage++;
            if (this.selectedStage > this.maxStage) {
                this.selectedStage = this.maxStage;
                this.repeatTimer = 0;
            } else {
                this.ticks[1] = 0;
            }
        } else if (key != 4 && key != 5) {
            if (key == 6) {
                this.scheduleScreen(5, 0);
                this.menuPage = 0;
                this.menuCursor = 0;
            }
        } else {
            this.stageIndex = this.selectedStage;
            this.roomIndex = 0;
            this.player = new Actor();
            this.player.setup(this.storyPlayerKind, 0, -1, 50, 50);
            this.player.nameId = (short) (byte) (51 + this.player.kind);
            this.applyLevelStats(this.storyPlayerKind);
            this.player.maxHp = this.player.hp = this.maxHealth;
            // The player is built first, then the lock is checked: a stage above saveData entry 11
            // shows message 52 and the screen stays.
            if (this.saveData[this.player.kind][11] < this.selectedStage) {
                this.messageId = 52;
                return;
            }
            this.repeatTimer = 0;
            this.roomIndex = 0;
            this.mapLayers = null;
            this.tileProperties = null;
            this.drawItems = null;
            this.enemies = null;
            this.listener.collectGarbage();
            // Script: reload the common images, load the player image, image 5, the stage image
            // and image 6, then -1 loads the stage itself; after that comes the map view on screen
            // 22.
            this.scriptCommands = new int[]{-3, this.player.kind, 5, 7 + this.stageThemes[this.selectedStage], 6, -1};
            this.scriptNext = 22;
            // Start position and facing come from stageStarts for the chosen stage.
            this.player.posX = this.stageStarts[this.selectedStage][0];
            this.player.posY = this.stageStarts[this.selectedStage][1];
            this.player.facing = this.stageStarts[this.selectedStage][2];
            this.player.hp = this.player.maxHp;
            this.rage = 0;
            this.killScore = 0;
            this.scheduleScreen(12, 2);
            this.mapScrollX = this.cellWidth;
            this.mapOffsetY = (new byte[]{40, 16, 20, 35, 16, 30, 30, 16})[this.selectedStage];
        }
    }

    /**
     * Leaves screen 7 on confirm: switches back to pauseReturnState and restarts the current track
     * when volume is above 0.
     */
    private void handleReturnHintKey(int key) {
        if (key == 4 || key == 5) {
            this.keyRepeat = false;
            this.scheduleScreen(this.pauseReturnState, 2);
            this.loadMusic(this.currentTrack);
            if (this.volume > 0) {
                this.playMusic();
            }
        }
    }

    /**
     * Results screen 16, advanced with key 4. In story results, resultStats[8] steps through a
     * chain of one-time messages chosen by nextResultMessage, one per press, each saved at
     * once; the score is recorded only when the chain has ended. Survival results record the score
     * under its rank and return to the main list.
     */
    private void handleResultsKey(int key) {
        if (key == 4) {
            if (this.resultKind == 0) {
                if (this.resultStats[8] > 0) {
                    // First press: the four shown values are copied to entries 4 to 7, and the
                    // first message of the chain is chosen.
                    for (int i = 0; i < 4; i++) {
                        this.resultStats[i + 4] = this.resultStats[i];
                    }
                    this.resultStats[8] = this.nextResultMessage(0);
                    return;
                }
                if (this.resultStats[8] == -1) {
                    // Message 7, and saveData entry 5 is set to 5, which stops
                    // nextResultMessage from offering it again.
                    this.resultStats[8] = this.nextResultMessage(-1);
                    this.messageId = 7;
                    this.saveData[this.player.kind][5] = 5;
                    this.saveDataWrite();
                    return;
                }
                if (this.resultStats[8] == -2) {
                    this.resultStats[8] = this.nextResultMessage(-2);
                    this.messageId = 20;
                    this.messageValue = this.stageIndex + 1;
                    // Unlocks the next stage for this player kind.
                    this.saveData[this.player.kind][11]++;
                    this.saveDataWrite();
                    return;
                }
                if (this.resultStats[8] == -3) {
                    this.resultStats[8] = this.nextResultMessage(-3);
                    this.messageId = 21;
                    // Row 0 entry 6 unlocks survival on the main list.
                    this.saveData[0][6] = 1;
                    this.saveDataWrite();
                    return;
                }
                if (this.resultStats[8] == -4) {
                    // -5 ends the chain, so the next press falls through to recording the score.
                    this.resultStats[8] = -5;
                    this.messageId = 22;
                    return;
                }
                this.recordScore(0, this.scoreValue, this.stageIndex);
                this.saveDataWrite();
                // After stage 6 the closing script plays instead of returning to stage select.
                if (this.stageIndex == 6) {
                    this.startClosingScript();
                } else {
                    this.scheduleScreen(3, 0);
                    this.selectedStage++;
                    if (this.selectedStage > this.maxStage) {
                        this.selectedStage = this.maxStage;
                    }
                }
            } else {
                this.openMainMenu();
                this.menuCursor = 1;
                this.recordScore(6, this.scoreValue, this.rankIndex);
                this.saveDataWrite();
            }
        }
    }

    private void handleMainKey(int key) {
        switch (this.menuPage) {
            // Main list. The cursor wraps over 0 to 7. Confirm opens story (0), survival (1,
            // locked until row 0 entry 6 is set), page 4 (2), the sound page (3), help (4), page 3
            // (5), the quit prompt (6) and the reset prompt (7).
            case 0:
                if (this.repeatTimer > 0) {
                    return;
                }
                if (key == 2 || key == 0) {
                    this.repeatTimer = this.repeatDelay;
                    this.repeatDir = 1;
                    if (this.menuCursor == 0) {
                        this.menuCursor = 7;
                    } else {
                        this.menuCursor--;
                    }
                } else if (key == 3 || key == 1) {
                    this.repeatTimer = this.repeatDelay;
                    this.repeatDir = -1;
                    if (this.menuCursor == 7) {
                        this.menuCursor = 0;
                    } else {
                        this.menuCursor++;
                    }
                } else if (key == 5 || key == 4) {
                    this.repeatTimer = 0;
                    if (this.menuCursor == 0) {
                        this.storyPlayerKind = 0;
                        this.selectedStage = 0;
                        this.scheduleScreen(3, 2);
                    } else if (this.menuCursor == 1) {
                        if (this.saveData[0][6] == 0) {
                            this.messageId = 53;
                            return;
                        }
                        this.survivalPlayerKind = 0;
                        this.scheduleScreen(4, 2);
                    } else if (this.menuCursor == 3) {
                        // Kind 3 changes menuPage at once. soundOrigin 0 makes back on the sound
                        // page return to this list.
                        this.scheduleScreen(1, 3);
                        this.menuCursor = 8;
                        this.soundOrigin = 0;
                    } else if (this.menuCursor == 4) {
                        this.scheduleScreen(2, 3);
                        this.helpOrigin = 0;
                        this.helpPage = 0;
                    } else if (this.menuCursor == 5) {
                        this.scheduleScreen(3, 3);
                    } else if (this.menuCursor == 2) {
                        this.rankPage = 0;
                        this.scheduleScreen(4, 3);
                    } else if (this.menuCursor == 6) {
                        this.scheduleScreen(21, 2);
                        this.confirmChoice = 0;
                    } else if (this.menuCursor == 7) {
                        this.scheduleScreen(19, 2);
                        this.confirmChoice = 0;
                    }
                }
                break;
            // Sound page. Keys 3 and 2 cycle volume over 0, 1, 2 and apply it at once. Back
            // returns to the main list, or to screen 10 when the page was opened from the pause
            // list.
            case 1:
                if (key == 3) {
                    this.volume++;
                    if (this.volume > 2) {
                        this.volume = 0;
                    }
                    this.applyVolumeChange();
                } else if (key == 2) {
                    this.volume--;
                    if (this.volume < 0) {
                        this.volume = 2;
                    }
                    this.applyVolumeChange();
                } else if (key == 6) {
                    if (this.soundOrigin == 0) {
                        this.scheduleScreen(0, 3);
                        this.menuCursor = 3;
                    } else {
                        this.openPauseMenu();
                    }
                }
                break;
            // Help page. helpPage cycles 0 to 3. Back returns like the sound page, using helpOrigin to
            // tell where the page was opened from.
            case 2:
                if (key == 2) {
                    this.helpPage = this.helpPage < 1 ? this.helpPageMax : this.helpPage - 1;
                } else if (key == 3) {
                    this.helpPage = this.helpPage >= this.helpPageMax ? 0 : this.helpPage + 1;
                } else if (key == 6 || key == 7) {
                    if (this.helpOrigin == 0) {
                        this.scheduleScreen(0, 3);
                        this.menuCursor = 4;
                    } else {
                        this.openPauseMenu();
                    }
                }
                break;
            case 3:
                if (key == 6 || key == 7) {
                    this.scheduleScreen(0, 3);
                    this.menuCursor = 5;
                }
                break;
            case 4:
                if (key == 6 || key == 7) {
                    this.scheduleScreen(0, 3);
                    this.menuCursor = 2;
                } else if (key == 2 || key == 3) {
                    this.rankPage = this.rankPage == 0 ? 1 : 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Volume 0 turns sound off and stops the player. Otherwise the current screen's track is
     * reloaded, because the level is only set when a track is loaded.
     */
    private void applyVolumeChange() {
        if (this.volume > 0 && this.volume < 3) {
            this.soundOn = true;
        } else {
            this.soundOn = false;
            this.volume = 0;
        }
        if (!this.soundOn) {
            this.stopMusic();
        } else {
            this.currentTrack = this.musicTracks[this.state];
            this.loadMusic(this.currentTrack);
            this.playMusic();
        }
    }

    /**
     * Sound prompt on screen 17, shown once after start-up. Key 5 turns sound on at full volume
     * and key 6 turns it off; both switch to screen 1 directly with ticks[0] reset, so the intro
     * starts at its first image.
     */
    private void handleSoundPromptKey(int key) {
        if (key == 5) {
            this.state = 1;
            this.ticks[0] = 0;
            this.soundOn = true;
            this.volume = 2;
        } else if (key == 6) {
            this.state = 1;
            this.ticks[0] = 0;
            this.volume = 0;
            this.soundOn = false;
            this.volume = 0;
        }
    }

    /**
     * Quit prompt on screen 21. Keys 2 and 3 toggle confirmChoice, and confirming choice 0 asks
     * the listener to exit.
     */
    private void handleQuitKey(int key) {
        if (key != 2 && key != 3) {
            if (key == 4 || key == 5) {
                if (this.confirmChoice == 0) {
                    this.listener.stop();
                } else {
                    this.scheduleScreen(5, 0);
                }
            } else if (key == 6) {
                this.scheduleScreen(5, 0);
            }
        } else {
            this.confirmChoice = (this.confirmChoice + 1) % 2;
        }
    }

    /**
     * Reset prompt on screen 19. Confirming choice 0 restores the default save rows, writes them
     * and opens stage select.
     */
    private void handleResetKey(int key) {
        if (key != 2 && key != 3) {
            if (key == 4 || key == 5) {
                if (this.confirmChoice == 0) {
                    System.arraycopy(this.defaultSaveData[0], 0, this.saveData[0], 0, this.saveData[0].length);
                    System.arraycopy(this.defaultSaveData[1], 0, this.saveData[1], 0, this.saveData[1].length);
                    this.saveDataWrite();
                    this.player = null;
                    this.storyPlayerKind = 0;
                    this.selectedStage = 0;
                    this.scheduleScreen(3, 0);
                } else {
                    this.scheduleScreen(5, 2);
                }
            } else if (key == 6) {
                this.scheduleScreen(5, 2);
            }
        } else {
            this.confirmChoice = (this.confirmChoice + 1) % 2;
        }
    }

    /**
     * Game over on screen 15. Choice 0 continues from the last door used; choice 1 or back returns
     * to the main list.
     */
    private void handleGameOverKey(int key) {
        if (key == 2 || key == 3) {
            this.confirmChoice = (this.confirmChoice + 1) % 2;
        }
        if (key != 4 && key != 5) {
            if (key == 6) {
                this.scheduleScreen(5, 0);
                this.menuPage = 0;
                this.menuCursor = 0;
            }
        } else {
            // A confirm within the first 30 frames only moves the timer to 30, so no choice can be
            // taken before then.
            if (this.ticks[0] < 30) {
                this.ticks[0] = 30;
                return;
            }
            if (this.confirmChoice == 0) {
                this.roomIndex = this.continueRoom;
                // The room bounds are loaded first so that updateActorBoxes can clamp the restored
                // position into the walk area.
                this.loadRoomBounds(this.stageIndex, this.roomIndex, false, GameData.areaBounds);
                this.player.setup(this.player.kind, 0, -1, 0, 0);
                this.player.nameId = (short) (byte) (51 + this.player.kind);
                this.player.posX = this.continueX;
                this.player.posY = this.continueY;
                this.updateActorBoxes(this.player);
                this.player.facing = this.stageStarts[this.selectedStage][2];
                this.applyLevelStats(this.player.kind);
                this.player.maxHp = this.player.hp = this.maxHealth;
                // Stage 5 runs in phases. Stepping bossPhase back one and hiding the current wave
                // lets updateStageState rebuild that same wave on the next frame: dying in phase 3
                // gives bossPhase 2, which the next frame raises to 3 again.
                if (this.selectedStage == 5) {
                    this.bossPhase--;
                    if (this.bossPhase >= 0) {
                        this.resetRoom(this.selectedStage, this.roomIndex);
                    } else {
                        this.bossPhase = 0;
                        this.enterRoom(this.selectedStage, this.roomIndex);
                    }
                } else {
                    this.enterRoom(this.selectedStage, this.roomIndex);
                }
                this.loadRoomBounds(this.selectedStage, this.roomIndex, true, GameData.areaBounds);
                this.roomOpen = true;
                this.exitTarget = -1;
                this.showDoors = true;
                this.scheduleScreen(8, 0);
            } else {
                this.scheduleScreen(5, 0);
                this.menuPage = 0;
                this.menuCursor = 0;
            }
        }
    }

    /**
     * Turns the held key into the player's next action. Input is ignored during a room slide,
     * after death, and in combo mode except for turning with keys 2 and 3.
     */
    private void applyPlayerAction(int key) {
        if (this.transitMode != this.transitActive && this.player.hp > 0 && (!this.comboMode || key == 2 || key == 3)) {
            switch (key) {
                // No key: attacks 9, 10 and 11 go on to their follow-ups 17, 18 and 19, and
                // anything else goes back to standing.
                case -1:
                    if (this.player.action == 9) {
                        this.player.nextAction = 17;
                    } else if (this.player.action == 10) {
                        this.player.nextAction = 18;
                    } else if (this.player.action == 11) {
                        this.player.nextAction = 19;
                    } else {
                        this.player.nextAction = 0;
                    }
                    break;
                // Keys 0 and 1 walk in depth (action 2) with verticalDir 1 or 0, switching from a
                // sideways walk at once.
                case 0:
                    this.player.nextAction = 2;
                    this.player.verticalDir = 1;
                    if (this.player.action == 1) {
                        this.player.action = 2;
                    }
                    break;
                case 1:
                    this.player.nextAction = 2;
                    this.player.verticalDir = 0;
                    if (this.player.action == 1) {
                        this.player.action = 2;
                    }
                    break;
                // Keys 2 and 3 walk sideways. Facing only turns when the player is neither
                // attacking nor in action 6, except in combo mode.
                case 2:
                    this.player.nextAction = 1;
                    if (!this.inList(this.player.action, this.attackStates) && this.player.action != 6 || this.comboMode) {
                        this.player.facing = 1;
                    }
                    if (this.player.action == 2) {
                        this.player.action = 1;
                    }
                    break;
                case 3:
                    this.player.nextAction = 1;
                    if (!this.inList(this.player.action, this.attackStates) && this.player.action != 6 || this.comboMode) {
                        this.player.facing = 0;
                    }
                    if (this.player.action == 2) {
                        this.player.action = 1;
                    }
                    break;
                // Attack chain: each press of key 4 during or right after a hit picks the next
                // one, so repeated presses give 9, 10, 11, 12.
                case 4:
                    if (this.player.action != 9 && this.player.action != 17) {
                        if (this.player.action != 10 && this.player.action != 18) {
                            if (this.player.action != 11 && this.player.action != 19) {
                                this.player.nextAction = 9;
                            } else {
                                this.player.nextAction = 12;
                            }
                        } else {
                            this.player.nextAction = 11;
                        }
                    } else {
                        this.player.nextAction = 10;
                    }
                    break;
                // Key 11 picks a finisher that matches the chain step: 13 after 9, 14 after 10 and
                // 15 after 11.
                case 11:
                    if (this.player.action != 9 && this.player.action != 17) {
                        if (this.player.action != 10 && this.player.action != 18) {
                            if (this.player.action != 11 && this.player.action != 19) {
                                this.player.nextAction = 0;
                            } else {
                                this.player.nextAction = 15;
                            }
                        } else {
                            this.player.nextAction = 14;
                        }
                    } else {
                        this.player.nextAction = 13;
                    }
                    break;
                // Key 13 starts a combo only with a full gauge, and empties it.
                case 13:
                    if (this.rage == this.fullBar) {
                        this.rage = 0;
                        this.comboMode = true;
                        this.comboStep = 0;
                        this.player.nextAction = this.comboPatterns[this.player.kind][0];
                        this.bonusTimer = 0;
                    } else {
                        this.player.nextAction = 0;
                    }
                    break;
                default:
                    this.player.nextAction = 0;
                    break;
            }
        }
    }

    /**
     * Opens the pause list on screen 10 with the cursor on its first entry.
     */
    public void openPauseMenu() {
        this.scheduleScreen(10, 2);
        this.menuCursor = 10;
        this.soundOrigin = 0;
        this.helpOrigin = 0;
    }

    /**
     * Fades to screen 5 on its main list.
     */
    public void openMainMenu() {
        this.scheduleScreen(5, 0);
        this.menuPage = 0;
    }

    public void setPendingKey(int key) {
        this.pendingKey = key;
        this.keyPressed = true;
        this.keyRepeat = true;
    }

    /**
     * On release, pendingKey is only cleared if it is the released key, so letting go of an older
     * key does not cancel a newer press.
     */
    public void clearPendingKey(int key) {
        this.keyPressed = false;
        this.keyRepeat = false;
        if (this.pendingKey == key) {
            this.pendingKey = -1;
        }
    }

    /**
     * Shows tutorial hint slot index as a message; handleKey marks the slot used when the message
     * is dismissed.
     */
    public void showHint(int index) {
        this.messageId = this.hintMessages[index];
        this.hintSlot = index;
    }

    /**
     * One game frame. Counters shared by all screens run first, and while a message is open the
     * rest is skipped. Then the current screen's work runs, any pending fade switch is applied,
     * the music is matched to the screen and the listener receives the counters.
     */
    public void tick() {
        if (this.messageId >= 0) {
            this.messageOpen = true;
            this.messageTimer++;
        }
        if (this.pickupFlash) {
            // The pickup flash ends once pickupFlashTimer passes 10, so it lasts 11 frames.
            this.pickupFlashTimer++;
            if (this.pickupFlashTimer > 10) {
                this.pickupFlash = false;
            }
        }
        this.ticks[1]++;
        if (this.ticks[1] % 100 == 0) {
            this.hitCounter = 0;
        }
        if (this.messageOpen) {
            return;
        }
        this.ticks[0]++;
        switch (this.state) {
            case 0:
                // After 65 frames of the start screen, the save record is created if needed and
                // loaded, then the sound prompt (17) shows.
                if (this.ticks[0] > 65) {
                    this.state = 17;
                    this.createSaveIfMissing();
                    this.loadSaveData();
                    this.listener.collectGarbage();
                }
                break;
            case 1:
                // ticks[0] has already been raised, so ticks[0] - 1 walks the intro list from 0:
                // six images, then screen 23.
                if (this.ticks[0] - 1 < this.introSequence.length) {
                    this.listener.loadImages(this.introSequence[this.ticks[0] - 1]);
                } else {
                    this.scheduleScreen(23, 0);
                }
                break;
            case 3:
                if (this.repeatTimer > 0) {
                    this.repeatTimer--;
                } else {
                    this.repeatDir = 0;
                }
                break;
            case 5:
                if (this.menuPage == 0) {
                    if (this.repeatTimer > 0) {
                        this.repeatTimer--;
                    } else {
                        this.repeatDir = 0;
                    }
                }
                break;
            case 8:
                // tutorial hints for the first stage
                if (this.tutorialOn) {
                    if (this.roomIndex == 0 && this.hintMessages[0] >= 0 && this.ticks[0] > 10) {
                        this.showHint(0);
                    }
                    if (this.roomIndex == 1) {
                        if (this.hintMessages[1] >= 0 && this.ticks[0] > 20) {
                            this.showHint(1);
                        }
                        if (this.hintMessages[2] >= 0 && this.roomOpen) {
                            this.showHint(2);
                        }
                    }
                    if (this.roomIndex == 2) {
                        if (this.hintMessages[3] >= 0 && this.ticks[0] > 15) {
                            this.showHint(3);
                        }
                        if (this.hintMessages[3] < 0 && this.hintMessages[4] >= 0 && this.noActiveEnemies()) {
                            this.showHint(4);
                        }
                    }
                    if (this.roomIndex == 3 && this.allEnemiesBelow(12) && this.hintMessages[9] >= 0) {
                        this.showHint(9);
                    }
                    if (this.hintMessages[7] >= 0 && this.rage == this.fullBar) {
                        this.showHint(7);
                    }
                    // tutorialOn stays on only while at least one hint slot is unused.
                    this.tutorialOn = false;
                    for (int i = 0; i < this.hintMessages.length; i++) {
                        if (this.hintMessages[i] != -1) {
                            this.tutorialOn = true;
                            break;
                        }
                    }
                    if (this.hintMessages[7] < 0 && this.rage == this.fullBar) {
                        this.bonusTimer++;
                    }
                }
                // Play order: input, enemy decisions with box updates, actions and camera,
                // projectile moves, bounds and doors, combat, deaths, the draw list and stage
                // progress. Combat reads the boxes that updateEnemies computed earlier in the
                // frame.
                this.updatePlayerInput();
                this.updateEnemies();
                this.updateActorsAndCamera();
                this.updateProjectiles();
                this.updateBoundsAndDoors();
                this.updateCombat();
                this.updateDeaths();
                this.buildDrawList();
                this.updateStageState();
                // Story play copies the score into saveData every frame, so a save at any point
                // keeps it.
                this.saveScore(this.player.kind);
                break;
            case 9:
                this.updatePlayerInput();
                this.updateEnemies();
                this.updateActorsAndCamera();
                this.updateProjectiles();
                this.updateBoundsAndDoors();
                this.updateCombat();
                this.updateDeaths();
                this.buildDrawList();
                this.updateStageState();
                break;
            case 12:
                // Loading script, one entry per frame: -1 loads the story stage, -2 the survival
                // tileset, -3 frees the sprite and whole images, -4 and -5 free images 5 and 6, -6
                // frees images 2 and 3, and any other value is an image number to load.
                if (this.ticks[0] - 1 < this.scriptCommands.length) {
                    if (this.scriptCommands[this.ticks[0] - 1] == -1) {
                        // enterRoom resets ticks[0] to 0, which would restart the script, so the
                        // position is saved and restored.
                        int savedTick = this.ticks[0];
                        this.loadStageData(this.selectedStage, 0);
                        this.clearDrawItems();
                        this.buildDecorations(this.selectedStage, true);
                        this.listener.drawTiledBackground(this.selectedStage, 0);
                        this.prepareStage(this.selectedStage);
                        this.enterRoom(this.selectedStage, this.roomIndex);
                        this.loadRoomBounds(this.selectedStage, this.roomIndex, true, GameData.areaBounds);
                        this.tutorialOn = this.stageIndex == 0;
                        this.ticks[0] = savedTick;
                    } else if (this.scriptCommands[this.ticks[0] - 1] == -2) {
                        this.listener.drawTiledBackground(this.sideIndex, 1);
                    } else if (this.scriptCommands[this.ticks[0] - 1] == -3) {
                        this.listener.unloadImages();
                        this.listener.unloadTransient();
                    } else if (this.scriptCommands[this.ticks[0] - 1] == -4) {
                        this.listener.unloadImage(5);
                    } else if (this.scriptCommands[this.ticks[0] - 1] == -5) {
                        this.listener.unloadImage(6);
                    } else if (this.scriptCommands[this.ticks[0] - 1] == -6) {
                        this.listener.unloadImage(2);
                        this.listener.unloadImage(3);
                    } else {
                        this.listener.loadImages(this.scriptCommands[this.ticks[0] - 1]);
                    }
                } else {
                    this.scheduleScreen(this.scriptNext, 2);
                }
                break;
            case 13:
                if (this.pendingKey == 4) {
                    this.speedUp++;
                    if (this.speedUp > this.speedUpMax) {
                        this.speedUp = this.speedUpMax;
                    }
                } else {
                    this.speedUp = 0;
                }
                this.ticks[0] += this.speedUp;
                if (this.ticks[0] > this.slowLimit) {
                    this.ticks[0] = this.slowLimit;
                }
                break;
            case 14:
                if (this.ticks[0] > 30) {
                    this.scheduleScreen(5, 0);
                    this.menuPage = 0;
                    this.menuCursor = 0;
                }
                break;
            case 22:
                // On the map view, hint 10 follows once hints 6 and 9 have been used.
                if (this.hintMessages[6] < 0 && this.hintMessages[9] < 0 && this.hintMessages[10] >= 0) {
                    this.showHint(10);
                }
                break;
            default:
                break;
        }
        // A pending fade switch is applied before the music is chosen, so a new screen gets its
        // own track.
        this.applyPendingScreen();
        if (this.soundOn) {
            // Music stops during loading. A new screen's track starts only ten frames after the
            // switch, and only when it differs from the one playing.
            if (this.state == 12 && this.musicPlayer != null) {
                this.stopMusic();
            } else {
                byte track = this.musicTracks[this.state];
                if (track == -1) {
                    this.stopMusic();
                } else if (track != this.currentTrack && this.ticks[0] >= 10) {
                    this.currentTrack = track;
                    this.loadMusic(this.currentTrack);
                    this.playMusic();
                }
            }
        } else {
            this.stopMusic();
        }
        this.listener.setTimers(this.ticks);
    }

    public void noop() {}

    /**
     * Besides placing the camera, this applies the actions chosen this frame to every actor, runs
     * the combo and the low-hp gauge refill, and fires enemy projectiles through fireProjectile. The
     * room counts as open when no enemy is active; in tutorial rooms 2 and 3 it stays closed until
     * certain hints have been used.
     */
    private void updateActorsAndCamera() {
        this.roomOpen = this.noActiveEnemies();
        if (this.tutorialOn) {
            if (this.roomIndex == 2) {
                this.roomOpen = this.roomOpen && this.hintMessages[8] < 0 && this.hintMessages[6] < 0;
            } else if (this.roomIndex == 3) {
                this.roomOpen = this.roomOpen && this.hintMessages[10] < 0;
            }
        }
        // Centres on the player, then clamps to the room's clip rectangle. With screenWidth 128
        // and posX 100, cameraX is 64 - 100 = -36; vertically the centre of the 68 px playfield
        // sits 16 px above the feet.
        this.cameraX = this.screenWidth / 2 - this.player.posX;
        this.cameraY = (this.screenHeight - this.panelHeight - this.footerHeight) / 2 - this.player.posY - 16;
        if (this.cameraX > -this.clipLeft) {
            this.cameraX = -this.clipLeft;
        }
        if (this.cameraY > -this.clipTop) {
            this.cameraY = -this.clipTop;
        }
        if (this.cameraX < this.screenWidth - this.clipRight) {
            this.cameraX = this.screenWidth - this.clipRight;
        }
        if (this.cameraY < this.screenHeight - this.panelHeight - this.footerHeight - this.clipBottom) {
            this.cameraY = this.screenHeight - this.panelHeight - this.footerHeight - this.clipBottom;
        }
        if (this.player != null) {
            this.player.drawFacing = this.player.facing;
            // Below 20% hp the gauge fills by 6 per frame for kind 0 and by 8 for kind 1.
            if (this.player.hp < this.player.maxHp / 5) {
                this.rage += this.player.kind == 0 ? 6 : 8;
                if (this.rage > this.fullBar) {
                    this.rage = this.fullBar;
                }
            }
            if (this.comboMode) {
                // A combo step moves on once the forced action has reached its second frame. When
                // the list runs out the combo ends and the held key is dropped.
                if (this.comboStep >= this.comboPatterns[this.player.kind].length) {
                    this.comboMode = false;
                    this.pendingKey = -1;
                } else {
                    this.player.nextAction = this.comboPatterns[this.player.kind][this.comboStep];
                    if (this.player.action == this.comboPatterns[this.player.kind][this.comboStep] && this.player.frame == 1) {
                        this.comboStep++;
                    }
                }
            }
            this.player.update(this.player.nextAction);
            if (this.tutorialOn && this.hintMessages[3] < 0 && this.hintMessages[8] > 8) {
                if (this.player.action >= 13 && this.player.action <= 15 && !this.comboMode
                        && this.player.frame >= this.player.animations[this.player.action].length - 1) {
                    this.chargeReady = true;
                }
                if (this.chargeReady) {
                    this.chargeCount++;
                }
                if (this.chargeCount > 10) {
                    this.showHint(8);
                    this.chargeReady = false;
                    this.chargeCount = 0;
                }
            }
            if (this.invulnerable) {
                this.player.damage = this.player.hp = this.player.maxHp;
            }
            if (this.player.action == 12 && this.player.frame == 1 && this.player.frameTick == 0
                    || this.player.action == 15 && this.player.frame == 1 && this.player.frameTick == 0) {
                this.hintTimer = 0;
            }
            if (this.player.action == 16) {
                this.rage = 0;
            }
            // Moves that leave the allowed area are undone with restorePosition.
            if (!this.isInActiveZone(this.player)) {
                this.player.restorePosition();
            }
        }
        this.fireProjectile(this.player, -1);
        if (this.enemies != null) {
            for (int i = 0; i < this.enemies.length; i++) {
                if (this.stageComplete) {
                    this.enemies[i].hp = -1;
                }
                this.enemies[i].critical = this.comboMode;
                // A knocked-down enemy with no hp left starts its death action once its aiTimer
                // has gone below -10.
                if (this.enemies[i].action == 6 && this.enemies[i].hp <= 0 && this.enemies[i].aiTimer < -10) {
                    this.enemies[i].action = 0;
                    this.enemies[i].nextAction = 8;
                }
                this.enemies[i].update(this.enemies[i].nextAction);
                if (!this.isInActiveZone(this.enemies[i])) {
                    this.enemies[i].restorePosition();
                }
                this.fireProjectile(this.enemies[i], i);
            }
        }
    }

    /**
     * Decides whether an actor may stand where it is. Enemies still walking in may go anywhere;
     * any actor may stand inside the walk area; the player may also stand in a door rectangle of
     * the current room while the room is open.
     */
    private boolean isInActiveZone(Actor act) {
        if (act.kind > 1 && !act.entered) {
            return true;
        }
        boolean inside = this.inRect(this.minX, this.minY, this.maxX, this.maxY, act.posX, act.posY);
        if (inside) {
            return true;
        }
        if (act.kind > 1) {
            return inside;
        }
        if (this.roomOpen) {
            for (int i = 0; i < this.doorZones[this.stageIndex][this.roomIndex].length && !inside; i++) {
                inside = this.inRect(this.doorZones[this.stageIndex][this.roomIndex][i][3],
                        this.doorZones[this.stageIndex][this.roomIndex][i][4],
                        this.doorZones[this.stageIndex][this.roomIndex][i][5],
                        this.doorZones[this.stageIndex][this.roomIndex][i][6], act.posX, act.posY);
            }
        }
        return inside;
    }

    /**
     * Fires an enemy projectile on the first tick of a specific animation image. Kinds 2 and 3
     * fire 44 px ahead (x - sign * 44, so +44 when facing 0); kinds 4, 5 and 10 fire 25 or 24 px
     * ahead. The returned slot is kept in projectileSlot.
     */
    private void fireProjectile(Actor act, int index) {
        switch (act.kind) {
            case 2:
                if (act.action == 10 && act.animations[act.action][act.frame][0] == 11 && act.frameTick == 0) {
                    act.projectileSlot = this.spawnProjectile(5, act.posX - this.directionSigns[act.drawFacing] * 44, act.posY,
                            act.posY - 2, 10, 0, act.drawFacing, index, act.attack);
                }
                break;
            case 3:
                if (act.action == 10 && act.animations[act.action][act.frame][0] == 49 && act.frameTick == 0) {
                    act.projectileSlot = this.spawnProjectile(5, act.posX - this.directionSigns[act.drawFacing] * 44, act.posY,
                            act.posY - 2, 10, 0, act.drawFacing, index, act.attack);
                }
                break;
            case 4:
                if (act.action != 10 && act.action != 11 && act.action != 12) {
                    return;
                }
                if (act.animations[act.action][act.frame][0] == 34 && act.frameTick == 0) {
                    act.projectileSlot = this.spawnProjectile(6, act.posX - this.directionSigns[act.drawFacing] * 25, act.posY,
                            act.posY - 12, 10, 0, act.drawFacing, index, act.attack);
                }
                break;
            case 5:
                if (act.action != 9 && act.action != 10) {
                    return;
                }
                if (act.animations[act.action][act.frame][0] == 34 && act.frameTick == 0) {
                    act.projectileSlot = this.spawnProjectile(6, act.posX - this.directionSigns[act.drawFacing] * 25, act.posY,
                            act.posY - 12, 10, 0, act.drawFacing, index, act.attack);
                    if (act.kind == 5) {
                        this.enemies[index].projectileSlot = -1;
                    }
                }
                break;
            case 10:
                if (act.action == 9 && act.animations[act.action][act.frame][0] == 28 && act.frameTick == 0) {
                    act.projectileSlot = this.spawnProjectile(8, act.posX - this.directionSigns[act.drawFacing] * 24, act.posY,
                            act.posY - 26, 15, 0, act.drawFacing, index, act.attack);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Player input is read only outside room slides, and keyCounts is updated before the action is
     * chosen.
     */
    private void updatePlayerInput() {
        if (this.transitMode == this.transitActive) {
            return;
        }
        this.updateKeyCounts(this.pendingKey);
        this.applyPlayerAction(this.pendingKey);
        if (!this.inputReady) {
            this.inputReady = true;
        }
    }

    /**
     * Holding key 4 for three frames leaves keyCounts[4] at 3; any key not held drops to 0 at once
     * and then one lower per frame, down to -20.
     */
    private void updateKeyCounts(int key) {
        if (key != -1) {
            if (this.keyCounts[key] < 0) {
                this.keyCounts[key] = 0;
            }
            if (this.keyCounts[key] < 20) {
                this.keyCounts[key]++;
            }
        }
        for (int i = 0; i < this.keyCounts.length; i++) {
            if (i != key) {
                if (this.keyCounts[i] > 0) {
                    this.keyCounts[i] = 0;
                }
                if (this.keyCounts[i] > -20) {
                    this.keyCounts[i]--;
                }
            }
        }
    }

    /**
     * Per-frame enemy decisions, after updating every actor's boxes with updateActorBoxes. Each
     * visible enemy that is not dying runs a state machine in aiState, with aiTimer as the time
     * left in a state; the chosen action goes into nextAction and is applied later in
     * updateActorsAndCamera.
     */
    private void updateEnemies() {
        if (this.player == null || !this.player.visible) {
            return;
        }
        this.updateActorBoxes(this.player);
        if (this.enemies == null) {
            return;
        }
        for (int i = 0; i < this.enemies.length; i++) {
            this.updateActorBoxes(this.enemies[i]);
            if (this.enemies[i].visible && this.enemies[i].action != 8 && this.enemies[i].deathTimer >= this.enemies[i].deathTimerMax) {
                int distanceY = this.absolute(this.enemies[i].posY - this.player.posY);
                int distanceX = this.absolute(this.enemies[i].posX - this.player.posX);
                // Only standing or walking enemies turn toward the player, judged by their body
                // edges.
                if (this.enemies[i].action <= 2) {
                    if (this.enemies[i].bodyLeft > this.player.posX) {
                        this.enemies[i].drawFacing = 1;
                    } else if (this.enemies[i].bodyRight < this.player.posX) {
                        this.enemies[i].drawFacing = 0;
                    }
                }
                this.checkBossPhase(i);
                if (this.bossTier > 0 && this.enemies[i].kind == 6 && this.enemies[i].aiState != 15
                        && this.enemies[i].aiState != 10 && this.enemies[i].aiState != 9) {
                    this.enemies[i].aiState = 7;
                }
                // chance is a roll of 0 to 99 and threshold is 20 plus the stage. At stage 3, an
                // enemy of kind 10 or more attacks when the roll is 23 or more and its cooldown
                // has run out.
                int roll = this.absolute(this.random.nextInt());
                int threshold = 20 + 1 * this.stageIndex;
                // Overrides before the switch: a timer below zero, or the first ten frames in a
                // room, send the enemy back to choosing, except during hit reactions; an enemy not
                // yet inside the walk area keeps walking in.
                if (this.enemies[i].aiTimer < 0) {
                    this.enemies[i].aiState = 0;
                }
                if (this.ticks[0] < 10 && this.enemies[i].aiState != 10 && this.enemies[i].aiState != 15
                        && this.enemies[i].aiState != 9) {
                    this.enemies[i].aiState = 0;
                }
                if (!this.enemies[i].entered) {
                    this.enemies[i].aiState = 14;
                }
                int chance = roll % 100;
                switch (this.enemies[i].aiState) {
                    // Choose: draw a state from the kind's pattern, with 20 frames, or the
                    // rangeTable time for chasing and aligning.
                    case 0:
                        this.enemies[i].aiState = this.aiPatterns[this.enemies[i].kind][this.absolute(this.random.nextInt())
                                % this.aiPatterns[this.enemies[i].kind].length];
                        this.enemies[i].aiTimer = 20;
                        if (this.enemies[i].aiState == 1) {
                            this.enemies[i].aiTimer = (byte) this.rangeTable[this.enemies[i].kind][this.bossTier][2];
                        }
                        if (this.enemies[i].aiState == 2) {
                            this.enemies[i].aiTimer = (byte) this.rangeTable[this.enemies[i].kind][this.bossTier][3];
                        }
                        break;
                    // Chase sideways, turning toward the player, and attack once in reach.
                    case 1:
                        this.enemies[i].nextAction = 1;
                        if (this.enemies[i].bodyLeft > this.player.bodyRight) {
                            this.enemies[i].facing = 1;
                        } else if (this.enemies[i].bodyRight < this.player.bodyLeft) {
                            this.enemies[i].facing = 0;
                        }
                        this.chooseAttack(i, distanceX, distanceY, chance, threshold);
                        if (this.enemies[i].aiTimer <= 0) {
                            this.enemies[i].aiState = 0;
                        }
                        break;
                    // Align in depth to within 6 px, then switch to chasing.
                    case 2:
                        this.enemies[i].nextAction = 2;
                        if (this.enemies[i].aiState == 2) {
                            if (this.enemies[i].posY - this.player.posY > 6) {
                                this.enemies[i].verticalDir = 1;
                            } else if (this.player.posY - this.enemies[i].posY > 6) {
                                this.enemies[i].verticalDir = 0;
                            } else if (this.absolute(this.enemies[i].posY - this.player.posY) < 6) {
                                this.enemies[i].aiState = 1;
                            }
                        }
                        this.chooseAttack(i, distanceX, distanceY, chance, threshold);
                        if (this.enemies[i].aiTimer <= 0) {
                            this.enemies[i].aiState = 0;
                        }
                        break;
                    case 5:
                        this.enemies[i].nextAction = 0;
                        this.chooseAttack(i, distanceX, distanceY, chance, threshold);
                        if (this.enemies[i].aiState == 5 && this.enemies[i].aiTimer <= 0) {
                            this.enemies[i].aiState = 0;
                        }
                        break;
                    // Attack states: pickEnemyAttack picks the action, and when the timer runs out
                    // the enemy stands for 10 frames.
                    case 6:
                        this.pickEnemyAttack(i, chance);
                        if (this.enemies[i].aiTimer <= 0) {
                            this.enemies[i].aiState = 5;
                            this.enemies[i].aiTimer = 10;
                        }
                        break;
                    case 7:
                        this.pickEnemyAttack(i, chance);
                        if (this.enemies[i].aiTimer <= 0) {
                            this.enemies[i].aiState = 5;
                            this.enemies[i].aiTimer = 10;
                        }
                        break;
                    // Hit reaction: plays action 5 and then stands, or goes straight to a rage
                    // attack once bossTier has been raised.
                    case 9:
                        this.enemies[i].nextAction = 5;
                        this.enemies[i].aiState = 5;
                        if (this.bossTier > 0 && this.enemies[i].kind < 7) {
                            this.enemies[i].aiState = 7;
                        }
                        this.enemies[i].aiTimer = 10;
                        break;
                    case 10: {
                        // Knockdown: action 6, with a depth push of one fifth of the gap to the
                        // player and a random push of 0 to -3; with no hp left it plays action 5
                        // instead.
                        byte[] pushSpeeds = {0, -1, -2, -3};
                        this.enemies[i].nextAction = 6;
                        this.enemies[i].knockbackY = (this.enemies[i].posY - this.player.posY) / 5;
                        this.enemies[i].knockbackX = pushSpeeds[this.absolute(this.random.nextInt()) % pushSpeeds.length];
                        this.enemies[i].aiState = 0;
                        if (this.enemies[i].hp <= 0) {
                            this.enemies[i].nextAction = 5;
                        }
                        break;
                    }
                    case 12:
                        if (this.enemies[i].aiTimer < 0) {
                            this.enemies[i].aiState = 0;
                        }
                        break;
                    case 13:
                        // Reached when resolveCombat interrupts a kind 3 enemy's action 11; kind 3
                        // then answers with action 10.
                        if (this.enemies[i].kind == 3) {
                            this.enemies[i].nextAction = 10;
                        }
                        this.enemies[i].aiState = 5;
                        break;
                    case 14:
                        // walking in from outside the room
                        this.enemies[i].nextAction = this.enemies[i].entryAction;
                        this.enemies[i].facing = this.enemies[i].entryDirection;
                        this.enemies[i].verticalDir = this.enemies[i].entryDirection;
                        // Once inside the walk area the enemy counts as entered and stands for 5
                        // frames. Until then, every 20 frames it re-aims at the player: sideways
                        // when outside the x range, in depth when at the top or bottom edge.
                        if (this.inRect(this.minX, this.minY, this.maxX, this.maxY, this.enemies[i].posX, this.enemies[i].posY)) {
                            this.enemies[i].entered = true;
                            this.enemies[i].aiState = 5;
                            this.enemies[i].aiTimer = 5;
                            break;
                        }
                        if (this.enemies[i].aiTimer <= 0) {
                            if (this.enemies[i].posX > this.minX && this.enemies[i].posX < this.maxX) {
                                if (this.enemies[i].posY <= this.minY || this.enemies[i].posY >= this.maxY) {
                                    this.enemies[i].nextAction = 2;
                                    this.enemies[i].verticalDir = this.enemies[i].posY - this.player.posY > 0 ? 1 : 0;
                                }
                            } else {
                                this.enemies[i].nextAction = 1;
                                this.enemies[i].facing = this.enemies[i].posX - this.player.posX > 0 ? 1 : 0;
                            }
                            this.enemies[i].aiTimer = 20;
                        }
                        break;
                    // Second hit reaction: action 7, or action 5 when no hp is left.
                    case 15:
                        this.enemies[i].nextAction = 7;
                        this.enemies[i].aiState = 0;
                        if (this.enemies[i].hp <= 0) {
                            this.enemies[i].nextAction = 5;
                        }
                        break;
                    // Kind 2 plays action 11 instead of taking the hit.
                    case 16:
                        this.enemies[i].nextAction = 11;
                        this.enemies[i].aiState = 5;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Picks the attack action for an enemy in an attack state by kind, using the frame's roll.
     * Tier 1 swaps in or adds stronger options; kinds 7 to 9 choose among 9, 10 and 11.
     */
    public void pickEnemyAttack(int index, int roll) {
        switch (this.enemies[index].kind) {
            case 2:
                this.enemies[index].nextAction = this.bossTier == 0 ? 9 : 10;
                break;
            case 3:
                if (this.bossTier == 0) {
                    this.enemies[index].nextAction = roll % 2 == 0 ? 9 : 11;
                } else {
                    this.enemies[index].nextAction = 11;
                }
                break;
            case 4:
                this.enemies[index].nextAction = (this.bossTier == 0 ? 9 : 11) + roll % 2;
                break;
            case 5:
                this.enemies[index].nextAction = this.bossTier == 0 ? 9 : 10;
                break;
            case 7:
            case 8:
            case 9:
                this.enemies[index].nextAction = 9 + roll % 3;
                break;
            case 10:
            case 11:
                this.enemies[index].nextAction = 9;
                break;
            default:
                break;
        }
    }

    /**
     * Runs once per room: the first kind 2 to 5 enemy to fall below 30% hp raises bossTier to 1,
     * has its hp set to exactly 30% and switches to rage attacks. With maxHp 5000 and hp 1400, hp
     * becomes 1500.
     */
    public void checkBossPhase(int index) {
        if (this.bossTier > 0) {
            return;
        }
        if (this.enemies[index].kind > 1 && this.enemies[index].kind < 6
                && this.enemies[index].hp < this.enemies[index].maxHp * 30 / 100) {
            this.bossTier = 1;
            this.enemies[index].hp = this.enemies[index].maxHp * 30 / 100;
            this.enemies[index].normalAttack = false;
            this.enemies[index].rageAttack = true;
        }
    }

    /**
     * Moves an enemy in reach into an attack state: 6 for normal attacks, 7 for rage attacks.
     * Kinds below 10 always attack in reach; kinds 10 and up also need chance at least threshold
     * and an expired cooldown, which then restarts at cooldownLength.
     */
    public void chooseAttack(int index, int distanceX, int distanceY, int chance, int threshold) {
        if (distanceX < this.rangeTable[this.enemies[index].kind][this.bossTier][0]
                && distanceY < this.rangeTable[this.enemies[index].kind][this.bossTier][1]) {
            if (this.enemies[index].normalAttack) {
                if (this.enemies[index].kind < 10) {
                    this.enemies[index].aiState = 6;
                } else if (threshold <= chance && this.enemies[index].attackCooldown < 0) {
                    this.enemies[index].aiState = 6;
                    this.enemies[index].attackCooldown = this.enemies[index].cooldownLength;
                }
            } else if (this.enemies[index].rageAttack) {
                if (this.enemies[index].kind < 10) {
                    this.enemies[index].aiState = 7;
                } else if (threshold <= chance && this.enemies[index].attackCooldown < 0) {
                    this.enemies[index].aiState = 7;
                    this.enemies[index].attackCooldown = this.enemies[index].cooldownLength;
                }
            }
        }
    }

    /**
     * Combat, projectile hits and pickups, skipped in the late frames of a long freeze.
     */
    private void updateCombat() {
        if (this.freezeTimer > 4) {
            return;
        }
        this.resolveCombat();
        this.applyProjectileHits();
        this.updatePickups();
    }

    /**
     * Checks the player against every visible enemy on screen, in three ways: a face-to-face
     * clash, the player hitting, and the enemy hitting. It runs only while the player is alive and
     * not in action 5 or 6. Afterwards the gauge is capped, and when anything hit, the target is
     * recorded and heavy blows start a short freeze.
     */
    private void resolveCombat() {
        if (this.enemies == null || this.player == null || this.player.deathTimer != this.player.deathTimerMax
                || this.player.action == 5 || this.player.action == 6) {
            return;
        }
        boolean isHit = false;
        int targetIndex = -1;
        for (int i = 0; i < this.enemies.length; i++) {
            if (!this.enemies[i].visible || !this.enemies[i].onScreen || this.enemies[i].bodyLeft == this.enemies[i].bodyRight) {
                continue;
            }
            // both attacks meet face to face: they cancel out
            if (this.actorsOverlap(this.player, this.enemies[i]) && this.actorsOverlap(this.enemies[i], this.player)
                    && this.enemies[i].facing == (this.player.facing + 1) % 2 && !this.comboMode) {
                if (targetIndex == -1 || this.enemies[targetIndex].kind > this.enemies[i].kind) {
                    targetIndex = i;
                }
                this.enemies[i].aiState = 9;
                // A clash costs the enemy half the player's damage and the player a third of the
                // enemy's, and skips the other checks for this enemy.
                this.enemies[i].hp -= this.player.damage / 2;
                this.player.nextAction = 5;
                this.player.update(this.player.nextAction);
                this.player.hp -= this.enemies[i].damage / 3;
                isHit = true;
                continue;
            }
            // The player hits: the enemy's reaction depends on the attack. In a combo, 14 gives
            // reaction 15, 15 gives 10 and 13 gives 9 or 15 by player kind; otherwise 9 and 10
            // give 9, 11 and 14 give 15 and the rest give 10.
            if (this.actorsOverlap(this.player, this.enemies[i]) && this.inList(this.player.action, this.attackStates)) {
                isHit = true;
                if (this.comboMode) {
                    if (this.player.action == 14) {
                        this.enemies[i].aiState = 15;
                    } else if (this.player.action == 15) {
                        this.enemies[i].aiState = 10;
                    } else if (this.player.action == 13) {
                        this.enemies[i].aiState = this.player.kind == 0 ? (byte) 9 : (byte) 15;
                    }
                } else {
                    // Each landed hit outside a combo adds 20 to the gauge for kind 0 and 15 for
                    // kind 1.
                    this.rage += this.player.kind == 0 ? 20 : 15;
                    if (this.player.action <= 10) {
                        this.enemies[i].aiState = 9;
                    } else if (this.player.action != 11 && this.player.action != 14) {
                        this.enemies[i].aiState = 10;
                    } else {
                        this.enemies[i].aiState = 15;
                    }
                }
                if (targetIndex == -1 || this.enemies[targetIndex].kind > this.enemies[i].kind) {
                    targetIndex = i;
                }
                // Kind 2 takes no damage from hits 9 and 10 while standing or walking 60% of the
                // time, and from any hit during its action 11.
                if (this.enemies[i].kind == 2 && (this.enemies[i].action < 3 && this.enemies[i].aiState == 9
                        && this.absolute(this.random.nextInt()) % 100 < 60 || this.enemies[i].action == 11)) {
                    this.enemies[i].aiState = 16;
                    continue;
                }
                if (this.enemies[i].kind == 3 && this.enemies[i].action == 11) {
                    this.enemies[i].aiState = 13;
                    this.enemies[i].action = 0;
                    this.enemies[i].frameTick = 0;
                    this.enemies[i].frame = 0;
                }
                // Damage is applied, and the enemy turns to face the player unless it is already
                // behind the player's body edge.
                this.enemies[i].hp -= this.player.damage;
                if (this.player.facing == 0) {
                    this.enemies[i].facing = this.enemies[i].bodyRight < this.player.bodyLeft ? 0 : 1;
                } else if (this.player.facing == 1) {
                    this.enemies[i].facing = this.enemies[i].bodyLeft < this.player.bodyRight ? 1 : 0;
                }
            }
            // The enemy hits the player outside a combo. Kinds above 6 knock down with their
            // action 11; other kinds knock down when spriteSlot is 2.
            if (this.actorsOverlap(this.enemies[i], this.player) && this.inList(this.enemies[i].action, this.attackStates)
                    && !this.comboMode) {
                if (targetIndex == -1 || this.enemies[targetIndex].kind > this.enemies[i].kind) {
                    targetIndex = i;
                }
                if (this.enemies[i].kind > 6) {
                    this.player.nextAction = this.enemies[i].action == 11 ? 6 : 5;
                } else {
                    this.player.nextAction = this.enemies[i].spriteSlot == 2 ? 6 : 5;
                }
                // The third hit within the hitCounter window always knocks down.
                this.hitCounter++;
                if (this.hitCounter > 2) {
                    this.hitCounter = 0;
                    this.player.nextAction = 6;
                }
                this.player.update(this.player.nextAction);
                this.player.facing = (this.enemies[i].drawFacing + 1) % 2;
                this.player.hp -= this.enemies[i].damage;
                // Taking a hit fills the gauge by 100 for kind 0 and 130 for kind 1.
                this.rage += this.player.kind == 0 ? 100 : 130;
                if (!this.inList(this.player.action, this.attackStates) && !this.comboMode) {
                    this.pendingKey = -1;
                }
            }
        }
        if (this.rage > this.fullBar) {
            this.rage = this.fullBar;
        }
        if (!isHit) {
            return;
        }
        // Heavy hits 11 and 14 start a 2-frame hit pause.
        if (this.freezeTimer == -1 && (this.player.action == 11 || this.player.action == 14)) {
            this.freezeTimer = 0;
            this.freezeLength = 2;
        }
        this.targetEnemy = targetIndex;
    }

    /**
     * Applies every live projectile to every enemy and to the player. Damage is the projectile's
     * power, and the one hit turns toward where the shot came from. Type 8 causes reaction 9 on
     * enemies and action 5 on the player; the others cause knockdown.
     */
    private void applyProjectileHits() {
        if (this.projectiles == null) {
            return;
        }
        for (int i = 0; i < this.projectiles.length; i++) {
            if (this.projectiles[i][0] == 0) {
                continue;
            }
            if (this.enemies != null) {
                for (int j = 0; j < this.enemies.length; j++) {
                    if (this.projectileHits(i, this.enemies[j])) {
                        this.enemies[j].facing = this.projectiles[i][8] == 0 ? 1 : 0;
                        this.enemies[j].aiState = 10;
                        if (this.projectiles[i][0] == 8) {
                            this.enemies[j].aiState = 9;
                        }
                        this.enemies[j].hp -= this.projectiles[i][11];
                    }
                }
            }
            if (this.projectileHits(i, this.player) && !this.comboMode) {
                this.player.facing = this.projectiles[i][8] == 0 ? 1 : 0;
                this.player.nextAction = this.projectiles[i][0] == 8 ? 5 : 6;
                if (this.player.action < 9) {
                    this.pendingKey = -1;
                }
                this.player.update(this.player.nextAction);
                this.player.hp -= this.projectiles[i][11];
            }
        }
    }

    /**
     * A projectile hits when the actor is not in an ignored action, its horizontal span x ± half
     * width overlaps the actor's body, its y is within half height of the actor's feet and its
     * power is positive. Both facing branches test the same overlap. Kinds 4 and 5 are not hit by
     * type 6, and kinds 2 and 3 not by type 5.
     */
    private boolean projectileHits(int index, Actor act) {
        if ((act.kind == 4 || act.kind == 5) && this.projectiles[index][0] == 6) {
            return false;
        }
        if ((act.kind == 2 || act.kind == 3) && this.projectiles[index][0] == 5) {
            return false;
        }
        return !this.inList(act.action, this.ignoredStates) && this.projectiles[index][9] != 0 && this.projectiles[index][10] != 0
                && (this.projectiles[index][8] == 0 && this.projectiles[index][3] + this.projectiles[index][9] >= act.bodyLeft
                        && this.projectiles[index][3] - this.projectiles[index][9] <= act.bodyRight
                        || this.projectiles[index][8] == 1 && this.projectiles[index][3] - this.projectiles[index][9] <= act.bodyRight
                                && this.projectiles[index][3] + this.projectiles[index][9] >= act.bodyLeft)
                && this.absolute(this.projectiles[index][4] - act.posY) <= this.projectiles[index][10]
                && this.projectiles[index][11] > 0;
    }

    /**
     * Keeps the player inside the walk area while the room is closed, then checks the doors;
     * entering one starts the slide into the target room.
     */
    private void updateBoundsAndDoors() {
        if (!this.roomOpen) {
            if (this.player.posX < this.minX) {
                this.player.posX = this.minX;
            }
            if (this.player.posX > this.maxX) {
                this.player.posX = this.maxX;
            }
            if (this.player.posY < this.minY) {
                this.player.posY = this.minY;
            }
            if (this.player.posY > this.maxY) {
                this.player.posY = this.maxY;
            }
        }
        this.exitTarget = this.findExitRoom(this.stageIndex, this.roomIndex);
        if (this.exitTarget != -1 && this.roomIndex != this.exitTarget && this.transitMode != this.transitActive) {
            this.targetEnemy = -1;
            // loadRoomBounds sets roomIndex to the new room with refresh off, so the new room's
            // decorations join those already in view; the second call, after the draw list is
            // built, sorts all of them against the new room. enterRoom then builds the new room's
            // enemies.
            this.loadRoomBounds(this.stageIndex, this.exitTarget, false, GameData.areaBounds);
            this.resetActor(this.player);
            this.transitMode = this.transitActive;
            this.transitTimer = this.transitSteps;
            this.buildDrawList();
            this.loadRoomBounds(this.stageIndex, this.exitTarget, true, GameData.areaBounds);
            this.enterRoom(this.stageIndex, this.roomIndex);
        }
    }

    /**
     * Updates an actor's body box, hit box, damage and onScreen flag from its current animation
     * image.
     */
    private void updateActorBoxes(Actor act) {
        if (!act.visible) {
            return;
        }
        if (act.entered) {
            if (act.posX < this.minX) {
                act.posX = this.minX;
            }
            if (act.posX > this.maxX) {
                act.posX = this.maxX;
            }
            if (act.posY < this.minY) {
                act.posY = this.minY;
            }
            if (act.posY > this.maxY) {
                act.posY = this.maxY;
            }
        }
        // The body box follows the current image. The hit box uses the next box number on the
        // first tick of an image, so an attack reaches ahead by one image.
        short bodyFrame = act.animations[act.action][act.frame][0];
        int hitFrame = bodyFrame;
        if (act.frameTick == 0 && bodyFrame < this.bodyBoxes[act.kind].length - 1) {
            hitFrame++;
        }
        // For facing 1 the offsets are mirrored: box {-8, top, 6, bottom} at posX 100 gives
        // bodyLeft 94 and bodyRight 108.
        if (act.drawFacing == 0) {
            act.bodyLeft = act.posX + this.bodyBoxes[act.kind][bodyFrame][0];
            act.bodyRight = act.posX + this.bodyBoxes[act.kind][bodyFrame][2];
            act.hitLeft = act.posX + this.hitFrames[act.kind][hitFrame][0];
            act.hitRight = act.posX + this.hitFrames[act.kind][hitFrame][2];
        } else if (act.drawFacing == 1) {
            act.bodyLeft = act.posX - this.bodyBoxes[act.kind][bodyFrame][2];
            act.bodyRight = act.posX - this.bodyBoxes[act.kind][bodyFrame][0];
            act.hitLeft = act.posX - this.hitFrames[act.kind][hitFrame][2];
            act.hitRight = act.posX - this.hitFrames[act.kind][hitFrame][0];
        }
        act.hitTop = act.posY + this.hitFrames[act.kind][hitFrame][1];
        act.hitBottom = act.posY + this.hitFrames[act.kind][hitFrame][3];
        // Attack actions 9 to 16 deal attack * ratio / 100, with the ratio from
        // GameData.attackRatios. Player kinds crit when a 0 to 99 roll is at most critChance,
        // adding half: attack 400 at ratio 120 gives 480, or 720 on a crit.
        if (act.action >= 9 && act.action <= 16) {
            act.damage = act.attack * GameData.attackRatios[act.kind][act.action - 9] / 100;
            if (act.kind < 2) {
                act.critical = this.absolute(this.random.nextInt()) % 100 <= act.critChance;
                if (act.critical) {
                    act.damage += act.damage / 2;
                }
            }
        } else {
            act.damage = 0;
        }
        // onScreen allows a 32 px margin around the view.
        act.onScreen = act.posX + this.cameraX > -32 && act.posX + this.cameraX < this.screenWidth + 32
                && act.posY + this.cameraY > -32 && act.posY + this.cameraY < this.screenHeight + 32;
    }

    /**
     * Resets everything for a new story stage. Every room is marked as still to be fought, the
     * last room is the boss room, and the tutorial hints are refilled. The enemy totals for the
     * results are counted from the room tables and spawn counts.
     */
    private void prepareStage(int stage) {
        this.roomsToFight = new boolean[GameData.areaBounds[stage].length];
        this.bossRoom = GameData.areaBounds[stage].length - 1;
        this.bossIndex = -1;
        this.stageComplete = false;
        this.rage = 0;
        this.stageFinish = 0;
        this.bossPhase = 0;
        this.perfectRun = this.saveData[this.player.kind][2] == 10 && this.saveData[this.player.kind][3] == 10
                && this.saveData[this.player.kind][4] == 10 && this.saveData[this.player.kind][5] >= 4;
        this.hintMessages = new byte[]{14, 15, 16, 37, -1, -1, -1, 19, 47, 48, 49};
        for (int i = 0; i < this.roomsToFight.length; i++) {
            this.roomsToFight[i] = true;
        }
        this.stageIndex = stage;
        this.minorTotal = 0;
        this.majorTotal = 0;
        this.minorKills = 0;
        this.majorKills = 0;
        this.continueRoom = 0;
        this.continueX = this.stageStarts[this.selectedStage][0];
        this.continueY = this.stageStarts[this.selectedStage][1];
        if (this.stageIndex == 5) {
            this.minorTotal = 60;
            this.majorTotal = 9;
        } else {
            // roomEnemies rows are [count, then six values per enemy: x, y, kind, facing, nameId,
            // variant]. Kinds above 9 count as minor. The boss index is the last enemy of kind
            // below 7 in the last room.
            for (int i = 0; i < GameData.roomEnemies[stage].length; i++) {
                for (int j = 0; j < GameData.roomEnemies[stage][i][0]; j++) {
                    if (GameData.roomEnemies[stage][i][j * 6 + 3] > 9) {
                        this.minorTotal++;
                    } else {
                        this.majorTotal++;
                    }
                    if (i == this.bossRoom && GameData.roomEnemies[stage][i][j * 6 + 3] < 7) {
                        this.bossIndex = j;
                    }
                }
            }
        }
        for (int i = 0; i < GameData.roomSpawnCounts[stage].length; i++) {
            this.minorTotal += GameData.roomSpawnCounts[stage][i][0] + GameData.roomSpawnCounts[stage][i][1];
        }
    }

    /**
     * Enters a room: clears per-room state and, if the room's fight is still to come, builds its
     * enemies, pickups and any boss portrait loading. A room already won gets no enemies.
     */
    public void enterRoom(int stage, int room) {
        this.roomIndex = room;
        this.targetEnemy = -1;
        this.enemies = null;
        this.pickups = null;
        this.projectiles = null;
        this.ticks[0] = 0;
        this.bossTier = 0;
        this.clearBonus = false;
        if (!this.roomsToFight[room]) {
            return;
        }
        this.showDoors = false;
        this.roomOpen = false;
        this.allMinor = true;
        // Stage 0 room 0 starts open, and reaching room 1 marks room 0 as won.
        if (stage == 0 && room == 0) {
            this.showDoors = true;
            this.roomOpen = true;
        }
        if (stage == 0 && room == 1) {
            this.roomsToFight[0] = false;
        }
        this.kind10Respawns = GameData.roomSpawnCounts[stage][room][0];
        this.kind11Respawns = GameData.roomSpawnCounts[stage][room][1];
        if (GameData.roomEnemies[stage][room][0] > 0) {
            this.enemies = null;
            this.enemies = new Actor[GameData.roomEnemies[stage][room][0]];
            for (int i = 0; i < this.enemies.length; i++) {
                this.enemies[i] = new Actor();
                this.enemies[i].setup(GameData.roomEnemies[stage][room][i * 6 + 3], 0, GameData.roomEnemies[stage][room][i * 6 + 6],
                        GameData.roomEnemies[stage][room][i * 6 + 1], GameData.roomEnemies[stage][room][i * 6 + 2]);
                this.enemies[i].facing = GameData.roomEnemies[stage][room][i * 6 + 4];
                this.enemies[i].nameId = GameData.roomEnemies[stage][room][i * 6 + 5];
                this.enemies[i].variant = GameData.roomEnemies[stage][room][i * 6 + 6];
                if (this.enemies[i].kind < 10) {
                    this.allMinor = false;
                }
                if (this.enemies[i].usesCooldown) {
                    // Cooldowns are spread over 40 to 59 frames so that enemies of one room do not
                    // attack in step.
                    this.enemies[i].cooldownLength = 40 + this.absolute(this.random.nextInt() % 20);
                }
            }
        }
        // roomItems rows are [count, then four values per item: x, y, type, content]; each pickup
        // starts with a timer of 8, which is even, so it is drawn.
        short itemCount = GameData.roomItems[stage][room][0];
        for (int i = 0; i < itemCount; i++) {
            this.addPickup(GameData.roomItems[stage][room][i * 4 + 3], GameData.roomItems[stage][room][i * 4 + 1],
                    GameData.roomItems[stage][room][i * 4 + 2], GameData.roomItems[stage][room][i * 4 + 4], 8);
        }
        // A boss in slot 0 (kind 2 to 6) runs a short loading script for its portrait and then
        // returns to screen 8.
        if (this.enemies != null && this.enemies[0].kind > 1 && this.enemies[0].kind < 7) {
            this.scriptCommands = new int[]{-4, this.enemies[0].spriteSlot};
            this.scriptNext = 8;
            this.scheduleScreen(12, 2);
        } else if (this.enemies != null && this.enemies[0].spriteSlot == 5 && this.listener.isImageNull(5)
                && this.listener.isImageNull(this.enemies[0].spriteSlot)) {
            this.scriptCommands = new int[]{-6, 5, 6};
            this.scriptNext = 8;
            this.scheduleScreen(12, 2);
        }
    }

    /**
     * Used on continue in stage 5. It hides the current wave by setting hp and deathTimer to -1
     * and resets the room's timers and pickups, so allEnemiesBelow(12) is true on the next frame
     * and updateStageState builds the wave again.
     */
    public void resetRoom(int stage, int room) {
        this.roomIndex = room;
        this.targetEnemy = -1;
        for (int i = 0; i < this.enemies.length; i++) {
            this.enemies[i].hp = -1;
            this.enemies[i].deathTimer = -1;
            this.enemies[i].visible = false;
        }
        this.pickups = null;
        this.projectiles = null;
        this.ticks[0] = 0;
        this.bossTier = 0;
        this.clearBonus = false;
        short itemCount = GameData.roomItems[stage][room][0];
        for (int i = 0; i < itemCount; i++) {
            this.addPickup(GameData.roomItems[stage][room][i * 4 + 3], GameData.roomItems[stage][room][i * 4 + 1],
                    GameData.roomItems[stage][room][i * 4 + 2], GameData.roomItems[stage][room][i * 4 + 4], 8);
        }
    }

    /**
     * Rebuilds drawList each frame from the player, the visible on-screen enemies, the live
     * projectiles and the shown pickups, then sorts it by y. The counts come from the same filters
     * as the loops, so every slot is filled.
     */
    private void buildDrawList() {
        this.drawList = null;
        int playerCount = 1;
        int actorCount = this.countActors();
        int extraCount = 0;
        int projectileCount = this.countProjectiles();
        int itemCount = this.countPickups();
        this.drawList = new int[playerCount + actorCount + extraCount + projectileCount + itemCount][5];
        int slot = 0;
        if (playerCount != 0) {
            this.setDrawEntry(slot++, this.player.kind, this.player.action, this.player.frame, this.player.spriteSlot,
                    this.player.posX, this.player.posY, this.player.height, this.player.drawFacing, -1,
                    this.player.drawOffsetX, this.player.drawOffsetY, this.player.effectFrame);
            // During a room slide the player is drawn walking (action 1), with frames cycling over
            // the walk animation and the slide offset added to x and y.
            if (this.transitMode == this.transitActive) {
                this.drawList[0][1] = 1;
                this.drawList[0][2] = (this.transitSteps - this.transitTimer) % this.player.animations[1].length;
                this.drawList[0][4] += this.transitOffsetX;
                this.drawList[0][5] += this.transitOffsetY;
            }
        }
        if (actorCount != 0) {
            for (int i = 0; i < this.enemies.length; i++) {
                if (this.enemies[i].visible && this.enemies[i].onScreen) {
                    this.setDrawEntry(slot++, this.enemies[i].kind, this.enemies[i].action, this.enemies[i].frame,
                            this.enemies[i].spriteSlot, this.enemies[i].posX, this.enemies[i].posY, this.enemies[i].height,
                            this.enemies[i].drawFacing, -1, this.enemies[i].drawOffsetX, this.enemies[i].drawOffsetY,
                            this.enemies[i].effectFrame);
                }
            }
        }
        if (projectileCount != 0 && this.projectiles != null) {
            for (int i = 0; i < this.projectiles.length; i++) {
                if (this.projectiles[i][0] > 0) {
                    this.setDrawEntry(slot++, -11, -1, this.projectiles[i][1], this.projectiles[i][2], this.projectiles[i][3],
                            this.projectiles[i][4], this.projectiles[i][5], this.projectiles[i][8], this.projectiles[i][2],
                            0, 0, 0);
                }
            }
        }
        if (itemCount != 0 && this.pickups != null) {
            for (int i = 0; i < this.pickups.length; i++) {
                // Pickups on an odd timer are left out, which makes them blink.
                if (this.pickups[i][0] > 0 && this.pickups[i][6] % 2 == 0) {
                    byte[] itemIcons = {0, 0, 1, 2, 2, 3, 0, 6, 7, 0, 4, 4, 4, 4, 4, 4, 4};
                    this.setDrawEntry(slot++, -12, -1, -1, 12, this.pickups[i][1], this.pickups[i][2], 0, 0,
                            itemIcons[this.pickups[i][0]], 0, 0, 0);
                }
            }
        }
        // sort by y so lower entries are drawn on top
        for (int i = 0; i < this.drawList.length - 1; i++) {
            for (int j = i; j < this.drawList.length; j++) {
                if (this.drawList[i][5] > this.drawList[j][5]) {
                    int[] swap = this.drawList[i];
                    this.drawList[i] = this.drawList[j];
                    this.drawList[j] = swap;
                }
            }
        }
    }

    private int countProjectiles() {
        int count = 0;
        if (this.projectiles != null) {
            for (int i = 0; i < this.projectiles.length; i++) {
                if (this.projectiles[i][0] > 0) {
                    count++;
                }
            }
        }
        return count;
    }

    private int countActors() {
        int count = 0;
        if (this.enemies != null) {
            for (int i = 0; i < this.enemies.length; i++) {
                if (this.enemies[i].visible && this.enemies[i].onScreen) {
                    count++;
                }
            }
        }
        return count;
    }

    private void setDrawEntry(int slot, int kind, int action, int frame, int spriteSlot, int x, int y, int height,
            int facing, int extra, int offsetX, int offsetY, int effect) {
        this.drawList[slot] = new int[]{kind, action, frame, spriteSlot, x, y, height, facing, extra, offsetX, offsetY, effect};
    }

    /**
     * Runs deaths for the player and the enemies, along with kill points, respawns and, in
     * survival, the next wave.
     */
    private void updateDeaths() {
        // While the player's deathTimer is below its maximum the player is dying. At 0 the game
        // saves, then story shows game over (15) and survival puts back the stored points and
        // shows its results (16).
        if (this.player.deathTimer < this.player.deathTimerMax) {
            this.player.nextAction = 8;
            this.player.deathTimer--;
            if (this.player.deathTimer <= 0) {
                this.saveDataWrite();
                if (this.state == 8) {
                    this.resultKind = 0;
                    this.scheduleScreen(15, 0);
                    this.confirmChoice = 0;
                }
                if (this.state == 9) {
                    this.saveData[this.player.kind][1] = this.savedPoints;
                    this.computeRank(1);
                    this.resultKind = 1;
                    this.resultStats = new int[]{this.majorKills, this.minorKills, this.player.reward, 2, 2};
                    this.scheduleScreen(16, 0);
                }
            }
        }
        if (this.enemies != null) {
            for (int i = 0; i < this.enemies.length; i++) {
                byte[] killPoints = {0, 0, 100, 100, 100, 100, 100, 30, 30, 30, 3, 3};
                // A dying enemy, but not one knocked down in action 6, blinks every 4 frames, then
                // every 2 frames for the last 8, and is hidden at 0. Points go to saveData once,
                // on the second dying frame: 5 for kinds 10 and up, 30 for 7 to 9 and 100
                // otherwise.
                if (this.enemies[i].deathTimer < this.enemies[i].deathTimerMax && this.enemies[i].action != 6) {
                    this.enemies[i].nextAction = 8;
                    this.enemies[i].deathTimer--;
                    if (this.enemies[i].deathTimer > 8) {
                        this.enemies[i].visible = this.enemies[i].deathTimer / 4 % 2 == 0;
                    } else if (this.enemies[i].deathTimer > 0) {
                        this.enemies[i].visible = this.enemies[i].deathTimer / 2 % 2 == 0;
                    } else {
                        this.enemies[i].visible = false;
                    }
                    if (this.enemies[i].deathTimer == this.enemies[i].deathTimerMax - 2) {
                        this.saveData[this.rewardSlot][1] += this.enemies[i].kind >= 10 ? 5 : this.enemies[i].kind >= 7 ? 30 : 100;
                    }
                    if (i == this.targetEnemy) {
                        this.targetEnemy = -1;
                    }
                }
                // The timer is 0 for exactly one frame, because the next frame takes it below 0,
                // so each death is scored and counted once. Story score uses killPoints by kind,
                // capped at 9999.
                if (this.enemies[i].deathTimer == 0 && !this.enemies[i].visible && this.state == 8) {
                    this.score += killPoints[this.enemies[i].kind];
                    this.killScore += killPoints[this.enemies[i].kind];
                    if (this.score > maxScore) {
                        this.score = maxScore;
                    }
                }
                if (this.enemies[i].deathTimer == 0 && !this.enemies[i].visible) {
                    if (this.enemies[i].kind != 10 && this.enemies[i].kind != 11) {
                        this.majorKills++;
                        if (this.state == 8 && this.enemies[i].spriteSlot == 5 && this.enemies[i].nameId != 27) {
                            this.maybeDropItem(i);
                        }
                    } else if (this.enemies[i].kind == 11) {
                        this.minorKills++;
                        this.kind11Respawns--;
                        // A minor enemy respawns at a random point from spawnPoints while respawns
                        // remain, walking in from the edge the rectangle marks and waiting 60
                        // frames.
                        if (this.kind11Respawns > 0 && GameData.spawnPoints[this.stageIndex][this.roomIndex].length != 0) {
                            int pick = this.absolute(this.random.nextInt()) % GameData.spawnPoints[this.stageIndex][this.roomIndex].length;
                            byte point = GameData.spawnPoints[this.stageIndex][this.roomIndex][pick];
                            int spawnX = spawnTable[point][0] + this.absolute(this.random.nextInt()) % spawnTable[point][2];
                            int spawnY = spawnTable[point][1] + this.absolute(this.random.nextInt()) % spawnTable[point][3];
                            this.enemies[i].respawn(0, spawnX, spawnY);
                            if (spawnTable[point][2] == 1) {
                                this.enemies[i].entryAction = 1;
                                this.enemies[i].entryDirection = this.enemies[i].posX - this.player.posX > 0 ? (byte) 1 : (byte) 0;
                            }
                            if (spawnTable[point][3] == 1) {
                                this.enemies[i].entryAction = 2;
                                this.enemies[i].entryDirection = this.enemies[i].posY - this.player.posY > 0 ? (byte) 1 : (byte) 0;
                            }
                            this.enemies[i].aiTimer = 60;
                        }
                    } else if (this.enemies[i].kind == 10) {
                        this.minorKills++;
                        this.kind10Respawns--;
                        if (this.kind10Respawns > 0 && GameData.spawnPoints[this.stageIndex][this.roomIndex].length != 0) {
                            int pick = this.absolute(this.random.nextInt()) % GameData.spawnPoints[this.stageIndex][this.roomIndex].length;
                            byte point = GameData.spawnPoints[this.stageIndex][this.roomIndex][pick];
                            int spawnX = spawnTable[point][0] + this.absolute(this.random.nextInt()) % spawnTable[point][2];
                            int spawnY = spawnTable[point][1] + this.absolute(this.random.nextInt()) % spawnTable[point][3];
                            this.enemies[i].respawn(0, spawnX, spawnY);
                            if (spawnTable[point][2] == 1) {
                                this.enemies[i].entryAction = 1;
                                this.enemies[i].entryDirection = this.enemies[i].posX - this.player.posX > 0 ? (byte) 1 : (byte) 0;
                            }
                            if (spawnTable[point][3] == 1) {
                                this.enemies[i].entryAction = 2;
                                this.enemies[i].entryDirection = this.enemies[i].posY - this.player.posY > 0 ? (byte) 1 : (byte) 0;
                            }
                            this.enemies[i].aiTimer = 60;
                        }
                    }
                }
                // Dead enemies stay hidden, except the boss slot.
                if (this.enemies[i].deathTimer == 0) {
                    this.enemies[i].visible = false;
                    if (i == this.bossIndex) {
                        this.enemies[i].visible = true;
                    }
                }
            }
        }
        // In survival, a new wave starts as soon as no enemy is active.
        if (this.state == 9 && this.roomOpen) {
            this.spawnWave();
        }
    }

    /**
     * In story, a dying enemy drops a pickup only while the player is under 40% hp: a roll under
     * 10 drops a full heal (type 3) and 10 to 39 drops +500 hp (type 2). With maxHp 2000, hp 700
     * qualifies.
     */
    private void maybeDropItem(int index) {
        if (this.enemies[index].nameId == 21) {
            return;
        }
        int roll = this.absolute(this.random.nextInt()) % 100;
        if (this.player.hp < this.player.maxHp * 40 / 100 && roll < 40) {
            if (roll < 10) {
                this.addPickup(3, this.enemies[index].posX, this.enemies[index].posY, 0, 98);
            } else {
                this.addPickup(2, this.enemies[index].posX, this.enemies[index].posY, 0, 98);
            }
        }
    }

    /**
     * Advances the room slide and the hit pause, ends the stage when its last fight is won, and
     * checks room and boss progress.
     */
    private void updateStageState() {
        if (this.transitMode == this.transitActive) {
            this.transitOffsetX = this.transitStepX * this.transitTimer;
            this.transitOffsetY = this.transitStepY * this.transitTimer;
            this.transitTimer--;
            if (this.transitTimer < 0) {
                this.transitMode = this.transitNone;
                this.ticks[0] = 0;
            }
        }
        if (this.freezeTimer > -1) {
            this.freezeTimer++;
            if (this.freezeTimer > this.freezeLength) {
                this.freezeTimer = -1;
            }
        }
        // After the final freeze ends, stageFinish becomes 1. When stageFinish is 2 and no combo
        // is running, the results are built.
        if (this.state == 8 && this.stageComplete && this.freezeTimer == -1 && this.stageFinish != 2) {
            this.stageFinish = 1;
        }
        if (this.stageFinish == 2 && !this.comboMode) {
            this.resultKind = 0;
            if (this.stageIndex == 0 || this.stageIndex == 1 || this.stageIndex == 3 || this.stageIndex == 5) {
                this.majorKills = this.majorTotal;
            }
            this.computeRank(0);
            // Results row: {kill score, major %, minor %, hp %, four spare entries, 2, 2}. Entry 8
            // set to 2 starts the message chain in handleResultsKey. Stages 0, 1, 3 and 5 count
            // every major enemy as killed.
            this.resultStats = new int[]{this.killScore, this.majorTotal == 0 ? 0 : this.majorKills * 100 / this.majorTotal,
                    this.minorTotal == 0 ? 0 : this.minorKills * 100 / this.minorTotal,
                    this.player.hp * 100 / this.player.maxHp, 0, 0, 0, 0, 2, 2};
            this.saveDataWrite();
            this.scheduleScreen(16, 0);
        }
        if (this.hintTimer > -1) {
            this.hintTimer++;
        }
        // Stage 5 runs six phases in one room. When every enemy has finished dying, bossPhase
        // rises and the next wave is built from roomEnemies[5][phase]; in phase 5 the boss sits at
        // index 0, and its death ends the stage.
        if (this.stageIndex == 5) {
            if (this.bossPhase == 5) {
                if (this.enemies[this.bossIndex].hp <= 0 && !this.stageComplete && this.stageFinish == 0) {
                    for (int i = 0; i < this.enemies.length; i++) {
                        this.enemies[i].hp = -1;
                    }
                    this.roomsToFight[this.roomIndex] = false;
                    this.showDoors = true;
                    this.stageComplete = true;
                    this.majorKills++;
                    this.kind11Respawns = 0;
                    this.kind10Respawns = 0;
                    this.freezeTimer = 0;
                    this.freezeLength = 30;
                }
            } else if (this.bossPhase < 5 && this.allEnemiesBelow(12)) {
                this.bossPhase++;
                if (this.bossPhase == 5) {
                    this.bossIndex = 0;
                }
                if (this.bossPhase > 0) {
                    this.targetEnemy = -1;
                    this.enemies = null;
                    this.enemies = new Actor[GameData.roomEnemies[this.stageIndex][this.bossPhase][0]];
                    for (int i = 0; i < this.enemies.length; i++) {
                        int roll = this.absolute(this.random.nextInt());
                        int minorType = roll % 2;
                        // Phase rows are [count, named count, then three values per named enemy:
                        // kind, nameId, variant]. The rest are kind 10 or 11 picked at random, and
                        // everyone walks in from spawnZones row 3.
                        if (i < GameData.roomEnemies[this.stageIndex][this.bossPhase][1]) {
                            this.enemies[i] = new Actor();
                            this.enemies[i].setup(GameData.roomEnemies[this.stageIndex][this.bossPhase][2 + i * 3], 0,
                                    GameData.roomEnemies[this.stageIndex][this.bossPhase][4 + i * 3], 0, 0);
                            this.enemies[i].nameId = GameData.roomEnemies[this.stageIndex][this.bossPhase][3 + i * 3];
                        } else {
                            this.enemies[i] = new Actor();
                            this.enemies[i].setup(10 + minorType, 0, roll == 0 ? 5 : 13, 0, 0);
                            this.enemies[i].nameId = (short) (47 + minorType);
                        }
                        int side = this.absolute(this.random.nextInt()) % 2;
                        this.enemies[i].posX = this.spawnZones[3][side][0] + this.absolute(this.random.nextInt()) % this.spawnZones[3][side][2];
                        this.enemies[i].posY = this.spawnZones[3][side][1] + this.absolute(this.random.nextInt()) % this.spawnZones[3][side][3];
                        this.enemies[i].entryAction = 1;
                        this.enemies[i].entryDirection = this.enemies[i].posX - this.player.posX > 0 ? (byte) 1 : (byte) 0;
                        this.enemies[i].aiTimer = 30;
                        if (this.enemies[i].usesCooldown) {
                            this.enemies[i].cooldownLength = 40 + this.absolute(this.random.nextInt() % 20);
                        }
                    }
                    if (this.enemies != null && this.enemies[0].kind > 1 && this.enemies[0].kind < 7
                            && this.listener.isImageNull(this.enemies[0].spriteSlot)) {
                        this.scriptCommands = new int[]{-4, this.enemies[0].spriteSlot};
                        this.scriptNext = 8;
                        this.scheduleScreen(12, 2);
                    }
                }
            }
            // Once the enemy in slot 0 is down, no more minor respawns happen.
            if (this.enemies[0].hp <= 0) {
                this.kind11Respawns = 0;
                this.kind10Respawns = 0;
            }
        } else if (this.stageIndex == 3 && this.roomIndex == 4 || this.stageIndex == 0 && this.roomIndex == 5) {
            this.bossIndex = 0;
            if (this.enemies[this.bossIndex].hp <= 0 && !this.stageComplete && this.stageFinish == 0) {
                for (int i = 0; i < this.enemies.length; i++) {
                    this.enemies[i].hp = -1;
                }
                this.roomsToFight[this.roomIndex] = false;
                this.showDoors = true;
                this.stageComplete = true;
                this.freezeTimer = 0;
                this.freezeLength = 30;
            }
        } else if (this.state == 8 && this.roomsToFight[this.roomIndex]) {
            // Any other room is won when roomClearCheck passes; winning the boss room also ends
            // the stage.
            if (this.roomClearCheck(this.stageIndex, this.roomIndex)) {
                this.roomsToFight[this.roomIndex] = false;
                this.showDoors = true;
                this.kind11Respawns = 0;
                this.kind10Respawns = 0;
                if (this.bossRoom == this.roomIndex) {
                    this.stageComplete = true;
                    this.freezeTimer = 0;
                    this.freezeLength = 30;
                }
            }
        }
    }

    protected long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Absolute difference of a and b.
     */
    public int difference(int a, int b) {
        return a >= b ? a - b : b - a;
    }

    private void initScreenSize() {
        this.originX = 0;
        this.screenWidth = 128;
        this.screenHeight = 116;
        this.centerX = this.screenWidth >> 1;
        this.centerY = this.screenHeight >> 1;
    }

    /**
     * Loads /data/<track>.mid into a new MIDI player, closing the old one first, and sets the
     * volume level. Track -1 stops music, and nothing loads while sound is off. Failures are
     * printed and can leave musicPlayer null.
     */
    void loadMusic(int track) {
        if (track == -1) {
            this.stopMusic();
            return;
        }
        if (!this.soundOn) {
            return;
        }
        try {
            InputStream midi = this.getClass().getResourceAsStream("/data/" + track + ".mid");
            if (this.musicPlayer != null) {
                this.musicPlayer.close();
                this.musicPlayer = null;
                this.listener.collectGarbage();
            }
            this.musicPlayer = Manager.createPlayer(midi, "audio/midi");
            this.musicPlayer.realize();
            this.volumeControl = (VolumeControl) this.musicPlayer.getControl("VolumeControl");
            this.volumeControl.setLevel(this.volume * 40);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the loaded track looping forever (loop count -1).
     */
    public void playMusic() {
        try {
            if (this.soundOn) {
                this.musicPlayer.setLoopCount(-1);
                this.musicPlayer.start();
            }
        } catch (Exception e) {}
    }

    /**
     * Clears currentTrack as well, so tick loads the screen's track again when it returns.
     */
    public void stopMusic() {
        if (this.musicPlayer != null) {
            this.musicPlayer.close();
            this.musicPlayer = null;
            this.currentTrack = -1;
            this.listener.collectGarbage();
        }
    }

    /**
     * Only a playing track, in state Player.STARTED, is stopped.
     */
    public void pauseMusic() {
        try {
            if (this.musicPlayer != null && this.musicPlayer.getState() == Player.STARTED) {
                this.musicPlayer.stop();
            }
        } catch (Exception e) {}
    }

    /**
     * Player.PREFETCHED is the state a stopped player returns to, so only a paused track
     * restarts.
     */
    void resumeMusic() {
        try {
            if (this.musicPlayer != null && this.soundOn && this.musicPlayer.getState() == Player.PREFETCHED) {
                this.musicPlayer.setLoopCount(-1);
                this.musicPlayer.start();
            }
        } catch (Exception e) {}
    }

    /**
     * Reads the whole 2.data file and cuts out one map page: story stages use pages 0 to 6 (set
     * 0), and survival sides use 7 and 8 (set 1). Page 4 starts at 4124 + 4632 + 6512 + 3402 =
     * 18670 and is 7348 bytes long.
     */
    void loadStageData(int map, int set) {
        byte[] fileBytes = new byte[this.dataFileSizes[2]];
        int pageSize = 0;
        int offset = 0;
        int page = map + set * 7;
        int index = 0;
        try {
            this.dataStream = this.getClass().getResourceAsStream(this.dataFiles[2]);
            new DataInputStream(this.dataStream).readFully(fileBytes);
            this.dataStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        for (; index < this.pageSizes.length; index++) {
            if (page == index) {
                pageSize = this.pageSizes[page];
                break;
            }
            offset += this.pageSizes[index];
        }
        byte[] pageBytes = new byte[pageSize];
        System.arraycopy(fileBytes, offset, pageBytes, 0, pageSize);
        // The page starts with its width and height in cells, so a width byte of 40 gives a 640 px
        // map.
        this.mapWidth = pageBytes[0] * this.cellWidth;
        this.mapHeight = pageBytes[1] * this.cellHeight;
        this.mapLayers = new byte[2][][];
        this.tileProperties = new byte[2][][];
        int pos = 2;
        int layer = 0;
        do {
            for (int i = 0; i < this.layerHeaders[layer].length; i++) {
                this.layerHeaders[layer][i] = pageBytes[pos++];
            }
            this.mapLayers[layer] = new byte[this.layerHeaders[layer][3]][this.layerHeaders[layer][2]];
            this.tileProperties[layer] = new byte[this.layerHeaders[layer][6]][4];
            // Tile properties are stored column by column: property 0 of every tile first, then
            // property 1, and so on. The map bytes follow row by row.
            for (int col = 0; col < this.tileProperties[layer][0].length; col++) {
                for (int row = 0; row < this.tileProperties[layer].length; row++) {
                    this.tileProperties[layer][row][col] = pageBytes[pos++];
                }
            }
            for (int row = 0; row < this.mapLayers[layer].length; row++) {
                for (int col = 0; col < this.mapLayers[layer][row].length; col++) {
                    this.mapLayers[layer][row][col] = pageBytes[pos++];
                }
            }
            layer++;
        } while (pos != pageBytes.length);
    }

    /**
     * Turns layer 1 of the loaded map into decoration draw items, using the layout of the story
     * stage or the survival side. Items sit at the bottom of their tile, or two tiles down for
     * frames 7 and 8, and take their size from GameData.imageBoxes[5].
     */
    void buildDecorations(int index, boolean story) {
        byte layoutIndex = story ? this.stageThemes[index] : this.survivalThemes[index];
        this.currentLayout = this.spriteLayouts[layoutIndex];
        byte tileWidth = this.layerHeaders[1][4];
        byte tileHeight = this.layerHeaders[1][5];
        int baseX = this.layerHeaders[1][0] * tileWidth;
        int baseY = this.layerHeaders[1][1] * tileHeight;
        for (int row = 0; row < this.mapLayers[1].length; row++) {
            for (int col = 0; col < this.mapLayers[1][row].length; col++) {
                int entry = this.findLayoutEntry(this.mapLayers[1][row][col]);
                if (entry != -1) {
                    int itemX = baseX;
                    int anchor = 0;
                    // Anchor mode 0 centres the item in its tile: column 3 of 16 px tiles gives x
                    // = 48 + 8 = 56. Mode 1 uses tile property 3: 0 anchors at the tile's right
                    // edge, 4 at its left edge.
                    if (this.currentLayout[entry][4] == 0) {
                        itemX += col * tileWidth + tileWidth / 2;
                        anchor = 1;
                    } else if (this.currentLayout[entry][4] == 1) {
                        if (this.tileProperties[1][this.mapLayers[1][row][col]][3] == 0) {
                            itemX += (col + 1) * tileWidth;
                            anchor = 2;
                        } else if (this.tileProperties[1][this.mapLayers[1][row][col]][3] == 4) {
                            itemX += col * tileWidth;
                            anchor = 0;
                        }
                    }
                    int offsetY = this.currentLayout[entry][3] != 7 && this.currentLayout[entry][3] != 8 ? tileHeight : 2 * tileHeight;
                    this.addDrawItem(this.currentLayout[entry][2], this.currentLayout[entry][3], itemX,
                            baseY + row * tileHeight + offsetY, anchor, GameData.imageBoxes[5][this.currentLayout[entry][3]][2],
                            GameData.imageBoxes[5][this.currentLayout[entry][3]][3]);
                }
            }
        }
    }

    /**
     * Returns the first layout entry whose two property bytes match the tile's properties 1 and 2,
     * or -1 for an empty tile or no match.
     */
    private int findLayoutEntry(int tile) {
        if (tile == -1) {
            return -1;
        }
        for (int i = 0; i < this.currentLayout.length; i++) {
            if (this.tileProperties[1][tile][1] == this.currentLayout[i][0] && this.tileProperties[1][tile][2] == this.currentLayout[i][1]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes 300 empty slots; buildDecorations needs these, since addDrawItem does nothing while the pool
     * is null.
     */
    private void clearDrawItems() {
        this.drawItems = null;
        this.drawItems = new int[300][7];
        for (int i = 0; i < this.drawItems.length; i++) {
            this.drawItems[i][0] = -1;
        }
    }

    /**
     * Stores an item in the first free slot. When every slot is taken, slot 0 is overwritten.
     */
    private void addDrawItem(int image, int frame, int x, int y, int anchor, int width, int height) {
        if (this.drawItems == null) {
            return;
        }
        int slot = 0;
        for (int i = 0; i < this.drawItems.length; i++) {
            if (this.drawItems[i][0] == -1) {
                slot = i;
                break;
            }
        }
        this.drawItems[slot] = new int[]{image, frame, x, y, anchor, width, height};
    }

    private int absolute(int i) {
        if (i < 0) {
            i *= -1;
        }
        return i;
    }

    /**
     * Reads the whole 1.data file, or returns null when it cannot be read.
     */
    private byte[] loadLevelBytes() {
        byte[] bytes = new byte[this.dataFileSizes[1]];
        try {
            this.dataStream = this.getClass().getResourceAsStream(this.dataFiles[1]);
            new DataInputStream(this.dataStream).readFully(bytes);
            this.dataStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            bytes = null;
        }
        return bytes;
    }

    /**
     * Cuts chunk index out of 1.data and reads it as an int header, a negated box count and four
     * shorts per box. A 78-byte chunk holds 4 + 2 + 9 * 8 bytes, so 9 boxes.
     */
    private short[][] parseLevelBoxes(int index, byte[] bytes) {
        int size = 0;
        int offset = 0;
        for (int i = 0; i < this.levelSizes.length; i++) {
            if (index == i) {
                size = this.levelSizes[i];
                break;
            }
            offset += this.levelSizes[i];
        }
        byte[] chunk = new byte[size];
        System.arraycopy(bytes, offset, chunk, 0, size);
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(chunk));
            stream.readInt();
            short[][] boxes = new short[-stream.readShort()][4];
            for (int i = 0; i < boxes.length; i++) {
                for (int j = 0; j < boxes[i].length; j++) {
                    boxes[i][j] = stream.readShort();
                }
            }
            return boxes;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the whole 0.data file, or returns null when it cannot be read.
     */
    private byte[] loadSpriteBytes() {
        byte[] bytes = new byte[this.dataFileSizes[0]];
        try {
            this.dataStream = this.getClass().getResourceAsStream(this.dataFiles[0]);
            new DataInputStream(this.dataStream).readFully(bytes);
            this.dataStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            bytes = null;
        }
        return bytes;
    }

    /**
     * Cuts chunk index out of 0.data and reads, after an int header, five lists, each starting
     * with a negated count: frame rows of six shorts, hit boxes, body boxes, per-frame part lists
     * of four shorts and per-frame offset lists of two shorts. An IOException stops the parse
     * silently, leaving the remaining lists unset.
     */
    private void parseSpriteData(int index, byte[] bytes) {
        int size = 0;
        int offset = 0;
        for (int i = 0; i < this.spriteSizes.length; i++) {
            if (index == i) {
                size = this.spriteSizes[i];
                break;
            }
            offset += this.spriteSizes[i];
        }
        byte[] chunk = new byte[size];
        System.arraycopy(bytes, offset, chunk, 0, size);
        byte slot = GameData.spriteSets[index];
        DataInputStream stream;
        try {
            stream = new DataInputStream(new ByteArrayInputStream(chunk));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        this.spriteFrames[slot] = null;
        try {
            stream.readInt();
            this.spriteFrames[slot] = new short[-stream.readShort()][6];
            for (int i = 0; i < this.spriteFrames[slot].length; i++) {
                for (int j = 0; j < this.spriteFrames[slot][i].length; j++) {
                    this.spriteFrames[slot][i][j] = stream.readShort();
                }
            }
            this.hitFrames[index] = new short[-stream.readShort()][4];
            for (int i = 0; i < this.hitFrames[index].length; i++) {
                for (int j = 0; j < this.hitFrames[index][i].length; j++) {
                    this.hitFrames[index][i][j] = stream.readShort();
                }
            }
            this.bodyBoxes[index] = new short[-stream.readShort()][4];
            for (int i = 0; i < this.bodyBoxes[index].length; i++) {
                for (int j = 0; j < this.bodyBoxes[index][i].length; j++) {
                    this.bodyBoxes[index][i][j] = stream.readShort();
                }
            }
            this.frameParts[index] = new short[-stream.readShort()][][];
            for (int i = 0; i < this.frameParts[index].length; i++) {
                this.frameParts[index][i] = new short[-stream.readShort()][4];
                for (int j = 0; j < this.frameParts[index][i].length; j++) {
                    for (int k = 0; k < this.frameParts[index][i][j].length; k++) {
                        this.frameParts[index][i][j][k] = stream.readShort();
                    }
                }
            }
            GameData.partOffsets[index] = new short[-stream.readShort()][][];
            for (int i = 0; i < GameData.partOffsets[index].length; i++) {
                GameData.partOffsets[index][i] = new short[-stream.readShort()][2];
                for (int j = 0; j < GameData.partOffsets[index][i].length; j++) {
                    for (int k = 0; k < GameData.partOffsets[index][i][j].length; k++) {
                        GameData.partOffsets[index][i][j][k] = stream.readShort();
                    }
                }
            }
        } catch (IOException e) {}
    }

    /**
     * True when the attacker's hit box overlaps the target's body across and the target's feet lie
     * within the hit box's vertical span; an empty box on either side never overlaps. Both facing
     * branches test the same overlap.
     */
    private boolean actorsOverlap(Actor attacker, Actor target) {
        return attacker.hitLeft != attacker.hitRight && target.bodyLeft != target.bodyRight
                && (attacker.facing != 0 || attacker.hitRight >= target.bodyLeft && attacker.hitLeft <= target.bodyRight)
                && (attacker.facing != 1 || attacker.hitLeft <= target.bodyRight && attacker.hitRight >= target.bodyLeft)
                && target.posY >= attacker.hitTop && target.posY <= attacker.hitBottom && attacker.hitTop != attacker.hitBottom;
    }

    /**
     * Sets the room's camera and walk bounds from a zones row ([0] to [3] clip left, top, right,
     * bottom; [5] to [8] walk area) and sorts the decorations against them. With refresh off,
     * items already in view stay and others are added; with refresh on, all are sorted again.
     */
    private void loadRoomBounds(int stage, int room, boolean refresh, short[][][] zones) {
        this.visibleItems = null;
        this.roomIndex = room;
        this.clipLeft = zones[stage][room][0];
        this.clipTop = zones[stage][room][1];
        this.clipRight = zones[stage][room][2];
        this.clipBottom = zones[stage][room][3];
        this.minX = zones[stage][room][5];
        this.minY = zones[stage][room][6];
        this.maxX = zones[stage][room][7];
        this.maxY = zones[stage][room][8];
        int count = 0;
        for (int i = 0; i < this.drawItems.length; i++) {
            // An item is in view when it reaches past the clip top and left, starts at or before
            // the clip right and within 100 px below the clip bottom.
            if (!refresh && this.drawItems[i][0] > 0) {
                count++;
            } else if (this.drawItems[i][3] + this.drawItems[i][6] > this.clipTop && this.drawItems[i][3] <= this.clipBottom + 100
                    && this.drawItems[i][2] + this.drawItems[i][5] > this.clipLeft && this.drawItems[i][2] <= this.clipRight) {
                if (this.drawItems[i][3] >= this.maxY) {
                    this.drawItems[i][0] = 3;
                } else {
                    this.drawItems[i][0] = 1;
                }
                count++;
            } else {
                this.drawItems[i][0] = -1;
            }
        }
        // visibleItems stays null when no item, or every slot, is in view.
        if (count > 0 && count < this.drawItems.length) {
            this.visibleItems = new int[count][7];
            int slot = 0;
            for (int i = 0; i < this.drawItems.length; i++) {
                if (this.drawItems[i][0] > 0) {
                    this.visibleItems[slot++] = this.drawItems[i];
                }
            }
        }
    }

    /**
     * Returns the target room of the door the player is standing at, or -1. Doors work only while
     * the room is open, outside combo mode and never in survival.
     */
    private int findExitRoom(int stage, int room) {
        if (this.roomOpen && !this.comboMode) {
            if (this.state == 9) {
                return -1;
            }
            int x = this.player.posX;
            int y = this.player.posY;
            this.doorIndex = -1;
            for (int i = 0; i < this.doorZones[stage][this.roomIndex].length; i++) {
                if (this.checkDoorZone(stage, room, i, x, y)) {
                    return this.doorZones[stage][this.roomIndex][i][7];
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * The player must stand within 10 px of the door's outer edge: left (side 0), top (1), right
     * (2) or bottom (3). Using a door records the continue point 11 px inside the door, moves the
     * player 64 px through it and sets a slide step in the opposite direction. A left door at x
     * 156 is taken from x 166 or less.
     */
    private boolean checkDoorZone(int stage, int room, int door, int x, int y) {
        boolean result = false;
        if (this.inRect(this.doorZones[stage][this.roomIndex][door][3], this.doorZones[stage][this.roomIndex][door][4],
                this.doorZones[stage][this.roomIndex][door][5], this.doorZones[stage][this.roomIndex][door][6], x, y)) {
            this.doorIndex = 1 + this.doorZones[stage][this.roomIndex][door][2];
            switch (this.doorIndex) {
                case 1:
                    if (x <= this.doorZones[stage][this.roomIndex][door][3] + 10) {
                        result = true;
                        this.continueRoom = this.roomIndex;
                        this.continueX = this.doorZones[stage][this.roomIndex][door][3] + 11;
                        this.continueY = y;
                        this.transitStepX = this.transitDistance / this.transitSteps;
                        this.transitStepY = 0;
                        this.player.posX -= this.transitDistance;
                    }
                    break;
                case 2:
                    if (y <= this.doorZones[stage][this.roomIndex][door][4] + 10) {
                        result = true;
                        this.continueRoom = this.roomIndex;
                        this.continueX = x;
                        this.continueY = this.doorZones[stage][this.roomIndex][door][4] + 11;
                        this.transitStepX = 0;
                        this.transitStepY = this.transitDistance / this.transitSteps;
                        this.player.posY -= this.transitDistance;
                    }
                    break;
                case 3:
                    if (x >= this.doorZones[stage][this.roomIndex][door][5] - 10) {
                        result = true;
                        this.continueRoom = this.roomIndex;
                        this.continueX = this.doorZones[stage][this.roomIndex][door][5] - 11;
                        this.continueY = y;
                        this.transitStepX = -this.transitDistance / this.transitSteps;
                        this.transitStepY = 0;
                        this.player.posX += this.transitDistance;
                    }
                    break;
                // A bottom door moves the player 80 px and slides with a step of -64 / 16 - 1 =
                // -5; 5 * 16 = 80, so the slide starts exactly at the old spot.
                case 4:
                    if (y >= this.doorZones[stage][this.roomIndex][door][6] - 10) {
                        result = true;
                        this.continueRoom = this.roomIndex;
                        this.continueX = x;
                        this.continueY = this.doorZones[stage][this.roomIndex][door][6] - 11;
                        this.transitStepX = 0;
                        this.transitStepY = -this.transitDistance / this.transitSteps - 1;
                        this.player.posY += this.transitDistance + 16;
                    }
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Bounds are inclusive on all four sides.
     */
    private boolean inRect(int left, int top, int right, int bottom, int x, int y) {
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    /**
     * Linear search; a null list never matches.
     */
    public boolean inList(int value, int[] list) {
        if (list == null) {
            return false;
        }
        for (int i = 0; i < list.length; i++) {
            if (value == list[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the actor to standing on frame 0, so a room slide starts from a clean animation.
     */
    private void resetActor(Actor act) {
        if (act == null) {
            return;
        }
        act.action = 0;
        act.nextAction = 0;
        act.frame = 0;
    }

    /**
     * Fills the first free projectile row, or row 0 when all 20 are in use, and returns its index.
     * Half sizes come from spriteFrames: type 5 from slot 2 frame 0, type 6 from slot 3 frame 3
     * and type 8 from slot 6 frame 6 at a quarter width. Each shot lives 99 frames.
     */
    private byte spawnProjectile(int type, int x, int y, int depth, int speed, int extra, int direction, int owner, int power) {
        if (this.projectiles == null) {
            this.projectiles = new int[20][14];
        }
        byte slot = 0;
        for (int i = 0; i < this.projectiles.length; i++) {
            if (this.projectiles[i][0] == 0) {
                slot = (byte) i;
                break;
            }
        }
        this.projectiles[slot] = null;
        switch (type) {
            case 5:
                this.projectiles[slot] = this.makeProjectile(type, 2, 0, x, y, depth, speed, extra, direction,
                        this.spriteFrames[2][0][3] / 2, this.spriteFrames[2][0][4] / 2, power, 99, owner);
                break;
            case 6:
                this.projectiles[slot] = this.makeProjectile(type, 3, 3, x, y, depth, speed, extra, direction,
                        this.spriteFrames[3][3][3] / 2, this.spriteFrames[3][3][4] / 2, power, 99, owner);
                break;
            case 8:
                this.projectiles[slot] = this.makeProjectile(type, 6, 6, x, y, depth, speed, extra, direction,
                        this.spriteFrames[6][6][3] / 4, this.spriteFrames[6][6][4] / 2, power, 99, owner);
                break;
            default:
                break;
        }
        return slot;
    }

    // {type, image, frame, x, y, depth, speed, extra, direction, halfWidth, halfHeight, power, life, owner}
    private int[] makeProjectile(int type, int image, int frame, int x, int y, int depth, int speed, int extra,
            int direction, int halfWidth, int halfHeight, int power, int life, int owner) {
        return new int[]{type, image, frame, x, y, depth, speed, extra, direction, halfWidth, halfHeight, power, life, owner};
    }

    /**
     * Moves each live shot by speed per frame, toward larger x for facing 0. It is freed once it
     * is 60 px past the clip limits or its life is below 0, which with life 99 is after about 100
     * moves.
     */
    private void updateProjectiles() {
        if (this.projectiles == null) {
            return;
        }
        for (int i = 0; i < this.projectiles.length; i++) {
            if (this.projectiles[i][0] != 0) {
                if (this.projectiles[i][3] < this.clipLeft - 60 || this.projectiles[i][3] > this.clipRight + 60
                        || this.projectiles[i][12] < 0) {
                    this.removeProjectile(i);
                }
                this.projectiles[i][3] = this.projectiles[i][3] - this.directionSigns[this.projectiles[i][8]] * this.projectiles[i][6];
                this.projectiles[i][12]--;
            }
        }
    }

    /**
     * Also clears the owning enemy's projectileSlot; owner -1 or an index outside the current
     * enemies is ignored.
     */
    private void removeProjectile(int index) {
        this.projectiles[index][0] = 0;
        int owner = this.projectiles[index][13];
        if (this.enemies != null && owner < this.enemies.length && owner >= 0 && this.enemies[owner] != null) {
            this.enemies[owner].projectileSlot = -1;
        }
    }

    /**
     * Fills the first free pickup row and returns its index.
     */
    private int addPickup(int type, int x, int y, int content, int timer) {
        if (this.pickups == null) {
            this.pickups = new int[20][7];
        }
        int slot = -1;
        for (int i = 0; i < this.pickups.length; i++) {
            if (this.pickups[i][0] == 0) {
                slot = i;
                break;
            }
        }
        this.setPickup(slot, type, x, y, content, timer);
        return slot;
    }

    /**
     * Replaces the row with a fresh array {type, x, y, 8, 8, content, timer}, so entry 5 holds
     * content and entry 6 holds timer.
     */
    private void setPickup(int slot, int type, int x, int y, int content, int timer) {
        int[] effect = {type, x, y, 8, 8, content, timer};
        this.pickups[slot] = null;
        this.pickups[slot] = effect;
    }

    /**
     * Runs the pickups against the player. A type 1 box hit by an attack becomes type 6 with timer
     * 2; when the timer drops below 0 it becomes type 9, which releases its content 3 px higher,
     * and type 9 is removed the same way. Walking over type 2 heals 500, types 3 and 4 heal fully
     * and type 5 fills the gauge.
     */
    private void updatePickups() {
        if (this.pickups == null || this.player.hp <= 0) {
            return;
        }
        for (int i = 0; i < this.pickups.length; i++) {
            if (this.pickups[i][0] != 0) {
                int offsetY = this.pickups[i][2] - this.player.posY;
                int left = this.pickups[i][1] - this.pickups[i][3];
                int right = this.pickups[i][1] + this.pickups[i][3];
                int bodyLeft = this.player.bodyLeft;
                int bodyRight = this.player.bodyRight;
                int hitLeft = this.player.hitLeft;
                int hitRight = this.player.hitRight;
                // Breaking uses the attack's hit box, with the item 8 px above to 10 px below the
                // feet; picking up uses the body, from 5 px above to 8 px below.
                if (this.pickups[i][0] == 1 && offsetY >= -8 && offsetY <= 10 && hitLeft <= right && hitRight >= left
                        && hitLeft != hitRight) {
                    this.pickups[i][0] = 6;
                    this.pickups[i][6] = 2;
                } else {
                    if (this.pickups[i][0] == 6 || this.pickups[i][0] == 9) {
                        this.pickups[i][6]--;
                        if (this.pickups[i][6] < 0) {
                            if (this.pickups[i][0] == 6) {
                                this.pickups[i][0] = 9;
                                this.pickups[i][6] = 2;
                                this.addPickup(this.pickups[i][5], this.pickups[i][1], this.pickups[i][2] - 3, -1, 0);
                                continue;
                            }
                            this.pickups[i][0] = 0;
                        }
                    }
                    if (bodyLeft <= right && bodyRight >= left && offsetY >= -5 && offsetY <= 8) {
                        switch (this.pickups[i][0]) {
                            case 2:
                                this.player.hp += 500;
                                this.player.hp = this.player.hp > this.player.maxHp ? this.player.maxHp : this.player.hp;
                                this.pickups[i][0] = 0;
                                this.pickupFlash = true;
                                this.pickupFlashTimer = 0;
                                this.pickupFlashKind = 0;
                                this.pickupFlashX = this.player.posX;
                                this.pickupFlashY = this.player.posY + this.cellHeight * 2;
                                break;
                            case 3:
                            case 4:
                                this.player.hp += 9999;
                                this.player.hp = this.player.hp > this.player.maxHp ? this.player.maxHp : this.player.hp;
                                this.pickups[i][0] = 0;
                                this.pickupFlash = true;
                                this.pickupFlashTimer = 0;
                                this.pickupFlashKind = 2;
                                this.pickupFlashX = this.player.posX;
                                this.pickupFlashY = this.player.posY + this.cellHeight * 2;
                                break;
                            case 5:
                                this.rage = this.fullBar;
                                this.pickups[i][0] = 0;
                                this.pickupFlash = true;
                                this.pickupFlashTimer = 0;
                                this.pickupFlashKind = 3;
                                this.pickupFlashX = this.player.posX;
                                this.pickupFlashY = this.player.posY + this.cellHeight * 2;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Rolls a new value for a saveData stat and keeps it only if higher. Stats above 12 roll 12 to
     * 20; otherwise the roll is from stage + 1 to 2 * stage + 1, so stage 2 rolls 3 to 5. Success
     * shows successMessage with roll + 1000 * roll * multiplier (4 with multiplier 2 gives 8004)
     * and re-applies stats; otherwise failMessage shows the roll.
     */
    public void grantReward(int statIndex, int successMessage, int failMessage, int multiplier) {
        int roll;
        if (this.saveData[this.player.kind][statIndex] > 12) {
            roll = 12 + this.absolute(this.random.nextInt()) % 9;
        } else {
            roll = this.stageIndex + 1 + this.absolute(this.random.nextInt()) % (this.stageIndex + 1);
        }
        if (roll > this.saveData[this.player.kind][statIndex]) {
            this.saveData[this.player.kind][statIndex] = roll;
            this.messageId = successMessage;
            this.messageValue = roll + 1000 * roll * multiplier;
            this.applyLevelStats(this.player.kind);
        } else {
            this.messageId = failMessage;
            this.messageValue = roll;
        }
    }

    /**
     * Counts exactly the pickups buildDrawList will draw, so drawList has no empty slots.
     */
    private int countPickups() {
        int count = 0;
        if (this.pickups != null) {
            for (int i = 0; i < this.pickups.length; i++) {
                if (this.pickups[i][0] != 0 && this.pickups[i][6] % 2 == 0) {
                    count++;
                }
            }
        }
        return count;
    }

    // kind 0/1: switch state/sub state after the fade, kind 2/3: switch at once
    private void scheduleScreen(int screen, int kind) {
        // Requests during a running fade are ignored, so the first change wins.
        if (this.screenFade > 0) {
            return;
        }
        this.transitionKind = kind;
        this.messageId = -1;
        this.pendingKey = -1;
        if (kind == 0) {
            this.pendingScreen = screen;
        } else if (kind == 1) {
            this.pendingMenuPage = screen;
        } else {
            if (kind == 2) {
                this.state = screen;
            } else if (kind == 3) {
                this.menuPage = screen;
            }
            // Immediate switches restart both counters.
            this.ticks[0] = 0;
            this.ticks[1] = 0;
            return;
        }
        this.screenFade = 3;
    }

    /**
     * Completes a faded screen change when screenFade reads 2: applies the stored screen or menu
     * page, moves the fade to 1 and restarts the counters.
     */
    private void applyPendingScreen() {
        if (this.transitionKind >= 2) {
            return;
        }
        if (this.screenFade == 2) {
            if (this.transitionKind == 0 && this.pendingScreen != this.state) {
                this.state = this.pendingScreen;
            }
            if (this.transitionKind == 1 && this.pendingMenuPage != this.menuPage) {
                this.menuPage = this.pendingMenuPage;
            }
            this.screenFade = 1;
            this.ticks[0] = 0;
            this.ticks[1] = 0;
        }
    }

    /**
     * Builds the next survival wave on the chosen side, or ends the run on screen 13 once
     * waveLimit is reached. Wave w has one kind 7 enemy, 7 + w / 2 of kind 11 and 1 + (w + 1) / 2
     * of kind 10, all walking in after 30 frames. Wave 1 has 1 + 7 + 2 = 10 enemies; its kind 7
     * has 1000 hp and 125 attack.
     */
    public void spawnWave() {
        if (this.waveNumber >= this.waveLimit) {
            this.scheduleScreen(13, 0);
            return;
        }
        this.waveNumber++;
        this.kind7Count = 1;
        this.kind10Count = 1 + (this.waveNumber + 1) / 2;
        this.kind11Count = 7 + this.waveNumber / 2;
        this.enemies = null;
        this.enemies = new Actor[this.kind7Count + this.kind10Count + this.kind11Count];
        int index = 0;
        this.enemies[index] = new Actor();
        short[][] zones = this.spawnZones[this.spawnSide];
        int zone = this.absolute(this.random.nextInt()) % zones.length;
        this.enemies[index].setup(7, 0, -1, zones[zone][0] + this.absolute(this.random.nextInt()) % zones[zone][2],
                zones[zone][1] + this.absolute(this.random.nextInt()) % zones[zone][3]);
        this.enemies[index].hp = this.enemies[index].maxHp = 700 + this.waveNumber * 300;
        this.enemies[index].attack = 100 + this.waveNumber * 25;
        this.enemies[index].reward = 50;
        this.enemies[index].variant = (short) ((this.waveNumber + 5) % 5);
        this.enemies[index].nameId = 49;
        this.enemies[index].entryAction = 1;
        this.enemies[index].entryDirection = this.enemies[index].posX - this.player.posX > 0 ? (byte) 1 : (byte) 0;
        this.enemies[index].aiTimer = 30;
        index++;
        int kind11Spawned = 0;
        while (kind11Spawned < this.kind11Count) {
            this.enemies[index] = new Actor();
            zone = this.absolute(this.random.nextInt()) % zones.length;
            this.enemies[index].setup(11, 0, -1, zones[zone][0] + this.absolute(this.random.nextInt()) % zones[zone][2],
                    zones[zone][1] + this.absolute(this.random.nextInt()) % zones[zone][3]);
            this.enemies[index].hp = this.enemies[index].maxHp = 300 + this.waveNumber * 120;
            this.enemies[index].attack = 30 + this.waveNumber * 10;
            this.enemies[index].reward = 10;
            this.enemies[index].nameId = 48;
            this.enemies[index].entryAction = 1;
            this.enemies[index].entryDirection = this.enemies[index].posX - this.player.posX > 0 ? (byte) 1 : (byte) 0;
            this.enemies[index].aiTimer = 30;
            kind11Spawned++;
            index++;
        }
        int kind10Spawned = 0;
        while (kind10Spawned < this.kind10Count) {
            this.enemies[index] = new Actor();
            zone = this.absolute(this.random.nextInt()) % zones.length;
            this.enemies[index].setup(10, 0, -1, zones[zone][0] + this.absolute(this.random.nextInt()) % zones[zone][2],
                    zones[zone][1] + this.absolute(this.random.nextInt()) % zones[zone][3]);
            this.enemies[index].hp = this.enemies[index].maxHp = 200 + this.waveNumber * 100;
            this.enemies[index].attack = 10 + this.waveNumber * 7;
            this.enemies[index].reward = 10;
            this.enemies[index].nameId = 47;
            this.enemies[index].entryAction = 1;
            this.enemies[index].entryDirection = this.enemies[index].posX - this.player.posX > 0 ? (byte) 1 : (byte) 0;
            this.enemies[index].aiTimer = 30;
            kind10Spawned++;
            index++;
        }
    }

    /**
     * An enemy is active while it is visible and its deathTimer is above 0; with no enemies the
     * room is open.
     */
    public boolean noActiveEnemies() {
        if (this.enemies == null) {
            return true;
        }
        for (int i = 0; i < this.enemies.length; i++) {
            if (this.enemies[i].deathTimer > 0 && this.enemies[i].visible) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads record 1: the 12 high-score ints, then both saveData rows of 21 ints, 216 bytes in
     * all. Any failure, such as a shorter record, is ignored and keeps the values already in
     * memory.
     */
    private void loadSaveData() {
        try {
            this.recordStore = RecordStore.openRecordStore("save", true);
            byte[] buffer = new byte[this.recordStore.getRecordSize(1)];
            byte[] record = this.recordStore.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream dataIn = new DataInputStream(byteStream);
            for (int i = 0; i < this.highScores.length; i++) {
                this.highScores[i] = dataIn.readInt();
            }
            for (int i = 0; i < this.saveData.length; i++) {
                for (int j = 0; j < this.saveData[i].length; j++) {
                    this.saveData[i][j] = dataIn.readInt();
                }
            }
            dataIn.close();
            byteStream.close();
        } catch (Exception e) {
        } finally {
            try {
                this.recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Adds a 1-byte record first, so record id 1 exists before saveDataWrite replaces it with
     * setRecord.
     */
    private void createSaveIfMissing() {
        try {
            this.recordStore = RecordStore.openRecordStore("save", true);
            if (this.recordStore.getNumRecords() <= 0) {
                byte[] placeholder = new byte[1];
                placeholder[0] = 0;
                this.recordStore.addRecord(placeholder, 0, placeholder.length);
                this.saveDataWrite();
            }
        } catch (Exception e) {
        } finally {
            try {
                this.recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes the same layout as loadSaveData into record 1; failures are ignored.
     */
    private void saveDataWrite() {
        try {
            this.recordStore = RecordStore.openRecordStore("save", true);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteStream);
            for (int i = 0; i < this.highScores.length; i++) {
                dataOut.writeInt(this.highScores[i]);
            }
            for (int i = 0; i < this.saveData.length; i++) {
                for (int j = 0; j < this.saveData[i].length; j++) {
                    dataOut.writeInt(this.saveData[i][j]);
                }
            }
            byte[] record = byteStream.toByteArray();
            this.recordStore.setRecord(1, record, 0, record.length);
            dataOut.close();
            byteStream.close();
        } catch (Exception e) {
        } finally {
            try {
                this.recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Loads a player kind's points and its level's stats into the player. Level 1 gives row 0:
     * 1000 hp, 200 attack, 0 crit chance. The player must exist.
     */
    public void applyLevelStats(int kind) {
        this.maxHealth = this.saveData[kind][0];
        this.score = this.saveData[kind][1];
        this.attackPower = this.levelTable[this.saveData[kind][2] - 1][1];
        this.critChance = this.levelTable[this.saveData[kind][2] - 1][2];
        this.maxHealth = this.levelTable[this.saveData[kind][2] - 1][0];
        this.player.maxHp = this.maxHealth;
        this.player.attack = this.attackPower;
        this.player.critChance = this.critChance;
    }

    public void saveScore(int kind) {
        this.saveData[kind][1] = this.score;
    }

    /**
     * The room is won when every listed enemy below a kind limit has no hp. The limit is 10, so
     * kinds 10 and 11 need not die; 7 in the boss room, so only the bosses count; and 12 when the
     * room has only those minor kinds. With kinds {2, 10, 10} in the boss room, only the kind 2
     * must fall.
     */
    public boolean roomClearCheck(int stage, int room) {
        if (this.enemies == null) {
            return false;
        }
        short enemyCount = GameData.roomEnemies[stage][room][0];
        boolean cleared = true;
        int limit = 10;
        if (room == this.bossRoom) {
            limit = 7;
        }
        if (this.allMinor) {
            limit = 12;
        }
        for (int i = 0; i < enemyCount; i++) {
            if (this.enemies[i].kind < limit && this.enemies[i].hp > 0) {
                return false;
            }
        }
        return cleared;
    }

    /**
     * True when every enemy below the kind limit has finished dying (deathTimer 0 or less); false
     * when there are no enemies at all.
     */
    public boolean allEnemiesBelow(int limit) {
        if (this.enemies == null) {
            return false;
        }
        for (int i = 0; i < this.enemies.length; i++) {
            if (this.enemies[i].kind < limit && this.enemies[i].deathTimer > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Story (mode 0) adds three percentages: 8 of 10 majors, 30 of 60 minors and 1200 of 2000 hp
     * give 80 + 50 + 60 = 190, and the first limit above 190 is 210, index 4. Survival sets the
     * reward to majors * 50 + minors * 10, so 10 and 100 give 1500, rank 1. scoreValue keeps the
     * total.
     */
    public void computeRank(int mode) {
        int total;
        if (mode == 0) {
            total = (this.majorTotal == 0 ? 0 : this.majorKills * 100 / this.majorTotal)
                    + (this.minorTotal == 0 ? 0 : this.minorKills * 100 / this.minorTotal)
                    + this.player.hp * 100 / this.player.maxHp;
            this.rankIndex = this.rankLimits.length - 1;
            for (int i = 0; i < this.rankLimits.length; i++) {
                if (total < this.rankLimits[i]) {
                    this.rankIndex = i;
                    break;
                }
            }
        } else {
            this.player.reward = this.majorKills * 50 + this.minorKills * 10;
            total = this.player.reward;
            this.rankIndex = this.bonusLimits.length - 1;
            for (int i = 0; i < this.bonusLimits.length - 1; i++) {
                if (total <= this.bonusLimits[i]) {
                    this.rankIndex = i;
                    break;
                }
            }
        }
        this.scoreValue = total;
    }

    /**
     * Passes the pause flag to the player and to every enemy.
     */
    public void setPaused(boolean paused) {
        if (this.player != null) {
            this.player.paused = paused;
        }
        if (this.enemies != null) {
            for (int i = 0; i < this.enemies.length; i++) {
                this.enemies[i].paused = paused;
            }
        }
    }

    // three {value, score} pairs per table, best first
    public void recordScore(int topIndex, int newScore, int value) {
        int rank;
        // The new entry goes in at the first rank whose score is lower, so ties keep older entries
        // ahead. Lower ranks shift down and the third drops out: with scores 500, 300 and 100, a
        // new 300 takes rank 2 and 100 is dropped; a score at or below all three is not recorded.
        for (rank = 0; rank < 3 && this.highScores[topIndex + rank * 2 + 1] >= newScore; rank++) {}
        if (rank == 3) {
            return;
        }
        for (int i = 2; i > rank; i--) {
            this.highScores[topIndex + i * 2] = this.highScores[topIndex + (i - 1) * 2];
            this.highScores[topIndex + i * 2 + 1] = this.highScores[topIndex + (i - 1) * 2 + 1];
        }
        this.highScores[topIndex + rank * 2] = value;
        this.highScores[topIndex + rank * 2 + 1] = newScore;
    }

    /**
     * Returns the next one-time message after previous in the results chain: -1 for the kind's
     * special reward, -2 to unlock the next stage when this is the highest unlocked one (not stage
     * 6), -3 to unlock survival, -4 for the last. Each is offered only while previous is above it,
     * so the values fall strictly and none repeats.
     */
    public int nextResultMessage(int previous) {
        if (this.saveData[this.player.kind][12] >= 20 && this.stageIndex == 4 + this.player.kind
                && this.majorKills >= this.majorTotal && previous > -1 && this.saveData[this.player.kind][5] < 5) {
            return -1;
        }
        if (this.saveData[this.player.kind][11] == this.stageIndex && this.stageIndex != 6 && previous > -2) {
            return -2;
        }
        if (this.saveData[0][6] == 0 && previous > -3) {
            return -3;
        }
        return -4;
    }

    /**
     * Closing script after stage 6: reload the common images, load images 10 and 17, then screen
     * 13.
     */
    public void startClosingScript() {
        this.scriptCommands = new int[]{-3, 10, 17};
        this.scriptNext = 13;
        this.scheduleScreen(12, 2);
    }
}
