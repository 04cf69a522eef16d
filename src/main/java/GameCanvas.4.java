import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static long keyHeld;
    public static long comboMask;
    public static int selectedOption;
    public static long[] timers;
    public static long frameTime;
    private static long lastKey;
    private static boolean paused;
    private static long lastTick;
    private static final int[][] dataTable;
    public static int menuCursor;
    public static GameCanvas instance;
    public static boolean soundEnabled;
    private static long startTime;
    private static long pauseTime;
    public static int nextState;
    public static Random random;
    public static int screenWidth;
    public static int screenHeight;
    public static int frameCount;
    private static byte keyRepeat;
    public static pacmanparty midlet;
    public static SpriteSheet[] sprites;
    public static int canvasMode;
    private static int savedCanvasMode;
    public static boolean repaintNeeded;
    public static UnitActor[] actors;
    public static int loadStep;
    public static int score;
    public static short[] tileMap;
    public static UnitActor[] markers;
    public static byte[] levelData;
    public static int bonusPoints;
    public static int turnCount;
    public static int roundCount;
    public static short mapColumns;
    public static short mapRows;
    public static boolean cameraInit;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static Image[] tileImages;
    public static int viewTilesX;
    public static int viewTilesY;
    public static int prevCameraX;
    public static int prevCameraY;
    // Camera position in 22.10 fixed point.
    public static int cameraX;
    public static int cameraY;
    public static int cameraLimitX;
    public static int cameraLimitY;
    public static int drawOffsetX;
    public static int drawOffsetY;
    public static int cameraPixelX;
    public static int cameraPixelY;
    public static int targetX;
    public static int targetY;
    public static int focusX;
    public static int focusY;
    public static byte[] tileTransforms;
    public static byte[] tileAttributes;
    public static boolean[] tileMarks;
    public static int lives;
    public static int coins;
    public static int[] reelSymbols;
    public static boolean[] reelSpinning;
    public static boolean[] reelStopped;
    public static int[] reelLabelX;
    public static int[] reelLabelY;
    public static int winnings;
    public static int slotX;
    public static int slotY;
    public static int slotHeight;
    public static int slotWidth;
    public static int reelWidth;
    public static int reelHeight;
    public static int reelTop;
    public static int maxSymbolHeight;
    public static int reelLength;
    public static int[] reelPositions;
    public static int[] reelSpeeds;
    public static int[] reelX;
    public static int[] reelStopOffset;
    public static byte[] reelSymbolOrder;
    public static int[][] reelItemX;
    public static int[][] reelItemY;
    public static int[][] reelItemFrame;
    public static int[] reelItemCount;
    public static int barWidth;
    public static int lastButton;
    public static int inputDelay;
    public static boolean ended;
    public static int bubbleTextId;
    public static int bubbleOwner;
    public static int routeCount;
    public static int[][] routes;
    public static boolean attacking;
    public static int menuChoice;
    public static int activeActor;
    public static UnitActor activeSprite;
    public static byte firstRun;
    public static int moveCount;
    public static int activeUnit;
    public static int playState;
    public static boolean fadeIn;
    public static boolean pendingLoad;
    public static byte loadKind;
    public static int currentLevel;
    public static int cameraPhase;
    public static int markerStart;
    public static UnitActor[] players;
    public static UnitActor cursorItem;
    public static int stepCount;
    public static UnitActor[] enemySprites;
    public static UnitActor[] hudButtons;
    public static int targetCount;
    public static int itemCount;
    public static int[] itemFlags;
    public static UnitActor[] itemActors;
    public static int[] itemX;
    public static int[] itemY;
    public static int[] itemTypes;
    public static int[] itemValues;
    public static int[] pathNodes;
    public static UnitActor[] hudSprites;
    public static int blinkCounter;
    public static int opponentId;
    public static int messageBoxY;
    public static UnitActor[] focusSprites;
    public static int infoTextId;
    public static UnitActor activeBlock;
    public static int secondOptionY;
    public static int firstOptionY;
    public static int statusValue;
    public static int[] levelTable;
    public static boolean gcRequested;
    public static int roundNumber;
    public static int bufferY;
    public static byte bufferA;
    public static byte bufferB;
    public static byte bufferC;
    public static byte bufferD;
    public static int[] initialIds;
    public static final int[] playerInfo;

    private static void pushClip(final int x, final int y, final int width, final int height, final Graphics graphics) {
        // clipRect intersects with the current clip, which is why the clip is reset first.
        resetClip(graphics);
        graphics.clipRect(x, y, width, height);
    }

    private static void setBufferClip(final int x, final int y, final int width, final int height) {
        backGraphics.setClip(x, y, width, height);
    }

    private static void drawTile(final Graphics graphics, final byte tile, final int x, final int y, final int transformIndex) {
        // Masking undoes byte sign extension, so tiles 128..255 index correctly.
        final int index = tile & 0xff;
        if (tileTransforms != null) {
            // Anchor 20 is TOP | LEFT. The transform is looked up by transformIndex, not by the
            // tile number.
            graphics.drawRegion(tileImages[index], 0, 0, 8, 8, tileTransforms[transformIndex], x, y, 20);
            return;
        }
        graphics.drawImage(tileImages[index], x, y, 20);
    }

    private static void updateCamera() {
        // Limits are computed and the camera snaps to the focus only while cameraInit is false.
        // Later calls keep the old limits, so a new map or screen size needs cameraInit cleared.
        // The view height is screenHeight - 20 because the world is drawn 20 pixels down.
        if (!cameraInit) {
            // Subtraction binds tighter than the shift, so the whole pixel difference is shifted:
            // 64 columns on a 240-pixel screen give (512 - 240) << 10 = 278528.
            cameraLimitX = mapColumns * 8 - screenWidth << 10;
            cameraLimitY = mapRows * 8 - (screenHeight - 20) << 10;
            targetX = focusX - (screenWidth / 2 << 10);
            targetY = focusY - ((screenHeight - 20) / 2 << 10);
            cameraX = targetX;
            cameraY = targetY;
        }
        int tx = targetX;
        int ty = targetY;
        // Saved before any change, so isCameraMoving reports whether this call moved the camera.
        prevCameraX = cameraX;
        prevCameraY = cameraY;
        if (tx < 0) tx = 0;
        if (tx > cameraLimitX) tx = cameraLimitX;
        if (ty < 0) ty = 0;
        if (ty > cameraLimitY) ty = cameraLimitY;
        // Horizontal scrolling is limited to 128 pixels per step.
        if (tx > cameraX && tx - cameraX > 131072) tx = cameraX + 131072;
        if (tx < cameraX && cameraX - tx > 131072) tx = cameraX - 131072;
        if (!cameraInit) {
            cameraX = tx;
            cameraY = ty;
        } else {
            // The camera moves halfway to the clamped target each call. From 0 toward 40960 (40
            // pixels) it goes 20480, 30720, 35840 and so on.
            cameraX = cameraX + tx >> 1;
            cameraY = cameraY + ty >> 1;
        }
        // Clearing the low 10 bits keeps the camera on whole pixels, so cameraPixelX and the draw
        // offsets agree exactly.
        cameraX &= -1024;
        cameraY &= -1024;
        if (cameraX < 0) cameraX = 0;
        if (cameraY < 0) cameraY = 0;
        if (cameraX > cameraLimitX - screenWidth) cameraX = cameraLimitX - screenWidth;
        if (cameraY > cameraLimitY - (screenHeight - 20)) {
            cameraY = cameraLimitY - (screenHeight - 20);
        }
        // The upper clamp can leave low bits set, so the fraction is cleared again before the
        // pixel values are taken.
        cameraX &= -1024;
        cameraY &= -1024;
        cameraPixelX = cameraX >> 10;
        cameraPixelY = cameraY >> 10;
        postSceneEvent();
        // Only the first update switches sound on. cameraInit is set last so that the checks above
        // still see it false on that call.
        if (!cameraInit) {
            setSound(true);
        }
        cameraInit = true;
    }

    private static void centerOn(final UnitActor spawner) {
        cameraX = spawner.posX - (screenWidth / 2 << 10);
        cameraY = spawner.posY - ((screenHeight - 20) / 2 << 10);
        targetX = cameraX;
        targetY = cameraY;
        focusX = spawner.posX;
        focusY = spawner.posY;
        // A previous position of -1 makes isCameraMoving report movement until the next
        // updateCamera, unless cameraX is itself -1. The target is left unclamped here;
        // updateCamera clamps it.
        prevCameraX = -1;
        prevCameraY = -1;
    }

    public static boolean isCameraMoving() {
        return cameraX != prevCameraX || cameraY != prevCameraY;
    }

    private static void offsetX(final int dx) {
        // The offset is fixed point and relative to the current camera, not the previous target;
        // the focus follows the new target's centre.
        targetX = cameraX + dx;
        focusX = targetX + (screenWidth / 2 << 10);
    }

    private static void offsetY(final int dy) {
        targetY = cameraY + dy;
        focusY = targetY + ((screenHeight - 20) / 2 << 10);
    }

    private static void initSymbols() {
        // Shuffle symbols 1..8 into slots 1..8 without repeats.
        for (int i = 0; i < 9; ++i) {
            if (i >= 1) {
                boolean dup;
                do {
                    // Clearing the sign bit keeps the remainder in 0..7, so the symbol is 1..8.
                    reelSymbolOrder[i] = (byte)(1 + (random.nextInt() & Integer.MAX_VALUE) % 8);
                    dup = false;
                    // j starts at 0, so reelSymbolOrder[0] joins the duplicate check although this
                    // method never writes it. It must hold a value outside 1..8, or the eighth
                    // slot can never find a free symbol and the do-loop never ends.
                    for (int j = 0; j < i; ++j) {
                        if (reelSymbolOrder[i] == reelSymbolOrder[j]) {
                            dup = true;
                            break;
                        }
                    }
                } while (dup);
            }
        }
        // maxSymbolHeight is only ever raised here, so a larger value left from an earlier call is
        // kept.
        for (int i = 1; i <= 8; ++i) {
            final int h = sprites[19].getFrameHeight(reelSymbolOrder[i], 0);
            if (h > maxSymbolHeight) maxSymbolHeight = h;
        }
        // Every symbol takes maxSymbolHeight plus a 6-pixel gap; with a tallest symbol of 20 the
        // strip is 8 * 26 = 208 pixels.
        reelLength = 8 * (maxSymbolHeight + 6);
        for (int i = 0; i < 3; ++i) {
            // Each reel gets its own speed of 12 to 16 pixels per spinReels call.
            reelSpeeds[i] = 12 + (random.nextInt() & Integer.MAX_VALUE) % 5;
        }
        slotHeight = sprites[18].getFrameHeight(1, 0);
        slotWidth = sprites[18].getFrameWidth(1, 0);
        reelHeight = sprites[18].getFrameHeight(2, 0);
        reelWidth = sprites[18].getFrameWidth(2, 0);
        layoutReels();
    }

    private static void layoutReels() {
        barWidth = 88;
        if (canvasMode == 80 || savedCanvasMode == 80) {
            resetTimerCounter(isLandscape() ? 197 : 222);
        }
        slotX = screenWidth - slotWidth >> 1;
        // The shift applies to the whole difference, halving the height left over by the slot and
        // three text lines. The result is at least 20 in landscape and always 8 in portrait.
        slotY = screenHeight - 3 * Font.fontHeight - slotHeight >> 1;
        if (slotY < 20) slotY = 20;
        if (!isLandscape()) {
            slotY = 8;
        }
        reelTop = slotY + sprites[18].getPartY(2, 0);
        for (int i = 0; i < 3; ++i) {
            // The first two reels swap places on screen.
            int idx = i;
            if (i == 0) idx = 1;
            else if (i == 1) idx = 0;
            reelX[idx] = slotX + sprites[18].getPartX(2, i);
            reelLabelX[idx] = reelX[idx] + 2;
            reelLabelY[idx] = reelTop - 5;
        }
        // The frame is painted into the back buffer using the reel positions just computed, so
        // this must stay last and backGraphics must exist.
        drawSlotFrame(backGraphics);
    }

    private static void drawReel(final Graphics graphics, final int i) {
        final int border = sprites[18].getFrameHeight(7, 0);
        // setClip replaces any earlier clip and keeps symbols inside the top and bottom borders.
        graphics.setClip(reelX[i], reelTop + border, reelWidth, reelHeight - 2 * border);
        for (int j = 0; j < reelItemCount[i]; ++j) {
            sprites[19].drawFrame(graphics, reelItemFrame[i][j], 0, reelItemX[i][j], reelItemY[i][j], 0);
        }
    }

    private static void fillReel(final int i) {
        reelItemCount[i] = 0;
        final int accum = reelPositions[i];
        final int col = reelX[i];
        final int step = maxSymbolHeight + 6;
        // reelPositions is in pixels along the strip: strip picks the symbol at the top and offset
        // is how far it has scrolled. With maxSymbolHeight 20 (step 26), position 62 gives strip 2
        // and offset 10, so symbol 3 starts at reelTop - 10.
        final int strip = accum / step;
        final int offset = accum % step;
        int frame = 1 + strip;
        int y = reelTop - offset;
        // Once offset reaches maxSymbolHeight, only the 6-pixel gap of the top symbol is left, so
        // drawing starts with the next one. Position 75 gives offset 23 and symbol 4 at reelTop +
        // 3.
        if (offset >= maxSymbolHeight) {
            y = reelTop + step - offset;
            if (++frame > 8) frame = 1;
        }
        do {
            final int h = sprites[19].getFrameHeight(reelSymbolOrder[frame], 0);
            // While the reel spins, the last symbol whose top lies above the centre line wins,
            // because y grows down this loop. reelStopOffset is the distance from that top to the
            // centre line, and reelSymbols[i] keeps its id once spinning ends.
            if (y < reelTop + reelHeight / 2 && reelSpinning[i]) {
                reelStopOffset[i] = reelTop + reelHeight / 2 - y;
                reelSymbols[i] = reelSymbolOrder[frame];
            }
            reelItemCount[i]++;
            reelItemX[i][reelItemCount[i] - 1] = col + reelWidth / 2;
            // Shorter symbols are centred vertically inside the maxSymbolHeight slot.
            reelItemY[i][reelItemCount[i] - 1] = y + (maxSymbolHeight - h) / 2;
            reelItemFrame[i][reelItemCount[i] - 1] = reelSymbolOrder[frame];
            y += step;
            if (++frame > 8) frame = 1;
        } while (y < reelTop + reelHeight + 30);
    }

    private static void spinReels() {
        for (int i = 0; i < 3; ++i) {
            if (!reelSpinning[i] && reelSpeeds[i] != 0) {
                reelSpeeds[i] = 0;
                reelStopped[i] = true;
                // A reel stops only once, because its speed goes to zero and later calls take the
                // other branch with speed 0. Subtracting reelStopOffset moves the strip down until
                // the recorded symbol's top sits on the centre line. The offset is at most one
                // step, so a single wrap by reelLength is enough.
                reelPositions[i] -= reelStopOffset[i];
                if (reelPositions[i] < 0) reelPositions[i] += reelLength;
            } else {
                // Positions fall, so symbols move down the window. One add of reelLength keeps the
                // position in 0..reelLength-1 as long as the speed is no larger than reelLength.
                reelPositions[i] -= reelSpeeds[i];
                if (reelPositions[i] < 0) reelPositions[i] += reelLength;
            }
            fillReel(i);
        }
    }

    private static void drawSlotFrame(final Graphics graphics) {
        final int tx = getCameraTileX();
        final int ty = getCameraTileY();
        graphics.setColor(-1275046895);
        graphics.fillRect(slotX + 1 + tx, slotY + 1 + ty, slotWidth - 2, slotHeight - 2);
        for (int i = 0; i < 3; ++i) {
            graphics.setColor(441599);
            graphics.fillRect(reelX[i] + 2 + tx, reelTop + 2 + ty, reelWidth - 4, reelHeight - 4);
        }
        sprites[18].drawFrame(graphics, 1, 0, slotX + tx, slotY + ty, 0);
    }

    private static void drawReels(final Graphics graphics) {
        for (int i = 0; i < 3; ++i) {
            drawReel(graphics, i);
        }
        // drawReel leaves the clip set to the last reel window.
        resetClip(graphics);
        drawReelCover(graphics);
        // The bar shows until reel 0 has stopped.
        if (!reelStopped[0]) {
            drawCenteredBar(graphics, screenWidth - barWidth >> 1, slotY + slotHeight + 2, barWidth, 56, 16);
        }
    }

    private static boolean processState() {
        // Loading runs one step per call, with System.gc between the heavy loads.
        switch (loadStep) {
            case 0: {
                System.gc();
                gcRequested = true;
                ensureMapBuffer();
                break;
            }
            case 1: {
                // levelTable holds 8 entries per level; only the first is read here.
                loadLevelGraphics(levelTable[currentLevel * 8 + 0]);
                UiMetrics.saveSlot(0);
                UiMetrics.saveSlot(1);
                UiMetrics.saveSlot(2);
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11: {
                // Steps 2..11 pass chunk numbers 0..9.
                loadTileImages(viewTilesX, viewTilesY, loadStep - 2);
                break;
            }
            case 12: {
                System.gc();
                break;
            }
            case 13: {
                loadLevel(levelTable[currentLevel * 8 + 0]);
                break;
            }
            case 14: {
                System.gc();
                break;
            }
            case 15: {
                loadLevelPart(false);
                break;
            }
            case 16: {
                loadActiveSprites();
                break;
            }
            case 17: {
                loadAllSprites();
                break;
            }
            case 18: {
                loadLevelPart(true);
                break;
            }
            case 19: {
                updateActors();
                lastButton = -1;
                inputDelay = -1;
                // In phase 0 the players are placed and the camera is centred on player 0. Any
                // other phase restores car states and resets the phase to 0.
                if (cameraPhase == 0) {
                    if (pendingLoad || (fadeIn && loadKind == 1)) {
                        if (fadeIn) {
                            // bufferY is truncated to a byte. When fading in it goes to bufferA
                            // and bufferC, otherwise to bufferB and bufferD.
                            bufferA = (byte)bufferY;
                            bufferC = 1;
                        } else {
                            bufferB = (byte)bufferY;
                            bufferD = 1;
                        }
                        loadKind = 0;
                        resetUnits();
                        for (int i = 0; i < 3; ++i) {
                            // getTargetIndex must return a valid index into itemX and itemY.
                            final int selected = players[i].getTargetIndex();
                            players[i].setPosition(itemX[selected], itemY[selected]);
                        }
                        resetRound();
                        boolean startGame = false;
                        if (fadeIn && bufferY == 0) startGame = true;
                        UiMetrics.saveSlot(0);
                        UiMetrics.saveSlot(1);
                        UiMetrics.saveSlot(2);
                        UiMetrics.saveSlot(3);
                        pendingLoad = false;
                        // State 12 is entered only when fading in with bufferY 0; the branch below
                        // also needs firstRun to be 0.
                        if (startGame) {
                            setState(12);
                        }
                    } else {
                        UiMetrics.loadSlot(0);
                        UiMetrics.loadSlot(1);
                        UiMetrics.loadSlot(2);
                        UiMetrics.loadSlot(3);
                        if (fadeIn && bufferY == 0 && firstRun == 0) {
                            setState(12);
                        }
                    }
                    for (int i = 0; i < 3; ++i) {
                        setMode(i, initialIds[i]);
                    }
                    centerOn(players[0]);
                } else {
                    restoreCarStates();
                    if (cameraPhase == 1) {
                        countMatches();
                        planMoves();
                    }
                    cameraPhase = 0;
                }
                layoutAll();
                updateCamera();
                break;
            }
            case 20: {
                unlockLevels();
                refreshStatus();
                if (playState == 9) {
                    UiMetrics.loadSettings();
                    UiMetrics.pauseBeforeLoad();
                    break;
                }
                refreshIfPlaying();
                break;
            }
            default: {
                break;
            }
        }
        return isLevelClear();
    }

    private static void unloadLevel() {
        releaseLevel();
        lastButton = -1;
        inputDelay = -1;
        Font.release();
        Font.reset(true);
        unloadImages();
        for (int i = 0; i < 3; ++i) {
            focusSprites[i] = null;
        }
        activeSprite = null;
        cursorItem = null;
        activeBlock = null;
        pathNodes = null;
        hudSprites = null;
        itemTypes = null;
        itemValues = null;
        itemFlags = null;
        itemActors = null;
        itemX = null;
        itemY = null;
        for (int i = 0; i < 3; ++i) {
            enemySprites[i] = null;
            hudButtons[i] = null;
        }
        backBuffer = null;
        backGraphics = null;
        tileTransforms = null;
        tileAttributes = null;
        tileMarks = null;
        tileImages = null;
        levelData = null;
        // Only sprites 2 to 5 are dropped. drawPickups reads sprites[2], so the world must not be
        // drawn again until they are reloaded.
        sprites[2] = null;
        sprites[3] = null;
        sprites[4] = null;
        sprites[5] = null;
        // -1 means no level. processState indexes levelTable with currentLevel, so it must be set
        // again before the next load.
        currentLevel = -1;
        // gc runs after every reference has been cleared, so all level data can be reclaimed.
        System.gc();
    }

    private static void drawSprite(final Graphics g, final UnitActor actor) {
        final int dx = -drawOffsetX + (getCameraTileX() << 10);
        final int dy = -drawOffsetY + (getCameraTileY() << 10);
        // The actor is shifted into screen space for drawing and shifted back, so its stored
        // position is unchanged afterwards. The tile offset is shifted into fixed point to match.
        actor.movePixels(dx, dy);
        actor.draw(g);
        actor.movePixels(-dx, -dy);
    }

    private static int drawTopBar(final Graphics graphics) {
        if (playState == 13) {
            return drawCenteredBar(graphics, 5, messageBoxY, screenWidth - 10, (screenHeight - 20) / 3, 2);
        }
        // Outside state 13 the bar is half the view tall and centred in it: screenHeight 320 gives
        // height 150 at y 95.
        return drawCenteredBar(graphics, 5,
            20 + (screenHeight - 20) / 2 - (screenHeight - 20) / 2 / 2,
            screenWidth - 10, (screenHeight - 20) / 2, 2);
    }

    private static void drawMenuOptions(final Graphics graphics) {
        Font.selectFont(0);
        final int fh = Font.fontHeight;
        // The box is seven lines tall, and the options sit on its third-last and second-last
        // lines.
        final int h = 7 * fh;
        final int y = 20 + (screenHeight - 20) / 2 - h / 2;
        // x 21 is the 5-pixel margin plus 16, and the width loses 16 on each side, so both texts
        // centre on the screen's middle.
        drawBar(graphics, 21, y, screenWidth - 10 - 32, h, 16, false);
        firstOptionY = y + h - 3 * fh;
        secondOptionY = y + h - 2 * fh;
        Font.drawText(graphics, 123, 21 + (screenWidth - 10 - 32) / 2, firstOptionY, 3);
        Font.drawText(graphics, 124, 21 + (screenWidth - 10 - 32) / 2, secondOptionY, 3);
        final int width = Font.textWidth(menuChoice == 1 ? 123 : 124);
        // The hint goes 2 pixels left of the chosen option; menuChoice 1 picks the first option
        // and any other value the second.
        UiMetrics.hintLabel.setPosition(5 + (screenWidth - 10) / 2 - width / 2 - 2, menuChoice == 1 ? firstOptionY : secondOptionY);
        UiMetrics.hintLabel.draw(graphics);
    }

    private static void drawItemGrid(final Graphics graphics) {
        final int pad = sprites[11].getFrameHeight(7, 0);
        // A row is a quarter of half the view height, and totalH adds 8 pixels of padding top and
        // bottom.
        final int rowH = (screenHeight - 20) / 2 / 4;
        int totalH = rowH * routeCount + 16;
        if (UiMetrics.menuMode == 1 && !ended) totalH += 2 * Font.fontHeight;
        int ry = screenHeight - totalH - pad;
        drawButtonBox(graphics, screenWidth / 2 - 48, ry, 96, totalH, -1266595062);
        if (UiMetrics.menuMode == 1 && !ended) {
            Font.drawText(graphics, 209, screenWidth / 2, ry + totalH - 8 - Font.fontHeight, 3);
        }
        ry += 8;
        for (int row = 0; row < routeCount; ++row) {
            // routes[row][3] holds the count and entries 0..count-1 hold the members, so the count
            // must not exceed 3.
            final int ci = routes[row][3];
            // Icons are 32 pixels apart and centred; with 3 icons the first sits 32 left of
            // centre. Arrows start 16 further right, between the icons.
            int cx = screenWidth / 2 - (ci + ci - 1) * 8 + 8;
            for (int c = 0; c < ci; ++c) {
                drawIcon(graphics, cx, ry + rowH / 2, initialIds[routes[row][c]]);
                cx += 32;
            }
            cx = screenWidth / 2 - (ci + ci - 1) * 8 + 24;
            for (int a = 0; a < ci - 1; ++a) {
                sprites[7].drawFrame(graphics, 44, 0, cx, ry + rowH / 2, 0);
                cx += 32;
            }
            ry += rowH;
        }
        UiMetrics.drawArrow(graphics, 1, 7);
    }

    private static void drawInfoBox(final Graphics graphics) {
        Font.selectFont(0);
        final int h = Font.fontHeight * 2;
        final int y = 20 + (screenHeight - 20) / 2 - h / 2;
        drawButtonBox(graphics, 5, y, screenWidth - 10, h, -1266595062);
        Font.drawTextBox(graphics, infoTextId, 10, y + 5, screenWidth - 10 - 10, h - 10, 0, 3);
    }

    private static void drawIcon(final Graphics g, final int x, final int y, final int type) {
        if (type == 0) {
            sprites[7].drawFrame(g, 40, 0, x, y, 0);
        } else {
            // playerInfo holds 4 ints per type, and the third is the palette. The palette stays
            // set on sprites[8] after this call.
            sprites[8].paletteIndex = (short)playerInfo[type * 4 + 2];
            sprites[8].drawFrame(g, 40, 0, x, y, 0);
        }
    }

    private static void drawPanel(final Graphics graphics, final boolean left) {
        final int py2 = drawTopBar(graphics);
        final int borderH = sprites[18].getFrameHeight(3, 0);
        final int borderW = sprites[18].getFrameWidth(3, 0);
        final int boxH = borderH * 2 + sprites[8].getFrameHeight(40, 0);
        final int boxW = borderW * 2 + sprites[8].getFrameWidth(40, 0);
        final int labelW = Font.textWidth(196);
        final int pw = boxW + 4 * labelW;
        int textX;
        int textY;
        int align;
        if (left) {
            drawButtonBox(graphics, screenWidth / 4 - boxW / 2 - labelW, py2 - boxH, pw, boxH, -1266595062);
            final int iconY = py2 - (boxH >> 1);
            drawIcon(graphics, screenWidth / 4, iconY, 0);
            textX = screenWidth / 4 + (boxW >> 1);
            textY = iconY - 2;
            align = 4;
        } else {
            drawButtonBox(graphics, screenWidth - screenWidth / 4 - boxW - labelW, py2 - boxH, pw, boxH, -1266595062);
            final int iconY = py2 - (boxH >> 1);
            drawIcon(graphics, screenWidth - screenWidth / 4, iconY, opponentId);
            textX = screenWidth - screenWidth / 4 - (boxW >> 1);
            textY = iconY - 2;
            align = 8;
        }
        Font.drawText(graphics, 196, textX, textY, align);
    }

    private static void drawWorld(final Graphics graphics) {
        // Read before the first-frame camera update below can change prevCameraX.
        final boolean moving = isCameraMoving();
        if (!cameraInit) {
            updateCamera();
            setSound(true);
        }
        drawOffsetX = cameraX - 0;
        // 20480 is 20 << 10, so the world is drawn 20 pixels down, matching the screenHeight - 20
        // view height the camera uses.
        drawOffsetY = cameraY - 20480;
        drawBackdrop(graphics);
        if (playState == 1) {
            drawDetail(graphics);
            return;
        }
        resetClip(graphics);
        if (playState == 13 && !moving) {
            // Drawn from 2 down to 0 so that index 0 ends up on top.
            for (int i = 2; i >= 0; --i) {
                drawSprite(graphics, focusSprites[i]);
            }
        }
        if (playState != 13 && playState != 12) {
            for (int i = 0; i < 3; ++i) {
                if (players[i].animId != -1) {
                    players[i].movePixels(-drawOffsetX, -drawOffsetY);
                    players[i].movePixels(drawOffsetX, drawOffsetY);
                }
            }
        }
        drawPickups(graphics);
        if (playState == 16) {
            final int start = markerStart;
            final int end = markerStart + 3;
            for (int j = start; j < end; ++j) {
                markers[j].facing = 1;
            }
        }
        drawGhosts(graphics);
        drawSprite(graphics, cursorItem);
        // The selected item is drawn here as activeSprite, which is why drawPickups skips it.
        if (activeActor >= 0) {
            drawSprite(graphics, activeSprite);
        }
        if (bubbleTextId != -1) {
            // The fixed-point offsets are turned into pixels, and the text sits 16 pixels above
            // its owner.
            Font.drawText(graphics, bubbleTextId,
                -(drawOffsetX >> 10) + players[bubbleOwner].getPixelX(),
                -(drawOffsetY >> 10) + players[bubbleOwner].getPixelY() - 16, 33);
        }
        if (playState != 1) {
            drawDetail(graphics);
        }
    }

    private static void drawScreen(final Graphics graphics) {
        Font.selectFont(0);
        final boolean moving = isCameraMoving();
        drawWorld(graphics);
        // Showing the level panel returns before drawOverlay.
        if (playState != 1 && hasSelection()) {
            drawLevelPanel(graphics);
            return;
        }
        switch (playState) {
            case 0: {
                UiMetrics.drawArrow(graphics, 1, 8);
                break;
            }
            case 1: {
                drawHelpHint(graphics);
                break;
            }
            case 2: {
                final UnitActor unit = players[activeUnit];
                if (unit.state == 8) {
                    drawPanel(graphics, false);
                    UiMetrics.drawArrow(graphics, 1, 9);
                    break;
                }
                if (attacking) {
                    UiMetrics.drawArrow(graphics, 1, 11);
                    break;
                }
                UiMetrics.drawArrow(graphics, 1, 10);
                break;
            }
            case 3: {
                drawItemGrid(graphics);
                break;
            }
            case 5: {
                // States 5, 13 and 15 hide their panels while the camera is moving.
                if (!moving) paintBlock(graphics);
                break;
            }
            case 6: {
                drawPanel(graphics, false);
                UiMetrics.drawArrow(graphics, 0, 3);
                break;
            }
            case 10: {
                drawInfoBox(graphics);
                break;
            }
            case 11: {
                drawTopBar(graphics);
                UiMetrics.drawArrow(graphics, 1, 9);
                break;
            }
            case 12: {
                // The panel switches sides whenever blinkCounter changes parity.
                drawPanel(graphics, (blinkCounter & 0x1) == 0x0);
                UiMetrics.drawArrow(graphics, 1, 9);
                break;
            }
            case 13: {
                if (!moving) {
                    drawTopBar(graphics);
                    UiMetrics.drawArrow(graphics, 1, 9);
                }
                break;
            }
            case 14: {
                drawTopBar(graphics);
                UiMetrics.drawArrow(graphics, 1, 9);
                break;
            }
            case 15: {
                if (!moving) drawMenuOptions(graphics);
                break;
            }
            case 16: {
                drawScorePanel(graphics);
                break;
            }
            case 17: {
                drawTopBar(graphics);
                UiMetrics.drawArrow(graphics, 1, 9);
                break;
            }
            default: {
                break;
            }
        }
        drawOverlay(graphics);
    }

    private static void drawPickups(final Graphics graphics) {
        final int module = sprites[2].getPartModule(4, 0);
        final int ox = -sprites[2].getModuleOffsetX(module);
        final int oy = -sprites[2].getModuleOffsetY(module);
        // ox and oy are the negated module offsets, and rw and rh are the far edges. All are
        // relative to the item position in pixels.
        final int rw = ox + sprites[2].getModuleWidth(module);
        final int rh = oy + sprites[2].getModuleHeight(module);
        for (int i = 0; i < itemCount; ++i) {
            // Only items with flag 0x40 are drawn. itemX and itemY are in pixels, unlike actor
            // positions.
            if ((itemFlags[i] & 0x40) != 0x0 && activeActor != i) {
                final int x = itemX[i];
                final int y = itemY[i];
                // Only draw pickups that overlap the visible area.
                if (x + rw >= cameraPixelX && x + ox <= cameraPixelX + screenWidth
                        && y + rh >= cameraPixelY && y + oy <= cameraPixelY + (screenHeight - 20)) {
                    sprites[2].drawFrame(graphics, 4, 0, itemX[i] - (drawOffsetX >> 10) + getCameraTileX(),
                        itemY[i] - (drawOffsetY >> 10) + getCameraTileY(), 0);
                }
            }
        }
    }
}
