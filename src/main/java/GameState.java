/*
 * Runs one round of a three-slot minigame as a static state machine, moving through states 1
 * (isDemo), 2 (isInstructions), 3 (countdown banner), 4 (play), 5 (isGameOver, results) and 6. The
 * current `mode` (0–10) picks which ModeHandler init, load, start, update, paint and free routines
 * run. During play, slots are ranked into `order`, either from the front by pushSlot or from the
 * back by releaseSlot, or all at once by endGameWithOrder. prepareResults, awardPrizes,
 * setState(5) and drawResults then read that ranking. setupGame must run before resetGame because
 * it allocates `markers`; clearGame nulls them again and restores the default HUD slot sprites.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameState
{
    static Sprite mainMenu;
    static ScriptState canvasRenderer;
    static ScriptState backgroundRenderer;

    /**
     * Number of slots not yet released this round; starts at 3, and releaseSlot decrements it and
     * writes to order[playersLeft], so releases fill `order` from the back.
     */
    private static int playersLeft;
    /**
     * Number of slots pushed this round; pushSlot writes order[playersPlaced] and then increments
     * it, so pushes fill `order` from the front, capped at 3.
     */
    private static int playersPlaced;
    /**
     * Input lock in frames: resetTimers sets 6, tickLock counts down to -1 and stops, and any
     * value above 0 means locked. While it is positive, drawOpeningBox also uses it to scale boxes
     * up, so the lock spans the opening animation.
     */
    private static int lockTimer;
    private static byte pendingAction;
    static boolean multiplayer;
    /**
     * Frames to wait before the mode update runs, in state 1 (set to 4) and state 4 (12 for modes
     * 2, 3, 6 and 10, otherwise 0, set while the banner runs).
     */
    private static int initDelay;
    public static int mode;
    /**
     * Bit set per mode index, set on entering state 2; isModeLocked tests the same bit.
     */
    public static long unlockedModes;
    public static int state;
    static int slotCount;
    static int[] slotIds = new int[10];
    static int[] slotOffsets = new int[10];
    /**
     * Whether each of the three board slots is currently selected, set by tryActivateSlot; it
     * drives the HUD frame choice and the marker drawn over a unit.
     */
    static boolean[] slotActive = new boolean[3];
    static Actor[] units;
    /**
     * One marker actor per slot, allocated by setupGame and nulled by clearGame; resetGame and
     * update dereference it, so they only work between those two calls.
     */
    private static Actor[] markers;
    static int[] sortedOrder;
    static boolean[] sortedUsed;
    static int roundCount;
    static int bonusTimer;
    /**
     * A value of 1 outside mode 10 makes endGame shut the round down instead of showing results,
     * and stops releaseSlot from arming the stage timer; in mode 10 it selects the unlock bit mode
     * + difficulty.
     */
    static int difficulty;
    static int level;
    /**
     * Milliseconds left in the demo countdown or the play phase, shown by the timer text in whole
     * seconds.
     */
    static long timeLeft;
    /**
     * Auto-finish countdown in milliseconds, with -1 meaning disarmed; armTimer sets 4000, and
     * state 4 fills the remaining placements once it falls below 1000.
     */
    static long stageTimer;
    static boolean redrawNeeded;
    /**
     * Countdown banner time in milliseconds: setState(3) sets 3999, which is treated as the
     * not-yet-started frame, and -1 means the numeric part is over.
     */
    private static long bannerTimer;
    private static Actor bannerActor;
    /**
     * Vertical position of the countdown digit: 300 when hidden, sliding down to 150 during each
     * second.
     */
    private static int bannerY;
    static Image backgroundImage;
    static Graphics cachedGraphics;
    /**
     * In the HUD, cellOffsetX/Y place the values passed to drawHudAt and column-1 flashes;
     * digitOffsetX/Y place board-unit values and column-0 flashes; halfWidth centres top and
     * bottom row slots; panelTop is where the side columns start; hudTop is the top timer line.
     */
    static int scoreBase;
    static int cellOffsetX;
    static int cellOffsetY;
    static int halfWidth;
    static int panelTop;
    static int hudTop;
    static int digitOffsetX;
    static int digitOffsetY;
    /**
     * Per-glyph advance widths for sheet 35: entries 0–9 for digits, 10 for the sign frame drawn
     * for negative numbers, 11 for the other sign frame.
     */
    static int[] digitWidths;

    static Actor[] slotSprites = new Actor[3];
    /**
     * Per slot, two flash columns (0 and 1), each with an accumulated amount and a millisecond
     * timer; flashSprites holds the matching actor at index slot * 2 + column.
     */
    private static short[][] flashAmounts = new short[3][2];
    private static int[][] flashTimes = new int[3][2];
    private static Actor[] flashSprites = new Actor[6];

    /**
     * Results reveal progress: stepIndex is the row being revealed (3 means all shown) and
     * stepTicks counts frames within it, up to 15.
     */
    private static int stepIndex;
    private static int stepTicks;
    /**
     * Actor indices from GameCanvas.findFreeActor for results effects, with -1 meaning none;
     * effectA and effectB belong to row 0, effectC to row 1 and titleEffect to the title line.
     */
    private static int effectA;
    private static int effectB;
    private static int effectC;
    private static int titleEffect;
    private static int panelColorIndex;
    static boolean initialized;
    /**
     * Bit set per completed mode, or bit 10 + difficulty for mode 10; written by setState(5) and
     * read by isUnlocked.
     */
    static int unlockFlags;
    static int counter; 
    static byte flagA; 
    static byte flagB; 
    static byte flagC; 
    static byte flagD; 
    private static int nextMagnitude;
    /**
     * Board-unit values remembered by syncDisplayValues, with 0 meaning nothing remembered;
     * clearGame zeroes them.
     */
    static int[] lastValues = { 0, 0, 0 };
    /**
     * Finishing order: order[0] is the first-ranked slot index and order[2] the last; slot 0 is
     * the player, as setState(5) and drawResults treat it.
     */
    static int[] order = { 0, 0, 0 };
    /**
     * Maps each board position to its character id in characterTable; here it is the identity.
     */
    static int[] defaultOrder = { 0, 1, 2 };
    // 4 ints per character: [0] its sheet (6 for character 0, 7 for the others), [2] its palette.
    static final int[] characterTable = {6, 0, 0, 0, 7, 0, 1, 0, 7, 0, 2, 0, 7, 0, 3, 0, 7, 0, 4, 0};
    private static int[] panelColors = { -3501759, -3501759, -3501759, -3501759, -3501759, -3501759 };
    private static int digitValue;
    private static char[] digitChars = { 0, 1, 0, 2, 3, 0, 4, 5, 5, 6, 0, 7, 8, 0, 9, 0 };

    /**
     * Arms the four-second auto-finish; redrawNeeded also switches drawBackground to its alternate
     * sprite.
     */
    static void armTimer()
    {
        stageTimer = 4000L;
        redrawNeeded = true;
    }

    /**
     * Callers should release each slot at most once per round, because playersLeft is only reset
     * to 3 by resetGame and by entering state 3. Example: the first call stores its slot in
     * order[2] and the second in order[1].
     */
    static void releaseSlot(int slot)
    {
        slotActive[slot] = false;
        playersLeft--;
        order[playersLeft] = slot;
        // Only the player's own release (slot 0) outside the demo triggers a redraw, and starts
        // the auto-finish when other slots are still unreleased.
        if (slot == 0 && !isDemo())
        {
            redrawNeeded = true;
            if (playersLeft > 0 && difficulty != 1)
            {
                armTimer();
            }
        }
    }

    /**
     * Calls beyond the third are ignored. When the player (slot 0) is pushed first or second, the
     * auto-finish timer starts so the other slots are placed automatically.
     */
    static void pushSlot(int slot)
    {
        if (playersPlaced >= 3)
        {
            return;
        }
        order[playersPlaced] = slot;
        playersPlaced++;
        if (slot == 0 && playersPlaced < 3)
        {
            armTimer();
        }
    }

    /**
     * With difficulty 1 outside mode 10 the round ends by full shutdown with no results screen.
     * Otherwise the isGameOver guard means results are prepared and prizes awarded only once, even
     * if this is reached again while in state 5.
     */
    static void endGame()
    {
        if (mode != 10 && difficulty == 1)
        {
            shutdown(-1);
            return;
        }
        if (!isGameOver())
        {
            prepareResults();
            awardPrizes();
            playResultsJingle();
            setState(5);
        }
    }

    /**
     * Clears every slot selection before anything else, so it happens on the shutdown path too. On
     * the results path the given ranking replaces whatever pushSlot or releaseSlot had recorded.
     */
    static void endGameWithOrder(int first, int second, int third)
    {
        for (int i = 0; i < 3; i++)
        {
            slotActive[i] = false;
        }
        if (mode != 10 && difficulty == 1)
        {
            shutdown(-1);
            return;
        }
        if (!isGameOver())
        {
            order[0] = first;
            order[1] = second;
            order[2] = third;
            prepareResults();
            awardPrizes();
            playResultsJingle();
            setState(5);
        }
    }

    /**
     * Input is suspended around starting the music, the same sequence setState(3) uses for its
     * banner music; refreshBoard follows.
     */
    private static void playResultsJingle()
    {
        Engine.stopMusic();
        Engine.freeMusic();
        Input.suspend();
        Engine.playMusic(32773, 1);
        Input.resume();
        GameCanvas.refreshBoard();
    }

    /**
     * Only multiplayer rounds award anything. Outside mode 10 the first-ranked slot gets value 10
     * and the second 5, which drawResults shows as 10, 5 and 0.
     */
    static void awardPrizes()
    {
        if (multiplayer)
        {
            if (mode == 10)
            {
                // Tier from progress stat 1, clamped to 4 and raised from 0 to 1 unless fastMode.
                // Example: stat 7 gives tier 4, and stat 0 without fastMode gives tier 1.
                // prepareResults and drawResults derive the same tier.
                int i = ModeHandler.progress.getStat(1);
                if (i > 4)
                {
                    i = 4;
                }
                if (!GameCanvas.fastMode && i == 0)
                {
                    i++;
                }
                for (int j = 0; j < 3; j++)
                {
                    int slot = order[j];
                    GameCanvas.boardUnits[slot].setValue(GameCanvas.selectionTable[i][0]);
                    GameCanvas.boardUnits[slot].setBonus(GameCanvas.selectionTable[i][1]);
                    // The first-ranked slot receives an additional setBonus(1) after its table
                    // bonus, which drawResults mirrors by adding 1 to bonuses[0].
                    if (j == 0)
                    {
                        GameCanvas.boardUnits[slot].setBonus(1);
                    }
                }

                return;
            }
            int first = order[0];
            GameCanvas.boardUnits[first].setValue(10);
            int second = order[1];
            GameCanvas.boardUnits[second].setValue(5);
        }
    }

    /**
     * Sets each board unit's result frame. In multiplayer mode 10 all three use the same frame
     * from bonusTable at the prize tier; otherwise the frame follows rank, 66/1/15 or 18/1/6 with
     * altLayout.
     */
    static void prepareResults()
    {
        int high = 66;
        int low = 15;
        if (GameCanvas.altLayout)
        {
            high = 18;
            low = 6;
        }
        if (multiplayer && mode == 10)
        {
            int i = ModeHandler.progress.getStat(1);
            if (i > 4)
            {
                i = 4;
            }
            if (multiplayer && !GameCanvas.fastMode && i == 0)
            {
                i++;
            }
            int row = GameCanvas.altLayout ? 1 : 0;
            int level = GameCanvas.bonusTable[i][row];
            GameCanvas.boardUnits[0].setFrame(level);
            GameCanvas.boardUnits[1].setFrame(level);
            GameCanvas.boardUnits[2].setFrame(level);
        }
        else
        {
            for (int j = 0; j < 3; j++)
            {
                int slot = order[j];
                if (j == 0)
                {
                    GameCanvas.boardUnits[slot].setFrame(high);
                }
                else if (j == 1)
                {
                    GameCanvas.boardUnits[slot].setFrame(1);
                }
                else
                {
                    GameCanvas.boardUnits[slot].setFrame(low);
                }
            }

        }
        // Palettes follow board position through defaultOrder, not finishing rank, so each unit
        // keeps its own character colours.
        for (int k = 0; k < 3; k++)
        {
            int slot = defaultOrder[k];
            GameCanvas.boardUnits[k].setVariant(characterTable[(slot << 2) + 2]);
        }

        // Locks input for 6 frames while the results box opens, restarts the row reveal, and
        // disarms stageTimer so state 4's auto-finish cannot fire again.
        resetTimers();
        stepIndex = 0;
        stepTicks = 0;
        effectC = effectB = effectA = -1;
        titleEffect = -1;
        stageTimer = -1L;
    }

    /**
     * Advances the reveal one frame at a time: each row takes 15 unlocked frames. After the third
     * row stepIndex becomes 3 and stepTicks stays 15, which is the finished state the key handler
     * checks. Example: frames 1–15 reveal row 0, 16–30 row 1, 31–45 row 2.
     */
    static void updateResults()
    {
        if (!isLocked() && stepIndex < 3)
        {
            if (++stepTicks == 15)
            {
                if (++stepIndex < 3)
                {
                    stepTicks = 0;
                }
            }
        }
        // Frame 7 is when drawResults' growing bar reaches full width (panelWidth * stepTicks /
        // 7), so the row's effect actors are claimed as the row appears.
        if (stepTicks == 7)
        {
            if (stepIndex == 0)
            {
                effectA = GameCanvas.findFreeActor();
                effectB = GameCanvas.findFreeActor();
            }
            else if (stepIndex == 1)
            {
                effectC = GameCanvas.findFreeActor();
            }
        }
        for (int i = 0; i < 3; i++)
        {
            int slot = order[i];
            GameCanvas.boardUnits[slot].tick();
            if (GameCanvas.boardUnits[slot].isDone())
            {
                GameCanvas.boardUnits[slot].finish();
            }
        }

        // The first press while anything is unfinished jumps straight to the fully revealed state
        // and unlocks input. A later press leaves: to state 6 if a level is selected, otherwise
        // back to the menu, except when currentState is 80.
        if (GameCanvas.isKeyPressed(16416L))
        {
            if (isLocked() || stepIndex != 3 || stepTicks != 15)
            {
                lockTimer = 0;
                stepIndex = 3;
                stepTicks = 15;
                GameCanvas.cancelLevel();
                return;
            }
            if (GameCanvas.currentState != 80)
            {
                if (GameCanvas.hasSelectedLevel())
                {
                    setState(6);
                }
                else
                {
                    returnToMenu();
                }
            }
            GameCanvas.deactivateActors();
        }
    }

    /**
     * On the first call (lastValues zero) it only records the values. Later calls report slot 0's
     * change since the last record to countTimedEvent and pass the recorded value to adjustValue.
     * Example: recorded 5, current 8 gives countTimedEvent(3) then adjustValue(5).
     */
    static void syncDisplayValues()
    {
        for (int i = 0; i < 3; i++)
        {
            if (lastValues[i] != 0)
            {
                if (i == 0)
                {
                    GameCanvas.countTimedEvent(GameCanvas.boardUnits[i].getValue() - lastValues[i]);
                }
                GameCanvas.boardUnits[i].adjustValue(lastValues[i]);
            }
            lastValues[i] = GameCanvas.boardUnits[i].getValue();
        }
    }

	/**
	 * Allocates per-round arrays before the mode's init runs; `units` gets only its array here,
	 * with no actors placed in it.
	 */
	static void setupGame() 
	{
        units = new Actor[3];
        markers = new Actor[3];
        for (int i = 0; i < 3; i++)
        {
            markers[i] = new Actor(1, 8);
        }
        sortedOrder = new int[3];
        sortedUsed = new boolean[3];
        // Multiplayer values are synced before the mode init runs; single-player rounds instead
        // call adjustValue(1) on each unit afterwards.
        if (multiplayer)
        {
            syncDisplayValues();
        }
        switch (mode)
        {
            case 0: // '\0'
                ModeHandler.initMode0();
                break;

            case 1: // '\001'
            	ModeHandler.initMode1();
                break;

            case 2: // '\002'
                ModeHandler.initMode2();
               break;

            case 3: // '\003'
                ModeHandler.initMode3();
                break;

            case 4: // '\004'
                ModeHandler.initMode4();
                break;

            case 5: // '\005'
                ModeHandler.initMode5();
                break;

            case 6: // '\006'
                ModeHandler.initMode6();
                break;

            case 7: // '\007'
                ModeHandler.initMode7();
                break;

            case 8: // '\b'
                ModeHandler.initMode8();
                break;

            case 9: // '\t'
                ModeHandler.initMode9();
                break;
                
            case 10: // '\n'
                ModeHandler.initMode10();
                break;
        }
        
        if (!multiplayer)
        {
            for (int i = 0; i < 3; i++)
            {
                GameCanvas.boardUnits[i].adjustValue(1);
            }
        }
    }

	/**
	 * Meant to be called with increasing index as a loading sequence. Steps 0 to slotCount-1 load
	 * each sprite, and steps slotCount to 2*slotCount-1 load each variant at its slotOffsets
	 * position. Example: with slotCount 4, steps 0–3 load sprites, steps 4–7 load variants, and
	 * step 7 is flagged as last. Step 0 also resets sprites first, and indices beyond the range do
	 * nothing.
	 */
	static void updateSlot(int index)
    {
        if (index == 0)
        {
            GameCanvas.resetSprites(false);
        }
        if (index >= 0 && index < slotCount)
        {
            GameCanvas.loadSprite(slotIds[index], index == 0, index == slotCount - 1);
            return;
        }
        if (index >= slotCount && index < 2 * slotCount)
        {
            int offset = index - slotCount;
            int position = slotOffsets[offset];
            GameCanvas.loadSpriteVariant(slotIds[offset], position, index == slotCount, index == 2 * slotCount - 1);
        }
    }

    /**
     * keepScreen true skips the mode's load step and only restarts it. State 2 uses this when play
     * begins after the instructions, while setState(1) passes false for a full load.
     */
    static void resetGame(boolean keepScreen)
    {
        playersLeft = 3;
        playersPlaced = 0;
        stageTimer = -1L;
        bannerTimer = -1L;
        bannerY = 300;
        if (bannerActor != null)
        {
            bannerActor = null;
        }
        redrawNeeded = false;
        initialized = true;
        for (int i = 0; i < 3; i++)
        {
            markers[i].setFrame(0);
            slotActive[i] = false;
        }

        switch (mode)
        {
            case 0: // '\0'
                if (!keepScreen)
                {
                    ModeHandler.loadMode0();
                }
                ModeHandler.startMode0();
                return;

            case 1: // '\001'
                if (!keepScreen)
                {
                    ModeHandler.loadMode1();
                }
                ModeHandler.startMode1();
                return;

            case 2: // '\002'
                if (!keepScreen)
                {
                    ModeHandler.loadMode2();
                }
                ModeHandler.startMode2();
                return;

            case 3: // '\003'
                if (!keepScreen)
                {
                    ModeHandler.loadMode3();
                }
                ModeHandler.startMode3();
               return;

            case 4: // '\004'
                if (!keepScreen)
                {
                    ModeHandler.loadMode4();
                }
                ModeHandler.startMode4();
                return;

            case 5: // '\005'
                if (!keepScreen)
                {
                    ModeHandler.loadMode5();
                }
                ModeHandler.startMode5();
                return;

            case 6: // '\006'
                if (!keepScreen)
                {
                    ModeHandler.loadMode6();
                }
                ModeHandler.startMode6();
                return;

            case 7: // '\007'
                if (!keepScreen)
                {
                    ModeHandler.loadMode7();
                }
                ModeHandler.startMode7();
                return;

            case 8: // '\b'
                if (!keepScreen)
                {
                    ModeHandler.loadMode8();
                }
                ModeHandler.startMode8();
                return;

            case 9: // '\t'
                if (!keepScreen)
                {
                    ModeHandler.loadMode9();
                }
                ModeHandler.startMode9();
                return;
                
            case 10: // '\n'
                if (!keepScreen)
                {
                    ModeHandler.loadMode10();
                }
                ModeHandler.startMode10();
                break;
        }
    }

    /**
     * Order matters: the slot sprites named in slotIds are released while slotCount and slotIds
     * still describe this round. The HUD slot sprites are then reset to the default characters
     * through setupSlot, which reuses existing actors, before the mode's own free routine runs.
     */
    static void clearGame()
    {
        bannerActor = null;
        GameCanvas.clearSprites();
        units = null;
        markers = null;
        sortedOrder = null;
        sortedUsed = null;
        for (int i = 0; i < slotCount; i++)
        {
            int slot = slotIds[i];
            GameCanvas.sprites[slot] = null;
        }

        for (int i = 0; i < 3; i++)
        {
            lastValues[i] = 0;
        }

        for (int i = 0; i < 3; i++)
        {
            setupSlot(i, defaultOrder[i]);
        }

        switch (mode)
        {
            case 0: // '\0'
                ModeHandler.freeMode0();
                break;

            case 1: // '\001'
                 ModeHandler.freeMode1();
                break;

            case 2: // '\002'
                ModeHandler.freeMode2();
                break;

            case 3: // '\003'
                ModeHandler.freeMode3();
                break;

            case 4: // '\004'
                ModeHandler.freeMode4();
                break;

            case 5: // '\005'
                ModeHandler.freeMode5();
                break;

            case 6: // '\006'
                ModeHandler.freeMode6();
                break;

            case 7: // '\007'
                ModeHandler.freeMode7();
                break;

            case 8: // '\b'
                ModeHandler.freeMode8();
                break;

            case 9: // '\t'
                ModeHandler.freeMode9();
                break;
                
            case 10: // '\n'
                ModeHandler.freeMode10();
                break;
        }
        backgroundImage = null;
        cachedGraphics = null;
    }

    /**
     * Per-frame driver, taking elapsed milliseconds. Two global checks run first, and either one
     * skips the state update for this frame; markers are ticked at the end except when state 3
     * returns early.
     */
    static void update(long elapsed)
    {
        // When a minigame win is pending and this key is pressed, the round ends immediately with
        // slots ranked in board order 0, 1, 2.
        if (GameCanvas.winMinigame != -1 && GameCanvas.isKeyPressed(512L))
        {
            endGameWithOrder(0, 1, 2);
        }
        boolean ok = true;
        if (true != initialized && state != 6)
        {
            Input.reset();
            GameCanvas.requestState(95);
            ok = false;
        }
        // Opening menu 17 pauses the round for this frame; it is not allowed during results.
        if (GameCanvas.isKeyPressed(8192L) && state != 5)
        {
            Input.showMenu(17, false);
            ok = false;
        }
        if (!ok)
        {
            return;
        }

        switch (state)
        {
            default:
                break;

            case 1: // '\001'
                updateMode(elapsed);
                if (initDelay != 0)
                {
                    initDelay--;
                }
                else if ((timeLeft -= elapsed) / 1000L == 0L)
                {
                    // Integer division means this fires once fewer than 1000 ms remain. Example:
                    // setState(1) starts at 6000, so after more than 5000 ms of elapsed time the
                    // demo hands over to the instructions.
                    setState(2);
                }
                break;

            case 2: // '\002'
                tickLock();
                Input.tick();

                if (GameCanvas.isKeyPressed(16416L))
                {
                    // The first press while the box is still opening only completes it; a later
                    // press starts play without reloading the mode.
                    if (isLocked())
                    {
                        lockTimer = 0;
                        break;
                    }
                    resetGame(true);
                    setState(3);
                }
                break;

            case 3: // '\003'
                if (bannerTimer > 0L)
                {
                    // The first banner frame only moves off the 3999 marker without consuming
                    // time, so drawOverlayFrame, which skips 3999, starts drawing from the next
                    // frame.
                    if (bannerTimer == 3999L)
                    {
                        bannerTimer = 3998L;
                    }
                    else
                    {
                        bannerTimer -= elapsed;
                    }
                    // The digit slides down during the first half of each second, then is held at
                    // 150. Example: timer 3998 gives 300 - 998*300/1000 = 1, timer 3500 gives 150,
                    // and timer 3200 gives 240, clamped to 150. Once below 1000 and clamped (timer
                    // 400 gives 180), the banner actor switches to frame 31 and the numeric phase
                    // ends.
                    if ((bannerY = 300 - (int)bannerTimer % 1000 * 300 / 1000) > 150)
                    {
                        bannerY = 150;
                        if (bannerTimer < 1000L)
                        {
                            bannerActor.setFrame(31);
                            bannerTimer = -1L;
                            bannerY = 300;
                        }
                    }
                }
                else if (bannerActor != null)
                {
                    // The banner actor's own animation finishes the countdown. The state is set to
                    // 4 before playGameMusic, because that method stays silent in state 3.
                    bannerActor.tick();
                    if (bannerActor.isDone())
                    {
                        bannerActor = null;
                        stopGameMusic();
                        setState(4);
                        playGameMusic();
                    }
                }
                // Set on every banner frame; this return also skips the marker ticking at the end
                // of update.
                if (mode == 2 || mode == 3 || mode == 6 || mode == 10)
                {
                    initDelay = 12;
                }
                else
                {
                    initDelay = 0;
                }
                return;

            case 4: // '\004'
                updateSprites();
                if (initDelay != 0)
                {
                    initDelay--;
                    break;
                }
                updateMode(elapsed);
                timeLeft -= elapsed;
                // Auto-finish: the player's placement is fixed, so the other two slots (1 and 2)
                // are placed randomly or as the remaining one. This relies on slot 0 being among
                // the recorded slots, which is how pushSlot and releaseSlot arm the timer.
                if (stageTimer != -1L && (stageTimer -= elapsed) < 1000L)
                {
                    int firstPick = 0;
                    int secondPick = 0;
                    if (playersPlaced != 0)
                    {
                        if (playersPlaced == 1)
                        {
                            // One other slot is pushed at random and the last one is 3 minus it.
                            // Example: pick 2 gives secondPick 1.
                            int pick = 1 + (GameCanvas.random.nextInt() & 0x7fffffff) % 2;
                            secondPick = 3 - pick;
                            pushSlot(pick);
                        }
                        else if (playersPlaced == 2)
                        {
                            // Whichever recorded slot is not 0 identifies the remaining slot.
                            // Example: order {0, 2} gives secondPick 3 - 2 = 1.
                            if (order[0] != 0)
                            {
                                secondPick = 3 - order[0];
                            }
                            else
                            {
                                secondPick = 3 - order[1];
                            }
                        }
                        if (playersPlaced != 3)
                        {
                        	pushSlot(secondPick);
                        }
                    }
                    else if (playersLeft != 0)
                    {
                        if (playersLeft == 2)
                        {
                            // The two remaining slots are released in random order, so the
                            // later-released one ranks higher.
                            firstPick = 1 + (GameCanvas.random.nextInt() & 0x7fffffff) % 2;
                            releaseSlot(3 - firstPick);
                        }
                        else if (playersLeft == 1)
                        {
                            // Of order[2] and order[1], the entry that is not 0 names the
                            // already-released non-player slot, and the remaining one is 3 minus
                            // it.
                            if (order[2] != 0)
                            {
                                firstPick = 3 - order[2];
                            }
                            else
                            {
                                firstPick = 3 - order[1];
                            }
                        }
                        releaseSlot(firstPick);
                    }
                    units[1].setFrame(-1);
                    units[2].setFrame(-1);
                    endGame();
                    stageTimer = -1L;
                }
                break;

            case 5: // '\005'
                tickLock();
                updateResults();
                break;

            case 6: // '\006'
                tickLock();
                if (!isLocked())
                {
                    GameCanvas.countLoss();
                    if (!GameCanvas.hasSelectedLevel())
                    {
                        returnToMenu();
                    }
                }
                break;
        }
        if (markers != null)
        {
            for (int i = 0; i < 3; i++)
            {
                markers[i].tick();
            }

        }
    }

    /**
     * Multiplayer rounds tear everything down through the full shutdown sequence; single-player
     * rounds start transition 19 instead.
     */
    static void returnToMenu()
    {
        if (multiplayer)
        {
            shutdown(-1);
            return;
        }
        GameCanvas.startTransition(19, true, false);
    }

    static boolean isInstructions()
    {
        if (state == 2)
        {
            return true;
        }
        return false;
    }

    static boolean isDemo()
    {
        if (state == 1)
        {
            return true;
        }
        return false;
    }

    /**
     * One bit per mode in unlockedModes; the shift is an int shift, which covers modes 0–10.
     */
    static boolean isModeLocked()
    {
        if ((unlockedModes & 1 << mode) == 0L)
        {
            return true;
        }
        return false;
    }

    static boolean isGameOver()
    {
        if (state == 5)
        {
            return true;
        }
        return false;
    }

    private static void updateMode(long elapsed)
    {
        switch (mode)
        {
            case 0: // '\0'
                ModeHandler.updateMode0();
                return;

            case 1: // '\001'
                ModeHandler.updateMode1();
                return;

            case 2: // '\002'
                ModeHandler.updateMode2();
                return;

            case 3: // '\003'
                ModeHandler.updateMode3();
                return;

            case 4: // '\004'
                ModeHandler.updateMode4();
                return;

            case 5: // '\005'
                ModeHandler.updateMode5();
                return;

            case 6: // '\006'
                ModeHandler.updateMode6();
                return;

            case 7: // '\007'
                ModeHandler.updateMode7();
                return;

            case 8: // '\b'
                ModeHandler.updateMode8();
                return;

            case 9: // '\t'
                ModeHandler.updateMode9();
                return;
                
            case 10: // '\n'
                ModeHandler.updateMode10();
                break;
        }
    }

    /**
     * Target -1 runs steps 0 through 5 in order; steps 2–4 have no case and do nothing. Any other
     * target runs only that one step. Step 0 frees the round and sets mode to -1, so later mode
     * switches match no case. refreshBoard always runs last.
     */
    static void shutdown(int target)
    {
        boolean done = false;
        int step = target;
        if (target == -1)
        {
            step = 0;
        }
        while (!done)
        {
            switch (step)
            {
                case 0: // '\0'
                    clearGame();
                    System.gc();
                    System.gc();
                    try
                    {
                        Thread.sleep(10L);
                    }
                    catch (Exception exception) { }
                    mode = -1;
                    break;

                case 1: // '\001'
                	GameCanvas.resetSprites(true);
                    break;
                
                case 5: // '\005'
                    if (GameCanvas.currentState != 45)
                    {
                    	GameCanvas.requestState(60);
                    }
                    break;
            }
            if (target == -1)
            {
                done = ++step == 6;
                continue;
            }
            done = true;
        }
        GameCanvas.refreshBoard();
    }

    /**
     * Selection sort of unit indices by ascending Y offset into sortedOrder. Because of <=, ties
     * go to the higher index. The starting bound of 300 means a unit is only chosen when its
     * offset is at most 300.
     */
    static void sortUnitsByY()
    {
        for (int i = 0; i < 3; i++)
        {
            sortedUsed[i] = false;
        }

        for (int i = 0; i < 3; i++)
        {
            int best = -1;
            int bestRank = 300;
            for (int j = 0; j < 3; j++)
            {
                int rank = units[j].getOffsetY();
                if (!sortedUsed[j] && rank <= bestRank)
                {
                    best = j;
                    bestRank = rank;
                }
            }

            sortedOrder[i] = best;
            sortedUsed[best] = true;
        }

    }

    /**
     * Border thickness of sprite 34 frame 7 plus 2 pixels, used as the inner padding of panels and
     * text boxes.
     */
    static int getMargin()
    {
        return 2 + GameCanvas.sprites[34].getHeight(7, 0);
    }

    /**
     * A 6-frame lock, which also makes drawOpeningBox grow its box over those frames.
     */
    private static void resetTimers()
    {
        pendingAction = 0;
        lockTimer = 6;
    }

    /**
     * Stops at -1, so repeated calls after the lock ends leave it there and isLocked stays false.
     */
    static void tickLock()
    {
        if (lockTimer >= 0)
        {
            lockTimer--;
        }
    }

    static boolean isLocked()
    {
        if (lockTimer > 0)
        {
            return true;
        }
        return false;
    }

    static void unlockInput()
    {
        lockTimer = 0;
    }

    /**
     * Index into panelColors, either 0 or a random 0–5 for the instructions box.
     */
    private static void pickPanelColor(boolean randomColor)
    {
        panelColorIndex = 0;
        if (randomColor)
        {
            panelColorIndex += (GameCanvas.random.nextInt() & 0x7fffffff) % 6;
        }
    }

    /**
     * Places the single argument in the shared Input.argBuffer and opens dialog 1 with it.
     */
    static void showMessage(int arg, int x, int y)
    {
        Input.argBuffer[0] = arg;
        openPanel(1, Input.argBuffer, x, y);
    }

    /**
     * The dialog gets the coordinates pulled in by twice the margin. The lock is cleared so this
     * panel appears at full size without the opening animation.
     */
    static void openPanel(int index, int args[], int x, int y)
    {
        int margin = getMargin();
        int innerX = x - (margin << 1);
        int innerY = y - (margin << 1);
        Engine.setFont(0);
        Input.openDialog(index, args, innerX, innerY);
        pickPanelColor(false);
        lockTimer = 0;
    }

    static void flushGraphics()
    {
        Input.tick();
    }

    /**
     * The state is assigned before the switch, so methods called below (resetGame, playGameMusic)
     * already see the new state. Entering state 4 changes nothing else.
     */
    static void setState(int newState)
    {
        state = newState;
        switch (newState)
        {
            default:
                break;
            case 1: // '\001'
                // Full reload of the mode with a 6-second demo countdown, music, no input lock and
                // 4 frames before the mode starts updating.
                resetGame(false);
                timeLeft = 6000L;
                stopGameMusic();
                playGameMusic();
                lockTimer = 0;
                initDelay = 4;
                return;

            case 2: // '\002'
                // Reaching the instructions marks this mode as seen, so isModeLocked reports false
                // for it from then on.
                unlockedModes |= 1 << mode;
                Input.setLayer(1);
                layoutInstructions();
                resetTimers();
                redrawNeeded = false;
                pickPanelColor(true);
                return;

            case 3: // '\003'
                // 3999 marks the not-yet-started banner frame handled in update and
                // drawOverlayFrame; the banner actor starts hidden with frame -1.
                bannerTimer = 3999L;
                playersLeft = 3;
                bannerActor = new Actor(1, 35);
                bannerActor.setPosition(120, 150);
                bannerActor.setFrame(-1);
                Engine.stopMusic();
                Engine.freeMusic();
                Input.suspend();
                Engine.playMusic(32774, 1);
                Input.resume();
                GameCanvas.refreshBoard();
                for (int i = 0; i < 3; i++)
                {
                    slotActive[i] = false;
                }
                return;

            case 5: // '\005'
                // Mode 10 records completion per difficulty at bit 10 + difficulty, which
                // isUnlocked checks with the same formula. Example: difficulty 2 sets bit 12.
                if (mode == 10)
                {
                    unlockFlags |= 1 << mode + difficulty;
                }
                else
                {
                    unlockFlags |= 1 << mode;
                }
                if (mode == 10)
                {
                	GameCanvas.setBitFlagA(difficulty);
                }
                else
                {
                	GameCanvas.markFlagA(mode);
                	
                    // The player won when slot 0 is ranked first: the win path sets flag B, resets
                    // or continues the B streak with false, marks the mode and counts a play.
                    if (order[0] == 0)
                    {
                    	GameCanvas.setBitFlagB(true);
                    	GameCanvas.countStreakB(false);
                    	GameCanvas.markFlagB(mode);
                    	GameCanvas.countPlay();
                    }
                    else
                    {
                    	GameCanvas.setBitFlagB(false);
                    	GameCanvas.countStreakB(true);
                    }
                }
                GameCanvas.unlockLevels();
                redrawNeeded = true;
                GameCanvas.saveStats();
                // Single-player results switch the input layer to 2 and then back to 1.
                if (!multiplayer)
                {
                    Input.setLayer(2);
                    Input.setLayer(1);
                }
                break;

            case 6: // '\006'
                resetTimers();
                redrawNeeded = true;
                return;
        }
    }

    static void layoutInstructions()
    {
        Input.layout(224, 240, true);
    }

    /**
     * Edges are inclusive, so rectangles that only touch count as overlapping. Example: x1 = 0
     * with w1 = 10 gives right1 = 10, and a second rectangle starting at x2 = 10 still overlaps.
     */
    static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        int right1 = x1 + w1;
        int bottom1 = y1 + h1;
        int right2 = x2 + w2;
        int bottom2 = y2 + h2;
        if (x2 > right1)
        {
            return false;
        }
        if (right2 < x1)
        {
            return false;
        }
        if (y2 > bottom1)
        {
            return false;
        }
        if (bottom2 < y1)
        {
            return false;
        }
        return true;
    }

    private static void stopGameMusic()
    {
        Engine.stopMusic();
        Engine.freeMusic();
        GameCanvas.refreshBoard();
    }

    /**
     * Stops any music first, then stays silent during the banner, results and state 6; otherwise
     * it starts the mode's track with -1 as the second argument.
     */
    public static void playGameMusic()
    {
        Engine.stopMusic();
        if (state == 3 || state == 6 || state == 5)
        {
            return;
        }
        switch (mode)
        {
            case 0:
                Engine.playMusic(32770, -1);
                return;

            case 1:
                Engine.playMusic(32772, -1);
                return;

            case 2:
                Engine.playMusic(32771, -1);
                return;

            case 3:
                Engine.playMusic(32771, -1);
                return;

            case 4:
                Engine.playMusic(32771, -1);
                return;

            case 5:
                Engine.playMusic(32772, -1);
                return;

            case 6:
                Engine.playMusic(32771, -1);
                return;

            case 7:
                Engine.playMusic(32770, -1);
                return;

            case 8:
                Engine.playMusic(32770, -1);
                return;

            case 9:
                Engine.playMusic(32771, -1);
                return;

            case 10:
                Engine.playMusic(32770, -1);
                break;
        }
       
    }

    public static void commitFrame()
    {
        GameCanvas.refreshBoard();
    }

    public static void showHelp()
    {
        if (GameCanvas.gameState != 9 && GameCanvas.gameState != 7)
        {
            Engine.stopMusic();
            Engine.playMusic(32769, -1);
        }
    }

    /**
     * A slot can be activated only while its board unit's value is positive.
     */
    static boolean hasItem(int index)
    {
        if (GameCanvas.boardUnits[index].getValue() > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Activation needs all of: not in the demo, not already active, and a positive value.
     * Activating the player's slot 0 also counts an event and re-runs level unlocking. Returns
     * whether this call activated the slot.
     */
    static boolean tryActivateSlot(int index)
    {
        boolean activated = false;
        if (!isDemo() && !slotActive[index] && hasItem(index))
        {
            activated = true;
            GameCanvas.boardUnits[index].select();
            slotActive[index] = true;
            if (index == 0)
            {
                GameCanvas.countEvent();
                GameCanvas.unlockLevels();
            }
        }
        return activated;
    }

    static boolean isSlotActive(int index)
    {
        return slotActive[index];
    }

    static void deactivateSlot(int index)
    {
        slotActive[index] = false;
    }

    /**
     * Frame base 61 (15 with altLayout) when the slot is selected, or highlighted in state 80;
     * otherwise 58 (12). Outside state 80 one is added. Example: selected, altLayout, not state 80
     * gives frame 16.
     */
    private static void updateSlotSprite(int index)
    {
        int offset = 0;
        if (GameCanvas.currentState != 80)
        {
            offset = 1;
        }
        if (slotActive[index] || GameCanvas.boardUnits[index].isHighlighted() && GameCanvas.currentState == 80)
        {
            int frame = 61;
            if (GameCanvas.altLayout)
            {
                frame = 15;
            }
            slotSprites[index].setFrame(frame + offset);
        }
        else
        {
            int frame = 58;
            if (GameCanvas.altLayout)
            {
                frame = 12;
            }
            slotSprites[index].setFrame(frame + offset);
        }
    }

    static void updateSprites()
    {
        for (int i = 0; i < 3; i++)
        {
            updateSlotSprite(i);
            slotSprites[i].tick();
        }

        for (int i = 0; i < 6; i++)
        {
            flashSprites[i].tick();
        }

    }

    /**
     * Flash timers only run in state 80. A flash is cleared once its timer drops below 1000, so
     * addFlash's 5000 shows it for about 4 seconds of elapsed time.
     */
    static void updateFlashes(long elapsed)
    {
        if (GameCanvas.currentState == 80)
        {
            for (int i = 2; i >= 0; i--)
            {
                for (int j = 0; j < 2; j++)
                {
                    if (flashAmounts[i][j] == 0)
                    {
                        continue;
                    }
                    flashTimes[i][j] = (int)(flashTimes[i][j] - elapsed);
                    if (flashTimes[i][j] < 1000)
                    {
                        flashAmounts[i][j] = 0;
                    }
                }

            }

        }
    }

    /**
     * Actors are created on first use and reused afterwards. Both flash actors use the sheet of
     * character 0, while the slot actor takes its sheet and palette from the character id. Both
     * flash columns are cleared.
     */
    static void setupSlot(int index, int id)
    {
        if (slotSprites[index] == null)
        {
            slotSprites[index] = new Actor(149, characterTable[id << 2]);
        }
        if (flashSprites[index << 1] == null)
        {
            flashSprites[index << 1] = new Actor(149, 6);
        }
        if (flashSprites[(index << 1) + 1] == null)
        {
            flashSprites[(index << 1) + 1] = new Actor(149, 6);
        }
        flashSprites[index << 1].spriteId = characterTable[0];
        flashSprites[(index << 1) + 1].spriteId = characterTable[0];
        if (GameCanvas.altLayout)
        {
            flashSprites[index << 1].setFrame(20);
            flashSprites[(index << 1) + 1].setFrame(20);
        }
        else
        {
            flashSprites[index << 1].setFrame(68);
            flashSprites[(index << 1) + 1].setFrame(68);
        }
        slotSprites[index].spriteId = characterTable[id << 2];
        slotSprites[index].setVariant(characterTable[(id << 2) + 2]);
        flashAmounts[index][0] = 0;
        flashTimes[index][0] = 0;
        flashAmounts[index][1] = 0;
        flashTimes[index][1] = 0;
    }

    /**
     * Amounts in the same column add up, and each addition restarts that column's timer at 5000
     * ms. drawHudAt draws column 0 at the digit offsets and column 1 at the cell offsets.
     */
    static void addFlash(int index, int amount, boolean second)
    {
        int column = second ? 1 : 0;
        flashAmounts[index][column] += amount;
        flashTimes[index][column] = 5000;
    }

    static void handleFireKey()
    {
        if (GameCanvas.isKeyPressed(32L))
        {
            Input.pushMenu(17);
            GameCanvas.saveStats();
        }
    }

    /**
     * Ranks slots 0, 1, 2 by descending score, then maps each sorted score back to its slot. One
     * bubble pass followed by one compare fully sorts three values. Each matched argument is set
     * to -100 so equal scores map to distinct slots, with the lower slot first. Example: scores
     * (3, 7, 5) sort to 7, 5, 3 and give order 1, 2, 0; scores (4, 4, 2) give 0, 1, 2. A score of
     * -100 itself would be matched after being consumed.
     */
    static void endGameByScores(int first, int second, int third)
    {
        int values[];
        (values = new int[3])[0] = first;
        values[1] = second;
        values[2] = third;
        for (int i = 0; i < 2; i++)
        {
            if (values[i] < values[i + 1])
            {
                int tmp = values[i];
                values[i] = values[i + 1];
                values[i + 1] = tmp;
            }
        }

        if (values[0] < values[1])
        {
            int tmp = values[0];
            values[0] = values[1];
            values[1] = tmp;
        }
        for (int i = 0; i < 3; i++)
        {
            if (values[i] == first)
            {
                values[i] = 0;
                first = -100;
            }
            else if (values[i] == second)
            {
                values[i] = 1;
                second = -100;
            }
            else if (values[i] == third)
            {
                values[i] = 2;
                third = -100;
            }
        }

        endGameWithOrder(values[0], values[1], values[2]);
    }

    /**
     * Everything counts as unlocked when the global unlock or Input.exitFlag is set. Otherwise
     * mode 10 checks its per-difficulty bit and other modes their own bit, the same bits
     * setState(5) writes.
     */
    static boolean isUnlocked(int modeIndex, int bit)
    {
        if (GameCanvas.isAllUnlocked() || Input.exitFlag)
        {
            return true;
        }
        if (modeIndex == 10)
        {
            if ((unlockFlags & 1 << modeIndex + bit) != 0)
            {
                return true;
            }
            return false;
        }
        if ((unlockFlags & 1 << modeIndex) != 0)
        {
        	return true;
        }
        return false;
    }

    static void setClipRegion(Graphics graphics)
    {
        // The whole 240x300 screen.
        graphics.setClip(0, 0, 240, 300);
    }

    /**
     * Draws the results panel from `order`, stepIndex and stepTicks. Default prizes 10, 5 and 0
     * match awardPrizes outside mode 10. In mode 10 every row shows the tier's table prize and
     * bonus, with one extra bonus for the first row.
     */
    static void drawResults(Graphics graphics)
    {
        int[] prizes = new int[3];
        int[] bonuses = new int[3];
        prizes[0] = 10;
        prizes[1] = 5;
        prizes[2] = 0;
        int tier = 0;
        int altFlag;
        // altFlag depends only on mode 10, but the tier is raised from 0 to 1 only in multiplayer
        // without fastMode, as in awardPrizes.
        if ((altFlag = mode == 10 ? 1 : 0) != 0)
        {
            if ((tier = ModeHandler.progress.getStat(1)) > 4)
            {
                tier = 4;
            }
            if (multiplayer && !GameCanvas.fastMode && tier == 0)
            {
                tier++;
            }
            for (int i = 0; i < 3; i++)
            {
                prizes[i] = GameCanvas.selectionTable[tier][0];
                bonuses[i] = GameCanvas.selectionTable[tier][1];
            }

            bonuses[0]++;
        }
        int labelSprite = 6;
        int fontSprite = 7;
        int labelRow = 67;
        if (GameCanvas.altLayout)
        {
            labelSprite = 9;
            fontSprite = 10;
            labelRow = 19;
        }
        int labelWidth = GameCanvas.sprites[labelSprite].getWidth(1, 0);
        // The box is drawn even while locked, growing with lockTimer; its content waits until the
        // lock ends. The colour's top byte is ignored by MIDP Graphics.setColor.
        drawOpeningBox(graphics, 7, 10, 226, 280, 0xb4ebdb81);
        if (isLocked())
        {
            return;
        }
        Engine.setFont(0);
        // Total content height is two text lines, 10 pixels of gap, and the three units' sprite
        // heights; it is centred vertically in the 300-pixel screen.
        int totalHeight = Engine.lineHeight << 1;
        totalHeight += 10;
        int playerRank = -1;
        for (int i = 0; i < 3; i++)
        {
            int slot = order[i];
            totalHeight += GameCanvas.sprites[GameCanvas.boardUnits[slot].spriteId].getHeight(1, 0);
            if (slot == 0)
            {
                playerRank = i;
            }
        }
        int startY = (300 - totalHeight) / 2;
        int margin = getMargin();
        int panelX = margin + 7;
        int panelWidth = 240 - (margin + 7 << 1);
        fillRect(graphics, 0xd33c00, panelX, startY - 1, panelWidth, (Engine.lineHeight << 1) + 2);
        int titleId = 181;
        if (mode == 10)
        {
            titleId = 185;
        }
        else if (GameCanvas.currentState == 80)
        {
            titleId = 103;
        }
        Engine.drawIcon(graphics, titleId, 120, startY, 17);
        int rowY = startY + Engine.lineHeight;
        // The second title line appears only after all rows are revealed. Mode 10 shows icon 186 +
        // tier; other modes show icon 182 + the player's rank, found from where slot 0 sits in
        // `order`.
        if (stepIndex >= 3)
        {
            if (altFlag != 0)
            {
                Engine.drawIcon(graphics, tier + 186, 120, rowY, 17);
            }
            else
            {
                Engine.drawIcon(graphics, playerRank + 182, 120, rowY, 17);
            }
            if (GameCanvas.isActorActive(titleEffect))
            {
                titleEffect = -1;
            }
            GameCanvas.placeActor(titleEffect, 120, rowY + Engine.lineHeight / 2);
        }
        int cursorY = rowY + (Engine.lineHeight + 10);
        int rowHeight = GameCanvas.sprites[labelSprite].getHeight(1, 0);
        // The row height is the larger of the label and font sheet heights. The label sheet's
        // flagValue is restored afterwards, so the loop's changes do not affect later painting of
        // that sheet.
        short savedFlag = GameCanvas.sprites[labelSprite].flagValue;
        for (int i = 0; i < 4; i++)
        {
            GameCanvas.sprites[labelSprite].flagValue = (short)characterTable[1 + (i << 2) + 2];
            if (rowHeight < GameCanvas.sprites[fontSprite].getHeight(1, 0))
            {
                rowHeight = GameCanvas.sprites[fontSprite].getHeight(1, 0);
            }
        }

        GameCanvas.sprites[labelSprite].flagValue = savedFlag;
        int visibleRows = 0 + stepIndex;
        String prefix = "";
        int textX = (240 - labelWidth) / 2;
        int textW = GameCanvas.sprites[37].getWidth(2, 0);
        if (mode == 10)
        {
            prefix = "";
            textX = panelX + textW + labelWidth / 2;
        }
        // The bonus column is right-aligned inside the panel, reserving the width of a one-digit
        // value.
        int valueX = (panelX + panelWidth) - textW - Engine.measure(Engine.encode((new StringBuffer()).append(prefix).append("2").toString()));
        // Rows before stepIndex are drawn complete. The row at stepIndex grows its bar by
        // panelWidth * stepTicks / 7, clamped to the full width. Example: panelWidth 200 at
        // stepTicks 3 gives 85. A partial bar stops the loop, so later rows are not drawn yet.
        for (int row = 0; row < 3 && row <= visibleRows; row++)
        {
            int slot = order[row];
            int rowX = textX;
            int centerX = (240 - labelWidth) / 2;
            int barH = (rowHeight << 2) / 5;
            int rowCenter = cursorY + rowHeight / 2;
            int barW = panelWidth;
            if (row == visibleRows)
            {
                barW = (panelWidth * stepTicks) / 7;
            }
            if (barW > panelWidth)
            {
                barW = panelWidth;
            }
            graphics.setColor(0xd33c00);
            graphics.fillRect(panelX, rowCenter - barH / 2, barW, barH);
            if (barW != panelWidth)
            {
                break;
            }
            int labelPosX = multiplayer ? rowX : 120;
            GameCanvas.boardUnits[slot].setPosition(labelPosX, rowCenter + barH / 2);
            GameCanvas.boardUnits[slot].paint(graphics);
            int sheet = GameCanvas.boardUnits[slot].spriteId;
            byte flagBytes = GameCanvas.boardUnits[slot].flagBytes;
            GameCanvas.sprites[37].paint(graphics, 2 + (row << 1), 0, panelX, rowCenter, 0);
            GameCanvas.sprites[37].paint(graphics, 3 + (row << 1), 0, panelX + barW, rowCenter, 0);
            String text = (new StringBuffer()).append(prefix).append(prizes[row]).toString();
            int labelIconWidth = GameCanvas.sprites[labelSprite].getWidth(labelRow, 0);
            int textWidth = Engine.measure(Engine.encode(text));
            int nextX = rowX;
            nextX += labelWidth;
            cursorY += rowHeight;
            if (altFlag != 0)
            {
                nextX = (240 - (labelIconWidth + textWidth)) / 2;
            }
            if (multiplayer)
            {
                GameCanvas.sprites[labelSprite].paint(graphics, labelRow, 0, nextX, rowCenter, 0);
                Engine.drawText(graphics, text, nextX + (GameCanvas.sprites[labelSprite].getWidth(labelRow, 0) / 2 + 1), rowCenter, 6);
            }
            if (row == 0)
            {
                if (GameCanvas.isActorActive(effectA))
                {
                    effectA = -1;
                }
                if (GameCanvas.isActorActive(effectB))
                {
                    effectB = -1;
                }
                GameCanvas.placeActor(effectA, centerX, rowCenter + barH / 2);
                GameCanvas.placeActor(effectB, centerX + labelWidth, rowCenter + barH / 2);
            }
            else if (row == 1)
            {
                if (GameCanvas.isActorActive(effectC))
                {
                    effectC = -1;
                }
                GameCanvas.placeActor(effectC, 120, rowCenter + barH / 2);
            }
            if (multiplayer && mode == 10)
            {
                GameCanvas.sprites[sheet].flagValue = flagBytes;
                GameCanvas.sprites[sheet].paintSelected(graphics, 0, (valueX - GameCanvas.sprites[labelSprite].frameOffsets[0] / 2) - 1, rowCenter, 0);
                Engine.drawText(graphics, (new StringBuffer()).append(prefix).append(bonuses[row]).toString(), valueX, rowCenter, 6);
            }
        }

        Input.drawHud(graphics, 1, 9);
    }

    /**
     * redrawNeeded, set by armTimer and slot releases, selects sprite 221 instead of 200. Sprite
     * 106 blinks, shown on 6 of every 13 frames.
     */
    static void drawBackground(Graphics g)
    {
        g.setClip(0, 0, 240, 300);
        g.setColor(0);
        g.fillRect(0, 0, 240, 300);
        g.setColor(0xffffff);
        Engine.setFont(0);
        if (!redrawNeeded)
        {
            Engine.drawSprite(g, 200, 5, 0, 230, 150, 0, 3);
        }
        else
        {
            Engine.drawSprite(g, 221, 5, 0, 230, 150, 0, 3);
        }
        if (GameCanvas.frameCount % 13 < 6)
        {
            Engine.drawSprite(g, 106, 5, 150, 230, 150, 0, 3);
        }
    }

    /**
     * Draws nothing while the unit has no animation (-1). For a selected slot, the marker sits at
     * the last part of the current animation frame, measured from the frame origin and shifted by
     * the unit's offset.
     */
    static void drawUnit(Graphics g, int index)
    {
        int anim;
        if ((anim = units[index].getAnimation()) != -1)
        {
            units[index].paint(g);
            if (slotActive[index])
            {
                int sprite = characterTable[defaultOrder[index] << 2];
                int height = units[index].getHeight();
                int frame = GameCanvas.sprites[sprite].findFrame(anim, height);
                int frameIdx = GameCanvas.sprites[sprite].frameCount[frame] - 1;
                int offX = -GameCanvas.sprites[sprite].getFrameX(frame);
                int offY = -GameCanvas.sprites[sprite].getFrameY(frame);
                int px = offX + GameCanvas.sprites[sprite].getPartX(frame, frameIdx);
                int py = offY + GameCanvas.sprites[sprite].getPartY(frame, frameIdx);
                int qx = px + units[index].getOffsetX();
                int qy = py + units[index].getOffsetY();
                markers[index].setPosition(qx, qy);
                markers[index].paint(g);
            }
        }
    }

    static void drawHud(Graphics g, int value0, int value1, int value2)
    {
        drawHudAt(g, value0, value1, value2, 16);
    }

    /**
     * Returns {x, y} for HUD position slot (0–2) under the layout flags, with step as the vertical
     * spacing. With 0x20 and 4 together the slots stack upward from the bottom left. With 0x10 or
     * 0x20 alone they sit in a top or bottom row centred on x = 40, 120 and 200. With 4 or 8 they
     * form a left (x 3) or right (x 156) column. Example: slot 1 in a row gives x = 120 -
     * halfWidth/2. With no matching flag the result is {0, 0}.
     */
    private static int[] computeSlotPosition(int slot, int flags, int step)
    {
        int position[] = new int[2];
        if ((flags & 0x20) != 0 && (flags & 4) != 0)
        {
            position[0] = 3;
            position[1] = ((300 - Input.barHeight) - 2 - (2 - slot) * step);
        }
        else if ((flags & 0x10) != 0)
        {
            position[0] = 40 + slot * 80 - (halfWidth >> 1);
            position[1] = step;
        }
        else if ((flags & 0x20) != 0)
        {
            position[0] = 40 + slot * 80 - (halfWidth >> 1);
            position[1] = (300 - Input.barHeight) - (step / 2);
        }
        else if ((flags & 4) != 0)
        {
            position[0] = 3;
            position[1] = (0 + (panelTop + 2)) + slot * step;
        }
        else if ((flags & 8) != 0)
        {
            position[0] = 156;
            position[1] = (0 + (panelTop + 2)) + slot * step;
        }
        return position;
    }

    static void drawHudAt(Graphics g, int value0, int value1, int value2, int layout)
    {
        // The HUD is hidden during results, instructions, demo and state 6 outside currentState
        // 80, in currentStates 50 and 55, and in certain gameStates while currentState is 80.
        if (GameCanvas.currentState != 80 && (isGameOver() || isInstructions() || isDemo() || state == 6) || GameCanvas.currentState == 50 || GameCanvas.currentState == 55 || GameCanvas.currentState == 80 && (GameCanvas.gameState == 12 || GameCanvas.gameState == 13 || GameCanvas.gameState == 6 || GameCanvas.gameState == 1))
        {
            return;
        }
        int values[];
        (values = new int[3])[0] = value0;
        values[1] = value1;
        values[2] = value2;
        int stepBase = panelTop + 2;
        int altFlag = mode == 10 ? 1 : 0;
        // Board slots 0 and 1 swap HUD positions (position = 1 - i) and slot 2 keeps position 2,
        // so the player's slot 0 appears in the middle. Sprites are painted from slot 2 down to 0,
        // so slot 0 is drawn last, on top.
        for (int i = 2; i >= 0; i--)
        {
            int slot = i;
            if (i < 2)
            {
                slot = 1 - slot;
            }
            int pos[] = computeSlotPosition(slot, layout, stepBase);
            slotSprites[i].setPosition(pos[0], pos[1]);
            updateSlotSprite(i);
            slotSprites[i].paint(g);
        }

        for (int i = 0; i < 3; i++)
        {
            int slot = i;
            if (i < 2)
            {
                slot = 1 - slot;
            }
            int pos[] = computeSlotPosition(slot, layout, stepBase);
            int baseX = pos[0];
            int baseY = pos[1];
            int value = GameCanvas.boardUnits[i].getValue();
            for (int j = 0; j < 2; j++)
            {
                // Flash amounts appear only in state 80 and blink on 5 of every 10 frames;
                // positive amounts also draw their flash actor.
                if (GameCanvas.currentState != 80 || flashAmounts[i][j] == 0)
                {
                    continue;
                }
                boolean isFirst;
                int offX = (isFirst = j == 0) ? digitOffsetX : cellOffsetX;
                int offY = isFirst ? digitOffsetY : cellOffsetY;
                if (GameCanvas.frameCount % 10 < 5)
                {
                    drawDigits(g, flashAmounts[i][j], baseX + offX, baseY + offY, true, 0);
                }
                if (flashAmounts[i][j] > 0)
                {
                    flashSprites[(i << 1) + (isFirst ? 0 : 1)].setPosition(baseX + offX, baseY + offY);
                    flashSprites[(i << 1) + (isFirst ? 0 : 1)].paint(g);
                }
            }

            // A negative value hides that number. Both numbers are right-aligned (flag 8), and
            // mode 10 omits the board unit's own value.
            if (values[i] >= 0)
            {
                drawDigits(g, values[i], baseX + cellOffsetX, baseY + cellOffsetY, false, 8);
            }
            if (altFlag == 0 && value >= 0)
            {
                drawDigits(g, value, baseX + digitOffsetX, baseY + digitOffsetY, false, 8);
            }
        }

        setClipRegion(g);
    }

    /**
     * Draws value with sheet 35 frames 18 + digit. With flag 8, x is the right edge and the sign
     * goes left of the number. Otherwise x is the left edge, the sign comes first, then digits
     * from the most significant. Sign frame 28 is used for negatives and 29 otherwise, only when
     * signed. Intermediate results go through the shared static fields digitValue and
     * nextMagnitude.
     */
    private static void drawDigits(Graphics g, int value, int x, int y, boolean signed, int flags)
    {
        int digits[] = new int[10];
        int count = 0;
        int magnitude = value > 0 ? value : -value;
        // Splits the magnitude into decimal digits with multiply-and-shift arithmetic instead of division.
        for (int i = 0; i < 10; i++)
        {
            digitValue = ((magnitude * 0x19999999 + (magnitude >>> 1) + (magnitude >>> 3) >>> 28) & 0xff);
            digitValue = digitChars[digitValue];
            nextMagnitude = ((magnitude - digitValue >> 1) * 0xcccccccd);
            digits[i] = digitValue;
            magnitude = nextMagnitude;
            if (digits[i] != 0)
            {
                count = i + 1;
            }
        }

        // count is one past the highest non-zero digit, so at least one digit is drawn even when
        // all extracted digits are zero.
        int digitsToDraw = count != 0 ? count : 1;
        int cursorX = x;
        if ((flags & 8) != 0)
        {
            for (int i = 0; i < digitsToDraw; i++)
            {
                cursorX -= digitWidths[digits[i]];
                GameCanvas.sprites[35].paint(g, 18 + digits[i], 0, cursorX, y, 0);
            }

            if (signed)
            {
                if (value < 0)
                {
                    int signX = cursorX - digitWidths[10];
                    GameCanvas.sprites[35].paint(g, 28, 0, signX, y, 0);
                }
                else
                {
                    int signX = cursorX - digitWidths[11];
                    GameCanvas.sprites[35].paint(g, 29, 0, signX, y, 0);
                }
            }
        }
        else
        {
            if (signed)
            {
                if (value < 0)
                {
                    GameCanvas.sprites[35].paint(g, 28, 0, x, y, 0);
                    cursorX = x + digitWidths[10];
                }
                else
                {
                    GameCanvas.sprites[35].paint(g, 29, 0, x, y, 0);
                    cursorX = x + digitWidths[11];
                }
            }
            for (int i = digitsToDraw - 1; i >= 0; i--)
            {
                GameCanvas.sprites[35].paint(g, 18 + digits[i], 0, cursorX, y, 0);
                cursorX += digitWidths[digits[i]];
            }

        }
    }

    /**
     * While the lock lasts, the box is scaled by (6 - lockTimer) / 6 about its centre. Example:
     * lockTimer 4 shrinks a 226-wide box to 75. At lockTimer 6 the size is 0, which drawBevelBox
     * widens to its minimum.
     */
    static void drawOpeningBox(Graphics graphics, int x, int y, int w, int h, int color)
    {
        if (lockTimer > 0)
        {
            int scaleStep = 6 - lockTimer;
            int cx = x + w / 2;
            int cy = y + h / 2;
            w = (w * scaleStep) / 6;
            h = (h * scaleStep) / 6;
            x = cx - w / 2;
            y = cy - h / 2;
        }
        drawBevelBox(graphics, x, y, w, h, color);
    }

    /**
     * Boxes narrower or shorter than two corners are widened about their centre. Example: w = 0
     * moves x left by cornerW and makes w = 2 * cornerW. The interior is filled first, then the
     * four corner sprites, then the border strips with a dark line, a highlight and a shade on
     * each edge.
     */
    static void drawBevelBox(Graphics graphics, int x, int y, int w, int h, int color)
    {
        int cornerW = GameCanvas.sprites[34].getWidth(3, 0);
        int cornerH = GameCanvas.sprites[34].getHeight(3, 0);
        int borderW = GameCanvas.sprites[34].getHeight(7, 0);
        if (w < cornerW << 1)
        {
            x -= (cornerW - (w / 2));
            w += cornerW << 1;
        }
        if (h < cornerH << 1)
        {
            y -= (cornerH - (h / 2));
            h += cornerH << 1;
        }
        graphics.setColor(color);
        graphics.fillRect(x + cornerW / 2, y + cornerH / 2, w - cornerW, h - cornerH);
        GameCanvas.sprites[34].paint(graphics, 3, 0, x, y, 0);
        GameCanvas.sprites[34].paint(graphics, 4, 0, x + w, y, 0);
        GameCanvas.sprites[34].paint(graphics, 6, 0, x, y + h, 0);
        GameCanvas.sprites[34].paint(graphics, 5, 0, x + w, y + h, 0);
        graphics.setColor(0xebdb81);
        graphics.fillRect(x + cornerW, y, w - (cornerW << 1), borderW);
        graphics.fillRect(x + cornerW, (y + h) - borderW, w - (cornerW << 1), borderW);
        graphics.fillRect(x, y + cornerH, borderW, h - (cornerH << 1));
        graphics.fillRect((x + w) - borderW, y + cornerH, borderW, h - (cornerH << 1));
        graphics.setColor(0x4c2814);
        graphics.fillRect(x + cornerW, y, w - (cornerW << 1), 1);
        graphics.fillRect(x + cornerW, (y + borderW) - 1, w - (cornerW << 1), 1);
        graphics.fillRect(x + cornerW, (y + h) - borderW, w - (cornerW << 1), 1);
        graphics.fillRect(x + cornerW, (y + h) - 1, w - (cornerW << 1), 1);
        graphics.fillRect(x, y + cornerH, 1, h - (cornerH << 1));
        graphics.fillRect((x + borderW) - 1, y + cornerH, 1, h - (cornerH << 1));
        graphics.fillRect((x + w) - borderW, y + cornerH, 1, h - (cornerH << 1));
        graphics.fillRect((x + w) - 1, y + cornerH, 1, h - (cornerH << 1));
        graphics.setColor(0xfaeb8d);
        graphics.fillRect(x + cornerW, y + 1, w - (cornerW << 1), 1);
        graphics.setColor(0xc7ba73);
        graphics.fillRect(x + cornerW, (y + borderW) - 2, w - (cornerW << 1), 1);
        graphics.fillRect(x + cornerW, ((y + h) - borderW) + 1, w - (cornerW << 1), 1);
        graphics.fillRect(x + cornerW, (y + h) - 2, w - (cornerW << 1), 1);
        graphics.fillRect(x + 1, y + cornerH, 1, h - (cornerH << 1));
        graphics.fillRect((x + borderW) - 2, y + cornerH, 1, h - (cornerH << 1));
        graphics.fillRect(((x + w) - borderW) + 1, y + cornerH, 1, h - (cornerH << 1));
        graphics.fillRect((x + w) - 2, y + cornerH, 1, h - (cornerH << 1));
    }

    static int drawTextBox(Graphics graphics, int x, int y, int w, int h, int align)
    {
        return drawTextPanel(graphics, x, y, w, h, align, true);
    }

    /**
     * With fitText, while Input is still revealing text (textPos < textLength), the box height
     * shrinks to the lines shown plus margins. Align 2 keeps that shorter box centred in the
     * original height, and align 32 keeps it at the bottom. Example: h 240, textPos 3, lineHeight
     * 16, margin 6 gives 60, centred by moving y down 90. Returns -1 while locked, otherwise the
     * box's top y.
     */
    static int drawTextPanel(Graphics graphics, int x, int y, int w, int h, int align, boolean fitText)
    {
        Engine.setFont(0);
        int fitHeight = 0;
        int margin = getMargin();
        if (fitText)
        {
            fitHeight = h;
            if (Input.textPos < Input.textLength)
            {
                fitHeight = (Input.textPos * Engine.lineHeight + (margin << 1));
            }
        }
        switch (align)
        {
            case 2:
                y += (h - fitHeight) / 2;
                break;

            case 32:
                y += (h - fitHeight);
                break;
        }
        if (fitText)
        {
            h = fitHeight;
        }
        drawOpeningBox(graphics, x, y, w, h, panelColors[panelColorIndex]);
        int startY = y;
        if (isLocked())
        {
            return -1;
        }
        int innerX = x + margin;
        int innerY = y + margin;
        int innerW = w - (margin << 1);
        int innerH = h - (margin << 1);
        if (fitText)
        {
            Input.drawFittedText(graphics, innerX, innerY, innerW, innerH);
        }
        else
        {
            Input.drawBoxText(graphics, innerX, innerY, innerW, innerH, false);
        }
        return startY;
    }

    /**
     * The anchor bits follow the MIDP Graphics constants (1 HCENTER, 2 VCENTER, 4 LEFT, 8 RIGHT,
     * 16 TOP, 32 BOTTOM). They move x and y to the text's top-left corner, clearing the box
     * corners, before drawing with TOP|LEFT (20). A width of -1 means measure the text.
     */
    private static void drawText(Graphics graphics, String text, int x, int y, int anchor, int width)
    {
        Engine.setFont(0);
        int cap = GameCanvas.sprites[34].getWidth(3, 0);
        int capH = GameCanvas.sprites[34].getHeight(3, 0);
        int textW;
        if (width != -1)
        {
            textW = width;
        }
        else
        {
            textW = Engine.measure(Engine.encode(text));
        }
        int lineH = Engine.lineHeight;
        if ((anchor & 4) != 0)
        {
            x += cap;
        }
        else if ((anchor & 8) != 0)
        {
            x -= cap + textW;
        }
        else if ((anchor & 1) != 0)
        {
            x -= textW / 2;
        }
        if ((anchor & 0x10) != 0)
        {
            y += capH;
        }
        else if ((anchor & 0x20) != 0)
        {
            y -= capH + lineH;
        }
        else if ((anchor & 2) != 0)
        {
            y -= lineH / 2;
        }
        drawBevelBox(graphics, (x - cap) - 1, y - capH, width + (cap << 1), lineH + (capH << 1), 0xcc814b0a);
        Engine.drawText(graphics, text, x, y, 20);
    }

    /**
     * Paints the overlay for the current phase. Uninitialised shows a plain tile, and results show
     * the panel on a tile. Otherwise the mode's paint runs, followed by the countdown digit or
     * banner actor, then the results or the stage-timer digit and HUD. A per-state layer for the
     * demo, instructions or state 6 is added on top.
     */
    static void drawOverlayFrame(Graphics graphics)
    {
        if (true != initialized)
        {
            GameCanvas.drawTile(graphics, 0);
        }
        else
        {
            if (isGameOver())
            {
                GameCanvas.drawTile(graphics, 0x532f00);
                drawResults(graphics);
            }
            else
            {
                setClipRegion(graphics);
                switch (mode)
                {
                    case 0:
                        ModeHandler.paintMode0(graphics);
                        break;
                    case 1:
                        ModeHandler.paintMode1(graphics);
                        break;
                    case 2:
                        ModeHandler.paintMode2(graphics);
                        break;
                    case 3:
                        ModeHandler.paintMode3(graphics);
                        break;
                    case 4:
                        ModeHandler.paintMode4(graphics);
                        break;
                    case 5:
                        ModeHandler.paintMode5(graphics);
                        break;
                    case 6:
                        ModeHandler.paintMode6(graphics);
                        break;
                    case 7:
                        ModeHandler.paintMode7(graphics);
                        break;
                    case 8:
                        ModeHandler.paintMode8(graphics);
                        break;
                    case 9:
                        ModeHandler.paintMode9(graphics);
                        break;
                    case 10:
                        ModeHandler.paintMode10(graphics);
                        break;
                }
                if (bannerTimer > 0L)
                {
                    setClipRegion(graphics);
                    // The countdown uses frame digit + 9 for whole seconds 1–3 and frame 30 once
                    // under one second; the 3999 start frame draws nothing.
                    if (bannerTimer != 3999L)
                    {
                        int digit;
                        if ((digit = (int)bannerTimer / 1000) == 0)
                        {
                            GameCanvas.sprites[35].paint(graphics, 30, 0, 120, bannerY, 0);
                        }
                        else
                        {
                            GameCanvas.sprites[35].paint(graphics, digit + 9, 0, 120, bannerY, 0);
                        }
                    }
                }
                else if (bannerActor != null)
                {
                    bannerActor.paint(graphics);
                }
                if (isGameOver())
                {
                    drawResults(graphics);
                }
                else
                {
                    if (stageTimer > 0L)
                    {
                        // The auto-finish countdown draws its whole seconds (0–3 from the 4000 ms
                        // start) as frames of sheet 35 at the screen centre.
                        int seconds = (int)stageTimer / 1000;
                        GameCanvas.sprites[35].paint(graphics, seconds, 0, 120, 150, 0);
                    }
                    drawOverlay(graphics);
                }
            }
        }
        switch (state)
        {
            case 1:
                {
                    graphics.setClip(0, 0, 240, 300);
                    Engine.setFont(0);
                    int y = 150 - Engine.lineHeight;
                    if (mode == 9)
                    {
                        y = 0;
                    }
                    // The demo text gets one more line when item 194 has more than one entry. The
                    // blinking half-period substitutes a newline so the layout does not shift.
                    int lines = 3;
                    if (Engine.countItems(194, 144) > 1)
                    {
                        lines++;
                    }
                    String text = "";
                    if (GameCanvas.frameCount % 10 < 5)
                    {
                        text = Engine.getText(194);
                    }
                    else if (Engine.countItems(194, 144) > 1)
                    {
                        text = (new StringBuffer()).append(text).append("\n").toString();
                    }
                    Engine.drawWrapped(graphics, Engine.encode((new StringBuffer()).append(text).append("\n").append(Engine.getText(193)).append(":").append(timeLeft / 1000L).toString()), 48, y, 144, Engine.lineHeight * lines, 3);
                    return;
                }

            case 2:
                {
                    graphics.setClip(0, 0, 240, 300);
                    Engine.setFont(0);
                    // Instructions box at (8, 30, 224, 240), centred vertically (align 2) while
                    // its text grows; the HUD joins once the lock ends.
                    drawTextBox(graphics, 8, 30, 224, 240, 2);
                    if (!isLocked())
                    {
                        Input.drawHud(graphics, 1, 9);
                    }
                    return;
                }

            case 6:
                graphics.setClip(0, 0, 240, 300);
                if (true != initialized)
                {
                    graphics.setColor(0x532f00);
                    graphics.fillRect(0, 0, 240, 300);
                }
                GameCanvas.paintPanel(graphics);
                break;
        }
    }

    static void drawOverlay(Graphics graphics)
    {
        if (GameCanvas.currentState != 50 && GameCanvas.currentState != 55)
        {
            Input.drawHud(graphics, 2, 6);
        }
    }

    static void drawTimer(Graphics graphics, int flags)
    {
        drawTimerText(graphics, flags);
    }

    /**
     * Picks the timer's anchor point from the layout flags: bottom-right or bottom-left corner for
     * 0x20 combined with 8 or 4, otherwise a left or right edge and/or top or bottom line,
     * defaulting to the screen centre. The box width is measured from a two-digit template plus 2,
     * so it stays the same as the seconds change.
     */
    static void drawTimerText(Graphics graphics, int flags)
    {
        if (!isGameOver() && !isInstructions() && !isDemo() && GameCanvas.currentState != 50 && GameCanvas.currentState != 55)
        {
            int anchor = 3;
            int textX = 120;
            int textY = 150;
            if ((flags & 8) != 0 && (flags & 0x20) != 0)
            {
                anchor = 40;
                textX = 239;
                textY = (299 - (GameCanvas.sprites[12].getHeight(6, 0) + 1));
            }
            else if ((flags & 4) != 0 && (flags & 0x20) != 0)
            {
                anchor = 36;
                textX = 1;
                textY = (299 - (GameCanvas.sprites[12].getHeight(6, 0) + 1));
            }
            else
            {
                if ((flags & 4) != 0)
                {
                    anchor = 6;
                    textX = 1;
                }
                else if ((flags & 8) != 0)
                {
                    anchor = 10;
                    textX = 239;
                }
                if ((flags & 0x10) != 0)
                {
                    anchor = 17;
                    textY = 1 + hudTop;
                }
                else if ((flags & 0x20) != 0)
                {
                    anchor = 33;
                    textY = 299;
                }
            }
            Engine.setFont(0);
            int width = Engine.measure(Engine.encode((new StringBuffer()).append(Engine.getText(193)).append(":45").toString())) + 2;
            // Below 10 seconds a space is inserted before the single digit.
            if (timeLeft < 10000L)
            {
                drawText(graphics, (new StringBuffer()).append(Engine.getText(193)).append(": ").append(timeLeft / 1000L).toString(), textX, textY, anchor, width);
                return;
            }
            drawText(graphics, (new StringBuffer()).append(Engine.getText(193)).append(":").append(timeLeft / 1000L).toString(), textX, textY, anchor, width);
            return;
        }
    }

    static void fillScreen(Graphics graphics, int color)
    {
        fillRect(graphics, color, 0, 0, 240, 300);
    }

    static void fillRect(Graphics graphics, int color, int x, int y, int w, int h)
    {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }
    
}
