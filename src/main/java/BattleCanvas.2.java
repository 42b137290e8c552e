import com.nokia.mid.ui.FullCanvas;
import game.engine.core.GameListener;
import game.engine.core.GameState;
import javax.microedition.lcdui.Graphics;

// Main game canvas: draws the result screen and the menu screen among others.
public class BattleCanvas extends FullCanvas implements GameListener, Runnable {
	GameState state;
	public int width;
	public int height;
	public int centerX;
	Graphics g;
	int[] timers;
	String[] menuItems;
	String[] chapterNames;
	int frameIndex2;
	final byte bandCode;
	private int color;
	private int[][] frameIndicesN;
	private int[][] frameOffsetsN;
	short[][][] frames;
	private byte[][] frameSeqs;
	private byte[][] animSeqs;
	int[] colors;
	long lastTime;

	public void drawResult(int n, int n2) {
		this.drawBackground(3);
		// x offsets of the rating pieces, indexed by piece count and piece
		final byte[][] array = { new byte[0], new byte[0], { 20, -20 }, { 40, 0, -40 }, { 60, 20, -20, -60 }, { 80, 40, 0, -40, -80 } };
		this.g.setColor(this.color);
		this.drawSprite(10, 17, this.centerX, 60, 0x8 | 0x20);
		this.drawTransformedRegion(10, 17, this.centerX, 60, 0x4 | 0x20, 2);
		if (n == 0) {
			final String[] gradeNames = { "九", "八", "七", "六", "五", "四", "三", "二", "一", "极" };
			this.g.drawString(this.chapterNames[this.state.chapterIndex], this.centerX, 55, 0x1 | 0x20);
			this.drawPortrait(this.state.player.x, 37, 141, 0);
			this.g.setColor(this.color);
			this.g.drawString("获得杀气：", 70, 110, 0x4 | 0x20);
			this.g.drawString("武将击破：", 70, 140, 0x4 | 0x20);
			this.g.drawString("杂兵击破：", 70, 170, 0x4 | 0x20);
			this.g.drawString("残余体力：", 70, 200, 0x4 | 0x20);
			this.g.drawString("综合评价：", 20, 230, 0x4 | 0x20);
			if (this.timers[this.frameIndex2] > 20) {
				// count the shown score up digit by digit, then the percentages, then reveal the rating
				if (this.state.stats[0] % 10 > this.state.stats[4] % 10) {
					this.state.stats[4]++;
				}
				else if (this.state.stats[0] / 10 % 10 > this.state.stats[4] / 10 % 10) {
					this.state.stats[4] += 10;
				}
				else if (this.state.stats[0] / 100 % 10 > this.state.stats[4] / 100 % 10) {
					this.state.stats[4] += 100;
				}
				else if (this.state.stats[0] / 1000 % 10 > this.state.stats[4] / 1000 % 10) {
					this.state.stats[4] += 1000;
				}
				else if (this.state.stats[1] <= this.state.stats[5] && this.state.stats[2] <= this.state.stats[6] && this.state.stats[3] <= this.state.stats[7]) {
					if (this.state.stats[8] > 0) {
						this.state.stats[8]--;
						this.g.setColor(16777215);
						this.g.fillRect(0, 250, this.width, 20);
					}
					else if (this.state.stats[8] == 0) {
						this.state.stats[8] = this.state.computeRating(0);
					}
					else if (this.state.stats[9] > 0) {
						this.state.stats[9]--;
						this.g.setColor(16777215);
						this.g.fillRect(0, 250 + 8, this.width, 4);
						for (int i = 0; i < this.frameSeqs[n2].length; ++i) {
							if (this.frameSeqs[n2][i] != -1) {
								final byte band = this.frameSeqs[n2][i];
								// Slots holding -1 are skipped but keep their position. With three
								// slots, the pieces sit at +40, 0 and -40 from the centre.
								this.drawSprite(10, band, this.centerX + array[this.frameSeqs[n2].length][i], 250 + 10, 1 | 2);
							}
						}
					}
					else {
						for (int j = 0; j < this.frameSeqs[n2].length; ++j) {
							if (this.frameSeqs[n2][j] != -1) {
								final byte band2 = this.frameSeqs[n2][j];
								this.drawSprite(10, band2, this.centerX + array[this.frameSeqs[n2].length][j], 250 + 10, 1 | 2);
							}
						}
						// n2 selects both the piece sequence and the grade name, so it must stay
						// within both arrays.
						this.g.drawString("综合评价：" + gradeNames[n2] + "品", 20, 230, 0x4 | 0x20);
					}
				}
				else {
					// Each value rises by one per frame. The later two start at timer 30 and 40 so
					// the rows fill in staggered.
					if (this.state.stats[1] > this.state.stats[5]) {
						this.state.stats[5]++;
					}
					if (this.timers[this.frameIndex2] > 30 && this.state.stats[2] > this.state.stats[6]) {
						this.state.stats[6]++;
					}
					if (this.timers[this.frameIndex2] > 40 && this.state.stats[3] > this.state.stats[7]) {
						this.state.stats[7]++;
					}
				}
			}
			this.g.drawString(new StringBuffer().append(this.state.stats[4]).append("").toString(), 195, 110, 0x8 | 0x20);
			this.g.drawString(new StringBuffer().append(this.state.stats[5]).append("%").toString(), 195, 140, 0x8 | 0x20);
			this.g.drawString(new StringBuffer().append(this.state.stats[6]).append("%").toString(), 195, 170, 0x8 | 0x20);
			this.g.drawString(new StringBuffer().append(this.state.stats[7]).append("%").toString(), 195, 200, 0x8 | 0x20);
		}
		else if (n == 1) {
			final String[] array6 = { "六", "五", "四", "三", "二", "一" };
			this.g.drawString("死斗模式", this.centerX, 55, 0x1 | 0x20);
			this.drawPortrait(this.state.player.x, 37, 141, 0);
			this.g.setColor(this.color);
			this.g.drawString("武将击破：", 70, 110, 0x4 | 0x20);
			this.g.drawString("敌人击破：", 70, 140, 0x4 | 0x20);
			this.g.drawString("获得分数：", 70, 170, 0x4 | 0x20);
			this.g.drawString("综合评价：", 20, 230, 0x4 | 0x20);
			this.g.drawString(new StringBuffer().append(this.state.stats[0]).append("").toString(), 185, 110, 0x8 | 0x20);
			this.g.drawString(new StringBuffer().append(this.state.stats[1]).append("").toString(), 185, 140, 0x8 | 0x20);
			this.g.drawString(new StringBuffer().append(this.state.stats[2]).append("").toString(), 185, 170, 0x8 | 0x20);
			if (this.timers[this.frameIndex2] > 20) {
				if (this.state.stats[3] > 0) {
					this.state.stats[3]--;
					this.g.setColor(16777215);
					this.g.fillRect(0, 250, this.width, 20);
				}
				else if (this.state.stats[3] == 0) {
					// -4 is below zero, so neither earlier branch runs again and the stats[4]
					// countdown follows.
					this.state.stats[3] = -4;
				}
				else if (this.state.stats[4] > 0) {
					this.state.stats[4]--;
					this.g.setColor(16777215);
					this.g.fillRect(0, 250 + 8, this.width, 4);
					for (int k = 0; k < this.animSeqs[n2].length; ++k) {
						if (this.animSeqs[n2][k] != -1) {
							final byte band3 = this.animSeqs[n2][k];
							this.drawSprite(10, band3, this.centerX + array[this.animSeqs[n2].length][k], 250 + 10, 1 | 2);
						}
					}
				}
				else {
					for (int l = 0; l < this.animSeqs[n2].length; ++l) {
						if (this.animSeqs[n2][l] != -1) {
							final byte band4 = this.animSeqs[n2][l];
							this.drawSprite(10, band4, this.centerX + array[this.animSeqs[n2].length][l], 250 + 10, 1 | 2);
						}
					}
					this.g.drawString("综合评价：" + array6[n2] + "阶", 20, 230, 0x4 | 0x20);
				}
			}
		}
		// blinking "continue" prompt
		if (this.timers[this.frameIndex2] > 20 && this.state.continueDelay < 0 && this.timers[this.frameIndex2] / 3 % 2 == 0) {
			this.g.setColor(16777215);
			this.g.drawString("按5键继续", this.centerX, this.height - 15, 0x1 | 0x20);
		}
	}

