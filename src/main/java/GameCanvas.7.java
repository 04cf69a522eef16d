import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static long keysHeld;
    public static long keysPressed;
    public static int pendingState;
    public static long[] timerValues;
    public static long keysReleased;
    private static long lastTickTime;
    private static long tickDelta;
    private static final int[][] layoutTable;
    public static boolean soundEnabled;
    private static long pauseTime;
    private static long resumeTime;
    public static int phase;
    public static Random random;
    public static int screenWidth;
    public static int screenHeight;
    private static final short[] offsetTable;
    public static SpriteSheet[] sprites;
    public static int gameMode;
    public static boolean running;
    public static int frameCount;
    public static UnitActor selectedActor;
    public static byte difficulty;
    public static int stageIndex;
    public static int scrollOffset;
    public static int hudState;
    public static int originX;
    public static int originY;
    public static boolean vibrationEnabled;
    public static int cursorX;
    public static int cursorY;
    public static int cursorIndex;
    public static int tileX;
    public static int tileY;
    public static int tileCount;
    public static int cameraX;
    public static int cameraY;
    public static int transitionStep;
    public static int flagValue;
    public static int flagValueA;
    public static int flagValueB;
    public static int statusDelta;
    public static boolean stacksReady;
    public static boolean resourcesReleased;
    public static UnitActor[] blocks;
    public static int actionCount;
    public static int[] actionTypes;
    public static UnitActor[] actionActors;
    public static int[] actionTargets;
    public static int[] turnRanks;
    public static int groupCount;
    public static UnitActor[] groupLeaders;
    public static int[][] groupMembers;
    public static int[] slotCounts;
    public static UnitActor[] slotActors;
    public static int spawnCount;
    public static int spawnIndex;
    public static int enemyCount;
    public static int[] enemyFlags;
    public static UnitActor[] enemies;
    public static int[] levelData;
    public static int cursorRow;
    public static int cursorCol;
    public static int[] statusValues;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuItem;
    public static int menuTop;
    public static int menuCount;
    public static int mode;
    public static boolean modeDone;
    public static boolean modeWaiting;
    public static UnitActor activeBlock;
    public static int bonusScore;
    public static int bonusTime;
    public static int bonusLevel;
    public static int buttonCount;
    public static int endStep;
    public static int dropCount;
    public static int pendingF;
    public static int lockTimer;
    public static byte lastDirection;
    public static boolean gcRequested;
    public static int pauseTimer;
    public static int hintType;
    public static long frameStart;
    public static int hintState;
    public static int fadeStep;
    public static int[] queueIds;
    public static int[] queueOffsets;
    public static boolean[] lockedFlags;
    public static UnitActor[] spriteList;
    public static UnitActor[] nextBlocks;
    public static int ghostCount;
    public static int aggroLevel;
    public static long gameTime2;
    public static long moveTimer;
    public static boolean needsRedraw;
    public static long introTimer2;
    public static UnitActor introBlock;
    public static int panelHeight;
    public static Image buffer;
    public static Graphics bufferGraphics;
    public static int revealStage;
    public static int revealFrame;
    public static int selectedRow;
    public static int selectedCol;
    public static int hoverRow;
    public static int hoverCol;
    public static boolean initialized;
    public static int currentPath;
    public static int[] lastPositions;
    public static int[] order;
    public static int[] initialIds;
    public static final int[] config;

    /**
     * Raggruppa gli attori per slot: prima gli slot con un solo attore, poi un
     * gruppo unico guidato dallo slot conteso con il turno più alto.
     */
    private static void buildTargetGroups() {
        // Slots with exactly one actor and slots with two or more are disjoint, so groupCount
        // never goes above 3. Slots with no actor form no group.
        groupCount = 0;
        for (int slot = 0; slot < 3; slot++) {
            if (slotCounts[slot] == 1) {
                groupLeaders[groupCount] = slotActors[slot];
                groupMembers[groupCount][0] = slot;
                groupMembers[groupCount][1] = -1;
                groupCount++;
            }
        }
        // 3 is past every rank and means no slot holds two or more actors; then no shared group is
        // built.
        int bestRank = 3;
        for (int position = 0; position < 3; position++) {
            // turnRanks is the inverse of order: order {2,0,1} gives turnRanks {1,2,0}, so a lower
            // rank means an earlier position.
            turnRanks[order[position]] = position;
        }
        for (int slot = 0; slot < 3; slot++) {
            if (slotCounts[slot] >= 2 && turnRanks[slot] < bestRank) {
                bestRank = turnRanks[slot];
            }
        }
        if (bestRank != 3) {
            int leader = order[bestRank];
            int memberCount = 0;
            groupLeaders[groupCount] = slotActors[leader];
            groupMembers[groupCount][memberCount++] = leader;
            for (int slot = 0; slot < 3; slot++) {
                if (slot != leader && slotCounts[slot] >= 2) {
                    groupMembers[groupCount][memberCount++] = slot;
                }
            }
            // A row has three cells and gets the -1 end mark only when it is not full, so readers
            // must also stop at index 3.
            if (memberCount < 3) {
                groupMembers[groupCount][memberCount] = -1;
            }
            groupCount++;
        }
    }

    private static void addAction(int type, UnitActor actor, int target) {
        actionTypes[actionCount] = type;
        actionActors[actionCount] = actor;
        actionTargets[actionCount] = target;
        actionCount++;
    }

    /**
     * Calcola le azioni di ogni gruppo e assegna l'esperienza ottenuta.
     * Tipi di azione: 0 cambio bersaglio, 1 potenziamento, 2 annullamento,
     * 3 nuovo bersaglio, 4 ricarica.
     */
    private static void planActions() {
        buildTargetGroups();
        actionCount = 0;
        for (int group = 0; group < groupCount; group++) {
            UnitActor actor = groupLeaders[group];
            int target = actor.getTarget();
            int level = actor.getLevel();
            int memberCount = 0;
            // Counts members up to the -1 end mark or the third cell, whichever comes first.
            for (int index = 0; index < 3 && groupMembers[group][index] != -1; index++) {
                memberCount++;
            }
            int gained = 0;
            int hitSlot = -1;
            if (target == -1) {
                int slot = groupMembers[group][0];
                if (blocks[slot].getEnergy() > 5) {
                    addAction(0, actor, slot);
                }
            } else if (memberCount >= 2) {
                int first = 1;
                int leader = groupMembers[group][0];
                if (leader == target) {
                    hitSlot = target;
                    if (level < 3 && blocks[target].getEnergy() > 5) {
                        addAction(1, actor, target);
                    }
                } else if (turnRanks[leader] < turnRanks[target]) {
                    hitSlot = leader;
                    if (leader == 0) {
                        onPlayerTargeted();
                        unlockLevels();
                    }
                    addAction(3, actor, leader);
                } else {
                    hitSlot = target;
                    first = 0;
                }
                // first is 1 when the leader was handled above, so its slot is not drained twice.
                // It is 0 when the leader ranks after the target, so the leader's slot is drained
                // too.
                for (int index = first; index < memberCount; index++) {
                    int member = groupMembers[group][index];
                    if (member != target) {
                        // The amount drained per member is three times the actor's level, for
                        // example 6 at level 2. The target slot itself is never drained.
                        gained += blocks[member].drainEnergy(3 * actor.getLevel());
                    }
                }
            } else {
                int slot = groupMembers[group][0];
                if (slot != target) {
                    // A slot at or after the target's rank is drained. A slot ranked earlier
                    // becomes the new target instead.
                    if (turnRanks[slot] >= turnRanks[target]) {
                        hitSlot = target;
                        gained = blocks[slot].drainEnergy(3 * actor.getLevel());
                    } else {
                        if (slot == 0) {
                            onPlayerTargeted();
                            unlockLevels();
                        }
                        addAction(3, actor, slot);
                    }
                } else if (level < 3 && blocks[target].getEnergy() > 5) {
                    addAction(1, actor, target);
                }
            }
            // hitSlot stays -1 on the paths that only queue an action, so no experience is given
            // there.
            if (hitSlot != -1) {
                if (gained != 0) {
                    blocks[hitSlot].addExperience(gained);
                }
                if (target == 0 && hitSlot == 0) {
                    onPlayerHit();
                    unlockLevels();
                }
            }
        }
        // Phase 4 is entered only when at least one action was queued.
        setPhase(actionCount == 0 ? 0 : 4);
    }

    private static UnitActor getActionActor(int index) {
        UnitActor actor = actionActors[index];
        // For a type 4 action the actor reported is the block in the target slot, not the queued
        // actor.
        if (actionTypes[index] == 4) {
            return blocks[actionTargets[index]];
        }
        return actor;
    }

    private static void performAction(int index) {
        UnitActor actor = actionActors[index];
        int target = actionTargets[index];
        switch (actionTypes[index]) {
            case 0:
                switchTarget(actor, target);
                return;
            case 1:
                playSound(16);
                levelUpActor(actor);
                return;
            case 2:
                actor.clearAction();
                return;
            case 3:
                actor.setTarget(target);
                return;
            case 4:
                // Adds three times the queued actor's level to the target slot.
                blocks[target].addEnergy(3 * actor.getLevel());
                break;
            default:
                break;
        }
    }

    private static void switchTarget(UnitActor actor, int slot) {
        // Energy is checked again when the action runs, not only when it was planned, because
        // drains since then may have lowered it.
        if (blocks[slot].getEnergy() > 5) {
            playSound(16);
            blocks[slot].drainEnergy(5);
            actor.setTarget(slot);
            if (slot == 0) {
                onPlayerAggro();
                boolean allOnPlayer = true;
                // Only enemies whose flag has bit 0x10 set are checked. With no such enemy the
                // check passes, so onAllTargetPlayer also fires.
                for (int enemy = 0; enemy < enemyCount; enemy++) {
                    if ((enemyFlags[enemy] & 0x10) != 0 && enemies[enemy].getTarget() != slot) {
                        allOnPlayer = false;
                        break;
                    }
                }
                if (allOnPlayer) {
                    onAllTargetPlayer();
                }
                unlockLevels();
            }
        }
    }

    private static void levelUpActor(UnitActor actor) {
        int target = actor.getTarget();
        if (blocks[target].getEnergy() > 5) {
            playSound(16);
            blocks[target].drainEnergy(5);
            actor.levelUp();
        }
    }

    /**
     * Imposta la modalità di transizione e ne avvia l'animazione.
     */
    private static void setMode(int newMode, int x, int y) {
        mode = newMode;
        modeDone = false;
        modeWaiting = false;
        int animId = -1;
        // Modes outside 0 to 3 keep animId -1.
        switch (mode) {
            case 0:
                animId = 8;
                break;
            case 1:
                animId = 8;
                break;
            case 2:
                animId = 9;
                break;
            case 3:
                animId = 8;
        }

        // The actor is made once and reused by later modes.
        if (activeBlock == null) {
            activeBlock = new UnitActor(0, 2);
        }

        activeBlock.setTilePos(x, y);
        activeBlock.setAnimId(animId);
    }

    private static void clearMode() {
        if (activeBlock != null) {
            activeBlock.setAnimId(0);
            activeBlock.setAnimId(-1);
        }
    }

    private static boolean isModeDone() {
        return modeWaiting;
    }

    private static boolean isModeWaiting() {
        return modeDone;
    }

    /**
     * Aggiorna la transizione attiva.
     */
    private static void updateMode() {
        // Cleared every frame so that the half-way signal lasts a single update.
        modeWaiting = false;
        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 3:
                if (activeBlock == null) {
                    return;
                }

                // modeWaiting is true only on the one frame where the sequence reaches half of the
                // animation's frame count, for example index 5 of 10.
                if (activeBlock.animId >= 0 && activeBlock.sequenceIndex == sprites[2].frameCounts[activeBlock.animId] / 2) {
                    modeWaiting = true;
                }

                // Read before update(), so modeDone reflects the state before this frame's
                // advance.
                modeDone = activeBlock.isAnimDone();
                activeBlock.update();
                return;
            case 4:
                // Mode 4 has no animation and counts as finished at once.
                modeDone = true;
                modeWaiting = true;
            default:
        }
    }

    private static void paintBlock(Graphics g) {
        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 3:
                if (activeBlock == null) {
                    return;
                }

                // Shifted into screen space for drawing and then shifted back. The two calls must
                // stay paired or the actor drifts by the camera offset on every paint.
                activeBlock.movePixels(-cameraX, -cameraY);
                activeBlock.draw(g);
                activeBlock.movePixels(cameraX, cameraY);
            default:
                break;
        }
    }

    /**
     * Avvia il timer della mossa automatica e richiede il ridisegno.
     */
    private static void armRedraw() {
        // updateHints acts once this falls below 1000 ms, about 3000 ms after arming. -1 means
        // disarmed.
        moveTimer = 4000L;
        needsRedraw = true;
    }

    public static void pushStack(int item) {
        unlockSlot(item);
        // Fills order from the back: with dropCount 3 the first item lands in order[2]. This needs
        // dropCount above 0 or the index becomes -1.
        --dropCount;
        order[dropCount] = item;
        if (item == 0 && !isRunning()) {
            needsRedraw = true;
            if (dropCount > 0 && ghostCount != 1) {
                armRedraw();
            }
        }

    }

    /**
     * Inserisce un elemento nell'ordine iniziale.
     */
    private static void pushInitial(int item) {
        // Fills order from the front, and items after the third are ignored.
        if (pendingF >= 3) {
            return;
        }

        order[pendingF] = item;
        ++pendingF;
        if (item == 0 && pendingF < 3) {
            armRedraw();
        }
    }

    public static void resetStacks() {
        if (!isIntro()) {
            setupBlocks();
            applyBonus();
            startGameplay();
            changeState(5);
        }
    }

    /**
     * Resetta completamente gli stack e imposta un nuovo ordine di partenza.
     */
    private static void initStacks(int bottom, int middle, int top) {
        for (int slot = 0; slot < 3; ++slot) {
            unlockSlot(slot);
        }

        if (!isIntro()) {
            order[0] = bottom;
            order[1] = middle;
            order[2] = top;
            setupBlocks();
            applyBonus();
            startGameplay();
            changeState(5);
        }
    }

    /**
     * Prepara l'interfaccia per l'inizio del gioco vero e proprio.
     */
    private static void startGameplay() {
        Font.reset();
        Font.setEnabled(true);
        UiMetrics.resetLayout();
        UiMetrics.resetScroll();
        tick();
    }

    private static void applyBonus() {
        if (gcRequested) {
            int slot = order[0];
            blocks[slot].addExperience(10);
            slot = order[1];
            blocks[slot].addExperience(5);
        }
    }

    private static void setupBlocks() {
        int position;
        int slot;
        int palette;
        for (position = 0; position < 3; ++position) {
            slot = order[position];
            int animId;
            if (position == 0) {
                animId = 41;
            } else if (position == 1) {
                animId = 1;
            } else {
                animId = 8;
            }

            blocks[slot].setAnimId(animId);
        }

        for (position = 0; position < 3; ++position) {
            slot = initialIds[position];
            // config holds four values per id, and the palette is the third: id 3 reads
            // config[14].
            palette = config[slot * 4 + 2];
            blocks[position].setPalette(palette);
        }

        resetTimers(0);
        revealStage = 0;
        revealFrame = 0;
        selectedRow = -1;
        selectedCol = -1;
        hoverRow = -1;
        hoverCol = -1;
        moveTimer = -1L;
    }

    private static void updateStage() {
        int slot;
        int position;
        // The reveal moves up one stage every 15 frames. At stage 3 the frame is left at 15, so 3
        // and 15 together mean fully revealed.
        if (!hasLock() && revealStage < 3) {
            ++revealFrame;
            if (revealFrame == 15) {
                ++revealStage;
                if (revealStage < 3) {
                    revealFrame = 0;
                }
            }
        }

        for (position = 0; position < 3; ++position) {
            slot = order[position];
            blocks[slot].update();
            if (blocks[slot].isAnimDone()) {
                blocks[slot].resetAnimState();
            }
        }

        if (isHeld(16416L, 16416L)) {
            // The first held press only jumps the reveal to its end. A later press, once the lock
            // has expired, moves on.
            if (hasLock() || revealStage != 3 || revealFrame != 15) {
                lockTimer = 0;
                revealStage = 3;
                revealFrame = 15;
                resetInput();
                return;
            }

            // In gameMode 80 the stage does not advance, but effects are still cleared.
            if (gameMode != 80) {
                if (hasSelection()) {
                    changeState(6);
                } else {
                    startNextStage();
                }
            }

            clearEffects();
        }

    }

    public static void syncPositions() {
        for (int slot = 0; slot < 3; ++slot) {
            // A saved value of 0 means nothing was saved for the slot. Slot 0 reports the gap
            // between its current and saved status before the saved value is restored.
            if (lastPositions[slot] != 0) {
                if (slot == 0) {
                    showStatusChange(blocks[slot].getStatus() - lastPositions[slot]);
                }

                blocks[slot].setStatus(lastPositions[slot]);
            }

            lastPositions[slot] = blocks[slot].getStatus();
        }

    }

    private static void prepareTransition() {
        spriteList = new UnitActor[3];
        nextBlocks = new UnitActor[3];

        for (int index = 0; index < 3; ++index) {
            nextBlocks[index] = new UnitActor(1, 9);
        }

        if (gcRequested) {
            syncPositions();
        }

        // hintType picks which screens are queued. Values outside 0 to 3 queue none.
        switch (hintType) {
            case 0:
                BonusGame.queueStartScreen();
                break;
            case 1:
                BonusGame.queueResultScreen();
                break;
            case 2:
                BonusGame.queueBonusScreens();
                break;
            case 3:
                BonusGame.queueWheelScreen();
        }

        if (!gcRequested) {
            startTransition(1);
        }

    }

    private static void stepMove(int animTime, int progress) {
        int step = progress - animTime;
        // Step 0 loads the sprite table before the first queued sprite.
        if (step == 0) {
            loadSpriteTable(false);
        }

        // Two passes over the fadeStep queued entries. With fadeStep 3, steps 0 to 2 load sprites
        // and steps 3 to 5 load frames. The flags mark the first and last step of each pass.
        if (step >= 0 && step < fadeStep) {
            int spriteId = queueIds[step];
            loadQueuedSprite(spriteId, step == 0, step == fadeStep - 1);
        } else if (step >= fadeStep && step < 2 * fadeStep) {
            int queueIndex = step - fadeStep;
            int offset = queueOffsets[queueIndex];
            int spriteId = queueIds[queueIndex];
            loadQueuedFrames(spriteId, offset, step == fadeStep, step == 2 * fadeStep - 1);
        }

    }

    private static void resetRound(boolean hard) {
        dropCount = 3;
        pendingF = 0;
        moveTimer = -1L;
        introTimer2 = -1L;
        panelHeight = screenHeight;
        if (introBlock != null) {
            introBlock = null;
        }

        needsRedraw = false;
        // Stores the frame-rate setting at round start. updateState compares against it to notice
        // a change.
        initialized = capFrameRate();
        loadLevel();

        for (int slot = 0; slot < 3; ++slot) {
            nextBlocks[slot].setAnimId(0);
            unlockSlot(slot);
        }

        switch (hintType) {
            case 0:
                // A hard reset keeps the objects already created and only restarts them.
                if (!hard) {
                    BonusGame.createPlayfield();
                }

                BonusGame.resetRound();
                return;
            case 1:
                if (!hard) {
                    BonusGame.createHud();
                }

                BonusGame.startLevel();
                return;
            case 2:
                if (!hard) {
                    BonusGame.loadImages();
                }

                BonusGame.initTokens();
                return;
            case 3:
                if (!hard) {
                    BonusGame.createWheel();
                }

                BonusGame.startWheel();
            default:
        }
    }

    public static void releaseResources2() {
        introBlock = null;
        spriteList = null;
        nextBlocks = null;

        for (int index = 0; index < fadeStep; ++index) {
            int spriteId = queueIds[index];
            sprites[spriteId] = null;
        }

        for (int slot = 0; slot < 3; ++slot) {
            lastPositions[slot] = 0;
        }

        for (int slot = 0; slot < 3; ++slot) {
            initButton(slot, initialIds[slot]);
        }

        switch (hintType) {
            case 0:
                BonusGame.releaseSprites();
                break;
            case 1:
                BonusGame.releaseRoundData();
                break;
            case 2:
                BonusGame.releaseImages();
                break;
            case 3:
                BonusGame.releaseWheel();
        }

        buffer = null;
        bufferGraphics = null;
    }

    private static void updateState(long elapsedTime) {
        boolean canProceed = true;
        if (endStep != -1 && isHeld(512L, 512L)) {
            initStacks(0, 1, 2);
        }

        if (capFrameRate() != initialized && hintState != 6) {
            UiMetrics.updateDifficulty();
            requestState(95);
            canProceed = false;
        }

        if (isHeld(8192L, 8192L) && hintState != 5) {
            UiMetrics.changeState(17, false);
            canProceed = false;
        }

        // If either check above fired, this frame skips both the state update and the overlays.
        if (!canProceed) {
            return;
        } else {
            switch (hintState) {
                case 1:
                    updateLevel(elapsedTime);
                    if (pauseTimer != 0) {
                        --pauseTimer;
                    } else {
                        gameTime2 -= elapsedTime;
                        // Integer division ends the countdown once less than 1000 ms remain, for
                        // example at 999.
                        if (gameTime2 / 1000L == 0L) {
                            changeState(2);
                            break;
                        }
                    }
                    break;
                case 2:
                    tickLock();
                    flushGraphics();
                    if (isHeld(16416L, 16416L)) {
                        if (hasLock()) {
                            clearLock();
                            break;
                        }

                        resetRound(true);
                        changeState(3);
                    }
                    break;
                case 3:
                    updateIntro(elapsedTime);
                    // Only hintTypes 2, 3, 6 and 10 get a 12-frame pause. Returning here also
                    // skips the overlays.
                    pauseTimer = hintType != 2 && hintType != 3 && hintType != 6 && hintType != 10 ? 0 : 12;
                    return;
                case 4:
                    updateAllButtons();
                    if (pauseTimer != 0) {
                        --pauseTimer;
                        break;
                    } else {

                        updateLevel(elapsedTime);
                        gameTime2 -= elapsedTime;
                        updateHints(elapsedTime);
                        break;
                    }
                case 5:
                    tickLock();
                    updateStage();
                    break;
                case 6:
                    tickLock();
                    if (!hasLock()) {
                        handleInput();
                        if (!hasSelection()) {
                            startNextStage();
                        }
                    }
            }

            updateOverlays();
            refreshLockedButtons();
        }
    }

    public static void startNextStage() {
        if(gcRequested){
            eatPellet(-1);
        }else{
            enterScene(19, true, false, true);
        }
    }

    private static void updateHints(long elapsedTime) {
        int first;
        if (moveTimer != -1L) {
            moveTimer -= elapsedTime;
            if (moveTimer < 1000L) {
                first = 0;
                int second = 0;
                if (pendingF != 0) {
                    if (pendingF == 1) {
                        // Masking off the sign bit keeps the remainder non-negative, so first is 1
                        // or 2. 3 - first gives the other of the two.
                        first = 1 + (random.nextInt() & Integer.MAX_VALUE) % 2;
                        second = 3 - first;
                        pushInitial(first);
                    } else if (pendingF == 2) {
                        // Ids 1 and 2 sum to 3, so 3 minus the non-zero one already placed gives
                        // the one still missing.
                        if (order[0] != 0) {
                            second = 3 - order[0];
                        } else {
                            second = 3 - order[1];
                        }
                    }

                    if (pendingF != 3) {
                        pushInitial(second);
                    }
                } else if (dropCount != 0) {
                    // With dropCount 3 neither branch runs, so first stays 0 and only item 0 is
                    // pushed.
                    if (dropCount == 2) {
                        first = 1 + (random.nextInt() & Integer.MAX_VALUE) % 2;
                        second = 3 - first;
                        pushStack(second);
                    } else if (dropCount == 1) {
                        if (order[2] != 0) {
                            first = 3 - order[2];
                        } else {
                            first = 3 - order[1];
                        }
                    }

                    pushStack(first);
                }

                spriteList[1].setAnimId(-1);
                spriteList[2].setAnimId(-1);
                // The stacks are reset even when nothing was pushed, for example when pendingF is
                // 3.
                resetStacks();
                moveTimer = -1L;
            }
        }

    }

    private static boolean isLevelState() {
        return hintState == 6;
    }

    private static boolean canExit() {
        return hintState == 2;
    }

    public static boolean isRunning() {
        return hintState == 1;
    }

    private static boolean isLocked() {
        // Each hintType owns one bit of frameStart. A level counts as locked while its bit is
        // still clear.
        return (frameStart & (long) (1 << hintType)) == 0L;
    }

    private static void lockLevel() {
        frameStart |= (long) (1 << hintType);
    }

    public static boolean isIntro() {
        return hintState == 5;
    }

    private static void updateLevel(long elapsedTime) {
        switch (hintType) {
            case 0:
                BonusGame.updateStage();
                break;
            case 1:
                BonusGame.updateRound();
                break;
            case 2:
                BonusGame.updateTokenGame();
                break;
            case 3:
                BonusGame.updateWheel();
        }

    }

    private static void eatPellet(int path) {
        int done = 0;
        int step;
        if (path == -1) {
            step = 0;
        } else {
            step = path;
        }

        // With path -1 every step from 0 to 5 runs in order, and steps 2 to 4 do nothing. Any
        // other path runs only that one step.
        while (done == 0) {
            switch (step) {
                case 0:
                    releaseResources2();
                    System.gc();
                    hintType = -1;
                    break;
                case 1:
                    loadSpriteTable(true);
                    break;
                case 5:
                    if (gameMode != 45) {
                        requestState(60);
                    }
            }

            if (path == -1) {
                ++step;
                done = step == 6 ? 1 : 0;
            } else {
                done = 1;
            }
        }
        tick();
    }

    public static int getMaxLevel() {
        return 6;
    }

    private static void resetTimers(int debounceTimer) {
        lastDirection = (byte) debounceTimer;
        // hasLock stays true for the next 5 ticks and turns false on the 6th. tickLock then stops
        // at -1.
        lockTimer = 6;
    }

    private static void tickLock() {
        if (lockTimer >= 0) {
            --lockTimer;
        }

    }

    private static boolean hasLock() {
        return lockTimer > 0;
    }

    private static void clearLock() {
        lockTimer = 0;
    }

    private static void resetRandomShift(boolean reset) {
        currentPath = 0;
        if (reset) {
            // Gives a value from 0 to 5.
            currentPath += (random.nextInt() & Integer.MAX_VALUE) % 6;
        }

    }

    public static void drawAt(int type, int animDuration, int loopAnimation) {
        UiMetrics.lastArg[0] = type;
        drawFrame(1, UiMetrics.lastArg, animDuration, loopAnimation);
    }

    /**
     * Impagina gli elementi indicati nell'area disponibile, al netto dei margini.
     */
    public static void drawFrame(int id, int[] segments, int maxWidth, int maxHeight) {
        int margin = getMaxLevel();
        // The margin of 6 is taken from both sides: a width of 100 leaves 88.
        maxWidth -= 2 * margin;
        maxHeight -= 2 * margin;
        Font.setStyle(0);
        UiMetrics.layoutItems(id, segments, maxWidth, maxHeight);
        resetRandomShift(false);
        clearLock();
    }

    private static void flushGraphics() {
        UiMetrics.flush();
    }

    private static void changeState(int state) {
        hintState = state;
        switch (state) {
            case 1:
                resetRound(false);
                // 6000 ms of play. The countdown waits first for pauseTimer's 4 frames.
                gameTime2 = 6000L;
                restartLevel();
                refreshHud();
                clearLock();
                pauseTimer = 4;
                return;
            case 2:
                lockLevel();
                UiMetrics.saveSlot(1);
                layoutScreen();
                resetTimers(0);
                needsRedraw = false;
                resetRandomShift(true);
                return;
            case 3:
                loadLevel();
                startIntro();

                for (int slot = 0; slot < 3; ++slot) {
                    lockedFlags[slot] = false;
                }

                return;
            case 4:
            default:
                break;
            case 5:
                setFlag(hintType);
                setFlagA(hintType);
                // Branches on whether item 0 came first in the final order.
                if (order[0] == 0) {
                    setCounter6(true);
                    setCounter7(false);
                    setFlagB(hintType);
                    recordEventOne();
                } else {
                    setCounter6(false);
                    setCounter7(true);
                }

                unlockLevels();
                needsRedraw = true;
                setPauseTimer(3);
                // When gcRequested is set, both slots are left unsaved.
                if (!gcRequested) {
                    UiMetrics.saveSlot(2);
                    UiMetrics.saveSlot(1);
                }
                break;
            case 6:
                resetTimers(0);
                needsRedraw = true;
        }

    }

    public static void layoutScreen() {
        // Margins are 1/30 of the width and 1/10 of the height on each side. At 240x320 that is 8
        // and 32, leaving a 224x256 panel.
        int ax = screenWidth / 30;
        int ay = screenHeight / 10;
        UiMetrics.drawPanel(screenWidth - 2 * ax, screenHeight - 2 * ay, true);
    }

    private static void startIntro() {
        introTimer2 = 3999L;
        dropCount = 3;
        introBlock = new UnitActor(1, 19);
        introBlock.setTilePos(screenWidth / 2, screenHeight / 2);
        introBlock.setAnimId(-1);
        Font.reset();
        Font.setEnabled(true);
        UiMetrics.resetLayout();
        UiMetrics.resetScroll();
        tick();
    }

    private static void updateIntro(long elapsedTime) {
        if (introTimer2 > 0L) {
            // 3999 marks the first frame. That frame only steps to 3998, so the elapsed time of
            // the first frame is not counted.
            introTimer2 = introTimer2 == 3999L ? 3998L : introTimer2 - elapsedTime;
            // The cast applies before the modulo. At height 320 and 3500 ms, 500*320/1000 is 160,
            // so the panel is 160 high.
            panelHeight = screenHeight - (int) introTimer2 % 1000 * screenHeight / 1000;
            if (panelHeight > screenHeight / 2) {
                panelHeight = screenHeight / 2;
                // When the clamp hits in the last second, the timer stops and the closing
                // animation starts. updateIntro then waits for it to finish before entering state
                // 4.
                if (introTimer2 < 1000L) {
                    introBlock.setAnimId(23);
                    introTimer2 = -1L;
                    panelHeight = screenHeight;
                }
            }
        } else if (introBlock != null) {
            introBlock.update();
            if (introBlock.isAnimDone()) {
                introBlock = null;
                restartLevel();
                changeState(4);
                refreshHud();
            }
        }

    }
}
