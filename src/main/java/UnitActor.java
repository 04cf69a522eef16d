/*
 * Models one on-screen actor with a fixed-point position, a sprite animation cursor and an int
 * attribute array whose slots mean whatever the last init method gave them. The same class serves
 * as the boxes on board squares, board-game players, platforms and jumpers in a jumping game, and
 * riders that paint territory. update advances the animation unless the static flag is set, then
 * dispatches by type to the player state machine, the jumper logic or the rider logic; draw
 * renders through the shared GameCanvas.sprites table. Role methods index attrs directly, so an
 * init method (initTile, initPlayer, initPlatform, initJumper, initRider) must run before them, as
 * attrs starts null. Jumpers share the static grid of platforms, and riders write into the static
 * mapData.
 */
import javax.microedition.lcdui.Graphics;

public final class UnitActor {
    /**
     * Horizontal position in fixed point: the pixel value shifted left by FIXED_SHIFT, so 5 pixels
     * is stored as 5120 and getX recovers 5.
     */
    public int posX;

    public int posY;

    /**
     * Board-player state used by updateByState: 0 idle, 1 waiting for the camera, 2 walking, 3
     * dice roll, 4 landing after the roll, 8 paused after a flag-4 square; other values do nothing
     * there.
     */
    public byte state;

    /**
     * Stored as a signed byte and read through getType as 0..255, which lets 149 fit; -1 reads
     * back as 255 and matches none of the role constants.
     */
    public byte type;

    public byte subType;

    /**
     * Index into GameCanvas.sprites; -1 means the actor is neither drawn nor animated.
     */
    public int spriteIndex;

    /**
     * Copied into the shared sprite's sheetFrame right before each draw, so each actor picks its
     * own sheet frame from one sprite object.
     */
    public byte frame;

    /**
     * Copied into the sprite's variant before drawing, alongside frame.
     */
    public byte palette;

    /**
     * Current animation within the sprite, or -1 for none, which hides the actor and stops
     * advanceFrame.
     */
    public int animId;
    /**
     * Animation to switch to once the current one ends; -2 means no follow-up, and every setAnimId
     * call clears it, so a chain is one link long.
     */
    public int nextAnimId;

    /**
     * Position within the current animation; the element read is animElemStarts[animId] +
     * sequenceIndex.
     */
    public int sequenceIndex;

    /**
     * Ticks spent on the current element, compared against its duration byte in advanceFrame.
     */
    public int frameTicks;

    /**
     * Ticks since the animation started or last wrapped; zeroed on a hold frame or a wrap, which
     * isAnimDone relies on.
     */
    public int elapsedTicks;

    /**
     * Also passed to drawElement as its last argument; bit 0x100 skips update entirely and bit
     * 0x200 only stops the animation.
     */
    public int flags;

    /**
     * Set when a hold frame is reached or the sequence wraps; cleared only by resetAnimState.
     */
    public boolean animDone;

    /**
     * Cached when an animation starts: true when its last element has a nonzero duration, so it
     * wraps instead of holding.
     */
    public boolean looping;

    /**
     * Capacity that the attribute accessors check against; allocAttrs never lowers it while
     * reusing the array.
     */
    public int attrCount;

    /**
     * Per-role slots; the layout for each role is described at its init method.
     */
    public int[] attrs;

    /**
     * Milliseconds from System.currentTimeMillis marking the start of a timed action: a dice roll,
     * a platform tilt (1000 ms limit) or a launch (5000 ms limit).
     */
    public long lastActionTime;

    public byte hidden;

    /**
     * Rows 0..15 are the per-tick pixel step for each of 16 headings, starting at +y and reaching
     * +x at heading 4, -y at 8 and -x at 12. Rows 16..31 are a second small offset per heading
     * that updateRider scales for its wobble; for heading 4 the step is (2, 0) and row 20 gives
     * (0, -1).
     */
    public static byte[][] directionOffsets = new byte[][] {
     {0, 2}, // 0
     {1, 2}, // 1
     {2, 2}, // 2
     {2, 1}, // 3
     {2, 0}, // 4
     {2, -1}, // 5
     {2, -2}, // 6
     {1, -2}, // 7
     {0, -2}, // 8
     {-1, -2}, // 9
     {-2, -2}, // 10
     {-2, -1}, // 11
     {-2, 0}, // 12
     {-2, 1}, // 13
     {-2, 2}, // 14
     {-1, 2}, // 15
     {1, 0}, // 16
     {1, -1}, // 17
     {1, -1}, // 18
     {1, -1}, // 19
     {0, -1}, // 20
     {-1, -1}, // 21
     {-1, -1}, // 22
     {-1, -1}, // 23
     {-1, 0}, // 24
     {-1, 1}, // 25
     {-1, 1}, // 26
     {-1, 1}, // 27
     {0, -1}, // 28
     {-1, 1}, // 29
     {-1, 1}, // 30
     {-1, 1}, // 31
     };

    /**
     * Wobble multipliers for phases 0..3, so the second offset goes 0, +1, 0, -1 over four ticks.
     */
    public static byte[] axisSigns = new byte[] {
        0, 1, 0, -1
    };

    /**
     * One byte per screen pixel, row by row with width screenWidth; a rider writes its color value
     * into the cells under its trail.
     */
    public static byte[] mapData;

    /**
     * Platform rows and columns shared by every jumper, indexed [row][column]; initJumper stores
     * it.
     */
    public static UnitActor[][] grid;

    // Positions are kept in fixed point with this many fractional bits
    public static final int FIXED_SHIFT = 10;

    private static final int FLAG_DISABLED = 0x100;

    private static final int FLAG_STATIC = 0x200;

    /**
     * Compared against getType in update and draw to pick the role logic; other types only
     * animate.
     */
    public static final int UNIT_TYPE_BOARD_PLAYER = 149;
    public static final int UNIT_TYPE_JUMPER = 18;
    public static final int UNIT_TYPE_RIDER = 20;

    /**
     * With no sprite, no animation and type 255 through getType, update and draw do nothing until
     * those fields are set.
     */
    public UnitActor() {
        animId = -1;
        nextAnimId = -2;
        spriteIndex = -1;
        type = -1;
        frame = 0;
        palette = 0;
    }

    /**
     * Gives a sprite and type but no animation yet; state starts at -1, which matches no
     * updateByState case.
     */
    public UnitActor(int type, int spriteIndex) {
        animId = -1;
        nextAnimId = -2;
        state = -1;
        this.spriteIndex = spriteIndex;        
        this.type = (byte) type;
        frame = 0;
        palette = 0;
    }

    /**
     * offsetX and offsetY are raw fixed-point values, not pixels, since they go straight into posX
     * and posY.
     */
    public UnitActor(int type, int offsetX, int offsetY, int spriteIndex, int subType) {
        nextAnimId = -2;
        posX = offsetX;
        posY = offsetY;
        state = -1;
        this.spriteIndex = spriteIndex;
        this.type = (byte) type;
        this.subType = (byte) subType;
        frame = 0;
        palette = 0;
    }

    /**
     * The animation advances before the role logic, so role code sees this tick's isAnimDone and
     * sequenceIndex; each role handler returns, so only one runs.
     */
    public final void update() {
        if ((flags & FLAG_DISABLED) != 0) {
            return;
        }
        if ((flags & FLAG_STATIC) == 0) {
            advanceFrame();
        }
        if (getType() == UNIT_TYPE_BOARD_PLAYER) {
            updateByState();
            return;
        }
        if (getType() == UNIT_TYPE_JUMPER) {
            updateJumper();
            return;
        }
        if (getType() == UNIT_TYPE_RIDER) {
            updateRider();
            return;
        }
    }

    /**
     * The sprite object is shared by every actor with the same spriteIndex, so frame and palette
     * must be written into it immediately before drawElement. Riders then draw their overlay on
     * top.
     */
    public final void draw(Graphics g) {
        if (spriteIndex == -1 || animId == -1) {
            return;
        }
        int dx = posX >> FIXED_SHIFT;
        int dy = posY >> FIXED_SHIFT;
        GameCanvas.sprites[spriteIndex].sheetFrame = frame;
        GameCanvas.sprites[spriteIndex].variant = palette;
        GameCanvas.sprites[spriteIndex].drawElement(g, animId, sequenceIndex, dx, dy, flags);
        if (getType() == UNIT_TYPE_RIDER) {
            drawOverlay(g);
        }
    }

    public final void setFrame(int v) {
        this.frame = (byte) v;
    }

    public final void setPalette(int v) {
        this.palette = (byte) v;
    }

    public final void setState(int s) {
        if (s == this.state) {
            return;
        }
        this.state = (byte) s;
    }

