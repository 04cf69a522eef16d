/*
 * Runs every menu screen from static state: menuTexts and menuCommands describe each menu's title,
 * item rows (text id plus marker and hide bits) and soft-key slots, handleSelectionInput turns key
 * presses into command codes, and applyCommand acts on them by changing settings, saving records,
 * requesting game states or calling enterMenu. enterMenu pushes the old menu and cursor onto
 * four-deep stacks that command 2 pops, recounts the visible rows and page size, lays out the
 * target menu's kind, and requests state 50 or the transition state 55. draw reads the layout
 * fields set by updateLayout, enterMenu and layoutRows to render the panel, title, body, scroll
 * arrows and soft keys, with getMenuKind choosing the input and drawing branch. The logo, splash
 * and title screens, the falling particle background, the audio banner and save records 0 to 4
 * (through GameLogic) are handled here too.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static controller for every menu screen: the menu stack, cursor and scrolling, the per-menu row
 * layouts, the splash, logo and title screens, and the saved records. Each menuTexts row is
 * read as: title at 1, items from 2 to [0]-2, left soft-key at [0]-1 and right soft-key at [0].
 */
final class GameScreen {
    // Menu definitions: [0] is the index of the right soft-key label, [1] the title text,
    // then the items (low 11 bits text id, 0x800 shows a marker, 0x1000 hides the item)
    // and finally the left and right soft-key labels.
    private static int[][] menuTexts = {{0, 154, 154, 154, 154, 154, 154, 154, 154, 154, 154}, {5, 134, 148, 149, 131, 154},
            {9, 154, 155, 126, 204, 127, 4233, 128, 131, 210}, {7, 126, 134, 136, 209, 146, 131, 133},
            {11, 127, 231, 232, 233, 234, 235, 126, 237, 238, 131, 133}, {4, 231, 239, 154, 133},
            {4, 232, 240, 154, 133}, {4, 233, 241, 154, 133}, {3, 234, 154, 133}, {3, 154, 154, 133},
            {3, 126, 154, 133}, {4, 237, 263, 154, 133}, {4, 238, 264, 154, 133}, {3, 204, 154, 133},
            {6, 154, 138, 123, 124, 131, 154}, {6, 154, 139, 123, 124, 131, 154}, {6, 154, 140, 123, 124, 131, 154},
            {8, 154, 156, 157, 126, 127, 129, 131, 154}, {6, 155, 174, 175, 177, 131, 133},
            {16, 176, 158, 159, 160, 161, 162, 163, 164, 165, 166, 167, 168, 169, 170, 131, 133},
            {5, 174, 153, 178, 131, 133}, {5, 175, 153, 178, 131, 133}, {3, 179, 154, 133},
            {6, 180, 201, 202, 203, 131, 133}, {6, 154, 142, 123, 124, 131, 154}, {3, 154, 212, 154},
            {6, 154, 143, 123, 124, 131, 154}, {5, 209, 206, 207, 131, 133}, {6, 154, 144, 123, 124, 131, 154},
            {6, 154, 145, 123, 124, 131, 154}, {5, 135, 148, 147, 131, 133}};

