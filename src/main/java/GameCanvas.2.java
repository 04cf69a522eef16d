import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static long startTime;
    public static long lastTime;
    public static int frameCount;
    public static long deltaTime;
    private static final int[][] bandTable;
    public static GameCanvas instance;
    private static long sleepTime;
    public static int statusFlags;
    public static Random random;
    public static int screenWidth;
    public static int screenHeight;
    public static short selectedSlot;
    public static pacmanparty midlet;
    public static SpriteSheet[] sprites;
    public static int frameCounter;
    public static int gameMode;
    private static int previousState;
    private static int lastKey;
    public static boolean coreReady;
    public static boolean audioReady;
    public static UnitActor[] actors;
    public static boolean officialVendor;
    public static boolean resumeGame;
    public static int levelIndex;
    public static int counter;
    public static UnitActor currentBlock;
    public static boolean skinsLoaded;
    public static byte difficulty2;
    public static int transitionStep;
    public static short[] spriteSlots;
    public static short[] imageOwners;
    public static int objectCount;
    public static int sortedCount;
    public static UnitActor[] objects;
    public static byte[] mapBytes;
    public static int currentMap;
    public static short mapWidth;
    public static short mapHeight;
    public static short nextMapWidth;
    public static short nextMapHeight;
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int cameraX;
    public static int cameraY;
    public static int targetX;
    public static int targetY;
    public static int boardX;
    public static int boardY;
    public static int boardWidth;
    public static int boardHeight;
    public static int tileSize;
    public static int halfTile;
    public static int hudHeight;
    public static int hudY;
    public static int turnCount;
    public static int roundCount;
    public static int activePlayer;
    public static int dicePlayer;
    public static int firstPlayer;
    public static int secondPlayer;
    public static int turnPlayer;
    public static UnitActor[] playerActors;
    public static int[] scoreTable;
    public static int phaseTimer;
    public static int cheatMoves0;
    public static int cheatMoves1;
    public static int cheatMoves2;
    public static int cheatWinMinigame;
    public static SpriteSheet boardSprite;
    public static Level primaryOverlay;
    public static Level secondaryOverlay;
    public static int markerX;
    public static int markerY;
    public static int fadeStep;
    public static int anchor1X;
    public static int anchor1Y;
    public static int tokenWidth;
    public static int tokenHeight;
    public static int tokenStep;
    public static int anchor0X;
    public static int anchor0Y;
    public static int[] iconFrames;
    public static int boardLayout;
    public static boolean[] bonusFlags;
    public static int[] playerSkins;
    public static final int[] spriteAssignments;
    public static short[] stats;
    public static int achievementUnlock;

    /**
     * Any exception during a frame's update is swallowed here, and changeState is then skipped, so
     * a pending state waits for the next tick.
     */
    private static void tick(long now) {
        try {
            updateEffects();
            Menu.resetTimers();
            switch (gameMode) {
                case 0:
                    requestState(10);
                    officialVendor = ((MIDlet) midlet).getAppProperty("MIDlet-Vendor").trim().equals("NAMCO BANDAI Games Inc.");
                    break;
                case 10:
                    if (isGameOver()) {
                        statusFlags |= 4;
                        Menu.update();
                    }
                    break;
                case 20:
                    Menu.updateSplash(now);
                    break;
                case 30:
                    Menu.updateLoading(now);
                    break;
                case 40:
                    Menu.updateLogo();
                    break;
                case 45:
                    runScene();
                    break;
                case 48:
                    {
                        boolean done = false;
                        // All steps of the 48 sequence run in one tick. advanceScene returns
                        // isLevelClear in this mode, so with counter 20 the loop makes 21 calls.
                        // Step 1 preloads sounds and step 19 saves slot 0.
                        while (!done) {
                            done = advanceScene(0);
                        }
                        if (Menu.pendingArgs[0] != -1) {
                            Menu.dispatchCommand(2);
                            break;
                        }
                        Menu.onIdle();
                        break;
                    }
                case 50:
                    Menu.updateMenu();
                    break;
                case 55:
                    Menu.onTimer();
                    break;
                case 60:
                    if (processState()) {
                        requestState(80);
                    }
                    break;
                case 70:
                    if (processFrame()) {
                        requestState(90);
                        if (isLocked()) {
                            enterPhase(1);
                            break;
                        }
                        resetRound(false);
                        enterPhase(3);
                    }
                    break;
                case 80:
                    updateGame();
                    decayCountdowns(now);
                    break;
                case 90:
                    updateState(now);
                    break;
                case 95:
                    triggerGameOver();
                    break;
                case 100:
                    exitGame();
                    break;
                default:
                    break;
            }
            changeState();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * This only records the request. changeState applies it at the end of tick, so the last
     * request in a tick wins. A request equal to the current mode does not overwrite an earlier
     * one.
     */
    public static void requestState(int state) {
        if (state != gameMode) {
            lastKey = state;
        }
    }

    /**
     * Enters the pending state and runs that state's one-time setup. tick calls this after the
     * mode's update.
     */
    public static void changeState() {
        if (lastKey == gameMode) {
            return;
        }
        previousState = gameMode;
        gameMode = lastKey;
        switch (gameMode) {
            case 10:
                startSequence(10, 36);
                return;
            case 20:
                {
                    Menu.initAudio();
                    refresh();
                    syncScreen();
                    return;
                }
            case 30:
                {
                    Menu.loadSplash();
                    refresh();
                    syncScreen();
                    return;
                }
            case 40:
                {
                    Menu.initLogo();
                    refresh();
                    syncScreen();
                    return;
                }
            case 45:
                startSequence(45, 11);
                return;
            case 48:
                startSequence(48, 20);
                return;
            case 50:
                Menu.layoutScreen();
                if (Menu.transitioning) {
                    Resources.stopSound();
                    return;
                }
                break;
            case 55:
                if (Menu.kindOf(Menu.currentId) == 1 && Menu.kindOf(Menu.previousId) == 1) {
                    Menu.pulseCount = 5;
                    return;
                }
                if (Menu.kindOf(Menu.currentId) == 0 && Menu.kindOf(Menu.previousId) == 0) {
                    Menu.popup.setSelection(Menu.popup.selection + 2);
                    return;
                }
                // Switches straight on to 50 in the same call, so 50's layout runs now and
                // previousState ends up as 55.
                requestState(50);
                changeState();
                break;
            case 60:
                cleanupMemory();
                layoutMap(boardLayout);
                startSequence(60, 20);
                return;
            case 70:
                cleanupMemory();
                prepareTransition();
                // The sequence grows with fadeStep: fadeStep 3 gives counter 16, which is 17
                // steps.
                startSequence(70, 10 + 2 * fadeStep);
                return;
            case 80:
                markAllDirty();
                return;
            case 90:
                markAllDirty();
                return;
            case 95:
                Menu.clearToast();
                clearEffects();
                Resources.stopSound();
                return;
            default:
                break;
        }
    }

    public final void playerUpdate(Player player, String event, Object data) {
        Resources.onPlayerEvent(player, event);
    }

    private static void initEffects() {
        actors = new UnitActor[10];
        for (int i = 0; i < 10; i++) {
            actors[i] = new UnitActor(1, -1);
            actors[i].setAnimId(-1);
        }
    }

    private static void initLevelData(int effectId, int x, int y) {
        if (effectId < 0) {
            return;
        }
        actors[effectId].setTilePos(x, y);
    }

    /**
     * Returns whether the animation has finished; a negative id gives false.
     */
    private static boolean isEffectActive(int effectId) {
        if (effectId < 0) {
            return false;
        }
        return actors[effectId].isAnimDone();
    }

    /**
     * A finished animation is reset to -1 before update.
     */
    private static void updateEffects() {
        if (actors == null) {
            return;
        }
        for (int i = 0; i < 10; i++) {
            if (actors[i].isAnimDone()) {
                actors[i].setAnimId(-1);
            }
            actors[i].update();
        }
    }

    public static void clearEffects() {
        if (actors == null) {
            return;
        }
        for (int i = 0; i < 10; i++) {
            actors[i].setAnimId(-1);
        }
    }

    private static void drawHud(Graphics g) {
        switch (gameMode) {
            case 0:
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                break;
            case 10:
                drawPellets(g);
                break;
            case 20:
                Menu.drawSplash(g);
                break;
            case 30:
                Menu.drawLoading(g);
                break;
            case 40:
                Menu.drawLogo(g);
                break;
            case 45:
            case 60:
                drawProgress(g);
                break;
            case 48:
                Menu.paint(g);
                break;
            case 50:
                Menu.paint(g);
                break;
            case 55:
                Menu.draw(g);
                if (!Menu.transitioning && Menu.stateOf(Menu.currentId) != 1 && Menu.stateOf(Menu.currentId) != 2) {}
                break;
            case 70:
                drawProgress(g);
                break;
            case 80:
                drawScreen(g);
                break;
            case 90:
                drawBackground(g);
                break;
            case 95:
                drawLevel(g);
                break;
            default:
                break;
        }
        drawMaze(g);
        Menu.drawToast(g);
    }

    /**
     * Effects are drawn after the mode's screen and before the toast, with the clip reset to the
     * full screen.
     */
    private static void drawMaze(Graphics g) {
        if (actors == null) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < 10; i++) {
            actors[i].draw(g);
        }
    }

    public static void drawSprite(Graphics g, int bgColour) {
        g.setColor(bgColour);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * The popup is cleared before gc so its memory can be collected in the same pass.
     */
    private static void cleanupMemory() {
        Menu.clearPopup();
        System.gc();
    }

    /**
     * Once skinsLoaded is set, sprites 7 and 8 are not reloaded; only the assignments are redone.
     * Sprite 7 goes to player 0, slot 0 and boardSprite. Sprite 8 goes to players 1 and 2 and to
     * slots 4, 8, 12 and 16.
     */
    private static void setupSkins(boolean loaded) {
        if (!skinsLoaded) {
            loadSprite(7, true, false);
            loadSprite(8, false, true);
            sprites[7].overlay = primaryOverlay;
            sprites[8].overlay = secondaryOverlay;
        }
        spriteAssignments[0] = 7;
        for (int i = 1; i <= 4; i++) {
            spriteAssignments[i * 4] = 8;
        }
        boardSprite = sprites[7];
        if (playerActors[0] != null) {
            playerActors[0].sheetId = 7;
            playerActors[1].sheetId = 8;
            playerActors[2].sheetId = 8;
        }
        // skinsLoaded takes the argument, so passing false makes the next call reload both
        // sprites.
        skinsLoaded = loaded;
        for (int i = 0; i < 3; i++) {
            setPlayerSkin(i, playerSkins[i]);
        }
    }

    private static void initBoard() {
        // Anchor points are stored relative to the origin of the frame found by findFrame(34, 0).
        int frame = boardSprite.findFrame(34, 0);
        tokenWidth = boardSprite.frameWidth(frame);
        tokenHeight = boardSprite.frameHeight(frame);
        tokenStep = 20;
        anchor1X = boardSprite.pointX(frame, 1) - boardSprite.frameX(frame);
        anchor1Y = boardSprite.pointY(frame, 1) - boardSprite.frameY(frame);
        anchor0X = boardSprite.pointX(frame, 0) - boardSprite.frameX(frame);
        anchor0Y = boardSprite.pointY(frame, 0) - boardSprite.frameY(frame);
        bonusFlags = new boolean[3];
    }

    // Runs one loading step per call; returns true once all steps are done.
    private static boolean isGameOver() {
        // Each case leaves through the labelled block. Only steps 16 to 36, and step 15 when
        // Cheat-UnlockMinigames is set, reach the sleep or advanceScene below. startSequence(10,
        // 36) makes this run steps 0 to 36, one per tick.
        loading: {
            switch (levelIndex) {
                case 0:
                    Resources.init();
                    sprites = new SpriteSheet[21];
                    initFonts();
                    break loading;
                case 1:
                    loadSprite(19, true, false);
                    loadSprite(9, false, false);
                    loadSprite(18, false, false);
                    loadSprite(20, false, true);
                    break loading;
                // Steps 2 to 6 share one open image pack: step 2 opens it and step 6 closes it.
                // These steps must stay in order, with nothing else selecting from ResourcePack
                // between them.
                case 2:
                    primaryOverlay = loadOverlay(8, true, false);
                    break loading;
                case 3:
                    secondaryOverlay = loadOverlay(9, false, false);
                    break loading;
                case 4:
                    loadSpriteImages(9, 10, false, false);
                    break loading;
                case 5:
                    loadSpriteImages(19, 20, false, false);
                    break loading;
                case 6:
                    loadSpriteImages(18, 19, false, false);
                    loadSpriteImages(20, 21, false, true);
                    break loading;
                case 7:
                    Resources.loadExtras();
                    iconFrames = new int[12];
                    break loading;
                // Needs the overlays from steps 2 and 3, which setupSkins attaches to sprites 7
                // and 8. initBoard then reads boardSprite, which setupSkins sets.
                case 8:
                    setupSkins(true);
                    initBoard();
                    break loading;
                // Reads sprite 19, created in step 1 with its images loaded in step 5, into the
                // array allocated in step 7.
                case 9:
                    for (int i = 0; i < 12; i++) {
                        iconFrames[i] = sprites[19].frameAt(10 + i, 0);
                    }
                    break loading;
                case 10:
                case 13:
                    break loading;
                // Creates the effect actors. Until then updateEffects, clearEffects and drawMaze
                // return early on their null check.
                case 11:
                    Menu.prepare();
                    initEffects();
                    break loading;
                case 12:
                    prepareBoard();
                    Menu.loadSection(0);
                    Menu.loadSection(1);
                    Menu.loadSection(2);
                    prepareStage();
                    break loading;
                case 14:
                    initSound();
                    break loading;
                case 15:
                    {
                        System.gc();
                        String startCookies;
                        if ((startCookies = ((MIDlet) midlet).getAppProperty("Cheat-StartCookies")) != null) {
                            // The cast to short wraps values outside -32768 to 32767; for example,
                            // 40000 becomes -25536.
                            stats[8] = (short) Integer.parseInt(startCookies.trim());
                        }
                        String startPCookies;
                        if ((startPCookies = ((MIDlet) midlet).getAppProperty("Cheat-StartPCookies")) != null) {
                            stats[9] = (short) Integer.parseInt(startPCookies.trim());
                        }
                        cheatMoves0 = 0;
                        cheatMoves1 = 0;
                        cheatMoves2 = 0;
                        String player0Moves;
                        if ((player0Moves = ((MIDlet) midlet).getAppProperty("Cheat-Player0MoveXSquares")) != null) {
                            cheatMoves0 = Integer.parseInt(player0Moves.trim());
                        }
                        String player1Moves;
                        if ((player1Moves = ((MIDlet) midlet).getAppProperty("Cheat-Player1MoveXSquares")) != null) {
                            cheatMoves1 = Integer.parseInt(player1Moves.trim());
                        }
                        String player2Moves;
                        if ((player2Moves = ((MIDlet) midlet).getAppProperty("Cheat-Player2MoveXSquares")) != null) {
                            cheatMoves2 = Integer.parseInt(player2Moves.trim());
                        }
                        cheatWinMinigame = -1;
                        String winMinigame;
                        if ((winMinigame = ((MIDlet) midlet).getAppProperty("Cheat-WinMinigame")) != null) {
                            cheatWinMinigame = Integer.parseInt(winMinigame.trim());
                        }
                        // -2 means no achievement cheat. The property's presence alone sets -1,
                        // whatever its value. Menu.cheatUnlock is cleared only when that property
                        // is absent, and set only when Cheat-UnlockMinigames trims to exactly
                        // true.
                        achievementUnlock = -2;
                        String unlockAchievements;
                        if ((unlockAchievements = ((MIDlet) midlet).getAppProperty("Cheat-UnlockAchievements")) != null) {
                            achievementUnlock = -1;
                        } else {
                            Menu.cheatUnlock = false;
                        }
                        String unlockMinigames;
                        if ((unlockMinigames = ((MIDlet) midlet).getAppProperty("Cheat-UnlockMinigames")) != null) {
                            if (unlockMinigames.trim().compareTo("true") == 0) {
                                Menu.cheatUnlock = true;
                            }
                            // A plain break leaves only the switch, so this step falls through to
                            // the 50 ms sleep below.
                            break;
                        }
                        break loading;
                    }
                default:
                    break;
            }
            // With a resume index set, advanceScene(16) makes step 17 preload sounds and step 35
            // save slot 0. gameMode is 10 here, so it never advances levelIndex itself.
            if (Menu.resumeIndex != -1 && levelIndex >= 16 && levelIndex < 36) {
                advanceScene(16);
            } else {
                try {
                    Thread.sleep(50L);
                } catch (Exception ex) {}
            }
        }
        return isLevelClear();
    }

    private static void initFonts() {
        // Runs once. The title font and the menu and text fonts each come from loading font 0.
        if (!coreReady) {
            Resources.openFonts();
            Resources.loadFont(0);
            Resources.setFont(0);
            Menu.titleFont = Resources.currentFont;
            Resources.loadFont(0);
            Resources.setFont(0);
            Menu.menuFont = Resources.currentFont;
            Menu.textFont = Resources.currentFont;
            coreReady = true;
            refresh();
        }
    }

    private static void initSound() {
        if (!audioReady) {
            Resources.loadTexts();
            Resources.loadSounds();
            Menu.loadSection(4);
            // Music follows the resume index only when resuming with one set; otherwise it uses
            // index 0.
            Resources.playMusic(Resources.musicFor(resumeGame && Menu.resumeIndex != -1 ? Menu.resumeIndex : 0));
            Resources.setSoundMode(2);
            audioReady = true;
            refresh();
        }
    }

    private static boolean processFrame() {
        loadStep(0, levelIndex);
        return isLevelClear();
    }

    /**
     * The flags are packed into difficulty2 as bits: 1 is allowPause, 2 is withTransition and 4 is
     * active.
     */
    public static void enterScene(int index, boolean withTransition, boolean active, boolean allowPause) {
        transitionStep = index;
        difficulty2 = 0;
        if (withTransition) {
            difficulty2 |= 2;
        }
        if (active) {
            difficulty2 |= 4;
        }
        if (allowPause) {
            difficulty2 |= 1;
        }
        requestState(45);
    }

    /**
     * Steps 0 to 5 eat pellets when bit 2 is set, and step 6 releases resources when bit 4 is set.
     * Steps from 7 run Menu phases from 0 when bit 1 is set; with counter 11 those are phases 0 to
     * 4.
     */
    private static void runScene() {
        if (levelIndex >= 7) {
            if ((difficulty2 & 1) != 0) {
                Menu.runPhase(levelIndex - 7);
            }
        } else if (levelIndex >= 6) {
            if ((difficulty2 & 4) != 0) {
                releaseResources();
            }
        } else if ((difficulty2 & 2) != 0) {
            eatPellet(levelIndex);
        }
        if (isLevelClear()) {
            if (transitionStep == 25) {
                // The third argument is the remaining player, since indices 0, 1 and 2 sum to 3.
                // Players 0 and 2 leave 1.
                Menu.setTarget(firstPlayer, secondPlayer, 3 - firstPlayer - secondPlayer);
            } else {
                if (transitionStep != 19 && transitionStep != 20 && transitionStep != 21) {
                    Menu.pushState(transitionStep);
                } else {
                    // Screens 19 to 21 push state 2 and then two screens. Only 19 adds
                    // Menu.currentVariant to its argument.
                    byte middle = 0;
                    if (transitionStep == 19) {
                        middle = Menu.currentVariant;
                    }
                    Menu.pushState(2);
                    Menu.pushScreen(18, Menu.pendingCount + 1);
                    Menu.pushScreen(transitionStep, 2 + middle);
                }
                Menu.closeScreen();
            }
        }
        refresh();
    }

    private static boolean advanceScene(int startingLevel) {
        switch (levelIndex - startingLevel) {
            case 1:
                Resources.preloadSounds();
                break;
            case 19:
                {
                    Menu.saveSlot(0);
                    refresh();
                    break;
                }
            default:
                break;
        }
        if (gameMode == 48) {
            return isLevelClear();
        }
        return false;
    }

    /**
     * Resets the step counter for a staged sequence; the mode itself switches at the next
     * changeState. currentBlock is created once and then reused.
     */
    private static void startSequence(int state, int steps) {
        levelIndex = 0;
        counter = steps;
        requestState(state);
        if (currentBlock == null) {
            currentBlock = new UnitActor(0, 7);
        }
        // Sound that is playing when a sequence starts is stopped and marked paused.
        if (Resources.soundPlaying) {
            Resources.stopSound();
            Resources.setPaused(true);
        }
        refresh();
    }

    /**
     * Advances one step and returns true once levelIndex passes counter, so counter N gives N + 1
     * steps, 0 to N.
     */
    private static boolean isLevelClear() {
        levelIndex++;
        refresh();
        if (levelIndex > counter) {
            return true;
        }
        return false;
    }

    private static void drawPellets(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setClip(0, 0, screenWidth, screenHeight);
        fillScreenColor(g, 27625, 59866);
        if (gameMode != 10 && gameMode != 48) {
            drawLoadingText(g);
        }
        // The segment is 1/80 of the longer side, but at least 3 px. For 240x320 the segment is 4
        // and barWidth is 236, rounded down to a multiple of segment/2. x starts at 2 and squares
        // step 6 px. counter must not be zero.
        int longSide = screenWidth >= screenHeight ? screenWidth : screenHeight;
        int segmentSize = longSide / 80 >= 3 ? longSide / 80 : 3;
        int barWidth = (screenWidth - segmentSize) / (segmentSize / 2) * (segmentSize / 2);
        int x = (screenWidth - barWidth) / 2;
        // end includes the left margin. At levelIndex 0, end is 0, which is below x, so no square
        // is drawn.
        int end = (x + barWidth) * levelIndex / counter;
        for (; x <= end; x += segmentSize + segmentSize / 2) {
            // The shadow offset is segment/4, at least 1 px. The shadow is drawn first so the
            // square covers it.
            int shadow = 1 >= segmentSize / 4 ? 1 : segmentSize / 4;
            g.setColor(6758926);
            g.fillRect(x + shadow, screenHeight - segmentSize * 3 / 2 + shadow, segmentSize, segmentSize);
            g.setColor(16774796);
            g.fillRect(x, screenHeight - segmentSize * 3 / 2, segmentSize, segmentSize);
        }
    }

    private static void drawProgress(Graphics g) {
        drawPellets(g);
    }

    private static void drawLoadingText(Graphics g) {
        Resources.setFont(0);
        // Animated dots, padded with spaces to four characters
        String loading = "";
        for (int i = 0; i < 4; i++) {
            char dot = i < frameCounter % 4 ? '.' : ' ';
            loading = new StringBuffer().append(loading).append(dot).toString();
        }
        int longSide = screenWidth >= screenHeight ? screenWidth : screenHeight;
        int segmentSize = longSide / 80 >= 3 ? longSide / 80 : 3;
        // Width is measured with a fixed three dots. The text is anchored BOTTOM|LEFT (36), so it
        // does not shift as the dots change.
        int width = Resources.textWidth(152) + Resources.stringWidth("...");
        Resources.drawString(g, new StringBuffer().append(Resources.text(152)).append(loading).toString(),
                screenWidth - width - 8, screenHeight - segmentSize * 3 / 2, 36);
    }

    public static void loadSprite(int spriteId, boolean async) {
        loadSprite(spriteId, async, async);
    }

    /**
     * openPack and closePack let a caller load several sprites under one open sprite pack. With
     * both false, the pack must already be open.
     */
    public static void loadSprite(int spriteId, boolean openPack, boolean closePack) {
        if (openPack) {
            ResourcePack.open("s", 21, Resources.spriteFiles);
        }
        ResourcePack.select(spriteId);
        sprites[spriteId] = new SpriteSheet();
        sprites[spriteId].load();
        if (closePack) {
            ResourcePack.close();
        }
    }

    public static void loadSpriteImages(int spriteId, int imageId, boolean usePack) {
        loadSpriteImages(spriteId, imageId, usePack, usePack);
    }

    /**
     * sprites[spriteId] must already exist; this fills in its images from image entry imageId.
     */
    public static void loadSpriteImages(int spriteId, int imageId, boolean openPack, boolean closePack) {
        if (openPack) {
            ResourcePack.open("i", 22, Resources.imageFiles);
        }
        ResourcePack.select(imageId);
        sprites[spriteId].loadImages(true);
        if (closePack) {
            ResourcePack.close();
        }
    }

    private static Level loadOverlay(int imageId, boolean openPack, boolean closePack) {
        if (openPack) {
            ResourcePack.open("i", 22, Resources.imageFiles);
        }
        ResourcePack.select(imageId);
        Level overlay;
        (overlay = new Level()).loadImages(true);
        if (closePack) {
            ResourcePack.close();
        }
        return overlay;
    }

    // Advances some animations by a random number of frames so they do not run in step.
    private static void desyncAnimations() {
        for (int i = 0; i < objectCount; i++) {
            UnitActor actor;
            int animId;
            if ((animId = (actor = objects[i]).getAnimId()) >= 180 || animId == 166) {
                // The sign bit is cleared before %, so steps is 0 to 15 and the loop advances 1 to
                // 16 frames.
                for (int steps = (random.nextInt() & 0x7fffffff) % 16; steps >= 0; steps--) {
                    actor.advance();
                }
            }
        }
    }

    // Inserts the actor into the objects list, kept sorted by depth; returns its index.
    private static int insertSorted(UnitActor actor) {
        if (actor == null) {
            return -1;
        }
        int index;
        if (sortedCount == 0) {
            index = 0;
        } else if (objects[sortedCount - 1].depth < actor.depth) {
            index = sortedCount;
        } else {
            // Equal depths go before existing ones. For depths 1, 3, 5 plus a new 3, the scan
            // stops at index 1 and the tail shifts right, giving 1, new 3, 3, 5. objects must have
            // room for sortedCount + 1.
            for (index = 0; index < sortedCount - 1 && objects[index].depth < actor.depth; index++) {}
            for (int k = sortedCount; k >= index + 1; k--) {
                objects[k] = objects[k - 1];
            }
        }
        objects[index] = actor;
        sortedCount++;
        return index;
    }

    private static void loadMap(int mapIndex) {
        ResourcePack.open("l", 6, Resources.levelFiles);
        // Map data sits at odd entries of the level pack: map 2 reads entry 5. nextMapWidth and
        // nextMapHeight must be set before this call.
        mapBytes = ResourcePack.read(mapIndex * 2 + 1);
        ResourcePack.close();
        mapWidth = nextMapWidth;
        mapHeight = nextMapHeight;
        // The camera is fixed-point with 10 fraction bits, 1024 per pixel. Tiles are 8 px and 20
        // px of the height are left out. The camera starts at the bottom-right: a 40-tile-wide map
        // on a 240 px screen gives (320 - 240) << 10 = 81920. A map smaller than the screen gives
        // a negative value.
        cameraX = (mapWidth * 8 - screenWidth) << 10;
        cameraY = (mapHeight * 8 - (screenHeight - 20)) << 10;
        cameraY &= ~0x3ff;
    }

    /**
     * Loads only sprites that are wanted (spriteSlots not -1) and not yet loaded, all under one
     * open pack.
     */
    private static void loadMissingSprites() {
        ResourcePack.open("s", 21, Resources.spriteFiles);
        for (int i = 0; i < 21; i++) {
            if (spriteSlots[i] != -1 && sprites[i] == null) {
                loadSprite(i, false, false);
            }
        }
        ResourcePack.close();
    }

    /**
     * imageOwners[i] names the sprite that receives image i, or -1 for none. Those sprites must
     * already be loaded, as loadMissingSprites does.
     */
    private static void loadAssignedImages() {
        ResourcePack.open("i", 22, Resources.imageFiles);
        for (int i = 0; i < 22; i++) {
            short owner;
            if ((owner = imageOwners[i]) != -1) {
                loadSpriteImages(owner, i, false);
            }
        }
        ResourcePack.close();
    }
}