    /**
     * Clears any pending follow-up first, so calling this directly cancels a chain set by
     * setAnimWithNext.
     */
    public final void setAnimId(int id) {
        nextAnimId = -2;
        applyAnim((short)id);
    }

     public final void setAnim(short id) {
        nextAnimId = -2;
        applyAnim(id);
    }

    /**
     * applyAnim leaves nextAnimId alone, so the follow-up set afterwards survives;
     * setAnimWithNext(30, 31) plays 30 and advanceFrame then switches to 31.
     */
    private void setAnimWithNext(int newAnimId, int newNextAnimId) {
        applyAnim((short)newAnimId);
        nextAnimId = newNextAnimId;
    }

    /**
     * Requesting the current id returns before resetAnimState, so role code can call setAnimId
     * every tick without restarting the animation.
     */
    private void applyAnim(short newAnimId) {
        if (newAnimId == animId) {
            return;
        }
        animId = newAnimId;
        if (animId == -1) {
            return;
        }
        resetAnimState();
        // A nonzero delay on the last frame means the animation loops; looping then keeps
        // isAnimDone false even after each wrap.
        looping = (GameCanvas.sprites[spriteIndex].elemDurations[GameCanvas.sprites[spriteIndex].animElemStarts[animId] + (getAnimFrameCount() - 1)] & 0xff) != 0;
    }

    /**
     * Rewinds to the first element; applyRiderAnim calls it after setAnimId to force a restart
     * even when the id is unchanged.
     */
    public final void resetAnimState() {
        elapsedTicks = 0;
        sequenceIndex = 0;
        frameTicks = 0;
        animDone = false;
    }

    /**
     * Each duration byte is read unsigned, so elements last 1..255 ticks and 0 marks a hold frame.
     * For durations 3, 3, 0 the actor shows element 0 for three ticks, element 1 for three more,
     * then rests on element 2 with animDone set; had the last duration been nonzero it would wrap
     * to element 0 instead, also setting animDone.
     */
    public final void advanceFrame() {
        if (spriteIndex == -1 || animId == -1) {
            return;
        }
        int frameDuration = GameCanvas.sprites[spriteIndex].elemDurations[GameCanvas.sprites[spriteIndex].animElemStarts[animId] + sequenceIndex] & 0xff;
        // On a hold frame elapsedTicks is zeroed every tick, so a holding animation keeps
        // reporting isAnimDone; a pending follow-up starts here.
        if (frameDuration == 0) {
            elapsedTicks = 0;
            animDone = true;
            if (nextAnimId != -2) {
                setAnimId(nextAnimId);
            }
            return;
        }
        elapsedTicks++;
        frameTicks++;
        if (frameTicks >= frameDuration) {
            //  Comienza en el primer frame, lo repite segun el tiempo que se lo indica la secuencia de animacion
            frameTicks = 0;
            sequenceIndex++;
            // Reaching the animation's length wraps to element 0 and flags the end; a follow-up
            // animation replaces the wrapped one in the same tick.
            if (sequenceIndex >= GameCanvas.sprites[spriteIndex].animLengths[animId]) {
                animDone = true;
                elapsedTicks = 0;
                sequenceIndex = 0;
                frameTicks = 0;
                if (nextAnimId != -2) {
                    setAnimId(nextAnimId);
                }
            }
        }
    }

    /**
     * Uses integer halving: a 5-element animation is at its midpoint on element 2. The check stays
     * true for every tick that element lasts.
     */
    private boolean atMidpoint() {
        if (spriteIndex == -1 || animId == -1) {
            return false;
        }
        if (sequenceIndex == (GameCanvas.sprites[spriteIndex].animLengths[animId] / 2)) {
            return true;
        }
        return false;
    }

    public final boolean isAnimDone() {
        if (looping) {
            return false;
        }
        // True only for an animation resting on a hold frame, or on the one tick after a wrap
        // before elapsedTicks counts up again; looping rules out the second case.
        if (elapsedTicks == 0 && animDone) {
            return true;
        }
        return false;
    }

    public final void setLocation(int x, int y) {
        // FIXED_SHIFT 10 stores 3 as 3072; getX drops the fraction again.
        posX = x << UnitActor.FIXED_SHIFT;
        posY = y << UnitActor.FIXED_SHIFT;
    }

    public final void setX(int x) {
        posX = x << UnitActor.FIXED_SHIFT;
    }

    public final void setY(int y) {
        posY = y << UnitActor.FIXED_SHIFT;
    }

    /**
     * The arithmetic shift floors, so a fixed-point -512 gives -1, not 0.
     */
    public final int getX() {
        return posX >> UnitActor.FIXED_SHIFT;
    }

    public final int getY() {
        return posY >> UnitActor.FIXED_SHIFT;
    }

    /**
     * These take raw fixed-point values, so moveFixed(512, 0) moves half a unit.
     */
    public final void setFixedPos(int x, int y) {
        posX = x;
        posY = y;
    }

    /**
     * Returns 0 without an animation instead of reading the sprite tables.
     */
    public final int getSpriteWidth() {
        if (spriteIndex == -1 || animId == -1) {
            return 0;
        }
        return GameCanvas.sprites[spriteIndex].getFrameWidth(animId, sequenceIndex);
    }

    /**
     * Offsets are whole pixels, converted to fixed point before adding.
     */
    private void moveBy(int x, int y) {
        posX += (x << UnitActor.FIXED_SHIFT);
        posY += (y << UnitActor.FIXED_SHIFT);
    }

    public final void moveX(int x) {
        posX += (x << UnitActor.FIXED_SHIFT);
    }

    public final void moveY(int y) {
        posY += (y << UnitActor.FIXED_SHIFT);
    }

    public final void moveFixed(int x, int y) {
        posX += x;
        posY += y;
    }

    public final void moveFixedY(int y) {
        posY += y;
    }

    /**
     * Reads the element count without any range check on spriteIndex or animId.
     */
    private int getAnimFrameCount() {
        return GameCanvas.sprites[spriteIndex].animLengths[animId];
    }

    /**
     * Grows by discarding a smaller array and allocating a fresh zero-filled one; otherwise the
     * existing array is reused and zeroed. attrCount keeps the larger size when shrinking:
     * allocAttrs(17) then allocAttrs(9) leaves attrCount 17 and clears all 17 slots.
     */
    public final void allocAttrs(int size) {
        if (attrs != null && size > attrCount) {
            attrs = null;
        }
        if (attrs == null) {
            attrCount = size;
            attrs = new int[attrCount];
            return;
        }
        for (int i = 0; i < attrCount; i++) {
            attrs[i] = 0;
        }
    }

    /**
     * High out-of-range indices return Integer.MAX_VALUE rather than throwing; negative indices
     * are not checked.
     */
    public final int getAttr(int index) {
        if (index >= attrCount) {
            return Integer.MAX_VALUE;
        }
        return (attrs[index]);
    }

    /**
     * Returns false instead of writing when the array is missing or the index is at or beyond
     * attrCount; addAttr follows the same rule.
     */
    public final boolean setAttr(int index, int value) {
        if (attrs == null || index >= attrCount) {
            return false;
        }
        attrs[index] = value;
        return true;
    }

    public final boolean addAttr(int index, int delta) {
        if (attrs == null || index >= attrCount) {
            return false;
        }
        attrs[index] += delta;
        return true;
    }

    /**
     * Masks the byte to 0..255: type 149 is stored as -107 and read back as 149.
     */
    public final int getType() {
        return this.type & 0xFF;
    }

    /**
     * Box layout: attrs[0] owner player index or -1 for unowned, attrs[1] level 0..3. An unowned
     * box has no animation, so it is not drawn until setOwner.
     */
    public final void initTile() {
        allocAttrs(2);
        attrs[0] = -1;
        attrs[1] = 0;
        setAnimId(-1);
    }

    /**
     * The first owner raises the box to level 1 and shows animation 0; later owners keep the
     * level. Animation ids track level - 1, so levels 1..3 use animations 0..2.
     */
    public final void setOwner(int owner) {
        if (attrs[0] == -1) {
            attrs[1] = 1;
            setAnimId(attrs[1] - 1);
        }
        attrs[0] = owner;
        // The box takes the owner's character as its sheet frame, so it is drawn in that player's
        // look.
        frame = (byte) GameCanvas.playerCharacters[attrs[0]];
        // For owner 0 only, checks whether every square flagged 0x10 now has a box owned by 0, and
        // if so records that for the stats.
        if (owner == 0) {
            boolean ownsAll = true;
            for (int i = 0; i < GameCanvas.squareCount; i++) {
                if ((GameCanvas.squareFlags[i] & 0x10) != 0 && GameCanvas.squareBoxes[i].getOwner() != owner) {
                    ownsAll = false;
                    break;
                }
            }
            if (ownsAll) {
                GameCanvas.countAllBoxesOwned();
                GameCanvas.checkAchievements();
            }
            return;
        }
    }

