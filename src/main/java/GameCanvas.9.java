import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Canvas that holds all game state in static fields; the one live instance is kept in instance.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static long currentTime;
    public static long previousTime;
    private static long frameStartTime;
    private static boolean suspended;
    private static long frameDelay;
    private static final int[][] layoutTable;
    public static GameCanvas instance;
    public static boolean ready;
    private static long resumeTime;
    public static int screenWidth;
    public static int screenHeight;
    private static final short[] valueTable;
    public static SpriteSheet[] sprites;
    public static int frameCounter;
    public static int gameState;
    public static boolean finished;
    public static byte stage;
    public static int levelIndex;
    public static int highScore;
    public static Image backBuffer;
    public static int posX;
    public static int posY;
    public static int targetX;
    public static int targetY;
    public static int offsetX;
    public static int offsetY;
    public static int columnCount;
    public static int rowCount;
    public static int selectionIndex;
    public static byte[] levelData;
    public static int scrollOffset;
    public static int itemCount;
    public static int stepCount;
    public static int[] positionsX;
    public static int[] positionsY;
    public static int[] directions;
    public static int menuIndex;
    public static int menuCount;
    public static boolean streakCounting;
    public static int previousScreen;
    public static int screenMode;
    public static int overlayState;
    public static int overlayTimer;
    public static int overlayX;
    public static int overlayY;
    public static long timeLeft;
    public static long countdownTime;
    public static long readyTimer;
    public static UnitActor bannerAnimation;
    public static int countdownY;
    public static int hudX;
    public static int hudY;
    public static int topBarHeight;
    public static boolean layoutRotated;
    public static int panelColorIndex;
    public static int[] bonusCounters;
    public static int[] panelColors;
    public static boolean achievementJustShown;
    public static int achievementTextHeight;
    public static short[] achievementStats;
    public static byte[] achievementStates;
    public static byte shownAchievement;
    public static UnitActor achievementIcon;
    public static int achievementCursor;
    public static short[] achievementTargets;
    public static byte[] achievementIcons;

    /**
     * Draws the menu panel shrunk to the visible menu lines. Returns the panel's top, or -1 while
     * the panel is still opening.
     */
    public static int drawMenuPanel(Graphics graphics, int x, int y, int width, int height, int align) {
        return drawMenuPanelSized(graphics, x, y, width, height, align, true);
    }

    // Draws a panel with the menu inside; returns the panel's top, or -1 while the panel is still opening.
    private static int drawMenuPanelSized(Graphics graphics, int x, int y, int width, int height, int align, boolean fitToContent) {
        TextRenderer.setFont(0);
        int contentHeight = 0;
        int margin = getMargin();
        if (fitToContent) {
            contentHeight = height;
            // The panel only shrinks when fewer lines show than fit. For example, 3 lines of
            // height 12 with margin 4 give 3*12 + 2*4 = 44.
            if (UiMetrics.visibleLines < UiMetrics.maxVisibleLines) {
                contentHeight = UiMetrics.visibleLines * TextRenderer.lineHeight + 2 * margin;
            }
        }
        int base;
        int shift;
        // The shift must use the full box height, so it has to come before height is replaced
        // below. Align 2 centres the shorter panel and 32 pins its bottom to the box bottom. With
        // height 100 and content 44, the shift is 28 for align 2 and 56 for align 32. Any other
        // value keeps the top at y.
        switch (align) {
            case 2:
                base = y;
                shift = (height - contentHeight) / 2;
                y = base + shift;
                break;
            case 32:
                base = y;
                shift = height - contentHeight;
                y = base + shift;
                break;
            default:
                break;
        }
        if (fitToContent) {
            height = contentHeight;
        }
        // The panel is drawn every frame, but the menu is drawn only once the panel stops
        // animating. Until then the menu is never drawn over a half-open panel.
        drawPanel(graphics, x, y, width, height, panelColors[panelColorIndex]);
        int panelY = y;
        if (isPanelAnimating()) {
            return -1;
        }
        int innerX = x + margin;
        int innerY = y + margin;
        int innerWidth = width - 2 * margin;
        int innerHeight = height - 2 * margin;
        if (fitToContent) {
            UiMetrics.drawMenu(graphics, innerX, innerY, innerWidth, innerHeight);
        } else {
            UiMetrics.drawMenuItems(graphics, innerX, innerY, innerWidth, innerHeight, false);
        }
        return panelY;
    }

    // Draws a text label on a box, placed by the anchor bits around (x, y).
    private static void drawLabel(Graphics graphics, int font, int color, String text, int x, int y, int anchor, int textWidth) {
        TextRenderer.setFont(font);
        int unused = 0;
        // A textWidth of -1 means measure the text. A fixed width keeps the box the same size
        // while the text changes.
        int width = textWidth != -1 ? textWidth : TextRenderer.width(TextRenderer.encode(text));
        int lineHeight = TextRenderer.lineHeight;
        int shiftedX;
        if ((anchor & 4) != 0) {
            shiftedX = x + 3;
            x = shiftedX;
        } else {
            int base;
            int offset;
            if ((anchor & 8) != 0) {
                base = x;
                // Right anchor example: with x 100 and width 40, the text starts at 57 and its box
                // ends at 99.
                offset = 3 + width;
                shiftedX = base - offset;
                x = shiftedX;
            } else if ((anchor & 1) != 0) {
                base = x;
                offset = width / 2;
                shiftedX = base - offset;
                x = shiftedX;
            }
        }
        int shiftedY;
        if ((anchor & 0x10) != 0) {
            shiftedY = y + 3;
            y = shiftedY;
        } else {
            int base;
            int offset;
            if ((anchor & 0x20) != 0) {
                base = y;
                offset = 3 + lineHeight;
                shiftedY = base - offset;
                y = shiftedY;
            } else if ((anchor & 2) != 0) {
                base = y;
                offset = lineHeight / 2;
                shiftedY = base - offset;
                y = shiftedY;
            }
        }
        // The box runs from 4 px left of the text to 2 px right of it, and 3 px above and below.
        drawLabelBox(graphics, x - 3 - 1, y - 3, width + 6, lineHeight + 6, color);
        // The position is already adjusted, so the text is drawn from its top-left (TOP|LEFT =
        // 20).
        TextRenderer.drawText(graphics, text, x, y, 20);
    }

    /**
     * Draws the game, or only the background when the orientation differs from the layout. The
     * overlay for overlayState goes on top: 1 is the blinking time-left box, 2 the menu panel, 6
     * the achievement popup.
     */
    private static void drawOverlayScreen(Graphics graphics) {
        if (isRotated() != layoutRotated) {
            drawBackground(graphics, 0);
        } else {
            drawGame(graphics);
        }
        switch (overlayState) {
            case 1:
                {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    TextRenderer.setFont(0);
                    int unused = 0;
                    // The box is inset by a fifth of the width on each side. A width of 240 gives
                    // boxX 48 and boxWidth 144.
                    int boxX = screenWidth / 5;
                    int boxY = (screenHeight >> 1) - TextRenderer.lineHeight;
                    if (screenMode == 9) {
                        boxY = 20;
                    }
                    int boxWidth = screenWidth - boxX * 2;
                    // Three lines for the box, plus one more when text 194 wraps at this width.
                    int lines = 3;
                    if (TextRenderer.lineCount(194, boxWidth) > 1) {
                        lines++;
                    }
                    String message = "";
                    String line;
                    // The first text blinks; an empty line keeps the layout while it is hidden.
                    if (frameCounter % 10 < 5) {
                        line = TextRenderer.getText(194);
                        message = line;
                    } else if (TextRenderer.lineCount(194, boxWidth) > 1) {
                        line = new StringBuffer().append(message).append("\n").toString();
                        message = line;
                    }
                    // timeLeft is in milliseconds and shows as whole seconds, so 45900 shows as
                    // 45.
                    TextRenderer.drawTextBox(graphics,
                            TextRenderer.encode(new StringBuffer().append(message).append("\n").append(TextRenderer.getText(193)).append(":")
                            .append(timeLeft / 1000L).toString()), boxX, boxY, boxWidth, TextRenderer.lineHeight * lines, 0, 3);
                    return;
                }
            case 2:
                {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    TextRenderer.setFont(0);
                    // A 240x320 screen gives margins 8 and 32, so the panel is 224x256, centred
                    // with align 2.
                    int marginX = screenWidth / 30;
                    int marginY = screenHeight / 10;
                    drawMenuPanel(graphics, marginX, marginY, screenWidth - marginX * 2, screenHeight - marginY * 2, 2);
                    // The soft keys appear only once the panel has finished opening.
                    if (!isPanelAnimating()) {
                        UiMetrics.drawSoftKeys(graphics, 1, 9);
                    }
                    return;
                }
            case 6:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(5451520);
                // A 20 px strip across the top. It becomes the whole screen below when the
                // orientation differs from the layout.
                graphics.fillRect(0, 0, screenWidth, 20);
                if (isRotated() != layoutRotated) {
                    graphics.setColor(5451520);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                drawAchievementPopup(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * An active message replaces the whole game view. Otherwise the playfield is drawn first, then
     * the scene for screenMode 0 to 3.
     */
    private static void drawGame(Graphics graphics) {
        if (isMessageActive()) {
            drawBackground(graphics, 5451520);
            drawMessage(graphics);
            return;
        }
        drawPlayfield(graphics);
        switch (screenMode) {
            case 0:
                StageBackground.drawFirstScene(graphics);
                break;
            case 1:
                StageBackground.drawSecondScene(graphics);
                break;
            case 2:
                StageBackground.drawThirdScene(graphics);
                break;
            case 3:
                StageBackground.drawFourthScene(graphics);
                break;
            default:
                break;
        }
        if (readyTimer > 0L) {
            // While the ready timer runs, the playfield is drawn again on top of the scene, and
            // the banner is not drawn.
            drawPlayfield(graphics);
            if (readyTimer != 3999L) {
                int seconds;
                SpriteSheet sheet;
                Graphics target;
                int frame;
                // Frame choice: 2500 ms left gives frame 2, and under 1000 ms gives frame 22. The
                // cast applies to readyTimer before the division.
                if ((seconds = (int) readyTimer / 1000) == 0) {
                    sheet = sprites[19];
                    target = graphics;
                    frame = 22;
                } else {
                    sheet = sprites[19];
                    target = graphics;
                    frame = 0 + seconds;
                }
                sheet.drawFrame(target, frame, 0, screenWidth / 2, countdownY, 0);
            }
        } else if (bannerAnimation != null) {
            bannerAnimation.draw(graphics);
        }
        // Checked again after the scene and banner are drawn. When a message is active, the
        // countdown and soft keys are left out.
        if (isMessageActive()) {
            drawMessage(graphics);
            return;
        }
        if (countdownTime > 0L) {
            drawCountdown(graphics);
        }
        drawGameSoftKeys(graphics);
    }

    private static void drawGameSoftKeys(Graphics graphics) {
        // Game states 50 and 55 get no game soft keys. The timer label is hidden in those states
        // too.
        if (gameState != 50 && gameState != 55) {
            UiMetrics.drawSoftKeys(graphics, 2, 6);
        }
    }

    private static void drawCountdown(Graphics graphics) {
        // The frame equals the whole seconds left, so 2300 ms gives frame 2 and under 1000 ms
        // gives frame 0.
        int seconds = (int) countdownTime / 1000;
        sprites[19].drawFrame(graphics, 0 + seconds, 0, screenWidth / 2, screenHeight / 2, 0);
    }

    public static void drawTimer(Graphics graphics, int position) {
        drawTimerLabel(graphics, position, false);
    }

    // Draws the remaining time in the screen corner or edge given by the position bits.
    private static void drawTimerLabel(Graphics graphics, int position, boolean belowBar) {
        if (!isMessageActive() && !isLevelEnding() && !isGameFinished() && gameState != 50 && gameState != 55) {
            int anchor = 3;
            int x = screenWidth / 2;
            int y = screenHeight / 2;
            int base;
            int offset;
            int shiftedY;
            if ((position & 8) != 0 && (position & 0x20) != 0) {
                // Anchor 40 is BOTTOM|RIGHT and 36 is BOTTOM|LEFT. A bottom corner label sits
                // above the height of sprite 11 frame 6 plus 1 px. Height 320 with a 16 px frame
                // gives y = 319 - 17 = 302.
                anchor = 40;
                x = screenWidth - 1;
                int bottom = screenHeight - 1;
                int iconHeight = sprites[11].getFrameHeight(6, 0);
                base = bottom;
                offset = iconHeight + 1;
                shiftedY = base - offset;
                y = shiftedY;
            } else if ((position & 4) != 0 && (position & 0x20) != 0) {
                anchor = 36;
                x = 1;
                int bottom = screenHeight - 1;
                int iconHeight = sprites[11].getFrameHeight(6, 0);
                base = bottom;
                offset = iconHeight + 1;
                shiftedY = base - offset;
                y = shiftedY;
            } else {
                int edgeX;
                if ((position & 4) != 0) {
                    anchor = 6;
                    edgeX = 1;
                    x = edgeX;
                } else if ((position & 8) != 0) {
                    anchor = 10;
                    edgeX = screenWidth - 1;
                    x = edgeX;
                }
                if ((position & 0x10) != 0) {
                    // Anchor 17 is TOP|HCENTER and 33 is BOTTOM|HCENTER. These replace the left or
                    // right anchor set just above.
                    anchor = 17;
                    y = 1;
                    // At the top edge, the label drops below the top bar when belowBar is set or
                    // the screen is rotated. At the bottom edge, only belowBar moves it.
                    if (belowBar || isRotated()) {
                        shiftedY = 1 + topBarHeight;
                        y = shiftedY;
                    }
                } else if ((position & 0x20) != 0) {
                    anchor = 33;
                    y = screenHeight - 1;
                    if (belowBar) {
                        base = y;
                        offset = topBarHeight;
                        shiftedY = base - offset;
                        y = shiftedY;
                    }
                }
            }
            TextRenderer.setFont(0);
            // The width is measured once on a two-digit sample plus 2 px. The box then keeps one
            // size as the seconds count down.
            int labelWidth = TextRenderer.width(TextRenderer.encode(new StringBuffer().append(TextRenderer.getText(193)).append(":45").toString())) + 2;
            Graphics target;
            int font;
            int color;
            StringBuffer buffer;
            String separator;
            // A single-digit time gets a space so the label keeps its width.
            if (timeLeft < 10000L) {
                target = graphics;
                font = 0;
                color = -863941878;
                buffer = new StringBuffer().append(TextRenderer.getText(193));
                separator = ": ";
            } else {
                target = graphics;
                font = 0;
                color = -863941878;
                buffer = new StringBuffer().append(TextRenderer.getText(193));
                separator = ":";
            }
            drawLabel(target, font, color, buffer.append(separator).append(timeLeft / 1000L).toString(), x, y, anchor, labelWidth);
            return;
        }
    }

    /**
     * The third argument is ignored.
     */
    public static void fillScreen(Graphics graphics, int color, int unused) {
        fillColorRect(graphics, color, 0, 0, screenWidth, screenHeight);
    }

    public static void fillColorRect(Graphics graphics, int color, int x, int y, int width, int height) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * The popup is two thirds of the screen wide, so 240 gives x 40 and width 160. From top to
     * bottom it holds the title text 199, the icon band from UiMetrics.iconHeights and the
     * description. The description text id equals the achievement index.
     */
    private static void drawAchievementPopup(Graphics graphics) {
        if (isAchievementShown()) {
            TextRenderer.setFont(0);
            int popupX = screenWidth / 6;
            int popupWidth = screenWidth - popupX * 2;
            int iconHeight = UiMetrics.iconHeights[achievementIcons[shownAchievement]];
            int descriptionHeight = TextRenderer.lineCount(0 + shownAchievement, popupWidth - getMargin() * 2) * (TextRenderer.lineHeight + TextRenderer.lineSpacing());
            int popupHeight = iconHeight + achievementTextHeight + descriptionHeight + 2 * getMargin();
            int popupY;
            // A popup taller than the space is kept below the top bar rather than centred.
            if ((popupY = (screenHeight - popupHeight) / 2) < topBarHeight) {
                popupY = topBarHeight;
            }
            drawPanel(graphics, popupX, popupY, popupWidth, popupHeight, -1270077420);
            if (!isPanelAnimating()) {
                int textY = popupY + getMargin();
                int textX = popupX + getMargin();
                int textWidth = popupWidth - getMargin() * 2;
                TextRenderer.drawTextBoxById(graphics, 199, textX, textY, textWidth, achievementTextHeight, 0, 3);
                // The icon goes at the horizontal centre, with y at the top of the description
                // area.
                achievementIcon.setPosition(screenWidth >> 1, textY + iconHeight + achievementTextHeight);
                achievementIcon.draw(graphics);
                TextRenderer.drawTextBoxById(graphics, 0 + shownAchievement, textX, textY + iconHeight + achievementTextHeight, textWidth, descriptionHeight, 0, 3);
                UiMetrics.drawSoftKeys(graphics, 1, 9);
                drawGameSoftKeys(graphics);
            }
        }
    }

    /**
     * The loop bounds 18 and 26 must match the array sizes made in initAchievements.
     */
    public static void resetAchievements() {
        for (int index = 0; index < 18; index++) {
            achievementStats[index] = 0;
        }
        for (int index = 0; index < 26; index++) {
            achievementStates[index] = 0;
        }
        // -1 means no popup is showing.
        shownAchievement = -1;
        for (int index = 0; index < 3; index++) {
            bonusCounters[index] = 0;
        }
    }

    /**
     * Must run before any achievement is checked, shown or drawn. It allocates the stat and state
     * arrays with no popup showing.
     */
    private static void initAchievements() {
        UiMetrics.cursorAnimation = new UnitActor(1, 20);
        achievementStats = new short[18];
        achievementStates = new byte[26];
        shownAchievement = -1;
        achievementIcon = new UnitActor(-1, 20);
        achievementIcon.setState(-1);
        achievementJustShown = false;
    }

    /**
     * Advances achievementCursor and shows the achievement at that index whatever its state.
     */
    private static void showNextAchievement() {
        achievementCursor++;
        shownAchievement = (byte) achievementCursor;
        achievementIcon.setAnim((short) achievementIcons[shownAchievement]);
        achievementJustShown = true;
        UiMetrics.layoutStats();
        TextRenderer.setFont(0);
        // The title height uses the popup's inner width. A width of 240 with margin 4 gives 240 -
        // 80 - 8 = 152.
        achievementTextHeight = TextRenderer.lineCount(199, screenWidth - screenWidth / 3 - getMargin() * 2) * (TextRenderer.lineHeight + TextRenderer.lineSpacing());
    }

    // Returns true while an achievement popup takes the input.
    private static boolean handleAchievementInput() {
        if (shownAchievement != -1) {
            achievementIcon.update();
            if (achievementJustShown) {
                achievementJustShown = false;
            }
            if (keysPressed(16416L, 16416L)) {
                achievementStates[shownAchievement] = 2;
                shownAchievement = -1;
                // The walk only runs once started (cursor at 0 or more) and stops at the last
                // index. Cursor 24 shows 25; cursor 25 ends the walk.
                if (achievementCursor + 1 < 26 && achievementCursor >= 0) {
                    showNextAchievement();
                }
                // checkAchievements only opens a popup when none is showing, so a popup opened by
                // the walk is kept.
                checkAchievements();
                if (shownAchievement == -1) {
                    // The save runs only when no further popup follows.
                    UiMetrics.saveSlot(2);
                    achievementJustShown = true;
                }
                // Clears input so the same press is not handled again next frame.
                resetInput();
            }
            // Still true on the frame the popup closes, so the game does not also handle that
            // press.
            return true;
        }
        // With the cursor at -1, key 512 clears all stats and states, then walks the popups from
        // index 0. The reset must come first because it clears shownAchievement.
        if (achievementCursor == -1 && keysPressed(512L, 512L)) {
            resetAchievements();
            showNextAchievement();
        }
        return false;
    }

    private static boolean isAchievementShown() {
        if (shownAchievement != -1) {
            return true;
        }
        return false;
    }

    // Marks reached achievements (state 1) and shows the first one that is not shown yet.
    public static void checkAchievements() {
        for (int index = 0; index < 26; index++) {
            // break check leaves the state unchanged; a plain break from the switch marks the
            // index reached.
            check: {
                if (achievementStates[index] == 0) {
                    byte[] states;
                    int reached;
                    switch (index) {
                        case 0:
                            if (achievementTargets[0] <= achievementStats[0]) {
                                states = achievementStates;
                                reached = 0;
                                break;
                            }
                            break check;
                        case 1:
                            if (achievementTargets[1] <= achievementStats[0]) {
                                states = achievementStates;
                                reached = 1;
                                break;
                            }
                            break check;
                        case 2:
                            if (achievementTargets[2] <= achievementStats[1]) {
                                states = achievementStates;
                                reached = 2;
                                break;
                            }
                            break check;
                        case 3:
                            if (achievementTargets[3] <= achievementStats[1]) {
                                states = achievementStates;
                                reached = 3;
                                break;
                            }
                            break check;
                        case 4:
                            if (achievementTargets[4] <= achievementStats[2]) {
                                states = achievementStates;
                                reached = 4;
                                break;
                            }
                            break check;
                        case 5:
                            if (achievementTargets[5] <= achievementStats[3]) {
                                states = achievementStates;
                                reached = 5;
                                break;
                            }
                            break check;
                        case 6:
                            {
                                int count = 0;
                                // Counts the set bits 0 to 6 of stat 4; the target must match the
                                // count exactly. Stat 0b0010101 counts 3.
                                for (int bit = 0; bit <= 6; bit++) {
                                    if ((achievementStats[4] & 1 << bit) != 0) {
                                        count++;
                                    }
                                }
                                if (achievementTargets[6] == count) {
                                    achievementStates[6] = 1;
                                }
                                break check;
                            }
                        case 7:
                            {
                                int count = 0;
                                for (int bit = 0; bit <= 6; bit++) {
                                    if ((achievementStats[5] & 1 << bit) != 0) {
                                        count++;
                                    }
                                }
                                if (achievementTargets[7] == count) {
                                    achievementStates[7] = 1;
                                }
                                break check;
                            }
                        case 8:
                            if (achievementTargets[8] <= achievementStats[6]) {
                                states = achievementStates;
                                reached = 8;
                                break;
                            }
                            break check;
                        case 9:
                            if (achievementTargets[9] <= achievementStats[7]) {
                                states = achievementStates;
                                reached = 9;
                                break;
                            }
                            break check;
                        case 10:
                            if (achievementTargets[10] <= achievementStats[8]) {
                                states = achievementStates;
                                reached = 10;
                                break;
                            }
                            break check;
                        case 11:
                            if (achievementTargets[11] <= achievementStats[8]) {
                                states = achievementStates;
                                reached = 11;
                                break;
                            }
                            break check;
                        case 12:
                            if (achievementTargets[12] <= achievementStats[9]) {
                                states = achievementStates;
                                reached = 12;
                                break;
                            }
                            break check;
                        case 13:
                            if (achievementTargets[13] <= achievementStats[9]) {
                                states = achievementStates;
                                reached = 13;
                                break;
                            }
                            break check;
                        case 14:
                            if (achievementTargets[14] <= achievementStats[10]) {
                                states = achievementStates;
                                reached = 14;
                                break;
                            }
                            break check;
                        case 15:
                            if (achievementTargets[15] <= achievementStats[10]) {
                                states = achievementStates;
                                reached = 15;
                                break;
                            }
                            break check;
                        case 16:
                            if (achievementTargets[16] <= achievementStats[11]) {
                                states = achievementStates;
                                reached = 16;
                                break;
                            }
                            break check;
                        case 17:
                            if (achievementTargets[17] <= achievementStats[11]) {
                                states = achievementStates;
                                reached = 17;
                                break;
                            }
                            break check;
                        case 18:
                            if (achievementTargets[18] <= achievementStats[12]) {
                                states = achievementStates;
                                reached = 18;
                                break;
                            }
                            break check;
                        case 19:
                            if (achievementTargets[19] <= achievementStats[12]) {
                                states = achievementStates;
                                reached = 19;
                                break;
                            }
                            break check;
                        case 20:
                            if (achievementTargets[20] <= achievementStats[13]) {
                                states = achievementStates;
                                reached = 20;
                                break;
                            }
                            break check;
                        case 21:
                            if (achievementTargets[21] == achievementStats[14]) {
                                states = achievementStates;
                                reached = 21;
                                break;
                            }
                            break check;
                        case 22:
                            if ((achievementTargets[22] & achievementStats[16]) != 0) {
                                states = achievementStates;
                                reached = 22;
                                break;
                            }
                            break check;
                        case 23:
                            if ((achievementTargets[23] & achievementStats[16]) != 0) {
                                states = achievementStates;
                                reached = 23;
                                break;
                            }
                            break check;
                        case 24:
                            if ((achievementTargets[24] & achievementStats[16]) != 0) {
                                states = achievementStates;
                                reached = 24;
                                break;
                            }
                            break check;
                        case 25:
                            if (achievementTargets[25] <= achievementStats[17]) {
                                states = achievementStates;
                                reached = 25;
                                break;
                            }
                            break check;
                        case 26:
                            if ((achievementTargets[26] & achievementStats[15]) != 0) {
                                states = achievementStates;
                                reached = 26;
                                break;
                            }
                            break check;
                        case 27:
                            if ((achievementTargets[27] & achievementStats[15]) != 0) {
                                states = achievementStates;
                                reached = 27;
                                break;
                            }
                            break check;
                        case 28:
                            if ((achievementTargets[28] & achievementStats[15]) != 0) {
                                states = achievementStates;
                                reached = 28;
                                break;
                            }
                            break check;
                        default:
                            break check;
                    }
                    states[reached] = 1;
                }
            }
            // Runs for every index, including ones reached on earlier calls, so any state-1
            // achievement pops up once nothing is showing. Only the first one is taken.
            // Achievements 10 and 11 pop up only in game state 80. The save runs before the popup
            // opens.
            if (shownAchievement == -1 && achievementStates[index] == 1 && (gameState == 80 || index != 10 && index != 11)) {
                UiMetrics.saveSlot(2);
                shownAchievement = (byte) index;
                achievementIcon.setAnim((short) achievementIcons[shownAchievement]);
                notifyAchievement();
                achievementJustShown = true;
                UiMetrics.layoutStats();
                TextRenderer.setFont(0);
                achievementTextHeight = TextRenderer.lineCount(199, screenWidth - screenWidth / 3 - getMargin() * 2) * (TextRenderer.lineHeight + TextRenderer.lineSpacing());
            }
        }
    }

    /**
     * Returns the raw stat for threshold achievements and the set-bit count for 6 and 7. Any other
     * index returns 0.
     */
    public static int getAchievementProgress(int achievement) {
        int progress = 0;
        short[] stats;
        int statIndex;
        switch (achievement) {
            case 0:
            case 1:
                stats = achievementStats;
                statIndex = 0;
                break;
            case 2:
            case 3:
                stats = achievementStats;
                statIndex = 1;
                break;
            case 6:
                progress = 0;
                for (int bit = 0; bit <= 6; bit++) {
                    if ((achievementStats[4] & 1 << bit) != 0) {
                        progress++;
                    }
                }
                return progress;
            case 7:
                progress = 0;
                // Only bits 0 to 3 of stat 5 count here.
                for (int bit = 0; bit < 4; bit++) {
                    if ((achievementStats[5] & 1 << bit) != 0) {
                        progress++;
                    }
                }
                return progress;
            case 8:
                stats = achievementStats;
                statIndex = 6;
                break;
            case 9:
                stats = achievementStats;
                statIndex = 7;
                break;
            case 10:
            case 11:
                stats = achievementStats;
                statIndex = 8;
                break;
            case 12:
            case 13:
                stats = achievementStats;
                statIndex = 9;
                break;
            case 14:
            case 15:
                stats = achievementStats;
                statIndex = 10;
                break;
            case 16:
            case 17:
                stats = achievementStats;
                statIndex = 11;
                break;
            case 18:
            case 19:
                stats = achievementStats;
                statIndex = 12;
                break;
            case 20:
                stats = achievementStats;
                statIndex = 13;
                break;
            default:
                return progress;
        }
        progress = stats[statIndex];
        return progress;
    }

    /**
     * When stat 14 is 0, the first call sets it to -1. Achievement 21 compares stat 14 for
     * equality, so this changes whether it matches.
     */
    public static void incrementStat0() {
        achievementStats[0]++;
        if (achievementStats[14] == 0) {
            achievementStats[14] = -1;
        }
    }

    private static void incrementStat1() {
        achievementStats[1]++;
    }

    private static void incrementStat2() {
        achievementStats[2]++;
    }

    private static void incrementStat3() {
        achievementStats[3]++;
    }

    private static void markStat4Bit(int bit) {
        achievementStats[4] |= 1 << bit;
    }

    private static void markStat5Bit(int bit) {
        achievementStats[5] |= 1 << bit;
    }

    // Counts a streak up, or breaks it.
    private static void updateStreak6(boolean success) {
        short[] stats;
        int statIndex;
        short value;
        if (success) {
            stats = achievementStats;
            statIndex = 6;
            value = (short) (stats[statIndex] + 1);
        } else {
            stats = achievementStats;
            statIndex = 6;
            value = 0;
        }
        stats[statIndex] = value;
    }

    private static void updateStreak7(boolean success) {
        short[] stats;
        int statIndex;
        short value;
        if (success) {
            stats = achievementStats;
            statIndex = 7;
            value = (short) (stats[statIndex] + 1);
        } else {
            stats = achievementStats;
            statIndex = 7;
            value = 0;
        }
        stats[statIndex] = value;
    }

    /**
     * The compound assignment narrows to short silently, so totals past 32767 wrap negative.
     */
    public static void addToStat8(int amount) {
        achievementStats[8] += amount;
    }

    public static void addToStat9(int amount) {
        achievementStats[9] += amount;
    }

    private static void incrementStat10() {
        achievementStats[10]++;
    }

    private static void incrementStat11() {
        achievementStats[11]++;
    }

    private static void incrementStat12() {
        achievementStats[12]++;
    }

    private static void addToStat13(int amount) {
        achievementStats[13] += amount;
    }

    private static void incrementStat14() {
        addToStat14(1);
    }

    /**
     * Stat 14 grows only while streakCounting is set.
     */
    private static void addToStat14(int amount) {
        if (streakCounting) {
            achievementStats[14] += amount;
        }
    }

    private static void resetStat14() {
        achievementStats[14] = 0;
    }

    /**
     * Stat 16 holds 16 bits. Bit 15 makes the value negative, and bits 16 and up set nothing.
     */
    public static void markStat16Bit(int bit) {
        achievementStats[16] |= 1 << bit;
    }

    public static void incrementStat17() {
        achievementStats[17]++;
    }

    /**
     * Moves every reached achievement to seen without showing a popup, and closes any open popup.
     * Unreached ones stay at 0.
     */
    public static void markAchievementsSeen() {
        for (int index = 0; index < 26; index++) {
            if (achievementStates[index] == 1) {
                achievementStates[index] = 2;
            }
        }
        shownAchievement = -1;
    }
}
