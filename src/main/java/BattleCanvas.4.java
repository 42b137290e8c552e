import game.engine.data.GameConstants;
import game.engine.data.GameState;
import game.engine.data.ResourceData;
import game.engine.data.SceneData;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends FullCanvas implements GameConstants, Runnable {

	GameState state;
	public int width;
	public int height;
	public int centerX;
	public int centerY;
	public final byte scaleFactor;
	Graphics graphics;
	Font font;
	int[] timers;
	String[] chapterNames;
	int frameIndex2;
	int frameIndex;

	Image[][] images;
	final byte bandCode;
	final byte idQuit;
	final byte idShop;

	public byte[] keyMap;
	private short[] frameCounts;
	private short[][] portraitRects;
	short[][] hitBoxes;
	private int textColor;
	private int[][] grid;
	private String[] storyTexts;
	private byte[][] layoutData;
	String[] characterNames;
	short[][][] frames;

	private int[][][] animTable;
	private byte[][] cellFlags;
	byte[] aiParams;
	String[] dialogLines;
	public String[] skillTexts;
	short[][][] altRegions;
	int[] delays;

	Image buffer;
	int cachedIndex;

	/**
	 * Columns 1..4 of each frameRects entry are x, y, width and height within the sheet. Column 0
	 * is not read here.
	 */
	void buildFrames(int index, Image image) {
		short count = this.frameCounts[index];
		this.images[index] = new Image[count];

		for (int frame = 0; frame < count; ++frame) {
			// Transform 0 cuts the region as it is. Any earlier frames of this index are replaced.
			this.images[index][frame] = Image.createImage(image,
					this.state.frameRects[index][frame][1], this.state.frameRects[index][frame][2],
					this.state.frameRects[index][frame][3], this.state.frameRects[index][frame][4],
					0);
		}
	}

	/**
	 * The key-to-set mapping must match toIndex. Keys 17 and any unlisted value fall back to set
	 * 0.
	 */
	void loadFrames(int index, Image image) {
		byte setIndex = 0;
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

		this.images[index] = new Image[count];

		for (int frame = 0; frame < count; ++frame) {
			this.images[index][frame] = Image.createImage(image,
					ResourceData.skillFrames[setIndex][frame][0],
					ResourceData.skillFrames[setIndex][frame][1],
					ResourceData.skillFrames[setIndex][frame][2],
					ResourceData.skillFrames[setIndex][frame][3],
					0);
		}
	}

	public int toIndex(int key) {
		byte setIndex = 0;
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

	public void drawPortrait(int portrait, int x, int y, int rectIndex) {
		this.graphics.setColor(0);
		// Clears a 52x40 box whose bottom centre is (x, y). Portraits 1 and 11 are drawn 2 pixels
		// higher than the others.
		this.graphics.fillRect(x - 26, y - 40, 52, 40);
		this.drawFrameTransformed(13, portrait, x,
				portrait != 1 && portrait != 11 ? y - 2 : y - 4, 0x20 | 1,
				this.portraitRects[rectIndex][0]);
		// Frame 12 is drawn once starting at x and once, with transform 2, ending at x, so the two
		// halves meet at x.
		this.drawFrame(13, 12, x, y, 0x20 | 4);
		this.drawFrameTransformed(13, 12, x, y, 0x20 | 8, 2);
	}

	public void drawFormationScreen(int chapter) {
		this.drawBackground(1);
		// slide offsets per animation step, one row for each direction
		byte[][] steps = new byte[][]{{0, 2, 4, 6, 8, 10, -1, -1}, {-1, -1, 10, 8, 6, 4, 2, 0}};
		int stepOffset = steps[this.state.slideDirection == -1 ? 0 : 1][this.state.slideStep] * this.state.slideDirection;
		int offset;
		if (this.state.slideDirection == -1) {
			// Both branches make offset non-negative (step 3 of direction -1 gives 6 * -1 * -1 =
			// 6), so the back portrait moves up-left and the front one down-right by the same
			// amount. slideStep must stay in 0..7, and the -1 entries give -1 rather than a gap.
			offset = steps[0][this.state.slideStep] * this.state.slideDirection * -1;
		} else {
			offset = steps[1][this.state.slideStep] * this.state.slideDirection;
		}

		// The first call draws the other hero behind; the second always draws portrait heroIndex
		// on top, assuming heroIndex is 0 or 1.
		this.drawPortrait(this.state.heroIndex == 1 ? 0 : 1, 55 - offset, 123 - offset, 0);
		this.drawPortrait(this.state.heroIndex == 0 ? 0 : 1, 45 + offset, 113 + offset, 0);
		// Blinks, on for 5 ticks and off for 5.
		if (this.timers[this.frameIndex2] / 5 % 2 == 0) {
			this.drawFrame(13, 33, 84, 99, 0x20 | 4);
			this.drawFrameTransformed(13, 33, 16, 99, 0x20 | 8, 2);
		}

		this.drawFrame(10, 13, 55, 169, 0x20 | 8);
		this.drawFrameTransformed(10, 13, 55, 169, 0x20 | 4, 2);
		this.graphics.setColor(this.textColor);
		this.graphics.drawString(this.state.heroIndex == 0 ? "赵  云" : "孙尚香",
				55, 163, 0x20 | 1);
		this.graphics.setClip(46, 42, 185, 198);
		// scroll counts down to 0 as scrollOffset reaches 6, so each row slides back onto its
		// hitBoxes position by its own per-step deltas (columns 2..4).
		int scroll = 6 - this.state.scrollOffset;

		for (int row = 0; row < 6; ++row) {
			int chapterIndex = this.wrapIndex(chapter, row, 11);
			int textOffsetX = 61;
			int textOffsetY = 21;
			int frame = 13;
			int x = this.hitBoxes[row][0];
			int y = this.hitBoxes[row][1];
			switch (this.state.scrollDirection) {
				case -1:
					x = this.hitBoxes[row][0]
							+ scroll * this.hitBoxes[row][4];
					y = this.hitBoxes[row][1]
							- scroll * this.hitBoxes[row][3];
					// Scrolling one way shows the previous chapter in each row, wrapping 0 to 10;
					// case 1 shows the next, wrapping 10 to 0.
					--chapterIndex;
					if (chapterIndex < 0) {
						chapterIndex += 11;
					}
					break;
				case 0:
					if (row == 3 && this.timers[this.frameIndex2] / 3 % 2 == 0) {
						frame = 14;
					}
					break;
				case 1:
					x = this.hitBoxes[row][0]
							+ scroll * this.hitBoxes[row][2];
					y = this.hitBoxes[row][1]
							+ scroll * this.hitBoxes[row][3];
					chapterIndex = (chapterIndex + 1) % 11;
					break;
				default:
					break;
			}

			// Only indices 0..7 are drawn, so 3 of the 11 wrap positions stay empty rows. Chapters
			// past heroStats[hero][11] are drawn grey.
			if (chapterIndex < 8) {
				this.drawFrame(10, frame, x + 60, y, 0x10 | 8);
				this.drawFrameTransformed(10, frame, x + 60, y, 0x10 | 4, 2);
				this.graphics.setColor(this.textColor);
				if (chapterIndex > this.state.heroStats[this.state.heroIndex][11]) {
					this.graphics.setColor(128, 128, 128);
				}

				this.graphics.drawString(this.chapterNames[chapterIndex], x + textOffsetX,
						y + textOffsetY, 0x20 | 1);
			}
		}

		this.graphics.setClip(32, 247, this.width - 64, 60);
		String story = this.storyTexts[this.layoutData[this.state.heroIndex][chapter]];
		this.drawWrappedText(this.graphics,
				story,
				32,
				293 - this.timers[this.frameIndex] % (story.length() * 3),
				this.width - 64,
				60,
				this.textColor);
		// The clip is reset because later drawing, including the ok/cancel labels, would otherwise
		// be cut to the story box.
		this.graphics.setClip(0, 0, this.width, this.height);
		this.drawOkCancel("ok", "cancel");
	}

	public void drawResultScreen(int screen) {
		this.drawBackground(2);
		this.graphics.setColor(this.textColor);
		// slide offsets per animation step, one row for each direction
		byte[][] steps = new byte[][]{{0, 2, 4, 6, 8, 10, -1, -1}, {-1, -1, 10, 8, 6, 4, 2, 0}};
		int stepOffset = steps[this.state.slideDirection == -1 ? 0 : 1][this.state.slideStep] * this.state.slideDirection;
		int offset;
		if (this.state.slideDirection == -1) {
			offset = steps[0][this.state.slideStep] * this.state.slideDirection * -1;
		} else {
			offset = steps[1][this.state.slideStep] * this.state.slideDirection;
		}

		this.drawPortrait(this.state.survivalHero == 1 ? 0 : 1, 55 - offset, 103 - offset, 0);
		this.drawPortrait(this.state.survivalHero == 0 ? 0 : 1, 45 + offset, 93 + offset, 0);
		if (this.timers[this.frameIndex2] / 5 % 2 == 0) {
			this.drawFrame(13, 33, 84, 79, 0x20 | 4);
			this.drawFrameTransformed(13, 33, 16, 79, 0x20 | 8, 2);
		}
		this.drawFrame(10, 13, 55, 149, 0x20 | 8);
		this.drawFrameTransformed(10, 13, 55, 149, 0x20 | 4, 2);
		this.graphics.setColor(this.textColor);
		this.graphics.drawString(this.state.survivalHero == 0 ? "赵  云" : "孙尚香",
				55, 143, 0x20 | 1);
		this.drawFrame(10, 13, 170, 90, 0x20 | 8);
		this.drawFrameTransformed(10, 13, 170, 90, 0x20 | 4, 2);
		this.graphics.drawString("死  斗", 170, 85, 0x20 | 1);

		this.drawWrappedText(this.graphics,
				"源源不断的敌人！|考验你的生存能力！|获得称号会有属性奖励！",
				20,
				215,
				this.width,
				this.height,
				this.textColor);

		this.drawOkCancel("ok", "cancel");
	}

	public void resetScreen() {
		// Dropping the only reference held here lets collectGarbage reclaim the buffer image.
		this.buffer = null;
		this.collectGarbage();
	}

	public void drawKeyHint(int screen) {
		this.drawBackground(2);
		this.graphics.setColor(this.textColor);
		this.graphics.drawString("按5键返回", this.centerX, 90, 0x20 | 1);
		this.drawOkCancel("ok", "");
	}

	public void drawScene(int[][] layers) {
		if (this.graphics == null) {
			return;
		}

		// Once the finish state has lasted more than 10 ticks, only a cleared screen is shown.
		if (this.state.screenState == this.state.finishState && this.state.finishTimer > 10) {
			this.clearScreen();
			return;
		}

		byte shake = 0;
		// shakeCounter 1..4 selects a vertical offset from aiParams[0..3]; outside that range the
		// scene is drawn unshifted.
		if (this.state.shakeCounter >= 1 && this.state.shakeCounter <= 4) {
			shake = this.aiParams[this.state.shakeCounter - 1];
		}

		this.drawObjects(this.state.cameraX, this.state.cameraY + this.state.bottomBarHeight + shake,
				layers);
		System.out.print("oneal.x = " + this.state.player.posX);
		System.out.println(" oneal.y = " + this.state.player.posY);
		if (this.state.showEffect) {
			this.drawUnits(this.timers[this.frameIndex2] / 2 % 4 + 1,
					SceneData.levelAreas[this.state.levelIndex][this.state.areaIndex][4]);
		}

		if (this.state.showSkillName) {
			int textX = this.state.skillTextX + this.state.cameraX;
			int textY = this.state.skillTextY + this.state.cameraY
					- this.state.skillTextRise * 2;
			this.graphics.setColor(0, 128, 0);
			if (this.state.skillIndex == 3) {
				this.graphics.setColor(0, 0, 128);
			}

			// Four copies offset by one pixel in the outline colour, then a white copy on top,
			// give outlined text. skillTextRise lifts it 2 pixels per step.
			this.graphics.drawString(this.skillTexts[this.state.skillIndex], textX - 1,
					textY, 0x20 | 1);
			this.graphics.drawString(this.skillTexts[this.state.skillIndex], textX, textY
					- 1, 0x20 | 1);
			this.graphics.drawString(this.skillTexts[this.state.skillIndex], textX + 1,
					textY, 0x20 | 1);
			this.graphics.drawString(this.skillTexts[this.state.skillIndex], textX, textY
					+ 1, 0x20 | 1);
			this.graphics.setColor(16777215);
			this.graphics.drawString(this.skillTexts[this.state.skillIndex], textX, textY,
					0x20 | 1);
		}

		this.graphics.setColor(0);
		// For counter values 1..6 the bars flash red on even and white on odd values when flashing
		// is on; otherwise they are black.
		if (this.state.shakeCounter >= 1 && this.state.shakeCounter <= 6 && this.state.flashEnabled) {
			this.graphics.setColor(this.state.shakeCounter % 2 == 0 ? 16711680
					: 16777215);
		}

		this.graphics.fillRect(0, 0, this.width, this.state.topBarHeight);
		this.graphics.fillRect(0, this.height - this.state.bottomBarHeight, this.width,
				this.state.bottomBarHeight);

		// Row 0 of hudIcons sits along the bottom edge and row 1 along the top, 27 pixels apart
		// from x = 12.
		for (int slot = 0; slot < this.state.hudIcons[0].length; ++slot) {
			byte icon = this.state.hudIcons[0][slot];
			int iconY = this.height - 4;
			this.drawFrame(13, icon, 12 + slot * 27, iconY, 0x20 | 4);
		}

		for (int slot = 0; slot < this.state.hudIcons[1].length; ++slot) {
			byte icon = this.state.hudIcons[1][slot];
			this.drawFrame(13, icon, 12 + slot * 27, 4, 0x10 | 4);
		}

		if (this.state.inDialog) {
			this.graphics.setColor(0);
			int closeDelay = 2;
			// dialogTicks advances once per drawScene call. Phase 0 turns to 1 on the sixth call,
			// and phase 2 closes the dialog six calls after its ticks were zeroed.
			++this.state.dialogTicks;
			if (this.state.dialogPhase == 0 && this.state.dialogTicks / 3 == 2) {
				this.state.dialogPhase = 1;
				this.state.dialogTicks = 0;
			}

			if (this.state.dialogPhase == 2) {
				if (closeDelay - this.state.dialogTicks / 3 == 0) {
					this.state.dialogIndex = this.state.nextDialogIndex;
					this.state.inDialog = false;
					if (this.state.dialogFlag == 1) {
						this.state.dialogFlag = 2;
					}
				}
				// Phases 0 and 2 draw no boxes. Every dialog path returns before the status bars,
				// hints and the final clip reset.
				return;
			}

			if (this.state.dialogPhase != 1) {
				return;
			}

			// A speaker of -2 leaves that box out. -1 uses the player's face and name, and any
			// other value indexes actors.
			if (SceneData.dialogSpeakers[this.state.dialogIndex][0] != -2) {
				int boxY = 86;
				this.graphics.setColor(6842467);
				// The four shrinking fills leave one-pixel lines of alternating colour along the
				// top and bottom edges of the box.
				this.graphics.fillRect(0, boxY, this.width, 56);
				this.graphics.setColor(10526880);
				this.graphics.fillRect(0, boxY + 1, this.width, 54);
				this.graphics.setColor(6842467);
				this.graphics.fillRect(0, boxY + 2, this.width, 52);
				this.graphics.setColor(0);
				this.graphics.fillRect(0, boxY + 3, this.width, 50);
				this.graphics.setColor(16777215);
				int portrait = SceneData.dialogSpeakers[this.state.dialogIndex][0] == -1
						? this.state.player.faceId
						: this.state.actors[SceneData.dialogSpeakers[this.state.dialogIndex][0]].portraitId;
				short nameId = SceneData.dialogSpeakers[this.state.dialogIndex][0] == -1
						? this.state.player.nameId
						: this.state.actors[SceneData.dialogSpeakers[this.state.dialogIndex][0]].nameId;
				// Entry columns: 0 is the line id and 1 is the side, where 1 means the top box and
				// -1 the bottom. Column 2 is added to the portrait. A box whose side doesn't match
				// shows only portrait and name.
				if (SceneData.dialogEntries[this.state.dialogIndex][this.state.dialogLine][1] == 1) {
					portrait += SceneData.dialogEntries[this.state.dialogIndex][this.state.dialogLine][2];
					this.graphics.drawString(this.dialogLines[SceneData.dialogEntries[this.state.dialogIndex][this.state.dialogLine][0]], this.width - 8, 135, 8 | 32);
				}

				this.graphics.setColor(0);
				this.drawPortrait(portrait, 208, 110, 1);
				this.graphics.setColor(16777215);
				this.graphics.drawString(ResourceData.characterNames[nameId], 180, 108, 8 | 32);
			}

			if (SceneData.dialogSpeakers[this.state.dialogIndex][1] != -2) {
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
				// -4 is accepted only for the bottom speaker and uses fixed portrait 9 and name
				// 48.
				if (SceneData.dialogSpeakers[this.state.dialogIndex][1] == -4) {
					portrait = 9;
					nameId = 48;
				} else {
					portrait = SceneData.dialogSpeakers[this.state.dialogIndex][1] == -1
							? this.state.player.faceId
							: this.state.actors[SceneData.dialogSpeakers[this.state.dialogIndex][1]].portraitId;
					nameId = SceneData.dialogSpeakers[this.state.dialogIndex][1] == -1
							? this.state.player.nameId
							: this.state.actors[SceneData.dialogSpeakers[this.state.dialogIndex][1]].nameId;
				}

				if (SceneData.dialogEntries[this.state.dialogIndex][this.state.dialogLine][1] == -1) {
					portrait += SceneData.dialogEntries[this.state.dialogIndex][this.state.dialogLine][2];
					this.graphics.drawString(this.dialogLines[SceneData.dialogEntries[this.state.dialogIndex][this.state.dialogLine][0]], 8, 241, 4 | 32);
				}

				this.drawPortrait(portrait, 32, 216, 0);
				this.graphics.setColor(16777215);
				this.graphics.drawString(ResourceData.characterNames[nameId], 60, 214, 4 | 32);
			}
			return;
		}

		this.drawStatusBars();
		if (!this.state.hideExperience) {
			this.graphics.setColor(16777215);
			this.graphics.drawString("经验", this.width - 10, 294, 8 | 32);
			this.graphics.drawString("" + this.state.experience, this.width - 10, 315, 8 | 32);
		}

		if (this.state.showHints) {
			if (this.state.hintTimers[5] < 0 && this.state.hintTimers[6] > 0
					&& this.timers[this.frameIndex2] % 4 != 0) {
				this.graphics.setColor(this.textColor);
				this.graphics.drawString("按7键进入升级界面!", this.centerX,
						this.centerY, 0x20 | 1);
			}

			if (this.state.hintTimers[3] < 0 && this.state.hintTimers[8] > 0
					&& this.timers[this.frameIndex2] % 4 != 0) {
				this.graphics.setColor(this.textColor);
				this.graphics.drawString("使用招式", 80, this.centerY, 0x20 | 1);
				this.drawFrame(13, 38, 128, this.centerY, 0x20 | 4);
				this.drawFrame(13, 23, 132, this.centerY - 4, 0x20 | 4);
				this.drawFrame(13, 39, 141, this.centerY - 2, 0x20 | 4);
				this.drawFrame(13, 38, 149, this.centerY, 0x20 | 4);
				this.drawFrame(13, 23, 153, this.centerY - 4, 0x20 | 4);
				this.drawFrame(13, 39, 162, this.centerY - 2, 0x20 | 4);
				this.drawFrame(13, 38, 170, this.centerY, 0x20 | 4);
				this.drawFrame(13, 21, 174, this.centerY - 4, 0x20 | 4);
			}

			if (this.state.hintTimers[6] < 0 && this.state.hintTimers[9] < 0
					&& this.state.hintTimers[10] > 0
					&& this.timers[this.frameIndex2] % 4 != 0) {
				this.graphics.setColor(this.textColor);
				this.graphics.drawString("按1键可以查看本关地图！", this.centerX,
						this.centerY, 0x20 | 1);
			}

			if (this.state.areaIndex == 3 && this.state.hintTimers[10] < 0
					&& this.timers[this.frameIndex2] % 4 != 0) {
				this.graphics.setColor(this.textColor);
				this.graphics.drawString("敌将张梁就在下一地区！", this.centerX,
						this.centerY, 0x20 | 1);
			}

			if (this.state.hintTimers[7] == -1 && this.state.stageProgress == this.state.stageGoal
					&& this.timers[this.frameIndex2] % 4 != 0 && this.state.hintTime < 100) {
				this.drawFrame(13, 38, this.centerX, this.centerY + 16, 0x20 | 1);
				this.drawFrame(13, 27, this.centerX, this.centerY + 12, 0x20 | 1);
			}
		}

		this.graphics.setClip(0, 0, this.width, this.height);
	}
}