    public final int getOwner() {
        return attrs[0];
    }

    /**
     * Never drops below level 1 once owned.
     */
    public final void downgradeLevel() {
        if (attrs[1] > 1) {
            attrs[1]--;
            setAnimId(attrs[1] - 1);
        }
    }

    /**
     * Capped at level 3.
     */
    public final void upgradeLevel() {
        if (attrs[1] < 3) {
            attrs[1]++;
            setAnimId(attrs[1] - 1);
        }
    }

    public final int getLevel() {
        return attrs[1];
    }

    /**
     * Reapplies the owner's look and level animation, for when playerCharacters changes; unowned
     * boxes are skipped.
     */
    public final void refreshOwnerLook() {
        if (attrs[0] != -1) {
            frame = (byte) GameCanvas.playerCharacters[attrs[0]];
            setAnimId(attrs[1] - 1);
        }
    }

    public final void centerCamera() {
        // The camera's target: GameCanvas.updateCamera moves the camera there within the board's
        // limits (the camera itself set here, unclamped, drew the pieces off their squares).
        GameCanvas.targetX = posX - (GameCanvas.screenWidth / 2 << FIXED_SHIFT);
        GameCanvas.targetY = posY - ((GameCanvas.screenHeight - 20) / 2 << FIXED_SHIFT);
        GameCanvas.prevCameraX = -1;
        GameCanvas.prevCameraY = -1;
        GameCanvas.focusX = posX;
        GameCanvas.focusY = posY;
    }

    /**
     * attrs[13] keeps the signed step count used when the roll ends; the cursor item plays
     * animation 9 over the player and state 3 waits for it.
     */
    public final void startDiceRoll(int steps) {
        attrs[13] = steps;
        lastActionTime = System.currentTimeMillis();
        setAnimId(1);
        GameCanvas.cursorItem.setLocation(getX(), getY());
        GameCanvas.cursorItem.setAnimId(9);
        setState(3);
    }

    public final int getBonusCount() {
        return attrs[0];
    }

    public final int getPosition() {
        return attrs[5];
    }

    public final int getPreviousPosition() {
        return attrs[6];
    }

    public final int getPreviousDistance() {
        return attrs[4];
    }

    public final int getDistance() {
        return attrs[3];
    }

    public final boolean isOnLap() {
        if (attrs[14] == 1) {
            return true;
        }
        return false;
    }

    public final void setOnLap(boolean onLap) {
        attrs[14] = onLap ? 1 : 0;
        if (!onLap) {
            GameCanvas.invalidateHud();
        }
    }

    public final int getScore() {
        return attrs[1];
    }

    public final int getTokens() {
        return attrs[2];
    }

    public final void setTokens(int tokens) {
        attrs[2] = tokens;
    }

    public final void addScore(int amount) {
        attrs[1] += amount;
        GameCanvas.queueKey(2);
        GameCanvas.addBonus(attrs[16], amount, true);
        if (attrs[16] == 0) {
            GameCanvas.addCookiesGained(amount);
            GameCanvas.checkAchievements();
        }
    }

    public final int takeScore(int amount) {
        int taken;
        if (attrs[1] < amount) {
            taken = attrs[1];
            attrs[1] = 0;
        } else {
            taken = amount;
            attrs[1] = attrs[1] - amount;
        }
        GameCanvas.addBonus(attrs[16], -taken, true);
        return taken;
    }

    public final int loseScore(int amount) {
        int taken = takeScore(amount);
        GameCanvas.queueKey(4);
        return taken;
    }

    public final void addTokens(int amount) {
        GameCanvas.queueKey(8);
        attrs[2] += amount;
        GameCanvas.addBonus(attrs[16], amount, false);
        if (attrs[16] == 0) {
            GameCanvas.addTokensGained(amount);
            GameCanvas.checkAchievements();
        }
    }

    public final void removeTokens(int amount) {
        attrs[2] -= amount;
        GameCanvas.addBonus(attrs[16], -amount, false);
    }

    /**
     * Starts one step from the current square: clears the per-axis progress, picks a new velocity
     * from the square's flags and shows the matching walk animation if there is one.
     */
    private void beginStep() {
        GameCanvas.maybeShowSpeech(attrs[16]);
        attrs[9] = 0;
        attrs[10] = 0;
        computeStepDirection();
        if (attrs[7] >= 0) {
            setAnimId(attrs[7]);
        }
    }

    /**
     * Player layout: [0] bonus squares this turn, [1] score starting at 10, [2] tokens starting at
     * 1, [3] total squares moved and [4] its value at turn start, [5] current square and [6] its
     * value at turn start, [7] walk animation or -1, [8] steps left, [9]/[10] x/y progress in the
     * current step, [11]/[12] per-tick x/y speed, [13] dice steps, [14] lap flag, [16] player
     * index.
     */
    public final void initPlayer(int player) {
        allocAttrs(17);
        attrs[16] = player;
        attrs[14] = 0;
        attrs[1] = 10;
        attrs[2] = 1;
        attrs[11] = 0;
        attrs[12] = 0;
        attrs[5] = 0;
        attrs[6] = 0;
        attrs[3] = 0;
        attrs[4] = 0;
        setState(0);
        setAnimId(1);
    }

    public final boolean isIdle() {
        if (state == 0) {
            return true;
        }
        return false;
    }

    /**
     * Nonzero GameCanvas.cheatMoves0, cheatMoves1 and cheatMoves2 replace the rolled steps for
     * players 0, 1 and 2 respectively.
     */
    public final void startTurn(int steps) {
        if (attrs[16] == 0 && GameCanvas.cheatMoves0 != 0) {
            steps = GameCanvas.cheatMoves0;
        }
        if (attrs[16] == 1 && GameCanvas.cheatMoves1 != 0) {
            steps = GameCanvas.cheatMoves1;
        }
        if (attrs[16] == 2 && GameCanvas.cheatMoves2 != 0) {
            steps = GameCanvas.cheatMoves2;
        }
        // Ignored while already walking. A roll of 8 earns a token before the move.
        if (state != 2) {
            attrs[6] = attrs[5];
            attrs[4] = attrs[3];
            attrs[8] = steps;
            if (steps == 8) {
                addTokens(1);
            }
            // Snaps to the current square in pixels; beginStep's walk animation is replaced by
            // animation 1 just below, and state 1 restores it once the camera has stopped.
            setLocation(GameCanvas.squareX[attrs[5]], GameCanvas.squareY[attrs[5]]);
            beginStep();
            centerCamera();
            attrs[0] = 0;
            setState(1);
            setAnimId(1);
        }
    }

    /**
     * Only touches the box on the player's square when boxes exist and that box has the wanted
     * type.
     */
    private void animateCurrentTile(int tileType, int anim, int nextAnim) {
        UnitActor tile;
        if (GameCanvas.squareBoxes != null && (tile = GameCanvas.squareBoxes[attrs[5]]) != null && tile.getType() == tileType) {
            tile.setAnimWithNext(anim, nextAnim);
        }
    }

    /**
     * Square flag bits choose the heading: 0x8000 up (-y), 0x10000 down, 0x20000 left, 0x40000
     * right, with walk animations 4..7. Later checks override earlier ones on the same axis, so a
     * square with both 0x20000 and 0x40000 walks right. Without any of these bits the speed is
     * zero and attrs[7] is -1.
     */
    private void computeStepDirection() {
        attrs[11] = 0;
        attrs[12] = 0;
        int tileFlags = GameCanvas.squareFlags[attrs[5]];
        attrs[7] = -1;
        if ((tileFlags & 0x8000) != 0) {
            attrs[12] = -GameCanvas.moveSpeed;
            attrs[7] = 4;
        }
        if ((tileFlags & 0x10000) != 0) {
            attrs[12] = GameCanvas.moveSpeed;
            attrs[7] = 5;
        }
        if ((tileFlags & 0x20000) != 0) {
            attrs[11] = -GameCanvas.moveSpeed;
            attrs[7] = 6;
        }
        if ((tileFlags & 0x40000) != 0) {
            attrs[11] = GameCanvas.moveSpeed;
            attrs[7] = 7;
        }
        // Diagonal steps move slower vertically
        if (attrs[11] != 0 && attrs[12] != 0) {
            // With speed 4, a diagonal step moves 4 in x and 2 in y per tick.
            attrs[12] >>= 1;
        }
    }

