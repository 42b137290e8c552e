import game.core.data.GameData;
import game.core.data.GameListener;
import game.core.data.GameState;
import game.core.data.MapData;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends FullCanvas implements GameListener, Runnable
{
    GameState state;//GameState全部传递数据
    public int width;
    public int height;
    public int centerX;
    public final byte scaleFactor;
    Graphics graphics;	//屏幕绘制对象
    int[] timers;
    int frameIndex2;
    Image[][] images;//图像
    boolean[] loaded;//是否读取完毕
    final byte firstFlag;
    final byte secondFlag;
    private short[] frameCounts;	//图像帧数量
    private short[][] flags;	//因为镜像而修改的偏移坐标
    private int textColor;	//字体颜色
    private int[][] grid;
    private int[][] costTable;
    short[][][] frames;
    private byte[][] cellFlags;
    public String[] labels3;
    short[][][] altRegions;
    int frameWidth;
    int frameHeight;
    int[] colors;
    int[] delays;
    int[][] anchors;
    int[] drawFlags;
    Image buffer;
    long lastTime;
    int slotIndex;

    public void drawStatusMenu(int status, int slot) {	//绘制武将战斗状态面板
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
        byte[] alunPlayFast = {
            45, 44, 43, 41, 42, 41, 43, 44
        };
        int[] selectCharStatus = {
            state.roleStats[state.currentRole.roleType][2], state.roleStats[state.currentRole.roleType][3], state.roleStats[state.currentRole.roleType][4], state.roleStats[state.currentRole.roleType][5], state.roleStats[state.currentRole.roleType][17], state.roleStats[state.currentRole.roleType][18], state.roleStats[state.currentRole.roleType][19], state.roleStats[state.currentRole.roleType][20], state.roleStats[state.currentRole.roleType][1]	//0-3生命攻击重击武器等级,4-7升级进度,8经验
        };
        // Each row holds, per weapon level, an attack, crit % and life bonus triple. Level L uses
        // indices 3L-3 to 3L-1, so level 2 reads 3, 4 and 5.
        short[][] expTemp = {
            {
				80, 0, 0, 180, 0, 100, 300, 1, 400, 600, 3, 700, 1000, 10, 1000}, {
				80, 0, 0, 200, 1, 0, 350, 3, 100, 700, 6, 400, 1200, 15, 700}
        };

        drawBackground(1);
        graphics.setColor(textColor);	//字体颜色

        //外框
        byte[][] tp = {
            {
				0, 1, 2, 3, 4, 5, -1, -1}, {
				-1, -1, 5, 4, 3, 2, 1, 0}
        };
        i = tp[state.slideDirection == -1 ? 0 : 1][state.slideStep] * state.slideDirection;
        int dx = 0;
        if (state.slideDirection == -1) {
            dx = tp[0][state.slideStep] * state.slideDirection * -1;
        } else {
            dx = tp[1][state.slideStep] * state.slideDirection;
        }
        // Each frame is drawn as a right-anchored half plus its mirror (transform 2) anchored left
        // at the same point, giving a symmetric box. The two tab headers move in opposite
        // directions by dx.
        drawSprite(10, 17, centerX + 3 - dx, 63 - dx, Graphics.BOTTOM | Graphics.RIGHT);
        drawTransformedRegion(10, 17, centerX + 3 - dx, 63 - dx, Graphics.BOTTOM | Graphics.LEFT, 2);
        // The label is swapped by status so the front header always names the current panel.
        graphics.drawString(status == 1 ? "人物升级" : "物品收集", centerX + 3 - dx, 60 - dx, Graphics.BOTTOM | Graphics.HCENTER);
        drawSprite(10, 17, centerX - 2 + dx, 58 + dx, Graphics.BOTTOM | Graphics.RIGHT);
        drawTransformedRegion(10, 17, centerX - 2 + dx, 58 + dx, Graphics.BOTTOM | Graphics.LEFT, 2);
        graphics.drawString(status == 0 ? "人物升级" : "物品收集", centerX - 2 + dx, 55 + dx, Graphics.BOTTOM | Graphics.HCENTER);

        //人物图像
        j = alunPlayFast[timers[frameIndex2] / 2 % alunPlayFast.length];
        drawSprite(15, j, centerX + 57, 45, Graphics.LEFT | Graphics.VCENTER);
        j = alunPlayFast[timers[frameIndex2] / 2 % alunPlayFast.length];
        drawTransformedRegion(15, j, centerX - 57, 45, Graphics.RIGHT | Graphics.VCENTER, 2);

        if (status == 0) {//状态面板
            graphics.drawString("经验：" + (state.hideExperience ? "----" : (selectCharStatus[8] + "")), 22, 84, Graphics.BOTTOM | Graphics.LEFT);	//当前经验
            // The weapon tops out at level 4 and other stats at 9. Past that no cost is shown,
            // otherwise the cost still left is the next level's cost minus progress.
            if ((slot == 3 && selectCharStatus[3] > 3) || (selectCharStatus[slot] > 9)) {
                graphics.drawString("升级：----", centerX, 84, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                graphics.drawString("升级：" + (MapData.levelCosts[slot][selectCharStatus[slot]] - selectCharStatus[4 + slot]), centerX, 84, Graphics.BOTTOM | Graphics.LEFT);
            }

            //属性选择
            for (int t = 0; t < 4; t++) {
                drawSprite(10, t == slot ? 14 : 13, 75, 90 + t * 30, Graphics.RIGHT | Graphics.TOP);
                drawTransformedRegion(10, t == slot ? 14 : 13, 75, 90 + t * 30, Graphics.LEFT | Graphics.TOP, 2);
                graphics.setColor(0x000000);
                graphics.fillRect(120, 112 + t * 30, 79, 5);
                graphics.setColor(0x00ff00);
                // Bar width scales progress to 79 px. For example, 50 of 100 gives 39.
                graphics.fillRect(120, 112 + t * 30, 79 * selectCharStatus[4 + t] / MapData.levelCosts[t][selectCharStatus[t]], 5);
                for (int l = 0; l < 5; l++) {
                    // The first four icons use frame 34 and the fifth uses 35.
                    j = 34 + l / 4;
                    drawSprite(13, j, 120 + 16 * l, 118 + t * 30, Graphics.BOTTOM | Graphics.LEFT);
                }
                graphics.setColor(t == slot ? 0xffffff : textColor);
                graphics.drawString(tabLabels[0][t], 75, 93 + t * 30, Graphics.HCENTER | Graphics.TOP);
            }

            String[] grades = new String[]{"一", "二", "三", "四", "顶"};
            graphics.setColor(textColor);
            graphics.drawString(state.currentRole.life + "", 155, 113, Graphics.HCENTER | Graphics.BOTTOM);	//生命
            graphics.drawString(selectCharStatus[0] + "级", 230, 113, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawString(state.currentRole.attack + "", 155, 143, Graphics.HCENTER | Graphics.BOTTOM);	//攻
            graphics.drawString(selectCharStatus[1] + "级", 230, 143, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawString(state.currentRole.critRate + "%", 155, 173, Graphics.HCENTER | Graphics.BOTTOM);	//重击秒率
            graphics.drawString(selectCharStatus[2] + "级", 230, 173, Graphics.RIGHT | Graphics.BOTTOM);
            // Weapon names, icons and grades are indexed by level minus 1, so the weapon level
            // must be at least 1.
            graphics.drawString(weaponNames[state.currentRole.roleType][selectCharStatus[3] - 1], 158, 203, Graphics.HCENTER | Graphics.BOTTOM);	//武器
            // Icons alternate by role. For example, level 3 with roleType 1 gives icon 5.
            i = (selectCharStatus[3] - 1) * 2 + state.currentRole.roleType;
            drawSprite(14, i, 50, 240, Graphics.LEFT | Graphics.TOP);
            graphics.drawString("攻击+" + expTemp[state.currentRole.roleType][selectCharStatus[3] * 3 - 3], 112, 240, Graphics.LEFT | Graphics.TOP); //武器加成
            graphics.drawString("重击+" + expTemp[state.currentRole.roleType][selectCharStatus[3] * 3 - 2] + "%", 112, 260, Graphics.LEFT | Graphics.TOP); //武器加成
            graphics.drawString("生命+" + expTemp[state.currentRole.roleType][selectCharStatus[3] * 3 - 1], 112, 280, Graphics.LEFT | Graphics.TOP); //武器加成
            graphics.drawString(grades[selectCharStatus[3] - 1] + "级", 64, 275, Graphics.HCENTER | Graphics.TOP);
        } else if (status == 1) { //物品收集
            // The third book's title depends on the role. Only this local copy is changed.
            tabLabels[1][2] = state.currentRole.roleType == 0 ?
				"青龙之书" : "朱雀之书";
            for (int t = 0; t < 6; t++) {
                drawSprite(10, t == slot ? 14 : 13, 80, 70 + t * 30, Graphics.RIGHT | Graphics.TOP);
                drawTransformedRegion(10, t == slot ? 14 : 13, 80, 70 + t * 30, Graphics.LEFT | Graphics.TOP, 2);
                graphics.setColor(t == slot ? 0xffffff : textColor);
                graphics.drawString(tabLabels[1][t], 80, 72 + t * 30, Graphics.HCENTER | Graphics.TOP);

                // Items map to stats 9 and 10, then 12 to 15. Stat 11 is skipped.
                String items = String.valueOf(state.roleStats[state.currentRole.roleType][t < 2 ?
					9 + t : 10 + t]);
                if (t > 1) {
                    items += "/20";
                }
                graphics.drawString(items, 150, 72 + t * 30, Graphics.LEFT | Graphics.TOP);
            }
            graphics.setColor(0xffffff);
            // The hint blinks, switching every 5 ticks.
            if (timers[frameIndex2] / 5 % 2 == 0) {
                graphics.drawString("按5键查看详细信息", centerX, 270, Graphics.HCENTER | Graphics.TOP);
            }
        }
        drawSoftKeys("", "cancel");
    }

    public void setCharacters(int[] n) {
        // The caller's array is kept as is, not copied, so later changes to it show up in the
        // animations.
        timers = n;
    }

//	绘制人物各部件 图像索引、动作、方向、x坐标、y坐标、动作行、动作列
    private void drawCharacterParts(int index, int action, int dir, int x, int y, int rowIndex, int colIndex) { //colIndex<0 则 -colIndex 为直接节点id
        int handle =
			colIndex >= 0 ? (int) GameData.actionFrames[index][rowIndex][colIndex][0] : -colIndex;	//行动图像节点索引
        for (int i = 0; i < state.spriteParts[index][handle].length; i++) {
            short imgIndex = state.spriteParts[index][handle][i][0];
            drawTransformedRegion(
				state.frameTable[GameData.imageIndices[index]][imgIndex][0],
				state.frameTable[GameData.imageIndices[index]][imgIndex][5], x - state.spriteParts[index][handle][i][2] * flags[dir][2], y + state.spriteParts[index][handle][i][3],
				anchors[dir][state.spriteParts[index][handle][i][1]], delays[state.spriteParts[index][handle][i][1]] ^ flags[dir][0]);
        }
    }

    public int[] getRegion(final int n, final int n2) {
        int[] array = null;
        // Only groups up to 6 (frameTable) and from 10 (spriteRegions) have regions. Any other n
        // yields null, so drawSprite and drawTransformedRegion must never be given groups 7 to 9.
        if (n <= 6) {
            array = new int[]{
				state.frameTable[n][n2][1], state.frameTable[n][n2][2], state.frameTable[n][n2][3], state.frameTable[n][n2][4]
            };
        }
        if (n >= 10) {
            final int index = toIndex(n);
            array = new int[]{
				GameData.spriteRegions[index][n2][0], GameData.spriteRegions[index][n2][1], GameData.spriteRegions[index][n2][2], GameData.spriteRegions[index][n2][3]
            };
        }
        return array;
    }

    protected void drawTransformedRegion(final int n, final int n2, final int n3, final int n4, int n5, final int n6) {
        final int[] region = getRegion(n, n2);
        this.graphics.drawRegion(this.images[n][0], region[0], region[1], region[2], region[3], n6, n3, n4, n5);
    }

    public void drawSprite(final int n, final int n2, final int n3, final int n4, int n5) {
        final int[] region = getRegion(n, n2);
        this.graphics.drawRegion(this.images[n][0], region[0], region[1], region[2], region[3], 0, n3, n4, n5);
    }

    public void clearScreen() {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, width, height);
    }

    public void startThread() {
        new Thread(this).start();
    }

    protected long currentTime() {	//系统
        return System.currentTimeMillis();
    }

    protected void hideNotify() {
        // Screens 0, 1 and 7 are not paused. Skipping 7 keeps a second hide from overwriting
        // pausedState with the pause screen itself.
        if (state.screenState != 0 && state.screenState != 1 && state.screenState != 7) {
            state.pausedState = state.screenState;
            state.screenState = 7;
            state.enterPause();
        }
    }

    protected void showNotify() {
    }

    private void allocateImages() {
        // Group numbers passed to loadImage must be below 19.
        images = new Image[19][];
        loaded = new boolean[19];
    }

    public void loadImage(final int n) {
        // A group is decoded once. Call loadImage again only after clearing loaded[n].
        if (loaded[n]) {
            return;
        }
        images[n] = null;
        final Image[] loadedFrames = decodeImages(readResource(costTable[n], "/data/" + n + ".png", 7), costTable[n]);	//读取组图
        // Groups 7 to 9 are tile sheets cut into frameWidth by frameHeight cells. Group 17 keeps
        // every decoded image, and the rest keep only the first.
        if (n > 6 && n <= 9) {
            splitImage(n, loadedFrames[0]);
        } else if (n == 17) {
            images[n] = loadedFrames;
        } else {
            images[n] = new Image[1];
            images[n][0] = loadedFrames[0];
        }
        loaded[n] = true;
    }

    void splitImage(final int n, final Image image) {
        images[n] = null;
        images[n] = new Image[frameCounts[n]];
        int n2 = 0;
        int n3 = 0;
        for (int i = 0; i < images[n].length; ++i) {
            // Cells are taken row by row. For example, a 96 wide sheet with frameWidth 24 holds 4
            // cells per row, so cell 5 starts at x 24, y frameHeight. frameCounts[n] must not
            // exceed the cells the sheet holds.
            if (n2 >= image.getWidth()) {
                n2 = 0;
                n3 += frameHeight;
            }
            images[n][i] = Image.createImage(image, n2, n3, frameWidth, frameHeight, 0);
            n2 += frameWidth;
        }
    }

//	绘制地图 地图索引、地图层索引
    public void drawMap(int mapIndex, int j) {
        short fx = MapData.viewBounds[mapIndex][j][0];
        short fy = MapData.viewBounds[mapIndex][j][1];
        int nx = MapData.viewBounds[mapIndex][j][2] - MapData.viewBounds[mapIndex][j][0];
        int ny = MapData.viewBounds[mapIndex][j][3] - MapData.viewBounds[mapIndex][j][1];

        if (state.screenState == 4) {
            fx = MapData.battleViewBounds[mapIndex][j][0];
            fy = MapData.battleViewBounds[mapIndex][j][1];
            nx = MapData.battleViewBounds[mapIndex][j][2] - MapData.battleViewBounds[mapIndex][j][0];
            ny = MapData.battleViewBounds[mapIndex][j][3] - MapData.battleViewBounds[mapIndex][j][1];
        }

        Graphics omg = buffer.getGraphics();	//图像缓存
        DirectUtils.getDirectGraphics(omg);
        // Tilesets map onto the split sheets 7 to 9, so tileset values must stay in 0 to 2.
        int n4 = 7 + (state.screenState == 4 ? state.battleTilesets[mapIndex] : state.mapTilesets[mapIndex]);	//地图地砖序列号
        //地砖绘制
        for (int i = 0; i < nx / frameWidth; i++) {
            // One extra row covers a partly visible bottom row.
            for (int n6 = 0; n6 < ny / frameHeight + 1; n6++) {
                omg.drawImage(images[n4][0], i * frameWidth, n6 * frameHeight, Graphics.TOP | Graphics.LEFT);	//绘制地砖
            }
        }
        for (int l = 0; l < state.layerBounds.length; ++l) {
            int x2 = state.layerBounds[l][0] * frameWidth;
            int y2 = state.layerBounds[l][1] * frameHeight;
            int y3 = fy - y2;
            // The first visible column comes from fx and the first row from fy relative to the
            // layer's top. Both clamp to 0 when negative.
            int n14 = fx < 0 ? 0 : fx / frameWidth;
            int n15 = y3 < 0 ? 0 : y3 / frameHeight;
            int n16 = n14 + nx / frameWidth;
            // End indices are clamped to the layer's last column and row so that tileGrid is never
            // read past its size.
            if (n16 > state.layerBounds[l][2] - 1) {
                n16 = state.layerBounds[l][2] - 1;
            }
            int n17 = n15 + ny / frameHeight;
            if (n17 >= state.layerBounds[l][3] - 1) {
                n17 = state.layerBounds[l][3] - 1;
            }
            for (int n18 = n15; n18 <= n17; ++n18) {
                for (int n19 = n14; n19 <= n16; ++n19) {
                    if (state.tileGrid[l][n18][n19] != -1) {
                        byte n20 = state.tileInfo[l][state.tileGrid[l][n18][n19]][2];
                        int n6 = colors[state.tileInfo[l][state.tileGrid[l][n18][n19]][3]];
                        Image tile = images[n4][n20];
                        int n13 = images[n4][n20].getWidth();
                        int n21 = images[n4][n20].getHeight();
                        // This converts a tile cell to buffer coordinates: layer origin plus cell
                        // offset, minus the view origin.
                        int x1 = x2 + n19 * frameWidth - fx;
                        int y1 = y2 + n18 * frameHeight - fy;
                        omg.drawRegion(tile, 0, 0, n13, n21, n6, x1, y1, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        short[][][] array = {//帧索引、x、y、翻转索引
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
            for (int n25 = 0; n25 < array[0].length; ++n25) {
                // During stageStep 2, decorations 4 and 5 are left out and all others are drawn.
                if (state.stageStep != 2 || n25 != 4 && n25 != 5) {
                    final int[] region = getRegion(16, array[0][n25][0]);
                    omg.drawRegion(images[16][0], region[0], region[1], region[2], region[3], delays[array[0][n25][3]], array[0][n25][1] - fx, array[0][n25][2] - fy, anchors[0][array[0][n25][3]]);
                }
            }
        } else if (state.screenState == 4 && state.battleVariant == 2) {
            for (int n27 = 0; n27 < array[1].length; ++n27) {
                final int[] region2 = getRegion(16, array[1][n27][0]);
                omg.drawRegion(images[16][0], region2[0], region2[1], region2[2], region2[3], delays[array[1][n27][3]], array[1][n27][1] - fx, array[1][n27][2] - fy, anchors[0][array[1][n27][3]]);
            }
        }
        if (state.mapObjects != null) {
            for (int n30 = 0; n30 < state.mapObjects.length; ++n30) {
                // Objects whose facing is 0 are drawn mirrored. The y position is raised by that
                // frame's objectOffsets value.
                int n31 = (state.mapObjects[n30][4] == 0) ? 2 : 0;
                int[] region3 = getRegion(16, state.mapObjects[n30][1]);
                omg.drawRegion(images[16][0], region3[0], region3[1], region3[2], region3[3], n31, state.mapObjects[n30][2] - fx, state.mapObjects[n30][3] - fy - GameData.objectOffsets[state.mapObjects[n30][1]], drawFlags[state.mapObjects[n30][4]]);
                // Object frame 14 gets frame 19 drawn at -56 and +31 beside it during stageSteps 3
                // and 4. The right-hand copy is mirrored.
                if (state.mapObjects[n30][1] == 14 && (state.stageStep == 3 || state.stageStep == 4)) {
                    int[] region4 = getRegion(16, 19);
                    omg.drawRegion(images[16][0], region4[0], region4[1], region4[2], region4[3], 0, state.mapObjects[n30][2] - fx - 56, state.mapObjects[n30][3] - fy - GameData.objectOffsets[19], drawFlags[0]);
                    omg.drawRegion(images[16][0], region4[0], region4[1], region4[2], region4[3], 2, state.mapObjects[n30][2] - fx + 31, state.mapObjects[n30][3] - fy - GameData.objectOffsets[19], drawFlags[1]);
                }
            }
        }
    }
}
