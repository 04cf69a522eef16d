/*
 * Runs four three-lane minigames from shared static state. The first is a climb over platform rows
 * that scroll upward. The second is a jump-timing game in which a walking marker sweeps away units
 * standing on an icon stack. The third is a paint game scored by counting per-pixel owner bytes,
 * and the fourth is a spinning wheel of sectors that units tap. Every game follows the same cycle
 * from GameCanvas: a queue method lists sheets to load, a create method builds actors, a start or
 * reset method sets positions and the clock, update and paint methods run once per frame, and a
 * release method drops references. The games share GameCanvas.spriteList for their three lane
 * units and GameCanvas.timeLeft as the round clock; the paint and wheel games also use
 * GameCanvas.buffer as a pre-drawn background. Lane 0 is the only lane that reads keys, and only
 * outside the demo phase; lanes 1 and 2 follow random rolls here or UnitActor's own logic.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BonusGame {
    /**
     * Holds the three platforms of the top row while advanceRows shifts every other row up by one
     * index, so that they can be reused as the new bottom row.
     */
    public static UnitActor[] recycledRow = new UnitActor[3];
    /**
     * Indexed as [row][column], with rowCount rows of three. Row 0 is the topmost row on screen,
     * and advanceRows keeps that order by rotating rows instead of allocating new ones.
     */
    public static UnitActor[][] platforms;
    /**
     * Computed as screen rows plus two spare rows. For a height of 320, (320 - 20) / 75 + 2 gives
     * 6, which leaves enough rows to cover the field while the top one scrolls off.
     */
    public static int rowCount;
    /**
     * Both startX and columnSpacing are rewritten by computeRowGeometry before every row layout,
     * so they only describe the row most recently placed.
     */
    public static int startX;
    public static int columnSpacing;

    public static UnitActor ceilingStrip;
    public static UnitActor groundStrip;
    public static SpriteSet spriteSheet;

    /**
     * Incremented once per lane when a swept unit leaves the screen outside the demo phase.
     * startLevel resets it, and updateRound ends the minigame when it reaches 3.
     */
    public static int missCount;
    public static UnitActor marker;
    public static UnitActor label;
    /**
     * Origin Y of frame 27 in sheet 7. A unit is moved by this much when its wind-up animation
     * ends, and it also offsets riseLimitY from lane 0's start height.
     */
    public static int dropOffset;
    public static int riseLimitY;

    /**
     * The three icon arrays hold four entries. Index 0 is the lowest icon with the largest y, and
     * index 3 is the top icon directly under the label.
     */
    public static int[] iconColumn;
    public static int[] iconY;
    public static int[] iconX;
    /**
     * 0 means the stack is at rest and units may jump; 1 means the label is sliding off to the
     * left; 2 means the stack is scrolling up to make room for a new bottom icon.
     */
    public static int scrollMode;

    public static int baseX;
    public static int slotY;
    public static int labelColumn;
    public static int scrollSpeed;
    public static int labelWidth;
    public static int iconHeight;
    public static int iconOffset;
    /**
     * Marker state, handled in updateMarker: 0 waiting at home, 4 telling, 5 charging, 3 feinting,
     * 1 striking, 2 walking back.
     */
    public static int phase;
    public static int stepSpeed;
    public static int travelRange;

    public static UnitActor[] riders;
    public static UnitActor[] riderShadows;
    /**
     * Lane indices of the riders sorted by ascending y. paintRiders draws them in this order so
     * that the lowest rider ends up on top.
     */
    public static byte[] drawOrder;
    /**
     * 0 while the paint round plays; 1 once the final count has run, after which only the buffer
     * is painted and input goes to handleTapFire.
     */
    public static byte screenState;
    /**
     * Stored as bytes, so the sheet sizes read in loadImages and startPaintRound must lie within
     * -128 to 127 to survive the casts.
     */
    public static byte trailWidth, trailHeight, stunTrailWidth, stunTrailHeight;
    public static byte hitboxOffsetX, hitboxOffsetY, hitboxWidth, hitboxHeight;

    public static int[] palette = {0xFF00FF, 0xFFDD1F, 0xD70C02, 0x77B9, 0xFF1796, 0xF04F00};

    public static int pivotX, pivotY;
    public static int radiusX, radiusY;
    public static int[] sectorAngles;
    /**
     * Per-sector type: 4 is empty and is not drawn, 5 is neutral, 6 to 9 score for any lane, and
     * 15 plus a character id belongs to that lane.
     */
    public static int[] sectorStates;
    public static UnitActor hub;
    public static UnitActor[] sectorSprites;
    public static int[] sectorX, sectorY;
    /**
     * Wheel rotation in degrees, added to each base angle in sectorAngles. updatePhase keeps it
     * between 0 and 360.
     */
    public static int rotation;
    public static int spinSpeed;
    /**
     * Wheel phase set through setMode: 0 drops the sectors in from above, 1 spins them, 2 lifts
     * them off before a new layout is drawn.
     */
    public static int mode;
    /**
     * Spin sub-state used by updateSpin: 0 speeding up, 2 cruising, 1 slowing down, 3 creeping.
     */
    public static int spinMode;
    /**
     * Subtracted from each sector's y when it is drawn, so a value equal to the screen height
     * places the whole wheel one screen above its resting position.
     */
    public static int scrollY;
    public static boolean spinReverse;
    /**
     * The lane holding the current claim, or -1 for none. While a lane holds the claim, every
     * neutral sector is recoloured to that lane's sector id.
     */
    public static int claimLane;
    /**
     * Frames since the current claim began. updateSectors releases the claim after 150 frames.
     */
    public static int claimTimer;
    /**
     * True only while updatePhase last ran in mode 1. It makes lane 0 read keys and lets units tap
     * sectors.
     */
    public static boolean spinning;
    public static int playerY;
    /**
     * Set in startWheel when GameCanvas.fieldLimit lies below the top of lane 2's sprite. It
     * forces the HUD to the lower 36 offset.
     */
    public static boolean compactLayout;

    public static void paintPlayfield(Graphics g) {

        // The clip keeps the playfield below the 20 px header. It is reset before drawHud so the
        // overlay can use the full screen.
        g.setClip(0, 20, GameCanvas.screenWidth, (GameCanvas.screenHeight - 20));

        g.setColor((GameCanvas.themeId == 0 ? 0x2242AB : 0xFF7F01));
        g.fillRect(0, 20, GameCanvas.screenWidth, (GameCanvas.screenHeight - 20));

        // Half the height of the ceiling strip's animation 6 frame. The ground strip is placed
        // that far below the 20 px header so that the ceiling covers its top half.
        int step = spriteSheet.getFrameHeight(6, 0) / 2;
        int spacing = spriteSheet.getFrameWidth(5, 0);

        // Tiles the ground strip across the full width at the frame width of animation 5. This
        // width must be positive, or the loop would not advance.
        for (int x = 0; x < GameCanvas.screenWidth; x += spacing) {
            groundStrip.setLocation(x, (step + 20));
            groundStrip.draw(g);
        }

        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < 3; j++) {
                platforms[i][j].draw(g);
            }
        }

        // Power-up effects are drawn after the platforms and before the ceiling strip, so the
        // strip paints over any effect that reaches the top band.
        for (int i = 0; i < 3; i++) {
            GameCanvas.drawPowerUpEffect(g, i);
        }
        spacing = spriteSheet.getFrameWidth(6, 0);

        // The ceiling tiles step by frame width minus 8, so neighbouring tiles overlap by 8 px.
        // The frame must be wider than 8 px for x to advance.
        for (int x = 0; x < GameCanvas.screenWidth; x += (spacing - 8)) {
            ceilingStrip.setLocation(x, 20);
            ceilingStrip.draw(g);
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        GameCanvas.drawHud(g, -1, -1, -1);
    }

    public static void queuePlatformSheets() {
        // Replaces the whole load queue with one entry and sets screenId to 13. createPlayfield
        // and resetRound read sprites[screenId], so this must run before them.
        GameCanvas.queuedSpriteCount = 0;

        GameCanvas.screenId = 13;
        GameCanvas.queueIds[GameCanvas.queuedSpriteCount] = GameCanvas.screenId;
        GameCanvas.queueOffsets[GameCanvas.queuedSpriteCount] = 14;
        GameCanvas.queuedSpriteCount++;
    }

    public static void createPlayfield() {
        ceilingStrip = new UnitActor(0, GameCanvas.screenId);
        groundStrip = new UnitActor(0, GameCanvas.screenId);
        spriteSheet = GameCanvas.sprites[GameCanvas.screenId];
        // Matches the count used later in resetRound, so the array allocated here fits the loops
        // that run every frame.
        rowCount = (GameCanvas.screenHeight - 20) / ((GameCanvas.screenHeight - 20) / 4) + 2;
        platforms = new UnitActor[rowCount][3];
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < 3; j++) {
                platforms[i][j] = new UnitActor(0, GameCanvas.screenId);
            }
        }

        // Replaces GameCanvas.spriteList with jumper units built from slot 0 of each character's
        // four-int block in config. resetRound later reads slot 2 of the same block as the
        // palette.
        for (int i = 0; i < 3; i++) {
            int character = GameCanvas.playerCharacters[i];
            GameCanvas.spriteList[i] = new UnitActor(UnitActor.UNIT_TYPE_JUMPER, GameCanvas.config[character * 4 + 0]);
        }
    }

    public static void resetRound() {
        GameCanvas.timeLeft = 45000L;
        // Sets a starting speed in 10-bit fixed point that grows with screen height. For a height
        // of 320, (320 << 20) / 327680 is 1024, giving 2048, which is 2 px per frame.
        GameCanvas.cameraSpeed = 1024 + ((GameCanvas.screenHeight << 10) << 10) / 327680;
        ceilingStrip.setAnim((short) 6);
        groundStrip.setAnim((short) 5);
        spriteSheet = GameCanvas.sprites[GameCanvas.screenId];
        // This must give the same count that createPlayfield used to size platforms, or the loops
        // below go past the array.
        rowCount = (GameCanvas.screenHeight - 20) / ((GameCanvas.screenHeight - 20) / 4) + 2;
        // Every platform is reset before any row is laid out, because layoutRow reads attrs[0] of
        // the row above and needs fresh values there.
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < 3; j++) {
                platforms[i][j].initPlatform();
            }
        }

        // Rows are laid out top to bottom so that each row can copy x positions from the row
        // already placed above it.
        for (int i = 0; i < rowCount; i++) {
            layoutRow(i);
        }

        for (int i = 0; i < 3; i++) {
            int character = GameCanvas.playerCharacters[i];
            GameCanvas.spriteList[i].setPalette(GameCanvas.config[character * 4 + 2]);
            // initJumper receives the platform grid and the column count, so each jumper can find
            // platforms by row and column.
            GameCanvas.spriteList[i].initJumper(platforms, 3, i);
        }

    }

    /**
     * rowCount must still match the allocated grid here, because it bounds the loop that clears
     * the rows.
     */
    public static void releaseSprites() {
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < 3; j++) {
                platforms[i][j] = null;
            }
        }
        platforms = null;
        ceilingStrip = null;
        groundStrip = null;
        spriteSheet = null;
    }

    public static void computeRowGeometry() {
        int size = spriteSheet.frameWidths[0];
        // This gives equal gaps around three columns. With a width of 240 and a size of 60, the
        // margin is 15, the column centres are 45, 120 and 195 before jitter, and columnSpacing is
        // 75.
        int margin = (GameCanvas.screenWidth - 0 - size * 3) / 4;

        int slotSize = size / 3;
        if (slotSize > size / 3) {
            slotSize = size / 3;
        }

        // The jitter picks one of four offsets in steps of a third of a slot. For a size of 60,
        // slotSize is 20 and k from 0 to 3 gives -10, -4, 3 or 10 px.
        int jitter = -slotSize / 2 + (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 4) * slotSize / 3;
        // Demo rows always use the k = 2 offset, which is 3 px for a size of 60, so that demo play
        // does not depend on the random generator.
        if (GameCanvas.isDemoPhase()) {
            jitter = -slotSize / 2 + 2 * slotSize / 3;
        }

        // With a margin of 15 and a size of 60, the first centre is 45 plus the jitter.
        // columnSpacing of 75 then gives the other centres.
        startX = 0 + margin + jitter + size / 2;
        columnSpacing = size + margin;
    }

    private static void layoutRow(int r) {
        computeRowGeometry();

        int x = startX;
        // Rows are a quarter of the field height apart and sit below the 20 px header, so for a
        // height of 320 row 2 lands at y 170.
        int y = r * ((GameCanvas.screenHeight - 20) / 4);
        int layout = 0;

        // occasionally align a row with the one above it
        if (r > 0) {
            // Alignment is only offered under a row whose attrs[0] is 0, and never in the demo
            // phase. The roll of 7 to 10 out of 0 to 10 gives a 4/11 chance.
            if (platforms[r - 1][0].attrs[0] == 0 && !GameCanvas.isDemoPhase()) {
                int test = 0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 11;

                if (test > 6) {
                    layout = 1;
                }
            }
        }

        // In an aligned row, each column takes the x of the platform above it, and startX and
        // columnSpacing are ignored. Otherwise columns step right from startX.
        for (int i = 0; i < 3; i++) {
            if (layout == 1) {
                x = platforms[r - 1][i].getX();
            }

            platforms[r][i].setLocation(x, y + 20);
            platforms[r][i].setPlatformVariant(layout);
            x += columnSpacing;
        }
    }

    public static void advanceRows() {
        int allOut = 1;

        // allOut stays 1 only when every jumper's attrs[3] has its low bit set. The round then
        // ends at once, before anything moves this frame.
        for (int i = 0; i < 3; i++) {
            allOut &= GameCanvas.spriteList[i].attrs[3];
        }
        if (allOut == 1) {
            GameCanvas.endMinigame();
            return;
        }

        int rh = spriteSheet.frameHeights[0];
        int hh = spriteSheet.getFrameHeight(6, 0) / 2;

        // The ceiling band reaches this far below the header: half the ceiling frame plus the
        // whole ground strip frame. It is used for both the platform animation switch and the unit
        // fall check.
        int ceilingHeight = hh + spriteSheet.getFrameHeight(5, 0);

        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < 3; j++) {

                UnitActor platform = platforms[i][j];
                // Each platform animates and then moves up by cameraSpeed in fixed point, so all
                // platforms scroll together at the same rate.
                platform.update();
                platform.moveFixedY(-GameCanvas.cameraSpeed);

                // column 0 belongs to unit 1, column 1 to unit 0
                int lane = (j == 0 ? 1 : (j == 1 ? 0 : 2));

                UnitActor jumper = GameCanvas.spriteList[lane];
                if (platform.attrs[0] == 0) {
                    if ((jumper.attrs[2] & 0x10) != 0) {
                        if (jumper.attrs[8] == 1) {
                            int py = platform.getY();
                            int hb = platforms[i][j].getPlatformHeight();

                            hb /= 2;
                            int ly = 0;
                            // A unit that is launched (flag 0x10) and has attrs[8] == 1 lands on
                            // this platform when its y is within half the platform's body height. It then
                            // stores the row index in attrs[0] and snaps to the platform.
                            if ((ly = jumper.getY()) > py - hb && ly < py + hb) {
                                jumper.attrs[0] = i;
                                jumper.attrs[2] = 0;
                                jumper.setLocation(platform.getX(), py);
                                GameCanvas.deactivatePowerUp(lane);
                            }
                        }
                    }
                }

                int a = platform.animId;

                // Once a landing animation (1 or 9) has finished, the platform returns to its
                // resting animation, 0 or 8 depending on attrs[0].
                if (platform.isAnimDone()) {
                    if (a == 1 || a == 9) {
                        platform.setAnimId(platform.attrs[0] == 0 ? 0 : 8);
                    }
                }

                {
                    int y1 = platform.getY();
                    // Platforms that reach the ceiling band switch to their top-of-screen animation,
                    // which is 4 or 10 depending on attrs[0].
                    if (y1 + (rh / 2) < ceilingHeight + 20) {

                        platform.setAnimId(platform.attrs[0] == 0 ? 4 : 10);

                    }
                }
            }
        }

        // During the results phase the platforms keep scrolling, but units neither move nor take
        // input.
        if (!GameCanvas.isResultsPhase()) {

            for (int i = 0; i < 3; i++) {
                GameCanvas.spriteList[i].update();
                int yy = GameCanvas.spriteList[i].getY();

                // Above the ceiling band a unit starts move 14 instead of scrolling. Below it,
                // units scroll with the platforms unless they are launched.
                if (yy > 20 + ceilingHeight) {
                    if (((GameCanvas.spriteList[i].attrs[2]) & 0x10) == 0) {
                        GameCanvas.spriteList[i].moveFixedY(-GameCanvas.cameraSpeed);
                    }
                } else {
                    GameCanvas.spriteList[i].startFall(14);
                }
            }

            // Lanes 1 and 2 always use UnitActor's own jump logic at the current camera speed.
            // Lane 0 does so only in the demo phase.
            for (int i = 0; i < 3; i++) {
                if ((i != 0) || GameCanvas.isDemoPhase()) {
                    GameCanvas.spriteList[i].updateJumperAi(GameCanvas.cameraSpeed);
                } else {

                    // Only one action is taken per frame. The else-if order gives jump priority
                    // over left, left over right, and right over launch.
                    if (GameCanvas.isJustPressed(16416L, 16416L)) {
                        GameCanvas.spriteList[0].requestJump();
                    } else if (GameCanvas.isJustPressed(32784L, 32772L)) {
                        GameCanvas.spriteList[0].requestMoveLeft();
                    } else if (GameCanvas.isJustPressed(65600L, 65792L)) {
                        GameCanvas.spriteList[0].requestMoveRight();
                    } else if (GameCanvas.isJustPressed(1L, 1L)) {
                        GameCanvas.spriteList[0].tryLaunch();
                    }
                }
            }
        }

        // once the top row has scrolled off, move it to the bottom and lay it out again
        int yRef = platforms[0][0].getY();
        // The top row is recycled once its y plus one row height has moved up to the header line,
        // meaning it is a whole row above the field.
        if (yRef + (GameCanvas.screenHeight - 20) / 4 <= 20) {
            for (int i = 0; i < 3; i++) {
                recycledRow[i] = platforms[0][i];
            }

            // Shifts every row reference up by one index so that row 0 stays the topmost, then
            // puts the saved top row into the last slot.
            for (int i = 1; i < rowCount; i++) {
                for (int j = 0; j < 3; j++) {
                    platforms[i - 1][j] = platforms[i][j];
                }
            }

            for (int i = 0; i < 3; i++) {
                platforms[rowCount - 1][i] = recycledRow[i];
            }

            // layoutRow places the recycled row at its nominal slot. The offset below then
            // corrects it by the overshoot of the old top row.
            layoutRow(rowCount - 1);
            // This overshoot is zero or negative. For a height of 320 and yRef of -56, off is -1,
            // so the new row moves from 395 to 394, exactly 75 px below the previous row at 319.
            int off = yRef + (GameCanvas.screenHeight - 20) / 4 - 20;

            for (int j = 0; j < 3; j++) {
                // Platform positions are in 10-bit fixed point, so the pixel offset is shifted left by
                // 10.
                platforms[rowCount - 1][j].moveFixedY((off << UnitActor.FIXED_SHIFT));
            }

            // Jumpers store their platform row index, so they are decremented to keep pointing at
            // the same platform after the shift.
            for (int i = 0; i < 3; i++) {
                GameCanvas.spriteList[i].decrementRow();
            }
        }
        ceilingStrip.update();
        groundStrip.update();

        // speed ramps up with the screen height, capped at a maximum
        if (!GameCanvas.isDemoPhase()) {
            // For a height of 320, this adds (320 << 20) / 49152000 = 6 per frame. Starting from
            // 2048, the speed takes about 854 frames to reach the cap.
            GameCanvas.cameraSpeed += (((GameCanvas.screenHeight << 10) << 10) / 49152000);
            // The cap is 7 * height / 320 px per frame, which is 7168 in fixed point for a height
            // of 320, or 5120 for a height of 240.
            if (GameCanvas.cameraSpeed >= ((7 * GameCanvas.screenHeight / 320) << UnitActor.FIXED_SHIFT)) {
                GameCanvas.cameraSpeed = ((7 * GameCanvas.screenHeight / 320) << UnitActor.FIXED_SHIFT);
            }
        }
    }

    public static void paintGame(Graphics g) {

        g.setColor(0x256858);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        GameCanvas.fillScreen(g, 0xCAC1, 0);

        paintIcons(g);
        if (label != null) {
            label.draw(g);
        }

        // Effects are drawn above the icons and the label but below the marker and the HUD.
        for (int i = 0; i < 3; i++) {
            GameCanvas.drawPowerUpEffect(g, i);
        }
        marker.draw(g);
        GameCanvas.drawHud(g, -1, -1, -1);
    }

    private static void paintIcons(Graphics g) {
        for (int i = 0; i < 4; i++) {
            int fr = columnFrame(iconColumn[i], false);
            int yy = 0;
            // While the label slides off in mode 1, the top icon draws the label frame of its own
            // column, raised by iconHeight minus iconOffset. It therefore already looks like the
            // next label.
            if (scrollMode == 1) {
                if (i == 3) {
                    fr--;
                    yy = iconHeight - iconOffset;
                }
            }

            GameCanvas.sprites[14].drawFrame(g, fr, iconX[i], iconY[i] - yy, 0);
        }
    }

    public static void queueDodgeSheets() {
        GameCanvas.queuedSpriteCount = 0;
        GameCanvas.queueIds[GameCanvas.queuedSpriteCount] = 14;
        // Replaces the load queue with sheet 14 alone. paintIcons, placeLabel and the marker all
        // draw from that sheet.
        GameCanvas.queueOffsets[GameCanvas.queuedSpriteCount] = 15;
        GameCanvas.queuedSpriteCount++;
    }

    public static void createStack() {
        iconColumn = new int[4];
        iconY = new int[4];
        iconX = new int[4];
        label = new UnitActor(7, 14);
        for (int i = 0; i < 3; i++) {
            if (i == 0) {
                // Lane 0 is created as type 8, which updateUnits treats as the input-driven unit.
                // Lanes 1 and 2 are type 9 with 8 as the second argument, where lane 0 gets 7.
                GameCanvas.spriteList[0] = new UnitActor(8, 7);
            } else {
                GameCanvas.spriteList[i] = new UnitActor(9, 8);
            }
        }

        // The marker is created after the lane units, and startLevel needs both it and label
        // before they are positioned.
        marker = new UnitActor(6, 14);
    }

    public static void startLevel() {

        // The widths are zeroed before layoutIcons reads them from the sheet.
        resetRoundState();

        missCount = 0;
        GameCanvas.timeLeft = 60000L;

        layoutIcons();
        placeUnits();
        marker.setAnimId(4);

        int markerHeight = GameCanvas.sprites[14].getFrameHeight(4, 0);

        // The marker starts 60 px right of baseX, vertically centred on the label row using the
        // height of its animation 4 frame.
        marker.setLocation(baseX + 60, (label.getY() + ((iconHeight - markerHeight) / 2)));

        // Marker speed depends on the distance it must cover. With a labelWidth of 40, travelRange
        // is 40 and stepSpeed is 5 px per frame.
        travelRange = 60 - (labelWidth >> 1);
        stepSpeed = travelRange / 8;
    }

    private static void layoutIcons() {
        labelWidth = GameCanvas.sprites[14].frameWidths[0];
        // Centres a 112 px wide stack and adds half a label width. For a width of 240 and a
        // labelWidth of 40, baseX is 64 + 20 = 84.
        baseX = ((GameCanvas.screenWidth - 120 + 8) / 2) + ((labelWidth / 2));

        // When the HUD is not at the top, a touch point right of the centred position moves the
        // stack so it starts at the touch point.
        if (!GameCanvas.isHudAtTop() && GameCanvas.touchX > (GameCanvas.screenWidth - 120 + 8) / 2) {
            baseX = GameCanvas.touchX + labelWidth / 2;
        }

        // Frame 0 gives the icon height and frame 1 the overlap. placeLabel, paintIcons and the
        // marker position all depend on these two values.
        iconHeight = GameCanvas.sprites[14].frameHeights[0];
        iconOffset = GameCanvas.sprites[14].frameHeights[1];

        int row = GameCanvas.screenHeight;

        int lastColumn = -1;

        // Icon columns alternate 0, 1, 0, 1 starting from -1. They stack upward 10 px apart,
        // giving 310, 300, 290 and 280 for a height of 320.
        for (int i = 0; i < 4; i++) {
            iconColumn[i] = nextColumn(lastColumn);
            lastColumn = iconColumn[i];

            row -= 10;
            iconY[i] = row;
            iconX[i] = columnX(iconColumn[i]);
        }

        // The label takes the column after the top icon, so the label and the icons keep
        // alternating.
        labelColumn = nextColumn(iconColumn[3]);
        placeLabel(4);
    }

    private static int columnX(int column) {
        int cx = baseX;
        // Only columns 0 and 1 occur, and column 1 is shifted 8 px right to make the zigzag.
        if (column % 2 == 1) {
            cx += 8;
        }
        return cx;
    }

    private static void placeLabel(int iconsBelow) {
        // The label uses the even frame of its column, while icons use the odd frame.
        label.setAnimId(columnFrame(labelColumn, true));
        // The label sits one step above the top one of these icons, and its bottom overlaps by
        // iconOffset.
        slotY = iconY[iconsBelow - 1] - 10 - iconHeight + iconOffset;
        label.setLocation(columnX(labelColumn), slotY);
    }

    private static void resetUnit(UnitActor unit) {
        // attrs[0] is the lane state, [4] counts power-ups used this level, and [5] is the special
        // timer. These are cleared here, and attrs[3] is left as allocAttrs leaves it.
        unit.allocAttrs(6);
        unit.setAttr(0, 0);
        unit.setAttr(1, 0);
        unit.setAttr(2, 0);
        unit.setAttr(4, 0);
        unit.setAttr(5, 0);

        unit.setAnimId(9);
    }

    private static void placeUnits() {

        // Lane 0 sits 4 px right of baseX, and lanes 1 and 2 sit one sheet 7 frame width to its
        // left and right. All three are centred on the label's height.
        int baseXl = baseX + 4;
        for (int i = 0; i < 3; i++) {
            int character = GameCanvas.playerCharacters[i];
            if (i == 0) {
                GameCanvas.spriteList[0].setAnimId(9);
                GameCanvas.spriteList[0].setLocation(baseXl, (label.getY() + (iconHeight >> 1)));

            } else {
                // Only lanes 1 and 2 get a palette from config, so lane 0 keeps the palette it was
                // created with.
                GameCanvas.spriteList[i].setPalette(GameCanvas.config[character * 4 + 2]);

                GameCanvas.spriteList[i].setAnimId(9);

                int mx = -GameCanvas.sprites[7].getFrameWidth(0, 0);
                if (i == 2) {
                    mx = GameCanvas.sprites[7].getFrameWidth(0, 0);
                }

                GameCanvas.spriteList[i].setLocation(baseXl + mx, (label.getY() + (iconHeight >> 1)));
            }

            resetUnit(GameCanvas.spriteList[i]);
        }
        // riseLimitY is the limit that state 5 clamps a rising unit to.
        dropOffset = GameCanvas.sprites[7].getOriginY(27);
        riseLimitY = GameCanvas.spriteList[0].getY() + dropOffset;
    }

    private static boolean tryPowerUp(int lane) {
        if (GameCanvas.isDemoPhase()) {
            return false;
        } else {

            // Lane 0 may use up to 1000 power-ups per level, while each AI lane gets one.
            // resetUnit clears the count.
            int maxPowerUps = 1;
            if (lane == 0) {
                maxPowerUps = 1000;
            }

            UnitActor unit = GameCanvas.spriteList[lane];

            int powerUpsUsed = unit.getAttr(4);
            if (powerUpsUsed < maxPowerUps) {
                int state = unit.getAttr(0);
                // A unit already in its special state 5 cannot start another. The count only rises
                // when GameCanvas.activatePowerUp succeeds.
                if (state != 5) {
                    if (GameCanvas.activatePowerUp(lane)) {
                        unit.addAttr(4, 1);
                        unit.setAttr(0, 5);
                        unit.setAnimId(26);

                        return true;
                    }
                }

            }
        }

        return false;
    }

    private static boolean shouldJump(int lane) {
        boolean jump = false;

        if (GameCanvas.isDemoPhase() && lane == 0) {
            // In autoplay, lane 0 jumps exactly while the marker is in phase 5.
            jump = (phase == 5);
        } else {
            // In phases 1, 2 and 4 no case matches, so AI lanes never jump then.
            switch (phase) {
                case 0:
                    // The jump chance per frame is 1/11 in phase 0 and 4/11 in phase 3. In phase
                    // 5 it is 5/11, or 3/11 once timeLeft has gone negative.
                    jump = 0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 11 > 9;
                    break;

                case 3:
                    jump = 0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 11 > 6;
                    break;

                case 5:
                    if (GameCanvas.timeLeft < 0L) {
                        jump = 0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 11 > 7;
                    } else {
                        jump = 0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 11 > 5;
                    }
                    break;
            }

        }

        return jump;
    }

    private static void updateUnits() {
        for (int i = 0; i < 3; i++) {

            UnitActor unit = GameCanvas.spriteList[i];
            int state = unit.getAttr(0);
            int type = unit.getType();
            switch (state) {
                // State 0 is standing on the stack. A jump can only start while the stack is at
                // rest in scroll mode 0.
                case 0:
                    if (scrollMode == 0) {
                        boolean jump = false;
                        if (type != 8 || GameCanvas.isDemoPhase()) {
                            // AI lanes, and lane 0 in the demo phase, try a power-up with a chance
                            // of 15/901 per frame while more than 30000 of timeLeft remains, and
                            // 15/226 after that.
                            if (GameCanvas.timeLeft > 30000L) {
                                if (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 901 < 15) {
                                    tryPowerUp(i);
                                    // The early return ends this frame's lane updates whether or
                                    // not the power-up was spent. Later lanes wait until the next
                                    // frame.
                                    return;
                                }
                            } else {
                                if (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 226 < 15) {
                                    tryPowerUp(i);
                                    return;
                                }
                            }

                            jump = shouldJump(i);
                        } else {

                            // Lane 0 jumps only on a fresh key press. The power-up key is checked
                            // only when no jump was pressed in the same frame.
                            if (GameCanvas.isJustPressed(16416L, 16416L)) {
                                jump = true;
                            } else {
                                if (GameCanvas.isJustPressed(1L, 1L)) {

                                    tryPowerUp(i);
                                }
                            }

                        }

                        // A jump plays wind-up animation 27 in state 1 and clears attrs[2] and
                        // [3]. attrs[1] is set to 3.
                        if (jump) {
                            unit.setAnimId(27);
                            unit.setAttr(0, 1);
                            unit.setAttr(1, 3);
                            unit.setAttr(2, 0);
                            unit.setAttr(3, 0);

                        }

                    }

                    break;
                // State 1 is the wind-up. When its animation ends, the unit moves by dropOffset
                // and starts falling in state 2 with animation 28.
                case 1:
                    if (type == 8) {
                        if (GameCanvas.isJustPressed(1L, 1L)) {

                            tryPowerUp(i);
                            return;
                        }

                    }
                    if (unit.isAnimDone()) {

                        unit.setAttr(0, 2);
                        unit.setAttr(3, 0);
                        unit.setAnimId(28);
                        unit.moveY(dropOffset);
                    }
                    break;
                // State 2 is the drop. Animation 28 falls 4 px per frame until the landing y, and
                // animation 29 then plays before the unit returns to standing.
                case 2: {

                    if (type == 8) {
                        if (GameCanvas.isJustPressed(1L, 1L)) {

                            tryPowerUp(i);
                            return;
                        }

                    }
                    int ai = unit.animId;

                    if (ai == 28) {
                        // iconY falls as the index rises. So while the label is still scrolling
                        // out (mode 1), units land one slot lower, at iconY[2].
                        int yy = 0;
                        if (scrollMode == 1) {
                            yy = iconY[2];
                        } else {
                            yy = iconY[3];
                        }

                        if (unit.getY() >= yy) {
                            unit.setY(yy);
                            unit.setAnimId(29);
                            unit.setAttr(3, 0);
                        } else {
                            unit.moveY(4);
                        }
                    } else {
                        int yy = 0;
                        if (scrollMode == 1) {
                            yy = iconY[2];
                        } else {
                            yy = iconY[3];
                        }

                        // Landing snaps the unit to the icon row again before it returns to state
                        // 0, so any drift during animation 29 is cleared.
                        if (unit.isAnimDone()) {
                            unit.setY(yy);

                            unit.setAnimId(9);
                            unit.setAttr(0, 0);
                        }

                    }

                    break;
                }
                // State 3 is being swept. Units move at scrollSpeed, which is -10 during a
                // retreat, until their right side is two sprite widths past the left edge.
                case 3:
                    unit.moveX(scrollSpeed);
                    if (unit.getX() + 2 * unit.getSpriteWidth() < 0) {
                        unit.setAttr(0, 4);
                        unit.setAnimId(-1);

                        // State 4 has no case, so a swept unit stays hidden with animation -1 for
                        // the rest of the level. Each lane can therefore add to missCount only
                        // once per level.
                        GameCanvas.rankLoser(i);

                        if (!GameCanvas.isDemoPhase()) {
                            missCount++;
                        }
                    }
                    break;
                case 5: {
                    unit.addAttr(5, 1);
                    // The special lasts 150 frames. The unit rises 3 px per frame but never above
                    // riseLimitY, then drops back as in state 2.
                    if (unit.getAttr(5) > 150) {
                        unit.setAttr(5, 0);
                        unit.setAttr(0, 2);
                        unit.setAttr(3, 0);
                        unit.setAnimId(28);
                        GameCanvas.deactivatePowerUp(i);

                    } else {
                        unit.moveY(-3);
                        if (unit.getY() < riseLimitY) {
                            unit.setY(riseLimitY);
                        }
                    }
                    break;
                }
            }

        }

    }

    private static int nextColumn(int index) {
        // Cycles 0 to 1 and 1 to 0, and maps the -1 used as a start value to 0.
        index++;
        if (index == 2) {
            index = 0;
        }
        return index;
    }

    private static int columnFrame(int column, boolean forLabel) {
        // Each column has a label frame 2 * column and an icon frame one above it. Column 1 uses
        // frames 2 and 3.
        return forLabel ? (2 * column) : (2 * column + 1);
    }

    public static void updateRound() {

        if (GameCanvas.isResultsPhase()) {
            return;
        }

        // The marker goes first because reaching the label calls beginRetreat, which changes unit
        // states before updateUnits reads them in the same frame.
        updateMarker();
        updateScrollPhase();
        updateUnits();

        for (int i = 0; i < 3; i++) {
            GameCanvas.spriteList[i].update();
        }
        marker.update();

        // missCount reaches 3 only after all three lanes have been swept, as each lane can be
        // counted once.
        if (missCount == 3) {
            GameCanvas.endMinigame();
        }

    }

    private static void beginRetreat() {
        scrollSpeed = -10;
        scrollMode = 1;

        for (int i = 0; i < 3; i++) {
            int state = GameCanvas.spriteList[i].getAttr(0);
            // Only standing units are swept. Units in wind-up, drop or special states 1, 2 and 5
            // escape this retreat.
            if (state == 0) {
                GameCanvas.spriteList[i].setAttr(0, 3);
                GameCanvas.spriteList[i].setAnimId(13);

                if (i == 0) {
                    GameCanvas.laneZeroDone = true;
                }
            }
        }
    }

    private static void updateScrollPhase() {
        switch (scrollMode) {
            case 0:

                break;

            case 1:
                label.moveX(scrollSpeed);
                // The label counts as gone once it is a full label width left of the screen.
                if (label.getX() < -labelWidth) {

                    // The top icon's column becomes the label's column, as paintIcons already
                    // showed it using that label frame.
                    labelColumn = iconColumn[3];

                    // This runs before the shift, so the label is placed from the old iconY[2].
                    placeLabel(3);

                    // Shifts the icons up one index from the top down so that no entry is
                    // overwritten before it is copied.
                    for (int i = 3; i > 0; i--) {
                        iconColumn[i] = iconColumn[i - 1];
                        iconY[i] = iconY[i - 1];
                        iconX[i] = iconX[i - 1];
                    }

                    // The new bottom icon takes the column other than that of the icon above it: 0
                    // becomes 1 and 1 becomes 0.
                    iconColumn[0] = iconColumn[1] - 1;
                    if (iconColumn[0] == -1) {
                        iconColumn[0] = 1;
                    }

                    iconY[0] = iconY[1] + 10;
                    iconX[0] = columnX(iconColumn[0]);

                    scrollMode = 2;
                }
                break;

            case 2: {

                boolean moving = false;

                // Scrolling waits while any unit is in state 1, 2 or 3. Otherwise units that are
                // mid-jump or leaving would lose their landing row or move twice.
                for (int i = 0; i < 3; i++) {
                    int rstate = GameCanvas.spriteList[i].getAttr(0);
                    if (rstate == 1 || rstate == 2 || rstate == 3) {
                        moving = true;
                    }
                }

                if (!moving) {
                    // Everything scrolls up 3 px per frame until the new bottom entry fits. With a
                    // height of 320, iconY[0] goes from 320 to 308 in four frames. This waits
                    // while any unit is winding up, dropping or leaving.
                    if (iconY[0] + 10 > GameCanvas.screenHeight) {

                        label.setLocation(label.getX(), label.getY() - 3);
                        for (int i = 0; i < 4; i++) {
                            iconY[i] -= 3;
                        }

                        for (int i = 0; i < 3; i++) {
                            GameCanvas.spriteList[i].setLocation(GameCanvas.spriteList[i].getX(), GameCanvas.spriteList[i].getY() - 3);
                        }

                    } else {
                        // Units still leaving move at scrollSpeed, so it stops only now.
                        scrollSpeed = 0;
                        scrollMode = 0;
                    }
                }
                break;
            }
        }
    }

    // the marker walks toward the label; reaching it starts a retreat
    private static void updateMarker() {
        switch (phase) {
            // Phase 0 waits at home. While the stack is at rest, it starts the tell animation 6
            // with a 1/9 chance per frame.
            case 0:
                if (scrollMode == 0 && 1 + (GameCanvas.random.nextInt() & 0x7fffffff) % 9 < 2) {
                    phase = 4;
                    marker.setAnimId(6);
                }
                break;

            // Phase 1 holds still until strike animation 5 ends, then walks back home.
            case 1:
                if (marker.isAnimDone()) {
                    phase = 2;
                    marker.setAnimId(4);
                }
                break;

            // Phase 2 walks right at stepSpeed and clamps to the home x of baseX + 60.
            case 2:
                marker.moveX(stepSpeed);
                if (marker.getX() > baseX + 60) {
                    marker.setX(baseX + 60);
                    phase = 0;
                }
                break;

            // Phase 3 is a feint. The marker turns back when three more steps would reach the
            // label centre, so it never triggers a retreat.
            case 3:
                if (marker.getX() - 3 * stepSpeed < label.getX() + (labelWidth >> 1)) {
                    phase = 2;
                    marker.setAnimId(4);
                } else {
                    marker.moveX(-stepSpeed);
                }
                break;

            case 4:
                if (marker.isAnimDone()) {
                    // A roll of 1 to 5 out of 1 to 8 gives a real charge (5/8). A roll of 6 to 8
                    // gives a feint (3/8).
                    int roll = 1 + (GameCanvas.random.nextInt() & 0x7fffffff) % 8;
                    marker.setAnimId(4);
                    phase = roll < 6 ? 5 : 3;
                }
                break;

            // Phase 5 charges left. When the next step would pass the label centre, it snaps to
            // the centre and starts the retreat in the same frame.
            case 5:
                if (marker.getX() - stepSpeed < label.getX() + (labelWidth >> 1)) {
                    marker.setX(label.getX() + (labelWidth >> 1));
                    phase = 1;
                    marker.setAnimId(5);
                    beginRetreat();
                } else {
                    marker.moveX(-stepSpeed);
                }
                break;
        }
    }

    private static void resetRoundState() {
        // Clears the geometry so that startLevel recomputes everything from the sheet and does not
        // keep values from a previous level.
        scrollMode = 0;
        baseX = GameCanvas.screenWidth >> 1;
        labelColumn = 0;
        scrollSpeed = 0;
        labelWidth = 0;
        iconHeight = 0;
        iconOffset = 0;
        phase = 0;
    }

    /**
     * After this, createStack must run again before startLevel, because startLevel uses label,
     * marker and the icon arrays.
     */
    public static void releaseRoundData() {
        iconX = null;
        marker = null;
        label = null;
        iconColumn = null;
        iconY = null;
        iconX = null;
    }

    public static void paintPhase(Graphics g) {
        // State 0 draws the riders over the buffer. State 1 draws only the buffer once the final
        // count has run.
        switch (screenState) {
            case 0:
                paintRiders(g);
                break;

            case 1:
                paintCanvasOnly(g);
                break;

        }
    }

    private static void paintRiders(Graphics g) {

        g.drawImage(GameCanvas.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Each shadow is drawn right after its rider, both in drawOrder, so a lower rider and its
        // shadow cover a higher pair.
        for (int i = 0; i < 3; i++) {
            byte rider = drawOrder[i];
            riders[rider].draw(g);

            riderShadows[rider].draw(g);

        }

        // The timer is hidden while minigamePhase is 6.
        if (GameCanvas.minigamePhase != 6) {
            GameCanvas.drawTimer(g, 32);
        }

        GameCanvas.drawHud(g, -1, -1, -1);
    }

    private static void paintCanvasOnly(Graphics g) {

        g.drawImage(GameCanvas.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public static void queuePaintSheets() {
        // Queues sheets 15 and 16. Sheet 15 is used for the riders, and sheet 16 supplies tiles,
        // trail sizes and the hitbox.
        GameCanvas.queuedSpriteCount = 0;

        GameCanvas.queueIds[GameCanvas.queuedSpriteCount] = 15;
        GameCanvas.queueOffsets[GameCanvas.queuedSpriteCount] = 16;
        GameCanvas.queuedSpriteCount++;

        GameCanvas.queueIds[GameCanvas.queuedSpriteCount] = 16;
        GameCanvas.queueOffsets[GameCanvas.queuedSpriteCount] = 17;
        GameCanvas.queuedSpriteCount++;
    }

    public static void loadImages() {

        // Frames 1 and 2 of sheet 15 are built before any rider uses them.
        GameCanvas.sprites[15].sheet.createFrame(1);
        GameCanvas.sprites[15].sheet.createFrame(2);

        trailWidth = (byte) GameCanvas.sprites[16].frameWidths[1];
        trailHeight = (byte) GameCanvas.sprites[16].frameHeights[1];
        stunTrailWidth = (byte) GameCanvas.sprites[16].frameWidths[2];
        stunTrailHeight = (byte) GameCanvas.sprites[16].frameHeights[2];

        riders = new UnitActor[3];
        riderShadows = new UnitActor[3];

        for (int i = 0; i < 3; i++) {
            // Riders use sheet 15. Shadows use sheet 7 for lane 0 and sheet 8 for the others, the
            // same split used for lane units elsewhere in this class.
            riders[i] = new UnitActor(UnitActor.UNIT_TYPE_RIDER, 15);
            riderShadows[i] = new UnitActor(UnitActor.UNIT_TYPE_RIDER, (i == 0 ? 7 : 8));
        }

        drawOrder = new byte[3];

        // A full-screen offscreen image receives the tiled floor in startPaintRound. paintRiders
        // then draws it each frame as the background.
        GameCanvas.buffer = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.bufferGraphics = GameCanvas.buffer.getGraphics();

        // The map holds one byte per screen pixel, indexed the same way as the count in
        // updatePaintGame.
        UnitActor.mapData = new byte[GameCanvas.screenWidth * GameCanvas.screenHeight];

    }

    public static void startPaintRound() {
        GameCanvas.timeLeft = 45000L;

        // The hitbox offset is part 0's position relative to the origin of the frame found for
        // element 0 in sheet 16.
        int frame = GameCanvas.sprites[16].findFrame(0, 0);
        // Hitbox and trail values are stored as bytes, so the sheet offsets must fit in -128 to 127.
        hitboxOffsetX = (byte) (GameCanvas.sprites[16].getPartX(frame, 0) - GameCanvas.sprites[16].getOriginX(frame));
        hitboxOffsetY = (byte) (GameCanvas.sprites[16].getPartY(frame, 0) - GameCanvas.sprites[16].getOriginY(frame));

        hitboxWidth = (byte) GameCanvas.sprites[16].frameWidths[2];
        hitboxHeight = (byte) GameCanvas.sprites[16].frameHeights[2];

        // For a width of 240, the spacing is 60, and after the swap below lane 0 sits at x 120,
        // lane 1 at 60 and lane 2 at 180.
        int spacing = GameCanvas.screenWidth >> 2;

        for (int i = 0; i < 3; i++) {
            // Slot 2 of a character's config block picks the frame and the palette, and it is
            // passed on as variant + 1.
            int variant = GameCanvas.config[GameCanvas.playerCharacters[i + 1 - 1] * 4 + 2];

            // units 0 and 1 swap places so the player sits in the middle
            int pos = i;
            if (i == 0) {
                pos = 1;
            } else if (pos == 1) {
                pos = 0;
            }

            // Lane 0 gets the arguments 0 and 8 where the other lanes get 1 and 0. Each rider also
            // receives its own lane index.
            riders[i].initRider(spacing + pos * spacing, GameCanvas.screenHeight >> 1, variant + 1, i == 0 ? 0 : 1, i,
                    i == 0 ? 8 : 0);
            riders[i].setFrame(variant);

            riderShadows[i].initRiderShadow(spacing + pos * spacing, GameCanvas.screenHeight >> 1, variant + 1, i == 0 ? 2 : 3, i == 0 ? 8 : 0);

            // Only lanes 1 and 2 recolour their shadow.
            if (i != 0) {
                riderShadows[i].setPalette(variant);
            }

        }

        for (int i = 0; i < 3; i++) {
            drawOrder[i] = (byte) i;
        }

        // Clears every owner byte so that the final count starts with no painted pixels.
        for (int i = (GameCanvas.screenHeight * GameCanvas.screenWidth) - 1; i >= 0; i--) {
            UnitActor.mapData[i] = 0;
        }

        // Fills the buffer before tiling, so any strip that a partial tile leaves uncovered keeps
        // this colour.
        GameCanvas.bufferGraphics.setColor(0xFF00FF);
        GameCanvas.bufferGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        int ox = GameCanvas.sprites[16].frameWidths[0];
        int oy = GameCanvas.sprites[16].frameHeights[0];

        // Tiles frame 0 of sheet 16 across the screen in column-major order, using the frame's own
        // width and height as steps.
        for (int x = 0; x < GameCanvas.screenWidth; x += ox) {
            for (int y = 0; y < GameCanvas.screenHeight; y += oy) {
                GameCanvas.sprites[16].drawFrame(GameCanvas.bufferGraphics, 0, x, y, 0);
            }
        }

        screenState = 0;

    }

    public static void releaseImages() {
        riders = null;
        riderShadows = null;
        drawOrder = null;
        UnitActor.mapData = null;
        GameCanvas.buffer = null;
        GameCanvas.bufferGraphics = null;

    }

    public static void updatePaintGame() {
        if (!GameCanvas.isDemoPhase()) {
            // Integer division makes this true for every frame with timeLeft from -999 to 999. So
            // the count and rankPowerUps repeat each frame in that window.
            if (GameCanvas.timeLeft / 1000 == 0) {

                // During results the count is skipped, and so is this frame's update.
                if (GameCanvas.isResultsPhase()) {
                    return;
                }

                // Switches painting to the buffer only and input to the tap handler, from this
                // frame on.
                screenState = 1;

                int[] totals = new int[3];
                for (int i = 0; i < 3; i++) {
                    totals[i] = 0;
                }

                // count the painted pixels of each unit to get its share of the screen
                byte[] map = UnitActor.mapData;
                // Each rider's attrs[1] is the byte it writes into mapData, and attrs[11] is the
                // lane that owns it.
                int mask0 = riders[0].getAttr(1);
                int mask1 = riders[1].getAttr(1);
                int mask2 = riders[2].getAttr(1);

                int own0 = riders[0].getAttr(11);
                int own1 = riders[1].getAttr(11);
                int own2 = riders[2].getAttr(11);

                // The checks run in lane order, so if two riders shared a mask byte, the matching
                // pixels would count only for the first one.
                for (int i = (GameCanvas.screenWidth * GameCanvas.screenHeight) - 1; i >= 0; i--) {
                    if (map[i] == mask0) {
                        totals[own0]++;
                    } else if (map[i] == mask1) {
                        totals[own1]++;
                    } else if (map[i] == mask2) {
                        totals[own2]++;
                    }
                }

                int total = GameCanvas.screenHeight * GameCanvas.screenWidth;
                for (int i = 0; i < 3; i++) {
                    // The share is an integer percentage of all pixels. On a 240 by 320 screen,
                    // 30000 painted pixels give 3000000 / 76800 = 39.
                    riders[i].setAttr(5, (totals[i] * 100) / total);

                }

                GameCanvas.endMinigameByScores(riders[0].getAttr(5), riders[1].getAttr(5), riders[2].getAttr(5));

            }
        }

        // Once screenState is 1, riders stop updating and only taps are handled.
        switch (screenState) {
            case 0:
                updateRiders();
                break;

            case 1:
                handleTapFire();
                break;

        }

    }

    private static void updateRiders() {
        if (!GameCanvas.isDemoPhase()) {
            // Steering uses isPressed, so it continues while a key is held. If both directions are
            // held, right wins because it is written second.
            if (GameCanvas.isPressed(32784L, 32772L)) {
                riders[0].setAttr(4, 1);
            }

            if (GameCanvas.isPressed(65600L, 65792L)) {
                riders[0].setAttr(4, 2);

            }
            // The special action 3 needs a power-up in stock and attrs[8] of 0 on the rider.
            if (GameCanvas.isJustPressed(1L, 1L)) {
                if (GameCanvas.hasPowerUp(0)) {

                    if (riders[0].getAttr(8) == 0) {
                        riders[0].setAttr(4, 3);

                        // The action is set once hasPowerUp passes, whatever activatePowerUp returns.
                        GameCanvas.activatePowerUp(0);
                    }
                }
            }
        }
        for (int i = 0; i < 3; i++) {
            riders[i].update();
            riderShadows[i].update();
            // Each shadow is updated and then moved to its rider's fixed-point position, so it
            // tracks the rider's new position in the same frame.
            riderShadows[i].setFixedPos(riders[i].posX, riders[i].posY);

        }
        // The order is reset to 0, 1, 2 each frame before sorting, so last frame's order does not
        // carry over.
        for (int i = 0; i < 3; i++) {
            drawOrder[i] = (byte) i;
        }
        // sort by y so lower units are drawn on top
        for (int i = 0; i < 3; i++) {
            // Three passes of two neighbouring compares fully sort three entries by y, smallest
            // first.
            for (int j = 0; j < 2; j++) {
                if (riders[drawOrder[j]].getY() > riders[drawOrder[j + 1]].getY()) {

                    byte t = drawOrder[j];
                    drawOrder[j] = drawOrder[j + 1];
                    drawOrder[j + 1] = t;
                }
            }
        }

    }

    private static void handleTapFire() {
        // After the final count, the tap key only fires shots.
        if (GameCanvas.isJustPressed(16416L, 16416L)) {

            GameCanvas.fireShot();
        }
    }

    public static void paintWheel(Graphics g) {
        // The buffer already holds the background and the hub drawn in startWheel, so only moving
        // parts are drawn here.
        g.drawImage(GameCanvas.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (!GameCanvas.isResultsPhase()) {
            if (GameCanvas.minigamePhase != 6) {

                for (int i = 0; i < 3; i++) {
                    GameCanvas.drawPowerUpEffect(g, i);
                }
            }
        }

        paintSectors(g);
        // The HUD scores are each lane's attrs[2], drawn at 16 when the HUD is at the top and the
        // layout is not compact, and at 36 otherwise.
        if (GameCanvas.isHudAtTop() && !compactLayout) {
            GameCanvas.drawHudAt(g, GameCanvas.spriteList[0].getAttr(2), GameCanvas.spriteList[1].getAttr(2),
                    GameCanvas.spriteList[2].getAttr(2), 16);
        } else {
            GameCanvas.drawHudAt(g, GameCanvas.spriteList[0].getAttr(2), GameCanvas.spriteList[1].getAttr(2),
                    GameCanvas.spriteList[2].getAttr(2), 36);
        }

        if (GameCanvas.minigamePhase != 6) {
            // The timer uses the 40 variant when the player sits within softKeyHeight of the
            // bottom.
            if (playerY > GameCanvas.screenHeight - GameScreen.softKeyHeight) {
                GameCanvas.drawTimer(g, 40);
            } else {
                GameCanvas.drawTimer(g, 32);
            }
        }
    }

    private static void paintSectors(Graphics g) {
        for (int i = 0; i < 8; i++) {

            // Empty sectors (state 4) are skipped. Any other state is used directly as the element
            // index in sheet 17.
            if (sectorStates[i] != 4) {
                GameCanvas.sprites[17].drawElement(g, sectorStates[i], 0, sectorX[i], sectorY[i] - scrollY, 0);

            }
            // Claim markers (animation 12) are drawn only while claimLane is not 0. They are
            // shifted by scrollY for the draw and then put back, because the sprite keeps its
            // unscrolled layout position.
            if (sectorSprites[i].animId == 12) {
                if (claimLane != 0) {
                    sectorSprites[i].moveY(-scrollY);
                    sectorSprites[i].draw(g);
                    sectorSprites[i].moveY(scrollY);
                }
            } else {
                sectorSprites[i].draw(g);
            }

        }

    }

    public static void queueWheelSheets() {
        GameCanvas.queuedSpriteCount = 0;
        // Replaces the load queue with sheet 17 alone, which supplies the sectors, the hub and the
        // ring sizes.
        GameCanvas.queueIds[GameCanvas.queuedSpriteCount] = 17;
        GameCanvas.queueOffsets[GameCanvas.queuedSpriteCount] = 18;
        GameCanvas.queuedSpriteCount++;
    }

    public static void createWheel() {
        GameCanvas.buffer = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.bufferGraphics = GameCanvas.buffer.getGraphics();

        sectorAngles = new int[8];
        sectorStates = new int[8];
        sectorSprites = new UnitActor[8];
        // createSectors only needs sectorSprites, so it can run before sectorX and sectorY are
        // allocated.
        createSectors();

        sectorX = new int[8];
        sectorY = new int[8];

        hub = new UnitActor(25, 17);

        for (int i = 0; i < 3; i++) {
            int character = GameCanvas.playerCharacters[i];
            if (i == 0) {
                // Lane 0 becomes type 23, which updateSectors treats as the key-driven unit. Lanes
                // 1 and 2 are type 24.
                GameCanvas.spriteList[0] = new UnitActor(23, GameCanvas.config[character * 4 + 0]);
            } else {
                GameCanvas.spriteList[i] = new UnitActor(24, GameCanvas.config[character * 4 + 0]);
            }
        }

    }

    public static void startWheel() {

        initSectorAngles();
        GameCanvas.timeLeft = 45000L;

        GameCanvas.fillColorRect(GameCanvas.bufferGraphics, 0x4E6F, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        rotation = 0;
        pivotX = (GameCanvas.screenWidth / 2);
        // The wheel is centred horizontally with its pivot 67 px above the bottom edge.
        pivotY = GameCanvas.screenHeight - 67;

        hub.setAnimId(2);
        hub.setLocation(pivotX, pivotY);

        // The hub is drawn once into the buffer as animation 10, so paintWheel shows it without
        // redrawing.
        hub.setAnimId(10);
        hub.draw(GameCanvas.bufferGraphics);

        // The ring radii are half of sheet 17's frame 0. Sectors sit 10 px inside them and units
        // sit outside.
        radiusY = (GameCanvas.sprites[17].frameHeights[0]) / 2;
        radiusX = (GameCanvas.sprites[17].frameWidths[0]) / 2;

        int spriteHeight = GameCanvas.sprites[7].getFrameHeight(0, 0);

        for (int i = 0; i < 3; i++) {
            int character = GameCanvas.playerCharacters[i];

            if (i == 0) {
                GameCanvas.spriteList[0].allocAttrs(5);
                // Taking sinDegrees and cosDegrees as scaled sine and cosine, x uses the sine and
                // y the negative cosine. Angle 0 is therefore straight up and 270 is left of the
                // hub at pivot height; lane 0 is then lowered by one sprite height.
                placeOnWheel(GameCanvas.spriteList[0], 270, 0);
                GameCanvas.spriteList[0].moveY(spriteHeight);

                playerY = GameCanvas.spriteList[0].getY();
            } else {
                GameCanvas.spriteList[i].setPalette(GameCanvas.config[character * 4 + 2]);
                GameCanvas.spriteList[i].allocAttrs(5);

                // Lane 1 sits at 150 degrees, below and right of the hub. Lane 2 sits at 30
                // degrees, above and right.
                int ang = 150;
                if (i == 2) {
                    ang = 30;
                }
                placeOnWheel(GameCanvas.spriteList[i], ang, i);
            }

            GameCanvas.spriteList[i].setAttr(2, 0);
            setLaneAnimation(i, false);

            GameCanvas.spriteList[i].setAttr(0, 0);
            GameCanvas.spriteList[i].setAttr(4, 0);

            claimLane = -1;
        }

        compactLayout = false;
        // The compact layout is chosen by comparing fieldLimit with the top of lane 2's sprite.
        if (GameCanvas.fieldLimit > GameCanvas.spriteList[2].getY() - spriteHeight) {
            compactLayout = true;
        }

        spinning = false;
        // Mode 0 randomizes the sectors and starts them one screen above, so the round opens with
        // the wheel dropping in.
        setMode(0);

    }

    private static int claimSectorType() {
        // Neutral is 5. During a claim, the claimer's sector id takes that role in layouts and in
        // the end-of-spin check.
        return (claimLane != -1 ? sectorIdFor(claimLane) : 5);
    }

    private static int sectorIdFor(int lane) {
        return 15 + GameCanvas.playerCharacters[lane];
    }

    private static boolean matchesSector(int sector, int lane) {
        // A tap on a neutral sector or on another lane's sector ends the spin. If two lanes share
        // a character, the id matches the first such lane.
        if (sector == 5) {
            return true;
        }

        for (int i = 0; i < 3; i++) {
            if (sector == sectorIdFor(i)) {
                if (i == lane) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    private static boolean isLaneSector(int sector, int lane) {
        // Types 6 to 9 score for any lane, and a lane also scores on its own sector id.
        if (sector >= 6 && sector <= 9) {
            return true;
        }
        if (sector == sectorIdFor(lane)) {
            return true;
        }
        return false;
    }

    private static boolean tryAssignSector(int lane) {
        if (GameCanvas.isDemoPhase()) {
            return false;
        }

        // A lane cannot renew its own claim.
        if (lane == claimLane) {
            return false;
        }

        int maxPowerUps = 1;
        if (lane == 0) {
            maxPowerUps = 1000;
        }

        UnitActor unit = GameCanvas.spriteList[lane];

        int powerUpsUsed = unit.getAttr(4);
        if (powerUpsUsed >= maxPowerUps) {
            return false;
        }

        // The old claim is released first, which turns its sectors back to 5. Every neutral
        // sector, including those, then becomes the new claimer's id.
        if (GameCanvas.activatePowerUp(lane)) {
            releaseSector();
            unit.addAttr(4, 1);

            claimLane = lane;

            int type = claimSectorType();
            for (int i = 0; i < 8; i++) {
                if (sectorStates[i] == 5) {
                    sectorStates[i] = type;
                }
            }
            return true;
        }

        return false;
    }

    private static boolean releaseSector() {
        if (claimLane == -1) {
            return false;
        }

        GameCanvas.deactivatePowerUp(claimLane);

        // Every sector of the claimer's type returns to neutral. This must happen before claimLane
        // is cleared, because claimSectorType reads it.
        int type = claimSectorType();
        for (int i = 0; i < 8; i++) {
            if (sectorStates[i] == type) {
                sectorStates[i] = 5;
            }
        }

        claimLane = -1;
        claimTimer = 0;
        return true;
    }

    private static void createSectors() {
        for (int i = 0; i < 8; i++) {
            sectorSprites[i] = new UnitActor(26, 17);
            // Sector sprites start hidden with animation -1 and are shown only as claim markers
            // (12) or bursts (0).
            sectorSprites[i].setAnimId(-1);
        }
    }

    private static void setMode(int m) {
        mode = m;
        switch (mode) {
            case 0:
                rotation = 0;
                spinSpeed = 0;
                // Starting scrollY at the screen height draws the wheel one screen up. For a
                // height of 320, it drops in over 11 frames at 32 px each.
                scrollY = GameCanvas.screenHeight;
                randomizeSectors();
                break;

            case 1:
                scrollY = 0;
                spinSpeed = 0;
                spinMode = 0;
                // Each spin picks its direction with even odds.
                spinReverse = 0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 2 > 0;
                break;

            case 2:
                spinSpeed = 0;
                break;

        }
    }

    private static void updatePhase() {
        boolean active = false;
        switch (mode) {
            case 0:
                // Mode 0 returns before the spinning flag is written, which leaves it false from
                // mode 2 or from startWheel.
                scrollY -= 32;
                if (scrollY < 0) {
                    scrollY = 0;
                    setMode(1);
                }
                return;

            case 1:
                updateSpin();
                if (spinSpeed != 0) {
                    // A reverse spin keeps rotation in 0 to 359, and a forward spin keeps it in 1
                    // to 360.
                    if (spinReverse) {
                        rotation -= spinSpeed;
                        if (rotation < 0) {
                            rotation += 360;
                        }

                    } else {
                        rotation += spinSpeed;
                        if (rotation > 360) {
                            rotation -= 360;
                        }

                    }

                }

                layoutSectors();
                active = true;
                break;

            // Mode 2 lifts the wheel 32 px per frame. Once it is more than a screen up, setMode(0)
            // lays out new sectors and drops them in.
            case 2:
                scrollY += 32;
                if (scrollY > GameCanvas.screenHeight) {
                    setMode(0);
                }
                break;

            default:
                return;
        }

        spinning = active;
    }

    private static void updateSpin() {

        int nextState;
        switch (spinMode) {
            // Speed rises 2 per frame to a cap of 8 degrees per frame (2, 4, 6, 8) and then
            // cruises.
            case 0:
                spinSpeed += 2;
                if (spinSpeed >= 8) {
                    spinSpeed = 8;
                    nextState = 0 + 2;

                } else {
                    return;
                }
                break;

            // Speed falls from 8 through 6, 4 and 2 to 0, which is clamped to 2. The wheel then
            // creeps and never stops in mode 1.
            case 1:

                spinSpeed -= 2;
                if (spinSpeed < 2) {
                    spinSpeed = 2;
                    nextState = 0 + 3;
                } else {
                    return;

                }

                break;

            // A cruise starts slowing with a chance of 10/101 per frame.
            case 2:

                if (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 101 > 90) {
                    nextState = 0 + 1;

                } else {
                    return;
                }

                break;

            // A creep speeds up again with a chance of 40/101 per frame.
            case 3:

                if (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 101 > 60) {
                    nextState = 0 + 0;
                } else {
                    return;
                }
                break;

            default:
                return;
        }

        spinMode = nextState;
    }

    private static void randomizeSectors() {
        int claimType = claimSectorType();

        for (int i = 0; i < 8; i++) {
            // Picks a type from 4 to 9. Then a 1/7 roll, or a neutral 5, turns the sector into the
            // current claim type, so neutral and claimed sectors never both appear.
            sectorStates[i] = 4 + (GameCanvas.random.nextInt() & 0x7fffffff) % 6;
            if (1 + (GameCanvas.random.nextInt() & 0x7fffffff) % 7 < 2) {
                sectorStates[i] = claimType;
            }

            if (sectorStates[i] == 5) {
                sectorStates[i] = claimType;
            }

            // Sectors of the claim type get the marker animation 12, and all others are hidden.
            if (sectorStates[i] == claimType) {
                sectorSprites[i].setAnimId(12);
            } else {
                sectorSprites[i].setAnimId(-1);
            }
        }

        layoutSectors();
    }

    private static void layoutSectors() {
        for (int i = 0; i < 8; i++) {
            int angle = sectorAngles[i] + rotation;
            // Base angles go up to 315 and rotation up to 360, so one subtraction is enough to
            // bring the sum to 360 or less.
            if (angle > 360) {
                angle -= 360;
            }
            // Sectors sit 10 px inside the ring radius, using the same sine and cosine layout as
            // placeOnWheel.
            sectorX[i] = pivotX + (((radiusX - 10) * GameCanvas.sinDegrees(angle)) >> 10);
            sectorY[i] = pivotY - (((radiusY - 10) * GameCanvas.cosDegrees(angle)) >> 10);

            sectorSprites[i].setLocation(sectorX[i], sectorY[i]);
        }
    }

    private static void updateSectors() {
        // A claim lasts 150 frames and is then released automatically.
        if (claimLane != -1) {
            claimTimer++;
            if (claimTimer > 150) {
                releaseSector();
            }
        }

        for (int i = 0; i < 3; i++) {

            UnitActor unit = GameCanvas.spriteList[i];
            int state = unit.getAttr(0);
            int type = unit.getType();
            switch (state) {
                case 0: {

                    int tap = 0;

                    int sectorState = -1;

                    int sector = findSectorAt(unit);
                    if (sector != -1) {
                        sectorState = sectorStates[sector];
                    }

                    // Lane 0 takes this branch outside the demo phase while the wheel is not
                    // spinning. It neither claims (i != 0) nor taps (spinning is false) here, so
                    // it stays idle.
                    if (type != 23 || GameCanvas.isDemoPhase() || (!spinning)) {
                        // While no lane holds a claim, an AI lane claims with a chance of 1/301
                        // per frame and then rereads its sector, because the claim may have
                        // recoloured it.
                        if (claimLane == -1) {
                            if (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 301 < 1) {
                                if (i != 0) {
                                    tryAssignSector(i);
                                    if (sector != -1) {
                                        sectorState = sectorStates[sector];
                                    }
                                }
                            }

                        }

                        // AI taps with a chance of 5/51 on a matching or empty sector and 15/51 on
                        // anything else, which includes scoring sectors.
                        if (spinning) {
                            if (matchesSector(sectorState, i)) {
                                if (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 51 < 5) {
                                    tap = 1;
                                }
                            } else if (sectorState == 4) {
                                if (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 51 < 5) {
                                    tap = 1;
                                }
                            } else {
                                if (0 + (GameCanvas.random.nextInt() & 0x7fffffff) % 51 < 15) {
                                    tap = 1;
                                }
                            }
                        }

                    } else {
                        if (GameCanvas.isJustPressed(16416L, 16416L)) {

                            tap = 1;
                        }
                        if (GameCanvas.isJustPressed(1L, 1L)) {

                            tryAssignSector(i);
                            if (sector != -1) {
                                sectorState = sectorStates[sector];

                            }
                        }
                    }

                    // When sector is -1, sectorState stays -1. Both matchesSector and isLaneSector reject it,
                    // because lane ids start at 15. So sectorStates is only indexed on the
                    // branches where sector is a real sector.
                    if (tap != 0) {
                        // A matching tap empties the sector, plays burst animation 0 and lifts the
                        // wheel. The unit then enters state 1.
                        if (matchesSector(sectorState, i)) {
                            sectorStates[sector] = 4;
                            sectorSprites[sector].setAnimId(0);

                            // Ending the spin here also makes spinning false from the next
                            // updatePhase on, which blocks further taps until the next spin.
                            setMode(2);
                            unit.setAttr(0, 1);

                        } else {
                            if (isLaneSector(sectorState, i)) {
                                // attrs[2] is the score passed to rankPowerUps and drawHudAt.
                                unit.addAttr(2, 1);
                                GameCanvas.invalidateHudSlot(i);

                                sectorStates[sector] = 4;
                                unit.setAttr(0, 2);
                                sectorSprites[sector].setAnimId(-1);

                            } else {

                                unit.setAttr(0, 2);
                            }

                        }
                        setLaneAnimation(i, true);
                    }

                    break;
                }

                // State 1 waits for the tap animation, then shows animation 8 and locks the unit
                // for 45 frames in state 3.
                case 1:
                    if (unit.isAnimDone()) {
                        unit.setAnimId(8);
                        unit.setAttr(0, 3);
                        unit.setAttr(3, 45);
                    }

                    break;

                // State 2 returns the unit to idle once its tap animation ends.
                case 2:
                    if (unit.isAnimDone()) {
                        setLaneAnimation(i, false);
                        unit.setAttr(0, 0);
                    }

                    break;

                // State 3 counts attrs[3] down from 45 and frees the unit when it reaches 0.
                case 3: {
                    unit.addAttr(3, -1);
                    if (unit.getAttr(3) == 0) {
                        setLaneAnimation(i, false);
                        unit.setAttr(0, 0);

                    }
                    break;
                }
            }

        }

    }

    private static int findSectorAt(UnitActor unit) {

        int unitAngle = unit.getAttr(1);
        for (int i = 0; i < 8; i++) {
            int angle = sectorAngles[i] + rotation;
            if (angle > 360) {
                angle -= 360;
            }

            // Returns the first sector within 18 degrees of the unit's fixed angle. Sectors are 45
            // degrees apart, so a 9 degree gap between windows returns -1.
            int diff = angle - unitAngle;
            if (diff < 0) {
                diff = -diff;
            }

            if (diff < 18) {
                return i;
            }
        }
        return -1;
    }

    private static void setLaneAnimation(int lane, boolean tapped) {

        if (lane == 0) {
            // Lanes 0 and 1 share tap animation 38, and lane 2 uses 39. Idle animations are 0, 3
            // and 2.
            GameCanvas.spriteList[lane].setAnimId(tapped ? 38 : 0);
        } else if (lane == 1) {
            GameCanvas.spriteList[lane].setAnimId(tapped ? 38 : 3);
        } else {
            GameCanvas.spriteList[lane].setAnimId(tapped ? 39 : 2);
        }
    }

    private static void placeOnWheel(UnitActor actor, int angle, int unit) {

        actor.setAttr(1, angle);

        int offset = 3;
        // Only character 4 at 150 degrees gets the extra 4 px.
        if (GameCanvas.playerCharacters[unit] == 4 && angle == 150) {
            offset += 4;
        }

        // Units sit outside the ring, 6 px beyond the radius, or 10 px for initialIds 4 at 150
        // degrees. attrs[1] keeps the angle for findSectorAt.
        actor.setLocation(pivotX + (((radiusX + 3 + offset) * GameCanvas.sinDegrees(angle)) >> 10),
                pivotY - (((radiusY + 3 + offset) * GameCanvas.cosDegrees(angle)) >> 10));
    }

    private static void checkRoundEnd() {
        int opp = 0;
        int my = 0;

        // my counts sectors of the claim type. opp counts any other type above 5, which means
        // scoring sectors or another lane's sectors.
        for (int i = 0; i < 8; i++) {
            if (sectorStates[i] == claimSectorType()) {
                my++;

            } else if (sectorStates[i] > 5) {
                opp++;
            }
        }
        // The spin ends when fewer than two such other sectors remain or no claim-type sector is
        // left. This runs in every mode, so a new layout that fails the test sends mode 0 straight
        // to mode 2 and a fresh layout.
        if (opp < 2 || my == 0) {
            setMode(2);
        }
    }

    public static void updateWheel() {

        // The phase and rotation update before the taps, so findSectorAt sees this frame's
        // rotation.
        updatePhase();

        if (!GameCanvas.isResultsPhase()) {
            updateSectors();
            checkRoundEnd();

            for (int i = 0; i < 3; i++) {
                GameCanvas.spriteList[i].update();
            }
        }

        hub.update();

        // Bursts (animation 0) hide themselves once they finish. Claim markers keep playing.
        for (int i = 0; i < 8; i++) {
            if (sectorSprites[i].animId == 0) {
                if (sectorSprites[i].isAnimDone()) {
                    sectorSprites[i].setAnimId(-1);
                }

            }

            sectorSprites[i].update();
        }

        if (!GameCanvas.isResultsPhase()) {
            // Integer division makes this true for timeLeft from -999 to 999, so the final scores
            // are sent on every frame in that window until results begin.
            if (GameCanvas.timeLeft / 1000 == 0) {
                GameCanvas.endMinigameByScores(GameCanvas.spriteList[0].getAttr(2), GameCanvas.spriteList[1].getAttr(2), GameCanvas.spriteList[2].getAttr(2));
            }
        }

    }

    private static void initSectorAngles() {

        for (int i = 0; i < 8; i++) {
            // Eight sectors 45 degrees apart, starting straight up at 0.
            sectorAngles[i] = i * 45;
        }
    }

    public static void releaseWheel() {

        // The buffer and its Graphics are shared with the paint game and must be recreated by
        // createWheel or loadImages before reuse.
        GameCanvas.buffer = null;
        GameCanvas.bufferGraphics = null;

        hub = null;
        sectorSprites = null;
        sectorAngles = null;
        sectorStates = null;
        sectorSprites = null;
        sectorX = null;
        sectorY = null;
    }

}