    /**
     * Either ends the move at once when no steps remain, or starts the next step and applies its
     * first tick of movement immediately, as state 2 would.
     */
    public final void continueMove() {
        if (attrs[8] == 0) {
            setState(0);
            setAnimId(1);
            return;
        }
        beginStep();
        setState(2);
        attrs[9] += attrs[11] > 0 ? attrs[11] : -attrs[11];
        attrs[10] += attrs[12] > 0 ? attrs[12] : -attrs[12];
        moveBy(attrs[11], attrs[12]);
        centerCamera();
    }

    /**
     * Runs only when GameCanvas.gameMode is 80; otherwise the player stays frozen in its state.
     */
    private void updateByState() {
        if (GameCanvas.gameMode != 80) {
            return;
        }
        switch (state) {
            // Idle: keeps the box of type 160 or 162 under the player animating; applyAnim ignores
            // the repeated request each tick.
            case 0:
                animateCurrentTile(160, 5, 0);
                animateCurrentTile(162, 6, 2);
                return;
            case 1:
                if (GameCanvas.isCameraMoving()) {
                    return;
                }
                // Once the camera settles, players are spread out and walking begins in this same
                // tick through the fall-through.
                setState(2);
                GameCanvas.spreadPlayers(attrs[16] + 1);
                if (attrs[7] >= 0) {
                    setAnimId(attrs[7]);
                }
                // falls through into the moving state
            case 2:
                // A step ends once either axis has covered 16 units, so diagonal steps are paced
                // by x. Speed 2 takes 8 ticks per straight step.
                if (attrs[9] >= 16 || attrs[10] >= 16) {
                    // Step complete: advance one square. Wrapping past the last square clears the
                    // lap flag and restarts at square 0.
                    attrs[5]++;
                    attrs[3]++;
                    if (attrs[5] >= GameCanvas.squareCount) {
                        setOnLap(false);
                        attrs[5] = 0;
                    }
                    // Squares flagged 0x40 give one point and count toward this turn's bonus
                    // total.
                    if ((GameCanvas.squareFlags[attrs[5]] & 0x40) != 0) {
                        GameCanvas.invalidateHudSlot(attrs[16]);
                        GameCanvas.setActiveActor(attrs[5]);
                        attrs[1]++;
                        attrs[0]++;
                        if (attrs[16] == 0) {
                            GameCanvas.addCookiesGained(1);
                            GameCanvas.checkAchievements();
                        }
                    }
                    // Squares flagged 0x80000 are passed without using up a step.
                    if ((GameCanvas.squareFlags[attrs[5]] & 0x80000) == 0) {
                        attrs[8]--;
                    }
                    // Squares flagged 4 settle rewards each time the player crosses or stops on
                    // them; at 400 points or more the player wins and the game goes to state 6.
                    if ((GameCanvas.squareFlags[attrs[5]] & 4) != 0) {
                        settleLanding(attrs[8]);
                        if (attrs[1] >= 400) {
                            setState(0);
                            setAnimId(41);
                            if (attrs[16] == 0) {
                                GameCanvas.countBoardWin();
                                GameCanvas.checkAchievements();
                            }
                            GameCanvas.winnerIndex = attrs[16];
                            // The runner-up is the other player with the highest score above 0; on
                            // a tie the lower index wins, and if both others have 0 runnerUpIndex
                            // is left unchanged.
                            int bestScore = 0;
                            for (int i = 0; i < 3; i++) {
                                if (i != attrs[16] && GameCanvas.playerActors[i].attrs[1] > bestScore) {
                                    bestScore = GameCanvas.playerActors[i].attrs[1];
                                    GameCanvas.runnerUpIndex = i;
                                }
                            }
                            GameCanvas.setState(6);
                            return;
                        }
                        // Player 0 is paused in state 8 with a label showing the points still
                        // needed, such as 27 at 373 points, and a rival picked at random from the
                        // characters of players 1 and 2; other players walk on.
                        if (attrs[16] == 0) {
                            GameCanvas.setPauseTimer(3);
                            GameCanvas.rivalId = GameCanvas.playerCharacters[1 + (GameCanvas.random.nextInt() & 0x7fffffff) % 2];
                            int remaining = 400 - getScore();
                            GameLogic.setPlaceholder(new StringBuffer().append("").append(remaining).toString());
                            GameCanvas.showLabel(102);
                            setAnimId(1);
                            setState(8);
                            return;
                        }
                    }
                    if (attrs[8] == 0) {
                        setState(0);
                        setAnimId(1);
                        return;
                    }
                    // More steps left: begin the next one and fall through to move in the same
                    // tick, so walking never pauses between squares.
                    beginStep();
                }
                // Progress counts absolute distance per axis, which the step-end check compares
                // with 16.
                attrs[9] += attrs[11] > 0 ? attrs[11] : -attrs[11];
                attrs[10] += attrs[12] > 0 ? attrs[12] : -attrs[12];
                moveBy(attrs[11], attrs[12]);
                centerCamera();
                return;
            case 3:
                // Dice state: the player vanishes while the cursor's roll animation is at its
                // midpoint.
                if (GameCanvas.cursorItem.atMidpoint()) {
                    setAnimId(-1);
                }
                // The cursor's end is tested before it advances this tick, so this sees the result
                // of the previous tick's advance.
                if (GameCanvas.cursorItem.isAnimDone()) {
                    GameCanvas.cursorItem.setAnimId(-1);
                    int direction = 1;
                    int count = attrs[13];
                    if (attrs[13] < 0) {
                        direction = -1;
                        count = -count;
                    }
                    // Counts only squares without the 0x80000 flag. With count 2 and a 0x80000
                    // square next, the player passes it, then two ordinary squares, landing three
                    // squares away; a negative count walks backward the same way.
                    int moved = 1;
                    while (moved <= count) {
                        attrs[5] += direction;
                        attrs[3] += direction;
                        // The tile index wraps around the track in both directions.
                        attrs[5] = (attrs[5] + GameCanvas.squareCount) % GameCanvas.squareCount;
                        if ((GameCanvas.squareFlags[attrs[5]] & 0x80000) == 0) {
                            moved++;
                        }
                    }
                    // Jumps straight to the landing square, with no walking and no settle
                    // handling; state 4 deals with the landing.
                    setLocation(GameCanvas.squareX[attrs[5]], GameCanvas.squareY[attrs[5]]);
                    computeStepDirection();
                    centerCamera();
                    setState(4);
                }
                // The cursor item is advanced by this method in states 3 and 4.
                GameCanvas.cursorItem.advanceFrame();
                return;
            case 4:
                // Landing: while the player is hidden, the cursor plays animation 10 over the new
                // square once the camera stops; at its midpoint the player reappears with
                // animation 27 and collects a 0x40 bonus there.
                if (animId == -1) {
                    if (GameCanvas.cursorItem.animId != -1) {
                        if (GameCanvas.cursorItem.atMidpoint()) {
                            setAnimId(27);
                            if ((GameCanvas.squareFlags[attrs[5]] & 0x40) != 0) {
                                GameCanvas.invalidateHudSlot(attrs[16]);
                                attrs[1]++;
                                attrs[0]++;
                                GameCanvas.setActiveActor(attrs[5]);
                                if (attrs[16] == 0) {
                                    GameCanvas.addCookiesGained(1);
                                    GameCanvas.checkAchievements();
                                }
                            }
                        }
                    } else if (!GameCanvas.isCameraMoving()) {
                        GameCanvas.cursorItem.setLocation(getX(), getY());
                        GameCanvas.cursorItem.setAnimId(10);
                    }
                } else if (isAnimDone() && GameCanvas.cursorItem.animId == -1) {
                    setState(0);
                    setAnimId(1);
                    GameCanvas.cursorItem.setAnimId(-1);
                }
                GameCanvas.cursorItem.advanceFrame();
                if (GameCanvas.cursorItem.isAnimDone()) {
                    GameCanvas.cursorItem.setAnimId(-1);
                }
                return;
            case 8:
                return;
            default:
                return;
        }
    }