	public void drawMenu(int n) {
		this.drawBackground(2);
		// Menu states are numbered from 10, so this gives the highlighted row.
		final int n2 = n - 10;
		this.g.setColor(this.color);
		for (int i = 0; i < this.menuItems.length; ++i) {
			// The right-anchored and left-anchored copies meet at centerX, so the plate is
			// centred. The selected row uses sprite 14.
			this.drawSprite(10, i != n2 ? 13 : 14, this.centerX, 64 + 42 * i, 0x8 | 0x10);
			this.drawTransformedRegion(10, i != n2 ? 13 : 14, this.centerX, 64 + 42 * i, 0x4 | 0x10, 2);
			this.g.drawString(this.menuItems[i], this.centerX, 87 + 42 * i, 0x1 | 0x20);
		}
		final String[] array = { "常升级可使游戏更轻松", "濒死状态怒气自动增加", "多走动,别被围", "不要吝啬无双攻击", "顶级武器属性非常强大", "要合理安排经验分配", "选关时可以更换角色", "蓄力攻击不会被打断", "击破武将士兵停止刷新" };
		this.g.setColor(16777215);
		// tipIndex must stay within the nine tips.
		this.g.drawString(array[this.state.tipIndex], this.centerX, 260, 0x1 | 0x10);
		this.drawOkCancel("ok", "");
	}
}
