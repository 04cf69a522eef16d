import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static long pressedKeys;
    public static long frameTime;
    public static long elapsedTime;
    /**
     * fadeStep2 holds the turn state that setState enters and updateGame dispatches on. Most other
     * fields are shared game state read across these static methods.
     */
    public static int currentState;
    public static long[] timers;
    public static long elapsedTime2;
    private static long keyHeld;
    private static boolean paused;
    private static long comboMask;
    private static long gameTime3;
    public static int cursorX;
    public static Random random;
    public static int screenWidth;
    public static int screenHeight;
    public static int cursor;
    private static byte gameState;
    public static UnitActor currentBlock;
    public static int currentLevel2;
    public static short[] levelTimes;
    public static int bufferX2;
    public static int bufferY2;
    public static short bonusTimer2;
    public static boolean cameraInit;
    public static int speed;
    public static int offsetX;
    public static int offsetY;
    public static int cameraX2;
    public static int offsetY2;
    public static int cameraX;
    public static int cameraY;
    public static int targetX;
    public static int targetY;
    public static int focusTargetX;
    public static int focusTargetY;
    public static byte[] alphaMask;
    public static byte[] frameData2;
    public static int ghostIndex;
    public static int[] ghostSpeeds;
    public static int columns;
    public static int pacLives;
    public static byte[] buttonStates;
    public static int barHeight;
    public static int bonusLevel;
    public static int bulletCount;
    public static int fruitValue;
    public static boolean ended;
    public static long gameTime;
    public static int countdown;
    public static int effectActor;
    public static int cooldown;
    public static int[] cooldowns;
    public static boolean attacking;
    public static int attackTarget;
    public static int attackState;
    public static int activeActor;
    public static UnitActor activeSprite;
    public static boolean musicPlaying;
    public static int difficulty2;
    public static byte firstRun;
    public static int keyFlags;
    public static long lastTickTime;
    public static int activeUnit;
    public static int fadeStep2;
    public static boolean fadeIn;
    public static boolean pendingLoad;
    public static byte loadKind;
    public static int lastButton;
    public static int inputDelay;
    public static int cursorPos;
    public static UnitActor[] blocks;
    public static byte hintShown;
    public static int actionCount;
    public static int[] actionTypes;
    public static int[] actionSeen;
    public static int turnCount;
    public static int[] slotCounts;
    public static int roundCount;
    public static int actorCount;
    public static int[] actorFlags;
    public static UnitActor[] actorBoxes;
    public static int[] actorX;
    public static int[] actorY;
    public static int scrollOffset;
    public static int[] scoreTable;
    public static boolean menuDirty;
    public static int blinkCounter;
    public static int sideIndex;
    public static int panelY;
    public static int focusIndex;
    public static UnitActor[] focusSprites;
    public static int messageId;
    public static int[] argBuf;
    public static int messageChoice;
    public static int choiceCount;
    public static int[] messageTable;
    public static int introTimer;
    public static int dropCount;
    public static int[] slotDx;
    public static int[] offsetTable;
    public static int[] levelMessages;
    public static int[] rivalMessages;
    public static int[] introMessages;
    public static int[] tutorialSteps;
    public static int[] hintTable;
    public static int[] shortChoices;
    public static int[] longChoices;
    public static int pendingValue;
    public static int selectedSlot;
    public static int recordedValue;
    public static int storedValue;
    public static int resultIndex;
    public static UnitActor[] labelButtons;
    public static int clearedStage;
    public static byte bufferA;
    public static byte bufferB;
    public static byte bufferC;
    public static byte bufferD;
    public static int[] order;
    public static int[] initialIds;
    public static final int[] config;

    private static void drawPanel(Graphics graphics) {
        drawWithAnchor(graphics, blocks[0].getStock(), blocks[1].getStock(), blocks[2].getStock());
    }

    /**
     * Clears all 17 attributes of each unit before initFromType, so no value from a previous game
     * remains.
     */
    public static void resetUnits() {
        fadeStep2 = 0;
        activeUnit = 0;
        for (int unit = 0; unit < 3; unit++) {
            for (int slot = 0; slot < 17; slot++) {
                blocks[unit].setAttr(slot, 0);
            }
            blocks[unit].initFromType(unit);
        }
    }

    /**
     * Writes 56 ints, then 2 more per actor whose flag 16 is set. Write errors are swallowed, so a
     * partial stream can result.
     */
    public static void saveState(DataOutputStream stream) {
        try {
            stream.writeInt(fadeStep2);
            stream.writeInt(activeUnit);
            for (int i = 0; i < 3; i++) {
                stream.writeInt(initialIds[i]);
            }
            for (int unit = 0; unit < 3; unit++) {
                for (int slot = 0; slot < 17; slot++) {
                    stream.writeInt(blocks[unit].getAttr(slot));
                }
            }
            for (int i2 = 0; i2 < actorCount; i2++) {
                if ((actorFlags[i2] & 16) != 0) {
                    for (int slot2 = 0; slot2 < 2; slot2++) {
                        stream.writeInt(actorBoxes[i2].getAttr(slot2));
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The read order must mirror saveState exactly: 2 ints, 3 ids, 3×17 attributes, then 2 ints
     * per actor with flag 16. That is 56 ints (224 bytes) plus 8 bytes per flagged actor, so
     * actorCount and actorFlags must match the values used when saving. Any exception ends the
     * load silently, and fields read before it keep their new values.
     */
    public static void loadState(DataInputStream stream) {
        try {
            fadeStep2 = stream.readInt();
            activeUnit = stream.readInt();
            for (int i = 0; i < 3; i++) {
                initialIds[i] = stream.readInt();
            }
            for (int unit = 0; unit < 3; unit++) {
                for (int slot = 0; slot < 17; slot++) {
                    int readInt = stream.readInt();
                    blocks[unit].setAttr(slot, readInt);
                }
                int targetIndex = blocks[unit].getTargetIndex();
                blocks[unit].setTilePos(actorX[targetIndex], actorY[targetIndex]);
                blocks[unit].setState(0);
                blocks[unit].setAnimId(1);
                int initialId2 = initialIds[unit];
                // config holds 4 ints per id. The third is the palette for both the unit and its
                // label.
                blocks[unit].setPalette(config[(initialId2 * 4) + 2]);
                labelButtons[unit].setPalette(config[(initialId2 * 4) + 2]);
            }
            for (int i2 = 0; i2 < actorCount; i2++) {
                if ((actorFlags[i2] & 16) != 0) {
                    for (int slot2 = 0; slot2 < 2; slot2++) {
                        int readInt2 = stream.readInt();
                        actorBoxes[i2].setAttr(slot2, readInt2);
                    }
                    actorBoxes[i2].refreshFrame();
                }
            }
        } catch (Exception e) {
        }
    }

    private static void layoutMap(int button) {
        lastButton = button;
        // Positions are fixed point with 10 fraction bits. For a 240 px screen, cameraX2 = 120 <<
        // 10 = 122880. The bottom 20 px are excluded from the height.
        cameraX2 = (screenWidth / 2) << 10;
        offsetY2 = ((screenHeight - 20) / 2) << 10;
        targetX = cameraX2;
        targetY = offsetY2;
        focusTargetX = cameraX2 + ((screenWidth / 2) << 10);
        focusTargetY = offsetY2 + (((screenHeight - 20) / 2) << 10);
        cameraX = cameraX2 - 0;
        // 20480 is 20 << 10, placing the camera 20 px above the centre.
        cameraY = offsetY2 - 20480;
        fadeStep2 = 0;
    }

    private static void updateActionPrompt() {
        if (wasPressed(16416L, 16416L)) {
            // attackState toggles between 1 and 2. On confirm, 1 runs the pending action's effect;
            // 2 drops the action and returns to state 4.
            if (attackState == 1) {
                int index = actionCount - 1;
                UnitActor actor = actionActor(index);
                actor.activate();
                spawnEffect(actionTypes[index], actor.getX(), actor.getY());
                setState(5);
            } else {
                actionCount--;
                setState(4);
            }
        } else if (wasPressed(131076L, 131136L)) {
            attackState--;
            if (attackState == 0) {
                attackState = 2;
            }
        } else if (wasPressed(262400L, 262160L)) {
            attackState++;
            if (attackState == 3) {
                attackState = 1;
            }
        }
        UiMetrics.menuBar.refresh();
    }

    public static void setActiveActor(int actor) {
        activeActor = actor;
        activeSprite.reset();
        activeSprite.setTilePos(actorX[actor], actorY[actor]);
    }

    public static void beginTransition() {
        resetDialog();
        // With fadeIn the load kind is set; otherwise a load is marked pending. Both then go to
        // screen 60.
        if (fadeIn) {
            loadKind = (byte) 1;
        } else {
            pendingLoad = true;
        }
        inputDelay = 0;
        changeScreen(60);
    }

    private static void updateCombo() {
        musicPlaying = false;
        if (fadeIn) {
            if (difficulty2 == 0) {
                // Counts up only in this mode and sets bits 1 to 3 of volumeLevel (values 2, 4,
                // 8). On reaching 3 the counter resets and the levels unlock.
                bufferA = (byte) (bufferA + 1);
                UiMetrics.volumeLevel |= 1 << bufferA;
                if (bufferA >= 3) {
                    bufferA = (byte) 0;
                    bufferC = (byte) 0;
                    recordEventThree();
                    unlockLevels();
                } else {
                    // musicPlaying makes state 6 go to screen 60 with clearedStage instead of
                    // loading screen 25.
                    musicPlaying = true;
                    loadKind = (byte) 1;
                }
            } else if (bufferA == 0) {
                bufferC = (byte) 0;
            } else {
                loadKind = (byte) 1;
            }
        } else {
            bufferB = (byte) 0;
            bufferD = (byte) 0;
        }
        // Units are reset before the four slots are saved, so the saved slots hold the reset
        // units.
        resetUnits();
        UiMetrics.saveSlot(0);
        UiMetrics.saveSlot(1);
        UiMetrics.saveSlot(2);
        UiMetrics.saveSlot(3);
        if (fadeIn && bufferA >= 3) {
            fadeIn = false;
        }
    }

    // Places the message panel above or below the focused actor and centres the camera on it.
    private static void placeMessagePanel() {
        if (focusIndex == -1) {
            // The panel is a third of the 20 px-shorter play area, centred in it. For screenHeight
            // 320: 20 + 150 - 50 = 120.
            panelY = 20 + (screenHeight - 20) / 2 - (screenHeight - 20) / 3 / 2;
            return;
        }
        int mapHeight = bonusTimer2 * 8;
        // Shift binds looser than minus, so this is (actorX - screenWidth/2) << 10.
        targetX = actorX[focusIndex] - screenWidth / 2 << 10;
        int top;
        if (actorY[focusIndex] < mapHeight / 2) {
            panelY = actorY[focusIndex] + 24;
            top = actorY[focusIndex] - 32;
        } else {
            panelY = actorY[focusIndex] - (screenHeight - 20) / 3 - 24;
            top = actorY[focusIndex] - (screenHeight - 20) + 32;
        }
        targetY = top << 10;
        panelY += 20;
        // Converts panelY to screen space by adding the 20 px offset and removing the view top.
        // For actorY 100 in the upper half: 124 + 20 - 68 = 76, which is 24 px below the actor's
        // screen y of 52.
        panelY -= targetY >> 10;
        focusTargetX = targetX + (screenWidth / 2 << 10);
        focusTargetY = targetY + ((screenHeight - 20) / 2 << 10);
        offsetX = -1;
        offsetY = -1;
    }

    public static void setState(int state) {
        fadeStep2 = state;
        switch (state) {
            case 0:
                unlockLevels();
                for (int unit = 0; unit < 3; unit++) {
                    int targetIndex = blocks[unit].getTargetIndex();
                    blocks[unit].setTilePos(actorX[targetIndex], actorY[targetIndex]);
                    blocks[unit].setAnimId(1);
                }
                layoutAll();
                blocks[0].activate();
                clearAllSlots();
                break;
            case 1:
                cameraInit = false;
                resetCamera();
                openActionList();
                layoutActionList();
                break;
            case 2:
                activeUnit = 0;
                blocks[0].startAttack(ghostSpeeds[0]);
                isTileBlocked(1);
                break;
            case 6:
                // Picks initialIds[1] or initialIds[2] with the sign bit cleared. initialIds[0] is
                // never chosen.
                sideIndex = initialIds[1 + (random.nextInt() & Integer.MAX_VALUE) % 2];
                showLabel(fadeIn ? difficulty2 == 0 ? levelMessages[lastButton * 8 + 7] : 43 : difficulty2 == 0 ? 44 : 45);
                updateCombo();
                // updateCombo calls resetUnits, which sets fadeStep2 back to 0. This restores
                // state 6 so the result message keeps being handled.
                fadeStep2 = state;
                break;
            case 10: {
                lastTickTime = System.currentTimeMillis();
                int targetIndex = blocks[activeUnit].getTargetIndex();
                int flags = actorFlags[targetIndex];
                if ((flags & 2) != 0) {
                    // This state is only entered from tile flag 2 or 8 (mask 0xa), so one of these
                    // branches always sets messageTable.
                    messageTable = shortChoices;
                    choiceCount = 3;
                } else if ((flags & 8) != 0) {
                    messageTable = longChoices;
                    // On the bonusLevel tile the wide table offers one choice fewer.
                    choiceCount = targetIndex == bonusLevel ? 3 : 4;
                }
                messageId = messageTable[0];
                break;
            }
            case 11:
                showHint(messageTable[(messageChoice - 1) * 2], messageTable[(messageChoice - 1) * 2 + 1]);
                break;
            case 12:
                for (int unit = 0; unit < 3; unit++) {
                    blocks[unit].setAnimId(-1);
                }
                blinkCounter = 0;
                sideIndex = initialIds[1 + (random.nextInt() & Integer.MAX_VALUE) % 2];
                introMessages[1] = rivalMessages[sideIndex - 1];
                showLabel(introMessages[blinkCounter]);
                break;
            case 13:
                menuDirty = true;
                for (int i = 0; i < 3; i++) {
                    focusSprites[i] = new UnitActor(0, 2);
                    focusSprites[i].setAnimId(12);
                }
                blinkCounter = 0;
                focusIndex = -1;
                placeMessagePanel();
                showLabel(tutorialSteps[blinkCounter * 2]);
                break;
            case 15:
                menuDirty = true;
                break;
            case 17:
                showLabel(69);
                break;
            default:
                break;
        }
        refreshLayout();
    }

    private static void clearAllSlots() {
        UiMetrics.saveSlot(0);
        UiMetrics.saveSlot(1);
        UiMetrics.saveSlot(2);
        UiMetrics.saveSlot(3);
    }

    public static void isTileBlocked(int startUnit) {
        // cooldowns[unit] counts the other units from startUnit on that share its target tile. A
        // unit with no sharer sits exactly on the tile.
        for (int unit = startUnit; unit < 3; unit++) {
            cooldowns[unit] = 0;
            for (int other = startUnit; other < 3; other++) {
                if (unit != other && blocks[unit].getTargetIndex() == blocks[other].getTargetIndex()) {
                    int[] iArr = cooldowns;
                    iArr[unit] = iArr[unit] + 1;
                }
            }
        }
        int slot = 0;
        // Sharing units are spread from unit 2 downward over slotDx/offsetTable entries. With
        // three on one tile, slots 0..2 are used.
        for (int unit2 = 2; unit2 >= startUnit; unit2--) {
            int targetIndex = blocks[unit2].getTargetIndex();
            int baseX = actorX[targetIndex];
            int baseY = actorY[targetIndex];
            if (cooldowns[unit2] != 0) {
                blocks[unit2].setTilePos(baseX + slotDx[slot], baseY + offsetTable[slot]);
                slot++;
            } else {
                blocks[unit2].setTilePos(baseX, baseY);
            }
        }
    }

    private static void layoutAll() {
        isTileBlocked(0);
    }

    /**
     * Waits for the active sprite's animation and for no active actor. The round ends after unit
     * 2.
     */
    private static void advanceUnit() {
        if (!activeSprite.isAnimDone()) {
            return;
        }
        if (activeActor != -1) {
            return;
        }
        fadeStep2 = 2;
        activeUnit++;
        if (activeUnit < 3) {
            blocks[activeUnit].startAttack(ghostSpeeds[activeUnit]);
        } else {
            endRound();
        }
    }

    private static void updateGame() {
        keyFlags = 0;
        if (wasPressed(8192L, 8192L)) {
            UiMetrics.showScreen(17);
            return;
        }
        updateTimers();
        // The countdown is cleared one second after gameTime.
        if (countdown != -1 && System.currentTimeMillis() - gameTime > 1000L) {
            countdown = -1;
        }
        activeSprite.update();
        if (activeSprite.isAnimDone()) {
            activeActor = -1;
        }
        // State 1 skips pause handling and camera following. Its camera is reset when the list
        // closes.
        if (fadeStep2 != 1) {
            if (handlePause()) {
                return;
            }
            followActive();
            resetCamera();
            updateCamera(false);
        }
        switch (fadeStep2) {
            case 0:
            case 3:
                if (isHeld(32784L, 32772L)) {
                    // 32768 is 32 px in the 10-bit fixed point.
                    scrollX(-32768);
                }
                if (isHeld(65600L, 65792L)) {
                    scrollX(32768);
                }
                if (isHeld(131076L, 131136L)) {
                    scrollY(-32768);
                }
                if (isHeld(262400L, 262160L)) {
                    scrollY(32768);
                }
                break;
            default:
                break;
        }
        turn: {
            switch (fadeStep2) {
                case 0:
                    if (wasPressed(16416L, 16416L)) {
                        setState(1);
                    }
                    break turn;
                case 1:
                    if (menuFinished()) {
                        cameraInit = false;
                        resetCamera();
                        setState(2);
                    }
                    break turn;
                case 2:
                    break;
                case 3:
                    if (wasPressed(16416L, 16416L)) {
                        // In play mode 1 an unfinished game shows the ranking. Otherwise a slot is
                        // picked, counted and spun.
                        if (UiMetrics.playMode == 1 && !ended) {
                            shuffleOrder();
                            placeRanking();
                            for (int unit = 0; unit < 3; unit++) {
                                blocks[unit].setTilePos(-1000, -1000);
                            }
                            applyBonus();
                            setState(16);
                        } else {
                            resultIndex = 0;
                            selectedSlot = pickSlot();
                            slotCounts[selectedSlot]++;
                            inputDelay = 1;
                            startSpin();
                        }
                    }
                    break turn;
                case 4: {
                    if (actionCount <= 0) {
                        setState(0);
                        break turn;
                    }
                    // Actions are taken from the end of the list, last added first.
                    int index = actionCount - 1;
                    UnitActor actor = actionActor(index);
                    actor.activate();
                    // The first unseen action of type 0 or 1 shows a prompt in state 15 before its
                    // effect. Other types spawn the effect directly.
                    if (actionSeen[index] == 0) {
                        int message = -1;
                        if (actionTypes[index] == 0) {
                            message = 101;
                        }
                        if (actionTypes[index] == 1) {
                            message = 100;
                        }
                        if (message != -1) {
                            attackState = 1;
                            showLabel(message);
                            setState(15);
                            break turn;
                        }
                    }
                    spawnEffect(actionTypes[index], actor.getX(), actor.getY());
                    setState(5);
                    break turn;
                }
                case 5:
                    if (!isScrolling()) {
                        if (actionDone()) {
                            // A finished action is removed before the next one is taken, keeping
                            // actionCount equal to the pending entries.
                            removeAction(actionCount - 1);
                            actionCount--;
                        }
                        if (effectFinished()) {
                            nextAction();
                            setState(4);
                        } else {
                            updateEffect();
                        }
                    }
                    break turn;
                case 6:
                    if (wasPressed(4096L, 4096L)) {
                        resetDialog();
                        if (musicPlaying) {
                            clearedStage = bufferA;
                            inputDelay = 0;
                            changeScreen(60);
                            break turn;
                        }
                        loadScreen(25, false, true, true);
                        break turn;
                    }
                    updateMessage();
                    break turn;
                case 10: {
                    boolean waiting = true;
                    long extraDelay = activeUnit == 0 ? 0L : 1000L;
                    // The player unit waits 1500 ms and other units 2500 ms. Other units stop
                    // re-rolling after 1125 ms, so their shown choice is fixed for the rest of the
                    // wait. On timeout they fall through to resolve it.
                    if (System.currentTimeMillis() - lastTickTime > 1500L + extraDelay) {
                        if (activeUnit == 0) {
                            setState(11);
                        } else {
                            waiting = false;
                        }
                    } else if (activeUnit == 0 || activeUnit != 0 && System.currentTimeMillis() - lastTickTime < 1125L) {
                        // Masking the sign bit keeps the remainder non-negative, so messageChoice
                        // is 1..choiceCount. messageTable holds (message, value) pairs, indexed by
                        // (choice - 1) * 2.
                        messageChoice = 1 + (random.nextInt() & Integer.MAX_VALUE) % (choiceCount - 1 + 1);
                        messageId = messageTable[(messageChoice - 1) * 2];
                    }
                    if (waiting) {
                        break turn;
                    }
                }
                // other units fall through and resolve their choice at once
                case 11: {
                    updateMessage();
                    // This reduces to "player unit and confirm not pressed". The player must
                    // confirm, while other units resolve at once.
                    if (activeUnit == 0 && (activeUnit != 0 || !wasPressed(16416L, 16416L))) {
                        break turn;
                    }
                    UnitActor current = blocks[activeUnit];
                    int targetIndex = current.getTargetIndex();
                    int flags = actorFlags[targetIndex];
                    if ((flags & 8) != 0) {
                        resolveWideChoice(messageChoice);
                    } else if ((flags & 2) != 0) {
                        resolveNarrowChoice(messageChoice);
                    }
                    if (current.hasFinishedMove()) {
                        advanceUnit();
                        break turn;
                    }
                    fruitValue = -1;
                    fadeStep2 = 2;
                    break turn;
                }
                case 12:
                    updateMessage();
                    if (wasPressed(16416L, 16416L)) {
                        blinkCounter++;
                        if (blinkCounter < 8) {
                            showLabel(introMessages[blinkCounter]);
                        }
                    }
                    // After 8 intro messages, the tutorial runs only when firstRun is 0.
                    if (blinkCounter >= 8) {
                        if (firstRun == 0) {
                            setState(13);
                        } else {
                            setState(0);
                        }
                    }
                    break turn;
                case 13:
                    if (isScrolling()) {
                        break turn;
                    }
                    if (menuDirty) {
                        playCue(3);
                        menuDirty = false;
                    }
                    for (int i = 0; i < 3; i++) {
                        focusSprites[i].update();
                    }
                    updateMessage();
                    if (wasPressed(16416L, 16416L)) {
                        blinkCounter++;
                        if (blinkCounter < 8) {
                            showLabel(tutorialSteps[blinkCounter * 2]);
                            // tutorialSteps holds (label, actor flag mask) pairs. The first actor
                            // matching the mask gets the focus and the panel.
                            int mask = tutorialSteps[blinkCounter * 2 + 1];
                            for (int actor = 0; actor < actorCount; actor++) {
                                if ((actorFlags[actor] & mask) != 0) {
                                    if (mask == 16) {
                                        for (int i = 0; i < 3; i++) {
                                            // Flag 16 highlights three consecutive actors starting
                                            // at the match, so such an actor needs two more
                                            // entries after it.
                                            focusSprites[i].setTilePos(actorX[actor + i] - 8, actorY[actor + i] - 8);
                                            focusSprites[i].setAnimId(13);
                                        }
                                    } else {
                                        for (int i = 0; i < 3; i++) {
                                            focusSprites[i].setTilePos(-1000, -1000);
                                            focusSprites[i].setAnimId(12);
                                        }
                                        focusSprites[0].setTilePos(actorX[actor] - 8, actorY[actor] - 8);
                                    }
                                    focusIndex = actor;
                                    placeMessagePanel();
                                    menuDirty = true;
                                    playCue(3);
                                    break;
                                }
                            }
                        }
                    }
                    if (blinkCounter >= 8) {
                        playCue(3);
                        for (int unit = 0; unit < 3; unit++) {
                            blocks[unit].setAnimId(1);
                        }
                        for (int i = 0; i < 3; i++) {
                            // The sprites are dropped once the tutorial ends. setState(13) creates
                            // them again.
                            focusSprites[i] = null;
                        }
                        firstRun = (byte) 1;
                        setState(0);
                    }
                    break turn;
                case 14:
                    if (wasPressed(16416L, 16416L)) {
                        fadeStep2 = 2;
                        UiMetrics.saveSlot(0);
                        UiMetrics.saveSlot(1);
                        UiMetrics.saveSlot(2);
                        // A plain break leaves only the switch, not the turn block. After the hint
                        // closes, control reaches the unit-movement code below in state 2, just as
                        // case 2 does.
                        break;
                    }
                    updateMessage();
                    break turn;
                case 15:
                    if (isScrolling()) {
                        break turn;
                    }
                    if (menuDirty) {
                        playCue(3);
                        menuDirty = false;
                    }
                    updateActionPrompt();
                    break turn;
                case 16:
                    refreshLayout();
                    updateResults();
                    if (wasPressed(16416L, 16416L)) {
                        setState(0);
                        storeResults();
                        planMoves();
                    }
                    break turn;
                case 17:
                    updateMessage();
                    if (wasPressed(16416L, 16416L)) {
                        hintShown = (byte) 1;
                        UiMetrics.saveSlot(0);
                        UiMetrics.saveSlot(1);
                        UiMetrics.saveSlot(2);
                        finishTurn();
                    }
                    break turn;
                default:
                    break turn;
            }
            UnitActor unit = blocks[activeUnit];
            // A unit in mode 8 waits for confirm. Otherwise holding confirm switches attackTarget
            // from 4 to 8 for this frame.
            if (unit.mode == 8) {
                if (wasPressed(16416L, 16416L)) {
                    unit.confirm();
                }
            } else {
                if (isHeld(16416L, 16416L)) {
                    attacking = true;
                    attackTarget = 8;
                } else {
                    attacking = false;
                    attackTarget = 4;
                }
                if (activeSprite.isAnimDone() && activeActor == -1 && unit.hasFinishedMove()) {
                    int targetIndex = unit.getTargetIndex();
                    int flags = actorFlags[targetIndex];
                    // Any of the low five tile flags plays the effect. With fadeIn, each of the
                    // five hints is shown at most once because its marker is set.
                    if ((flags & 0x1f) != 0) {
                        playEffect(1);
                        if (fadeIn) {
                            // hintTable holds triples: tile flag, message id, shown marker
                            boolean shown = false;
                            for (int hint = 0; hint < 5; hint++) {
                                if ((flags & hintTable[hint * 3]) != 0 && hintTable[hint * 3 + 2] == 0) {
                                    playCue(3);
                                    showLabel(hintTable[hint * 3 + 1]);
                                    hintTable[hint * 3 + 2] = 1;
                                    setState(14);
                                    shown = true;
                                    break;
                                }
                            }
                            if (shown) {
                                break turn;
                            }
                        }
                    }
                    // Flag 1 rewards the unit and lets it finish. Flags 2 or 8 open the choice
                    // state first.
                    if ((flags & 1) != 0) {
                        unit.addExperience(5);
                        unit.addBonus(1);
                    } else if ((flags & 0xa) != 0) {
                        setState(10);
                        break turn;
                    }
                    if (unit.hasFinishedMove()) {
                        advanceUnit();
                    }
                }
            }
        }
        updateActors();
    }

    public static void showLabel(int label) {
        Font.select(0);
        // The label position depends on the current state, so fadeStep2 must be set before calling
        // this.
        if (fadeStep2 == 13) {
            drawAt(label, screenWidth - 10, (screenHeight - 20) / 3);
        } else if (fadeStep2 == 1) {
            drawAt(label, barHeight, 56);
        } else if (fadeStep2 == 4 || fadeStep2 == 15) {
            drawAt(label, (screenWidth - 10) - 32, 7 * Font.lineHeight);
        } else {
            drawAt(label, screenWidth - 10, (screenHeight - 20) / 2);
        }
        bulletCount = label;
        // -1 marks that no value goes with this label. showHint sets both.
        fruitValue = -1;
    }

    private static void showHint(int hint, int value) {
        argBuf[0] = hint;
        argBuf[1] = value;
        drawFrame(2, argBuf, screenWidth - 10, (screenHeight - 20) / 2);
        bulletCount = hint;
        fruitValue = value;
    }

    private static void shuffleOrder() {
        order[0] = 0;
        order[1] = 1;
        order[2] = 2;
        // Sorts the three unit indices by stock, highest first, before the random swaps.
        for (int i = 0; i < 2; i++) {
            for (int j = i + 1; j < 3; j++) {
                int first = order[i];
                int second = order[j];
                if (blocks[first].getStock() < blocks[second].getStock()) {
                    order[i] = second;
                    order[j] = first;
                }
            }
        }
        for (int i2 = 0; i2 < 2; i2++) {
            int first2 = order[i2];
            int second2 = order[i2 + 1];
            // (r % 101) < 20 swaps each neighbouring pair with chance 20/101. The pairs are
            // visited in order, so the top unit can be carried from first to last.
            if (0 + ((random.nextInt() & Integer.MAX_VALUE) % 101) < 20) {
                order[i2] = second2;
                order[i2 + 1] = first2;
            }
        }
    }

    private static void finishTurn() {
        // Play mode 2 plans the next moves directly instead of entering state 3.
        if (UiMetrics.playMode == 2 && !ended) {
            shuffleOrder();
            planMoves();
            applyBonus();
            return;
        }
        setState(3);
    }

    private static void endRound() {
        int changed = 0;
        for (int unit = 0; unit < 3; unit++) {
            if (blocks[unit].isActive()) {
                int bonus = 0;
                int top = blocks[unit].getCounter();
                int bottom = top + (blocks[unit].getEncounters() - blocks[unit].getPrevState());
                for (int other = 0; other < 3; other++) {
                    if (unit != other) {
                        int otherTop = blocks[other].getCounter();
                        int otherBottom = otherTop + (blocks[other].getEncounters() - blocks[other].getPrevState());
                        // A unit collects up to 3 coins from every other unit whose span it starts
                        // at or before and ends beyond. A span runs from the counter to counter +
                        // encounters - prevState.
                        if (top <= otherTop && bottom > otherBottom) {
                            bonus += blocks[other].spendCoins(3);
                        }
                    }
                }
                blocks[unit].addExperience(bonus);
                // Only unit 0 feeds the score, and only it marks the levels for unlocking.
                if (unit == 0) {
                    addScore(bonus);
                    changed = 1;
                }
            }
        }
        int firstEncounters = blocks[0].getEncounters();
        for (int unit2 = 1; unit2 < 3; unit2++) {
            // Triggers when unit 0's encounters lead another unit's by at least actorCount. It
            // fires at most once per round because of the break.
            if (firstEncounters - blocks[unit2].getEncounters() >= actorCount) {
                recordEventTwo();
                changed = 1;
                break;
            }
        }
        // unlockLevels runs once even when both the score and the event changed.
        if (changed != 0) {
            unlockLevels();
        }
        layoutAll();
        if (collectGroups()) {
            // The state-17 message appears once, while hintShown is 0, before the turn finishes.
            if (fadeIn && hintShown == 0) {
                setState(17);
                return;
            }
            finishTurn();
            return;
        }
        planMoves();
    }
}