    /**
     * Scans every square flagged 0x10 and adds three points per level for each box this player
     * owns, plus a token for each level-3 box. After counting an owned box the next two squares
     * are skipped, so owned boxes on squares 4 and 6 count only the one on 4. Tokens are added
     * before score.
     */
    private void settleLanding(int remainingSteps) {
        animateCurrentTile(162, 7, 2);
        int scoreGain = 0;
        int tokenGain = 0;
        for (int i = 0; i < GameCanvas.squareCount; i++) {
            if ((GameCanvas.squareFlags[i] & 0x10) != 0) {
                UnitActor tile = GameCanvas.squareBoxes[i];
                int owner = tile.getOwner();
                int level = tile.getLevel();
                if (owner >= 0 && attrs[16] == owner) {
                    scoreGain += 3 * tile.getLevel();
                    if (level == 3) {
                        tokenGain++;
                    }
                    i += 2;
                }
            }
        }
        addTokens(tokenGain);
        addScore(scoreGain);
        // Stopping on this square with no steps left adds 3 points and a token.
        if (remainingSteps == 0) {
            addScore(3);
            addTokens(1);
        }
        // For player 0 only: when the distance walked equals exactly one lap and is strictly ahead
        // of players 1 and 2, the current level's stat bit is set.
        if (attrs[16] == 0 && GameCanvas.squareCount == GameCanvas.playerActors[0].getDistance()) {
            boolean leading = true;
            for (int i = 1; i < 3; i++) {
                if (getDistance() <= GameCanvas.playerActors[i].getDistance()) {
                    leading = false;
                    break;
                }
            }
            if (leading) {
                GameCanvas.markStat16Bit(GameCanvas.currentLevel);
                GameCanvas.checkAchievements();
            }
            return;
        }
    }

    /**
     * Platform layout: attrs[0] variant; variant 1 uses animations 8 and 9 and the second frame
     * size, any other value uses animations 0..3 and the first.
     */
    public final void initPlatform() {
        allocAttrs(1);
    }

    public final void setPlatformVariant(int variant) {
        attrs[0] = variant;
        int anim = 0;
        if (variant == 1) {
            anim = 8;
        }
        setAnimId(anim);
    }

    /**
     * Width comes from the GameCanvas.screenId sprite's frame table, not this actor's own sprite,
     * chosen by whether the variant is 1.
     */
    private int getPlatformWidth() {
        int variant = 0;
        if (attrs[0] == 1) {
            variant = 1;
        }
        return GameCanvas.sprites[GameCanvas.screenId].frameWidths[variant];
    }

    public final int getPlatformHeight() {
        int variant = 0;
        if (attrs[0] == 1) {
            variant = 1;
        }
        return GameCanvas.sprites[GameCanvas.screenId].frameHeights[variant];
    }

    /**
     * Jumper layout: [0] row, [1] column, [2] input bits for the tick (2 left, 4 right, 8 jump, 16
     * launched), [3] out, [4] falling, [5] airborne, [6] airborne ticks left, [7] player index,
     * [8] set when a launch has run out. Player 0 starts in column 1, player 1 in column 0 and any
     * other in column 2.
     */
    public final void initJumper(UnitActor[][] platforms, int row, int player) {
        allocAttrs(9);
        if (player == 0) {
            attrs[1] = 1;
        } else if (player == 1) {
            attrs[1] = 0;
        } else {
            attrs[1] = 2;
        }
        attrs[8] = 0;
        attrs[7] = player;
        attrs[2] = 0;
        attrs[3] = 0;
        attrs[4] = 0;
        attrs[5] = 0;
        attrs[0] = row;
        // Every jumper overwrites the shared grid with the platforms array it is given.
        grid = platforms;
        setAnimId(1);
        setLocation(platforms[attrs[0]][attrs[1]].getX(), platforms[attrs[0]][attrs[1]].getY());
    }

    /**
     * Opponent input for the jumping game. It acts every fourth tick, never while out or launched,
     * and only sets request bits for updateJumper.
     */
    public final void updateJumperAi(int scrollSpeed) {
        if (attrs[3] != 0) {
            return;
        }
        if ((attrs[2] & 0x10) != 0) {
            return;
        }
        if (GameCanvas.frameCounter % 4 != 0) {
            return;
        }
        boolean wantsJump = false;
        int x = getX();
        int platformX = grid[attrs[0]][attrs[1]].getX();
        // The target row is random in 3 .. rowCount - 2, and always rowCount - 2 in the demo. A
        // jump needs the current row below it, so row + 1 is at most rowCount - 1 when the next
        // platform is read.
        int targetRow = 3 + (GameCanvas.random.nextInt() & 0x7fffffff) % (BonusGame.rowCount - 2 - 3 + 1);
        if (GameCanvas.isDemoPhase()) {
            targetRow = BonusGame.rowCount - 2;
        }
        if (attrs[0] < targetRow) {
            wantsJump = true;
        }
        boolean atTopSpeed = scrollSpeed >= 7 * GameCanvas.screenHeight / 320 << FIXED_SHIFT;
        // Values 0..100 are drawn, so < 25 is a 25 in 101 chance. The opponent hesitates and idles
        // more at top speed.
        boolean hesitate = (GameCanvas.random.nextInt() & 0x7fffffff) % 101 < 25 && atTopSpeed
                || (GameCanvas.random.nextInt() & 0x7fffffff) % 101 < 10 && !atTopSpeed;
        boolean stayPut = (GameCanvas.random.nextInt() & 0x7fffffff) % 101 < 35 && atTopSpeed
                || (GameCanvas.random.nextInt() & 0x7fffffff) % 101 < 20 && !atTopSpeed;
        if (GameCanvas.isDemoPhase()) {
            atTopSpeed = false;
            hesitate = false;
            stayPut = false;
        }
        // A hesitating or idle opponent may use a power-up: 1 in 31, plus 1 in 16 at top speed.
        // The demo has cleared all three flags, so it never launches here.
        if ((hesitate || stayPut) && ((GameCanvas.random.nextInt() & 0x7fffffff) % 31 == 0
                || atTopSpeed && (GameCanvas.random.nextInt() & 0x7fffffff) % 16 == 0)) {
            tryLaunch();
        }
        if (wantsJump) {
            // The jump window is where the current and next row's platforms overlap: a platform at
            // 100 wide 40 and the next at 120 wide 40 give minX 100 and maxX 120. Equal centres
            // use the narrower of the two spans.
            int width = grid[attrs[0]][attrs[1]].getPlatformWidth();
            int nextX = grid[attrs[0] + 1][attrs[1]].getX();
            int nextWidth = grid[attrs[0] + 1][attrs[1]].getPlatformWidth();
            int minX;
            int maxX;
            if (platformX < nextX) {
                minX = nextX - nextWidth / 2;
                maxX = platformX + width / 2;
            } else if (platformX > nextX) {
                minX = platformX - width / 2;
                maxX = nextX + nextWidth / 2;
            } else {
                minX = Math.max(nextX - nextWidth / 2, platformX - width / 2);
                maxX = Math.min(nextX + nextWidth / 2, platformX + width / 2);
            }
            boolean jumped = false;
            // Jumps when strictly inside the window and not hesitating, or always from a variant-1
            // platform.
            if (!hesitate && minX < x && x < maxX || grid[attrs[0]][attrs[1]].attrs[0] == 1) {
                jumped = true;
                requestJump();
            }
            // Otherwise walks toward the window unless idling this turn.
            if (!jumped && !stayPut) {
                if (x <= minX) {
                    requestMoveRight();
                    return;
                }
                if (x >= maxX) {
                    requestMoveLeft();
                }
            }
            return;
        }
        // With no jump wanted, it drifts back to within 4 pixels of its platform's centre.
        if (!stayPut) {
            if (x > platformX + 4) {
                requestMoveLeft();
            }
            if (x < platformX - 4) {
                requestMoveRight();
            }
        }
    }

    /**
     * Requests last one tick, as updateJumper clears attrs[2] afterwards; a jump asked for while
     * airborne is dropped.
     */
    public final void requestJump() {
        if (attrs[5] == 1) {
            return;
        }
        attrs[2] |= 8;
    }

    public final void requestMoveLeft() {
        attrs[2] |= 2;
    }

    public final void requestMoveRight() {
        attrs[2] |= 4;
    }

    public final void decrementRow() {
        attrs[0]--;
    }

    /**
     * Launched jumpers cannot fall. The fall starts only when the jumper is neither out nor
     * already falling; for animation 7 it switches to the screenId sprite sheet with frame and
     * palette 0.
     */
    public final void startFall(int anim) {
        if ((attrs[2] & 0x10) != 0) {
            return;
        }
        // A fall by player 0 is recorded even when the fall itself is skipped below.
        if (attrs[7] == 0) {
            GameCanvas.humanFell = true;
        }
        if (attrs[3] == 0 && attrs[4] == 0) {
            GameCanvas.deactivatePowerUp(attrs[7]);
            if (anim == 7) {
                spriteIndex = GameCanvas.screenId;
                frame = 0;
                palette = 0;
            }
            setAnimId(anim);
            attrs[4] = 1;
        }
    }

