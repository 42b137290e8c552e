import game.core.data.GameData;
import game.core.data.GameListener;
import game.core.data.GameState;
import game.core.data.MapData;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends FullCanvas implements GameListener, Runnable {

  // ================= 游戏内核 =================
    GameState game;

    public int w;

    public int h;

    public int centerX;

    public int centerY;

    public final byte phase;

  // ================= 状态 =================

    Graphics gfx;

    Font font;

    int[] tick;

    String[] labelNames;

    int introTick;

    int frame;

    final byte exitKey;

    final byte upKey;

    final byte selectKey;


    private short[][] regionFrames;

    IntroAnimation introSprite;

    private int idleDelay;

    private int[][] hull;

    private int[][] GC;

    private byte[][] regionPhases;

    String[] dialogLines;

    short[][][] unitFrames;

    private short[][][] regionData;

    private int[][][] regionAnchors;

    private byte[][] sceneLayout;

    public String[] uiTexts;

    public byte[][] dialogueData;

    short[][][] bodyFrames;

    int[] pxOffset;

    int[] pyOffset;

    int[][] invBlinkPhase;

    long lastAutoEnd;

    int idleSeq;

    public void drawRegionHighlight(int mapIdx, int regionIdx) {

        // World coordinates are divided by 6 for the map; a rect edge at 120 lands at 20 +
        // mapOffsetX.
        final int SCALE = 6;
        final byte[] frameCycle = {21, 20, 19, 20};

        // Layer order matters: dark outlines, light outlines, selection, object blocks, region
        // fills, names, player, enemies, panel. Each layer covers the one before.
        drawBackground(3);
        final int margin = 2; // 外圈扩展

        // ===== 区域外框（深色底） =====
        for (int i = 0; i < MapData.regionRects[mapIdx].length; i++) {
            drawFrame(
                    MapData.regionRects[mapIdx][i][0] / SCALE + game.mapOffsetX - margin,
                    MapData.regionRects[mapIdx][i][1] / SCALE + game.mapOffsetY - margin,
                    (MapData.regionRects[mapIdx][i][2] - MapData.regionRects[mapIdx][i][0]) / SCALE + margin * 2 - 1,
                    (MapData.regionRects[mapIdx][i][3] - MapData.regionRects[mapIdx][i][1]) / SCALE + margin * 2 - 1,
                    0x52524A,
                    3
            );
        }

        // ===== 区域边框 =====
        for (int i = 0; i < MapData.regionRects[mapIdx].length; i++) {
            drawFrame(
                    MapData.regionRects[mapIdx][i][0] / SCALE + game.mapOffsetX - margin,
                    MapData.regionRects[mapIdx][i][1] / SCALE + game.mapOffsetY - margin,
                    (MapData.regionRects[mapIdx][i][2] - MapData.regionRects[mapIdx][i][0]) / SCALE + margin * 2 - 1,
                    (MapData.regionRects[mapIdx][i][3] - MapData.regionRects[mapIdx][i][1]) / SCALE + margin * 2 - 1,
                    0xDECECE,
                    1
            );
        }

        // ===== 当前选中区域（选中高亮） =====
        int selX = MapData.regionRects[mapIdx][regionIdx][0] / SCALE + game.mapOffsetX;
        int selY = MapData.regionRects[mapIdx][regionIdx][1] / SCALE + game.mapOffsetY;
        int selW = (MapData.regionRects[mapIdx][regionIdx][2] - MapData.regionRects[mapIdx][regionIdx][0]) / SCALE;
        int selH = (MapData.regionRects[mapIdx][regionIdx][3] - MapData.regionRects[mapIdx][regionIdx][1]) / SCALE;

        drawFrame(selX - margin, selY - margin, selW + margin * 2 - 1, selH + margin * 2 - 1, 0x9C4206, 3);
        drawFrame(selX - margin, selY - margin, selW + margin * 2 - 1, selH + margin * 2 - 1, 0xF0AD28, 1);

        // ===== 区域内对象（黑色底块） =====
        for (int i = 0; i < MapData.regionRects[mapIdx].length; i++) {
            for (int j = 0; j < game.regionObjects[mapIdx][i].length; j++) {
                int x = game.regionObjects[mapIdx][i][j][3] / SCALE + game.mapOffsetX;
                int y = game.regionObjects[mapIdx][i][j][4] / SCALE + game.mapOffsetY;
                int w = (game.regionObjects[mapIdx][i][j][5] - game.regionObjects[mapIdx][i][j][3]) / SCALE;
                int h = (game.regionObjects[mapIdx][i][j][6] - game.regionObjects[mapIdx][i][j][4]) / SCALE;

                if ((x != 0 || y != 0) && i <= game.regionObjects[mapIdx][i][j][6]) {
                    gfx.setColor(0x000000);

                    if (mapIdx == 5) {
                        // 第 5 张地图的特殊尺寸规则
                        if (i == 3 && j == 1) {
                            gfx.fillRect(x, y, w, h);
                        } else {
                            gfx.fillRect(x - 2, y, w - 2, h);
                        }
                    } else {
                        gfx.fillRect(x - 1, y - 1, w + 2, h + 2);
                    }
                }
            }
        }

        // ===== 区域填充 =====
        for (int i = 0; i < MapData.regionRects[mapIdx].length; i++) {
            int x = MapData.regionRects[mapIdx][i][0] / SCALE + game.mapOffsetX;
            int y = MapData.regionRects[mapIdx][i][1] / SCALE + game.mapOffsetY;
            int w = (MapData.regionRects[mapIdx][i][2] - MapData.regionRects[mapIdx][i][0]) / SCALE;
            int h = (MapData.regionRects[mapIdx][i][3] - MapData.regionRects[mapIdx][i][1]) / SCALE;

            gfx.setColor(0x114C5A);

            if (game.regionRevealed[i]) {
                gfx.setColor(0x000000);
            }

            // 当前选中区域加亮
            if (regionIdx == i) {
                gfx.setColor(0x1F115C);
            }

            // Inset by 1 and shrunk by 3 so the 1-px light outline drawn earlier stays visible
            // around the fill.
            gfx.fillRect(x + 1, y + 1, w - 3, h - 3);
        }

        // ===== 区域单位名称 =====
        for (int i = 0; i < MapData.regionRects[mapIdx].length; i++) {
            int x = MapData.regionRects[mapIdx][i][0] / SCALE + game.mapOffsetX;
            int y = MapData.regionRects[mapIdx][i][1] / SCALE + game.mapOffsetY;
            int w = (MapData.regionRects[mapIdx][i][2] - MapData.regionRects[mapIdx][i][0]) / SCALE;
            int h = (MapData.regionRects[mapIdx][i][3] - MapData.regionRects[mapIdx][i][1]) / SCALE;

            short[] unitArr = GameData.regionUnits[mapIdx][i];
            int unitCount = unitArr[0];

            if (game.regionRevealed[i]) {
                // 遇到第 4 项不小于 10 的记录即停止
                for (int k = 0; k < unitCount && unitArr[k * 6 + 3] < 10; k++) {
                    short unitIdx = unitArr[k * 6 + 5];

                    // Names blink, shown for two ticks and hidden for two. Indexes 0, 6, 9 and
                    // anything above 10 are never labelled.
                    if (unitIdx <= 10
                            && unitIdx != 0
                            && unitIdx != 6
                            && unitIdx != 9
                            && tick[frame] / 2 % 2 != 0) {

                        int sx = unitArr[k * 6 + 1] / SCALE + game.mapOffsetX;
                        int sy = unitArr[k * 6 + 2] / SCALE + game.mapOffsetY;

                        // 阴影描边
                        gfx.setColor(0x880000);
                        gfx.drawString(
                                GameData.unitNames[unitIdx],
                                sx - 1,
                                sy - 4,
                                Graphics.HCENTER | Graphics.BOTTOM
                        );
                        gfx.drawString(
                                GameData.unitNames[unitIdx],
                                sx + 1,
                                sy - 4,
                                Graphics.HCENTER | Graphics.BOTTOM
                        );
                        gfx.drawString(
                                GameData.unitNames[unitIdx],
                                sx,
                                sy - 5,
                                Graphics.HCENTER | Graphics.BOTTOM
                        );
                        gfx.drawString(
                                GameData.unitNames[unitIdx],
                                sx,
                                sy - 3,
                                Graphics.HCENTER | Graphics.BOTTOM
                        );

                        // 单位位置标记
                        gfx.fillRect(sx - 2, sy - 2, 4, 4);

                        // 单位名
                        gfx.setColor(0xFEFF01);
                        gfx.drawString(
                                GameData.unitNames[unitArr[k * 6 + 5]],
                                sx,
                                sy - 4,
                                Graphics.HCENTER | Graphics.BOTTOM
                        );
                    }
                }
            }
        }

        // ===== 玩家位置 =====
        gfx.setColor(0xFFFF00);
        int avaX = game.player.posX / SCALE + game.mapOffsetX;
        int avaY = game.player.posY / SCALE + game.mapOffsetY;
        gfx.fillRect(avaX - 2, avaY - 2, 4, 4);

        // 闪烁标记
        byte cornerFrame = frameCycle[tick[frame] % frameCycle.length];
        this.drawSprite(
                15,
                cornerFrame,
                avaX - 1,
                avaY - 1,
                Graphics.HCENTER | Graphics.VCENTER
        );

        // ===== 敌方单位 =====
        gfx.setColor(0xFF0000);
        if (game.enemies != null) {
            for (int i = 0; i < game.enemies.length; i++) {
                if (game.enemies[i].alive) {
                    int bx = game.enemies[i].posX / SCALE + game.mapOffsetX;
                    int by = game.enemies[i].posY / SCALE + game.mapOffsetY;
                    gfx.fillRect(bx, by - 1, 2, 2);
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

        // w and h here are the canvas fields; the same-named locals above are scoped to their
        // loops. missionText has 8 entries, so game.stage must be 0..7.
        drawPanel(
                8,                      // 左
                h - 82,                 // 上
                w - 8,                  // 右
                h - 8,                  // 下
                game.eventIndex >= 0 ? 2 : 0,      // 样式
                "任务：" + missionText[game.stage]
        );

        // 无按钮文字
        drawOkCancel("", "");
  }


  void drawFrame(int x, int y, int w, int h, int color, int type) {
        gfx.setColor(color);

        // Type 3 paints a solid 3-px band just inside the rectangle. Type 1 paints a 1-px line
        // inset by 1. Any other type only sets the colour.
        if (type == 3) {
            // 3 像素粗边框
            gfx.fillRect(x, y, 3, h);
            gfx.fillRect(x, y, w, 3);
            gfx.fillRect(x, y + h - 3, w, 3);
            gfx.fillRect(x + w - 3, y, 3, h);
        } else if (type == 1) {
            // 细线框
            gfx.fillRect(x + 1, y + 1, 1, h - 2);
            gfx.fillRect(x + 1, y + 1, w - 2, 1);
            gfx.fillRect(x + 1, y + h - 2, w - 2, 1);
            gfx.fillRect(x + w - 2, y + 1, 1, h - 2);
        }
    }


  public void drawIntro() {
        if (gfx == null) return;

        // 首次进入动画
        if (introSprite == null) {
            introSprite = new IntroAnimation(game.introData);
            introSprite.init(143, 87, -10, 10, -1, 1, 20, 3);
        }

        clearScreen();

        // bodyFrames[0] is behind the sprite and bodyFrames[1] in front of it. bodyFrames[2] is
        // drawn only while progress is below 12.
        drawSprites(11, bodyFrames[0]);

        introSprite.draw(
                gfx, 143, 87, -10, 10, -1, 1,
                12, 50, 240, 340, 20, 3
        );

        drawSprites(11, bodyFrames[1]);

        if (introSprite.progress < 12) {
            drawSprites(11, bodyFrames[2]);
        }

        gfx.setColor(0xF5AD02);

        // The prompt is visible for 5 ticks, then hidden for 5.
        if (tick[introTick] / 5 % 2 == 0) {
            gfx.drawString(
                    "[ExampleUser分享]按5进入",
                    centerX,
                    h - 30,
                    Graphics.BOTTOM | Graphics.HCENTER
            );
        }
    }

    /**
     * Frames 0..L-1 of sceneLayout[1] are drawn while transitionStep counts down from L. The call
     * after the last frame sees frame == L and reports done without drawing, so the index never
     * runs past the table.
     */
    public boolean transitionOut(Graphics g) {
        int frame = sceneLayout[1].length - game.transitionStep;

        if (frame == sceneLayout[1].length) {
            return true;
        }

        drawScene(1, frame);

        if (game.transitionStep > -1) {
            game.transitionStep--;
        }

        return game.transitionStep <= -1;
    }

  /**
   * Draws frame transitionStep, then advances it; reports done right after the frame at index L-1
   * is drawn. With L = 4 it draws 0, 1, 2, 3 and returns true on the fourth call.
   */
  public boolean transitionIn(Graphics g, boolean over) {
        drawScene(0, game.transitionStep);

        if (game.transitionStep < sceneLayout[0].length) {
            game.transitionStep++;
        }

        if (game.transitionStep >= sceneLayout[0].length) {
            return true;
        }

        return false;
    }

  public void drawScene(int type, int t) {
        // A negative step blacks out the whole canvas instead of indexing the layout.
        if (t < 0) {
            gfx.setColor(0x000000);
            gfx.fillRect(0, 0, w, h);
            return;
        }

        byte sceneId = sceneLayout[type][t];
        int drawCount = regionData[sceneId].length;

        // Each anchor row is {x, y, width, height, colour}, filled before any region is drawn on
        // top.
        for (int i = 0; i < regionAnchors[sceneId].length; i++) {
            gfx.setColor(regionAnchors[sceneId][i][4]);
            gfx.fillRect(
                    regionAnchors[sceneId][i][0],
                    regionAnchors[sceneId][i][1],
                    regionAnchors[sceneId][i][2],
                    regionAnchors[sceneId][i][3]
            );
        }

        // Scenes 0 and 5 consist of the coloured rectangles only.
        if (sceneId != 0
                && sceneId != 5) {

            for (int i = 0; i < drawCount; i++) {
                drawTransformedRegion(
                        18,
                        regionData[sceneId][i][0],                           // 帧号
                        centerX + regionData[sceneId][i][2],        // dx（相对屏幕中心）
                        centerY + regionData[sceneId][i][3],        // dy（相对屏幕中心）
                        invBlinkPhase[0][regionData[sceneId][i][1]],              // 锚点
                        pyOffset[regionData[sceneId][i][1]]
                                ^ regionFrames[0][0]  // 变换
                );
            }
        }
    }

    /**
     * Two-phase cycle: the in-sequence runs first, then the step is reset to the out-sequence
     * length and closing is set. When the out-sequence ends, state and step return to 0. Nothing
     * advances while gfx is null.
     */
    public void updateTransition() {
        if (game.transitionState > 0 && gfx != null) {
            if (game.closing) {
                if (transitionOut(gfx)) {
                    game.closing = false;
                    game.transitionState = 0;
                    game.transitionStep = 0;
                }
            } else {
                if (transitionIn(gfx, game.closing)) {
                    game.transitionStep = sceneLayout[1].length;
                    game.closing = true;
                    game.transitionState = 2;
                }
            }
        }
    }

    /**
     * Lays text out on a fixed grid whose cell is the width of '国', so mixed-width glyphs stay
     * aligned. offsetX centres the grid: width 100 with 12-px cells gives 8 columns and a 2-px
     * inset. Rows are lineHeight + 1 apart.
     */
    void drawWrappedText(Graphics g, String str,
                                int x, int y,
                                int width, int height,
                                int color) {

        int charWidth = font.charWidth('国');
        // Falls back to a fixed cell width when the font reports 0 for the glyph.
        if (charWidth == 0) charWidth = 12;

        int lineHeight = font.getHeight();
        int charsPerLine = width / charWidth;
        int offsetX = (width % charWidth) / 2;

        int skip = 0;
        g.setColor(color);

        for (int i = 0; i < str.length(); i++) {
            String ch = str.substring(i, i + 1);

            // 换行控制
            if (ch.equals("|") || ch == null) {
                // A '|' forces a line break by bumping skip so the next glyph lands in column 0.
                // With charsPerLine 10 and '|' at i=3 (skip 0), skip becomes 6 and i=4 maps to
                // cell 10, which is row 1, column 0. A '|' that already sits at column 0 only
                // decrements skip, so it takes no cell.
                if ((i + skip) % charsPerLine == 0) {
                    skip--;
                } else {
                    skip += charsPerLine - ((i + skip) % charsPerLine) - 1;
                }
                continue;
            }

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

  /**
   * Same grid scheme as drawWrappedText, but turned: characters run down a column and columns
   * advance leftwards by charWidth + 1 from startX. '|' ends the current column.
   */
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
        int charsPerCol = lineHeightLimit / charWidth;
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

            int cx = startX - (charWidth + 1) * ((skip + i) / charsPerCol);
            int cy = startY + offsetY + ((skip + i) % charsPerCol) * charHeight;

            if (cx < 0 || cx > w + 32) {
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
     * Images are stored back to back in one array, and boxes holds each image's byte length. Any
     * failure returns null, and images already built are dropped.
     */
    private Image[] splitImages(byte[] imgData, int[] boxes) {
        Image[] images = new Image[boxes.length];
        int offset = 0;

        try {
            for (int i = 0; i < boxes.length; i++) {
                images[i] = Image.createImage(imgData, offset, boxes[i]);
                offset += boxes[i];
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return images;
    }


    private byte[] readResource(int[] offsets,
                                String path,
                                int delta) {
        // The buffer size is the sum of offsets. Each byte read has delta subtracted and is cast
        // back to byte, so results wrap around.
        int totalLen = 0;

        for (int i = 0; i < offsets.length; i++) {
            totalLen += offsets[i];
        }

        byte[] data = new byte[totalLen];

        try {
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


    private void drawUnits(int mirror,
                          int index) {
        for (int i = 0; i < game.regionObjects[game.stage][game.currentRegion].length; i++) {

            drawIcon(
                    game.regionObjects[game.stage][game.currentRegion][i][2],  // part id
                    mirror,                          // direction / flip
                    game.regionObjects[game.stage][game.currentRegion][i][0],  // px
                    game.regionObjects[game.stage][game.currentRegion][i][1]  // py
            );
        }
    }


    private void drawIcon(int partId, int rotate,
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

        int[] frameTable = {
                45, 44, 43, 41,
                42, 41, 43, 44
        };

        // Object coordinates are relative to the view origin.
        int dx = game.viewX + x;
        int dy = game.viewY + y;

        drawTransformedRegion(
                15,
                frameTable[rotate],
                dx + parts[partId][1],
                dy + parts[partId][2],
                parts[partId][0],
                parts[partId][3]
        );
    }


    private void drawPanel(int px, int py,
                                       int pw, int ph,
                                       int flags,
                                       String text) {

        final int X1 = 8;
        final int X2 = w - 8;

        // In style 1, py and ph are row counts around the centre, not pixel edges. Horizontally
        // the panel always spans X1..X2, whatever px and pw hold.
        if (flags == 1) {
            py = centerY - py * 16;
            ph = centerY + ph * 16 + 16;
        }

        // 背景
        gfx.setColor(0);
        gfx.fillRect(X1, py, X2 - X1, ph - py);

        // 顶/底边框
        for (int i = 0; i < 14; i++) {
            drawSprite(13, 30, X1 + i * 16, py,
                    Graphics.LEFT | Graphics.TOP);
            drawTransformedRegion(13, 30, X1 + i * 16, ph,
                    Graphics.LEFT | Graphics.BOTTOM, 1);
        }

        // 左/右边框
        for (int i = 0; i < (ph - py) / 16; i++) {
            drawSprite(13, 31, X1, py + i * 16,
                    Graphics.LEFT | Graphics.TOP);
            drawTransformedRegion(13, 31, X2, py + i * 16,
                    Graphics.RIGHT | Graphics.TOP, 2);
        }

        // 四角
        drawSprite(13, 29, X1, py, Graphics.LEFT | Graphics.TOP);
        drawSprite(13, 32, X1, ph, Graphics.LEFT | Graphics.BOTTOM);
        drawTransformedRegion(13, 29, X2, py, Graphics.RIGHT | Graphics.TOP, 2);
        drawTransformedRegion(13, 32, X2, ph, Graphics.RIGHT | Graphics.BOTTOM, 2);

        // 文本
        drawWrappedText(
                gfx,
                text,
                X1 + 4,
                py + 4,
                X2 - X1 - 8,
                ph - py - 8,
                idleDelay
        );

        // ▼ 底部继续提示
        if (flags != 2) {
            drawSprite(13, 36, X1 + ((X2 - X1) >> 1), ph,
                    Graphics.HCENTER | Graphics.VCENTER);

            if (tick[frame] / 2 % 2 == 0 && game.messageTicks > 3) {
                drawSprite(13, 37, X1 + ((X2 - X1) >> 1), ph,
                        Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }


    public void drawMessage(int id, int id2) {
        // Negative bytes are placeholders filled from id2: -127 gives id2 % 1000 and -125 gives
        // id2 / 1000. With id2 = 12034 those are 34 and 12. -126 and -124 insert labelNames[id2],
        // the latter after a space. -123 inserts the player name, stored in uiTexts from index 6.
        if (id == -1 || id >= dialogueData.length) return;

        String msg = "";

        for (int i = 0; i < dialogueData[id].length; i++) {

            if (dialogueData[id][i] < 0) {

                if (dialogueData[id][i] == -127) {
                    msg += id2 % 1000;
                }

                if (dialogueData[id][i] == -126) {
                    msg += labelNames[id2];
                }

                if (dialogueData[id][i] == -125) {
                    msg += id2 / 1000;
                }

                if (dialogueData[id][i] == -124) {
                    msg += " " + labelNames[id2];
                }

                if (dialogueData[id][i] == -123) {
                    msg += "" + uiTexts[6 + game.player.nameIndex];
                }

            } else {
                msg += uiTexts[dialogueData[id][i]];
            }
        }

        // Style 1 makes drawPanel treat 3 and 3 as 16-px rows around centerY, which gives a panel
        // from centerY - 48 to centerY + 64.
        drawPanel(0, 3, 0, 3, 1, msg);
  }

    public void collectGarbage() {
        // Requests a collection, then yields so other threads can run.
        Runtime.getRuntime().gc();
        Thread.yield();
    }

}