    // Command run by each menu entry, indexed like menuTexts.
    private static byte[][] menuCommands = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {5, 0, 5, 5, 1, 0},
            {9, 0, 27, 7, 21, 8, 23, 22, 1, 22}, {7, 0, 9, 24, 11, 10, 1, 2},
            {11, 0, 13, 14, 15, 16, 17, 18, 19, 20, 1, 2, 0, 0, 0, 0, 0, 0}, {4, 0, 0, 0, 2}, {4, 0, 0, 0, 2},
            {4, 0, 0, 0, 2}, {3, 0, 0, 2}, {3, 0, 0, 2}, {3, 0, 0, 2}, {4, 0, 0, 0, 2}, {4, 0, 0, 0, 2}, {3, 0, 0, 2},
            {6, 0, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0}, {6, 0, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0, 0, 0},
            {6, 0, 0, 3, 4, 1, 0, 0, 0, 0, 0, 0}, {8, 0, 30, 31, 7, 8, 26, 1, 0, 0, 0, 0, 0}, {6, 0, 32, 33, 34, 1, 2},
            {16, 0, 29, 29, 29, 29, 29, 29, 29, 29, 29, 29, 29, 29, 29, 1, 2, 0, 0, 0, 0}, {5, 0, 28, 35, 1, 2},
            {5, 0, 28, 35, 1, 2}, {3, 36, 1, 2}, {6, 0, 37, 37, 37, 1, 2}, {6, 0, 0, 3, 4, 1, 0}, {3, 0, 38, 0},
            {6, 0, 0, 3, 4, 1, 0}, {5, 0, 12, 12, 1, 2}, {6, 0, 0, 3, 4, 1, 0}, {6, 0, 0, 3, 4, 1, 0},
            {5, 0, 39, 39, 1, 2}};
    /**
     * Value of GameCanvas.isPortrait() at the last updateLayout; entering menu 17 compares it with
     * the current value and lays out again if the orientation changed in between.
     */
    private static boolean laidOutLandscape;
    /**
     * Selected language, or -1 while none is picked; stored as byte 2 of record 0, and the
     * language menu puts its cursor on row languageIndex+2.
     */
    static int languageIndex;
    /**
     * Index into menuTexts and menuCommands of the menu on screen; -1 after init until the first
     * enterMenu.
     */
    static int currentMenu;
    /**
     * Row index into the current menu's arrays; for list menus it stays between firstVisible and
     * lastVisible and never rests on a row with the 0x1000 hide bit.
     */
    private static int cursor;
    /**
     * Four-deep stack of cursors, kept in step with savedMenus by enterMenu (push) and command 2
     * (pop); -1 marks an empty slot.
     */
    private static int[] savedCursors;
    /**
     * Four-deep stack of menus to return to; savedMenus[0] == -1 means nothing is behind the
     * current menu, which the language menu uses to tell first boot from a later visit.
     */
    static int[] savedMenus;
    /**
     * Menu shown before the last real menu change; commands 2 and 5 and applyAudioMode check it
     * for 3 to know the audio menu was opened from menu 3.
     */
    static int previousMenu;
    /**
     * Number of item rows without the 0x1000 bit, counted by enterMenu; firstVisible and
     * lastVisible are the first and last such rows, or -1 when there are none.
     */
    private static int visibleCount;
    private static int firstVisible;
    private static int lastVisible;
    /**
     * Rows that fit in the list area, at least 1; when visibleCount exceeds it the list scrolls
     * and shownCount is capped to it.
     */
    private static int pageSize;
    private static int shownCount;
    /**
     * First row drawn by drawMenuRows this frame, chosen so the cursor stays near the middle of
     * the page.
     */
    private static int scrollIndex;
    /**
     * Command code last run by applyCommand; for a row picked through command 1 the outer call
     * writes last, so it ends as 1.
     */
    private static int lastAction;
    /**
     * Text id 148, 149, 150 or 151 matching audioMode, set by applyAudioMode and shown after text
     * 134 in the audio row and the audio banner.
     */
    private static int audioModeText;
    /**
     * Set while the pause menu 17 is open; it darkens the backdrop with a flat fill, hides row 136
     * of menu 3, stops particles and skips loadAssets on menu changes, and is cleared by menus 2
     * and 16 and by showResults.
     */
    static boolean mustLeave;
    /**
     * Game state (80 board, 90 minigame) saved by rememberGameState when pausing; resume and leave
     * commands branch on it.
     */
    private static int pausedGameMode;
    /**
     * Reset to 0 when pausing from states 80, 90 or 95; drawPanels raises it by 15 per frame up to
     * 120 while mustLeave is set.
     */
    private static int introStep;
    /**
     * Anchor mode handed to drawRow and drawBlock; kinds 0, 1, 2 and 4 set it to 1, which makes
     * drawMenuRows draw at the screen centre.
     */
    private static int renderMode;
    private static int renderX;
    private static int labelWidth;
    /**
     * Wrapped-text layout from layoutRows: totalRows lines in rowTable, visibleRows that fit,
     * visibleRowCount = min of the two, and scrollOffset the first line shown.
     */
    static int totalRows;
    static int visibleRows;
    private static int visibleRowCount;
    private static int scrollOffset;
    /**
     * One entry per wrapped line: [0] the text id, [1] which line of that text; 200 entries cap
     * the lines layoutRows can hold.
     */
    private static int[][] rowTable;
    /**
     * One-slot item buffer reused by setSingleRow so a single text can go through layoutRows.
     */
    static int[] singleRow;
    /**
     * Last positions given to the scroll arrows by drawRows, the achievement list or the list
     * arrows in draw.
     */
    private static int upArrowY;
    private static int downArrowY;
    static int titleFontHeight;
    static int menuFontHeight;
    static int textFontHeight;
    private static int labelX;
    private static int sideMargin;
    private static int textAreaWidth;
    private static int rowY;
    private static int titleY;
    private static int listAreaHeight;
    private static int panelX;
    private static int panelY;
    private static int contentWidth;
    private static int contentHeight;
    private static int titleBoxWidth;
    private static int titleBoxHeight;
    private static int margin;
    private static int barLength;
    private static int textAreaTop;
    private static int textAreaHeight;
    private static int panelWidth;
    private static int panelHeight;
    /**
     * Audio setting 0 to 3: music is on for 1 and 3, sound effects for 2 and 3, as passed to
     * GameLogic.setAudioEnabled; stored as byte 0 of record 0.
     */
    private static int audioMode;
    /**
     * Music and effect flags captured by pauseAudio and restored by resumeAudio.
     */
    private static boolean musicOn;
    private static boolean soundOn;
    /**
     * Arrow and pointer actors on sheet 11 created in init; menuPointer also marks the chosen slot
     * in the slot picker.
     */
    private static UnitActor upArrow;
    private static UnitActor downArrow;
    private static UnitActor leftArrow;
    private static UnitActor rightArrow;
    static UnitActor menuPointer;
    private static UnitActor centreKeySprite;
    /**
     * Frame heights from sheet 11 read in updateLayout; padding is the room kept above and below a
     * list or text that scrolls, for the arrows.
     */
    private static int sideArrowHeight;
    private static int padding;
    /**
     * Four slot actors for the slot picker menu 22, created when it opens and dropped when another
     * menu replaces it.
     */
    private static UnitActor[] slotBars;
    /**
     * Slot under the pointer, 0 to 3; slotA and slotB are the two picked slots, -1 while empty.
     */
    private static int slotIndex;
    private static int slotA;
    private static int slotB;
    private static int maxSlotWidth;
    private static int maxSlotHeight;
    private static int barY;
    private static int spacing;
    /**
     * Bitmask of open boards: bit i unlocks row i+2 of menu 23; stored as the last byte of record
     * 1.
     */
    static byte unlockedBoards;
    /**
     * Level shown by the slider menu 9, wrapping within 0 to 12; the drawn title is text
     * 158+sliderValue.
     */
    private static byte sliderValue;
    /**
     * Its Y, held between scrollTop and scrollBottom, is the top of the achievement list in menu
     * 13; its sequenceIndex animates the earned icons.
     */
    static UnitActor scrollBar;
    // Menu-change sprite of transition screen 55 (GameCanvas steps its animation by 2 and
    // updateTransition steps it back).
    static UnitActor transitionSprite = new UnitActor(200, 11);
    // Height of the soft-key bar: the soft-key frame of sheet 13, set in init.
    static int softKeyHeight;
    // Achievements whose text gets the progress line (text 205 and getAchievementProgress): those
    // with a counted target in GameCanvas.getAchievementProgress.
    static boolean[] hasProgressLine = {true, true, true, true, false, false, true, true, true, true, true, true, true,
            true, true, true, true, true, true, true, true, false, false, false, false, false, false, false, false};
    // Pixel height of each achievement's text, set in layoutStats.
    static int[] labelHeights = new int[29];
    /**
     * Scroll limits for scrollBar set by layoutStats: scrollBottom shows the first achievement at
     * the top, scrollTop shows the end of the list.
     */
    private static int scrollTop;
    private static int scrollBottom;
    /**
     * Heights of frames 0 to 3 of sheet 20, the achievement icons; frame 3 is used for every
     * achievement not in state 2.
     */
    static int[] iconHeights = new int[4];
    /**
     * Clip rectangle of the achievement list: top scrollOriginY, height scrollHeight.
     */
    private static int scrollOriginY;
    private static int scrollHeight;
    /**
     * Size of the header text that kind-4 menus draw above their rows; drawMenuRows pushes the
     * rows down by textBlockHeight.
     */
    private static int textBlockWidth;
    private static int textBlockHeight;
    /**
     * Counted down by updateTransition; when it hits 0 state 50 is requested, and drawPanels
     * scales the panel width from it during state 55.
     */
    static int waitCounter;
    /**
     * Frames left for the audio banner: 30 when shown, -1 when hidden; tickHint lowers it and
     * handleAudioKey ignores the key while it is 0 or more.
     */
    static int audioHintTimer;
    private static int hintTicks;
    /**
     * Saved choices in record 0: lastPlayMode 0 to 3 (last mode picked on menu 18), defaultLevel 0
     * to 12 (free-play level), speedLevel 0 to 2.
     */
    public static byte lastPlayMode;
    public static byte defaultLevel;
    public static byte speedLevel;
    /**
     * Width of the results message panel, from the message width plus 14, capped to the screen
     * minus two margins.
     */
    private static int dialogWidth;
    // Main menu background particles
    private static int[][] particles;
    /**
     * When set, entering menu 23 leaves all board rows as they are instead of marking locked
     * boards.
     */
    static boolean allUnlocked;
    /**
     * Milliseconds accumulated by updateLogo and updateSplash; each resets it to 0 when its 3000
     * ms run out.
     */
    private static int splashTimer;
    private static Image titleImage;
    private static UnitActor logoSprite;
    private static Image splashImage;
    /**
     * Blink counter of the title prompt, cycling between 20 and -19.
     */
    private static int titleTimer;

    static void enterGame() {
        // Layout comes first because the enterMenu calls below size the list from panel and
        // content fields set here.
        updateLayout();
        // languageIndex -1 means no language has been picked. The language menu opens unless
        // officialVendor is set, in which case language 0 is taken.
        if (GameCanvas.gameOver && languageIndex == -1) {
            // With officialVendor set, language 0 is taken without opening any menu in this call.
            if (GameCanvas.officialVendor) {
                languageIndex = 0;
            } else {
                enterMenu(0, true);
            }
        } else {
            openSoundMenu();
        }
    }

    static void openSoundMenu() {
        // Cursor lands on the row matching the current audio text; if none matches, findRowIndex
        // gives -1 and enterMenu raises the cursor to the first visible row.
        enterMenu(1, findRowIndex(1, audioModeText));
    }

    /**
     * Must run before any menu is entered: it allocates the row table and both stacks, loads
     * sheets 11 and 13, and creates the arrow, pointer and soft-key actors that drawing reads.
     */
    static void init() {
        previousMenu = -1;
        currentMenu = -1;
        cursor = -1;
        audioMode = 0;
        if (GameCanvas.gameOver) {
            languageIndex = -1;
        } else {
            languageIndex = 0;
        }
        // 200 lines is the most wrapped text layoutRows can store for one screen.
        rowTable = new int[200][2];
        singleRow = new int[1];
        savedCursors = new int[4];
        savedMenus = new int[4];

        // -1 marks empty stack slots; popValue turns a negative top into 2, so backing out past
        // the bottom lands on menu 2 row 2.
        for (int i = 0; i < 4; i++) {
            savedCursors[i] = -1;
            savedMenus[i] = -1;
        }

        mustLeave = false;
        GameCanvas.loadSprite(11, true, false);
        GameCanvas.loadSprite(13, false, true);
        GameCanvas.loadSpriteImages(11, 11, true, false);
        GameCanvas.loadSpriteImages(13, 13, false, true);
        upArrow = new UnitActor(200, 11);
        downArrow = new UnitActor(200, 11);
        leftArrow = new UnitActor(200, 11);
        rightArrow = new UnitActor(200, 11);
        menuPointer = new UnitActor(200, 11);
        centreKeySprite = new UnitActor(200, 13);
        // Soft-key bar height is frame 0 of sheet 13, the same frame drawSoftKey uses for its
        // width.
        softKeyHeight = GameCanvas.sprites[13].getFrameHeight(0, 0);
        upArrow.setAnimId(12);
        downArrow.setAnimId(13);
        leftArrow.setAnimId(10);
        rightArrow.setAnimId(11);
        menuPointer.setAnimId(9);
        // Runs every asset step once: loads the ground sheet, respawns particles and lays out
        // again.
        loadAssets(-1);
    }

    // -1 runs every step in turn
    static void loadAssets(int index) {
        // With index -1 the loop walks steps 0 to 3 and stops when the counter reaches 4; any
        // other index runs only that one step. Steps 0 and 2 do nothing here.
        boolean finished = false;
        int entryIdx = (index == -1) ? 0 : index;

        while (!finished) {
            switch (entryIdx) {
                case 1:
                    // Sheet 12 holds the ground tile drawn by drawGround; releaseBackground clears
                    // it, and this step reloads it only when it is missing.
                    if (GameCanvas.sprites[12] == null) {
                        GameCanvas.loadSprite(12, true);
                        GameCanvas.loadSpriteImages(12, 12, true);
                    }
                    break;
                case 3:
                    // State 55 is the menu-change transition, so particles keep their positions
                    // across menu changes and are respawned only on other entries.
                    if (GameCanvas.previousState != 55) {
                        resetParticles();
                    }
                    updateLayout();
                    break;
            }

            if (index == -1) {
                finished = (++entryIdx == 4);
            } else {
                finished = true;
            }
        }
    }

    /**
     * Frees the ground sheet; the next loadAssets call with -1 or 1 loads it again.
     */
    static void releaseBackground() {
        GameCanvas.sprites[12] = null;
    }

    /**
     * Derives the panel, text-area, title and list geometry from the screen size, the edge frames
     * of sheet 11 and the font heights. Frames 1 and 5 are the top and bottom edges and frames 7
     * and 3 the left and right edges, as drawFrameBox draws them.
     */
    static void updateLayout() {
        laidOutLandscape = GameCanvas.isPortrait();
        int top = GameCanvas.sprites[11].getFrameHeight(1, 0);
        int bottom = GameCanvas.sprites[11].getFrameHeight(5, 0);
        int left = GameCanvas.sprites[11].getFrameWidth(7, 0);
        int right = GameCanvas.sprites[11].getFrameWidth(3, 0);
        int halfTop = top / 2;
        int halfBottom = bottom / 2;

        // Example: a 240x320 screen gives panelWidth 240*5/6+12 = 212 and panelHeight 320*5/6 =
        // 266, leaving (320-266)/2 = 27 pixels above and below.
        panelWidth = GameCanvas.screenWidth * 5 / 6 + 12;
        panelHeight = GameCanvas.screenHeight * 5 / 6;

        // If the space below the panel, minus the bottom edge, is less than menuFontHeight, the panel is
        // shrunk to leave menuFontHeight above and below.
        if ((GameCanvas.screenHeight - panelHeight) / 2 - bottom < menuFontHeight) {
            // Example: screen height 208 and menuFontHeight 16 give panelHeight 176.
            panelHeight = GameCanvas.screenHeight - 2 * menuFontHeight;
        }

        // Only half of each horizontal edge counts against the content height, matching
        // drawFrameBox, which clips the fill by half the top edge's height.
        contentWidth = panelWidth - left - right;
        contentHeight = panelHeight - halfTop - halfBottom;
        // panelX is the inner left edge: the outer panel is centred and the left edge width is
        // added. Example: 240 wide and panel 212 give 14 plus the edge width.
        panelX = (GameCanvas.screenWidth - panelWidth) / 2 + left;
        panelY = (GameCanvas.screenHeight - panelHeight) / 2 + halfTop;
        sideMargin = panelX;
        textAreaTop = (GameCanvas.screenHeight - panelHeight) / 2 + halfTop;
        textAreaHeight = contentHeight;
        textAreaWidth = contentWidth;
        labelX = panelX;
        // Puts the title text half a menu font line above the panel's inner top.
        titleY = panelY - menuFontHeight / 2;
        rowY = panelY + margin;
        listAreaHeight = panelHeight - 2 * margin;
        sideArrowHeight = GameCanvas.sprites[11].getFrameHeight(10, 0);
        padding = GameCanvas.sprites[11].getFrameHeight(12, 0);
        // Title box is five sixths of the panel width and one and a half title-font lines tall.
        titleBoxWidth = panelWidth * 5 / 6;
        titleBoxHeight = titleFontHeight * 3 / 2;
        margin = 2;
    }

    /**
     * Only kinds 0 and 4 have a movable cursor over rows.
     */
    private static boolean isSelectable(int menu) {
        return getMenuKind(menu) == 0 || getMenuKind(menu) == 4;
    }

    /**
     * Called once per frame in menu states: runs the per-kind key handling, patches soft-key slots
     * that depend on the cursor, then runs the soft-key commands. Order matters because the
     * soft-key slots are rewritten before they are read.
     */
    static void handleSelectionInput() {
        // The pointer animates every frame even when no key is pressed.
        menuPointer.update();

        switch (getMenuKind(currentMenu)) {
            case 0:
            case 4: {
                // A row with the 0x800 marker blanks the left soft key (text 154, command 0), so
                // marked rows cannot be chosen; other rows get text 131 with command 1, which runs
                // the row's own command.
                if ((menuTexts[currentMenu][cursor] & 0x800) != 0) {
                    menuCommands[currentMenu][menuTexts[currentMenu][0] - 1] = 0;
                    menuTexts[currentMenu][menuTexts[currentMenu][0] - 1] = 154;
                } else {
                    menuCommands[currentMenu][menuTexts[currentMenu][0] - 1] = 1;
                    menuTexts[currentMenu][menuTexts[currentMenu][0] - 1] = 131;
                }

                // This key set moves the cursor to the previous visible row and wraps. Example:
                // menu 3 has [0]=7, items 2 to 5; from row 2 the cursor goes to 1, wraps to 5,
                // then steps back past any hidden row.
                if (GameCanvas.isJustPressed(131076L, 131076L)) {
                    if (isSelectable(currentMenu)) {
                        // The loop needs at least one item row without the 0x1000 bit, or it never
                        // ends.
                        do {
                            if (--cursor < 2) {
                                cursor = menuTexts[currentMenu][0] - 2;
                            }
                        } while ((menuTexts[currentMenu][cursor] & 0x1000) != 0);

                        if (cursor < firstVisible) {
                            cursor = firstVisible;
                        }

                        // Re-measures the selected row so the highlight box matches its new width.
                        measureSelection();
                    }
                } else if (GameCanvas.isJustPressed(262400L, 262400L) && isSelectable(currentMenu)) {
                    // Moves to the next visible row, wrapping from the last item back to row 2.
                    do {
                        if (++cursor > menuTexts[currentMenu][0] - 2) {
                            cursor = 2;
                        }
                    } while ((menuTexts[currentMenu][cursor] & 0x1000) != 0);

                    if (cursor > lastVisible) {
                        cursor = lastVisible;
                    }

                    measureSelection();
                }
                break;
            }
            // Text pages only scroll.
            case 1:
                scrollText();
                break;
            // The slider steps sliderValue through 0 to 12 with wrap-around, then rebuilds the
            // level description and lets it scroll.
            case 2:
                if (GameCanvas.isJustPressed(32784L, 32784L)) {
                    // Example: at 0 this key wraps to 12, the highest level.
                    if (--sliderValue < 0) {
                        sliderValue = 12;
                    }
                    refreshLevelText();
                } else if (GameCanvas.isJustPressed(65600L, 65600L)) {
                    if (++sliderValue > 12) {
                        sliderValue = 0;
                    }
                    refreshLevelText();
                }
                scrollText();
                break;
            // The slot picker re-lays out every frame, which also puts back slots that drawSlots
            // moved into the pick boxes.
            case 5:
                layoutSlots();

                for (int i = 0; i < 4; i++) {
                    slotBars[i].update();
                }

                if (GameCanvas.isJustPressed(32784L, 32784L)) {
                    moveSlot(false);
                }
                if (GameCanvas.isJustPressed(65600L, 65600L)) {
                    moveSlot(true);
                }

                // The select key toggles the slot under the pointer: a picked slot is cleared,
                // otherwise it fills slotA first, then slotB; with both full nothing changes.
                if (GameCanvas.isJustPressed(16416L, 16416L)) {
                    int current = slotIndex;
                    boolean isPicked = (current == slotA || current == slotB);

                    if (isPicked) {
                        if (slotA == slotIndex) {
                            slotA = -1;
                        } else if (slotB == slotIndex) {
                            slotB = -1;
                        }
                    } else if (slotA == -1) {
                        slotA = slotIndex;
                    } else if (slotB == -1) {
                        slotB = slotIndex;
                    }
                } else if (GameCanvas.isJustPressed(4096L, 4096L)) {
                    // The slot picker handles its soft keys here and returns, so the shared
                    // soft-key handling below never runs for it.
                    applyCommand(menuCommands[currentMenu][menuTexts[currentMenu][0] - 1]);
                    return;
                } else if (GameCanvas.isJustPressed(8192L, 8192L)) {
                    applyCommand(menuCommands[currentMenu][menuTexts[currentMenu][0]]);
                    return;
                }

                // The left soft key turns into the confirm command only while both slots are
                // picked.
                updateConfirmCommand();
                return;
            // Holding a key keeps moving the list; moving by 12288 in moveFixedY units each frame,
            // then clamping so the list never scrolls past its first or last achievement.
            case 6:
                scrollBar.update();

                if (GameCanvas.isJustPressed(131076L, 131076L) || GameCanvas.isPressed(131076L, 131076L)) {
                    scrollBar.moveFixedY(12288);
                } else if (GameCanvas.isJustPressed(262400L, 262400L) || GameCanvas.isPressed(262400L, 262400L)) {
                    scrollBar.moveFixedY(-12288);
                }

                if (scrollBar.getY() > scrollBottom) {
                    scrollBar.setY(scrollBottom);
                }

                if (scrollBar.getY() < scrollTop) {
                    scrollBar.setY(scrollTop);
                }
                break;
            // The results screen only animates the three player actors; any key other than the
            // soft keys is ignored.
            case 7:
                for (int i = 0; i < 3; i++) {
                    GameCanvas.playerActors[i].update();
                }
                break;
        }

        // On the main menu the right soft key is blank when the cursor is on text 128, otherwise
        // it shows 210 and runs command 22, which opens menu 15.
        switch (currentMenu) {
            case 2:
                if ((menuTexts[2][cursor] & 0x7FF) == 128) {
                    menuCommands[2][menuTexts[2][0]] = 0;
                    menuTexts[2][menuTexts[2][0]] = 154;
                } else {
                    menuCommands[2][menuTexts[2][0]] = 22;
                    menuTexts[2][menuTexts[2][0]] = 210;
                }
                break;
            // Checked every frame so the pause menu rows follow orientation changes while it is
            // open.
            case 17:
                updatePauseRows();
                break;
        }

        // Left soft key runs the [0]-1 slot, right soft key the [0] slot.
        if (GameCanvas.isJustPressed(4096L, 4096L)) {
            applyCommand(menuCommands[currentMenu][menuTexts[currentMenu][0] - 1]);
        } else if (GameCanvas.isJustPressed(8192L, 8192L)) {
            applyCommand(menuCommands[currentMenu][menuTexts[currentMenu][0]]);
        } else if (GameCanvas.isJustPressed(20512L, 20512L)) {
            // This key set also runs the left soft-key command, so it selects the current row like
            // the left key.
            applyCommand(menuCommands[currentMenu][menuTexts[currentMenu][0] - 1]);
        }
    }

    /**
     * Scrolls wrapped text one line per press or repeat and clamps scrollOffset to 0..max(0,
     * totalRows-visibleRows). Example: 10 lines with 4 visible allow offsets 0 to 6.
     */
    static void scrollText() {
        if (GameCanvas.isJustPressed(131076L, 131076L) || GameCanvas.isRepeated(131076L, 131076L)) {
            scrollOffset--;
        } else if (GameCanvas.isJustPressed(262400L, 262400L) || GameCanvas.isRepeated(262400L, 262400L)) {
            scrollOffset++;
        }

        if (scrollOffset < 0) {
            scrollOffset = 0;
        }

        int maxOffset = (0 >= totalRows - visibleRows) ? 0 : totalRows - visibleRows;
        if (scrollOffset > maxOffset) {
            scrollOffset = maxOffset;
        }
    }

    /**
     * Dispatches a command code from menuCommands. Codes map to navigation (enterMenu), settings
     * changes with save, game starts and game state requests; 0 does nothing. lastAction is
     * written after the switch, so a nested call's value is overwritten by the outer code.
     */
    static void applyCommand(int command) {
        switch (command) {
            // Runs the command of the row under the cursor.
            case 1:
                applyCommand(menuCommands[currentMenu][cursor]);
                break;
            // Back: pops the menu and cursor stacks. The audio menu only goes back when it was
            // opened from menu 3; on first boot it stays until an audio mode is picked.
            case 2: {
                boolean goBack = true;

                switch (currentMenu) {
                    // Leaving the language menu right after a row command restarts the menu music.
                    case 0:
                        if (lastAction == 1) {
                            GameLogic.queueMusic(32768, -1);
                        }
                        break;
                    case 1:
                        goBack = (previousMenu == 3);
                        break;
                }

                if (goBack) {
                    enterMenu(popValue(savedMenus), popValue(savedCursors), false);
                }

                // A menu 20 or 21 showing one row is not a stop on the way back, so a second pop
                // skips it.
                if ((currentMenu == 20 || currentMenu == 21) && visibleCount == 1) {
                    enterMenu(popValue(savedMenus), popValue(savedCursors), false);
                }
                break;
            }
            // Confirm row of a yes/no menu; what it does depends on which menu is open.
            case 3:
                if (getMenuKind(currentMenu) == 3 && !GameCanvas.isJustPressed(4096L, 4096L)) {
                    return;
                }

                switch (currentMenu) {
                    case 14:
                        openInfoUrl();
                        break;
                    // Menu 15 saves settings and then requests state 100.
                    case 15:
                        save(0);
                        GameCanvas.requestState(100);
                        break;
                    // Menu 16 leaves the current game: back to the board scene (20 for modeA, 21
                    // otherwise) or scene 19, then saves settings and reloads records 1 and 2, so
                    // progress and stats return to their stored values.
                    case 16: {
                        mustLeave = false;
                        boolean withTransition = true;
                        boolean unloadFirst = false;

                        // pausedGameMode 90 means the pause came from a minigame.
                        boolean notFromMinigame = (pausedGameMode != 90);

                        // From the board, a plain pause exits without a transition, while a
                        // minigame pause syncs tokens first; either way the scene is unloaded
                        // first.
                        if (GameCanvas.fromBoard) {
                            if (notFromMinigame) {
                                withTransition = false;
                            } else {
                                GameCanvas.syncTokens();
                            }
                            unloadFirst = true;
                        }

                        if (GameCanvas.fromBoard) {
                            if (GameCanvas.modeA) {
                                GameCanvas.enterScene(20, withTransition, unloadFirst, true);
                            } else {
                                GameCanvas.enterScene(21, withTransition, unloadFirst, true);
                            }
                        } else {
                            GameCanvas.enterScene(19, withTransition, unloadFirst, true);
                        }

                        save(0);
                        load(1);
                        load(2);
                        GameCanvas.markAchievementsSeen();
                        break;
                    }
                    // New-game confirm: modeA starts at board 0 with the first slot and clears
                    // modeA progress; the other mode goes to the board picker and clears its
                    // progress; record 1 is then saved.
                    case 24:
                        if (GameCanvas.modeA) {
                            GameCanvas.nextBoard = 0;
                            startWithFirstSlot();
                            resetModeA();
                        } else {
                            enterMenu(23, false);
                            resetModeB();
                        }
                        save(1);
                        break;
                    // Reset confirm: clears all progress, writes records 0, 1 and 2, then goes
                    // back.
                    case 26:
                        resetAll();
                        save(0);
                        save(1);
                        save(2);
                        applyCommand(2);
                        break;
                    // Leaving a minigame: sync tokens, free the minigame and request state 70.
                    case 28:
                        GameCanvas.syncTokens();
                        GameCanvas.releaseMinigame();
                        GameCanvas.requestState(70);
                        break;
                    case 29:
                        GameCanvas.beginTransition();
                        GameCanvas.markAchievementsSeen();
                        break;
                }
                break;
            case 4:
                applyCommand(2);
                break;
            // Audio choice: the row text picks the mode (149 to 1, 150 to 2, 151 to 3, anything
            // else to 0), which is saved in record 0.
            case 5: {
                int packedIdx = menuTexts[currentMenu][cursor] & 0x7FF;

                if (packedIdx == 149) {
                    setAudioMode(1);
                } else if (packedIdx == 150) {
                    setAudioMode(2);
                } else if (packedIdx == 151) {
                    setAudioMode(3);
                } else {
                    setAudioMode(0);
                }

                // Saved before navigating so the choice survives even if the next state never
                // returns here.
                save(0);

                // From menu 3 the audio menu just goes back; on first boot it requests state 20
                // and gives the audio menu a back soft key (text 133, command 2) for later visits.
                if (previousMenu == 3) {
                    applyCommand(2);
                } else {
                    GameCanvas.requestState(20);
                    menuCommands[1][menuTexts[1][0]] = 2;
                    menuTexts[1][menuTexts[1][0]] = 133;
                }
                break;
            }
            case 7:
                enterMenu(3, true);
                break;
            case 8:
                enterMenu(4, true);
                break;
            case 9:
                enterMenu(1, findRowIndex(1, audioModeText));
                break;
            case 10:
                // Kind-4 menus hide header row 2 and list rows 3 and 4 with commands 3 (confirm)
                // and 4 (back); default cursor 4 starts on the back row.
                enterMenu(26, 4, true);
                break;
            case 11:
                // Menu 27 has rows 206 and 207 at 2 and 3; speedLevel 0 starts on row 2 and any
                // other value on row 3.
                enterMenu(27, speedLevel == 0 ? 2 : 3, true);
                break;
            // Speed choice: text 206, 207 or 208 sets speedLevel 0, 1 or 2; other texts leave it
            // unchanged.
            case 12: {
                int packed = menuTexts[currentMenu][cursor] & 0x7FF;

                switch (packed) {
                    case 206:
                        speedLevel = 0;
                        break;
                    case 207:
                        speedLevel = 1;
                        break;
                    case 208:
                        speedLevel = 2;
                        break;
                }

                save(0);
                applyCommand(2);
                break;
            }
            case 13:
                enterMenu(5, true);
                break;
            case 14:
                enterMenu(6, true);
                break;
            case 15:
                enterMenu(7, true);
                break;
            case 16:
                enterMenu(8, true);
                break;
            case 17:
                enterMenu(9, true);
                break;
            case 18:
                enterMenu(10, true);
                break;
            case 19:
                enterMenu(11, true);
                break;
            case 20:
                enterMenu(12, true);
                break;
            case 21:
                enterMenu(13, true);
                break;
            case 22:
                enterMenu(15, 4, true);
                break;
            case 23:
                openInfoUrl();
                break;
            case 24:
                // Opens the language menu on the current language; languageIndex -1 asks for row
                // 1, which enterMenu raises to the first language.
                enterMenu(0, languageIndex + 2, true);
                break;
            case 25: {
                // Language rows start at 2, so languageIndex is the language index.
                languageIndex = cursor - 2;

                // On a later visit with the same language pack already loaded, this is just a back
                // step; otherwise packs are reloaded.
                if (savedMenus[0] != -1 && GameLogic.packId == GameLogic.getLanguageId(languageIndex)) {
                    applyCommand(2);
                } else {
                    GameLogic.unloadPacks();
                    // Without gameOver the pack of language 0 is loaded whatever row was picked,
                    // while languageIndex still keeps the picked row.
                    if (GameCanvas.gameOver) {
                        GameLogic.loadPackSet(GameLogic.getLanguageId(languageIndex));
                    } else {
                        GameLogic.loadPackSet(GameLogic.getLanguageId(0));
                    }

                    save(0);

                    // On first boot (empty menu stack) records 1 and 2 are written as well, so
                    // every record exists afterwards.
                    if (savedMenus[0] == -1) {
                        save(1);
                        save(2);
                    }

                    // State 48 follows unless gameMode is 10.
                    if (GameCanvas.gameMode != 10) {
                        GameCanvas.requestState(48);
                    }
                }
                break;
            }
            case 26:
                enterMenu(16, 4, true);
                break;
            case 27:
                // Menu 18 rows 2..4 set lastPlayMode 1..3, so lastPlayMode d is on row d+1. lastPlayMode
                // 0 asks for row 1, which enterMenu then moves to the first item.
                enterMenu(18, lastPlayMode + 1, true);
                break;
            // Shared start path: clears resumeFromMinigame and requests state 60; command 36
            // arrives here after setting the characters.
            case 28:
                GameCanvas.resumeFromMinigame = 0;
                GameCanvas.requestState(60);
                break;
            case 29:
                // Free-play level pick: menu 19 rows 2 to 14 give levels 0 to 12, stored both as
                // defaultLevel and minigameId.
                defaultLevel = (byte) (GameCanvas.minigameId = cursor - 2);

                // Levels 10 and above collapse to hintType 10, with freePlaySubGame as the remainder.
                // Example: row 14 gives level 12, which becomes hintType 10 with freePlaySubGame 2.
                if (GameCanvas.minigameId >= 10) {
                    GameCanvas.freePlaySubGame = 0 + GameCanvas.minigameId - 10;
                    GameCanvas.minigameId = 10;
                } else {
                    GameCanvas.freePlaySubGame = 0;
                }

                // Records 0 and 1 are written before the level starts.
                save(0);
                save(1);
                GameCanvas.fromBoard = false;
                GameCanvas.startLevel();
                GameCanvas.requestState(70);
                break;
            // Resume: back to the minigame (state 90, re-laying out the screen in phase 2) or to
            // the board (state 80 with its message and music).
            case 30:
                if (pausedGameMode == 90) {
                    GameCanvas.requestState(90);
                    if (GameCanvas.minigamePhase == 2) {
                        GameCanvas.layoutScreen();
                    }
                    GameCanvas.refreshHud();
                } else {
                    GameCanvas.requestState(80);
                    GameCanvas.relayoutBoardMessage();
                    GameCanvas.playBoardMusic();
                }
                break;
            // Leave from pause: menu 28 confirms leaving a minigame, menu 29 leaving the board;
            // both start on the back row 4.
            case 31:
                if (pausedGameMode == 90) {
                    enterMenu(28, 4, true);
                } else {
                    enterMenu(29, 4, true);
                }
                break;
            // ModeA: with a saved game, menu 20 offers the choice, otherwise play starts at once
            // with the first slot.
            case 32:
                lastPlayMode = 1;
                GameCanvas.modeA = true;

                if (GameCanvas.hasModeAGame()) {
                    enterMenu(20, true);
                } else {
                    startWithFirstSlot();
                }
                break;
            // Other mode: with a saved game, menu 21; otherwise the board picker menu 23.
            case 33:
                lastPlayMode = 2;
                GameCanvas.modeA = false;

                if (GameCanvas.hasModeBGame()) {
                    enterMenu(21, true);
                } else {
                    enterMenu(23, true);
                }
                break;
            // Free play opens the level list with the cursor on the last chosen level.
            case 34:
                lastPlayMode = 3;
                enterMenu(19, 2 + defaultLevel, true);
                break;
            // New game asks for confirmation on menu 24 only when the current mode has a saved
            // game; otherwise modeA starts at board 0 and the other mode opens the board picker.
            case 35:
                if ((GameCanvas.modeA && GameCanvas.hasModeAGame()) || (!GameCanvas.modeA && GameCanvas.hasModeBGame())) {
                    enterMenu(24, 4, true);
                } else if (GameCanvas.modeA) {
                    GameCanvas.nextBoard = 0;
                    startWithFirstSlot();
                } else {
                    enterMenu(23, true);
                }
                break;
            // Start: resets the three character slots to 0, 1, 2, flags a pending load, restarts
            // modeA at board 0 when it has no saved game, then runs command 28.
            case 36:
                GameCanvas.playerCharacters[0] = 0;
                GameCanvas.playerCharacters[1] = 1;
                GameCanvas.playerCharacters[2] = 2;
                GameCanvas.pendingLoad = true;

                if (GameCanvas.modeA && !GameCanvas.hasModeAGame()) {
                    GameCanvas.nextBoard = 0;
                }

                applyCommand(28);
                break;
            case 37:
                // Menu 23 rows start at 2, so bufferY is cursor-2.
                GameCanvas.nextBoard = cursor - 2;
                startWithFirstSlot();
                break;
            // On the results menu 25 this returns to the main menu and restarts its music.
            case 38:
                switch (currentMenu) {
                    case 25:
                        enterMenu(2, true);
                        startMenuMusic();
                        break;
                }
                break;
        }

        lastAction = command;
    }

    /**
     * Leaves the main menu set up with the cursor on row 137, forces a redraw in state 50, then
     * runs the launcher.
     */
    private static void openInfoUrl() {
        GameLogic.prepareUrl();
        int row = findRowIndex(2, 137);
        enterMenu(2, row, true);
        GameCanvas.refresh();
        GameCanvas.requestState(50);
        ThreadLauncher.INSTANCE.run();
    }

    /**
     * labelWidth is the pixel width of the selected row's text in font 0, matching what drawRow
     * draws: the audio row adds its mode text and ": ", and the language menu measures the
     * language name.
     */
    private static void measureSelection() {
        GameLogic.selectFont(0);

        int packedIdx = menuTexts[currentMenu][cursor] & 0x7FF;
        // The audio row's width starts with the mode text; the row's own text is added at the end
        // of this method.
        if (packedIdx == 134) {
            labelWidth = GameLogic.measurePacked(audioModeText) +
                         GameLogic.measureWidth(GameLogic.encodeString(": "));
        } else {
            labelWidth = 0;
        }

        if (currentMenu == 0) {
            labelWidth = GameLogic.measureWidth(GameLogic.languageNames[GameLogic.getLanguageId(cursor - 2)]);
            return;
        }

        labelWidth += GameLogic.measurePacked(packedIdx);
    }

    /**
     * Returns the first row from 2 up to the left soft-key slot whose low 11 bits equal value, or
     * -1; flag bits are ignored in the compare.
     */
    private static int findRowIndex(int menu, int value) {
        int index = -1;

        for (int i = 2; i < menuTexts[menu][0]; i++) {
            if ((menuTexts[menu][i] & 0x7FF) == value) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Sets or clears mask bits on one entry of menuTexts; entries keep their text id in the low 11
     * bits.
     */
    private static void setRowFlag(boolean set, int menu, int index, int mask) {
        if (set) {
            menuTexts[menu][index] |= mask;
        } else {
            menuTexts[menu][index] &= ~mask;
        }
    }

    static void openMenu(int menu) {
        enterMenu(menu, true);
    }

    static void enterMenu(int menu, int row) {
        enterMenu(menu, row, true);
    }

    /**
     * List menus ask for cursor 1, which enterMenu raises to the first visible row; other kinds
     * start at 0.
     */
    static void enterMenu(int menu, boolean saveState) {
        if (getMenuKind(menu) == 0) {
            enterMenu(menu, 1, saveState);
        } else {
            enterMenu(menu, 0, saveState);
        }
    }

    /**
     * Order matters: free the old menu's resources, prepare the target's rows, push the old menu
     * and cursor, switch menus, count visible rows, size the page, then do the per-kind layout and
     * request a state.
     */
    private static void enterMenu(int targetMenu, int defaultCursor, boolean saveState) {
        // Leaving the slot picker drops its actors; leaving the results screen frees sheet 14.
        switch (getMenuKind(currentMenu)) {
            case 5:
                slotBars = null;
                break;
            case 7:
                GameCanvas.sprites[14] = null;
                System.gc();
                break;
        }

        switch (getMenuKind(targetMenu)) {
            case 0:
                switch (targetMenu) {
                    case 0:
                        // The language menu is built once, when [0] is still 0: [0] becomes
                        // languageCount+3, so rows 2 to languageCount+1 hold languages, with the
                        // soft keys after them. Example: 3 languages give [0]=6, rows 2 to 4, left
                        // key 5, right key 6. The arrays hold 11 entries, so at most 7 languages
                        // fit.
                        if (menuTexts[0][0] == 0) {
                            int langCount = GameLogic.languageCount;
                            menuTexts[0][0] = langCount + 1 + 2;
                            menuCommands[0][0] = (byte) (langCount + 1 + 2);

                            menuTexts[0][1] = 154;
                            menuCommands[0][1] = 0;

                            menuTexts[0][menuTexts[0][0] - 1] = 131;
                            menuCommands[0][menuTexts[0][0] - 1] = 1;

                            for (int i = 0; i < langCount; i++) {
                                menuTexts[0][i + 2] = 154;
                                menuCommands[0][i + 2] = 25;
                            }
                        }

                        // The right soft key is back (133, command 2) only when a menu is stacked
                        // behind; on first boot it is blank.
                        menuCommands[0][menuTexts[0][0]] = (byte) (savedMenus[0] == -1 ? 0 : 2);
                        menuTexts[0][menuTexts[0][0]] = (savedMenus[0] == -1) ? 154 : 133;
                        break;
                    case 2: {
                        // Reaching the main menu ends the pause.
                        mustLeave = false;
                        int row = findRowIndex(2, 137);
                        // Row 137 of menu 2 is hidden when no packs are loaded or when
                        // officialVendor is set.
                        setRowFlag(!GameLogic.hasInfoUrlValue() || row < 0 || GameCanvas.officialVendor, 2, row, (1 << 12));
                        break;
                    }
                    case 3: {
                        int row = findRowIndex(3, 136);
                        // Row 136 is shown only when gameOver is set, the game is not paused, and
                        // officialVendor is clear. Row 146 is hidden while paused.
                        setRowFlag(!(GameCanvas.gameOver) || mustLeave || GameCanvas.officialVendor, 3, row, (1 << 12));

                        int row2 = findRowIndex(3, 146);
                        setRowFlag(mustLeave, 3, row2, (1 << 12));
                        break;
                    }
                    // Entering the pause menu: sets mustLeave, clears effects, hides the audio
                    // banner, records the paused game state, updates rows and stops audio
                    // playback.
                    case 17:
                        mustLeave = true;
                        GameCanvas.clearEffects();
                        audioHintTimer = -1;

                        if (GameCanvas.gameMode == 80 ||
                            GameCanvas.gameMode == 90 ||
                            GameCanvas.gameMode == 95) {
                            introStep = 0;
                        }

                        rememberGameState();
                        updatePauseRows();
                        GameLogic.stopIfPlaying();
                        break;
                    // Rows 2 to 14 of the level list get the 0x800 marker while their item is
                    // locked, which blanks the select soft key on them.
                    case 19:
                        for (int i = 0; i <= 12; i++) {
                            if (i >= 10) {
                                setRowFlag(!GameCanvas.isItemUnlocked(i), 19, i + 2, (1 << 11));
                            } else {
                                setRowFlag(!GameCanvas.isItemUnlocked(i), 19, i + 2, (1 << 11));
                            }
                        }
                        break;
                    // Row 153 appears only with a saved modeA game; the next board comes from the
                    // saved stage.
                    case 20: {
                        int row = findRowIndex(20, 153);
                        setRowFlag(!GameCanvas.hasModeAGame(), 20, row, (1 << 12));
                        GameCanvas.nextBoard = GameCanvas.modeAStage;
                        break;
                    }
                    case 21: {
                        int row = findRowIndex(21, 153);
                        setRowFlag(!GameCanvas.hasModeBGame(), 21, row, (1 << 12));
                        GameCanvas.nextBoard = GameCanvas.modeBBoard;
                        break;
                    }
                    case 23: {
                        // Menu 23 has [0]=6, so it has 3 item rows at indices 2..4. Bit i of
                        // unlockedBoards unlocks row i+2, and resetAll sets unlockedBoards to 1, which
                        // leaves only the first row open.
                        int count = menuTexts[targetMenu][0] - 3;

                        if (!allUnlocked) {
                            for (int i = 0; i < count; i++) {
                                setRowFlag((unlockedBoards & (1 << i)) == 0, 23, i + 2, (1 << 11));
                            }
                        }
                        break;
                    }
                }
                break;
            case 1:
                switch (targetMenu) {
                    // Menu 12 shows text 265 with officialVendor set and 264 otherwise.
                    case 12: {
                        int idx = findRowIndex(12, 264);
                        if (idx == -1) idx = findRowIndex(12, 265);

                        if (idx != -1) {
                            if (GameCanvas.officialVendor) {
                                menuTexts[12][idx] = 265;
                            } else {
                                menuTexts[12][idx] = 264;
                            }
                        }
                        break;
                    }
                }
                break;
            // The slider opens at the saved free-play level.
            case 2:
                sliderValue = defaultLevel;
                refreshLevelText();
                break;
            case 3:
                GameLogic.selectFont(0);
                setSingleRow(menuTexts[targetMenu][1], textAreaWidth, textAreaHeight);
                break;
            case 4: {
                switch (targetMenu) {
                    case 16:
                        if (GameCanvas.fromBoard) {
                            menuTexts[16][2] = 140;
                        } else {
                            menuTexts[16][2] = 141;
                        }
                        break;
                }

                // Row 2 of a kind-4 menu is its header: hidden from the row list and drawn as a
                // text block above it.
                setRowFlag(true, targetMenu, 2, (1 << 12));

                // None of the kind-4 menus is menu 25, so getLayoutKind gives 1 and the header
                // wraps at titleBoxWidth.
                textBlockWidth = GameCanvas.screenWidth;

                if (getLayoutKind(targetMenu) == 0) {
                    textBlockWidth = textAreaWidth;
                } else if (getLayoutKind(targetMenu) == 1) {
                    textBlockWidth = titleBoxWidth;
                }

                int kind = menuTexts[targetMenu][2] & 0x7FF;

                GameLogic.selectFont(0);
                int unitScale = GameLogic.fontHeight;
                // textBlockHeight is the pixel height of that text block. Example: 3 lines at
                // fontHeight 12 give 36. drawMenuRows shifts the list down by this amount.
                textBlockHeight = GameLogic.countLines(kind, textBlockWidth) * unitScale;
                break;
            }
            case 6:
                layoutStats();
                break;
            case 7:
                GameCanvas.loadSprite(14, true, false);
                GameCanvas.loadSpriteImages(14, 14, true, false);
                break;
        }

        // The pause menu re-lays out when the orientation changed since the last layout.
        if (targetMenu == 17 && laidOutLandscape != GameCanvas.isPortrait()) {
            updateLayout();
        }

        // The old menu is pushed before currentMenu changes, and the old cursor after; calls with
        // saveState false (back steps and refreshes) leave both stacks alone.
        if (saveState) {
            pushValue(currentMenu, savedMenus);
        }

        int tempMenu = currentMenu;
        currentMenu = targetMenu;

        if (saveState) {
            pushValue(cursor, savedCursors);
        }

        cursor = defaultCursor;

        // Recounts the visible item rows from 2 to [0]-2 for the new menu.
        visibleCount = 0;
        firstVisible = -1;
        lastVisible = -1;
        pageSize = 100;

        for (int i = 2; i <= menuTexts[currentMenu][0] - 2; i++) {
            if ((menuTexts[currentMenu][i] & 0x1000) == 0) {
                if (firstVisible == -1) {
                    firstVisible = i;
                }
                lastVisible = i;
                visibleCount++;
            }
        }

        // Each row takes menuFontHeight pixels plus a 4-pixel gap, but the last row has no gap, hence the
        // +4. Example: list height 100 and menuFontHeight 20 give 104/24 = 4 rows, which use 4*24-4 = 92
        // pixels. This must run after visibleCount is set and currentMenu is switched, because
        // getListHeight reads both.
        pageSize = (getListHeight() + 4) / (menuFontHeight + 4);

        // A requested cursor above the first visible row, including -1 from findRowIndex, is
        // raised to it.
        if (cursor < firstVisible) {
            cursor = firstVisible;
        }

        // Keeps pageSize at least 1 so drawMenuRows can build its ring buffer and halve it.
        if (pageSize == 0) {
            pageSize = 1;
        }

        // Rows drawn per page: all visible rows when they fit, otherwise one page.
        shownCount = visibleCount > pageSize ? pageSize : visibleCount;

        switch (getMenuKind(currentMenu)) {
            case 0:
                renderMode = 1;
                measureSelection();
                break;
            case 1:
                renderMode = 1;
                switch (currentMenu) {
                    // Menu 8 shows three fixed texts as one wrapped page, leaving one and a half
                    // menu font lines of the text area unused.
                    case 8:
                        int[] options = new int[20];
                        int optTerminator = 0;

                        options[optTerminator++] = 247;
                        options[optTerminator++] = 248;
                        options[optTerminator++] = 154;

                        GameLogic.selectFont(0);
                        layoutRows(3, options, GameCanvas.screenWidth - 2 * sideMargin, textAreaHeight - menuFontHeight - menuFontHeight / 2);
                        break;
                    case 10:
                        int[] adds = new int[20];
                        int addTerminator = 0;

                        adds[addTerminator++] = 253;
                        adds[addTerminator++] = 255;
                        adds[addTerminator++] = 257;

                        // Menu 10 gets three more lines (a blank and texts 258 and 259) only with
                        // gameOver set.
                        if (GameCanvas.gameOver) {
                            adds[addTerminator++] = 154;
                            adds[addTerminator++] = 258;
                            adds[addTerminator++] = 259;
                        }

                        adds[addTerminator++] = 154;
                        adds[addTerminator++] = 261;
                        adds[addTerminator++] = 154;
                        adds[addTerminator++] = 262;

                        GameLogic.selectFont(0);
                        layoutRows(addTerminator, adds, GameCanvas.screenWidth - 2 * sideMargin, textAreaHeight - menuFontHeight - menuFontHeight / 2);
                        break;
                    default:
                        GameLogic.selectFont(0);
                        // Other text pages wrap their first item below the title box.
                        int half = titleBoxHeight / 2 + menuFontHeight / 4;
                        int rowsHeight = textAreaHeight - half;
                        setSingleRow(menuTexts[currentMenu][2], GameCanvas.screenWidth - 2 * sideMargin, rowsHeight);
                        break;
                }
                break;
            case 2:
                renderMode = 1;
                break;
            case 4:
                renderMode = 1;
                measureSelection();
                break;
            // Slot picker: four actors on sheet 10 with palettes 1 to 4, then the largest first
            // frame sizes for layout, cleared picks, and the confirm key state.
            case 5:
                slotBars = new UnitActor[4];

                for (int i = 0; i < 4; i++) {
                    slotBars[i] = new UnitActor(0, 10);
                    slotBars[i].setPalette(i + 1);
                    slotBars[i].setAnimId(1);
                }

                maxSlotWidth = 0;
                maxSlotHeight = 0;

                for (int i = 0; i < 4; i++) {
                    // After this loop, maxSlotWidth holds the widest first frame and maxSlotHeight
                    // holds the tallest first frame.
                    int width = GameCanvas.sprites[slotBars[i].spriteIndex].getFrameWidth(slotBars[i].animId, 0);
                    if (maxSlotWidth < width) {
                        maxSlotWidth = width;
                    }

                    int height = GameCanvas.sprites[slotBars[i].spriteIndex].getFrameHeight(slotBars[i].animId, 0);
                    if (maxSlotHeight < height) {
                        maxSlotHeight = height;
                    }
                }

                slotA = -1;
                slotB = -1;
                layoutSlots();
                updateConfirmCommand();
                break;
        }

        // While paused, assets are not reloaded on menu changes.
        if (!mustLeave) {
            loadAssets(-1);
        }

        // A change to a different menu while in state 50 plays transition state 55; anything else
        // requests state 50 directly.
        if (GameCanvas.gameMode == 50 && targetMenu != tempMenu) {
            GameCanvas.requestState(55);
        } else {
            GameCanvas.requestState(50);
        }

        // Reopening the same menu, as updatePauseRows does, keeps previousMenu unchanged.
        if (tempMenu != targetMenu) {
            previousMenu = tempMenu;
        }
    }

    /**
     * Kind of each menu: 0 plain list, 1 wrapped text page, 2 level slider, 4 header text plus
     * list, 5 slot picker, 6 achievement scroll, 7 results; all other menus are kind 0.
     */
    static int getMenuKind(int menu) {
        if (menu == 5 || menu == 6 || menu == 7 || menu == 8 || menu == 10 || menu == 11 || menu == 12) {
            return 1;
        } else if (menu == 14 || menu == 16 || menu == 24 || menu == 15 || menu == 26 || menu == 28 || menu == 29) {
            return 4;
        } else if (menu == 22) {
            return 5;
        } else if (menu == 9) {
            return 2;
        } else if (menu == 13) {
            return 6;
        } else if (menu == 25) {
            return 7;
        }
        return 0;
    }

    /**
     * Menu 25 is layout 2; every other menu is layout 1.
     */
    static int getLayoutKind(int menu) {
        switch (menu) {
            case 25:
                return 2;
            default:
                return 1;
        }
    }

    /**
     * Shifts the four entries down, dropping the oldest in [3], and puts value on top. Example:
     * pushing 5 onto [2,-1,-1,-1] gives [5,2,-1,-1].
     */
    private static void pushValue(int value, int[] stack) {
        for (int i = 3; i > 0; i--) {
            stack[i] = stack[i - 1];
        }
        stack[0] = value;
    }

    /**
     * Removes the top and shifts up; [3] keeps its value. Example: popping [5,2,-1,-1] returns 5
     * and leaves [2,-1,-1,-1].
     */
    private static int popValue(int[] stack) {
        int top = stack[0];
        for (int i = 0; i < 3; i++) {
            stack[i] = stack[i + 1];
        }
        // An empty slot (-1) pops as 2: menu 2 for the menu stack, row 2 for the cursor stack.
        if (top < 0) {
            return 2;
        }
        return top;
    }

    /**
     * Top of the row list: under layout 1 it is panelY, moved below the title box when the menu
     * has a title; a list that scrolls moves down by padding for the up arrow.
     */
    private static int computeListTop() {
        int y = 0;

        if (getLayoutKind(currentMenu) == 1) {
            y = panelY + (menuTexts[currentMenu][1] == 154 ? 0 : titleBoxHeight / 2 + margin);
        } else if (getLayoutKind(currentMenu) == 0) {
            y = rowY;
            if (menuTexts[currentMenu][1] == 154) {
                y -= menuFontHeight / 2;
            }
        }

        if (pageSize < visibleCount) {
            y += padding;
        }

        return y;
    }

    /**
     * Height the rows may use: the panel content height minus the title box share and the arrow
     * frame width minus 1; if the visible rows are more than fit, two paddings are removed for the
     * scroll arrows.
     */
    private static int getListHeight() {
        int avail = listAreaHeight;
        int first = menuTexts[currentMenu][1];

        if (getLayoutKind(currentMenu) == 1) {
            int height = contentHeight;
            if (first != 154) {
                height -= titleBoxHeight / 2 + margin;
            }
            avail = height - (GameCanvas.sprites[11].getFrameWidth(26, 0) - 1);
        } else if (getLayoutKind(currentMenu) == 0) {
            if (first == 154) {
                avail += menuFontHeight / 2;
            }
        }

        // Same row pitch as pageSize: n rows fit when n*(menuFontHeight+4)-4 is within the height.
        if (visibleCount > (avail + 4) / (menuFontHeight + 4)) {
            avail -= 2 * padding;
        }

        return avail;
    }

    /**
     * Lays out one text as the whole page.
     */
    private static void setSingleRow(int value, int width, int height) {
        singleRow[0] = value;
        layoutRows(1, singleRow, width, height);
    }

    /**
     * Wraps each item to width, storing one rowTable entry per line (items that wrap to zero lines
     * still take one), and resets scrolling. visibleRows is height/fontHeight; if the text
     * overflows, two paddings are reserved for arrows. Example: height 100, fontHeight 12, padding
     * 6 and 10 lines give 8, then (100-12)/12 = 7 visible.
     */
    public static void layoutRows(int count, int[] items, int width, int height) {
        visibleRows = height / GameLogic.fontHeight;
        scrollOffset = 0;
        totalRows = 0;

        for (int i = 0; i < count; i++) {
            int lineCount;
            if ((lineCount = GameLogic.countLines(items[i], width)) == 0) {
                lineCount = 1;
            }

            for (int j = 0; j < lineCount; j++) {
                rowTable[totalRows + j][0] = items[i];
                rowTable[totalRows + j][1] = j;
            }

            totalRows += lineCount;
        }

        if (totalRows > visibleRows) {
            visibleRows = (height - (padding << 1)) / GameLogic.fontHeight;
        }

        visibleRowCount = totalRows > visibleRows ? visibleRows : totalRows;
    }

    static void updateTransition() {
        // Between two layout-1 menus the transition lasts until waitCounter reaches 0; otherwise
        // it ends when the transition sprite's animation is done.
        if (getLayoutKind(currentMenu) == 1 && getLayoutKind(previousMenu) == 1) {
            waitCounter--;

            if (waitCounter == 0) {
                GameCanvas.requestState(50);
            }
        } else if (transitionSprite.isAnimDone()) {
            // Steps the animation back by 2, undoing the step GameCanvas adds when the transition
            // starts.
            transitionSprite.setAnimId(transitionSprite.animId - 2);
            GameCanvas.requestState(50);
        }
    }

    /**
     * Keeps the pause menu rows in line with the paused game and reopens menu 17 without stacking
     * when a hide bit changed, so visible counts and page size are recomputed.
     */
    private static void updatePauseRows() {
        int changed = 0;
        int row = findRowIndex(17, 156);

        // Row 156 is shown for a board pause, or while the orientation matches the one at round
        // start; it is hidden otherwise.
        if (pausedGameMode != 80 && (row < 0 || GameCanvas.isPortrait() != GameCanvas.portraitAtRoundStart)) {
            if ((menuTexts[17][row] & (1 << 12)) == 0) {
                menuTexts[17][row] |= (1 << 12);
                changed = 1;
            }
        } else {
            if ((menuTexts[17][row] & (1 << 12)) != 0) {
                menuTexts[17][row] &= ~(1 << 12);
                changed = 1;
            }
        }

        row = findRowIndex(17, 157);
        // Row 157 is hidden when a minigame reached from the board is paused.
        if (GameCanvas.fromBoard && pausedGameMode == 90) {
            if ((menuTexts[17][row] & (1 << 12)) == 0) {
                menuTexts[17][row] |= (1 << 12);
                changed = 1;
            }
        } else {
            if ((menuTexts[17][row] & (1 << 12)) != 0) {
                menuTexts[17][row] &= ~(1 << 12);
                changed = 1;
            }
        }

        if (changed != 0) {
            enterMenu(17, false);
        }
    }

    /**
     * Starts play with slot 0 under the pointer by running command 36.
     */
    private static void startWithFirstSlot() {
        slotIndex = 0;
        applyCommand(36);
    }

    /**
     * Places the pointer over the current slot column and stacks the slot bars below it, sized
     * from the largest slot frame.
     */
    private static void layoutSlots() {
        int arrowWidth = GameCanvas.sprites[10].getFrameWidth(1, 0);
        // Centres of four equal columns across textAreaWidth. Example: screen 176 and textAreaWidth 160
        // put slot 0 at 8+20 = 28 and slot 3 at 8+140 = 148.
        int x = (GameCanvas.screenWidth - textAreaWidth) / 2 + ((2 * slotIndex + 1) * textAreaWidth / 4 / 2) - arrowWidth / 4;

        menuPointer.setX(x);
        // Pick boxes are 1.2 slot heights, with a fifth of that as spacing. Example: maxSlotHeight
        // 20 gives barLength 24 and spacing 4.
        int barLen = maxSlotHeight * 6 / 5;
        barLength = barLen;

        spacing = barLen / 5;
        // Centres the slot strip vertically in the list height and keeps it from going above the
        // screen.
        if ((barY = rowY + ((getListHeight() - maxSlotHeight - spacing) - barLen) / 2) < 0) {
            barY = 0;
        }

        for (int i = 0; i < 4; i++) {
            // Slot actors sit at one to four fifths of the screen width; for a 240 screen that is
            // 48, 96, 144 and 192.
            slotBars[i].setX(((i + 1) * GameCanvas.screenWidth) / 5);
            slotBars[i].setY((barY + ((3 * maxSlotHeight) / 2) + (barLen / 2)) + spacing);
        }

        menuPointer.setY(barY + ((3 * maxSlotHeight) / 4));
    }

    /**
     * The left soft key of menu 22 shows 212 and runs command 36 only with two slots picked;
     * otherwise it is blank with command 0.
     */
    private static void updateConfirmCommand() {
        int filled = 0;

        if (slotA >= 0) {
            filled++;
        }
        if (slotB >= 0) {
            filled++;
        }

        if (filled == 2) {
            menuTexts[22][menuTexts[22][0] - 1] = 212;
            menuCommands[22][menuTexts[22][0] - 1] = 36;
        } else {
            menuTexts[22][menuTexts[22][0] - 1] = 154;
            menuCommands[22][menuTexts[22][0] - 1] = 0;
        }
    }

    /**
     * Moves the pointer one slot, wrapping between 0 and 3.
     */
    private static void moveSlot(boolean forward) {
        if (forward) {
            if (++slotIndex > 3) {
                slotIndex = 0;
            }
        } else {
            if (--slotIndex < 0) {
                slotIndex = 3;
            }
        }
    }

    private static void refreshLevelText() {
        layoutLevelText(GameCanvas.screenWidth - 2 * sideMargin, textAreaHeight - menuFontHeight - menuFontHeight / 2, false);
    }

    /**
     * Builds the six-line level description and wraps it into the menu text table or, for the
     * running game, into GameCanvas's table. Each level uses three text ids, so level 2 shows 281
     * and 282.
     */
    static void layoutLevelText(int width, int height, boolean forCurrentGame) {
        int[] items = new int[20];
        int i = 0;
        int level = sliderValue;

        // For the running game the level comes from minigameId, with freePlaySubGame added back
        // for minigame 10.
        if (forCurrentGame) {
            level = GameCanvas.minigameId;
            // hintType 0 or below falls back to defaultLevel. For hintType 10, freePlaySubGame is
            // added back to recover levels 11 and 12.
            if (level <= 0) {
                level = defaultLevel;
            }

            if (GameCanvas.minigameId == 10) {
                switch (GameCanvas.freePlaySubGame) {
                    case 1:
                        level++;
                        break;
                    case 2:
                        level += 2;
                        break;
                }
            }
        }

        items[i++] = 191;
        items[i++] = 275 + level * 3;
        items[i++] = 154;
        items[i++] = 192;
        items[i++] = 276 + level * 3;
        items[i++] = 248;

        GameLogic.selectFont(0);

        if (forCurrentGame) {
            GameCanvas.layoutTextRows(6, items, width, height);
        } else {
            layoutRows(6, items, width, height);
        }
    }

    /**
     * Shows the results screen: first, second and third are player ids in finishing order; each
     * gets a rank animation, and the message text depends on where player 0 finished.
     */
    static void showResults(int first, int second, int third) {
        mustLeave = false;
        GameCanvas.playerOrder[0] = first;
        GameCanvas.playerOrder[1] = second;
        GameCanvas.playerOrder[2] = third;

        // Place of player 0 in the order; the message is text 182+place, so second place gives
        // 183.
        int zeroIndex = -1;

        for (int i = 0; i < 3; i++) {
            int pid;
            if ((pid = GameCanvas.playerOrder[i]) == 0) {
                zeroIndex = i;
            }

            if (i == 0) {
                GameCanvas.playerActors[pid].setAnimId(18);
            } else if (i == 1) {
                GameCanvas.playerActors[pid].setAnimId(1);
            } else {
                GameCanvas.playerActors[pid].setAnimId(6);
            }
        }

        int msgIndex;
        // Message panel width is the text width plus 14, capped to the screen minus two margins of
        // screenWidth/30; a 240 screen caps it at 224.
        if ((dialogWidth = (dialogWidth = GameLogic.measurePacked(msgIndex = zeroIndex + 182)) + 14) > GameCanvas.screenWidth - 2 * (GameCanvas.screenWidth / 30)) {
            dialogWidth = GameCanvas.screenWidth - 2 * (GameCanvas.screenWidth / 30);
        }

        GameCanvas.layoutLabel(msgIndex, dialogWidth, GameCanvas.screenHeight);

        // Particles restart before the results menu opens, and enterMenu loads sheet 14 for the
        // podium.
        resetParticles();
        enterMenu(25, true);

        GameLogic.stopIfPlaying();
        GameLogic.resetPlayback();
        // Captures the audio flags and reapplies them after a 100 ms wait.
        pauseAudio();
        resumeAudio();
        GameCanvas.tick();
    }

    /**
     * Lays out the achievement list: icon heights, each label's wrapped height, the clip area and
     * scroll range, then starts scrolled to the top.
     */
    static void layoutStats() {
        scrollBar.setLocation(0, 0);
        scrollBar.setAnimId(0);

        int width = GameCanvas.screenWidth - 2 * sideMargin;

        for (int i = 0; i <= 3; i++) {
            iconHeights[i] = GameCanvas.sprites[20].getFrameHeight(i, 0);
        }

        GameLogic.selectFont(0);

        for (int i = 0; i < 29; i++) {
            // A label gets one more line for its progress text when it has a progress line and is
            // not in state 2. Example: 2 lines plus progress at fontHeight 12 give 36.
            labelHeights[i] = (GameLogic.countLines(i, width) + (hasProgressLine[i] && GameCanvas.achievementStates[i] != 2 ? 1 : 0)) * GameLogic.fontHeight;
        }

        int half = titleBoxHeight / 2 + 2;
        // List area starts below the title box's lower half and one padding, and loses two
        // paddings in height for the arrows.
        scrollOriginY = (GameCanvas.screenHeight - panelHeight) / 2 + half + padding;
        scrollHeight = textAreaHeight - half - (2 * padding);

        int total = 0;

        for (int i = 0; i < 29; i++) {
            byte kind = GameCanvas.achievementIcons[i];

            boolean flag = (GameCanvas.achievementStates[i] == 2);
            if (!flag) {
                kind = 3;
            }

            // Row height is the icon frame height (frame 3 when the label is not in state 2), plus
            // the text height, plus textFontHeight. The drawing loop in draw must add the same amounts.
            total += iconHeights[kind] + labelHeights[i] + textFontHeight;
        }

        // Scroll range: Y goes from scrollOriginY down to scrollOriginY minus the part of the list
        // that does not fit. Example: total 900 and scrollHeight 200 give scrollTop = origin -
        // 700.
        scrollTop = scrollOriginY - total + scrollHeight;
        scrollBottom = scrollOriginY;
        scrollBar.setY(scrollBottom);
    }

    // Menu soundtrack bootstrapping
    static void startMenuMusic() {
        GameLogic.stopIfPlaying();
        GameLogic.resetPlayback();
        GameLogic.requestTrack(32768);
        GameLogic.queueMusic(32768, -1);
        GameCanvas.tick();
    }

    /**
     * Counts the banner down to -1, where drawAudioHint stops drawing it.
     */
    static void tickHint() {
        if (audioHintTimer >= 0) {
            audioHintTimer--;
        }
    }

    static void hideHint() {
        audioHintTimer = -1;
    }

    /**
     * The audio key is ignored while the banner is up; otherwise it steps audioMode, applies it
     * and shows the banner for 30 frames.
     */
    static void handleAudioKey() {
        if (GameCanvas.isJustPressed(2048L, 2048L) && !(audioHintTimer >= 0)) {
            hintTicks = 0;
            int prev = audioMode;
            boolean done = false;

            // Only audio modes 0 and 1 are reachable from this key
            while (!done) {
                if (++audioMode > 3) {
                    audioMode = 0;
                }

                done = true;

                if (audioMode == 2) {
                    done = false;
                }
                if (audioMode == 3) {
                    done = false;
                }
            }

            // Music stays on only when both old and new mode include music; in that case nothing
            // is restarted.
            if ((prev == 1 || prev == 3) && (audioMode == 1 || audioMode == 3)) {
                applyAudioMode(false);
            } else {
                applyAudioMode(true);
            }

            audioHintTimer = 30;
        }
    }

    /**
     * Only board (80) and minigame (90) states are recorded; other states keep the previous value.
     */
    static void rememberGameState() {
        if (GameCanvas.gameMode == 80) {
            pausedGameMode = 80;
        } else if (GameCanvas.gameMode == 90) {
            pausedGameMode = 90;
        }
    }

    // Particle respawn
    private static void spawnParticle(int index) {
        // Respawns a particle above the screen: [0] x, [1] x step, [2] y, [3] y step, [4] colour.
        int[] particle = particles[index];
        int span;
        span = GameCanvas.screenWidth >= GameCanvas.screenHeight ? GameCanvas.screenWidth : GameCanvas.screenHeight;
        int margin = GameCanvas.screenWidth / 30;

        // x lies in -margin/2 .. span+margin/2, so particles can enter from just off either side.
        particle[0] = 0 + (GameCanvas.random.nextInt() & 0x7FFFFFFF)
                % (span + margin + 1) - margin / 2;
        // x step is -1 to 2 and y step 1 to 4 pixels per frame, so particles always fall.
        particle[1] = 0 + (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 4 - 1;
        // Starts between a screen height above the top and the top edge, so particles stream in
        // rather than appear at once.
        particle[2] = -(0 + (GameCanvas.random.nextInt() & 0x7FFFFFFF) % (GameCanvas.screenHeight + 1));
        particle[3] = 0 + (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 4 + 1;

        // Random hue turned into a fully saturated colour
        int hue = (0 + (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 1401);
        hue %= 6 * 256;
        int segment = (hue / 256) % 6;
        int offset = hue % 256;
        int high = 255;
        // These reduce to high2 = 255-offset and low = offset. Example: hue 300 gives segment 1,
        // offset 44, so red 211, green 255, blue 0. Hues only reach 1400, so segment 5 sees
        // offsets up to 120.
        int high2 = high * (255 - (offset * 255) / 255) / 255;
        int low = high * (255 - (255 * (255 - offset)) / 255) / 255;

        int red;
        int green;
        int blue;

        switch (segment) {
            case 0:
                red = high;
                green = low;
                blue = 0;
                break;
            case 1:
                red = high2;
                green = high;
                blue = 0;
                break;
            case 2:
                red = 0;
                green = high;
                blue = low;
                break;
            case 3:
                red = 0;
                green = high2;
                blue = high;
                break;
            case 4:
                red = low;
                green = 0;
                blue = high;
                break;
            default:
                red = high;
                green = 0;
                blue = high2;
                break;
        }

        // Packs the colour as 0xRRGGBB for Graphics.setColor.
        particle[4] = (red << 16) | (green << 8) | blue;
    }

    public static void resetParticles() {
        // The 32 particles are allocated once and then reused.
        if (particles == null) {
            particles = new int[32][5];
        }

        int idx = 32;
        while (idx-- > 0) {
            spawnParticle(idx);
        }
    }

    // Particle drawing
    public static void drawParticles(Graphics graphics) {
        // Moves every particle before drawing it, so each draw call advances the animation one
        // step; particles that leave the sides by more than 5 pixels or pass the bottom are
        // respawned.
        if (particles == null) {
            return;
        }

        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        int idx = 32;
        while (idx-- > 0) {
            int[] particle = particles[idx];
            particle[0] += particle[1];
            particle[2] += particle[3];

            if (particle[0] < -5 || particle[0] > GameCanvas.screenWidth + 5 || particle[2] > GameCanvas.screenHeight) {
                spawnParticle(idx);
            }

            graphics.setColor(particle[4]);

            // Two triangles form a spinning diamond
            int px = particle[0];
            int py = particle[2];

            int s1;
            // Each size folds a value mod 11 into a triangle wave 0..5..0. Example: y 14 gives 7,
            // folded to 3.
            if ((s1 = particle[2] / 2 % 11) > 5) {
                s1 = 10 - s1;
            }

            int s2;
            if ((s2 = (particle[2] / 2 + 3) % 11) > 5) {
                s2 = 10 - s2;
            }

            int s3;
            if ((s3 = (particle[2] / 4 + 6) % 11) > 5) {
                s3 = 10 - s3;
            }

            int s4;
            if ((s4 = (particle[2] / 4 + 9) % 11) > 5) {
                s4 = 10 - s4;
            }

            graphics.fillTriangle(px - s1, py - s2, px - s3, py + s4, px + s2, py + s1);
            graphics.fillTriangle(px - s1, py - s2, px + s3, py - s4, px + s2, py + s1);
        }
    }

    /**
     * The results screen draws its own background in drawResults.
     */
    static void drawBackground(Graphics graphics) {
        switch (getMenuKind(currentMenu)) {
            case 7:
                return;
            default:
                if (getLayoutKind(currentMenu) == 1) {
                    drawPanels(graphics);
                } else {
                    drawPanels(graphics);
                }
                break;
        }
    }

    /**
     * Draws the backdrop (flat fill while paused, sky and ground otherwise), the panel and, for
     * titled menus, the title box centred on the panel's top edge.
     */
    private static void drawPanels(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        if (mustLeave) {
            graphics.setColor(5451520);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (introStep < 120) {
                introStep += 15;
            }
        } else {
            GameCanvas.clearScreen(graphics, 27625);
            drawGround(graphics, GameCanvas.screenHeight);
        }

        int w1 = panelWidth;
        int h1 = panelHeight;
        int px = (GameCanvas.screenWidth - w1) / 2;
        int py = (GameCanvas.screenHeight - h1) / 2;

        // Animated container scale
        if (GameCanvas.gameMode == 55) {
            // During state 55 the width scales by |3-waitCounter|*2/5 and stays centred. Example:
            // panel 200 with waitCounter 2 becomes 80 wide, shifted right by 60.
            int scale = (2 - waitCounter + 1) > 0 ? (2 - waitCounter + 1) : -(2 - waitCounter + 1);
            int oldW = w1;
            w1 = (w1 * scale << 1) / 5;
            px += (oldW - w1) / 2;
        }

        drawFrameBox(graphics, px, py, w1, h1);

        // Only titled menus get the title box.
        if (menuTexts[currentMenu][1] != 154 && !(getMenuKind(currentMenu) == 3)) {
            int sw = titleBoxWidth;
            int sh = titleBoxHeight;
            int sx = (GameCanvas.screenWidth - sw) / 2;
            int sy = (GameCanvas.screenHeight - panelHeight - sh) / 2;

            if (GameCanvas.gameMode == 55) {
                int scale = (2 - waitCounter + 1) > 0 ? (2 - waitCounter + 1) : -(2 - waitCounter + 1);
                int oldSw = sw;
                sw = (sw * scale << 1) / 5;
                sx += (oldSw - sw) / 2;
            }

            drawFrameBox(graphics, sx, sy, sw, sh);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }

    /**
     * Draws a framed box from sheet 11: frame 0 tiled as fill, frames 7 and 3 as left and right
     * edges per row, 1 and 5 as top and bottom edges per column, and 8, 6, 2, 4 as corners. The
     * clip is reset around each part and is left at the box rectangle.
     */
    private static void drawFrameBox(Graphics graphics, int x1, int y1, int w1, int h1) {
        int edgeW = GameCanvas.sprites[11].getFrameHeight(1, 0);
        int edgeH = GameCanvas.sprites[11].getFrameHeight(7, 0);
        int tileW = GameCanvas.sprites[11].getFrameWidth(0, 0);
        int tileH = GameCanvas.sprites[11].getFrameHeight(0, 0);
        int inset = edgeH / 3 - 1;
        int half = edgeW / 2;

        // One extra column and row cover the remainder; the clip cuts off the overflow.
        int cols = w1 / tileW + 1;
        int rows = h1 / tileH + 1;

        for (int c = 0; c < cols; c++) {
            graphics.setClip(x1 + inset, y1 + half, w1 - (inset << 1), h1 - (half << 1));

            // Fill and side edges
            for (int r = 0; r < rows; r++) {
                GameCanvas.sprites[11].drawElement(graphics, 0, 0, x1 + c * tileW, y1 + r * tileH, 0);

                if (c == 0) {
                    graphics.setClip(x1, y1 + half, w1, h1 - (half << 1));
                    GameCanvas.sprites[11].drawElement(graphics, 7, 0, x1, y1 + r * tileH, 0);
                    graphics.setClip(x1 + inset, y1 + half, w1 - (inset << 1), h1 - (half << 1));
                }

                if (c == cols - 1) {
                    graphics.setClip(x1, y1 + half, w1, h1 - (half << 1));
                    GameCanvas.sprites[11].drawElement(graphics, 3, 0, x1 + w1, y1 + r * tileH, 0);
                    graphics.setClip(x1 + inset, y1 + half, w1 - (inset << 1), h1 - (half << 1));
                }
            }

            // Horizontal edges
            graphics.setClip(x1 + inset, y1, w1 - (inset << 1), h1);
            GameCanvas.sprites[11].drawElement(graphics, 1, 0, x1 + c * tileW, y1, 0);
            GameCanvas.sprites[11].drawElement(graphics, 5, 0, x1 + c * tileW, y1 + h1, 0);

            // Corners
            graphics.setClip(x1, y1, w1, h1);

            if (c == 0) {
                GameCanvas.sprites[11].drawElement(graphics, 8, 0, x1, y1, 0);
                GameCanvas.sprites[11].drawElement(graphics, 6, 0, x1, y1 + h1, 0);
            }

            if (c == cols - 1) {
                GameCanvas.sprites[11].drawElement(graphics, 2, 0, x1 + w1, y1, 0);
                GameCanvas.sprites[11].drawElement(graphics, 4, 0, x1 + w1, y1 + h1, 0);
            }
        }
    }

    // Tiles the ground strip outwards from the screen centre
    private static void drawGround(Graphics graphics, int y1) {
        // Draws the centre tile, then pairs at +-offset until the count of drawn tiles reaches the
        // screen width. Example: width 240 and tile 32 draw the centre, then four pairs out to
        // +-128.
        int tile = GameCanvas.sprites[12].getFrameWidth(0, 0);
        int offset = 0;
        int drawn = 0;

        while (drawn < GameCanvas.screenWidth) {
            GameCanvas.sprites[12].drawElement(graphics, 0, 0, GameCanvas.screenWidth / 2 - offset, y1, 0);
            drawn += tile;

            if (offset != 0) {
                GameCanvas.sprites[12].drawElement(graphics, 0, 0, GameCanvas.screenWidth / 2 + offset, y1, 0);
                drawn += tile;
            }

            offset += tile;
        }
    }

    /**
     * Draws the wrapped rows centred vertically in the given area.
     */
    public static void drawRows(Graphics graphics, int x1, int y1, int w1, int h1) {
        drawRows(graphics, x1, y1, w1, h1, true);
    }

    public static void drawRows(Graphics graphics, int x1, int y1, int w1, int h1, boolean center) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameLogic.selectFont(0);

        // A scrolling text loses a padding at the top and bottom for the arrows, matching
        // layoutRows.
        if (totalRows > visibleRows) {
            y1 += padding;
            h1 -= 2 * padding;
        }

        int listH = visibleRowCount * GameLogic.fontHeight;

        if (center) {
            y1 += (h1 - listH) / 2;
        }

        int cy = y1;

        for (int r = scrollOffset; r < scrollOffset + visibleRowCount && r < totalRows; r++) {
            // Lines with a negative line index or text id -100 leave a blank line.
            if (rowTable[r][1] >= 0 && rowTable[r][0] != -100) {
                GameLogic.drawBlock(graphics, rowTable[r][0], x1, cy, w1, GameLogic.fontHeight, rowTable[r][1], renderMode);
            }
            cy += GameLogic.fontHeight;
        }

        if (totalRows > visibleRows) {
            upArrowY = y1;

            // Up arrow only when scrolled down, down arrow only while lines remain below.
            if (scrollOffset > 0) {
                upArrow.setLocation(GameCanvas.screenWidth / 2, upArrowY);
                upArrow.draw(graphics);
                upArrow.update();
            }

            downArrowY = y1 + listH;

            if (scrollOffset < totalRows - visibleRows) {
                downArrow.setLocation(GameCanvas.screenWidth / 2, downArrowY);
                downArrow.draw(graphics);
                downArrow.update();
            }
        }
    }

    /**
     * Text pages draw below the title box's lower half with the side margins, the same area their
     * layout used.
     */
    private static void drawInfoText(Graphics graphics) {
        int half = titleBoxHeight / 2 + menuFontHeight / 4;
        int top = textAreaTop + half;
        int bottom = textAreaHeight - half;

        drawRows(graphics, sideMargin, top, GameCanvas.screenWidth - 2 * sideMargin, bottom);
    }

    /**
     * Renders one menu frame: background, title, the body for the menu kind, list scroll arrows,
     * then both soft keys, in that order so later parts draw on top.
     */
    static void draw(Graphics graphics) {
        drawBackground(graphics);

        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        int titleTop = titleY;
        if (getMenuKind(currentMenu) == 3) {
            titleTop = computeListTop() + (getListHeight() - totalRows * menuFontHeight) / 2;
        } else if (getLayoutKind(currentMenu) == 1) {
            // Under layout 1 the title is centred on the panel's top edge.
            titleTop = (GameCanvas.screenHeight - panelHeight - menuFontHeight) / 2;
        }

        int titleIdx;
        if ((titleIdx = menuTexts[currentMenu][1]) != 154) {
            GameLogic.selectFont(0);
            GameLogic.drawBlock(graphics, titleIdx, labelX, titleTop, textAreaWidth, GameCanvas.screenHeight, 0, 17);
        }

        switch (getMenuKind(currentMenu)) {
            case 0:
                drawMenuRows(graphics);
                if (!mustLeave) {
                    drawParticles(graphics);
                }
                break;
            case 1:
                drawInfoText(graphics);
                break;
            case 2: {
                GameLogic.selectFont(0);
                // The slider shows text 158+sliderValue at the top of the text area with the level
                // description below and arrows either side.
                GameLogic.drawBlock(graphics, 158 + sliderValue, sideMargin, textAreaTop, GameCanvas.screenWidth - 2 * sideMargin, GameCanvas.screenHeight, 0, 17);
                drawInfoText(graphics);

                int leftX;
                int rightX;
                int sliderY = textAreaTop + menuFontHeight / 2;

                switch (getMenuKind(currentMenu)) {
                    case 2: {
                        GameLogic.selectFont(0);
                        int textW = GameLogic.measurePacked(158 + sliderValue);
                        int mid = (GameCanvas.screenWidth - textW) / 2;
                        // Arrows sit just outside the level text: left 2 pixels before it, right 3
                        // pixels after it.
                        leftX = mid - 1 - 1;
                        rightX = leftX + textW + 2 + 3;
                        break;
                    }
                    default:
                        int arrowW = GameCanvas.sprites[11].getFrameWidth(26, 0) - 1;
                        int mid = (GameCanvas.screenWidth - (labelWidth + menuFontHeight / 2 + 2)) / 2;
                        rightX = mid + (labelWidth + menuFontHeight / 2 + 2);
                        leftX = mid - arrowW;
                        menuPointer.setY(sideArrowHeight);
                        break;
                }

                leftArrow.setLocation(leftX, sliderY);
                leftArrow.draw(graphics);
                leftArrow.update();

                rightArrow.setLocation(rightX, sliderY);
                rightArrow.draw(graphics);
                rightArrow.update();

                break;
            }
            case 3:
                if (!mustLeave) {
                    drawParticles(graphics);
                }
                break;
            case 4: {
                // Kind-4 menus draw their header text at the list top, then the rows below it.
                int kind = menuTexts[currentMenu][2] & 0x7FF;
                int itemX = (GameCanvas.screenWidth - textBlockWidth) / 2;
                int blockY = computeListTop();

                if (getLayoutKind(currentMenu) == 0) {
                    blockY -= menuFontHeight / 2;
                }

                GameLogic.selectFont(0);
                GameLogic.drawBlock(graphics, kind, itemX, blockY, textBlockWidth, textBlockHeight, 0, 17);
                drawMenuRows(graphics);

                if (!mustLeave) {
                    drawParticles(graphics);
                }
                break;
            }
            case 5:
                drawSlots(graphics);
                drawParticles(graphics);
                break;
            case 6: {
                // Draws only the achievements that cross the clip area: rows above it are skipped
                // by adding their heights, using the same row height rule as layoutStats.
                int yCur = scrollBar.getY();
                int entryY = yCur;
                int idx = 0;

                byte kind0 = GameCanvas.achievementIcons[0];
                if (!(GameCanvas.achievementStates[0] == 2)) {
                    kind0 = 3;
                }

                int rowH = iconHeights[kind0] + labelHeights[0] + textFontHeight;
                int topY = scrollOriginY;
                int skipLimit = topY - rowH;
                int botY = topY + scrollHeight;

                // Skip the rows above the visible area
                while (entryY < skipLimit) {
                    idx++;
                    entryY += rowH;

                    byte kind1 = GameCanvas.achievementIcons[idx];
                    if (!(GameCanvas.achievementStates[idx] == 2)) {
                        kind1 = 3;
                    }

                    rowH = iconHeights[kind1] + labelHeights[idx] + textFontHeight;
                }

                GameLogic.selectFont(0);
                graphics.setClip(0, topY, GameCanvas.screenWidth, scrollHeight);

                while (entryY < botY) {
                    byte kind2 = GameCanvas.achievementIcons[idx];
                    // Earned achievements animate with the scroll bar's sequence; others show
                    // frame 0 of icon 3.
                    int glyph = scrollBar.sequenceIndex;
                    boolean flag = (GameCanvas.achievementStates[idx] == 2);

                    if (!flag) {
                        kind2 = 3;
                        glyph = 0;
                    }

                    GameCanvas.sprites[20].drawElement(graphics, kind2, glyph, sideMargin + (GameCanvas.screenWidth - 2 * sideMargin) / 2, entryY + iconHeights[kind2], 0);

                    int textW = GameCanvas.screenWidth - 2 * sideMargin;
                    int textY = entryY + iconHeights[kind2];
                    String label = GameLogic.decodeString(idx);

                    if (!(kind2 == -1) && hasProgressLine[idx] && !flag) {
                        label = label + "\n" + GameLogic.decodeString(205) + " " + GameCanvas.getAchievementProgress(idx);
                    }

                    GameLogic.drawBlockLines(graphics, GameLogic.encodeString(label), sideMargin, textY, textW, labelHeights[idx], 17);
                    // The next achievement starts after the icon, the label and a textFontHeight
                    // gap.
                    entryY = textY + (labelHeights[idx] + textFontHeight);
                    idx++;
                }

                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                upArrowY = scrollOriginY - 1;

                // Up arrow once scrolled below the first achievement, down arrow while the list's
                // end is not yet shown.
                if (yCur < scrollBottom) {
                    upArrow.setLocation(GameCanvas.screenWidth / 2, upArrowY);
                    upArrow.draw(graphics);
                    upArrow.update();
                }

                downArrowY = scrollOriginY + scrollHeight + 1;
                if (yCur > scrollTop) {
                    downArrow.setLocation(GameCanvas.screenWidth / 2, downArrowY);
                    downArrow.draw(graphics);
                    downArrow.update();
                }

                drawParticles(graphics);
                break;
            }
            case 7:
                drawResults(graphics);
                break;
        }

        switch (getMenuKind(currentMenu)) {
            case 1:
                break;
            default:
                // List menus that scroll get arrows above and below the row block, using the same
                // block height as drawMenuRows.
                if (pageSize < visibleCount) {
                    int cx = GameCanvas.screenWidth / 2;
                    int listTop = computeListTop();
                    int arrowW = GameCanvas.sprites[11].getFrameWidth(26, 0);
                    int gap = arrowW - 1;
                    int barH = shownCount * (menuFontHeight + 4) - 4;
                    int barTop = listTop + (getListHeight() - barH) / 2;

                    upArrowY = barTop - arrowW;
                    upArrow.setLocation(cx, upArrowY);
                    upArrow.draw(graphics);
                    upArrow.update();

                    downArrowY = barTop + barH + arrowW + gap;
                    downArrow.setLocation(cx, downArrowY);
                    downArrow.draw(graphics);
                    downArrow.update();
                }
                break;
        }

        int sideA = -1;
        // Maps each soft-key label's text id to its icon frame on sheet 13; blank (154) and
        // unknown ids draw nothing. The right slot also maps 210.
        switch (menuTexts[currentMenu][menuTexts[currentMenu][0] - 1]) {
            case 123:
            case 131:
            case 153:
            case 212:
                sideA = 3;
                break;
            case 124:
            case 133:
                sideA = 5;
                break;
            case 128:
                sideA = 4;
                break;
            case 154:
                sideA = -1;
                break;
        }

        drawSoftKey(graphics, 0, sideA);

        int sideB = -1;
        switch (menuTexts[currentMenu][menuTexts[currentMenu][0]]) {
            case 123:
            case 131:
            case 153:
            case 212:
                sideB = 3;
                break;
            case 124:
            case 133:
                sideB = 5;
                break;
            case 128:
            case 210:
                sideB = 4;
                break;
            case 154:
                sideB = -1;
                break;
        }

        drawSoftKey(graphics, 2, sideB);
    }

    /**
     * position 0, 1, 2 is left, centre, right at the screen bottom; icon -1 draws nothing. The
     * side icons sit half a tile in from the screen edge.
     */
    public static void drawSoftKey(Graphics graphics, int position, int icon) {
        int offset = 0;
        int screenH = GameCanvas.screenHeight;
        int tileW = GameCanvas.sprites[13].getFrameWidth(0, 0);

        if (position == 0) {
            offset = tileW / 2;
        } else if (position == 2) {
            offset = -tileW / 2;
        }

        // Parsed as (position*screenWidth)>>1, which gives the left edge, the centre or the right
        // edge. Example: a 240 screen gives 0, 120, 240.
        int x1 = position * GameCanvas.screenWidth >> 1;

        if (icon != -1) {
            GameCanvas.sprites[13].drawElement(graphics, position, 0, x1, screenH, 0);

            // The centre key uses an animated actor instead of a still frame.
            if (position == 1) {
                centreKeySprite.setAnimId(icon);
                centreKeySprite.setLocation(x1, screenH);
                centreKeySprite.draw(graphics);
                centreKeySprite.update();
                return;
            }

            GameCanvas.sprites[13].drawElement(graphics, icon, 0, x1 + offset, screenH, 0);
        }
    }

    /**
     * Draws the page of visible rows with the cursor row last, on top of its highlight box.
     */
    private static void drawMenuRows(Graphics graphics) {
        GameLogic.selectFont(0);

        // [0] of 3 or less means no item rows, as in menu 25.
        if (menuTexts[currentMenu][0] <= 3) {
            return;
        }

        if (renderMode == 4) {
            renderX = labelX;
        } else if (renderMode == 1) {
            renderX = GameCanvas.screenWidth >> 1;
        }

        // Same row pitch as pageSize uses: n rows take n*(menuFontHeight+4)-4 pixels, centred inside the
        // available height.
        int listHeight = (shownCount * (menuFontHeight + 4)) - 4;

        int listTop = computeListTop();
        int availH = getListHeight();

        // Kind-4 rows move below the header block and lose its height from the space they are
        // centred in.
        if (getMenuKind(currentMenu) == 4) {
            availH += menuFontHeight / 2;
            listTop += textBlockHeight;
            availH -= textBlockHeight;

            if (getLayoutKind(currentMenu) == 0) {
                listTop -= menuFontHeight;
                availH += menuFontHeight;
            }
        }

        int yStart = listTop + ((availH - listHeight) / 2);

        scrollIndex = 2;

        // Pick the first shown row so the cursor stays near the middle of the page
        if (visibleCount > pageSize) {
            int half = pageSize >> 1;
            int[] ring = new int[pageSize];
            int above = 0;
            int below = 0;

            for (int row = firstVisible; row <= menuTexts[currentMenu][0] - 2; row++) {
                if ((menuTexts[currentMenu][row] & (1 << 12)) == 0) {
                    if (row <= cursor) {
                        above++;

                        for (int j = pageSize - 1; j > 0; j--) {
                            ring[j] = ring[j - 1];
                        }

                        ring[0] = row;
                    } else {
                        below++;
                    }
                }
            }

            if (below >= pageSize - half - 1) {
                if (above > half) {
                    scrollIndex = ring[half];
                } else {
                    scrollIndex = ring[above - 1];
                }
            } else {
                scrollIndex = ring[(pageSize) - below - 1];
            }
        } else {
            scrollIndex = firstVisible;
        }

        byte shown = 0;
        int cursorY = 0;

        // The cursor row is only located here and drawn after the highlight.
        for (int row = scrollIndex; row <= menuTexts[currentMenu][0] - 2 && shown < pageSize; row++) {
            if ((menuTexts[currentMenu][row] & (1 << 12)) == 0) {
                shown++;

                if (row == cursor) {
                    cursorY = yStart;
                } else {
                    drawRow(graphics, row, renderX, yStart, renderMode);
                }

                yStart += menuFontHeight + 4;
            }
        }

        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // Highlight box behind the selected row
        int boxW = labelWidth + menuFontHeight / 2 + 2;

        int capW = GameCanvas.sprites[11].getFrameWidth(14, 0);
        int capH = GameCanvas.sprites[11].getFrameHeight(14, 0);
        int arrowSize = GameCanvas.sprites[11].getFrameWidth(26, 0);
        int borderW = arrowSize - 1;
        int boxH = menuFontHeight + (arrowSize) * 2;

        int boxX = GameCanvas.screenWidth / 2 - (boxW) / 2;
        boxX -= borderW + 1;

        int boxY = cursorY + ((menuFontHeight - (boxH)) / 2 + borderW);

        int innerW = boxW - (capW) * 2;
        int innerH = boxH - (capH) * 2;

        boolean hasToggle = (menuTexts[currentMenu][cursor] & (1 << 11)) != 0;
        if (hasToggle) {
            int extra = GameCanvas.sprites[11].getFrameWidth(27, 0);
            innerW += extra + 2;
            boxW += extra + 2;
            boxX -= extra / 2;
        }

        // Shadow
        GameCanvas.sprites[11].drawElement(graphics, 18, 0, boxX, boxY, 0);
        GameCanvas.sprites[11].drawElement(graphics, 19, 0, boxX + boxW, boxY, 0);
        GameCanvas.sprites[11].drawElement(graphics, 21, 0, boxX, boxY + boxH, 0);
        GameCanvas.sprites[11].drawElement(graphics, 20, 0, boxX + boxW, boxY + boxH, 0);

        graphics.setColor(8473354);
        graphics.fillRect(boxX + capW, boxY, innerW, arrowSize);
        graphics.fillRect(boxX + capW, boxY + boxH - arrowSize, innerW, arrowSize);
        graphics.fillRect(boxX, boxY + capH, arrowSize, innerH);
        graphics.fillRect(boxX + boxW - arrowSize, boxY + capH, arrowSize, innerH);

        // Outline
        int ix = boxX + borderW;
        int iy = boxY - borderW;

        GameCanvas.sprites[11].drawElement(graphics, 14, 0, ix, iy, 0);
        GameCanvas.sprites[11].drawElement(graphics, 15, 0, ix + boxW, iy, 0);
        GameCanvas.sprites[11].drawElement(graphics, 17, 0, ix, iy + boxH, 0);
        GameCanvas.sprites[11].drawElement(graphics, 16, 0, ix + boxW, iy + boxH, 0);

        graphics.setColor(7348224);
        graphics.fillRect(ix + capW, iy, innerW, arrowSize);
        graphics.fillRect(ix + capW, iy + boxH - arrowSize, innerW, arrowSize);
        graphics.fillRect(ix, iy + capH, arrowSize, innerH);
        graphics.fillRect(ix + boxW - arrowSize, iy + capH, arrowSize, innerH);

        int ix2 = ix + capW;
        int iy2 = iy + capH;

        GameCanvas.sprites[11].drawElement(graphics, 22, 0, ix2, iy2, 0);
        GameCanvas.sprites[11].drawElement(graphics, 23, 0, ix + boxW - capW, iy2, 0);
        GameCanvas.sprites[11].drawElement(graphics, 25, 0, ix + capW, iy + boxH - capH, 0);
        GameCanvas.sprites[11].drawElement(graphics, 24, 0, ix + boxW - capW, iy + boxH - capH, 0);

        graphics.setColor(16631372);
        graphics.fillRect(ix + capW, iy + arrowSize, boxW - (capW) * 2, boxH - (arrowSize) * 2);
        graphics.fillRect(ix + arrowSize, iy + capH, boxW - (arrowSize) * 2, innerH);

        // The selected row is drawn over the highlight.
        drawRow(graphics, cursor, renderX, cursorY, renderMode);

        // The pointer sits just left of the highlight box, centred on the row.
        menuPointer.setLocation((GameCanvas.screenWidth - boxW) / 2 - 1, cursorY + menuFontHeight / 2);
        menuPointer.draw(graphics);
    }

    /**
     * Draws one menu row: the audio row adds the current mode, language rows show language names,
     * and marked rows shift left by half the marker width and show frame 27 after the text.
     */
    private static void drawRow(Graphics graphics, int index, int x1, int y1, int mode) {
        int value;
        int kind = (value = menuTexts[currentMenu][index]) & 0x7FF;
        boolean toggle = (value & (1 << 11)) != 0;
        int arrowW = GameCanvas.sprites[11].getFrameWidth(27, 0);

        if (toggle) {
            x1 -= arrowW / 2;
        }

        if (kind == 134) {
            GameLogic.drawText(graphics, GameLogic.decodeString(kind) + ": " + GameLogic.decodeString(audioModeText), x1, y1, mode);
        } else if (currentMenu == 0 && kind == 154) {
            GameLogic.drawEncoded(graphics, GameLogic.languageNames[GameLogic.getLanguageId(index - 2)], x1, y1, mode);
        } else {
            GameLogic.drawPackedString(graphics, kind, x1, y1, mode);
        }

        if (toggle) {
            int ax = x1 + (GameLogic.measurePacked(kind) + arrowW) / 2 + 2;
            int ay = y1 + menuFontHeight / 2;
            GameCanvas.sprites[11].drawElement(graphics, 27, 0, ax, ay, 0);
        }
    }

    private static void drawSlots(Graphics graphics) {
        for (int i = 0; i < 4; i++) {
            // Same column centres as layoutSlots uses for the pointer.
            int sx = (GameCanvas.screenWidth - textAreaWidth) / 2
                    + (((i << 1) + 1) * textAreaWidth / 4 / 2);
            // Each slot uses its own palette on the shared sheet 10, set right before drawing.
            GameCanvas.sprites[10].variant = slotBars[i].palette;
            GameCanvas.sprites[10].drawElement(graphics, slotBars[i].animId, 0, sx, barY + maxSlotHeight, 0);
        }

        int bw = barLength;
        int bh = barLength;
        int by = slotBars[0].getY() - maxSlotHeight / 2 - bh / 2;

        graphics.setColor(5913619);

        // Two pick boxes of side barLength sit either side of the screen centre; picked slots are
        // drawn moved into them, slotA left and slotB right.
        graphics.fillRect(GameCanvas.screenWidth / 2 - (bw * 3) / 2, by, bw, bh);
        graphics.fillRect(GameCanvas.screenWidth / 2 + bw / 2, by, bw, bh);

        if (slotA != -1) {
            slotBars[slotA].setX(GameCanvas.screenWidth / 2 - bw);
            slotBars[slotA].draw(graphics);
        }

        if (slotB != -1) {
            slotBars[slotB].setX(GameCanvas.screenWidth / 2 + bw);
            slotBars[slotB].draw(graphics);
        }

        menuPointer.draw(graphics);
    }

    /**
     * Results scene: sky colour, lower half ground colour, ground tiles at three fifths of the
     * height, podium frame at the centre, and the three players standing on the frame's parts 0 to
     * 2 in finishing order.
     */
    private static void drawResults(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.clearScreen(graphics, 27625);
        graphics.setColor(7648785);
        graphics.fillRect(0, GameCanvas.screenHeight / 2, GameCanvas.screenWidth, GameCanvas.screenHeight / 2);

        drawGround(graphics, GameCanvas.screenHeight * 3 / 5);
        GameCanvas.sprites[14].drawElement(graphics, 0, 0, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0);

        int frame = GameCanvas.sprites[14].findFrame(0, 0);

        for (int i = 0; i < 3; i++) {
            int bx = GameCanvas.sprites[14].getOriginX(frame);
            int by = GameCanvas.sprites[14].getOriginY(frame);
            // Part offsets are taken relative to the frame origin, so players follow the podium's
            // drawn position.
            int ox = -bx + GameCanvas.sprites[14].getPartX(frame, i);
            int oy = -by + GameCanvas.sprites[14].getPartY(frame, i);
            int pid = GameCanvas.playerOrder[i];

            GameCanvas.playerActors[pid].setLocation(GameCanvas.screenWidth / 2 + ox, GameCanvas.screenHeight / 2 + oy);
            GameCanvas.playerActors[pid].draw(graphics);

            if (i == 0) {
                // Only the winner's loop pass draws the message panel, from three quarters of the
                // winner's height offset down to the screen bottom.
                int boxY = GameCanvas.screenHeight / 2 - oy * 3 / 4;
                GameCanvas.drawMenuPanel(graphics, (GameCanvas.screenWidth - dialogWidth) / 2,
                        boxY, dialogWidth, GameCanvas.screenHeight - boxY, 2);
            }
        }

        drawParticles(graphics);
        drawSoftKey(graphics, 0, 3);
    }

    // Banner sliding in from the top with the current audio setting
    static void drawAudioHint(Graphics graphics) {
        if (audioHintTimer < 0) {
            return;
        }

        GameLogic.selectFont(0);

        int boxW = panelWidth;
        int boxH = GameLogic.fontHeight * 3 / 2;
        int boxX = (GameCanvas.screenWidth - boxW) / 2;
        int shift = 0;

        // audioHintTimer counts down from 30. The banner slides in over the first 7 frames and out over
        // the last 7. Example: boxH 18 at audioHintTimer 28 gives shift -18*5/7 = -12.
        if (30 - audioHintTimer < 7) {
            shift = 0 - boxH * (7 - (30 - audioHintTimer)) / 7;
        } else if (audioHintTimer < 7) {
            shift = 0 - ((boxH * (7 - audioHintTimer)) / 7);
        }

        // Text is centred inside the banner and slides with it.
        int textY = shift + (boxH - GameLogic.fontHeight) / 2;

        drawFrameBox(graphics, boxX, shift, boxW, boxH);
        GameLogic.drawText(graphics, GameLogic.decodeString(134) + ": " + GameLogic.decodeString(audioModeText),
                GameCanvas.screenWidth / 2, textY, 17);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    // Persistent progress record
    private static void writeProgress(DataOutputStream stream) throws IOException {
        // 25 bytes in this order: long, byte, five bytes, byte, int, six bytes; readProgress must
        // read the same order.
        stream.writeLong(GameCanvas.minigamesSeen);
        stream.writeByte(GameCanvas.deathCount);

        for (int i = 0; i < 5; i++) {
            // Only every third hintTable entry is stored: indices 2, 5, 8, 11 and 14.
            stream.writeByte(GameCanvas.hintTable[i * 3 + 2]);
        }

        stream.writeByte(GameCanvas.hintShown);
        stream.writeInt(GameCanvas.unlockedItems);
        stream.writeByte(GameCanvas.modeAStage);
        stream.writeByte(GameCanvas.modeBBoard);
        stream.writeByte(GameCanvas.modeASaved);
        stream.writeByte(GameCanvas.modeBSaved);
        stream.writeByte(GameCanvas.firstRun);
        stream.writeByte(unlockedBoards);
    }

    /**
     * 65 bytes: 18 shorts, then 29 state bytes; readStats reads them back in the same order.
     */
    private static void writeStats(DataOutputStream stream) throws IOException {
        for (int i = 0; i < 18; i++) {
            // writeShort and writeByte keep only the low bits. readShort and readByte sign-extend,
            // which is why languageIndex -1 survives as byte 0xFF.
            stream.writeShort(GameCanvas.achievementStats[i]);
        }

        for (int i = 0; i < 29; i++) {
            stream.writeByte(GameCanvas.achievementStates[i]);
        }
    }

    private static void readStats(DataInputStream stream) throws IOException {
        for (int i = 0; i < 18; i++) {
            GameCanvas.achievementStats[i] = stream.readShort();
        }

        for (int i = 0; i < 29; i++) {
            GameCanvas.achievementStates[i] = stream.readByte();
        }
    }

    private static void readProgress(DataInputStream stream) throws IOException {
        GameCanvas.minigamesSeen = stream.readLong();
        GameCanvas.deathCount = stream.readByte();

        for (int i = 0; i < 5; i++) {
            GameCanvas.hintTable[i * 3 + 2] = stream.readByte();
        }

        GameCanvas.hintShown = stream.readByte();
        GameCanvas.unlockedItems = stream.readInt();
        GameCanvas.modeAStage = stream.readByte();
        GameCanvas.modeBBoard = stream.readByte();
        GameCanvas.modeASaved = stream.readByte();
        GameCanvas.modeBSaved = stream.readByte();
        GameCanvas.firstRun = stream.readByte();
        unlockedBoards = stream.readByte();
    }

    /**
     * Writes one record: 0 settings, 1 progress, 2 stats, 3 game state (to 3 or 4 by mode). Other
     * slot numbers write an empty buffer. Any failure is swallowed and nothing is reported.
     */
    public static void save(int slot) {
        DataOutputStream stream = null;

        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            stream = new DataOutputStream(buffer);

            if (slot == 0) {
                // Record 0 layout is 6 bytes: audio mode, a zero byte, languageIndex, lastPlayMode,
                // defaultLevel, speedLevel. load(0) and load(4) read it in this order.
                stream.writeByte(audioMode);
                stream.writeByte(0);
                stream.writeByte(languageIndex);
                stream.writeByte(lastPlayMode);
                stream.writeByte(defaultLevel);
                stream.writeByte(speedLevel);
            }

            if (slot == 1) {
                writeProgress(stream);
            }

            if (slot == 2) {
                writeStats(stream);
            }

            // Game state goes to record 3 when fadeIn is set and to record 4 otherwise.
            if (slot == 3) {
                GameCanvas.saveState(stream);
                if (!GameCanvas.modeA) {
                    slot++;
                }
            }

            // The buffer goes to the record whose number slot now holds, after any change to 4.
            GameLogic.writeRecord(slot, buffer);
        } catch (Throwable ignored) {
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Throwable ignored) {
            }
        }

        GameCanvas.tick();
    }

    /**
     * Reads one record back into the fields save wrote from; a failure mid-read keeps the values
     * read so far.
     */
    public static void load(int slot) {
        DataInputStream stream = null;

        // Slot 3 reads record 3 or 4 in the same way save chooses between them. Slot 4 is not a
        // record of its own: it reads record 0 and takes only languageIndex.
        int record = slot;
        switch (slot) {
            case 3:
                record = slot;
                if (!GameCanvas.modeA) {
                    record++;
                }
                break;
            case 4:
                record = 0;
                break;
        }

        ByteArrayInputStream input = GameLogic.readRecord(record);

        try {
            if (input != null && input.available() != 0) {
                stream = new DataInputStream(input);

                // Skips the first two bytes of record 0 to reach languageIndex.
                if (slot == 4) {
                    stream.readByte();
                    stream.readByte();
                    languageIndex = stream.readByte();
                }

                if (slot == 0) {
                    setAudioMode(stream.readByte());
                    stream.readByte();
                    languageIndex = stream.readByte();
                    lastPlayMode = stream.readByte();
                    defaultLevel = stream.readByte();
                    speedLevel = stream.readByte();
                }

                if (slot == 1) {
                    readProgress(stream);
                }

                if (slot == 2) {
                    readStats(stream);
                }

                if (slot == 3) {
                    GameCanvas.loadState(stream);
                }
            } else {
                // A missing or empty record leaves records 1 and 2 untouched. Slots 0 and 4 fall
                // back to the same languageIndex default as init, and slot 0 also resets all progress.
                if (slot == 4) {
                    if (GameCanvas.gameOver) {
                        languageIndex = -1;
                    } else {
                        languageIndex = 0;
                    }
                }

                if (slot == 0) {
                    setAudioMode(0);
                    if (GameCanvas.gameOver) {
                        languageIndex = -1;
                    } else {
                        languageIndex = 0;
                    }
                    resetAll();
                }

                if (slot == 3) {
                    GameCanvas.resetUnits();
                }
            }
        } catch (Exception ignored) {
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Throwable ignored) {
            }
        }

        GameCanvas.tick();
    }

    private static void resetModeA() {
        GameCanvas.modeAStage = 0;
        GameCanvas.modeASaved = 0;
        GameCanvas.firstRun = 0;
        GameCanvas.playerCharacters[0] = 0;
        GameCanvas.playerCharacters[1] = 1;
        GameCanvas.playerCharacters[2] = 2;
    }

    private static void resetModeB() {
        GameCanvas.modeBBoard = 0;
        GameCanvas.modeBSaved = 0;
    }

    /**
     * Clears all progress and choices; unlockedBoards 1 leaves only the first board open.
     */
    private static void resetAll() {
        GameCanvas.hintShown = 0;
        GameCanvas.deathCount = 0;

        for (int i = 0; i < 5; i++) {
            GameCanvas.hintTable[i * 3 + 2] = 0;
        }

        unlockedBoards = 1;
        GameCanvas.minigamesSeen = 0L;
        GameCanvas.unlockedItems = 0;
        GameCanvas.resetAchievements();
        speedLevel = 0;
        lastPlayMode = 0;
        defaultLevel = 0;
        resetModeA();
        resetModeB();
    }

    public static void initLogo() {
        GameCanvas.loadSprite(0, true);
        GameCanvas.loadSpriteImages(0, 2, true);
        (logoSprite = new UnitActor(0, 0)).flags = 0;
        // Logo is centred; drawLogo recentres it each frame.
        logoSprite.setAnimId(0);
        logoSprite.setLocation(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1);
    }

    public static void updateLogo(long elapsed) {
        boolean fire = false;

        // The first call only starts the timer at 1, so a long first frame does not skip the logo;
        // later calls add elapsed milliseconds.
        if (splashTimer == 0) {
            splashTimer = 1;
        } else {
            splashTimer += elapsed;
        }

        // After more than 3000 ms the logo sheet is freed and state 30 follows.
        if (splashTimer > 3000) {
            splashTimer = 0;
            fire = true;
        }

        if (fire) {
            logoSprite = null;
            GameCanvas.sprites[0] = null;
            System.gc();
            GameCanvas.requestState(30);
        }
    }

    public static void drawLogo(Graphics graphics) {
        if (logoSprite != null) {
            SpriteSheet sheet;
            // Backdrop colour is entry 1 of palette 0 of the logo sheet, masked to its 24 RGB
            // bits.
            graphics.setColor((sheet = GameCanvas.sprites[0].sheet).palettes[0][1] & 16777215);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            logoSprite.setLocation(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1);
            logoSprite.draw(graphics);
        }
    }

    public static void initSplash() {
        // init and close bracket readEntry; the splash is entry 1 and the title image entry 0 of
        // the same pack.
        DataReader.init("i", GameLogic.imagePackOffsets);
        byte[] bs;
        splashImage = Image.createImage(bs = DataReader.readEntry(1), 0, bs.length);
        DataReader.close();
        splashTimer = 0;
    }

    /**
     * Accumulates milliseconds; after more than 3000 it frees the image and requests state 40.
     */
    public static void updateSplash(long elapsed) {
        boolean fire = false;
        splashTimer += elapsed;

        if (splashTimer > 3000) {
            splashTimer = 0;
            fire = true;
        }

        if (fire) {
            splashImage = null;
            System.gc();
            GameCanvas.requestState(40);
        }
    }

    static void drawSplash(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.drawImage(splashImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 3);
    }

    public static void initTitle() {
        DataReader.init("i", GameLogic.imagePackOffsets);
        byte[] bs;
        titleImage = Image.createImage(bs = DataReader.readEntry(0), 0, bs.length);
        DataReader.close();
        titleTimer = 0;
    }

    // Title screen: blinks the prompt and leaves on key press
    public static void updateTitle() {
        // The counter runs from 20 down to -19 and wraps; the prompt shows while it is above 0,
        // giving 20 frames on and 20 off.
        titleTimer--;

        if (titleTimer <= -20) {
            titleTimer = 20;
        }

        // A key press drops the title image, lays out, opens the main menu with its music and ends
        // the title state.
        if (GameCanvas.isJustPressed(32L, 32L)) {
            titleImage = null;
            System.gc();
            updateLayout();
            enterMenu(2, true);
            startMenuMusic();
            GameCanvas.finishTitle();
        }
    }

    // Title screen
    static void drawTitle(Graphics graphics) {
        if (titleImage != null) {
            graphics.drawImage(titleImage, GameCanvas.screenWidth / 2, 0, 17);
        }

        if (titleTimer > 0) {
            GameLogic.selectFont(0);
            GameLogic.drawBlock(graphics, 105, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 33);
        }
    }

    /**
     * Music kept on across the change counts as unchanged, so the track is not restarted.
     */
    private static void setAudioMode(int mode) {
        int prev = audioMode;
        audioMode = mode;

        if ((prev == 1 || prev == 3) && (audioMode == 1 || audioMode == 3)) {
            applyAudioMode(false);
        } else {
            applyAudioMode(true);
        }
    }

    /**
     * Sets the mode text and audio flags; when music was just turned on it restarts the music for
     * the current context: menu music in the options menu, the minigame HUD outside phase 3, or
     * the board music.
     */
    private static void applyAudioMode(boolean changed) {
        int title = 148;
        if (audioMode == 1) {
            title = 149;
        } else if (audioMode == 2) {
            title = 150;
        } else if (audioMode == 3) {
            title = 151;
        }

        audioModeText = title;
        GameLogic.setAudioEnabled(audioMode == 1 || audioMode == 3, audioMode == 2 || audioMode == 3, changed);
        if (changed && (audioMode == 1 || audioMode == 3)) {
            if (!mustLeave && previousMenu == 3 && GameCanvas.gameMode == 50) {
                startMenuMusic();
                return;
            }

            if (GameCanvas.gameMode == 90) {
                if (GameCanvas.minigamePhase != 3) {
                    GameCanvas.refreshHud();
                }
            } else if (GameCanvas.gameMode == 80) {
                GameCanvas.playBoardMusic();
            }
        }
    }

    // Remembers the audio settings and switches audio off while they are held
    public static void pauseAudio() {
        // Captures the current flags and calls GameLogic.enableAudio when either one is on.
        musicOn = GameLogic.isMidiEnabled();
        soundOn = GameLogic.isSfxEnabled();

        if (musicOn || soundOn) {
            GameLogic.enableAudio();
        }
    }

    // Restores the remembered audio settings
    public static void resumeAudio() {
        try {
            // Waits 100 ms, ignoring interruption, then reapplies the captured flags without
            // restarting music.
            Thread.sleep(100L);
        } catch (Exception ignored) {
        }

        GameLogic.setAudioEnabled(musicOn, soundOn, false);
    }
}