    private void updateJumper() {
        // Out jumpers are hidden by forcing animId to -1 every tick.
        if (attrs[3] == 1) {
            animId = -1;
            return;
        }
        // A fall runs in two parts: the first fall animation, then animation 7 once it ends.
        // startFall acts only while attrs[4] is 0, hence the reset first. When animation 7
        // finishes the jumper is out and ranked.
        if (attrs[4] == 1) {
            if (animId != 7 && this.animDone) {
                attrs[4] = 0;
                startFall(7);
                return;
            }
            if (isAnimDone()) {
                attrs[3] = 1;
                setAnimId(-1);
                GameCanvas.rankLoser(attrs[7]);
            }
            return;
        }
        // Launched: after 5000 ms attrs[8] is set; until then the jumper drifts one pixel per tick
        // toward its column's x and down to the middle of the area below the top 20 pixels.
        if ((attrs[2] & 0x10) != 0) {
            if (System.currentTimeMillis() - lastActionTime > 5000L) {
                attrs[8] = 1;
                return;
            }
            BonusGame.computeRowGeometry();
            int targetX = BonusGame.startX + BonusGame.columnSpacing * attrs[1];
            int x = getX();
            if (x > targetX) {
                setX(x - 1);
            } else if (x < targetX) {
                setX(x + 1);
            }
            int y = getY();
            if (y < 20 + (GameCanvas.screenHeight - 20) / 2) {
                setY(y + 1);
            }
            return;
        }
        UnitActor platform = grid[attrs[0]][attrs[1]];
        int width = platform.getPlatformWidth();
        // Normal play runs unless the platform has shown a tilt animation (2 or 3) for more than
        // 1000 ms since lastActionTime, in which case the jumper slides off below.
        if (platform.animId != 2 && platform.animId != 3 || System.currentTimeMillis() - lastActionTime <= 1000L) {
            if (attrs[5] == 1) {
                if (attrs[6] >= 0) {
                    // Airborne: posY moves by a quarter of the play height spread over the jump's
                    // ticks; with screenHeight 340 that is 320 / 4 / 9 = 8 pixels a tick. Input is
                    // discarded while flying.
                    moveFixedY((GameCanvas.screenHeight - 20) / 4 / (7 + 2 * (GameCanvas.screenHeight - 20) / 320) << FIXED_SHIFT);
                    attrs[6]--;
                    attrs[2] = 0;
                }
                int landingY = grid[attrs[0]][attrs[1]].posY;
                // Lands when posY reaches the target platform's posY or the tick count runs out,
                // snapping exactly onto it.
                if (posY >= landingY || attrs[6] < 0) {
                    posY = landingY;
                    attrs[5] = 0;
                    int centerX = grid[attrs[0]][attrs[1]].getX();
                    // Landing in the outer sixth at either end makes the jumper fall: with centre
                    // 100 and width 60 the safe span is 80..120.
                    if (getX() < centerX - width / 2 + width / 6 || getX() > centerX + width / 2 - width / 6) {
                        startFall(7);
                        attrs[2] = 0;
                        return;
                    }
                    // A good landing plays 32 then 1 and shows the platform's landed animation, 1
                    // or 9 by variant.
                    setAnimWithNext(32, 1);
                    if (grid[attrs[0]][attrs[1]].attrs[0] == 0) {
                        grid[attrs[0]][attrs[1]].setAnimId(1);
                    } else {
                        grid[attrs[0]][attrs[1]].setAnimId(9);
                    }
                }
            }
            if ((attrs[2] & 8) != 0) {
                // A jump needs room for a quarter of the play height below the jumper; it sets the
                // flight length, 7 + 2 * (screenHeight - 20) / 320 ticks (9 at height 340), rests
                // the old platform and targets the next row.
                if (getY() + (GameCanvas.screenHeight - 20) / 4 <= GameCanvas.screenHeight) {
                    attrs[5] = 1;
                    attrs[6] = 7 + 2 * (GameCanvas.screenHeight - 20) / 320;
                    if (grid[attrs[0]][attrs[1]].attrs[0] == 0) {
                        grid[attrs[0]][attrs[1]].setAnimId(0);
                    } else {
                        grid[attrs[0]][attrs[1]].setAnimId(8);
                    }
                    attrs[0]++;
                    setAnimWithNext(30, 31);
                }
            } else if ((attrs[2] & 2) != 0 && grid[attrs[0]][attrs[1]].attrs[0] == 0) {
                // Left moves snap to the next stop to the left among centre - width/3, centre and
                // centre + width/3: with centre 100 and width 60, x 110 goes to 100, 100 goes to
                // 80, and at 80 the platform tilts left and the tilt timer starts. Only variant-0
                // platforms allow sideways moves.
                int x = getX();
                int centerX = grid[attrs[0]][attrs[1]].getX();
                int leftStop = centerX - width / 3;
                int middleStop = centerX;
                int rightStop = centerX + width / 3;
                if (x <= leftStop) {
                    grid[attrs[0]][attrs[1]].setAnimId(2);
                    if (animId != 14) {
                        setAnimId(14);
                        lastActionTime = System.currentTimeMillis();
                    }
                } else {
                    int stop;
                    if (x <= middleStop) {
                        stop = leftStop;
                    } else if (x <= rightStop) {
                        stop = middleStop;
                    } else {
                        stop = rightStop;
                    }
                    posX = stop << FIXED_SHIFT;
                }
            } else if ((attrs[2] & 4) != 0 && grid[attrs[0]][attrs[1]].attrs[0] == 0) {
                // Mirror of the left move: x 90 goes to 100, 100 goes to 120, and at 120 or beyond
                // the platform tilts right.
                int x = getX();
                int centerX = grid[attrs[0]][attrs[1]].getX();
                int leftStop = centerX - width / 3;
                int middleStop = centerX;
                int rightStop = centerX + width / 3;
                if (x >= rightStop) {
                    grid[attrs[0]][attrs[1]].setAnimId(3);
                    if (animId != 15) {
                        setAnimId(15);
                        lastActionTime = System.currentTimeMillis();
                    }
                } else {
                    int stop;
                    if (x >= middleStop) {
                        stop = rightStop;
                    } else if (x >= leftStop) {
                        stop = middleStop;
                    } else {
                        stop = leftStop;
                    }
                    posX = stop << FIXED_SHIFT;
                }
            }
            // On the ground and not mid-landing, a jumper more than 4 pixels off centre keeps a
            // variant-0 platform tilted toward it; a centred one returns the platform to rest
            // unless it shows its landed animation.
            if (attrs[5] == 0 && animId != 32) {
                if (getX() < grid[attrs[0]][attrs[1]].getX() - 4) {
                    if (grid[attrs[0]][attrs[1]].attrs[0] == 0) {
                        grid[attrs[0]][attrs[1]].setAnimId(2);
                        if (animId != 14) {
                            setAnimId(14);
                            lastActionTime = System.currentTimeMillis();
                        }
                    }
                } else if (getX() > grid[attrs[0]][attrs[1]].getX() + 4) {
                    if (grid[attrs[0]][attrs[1]].attrs[0] == 0) {
                        grid[attrs[0]][attrs[1]].setAnimId(3);
                        if (animId != 15) {
                            setAnimId(15);
                            lastActionTime = System.currentTimeMillis();
                        }
                    }
                } else {
                    if (grid[attrs[0]][attrs[1]].attrs[0] == 0) {
                        if (grid[attrs[0]][attrs[1]].animId != 1) {
                            grid[attrs[0]][attrs[1]].setAnimId(0);
                            setAnimId(1);
                        }
                    } else if (grid[attrs[0]][attrs[1]].animId != 9) {
                        grid[attrs[0]][attrs[1]].setAnimId(8);
                        setAnimId(1);
                    }
                }
            }
            // Clears the tick's input requests, whichever branch ran.
            attrs[2] = 0;
            return;
        }
        // Stayed too long on a tilting platform: slide off its edge
        startFall(7);
        // Slides to the platform edge on the jumper's side, using the drawn sprite width, and
        // returns the platform to rest.
        int platformWidth = platform.getSpriteWidth();
        if (getX() < platform.getX()) {
            setX(platform.getX() - platformWidth / 2);
        } else {
            setX(platform.getX() + platformWidth / 2);
        }
        platform.setAnimId(0);
        attrs[2] = 0;
    }

    /**
     * Only a jumper that is neither falling nor out can launch, and only when
     * GameCanvas.activatePowerUp accepts it for this player; launching rests the platform,
     * replaces the input bits with the launched bit and starts the 5000 ms timer.
     */
    public final void tryLaunch() {
        if (attrs[4] != 1 && attrs[3] != 1) {
            if (GameCanvas.activatePowerUp(attrs[7])) {
                if (grid[attrs[0]][attrs[1]].attrs[0] == 0) {
                    grid[attrs[0]][attrs[1]].setAnimId(0);
                } else {
                    grid[attrs[0]][attrs[1]].setAnimId(8);
                }
                setAnimId(26);
                attrs[2] = 16;
                attrs[8] = 0;
                lastActionTime = System.currentTimeMillis();
            }
            return;
        }
    }

