package app.data;

/**
 * What GameScreen asks of its host: one draw method per screen that dispatchState draws, the
 * fade and message overlay, and the loading and freeing of images.
 */
public interface GameListener {
    void drawLoading(int frame);

    void drawProgress(int total);

    void drawLevelSelect(int level);

    void drawSurvivalIntro(int selection);

    void drawMenuScreen(int page, int cursor);

    void drawReturnHint(int frame);

    void drawGame(int[][] drawList);

    void drawSurvivalGame(int[][] drawList);

    void drawPauseMenu(int item);

    void drawUpgrade(int selectedItem, int totalExp);

    void drawLoadingProgress(int total);

    void drawVictoryText();

    void drawTransitionFrame();

    void drawGameOver(int selection);

    void drawResults(int mode, int rank);

    void drawSoundPrompt(int selection);

    void drawClearArchivePrompt(int selection);

    void drawQuitPrompt(int selection);

    void drawMap(int mapIndex, int room);

    void drawSplash();

    void updateTransition();

    void drawMessage(int index, int value);

    void stop();

    void collectGarbage();

    boolean isImageNull(int index);

    void loadImages(int index);

    void drawTiledBackground(int index, int sourceType);

    void unloadImage(int index);

    void unloadTransient();

    void unloadImages();

    void setTimers(int[] timers);
}
