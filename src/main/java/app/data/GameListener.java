package app.data;

/**
 * What GameScreen asks of its host: one draw method per screen that dispatchState draws, the
 * fade and message overlay, and the loading and freeing of images.
 */
public interface GameListener {
    void drawLoading(int frame);

    void drawProgress(int total);

    void drawLevelSelect(int progress);

    void drawSurvivalIntro(int selection);

    void drawMenuScreen(int type, int progress);

    void drawReturnHint(int frame);

    void drawGame(int[][] aiData);

    void drawSurvivalGame(int[][] table);

    void drawPauseMenu(int item);

    void drawUpgrade(int selectedItem, int totalExp);

    void drawLoadingProgress(int total);

    void drawVictoryText();

    void drawTransitionFrame();

    void drawGameOver(int selection);

    void drawResults(int mode, int rank);

    void drawSoundPrompt(int type);

    void drawClearArchivePrompt(int selection);

    void drawQuitPrompt(int selection);

    void drawMap(int mapIndex, int ringId);

    void drawSplash();

    void updateTransition();

    void drawMessage(int index, int time);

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