    /**
     * Rider layout: [0] heading 0..15, [1] color, [2] wander countdown, [3] kind, [4] pending
     * action (1 turn +1, 2 turn -1, 3 stun), [6] pause ticks after a bounce, [7] power-up trigger
     * time or -1, [8] stun ticks, [9] wobble phase, [10] ticks before a heading change applies,
     * [11] slot, [12]/[13] previous pixel position. The walk animation is 4 + heading / 4, one of
     * 4..7.
     */
    public final void initRider(int x, int y, int color, int kind, int slot, int direction) {
        allocAttrs(14);
        setAttr(0, direction);
        setAttr(1, color);
        setAttr(11, slot);
        setAttr(3, kind);
        setAttr(4, 0);
        setAttr(2, 7);
        setAttr(5, 0);
        setAttr(6, 0);
        setAttr(10, 1);
        setAttr(9, 0);
        setAttr(8, 0);
        setAttr(7, -1);
        setAttr(12, x);
        setAttr(13, y);
        setAttr(7, -1);
        // A power-up time is only scheduled outside the demo, for colors other than 1, and when
        // the slot has a power-up.
        if (!GameCanvas.isDemoPhase() && color != 1 && GameCanvas.hasPowerUp(slot)) {
            // This gives a value in 11250..33750. It fires on the first update where timeLeft is
            // below it.
            setAttr(7, 11250 + (GameCanvas.random.nextInt() & 0x7fffffff) % 22501);
        }
        setLocation(x, y);
        setAnimId(4 + getAttr(0) / 4);
    }

    /**
     * Shadow riders get only heading, color and kind; their animation is 16 plus the 8-way frame.
     */
    public final void initRiderShadow(int x, int y, int color, int kind, int direction) {
        allocAttrs(14);
        setAttr(0, direction);
        setAttr(1, color);
        setAttr(3, kind);
        setLocation(x, y);
        setAnimId(16 + directionToFrame(getAttr(0)));
    }

    // Maps one of 16 directions to one of 8 animation frames
    private static int directionToFrame(int direction) {
        // Headings 0, 4, 8 and 12 each get their own frame and the three headings after each share
        // the next one, so 5..7 map to 3. Anything outside 0..15 gives -100.
        switch (direction) {
            case 0:
                return 0;
            case 1:
            case 2:
            case 3:
                return 1;
            case 4:
                return 2;
            case 5:
            case 6:
            case 7:
                return 3;
            case 8:
                return 4;
            case 9:
            case 10:
            case 11:
                return 5;
            case 12:
                return 6;
            case 13:
            case 14:
            case 15:
                return 7;
            default:
                return -100;
        }
    }

    /**
     * Kinds 2 and 3 use the 8-frame set 16..23 and bounce animation 24; other kinds use 4 +
     * heading / 4 read from attrs[0], not from the direction argument, and bounce animation 1. The
     * explicit reset restarts the animation even when the id is unchanged.
     */
    private void applyRiderAnim(boolean bounced, int direction) {
        int kind = getAttr(3);
        int anim;
        if (bounced) {
            if (kind != 2 && kind != 3) {
                anim = 1;
            } else {
                anim = 24;
            }
        } else {
            int frameOffset = directionToFrame(direction);
            if (kind != 2 && kind != 3) {
                anim = 4 + (getAttr(0) >> 2);
            } else {
                anim = 16 + frameOffset;
            }
        }
        setAnimId(anim);
        resetAnimState();
    }

    private void updateRider() {
        int direction = getAttr(0);
        // A finished animation gives way to the walk animation for the current heading.
        if (isAnimDone()) {
            applyRiderAnim(false, direction);
        }
        int kind = getAttr(3);
        // Only kinds other than 2 and 3 move; the rest just animate.
        if (kind != 2 && kind != 3) {
            // After a bounce the rider waits out attrs[6] ticks before moving again.
            if (getAttr(6) > 0) {
                addAttr(6, -1);
                return;
            }
            // Once the time left falls below the scheduled trigger, the trigger is spent, a stun
            // action is queued and the slot's power-up is activated.
            int powerUpTime = getAttr(7);
            if (powerUpTime != -1 && powerUpTime > GameCanvas.timeLeft) {
                setAttr(7, -1);
                setAttr(4, 3);
                GameCanvas.activatePowerUp(getAttr(11));
            }
            boolean turned = false;
            int newDirection = direction;
            // Kind 1 wanders: when its countdown reaches 0 it turns by -1, 0 or +1 heading steps,
            // wrapped to 0..15 by the mask; the countdown is reloaded only when a turn is applied
            // further down.
            if (kind == 1) {
                int countdown = getAttr(2);
                countdown--;
                setAttr(2, countdown);
                if (countdown <= 0) {
                    int turn = direction + ((GameCanvas.random.nextInt() & 0x7fffffff) % 3) - 1 & 0xf;
                    newDirection = turn < 0 ? 16 + turn : turn;
                    turned = true;
                }
            }
            int x = getX();
            int y = getY();
            int color = getAttr(1);
            int slot = getAttr(11);
            // At a border the heading rotates one step according to its travel direction; headings
            // 5..11 give stepX -1 and 9..15 give stepY -1. The arena runs from 10 to screenWidth -
            // 10 across and 30 to screenHeight - 10 down.
            int stepX = direction > 4 && direction < 12 ? -1 : 1;
            int stepY = direction > 8 ? -1 : 1;
            // Turn away from the arena borders
            if (x <= 10) {
                if ((newDirection = direction + stepX & 0xf) == direction) {
                    newDirection = newDirection + 8 & 0xf;
                }
                turned = true;
            } else if (x >= 10 + (GameCanvas.screenWidth - 20)) {
                if ((newDirection = direction - stepX & 0xf) == direction) {
                    newDirection = newDirection + 8 & 0xf;
                }
                turned = true;
            } else if (y <= 30) {
                if ((newDirection = direction - stepY & 0xf) == direction) {
                    newDirection = newDirection + 8 & 0xf;
                }
                turned = true;
            } else if (y >= 10 + (GameCanvas.screenHeight - 20)) {
                if ((newDirection = direction + stepY & 0xf) == direction) {
                    newDirection = newDirection + 8 & 0xf;
                }
                turned = true;
            }
            // Collision test against the other riders in BonusGame.riders: each hitbox is shifted
            // one tick ahead along its own heading.
            int ownSlot = slot;
            int heading = direction;
            byte aheadX = directionOffsets[heading][0];
            byte aheadY = directionOffsets[heading][1];
            for (int i = 0; i < 3; i++) {
                UnitActor other = BonusGame.riders[i];
                if (i != ownSlot) {
                    int otherDirection = other.getAttr(0);
                    int otherX = other.getX();
                    int otherY = other.getY();
                    byte otherAheadX = directionOffsets[otherDirection][0];
                    byte otherAheadY = directionOffsets[otherDirection][1];
                    int boxX = x + BonusGame.hitboxOffsetX + aheadX;
                    int boxY = y + BonusGame.hitboxOffsetY + aheadY;
                    int otherBoxX = otherX + BonusGame.hitboxOffsetX + otherAheadX;
                    int otherBoxY = otherY + BonusGame.hitboxOffsetY + otherAheadY;
                    byte boxWidth = BonusGame.hitboxWidth;
                    byte boxHeight = BonusGame.hitboxHeight;
                    if (GameCanvas.isRectOverlapping(boxX, boxY, boxWidth, boxHeight, otherBoxX, otherBoxY, boxWidth, boxHeight)) {
                        int reversed = heading + 8 & 0xf;
                        int reversedBack = reversed + 8 & 0xf;
                        byte backX = directionOffsets[reversed][0];
                        byte backY = directionOffsets[reversed][1];
                        byte otherBackX = directionOffsets[reversedBack][0];
                        byte otherBackY = directionOffsets[reversedBack][1];
                        int previousX = getAttr(12);
                        int previousY = getAttr(13);
                        int otherPreviousX = other.getAttr(12);
                        int otherPreviousY = other.getAttr(13);
                        int previousBoxX = previousX + BonusGame.hitboxOffsetX + backX;
                        int previousBoxY = previousY + BonusGame.hitboxOffsetY + backY;
                        int otherPreviousBoxX = otherPreviousX + BonusGame.hitboxOffsetX + otherBackX;
                        int otherPreviousBoxY = otherPreviousY + BonusGame.hitboxOffsetY + otherBackY;
                        // Two riders meeting head-on (headings 8 apart) whose boxes still overlap
                        // when shifted backward from their previous positions are left where they
                        // are, ending this update.
                        if ((heading - otherDirection > 0 ? heading - otherDirection : -(heading - otherDirection)) == 8
                                && GameCanvas.isRectOverlapping(previousBoxX, previousBoxY, boxWidth, boxHeight, otherPreviousBoxX, otherPreviousBoxY, boxWidth, boxHeight)) {
                            return;
                        }
                        // Otherwise both riders return to their previous positions; this rider
                        // reverses its heading and the other takes this rider's old heading, with
                        // the shadows matching. Riders that are not stunned get a new wander
                        // countdown of 7..15 and a 10-tick pause.
                        setX(getAttr(12));
                        setY(getAttr(13));
                        other.setX(other.getAttr(12));
                        other.setY(other.getAttr(13));
                        int bounceDirection = heading + 8 & 0xf;
                        int otherBounceDirection = bounceDirection + 8 & 0xf;
                        setAttr(0, bounceDirection);
                        other.setAttr(0, otherBounceDirection);
                        BonusGame.riderShadows[slot].setAttr(0, bounceDirection);
                        BonusGame.riderShadows[i].setAttr(0, otherBounceDirection);
                        BonusGame.riderShadows[i].applyRiderAnim(true, otherBounceDirection);
                        other.applyRiderAnim(true, otherBounceDirection);
                        applyRiderAnim(true, bounceDirection);
                        BonusGame.riderShadows[ownSlot].applyRiderAnim(true, bounceDirection);
                        if (getAttr(8) == 0) {
                            setAttr(2, 7 + (GameCanvas.random.nextInt() & 0x7fffffff) % 9);
                            setAttr(6, 10);
                        }
                        if (other.getAttr(8) == 0) {
                            other.setAttr(2, 7 + (GameCanvas.random.nextInt() & 0x7fffffff) % 9);
                            other.setAttr(6, 10);
                        }
                        // Runs update again at once, which advances the animation a second time
                        // this tick and returns straight away for a rider given the pause.
                        update();
                        return;
                    }
                }
            }
            // attrs[10] is only reloaded by a pending turn, so without one it stays at or below 0
            // and the chosen heading is committed every tick.
            addAttr(10, -1);
            int pendingAction = getAttr(4);
            int stun = getAttr(8);
            if (getAttr(10) <= 0) {
                int nextDirection = newDirection < 0 ? 16 + newDirection : newDirection;
                setAttr(0, nextDirection);
                // A pending turn rotates one more step, wrapping 15 to 0 or 0 to 15, and delays
                // the next heading change by 3 ticks.
                switch (pendingAction) {
                    case 1:
                        {
                            if (++nextDirection > 15) {
                                nextDirection = 0;
                            }
                            setAttr(0, nextDirection);
                            setAnimId(4 + nextDirection / 4);
                            setAttr(10, 3);
                            turned = true;
                            break;
                        }
                    case 2:
                        {
                            if (--nextDirection < 0) {
                                nextDirection = 15;
                            }
                            setAttr(0, nextDirection);
                            setAnimId(4 + nextDirection / 4);
                            setAttr(10, 3);
                            turned = true;
                            break;
                        }
                    default:
                        break;
                }
                // A turn by an unstunned rider reloads the wander countdown with 7..15 and
                // restarts the walk animations of rider and shadow.
                if (turned && stun == 0) {
                    setAttr(2, 7 + (GameCanvas.random.nextInt() & 0x7fffffff) % 9);
                    applyRiderAnim(false, nextDirection);
                    BonusGame.riderShadows[slot].applyRiderAnim(false, nextDirection);
                }
            }
            // A stun lasts 75 ticks; while it runs the rider shows animation 0, its shadow 25, and
            // the trail uses the stun element and size. On its last tick, when the count was 1
            // before this decrement, the normal animations return and the slot's power-up ends.
            if (pendingAction == 3) {
                setAttr(8, 75);
                stun = 75;
            }
            int stunLeft = stun;
            if (stun != 0) {
                addAttr(8, -1);
                BonusGame.riderShadows[slot].setAnimId(25);
                setAnimId(0);
            }
            int currentDirection = getAttr(0);
            if (stunLeft == 1) {
                applyRiderAnim(false, currentDirection);
                BonusGame.riderShadows[slot].applyRiderAnim(false, currentDirection);
                GameCanvas.deactivatePowerUp(slot);
            }
            setAttr(4, 0);
            // The wobble phase cycles 0..3 and scales the heading's second offset by 0, 1, 0, -1;
            // for heading 4 the y offset goes 0, -1, 0, 1.
            int wobble = (getAttr(9) + 1) % 4;
            setAttr(9, wobble);
            byte moveX = directionOffsets[currentDirection][0];
            byte sideX = directionOffsets[16 + currentDirection][0];
            int offsetX = sideX * axisSigns[wobble];
            byte moveY = directionOffsets[currentDirection][1];
            byte sideY = directionOffsets[16 + currentDirection][1];
            int offsetY = sideY * axisSigns[wobble];
            // The pre-move pixel position is saved for collision rollback, then the rider moves a
            // whole heading step and is clamped to the arena.
            setAttr(12, x);
            setAttr(13, y);
            moveX(moveX);
            moveY(moveY);
            int newX = getX();
            int newY = getY();
            if (newX < 10) {
                setX(10);
                newX = 10;
            }
            if (newX > 10 + (GameCanvas.screenWidth - 20)) {
                setX(10 + (GameCanvas.screenWidth - 20));
                newX = 10 + (GameCanvas.screenWidth - 20);
            }
            if (newY < 30) {
                setY(30);
                newY = 30;
            }
            if (newY > 10 + (GameCanvas.screenHeight - 20)) {
                setY(10 + (GameCanvas.screenHeight - 20));
                newY = 10 + (GameCanvas.screenHeight - 20);
            }
            // Paints the trail into the off-screen buffer: the sheet frame is color - 1 and the
            // element is 2, or 3 while stunned.
            int trailColor = BonusGame.palette[color];
            GameCanvas.bufferGraphics.setColor(trailColor);
            GameCanvas.sprites[15].sheetFrame = color - 1;
            GameCanvas.sprites[15].drawElement(GameCanvas.bufferGraphics, 2 + (stunLeft == 0 ? 0 : 1), 0, getX() + offsetX, getY() + offsetY, 0);
            // Mark the painted area in the territory map
            int left = newX + offsetX - ((stunLeft == 0 ? BonusGame.trailWidth : BonusGame.stunTrailWidth) >> 1);
            // The marked rectangle is centred on the new position plus the wobble, with its top
            // and left clamped at 0 and its right and bottom inside the screen.
            int top;
            if ((top = newY + offsetY - ((stunLeft == 0 ? BonusGame.trailHeight : BonusGame.stunTrailHeight) >> 1)) < 0) {
                top = 0;
            }
            if (left < 0) {
                left = 0;
            }
            int bottom = top + (stunLeft == 0 ? BonusGame.trailHeight : BonusGame.stunTrailHeight);
            int right;
            if ((right = left + (stunLeft == 0 ? BonusGame.trailWidth : BonusGame.stunTrailWidth)) >= GameCanvas.screenWidth) {
                right = GameCanvas.screenWidth - 1;
            }
            if (bottom >= GameCanvas.screenHeight) {
                bottom = GameCanvas.screenHeight - 1;
            }
            // Fills (bottom - top) rows of (right - left) cells from the top-left cell, with
            // rowSkip moving to the next row's start. With screenWidth 240, left 10, right 14, top
            // 5 and bottom 8, it writes 3 rows of 4 cells starting at index 1210, then 1450 and
            // 1690.
            byte cell = (byte) color;
            int index = top * GameCanvas.screenWidth + left;
            int rowSkip = GameCanvas.screenWidth - (right - left);
            for (int row = bottom; row > top; row--) {
                for (int column = right; column > left; column--) {
                    mapData[index++] = cell;
                }
                index += rowSkip;
            }
            return;
        }
    }

    /**
     * Only kinds other than 2 and 3 get the overlay: sprite 16's element 1, with the heading as
     * the sequence index.
     */
    private void drawOverlay(Graphics g) {
        int kind;
        if ((kind = getAttr(3)) != 2 && kind != 3) {
            int direction = getAttr(0);
            GameCanvas.sprites[16].drawElement(g, 1, direction, posX >> FIXED_SHIFT, posY >> FIXED_SHIFT, 0);
            return;
        }
    }
}
