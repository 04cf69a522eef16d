/*
 * Holds one game actor's fixed-point position, its sheet animation and a per-kind int attribute
 * array, and runs the actor's per-tick logic. Each tick, update advances the animation through
 * advanceFrame and then acts by kind. Kind 149 walks a looping tile track together with
 * GameCanvas.pointer. Kind 18 moves through a shared static grid of cell actors. Kind 20 steers
 * riders that bounce off each other and paint into the shared screenBuffer. Slots in attrs mean
 * different things per kind, so the matching init method (setTeam, initGrid, initRider or
 * initFigure, resetActor) must run before update or the accessors that index attrs.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Generic game actor with position, animation, and attribute storage.
 * Uses fixed-point math (shift left 10 bits) for sub-pixel positioning.
 */
final class Actor {
    // World position in fixed-point (value << 10)
    int posX, posY;

    // State machine
    private byte mode;

    /**
     * getKind masks this byte with 0xFF, so kinds above 127 such as 149 survive the narrowing
     * cast, and the default -1 reads back as 255.
     */
    private byte kind;          // Actor type ID
    byte variant;

    /**
     * Index into GameCanvas.sheets; -1 makes draw and advanceFrame do nothing.
     */
    int sheet;
    /**
     * Copied into the shared sheet's frame field before each draw; for owned tiles it comes from
     * GameCanvas.phaseTable indexed by the owner.
     */
    private byte pose;
    /**
     * Copied into the sheet's flipMode before each draw, like pose.
     */
    byte flip;

    // Animation state
    int animId;          // Index into sheet.frameOffsets/frameCounts; -1 = none
    private int nextAnimId; // Queued animation; -2 = after-done chain disabled
    int frameIndex;      // Current frame within the animation
    private int frameTick;    // Tick counter within current frame
    private int elapsed; // Elapsed ticks for this animation pass
    private boolean animDone;  // True when animation loop completed at least once
    private boolean loopsForever;   // True if last frame has non-zero duration (never expires)

    // Dynamic attribute array (meaning depends on actor kind)
    private int attrCount;
    /**
     * The layout depends on the init method. setTeam allocates 17 slots for track walkers,
     * initGrid 9 for grid actors, initRider and initFigure 14, resetActor 2 for tiles and
     * resetAttrs 1.
     */
    int[] attrs;

    // Timing
    private long lastTime;

    byte layer;

    // Per-direction pixel step offsets for 16 directions [dir][x, y],
    // followed by 16 sideways wobble offsets (index dir + 16)
    private static byte[][] STEP_OFFSETS = {
            {0, 2}, {1, 2}, {2, 2}, {2, 1},
            {2, 0}, {2, -1}, {2, -2}, {1, -2},
            {0, -2}, {-1, -2}, {-2, -2}, {-2, -1},
            {-2, 0}, {-2, 1}, {-2, 2}, {-1, 2},
            {1, 0}, {1, -1}, {1, -1}, {1, -1},
            {0, -1}, {-1, -1}, {-1, -1}, {-1, -1},
            {-1, 0}, {-1, 1}, {-1, 1}, {-1, 1},
            {0, -1}, {-1, 1}, {-1, 1}, {-1, 1}
    };
    /**
     * Multiplier for the wobble row, indexed by the four-step phase in attrs[9]. Phases 1 and 3
     * push the sideways offset one way and then the other, and phases 0 and 2 leave it out.
     */
    private static byte[] DIR_SIGN = {
            0, 1, 0, -1
    };
    /**
     * Row-major byte map with stride GameCanvas.screenW that planMove fills with each rider's
     * color index; it is static, so all riders write to the same buffer.
     */
    static byte[] screenBuffer;
    /**
     * Static and shared by every actor: each initGrid call overwrites it, so the last call decides
     * which grid updateMovement, think and trySpecialMove read.
     */
    private static Actor[][] grid;


    /**
     * Leaves the actor blank: no sheet, no animation, kind 255 as seen through getKind, and mode
     * 0.
     */
    Actor() {
        animId = -1;
        nextAnimId = -2;
        sheet = -1;
        kind = -1;
        pose = 0;
        flip = 0;
    }

    /**
     * Mode -1 matches no case in update's switch, so a kind 149 actor built here takes the default
     * branch and stays still until setMode is called.
     */
    Actor(int actorKind, int sheetId) {
        animId = -1;
        nextAnimId = -2;
        mode = -1;
        sheet = sheetId;
        kind = (byte) actorKind;
        pose = 0;
        flip = 0;
    }

    /**
     * x and y go straight into the fixed-point fields without the shift that setPos applies, so
     * callers pass values already scaled by 1024. animId is not set here and stays 0, unlike in
     * the other two constructors.
     */
    Actor(int actorKind, int x, int y, int sheetId, int variantId) {
        nextAnimId = -2;
        posX = x;
        posY = y;
        mode = -1;
        sheet = sheetId;
        kind = (byte) actorKind;
        variant = (byte) variantId;
        pose = 0;
        flip = 0;
    }

    // ---- Main update tick ----
    final void update() {
        // In mode 3 `actor` is reassigned to GameCanvas.pointer, so the next pass advances and handles
        // the pointer instead.
        Actor actor = this;
        // Each pass first advances the frame of the actor it holds. A second pass happens only
        // through the continue in mode 3, after actor has been swapped for GameCanvas.pointer.
        while (true) {
            // --- advance the animation frame ---
            actor.advanceFrame();

            // Any kind other than 149 leaves the loop here and reaches the kind 18 and kind 20
            // handlers below, applied to whichever actor the loop holds at that point.
            if (actor.getKind() != 149)
                break;

            // --- kind 149: moves along the tile track, only while key 80 is held ---
            if (GameCanvas.lastKey != 80)
                return;

            // Modes: 0 idle, 1 about to move, 2 moving, 3 waiting on the pointer animation started
            // by beginAction, 4 landing after a pointer jump, and 8 halted after team 0 scores on
            // a flag 4 tile without winning.
            switch (actor.mode) {
                case 0:
                    // When idle, only the tile under the walker animates. A kind 160 tile plays
                    // anim 5 and then settles on 0, and a kind 162 tile plays 6 and then 2;
                    // animateCurrentTile ignores tiles of other kinds.
                    actor.animateCurrentTile(160, 5, 0);
                    actor.animateCurrentTile(162, 6, 2);
                    return;
                case 1:
                    // start moving unless input is locked
                    if (!GameCanvas.isLocked()) {
                        actor.setMode(2);
                        // These lines run once, on the switch from mode 1 to mode 2. attrs[7]
                        // holds the movement animation chosen by computeVelocity, or -1 when the
                        // tile has no direction bits.
                        GameCanvas.addScore(actor.attrs[16] + 1);
                        if (actor.attrs[7] >= 0)
                            actor.setAnim(actor.attrs[7]);
                        // break leads to the tile-step code below the switch, which mode 2 also
                        // reaches.
                        break;
                    }
                    return;
                case 2:
                    break;
                case 3:
                    // Halfway through the pointer's animation the walker's own animation is
                    // cleared, which hides it during the jump.
                    if (GameCanvas.pointer.isAtMidpoint())
                        actor.setAnim(-1);

                    // attrs[13] is the signed step count given to beginAction; a negative value
                    // walks backwards.
                    if (GameCanvas.pointer.isFinished()) {
                        GameCanvas.pointer.setAnim(-1);
                        int direction = 1;  // forward
                        int steps = actor.attrs[13];
                        if (actor.attrs[13] < 0) {
                            direction = -1;
                            steps = -steps;
                        }
                        // skip tiles flagged 0x80000 while counting steps
                        int moved = 1;
                        // Example: steps -2 on a 20-tile track from tile 0 with no flagged tiles.
                        // The index goes (-1 + 20) % 20 = 19 and then 18, while attrs[3] drops by
                        // 2 and is not wrapped.
                        while (moved <= steps) {
                            actor.attrs[5] += direction;
                            actor.attrs[3] += direction;
                            // The tile index wraps around the track in both directions.
                            actor.attrs[5] = (actor.attrs[5] + GameCanvas.tileCount) % GameCanvas.tileCount;
                            if ((GameCanvas.tileFlags[actor.attrs[5]] & 524288) == 0) {
                                moved++;
                            }
                        }
                        // Snaps the walker onto the landing tile and recomputes velocity from that
                        // tile's direction flags, so a later walk continues in the track direction
                        // from there.
                        actor.setPos(GameCanvas.tileX[actor.attrs[5]], GameCanvas.tileY[actor.attrs[5]]);
                        actor.computeVelocity();
                        actor.updateCamera();
                        actor.setMode(4);
                    }
                    // update the pointer actor in the next pass
                    actor = GameCanvas.pointer;
                    continue;
                case 4:
                    // animId -1 means the walker is still hidden from mode 3. The pointer is then
                    // started with anim 10 at the walker's pixel position, but only while it is
                    // free and input is not locked.
                    if (actor.animId == -1) {
                        if (GameCanvas.pointer.animId == -1) {
                            if (!GameCanvas.isLocked()) {
                                GameCanvas.pointer.setPos(actor.posX >> 10, actor.posY >> 10);
                                GameCanvas.pointer.setAnim(10);
                            }
                        } else if (GameCanvas.pointer.isAtMidpoint()) {
                            actor.setAnim(27);
                            // A flag 64 tile is claimed for the team in attrs[16], and attrs[0]
                            // and attrs[1] each rise by one. Only team 0 triggers noteGain and a
                            // repaint.
                            if ((GameCanvas.tileFlags[actor.attrs[5]] & 64) != 0) {
                                GameCanvas.claim(actor.attrs[16]);
                                actor.attrs[1]++;
                                actor.attrs[0]++;
                                GameCanvas.markTile(actor.attrs[5]);
                                if (actor.attrs[16] == 0) {
                                    GameCanvas.noteGain(1);
                                    GameCanvas.repaint();
                                }
                            }
                        }
                    } else if (actor.isFinished() && GameCanvas.pointer.animId == -1) {
                        // action done and pointer free: back to idle
                        actor.setMode(0);
                        actor.setAnim(1);
                        GameCanvas.pointer.setAnim(-1);
                    }
                    // In mode 4 the pointer is updated from here rather than through the loop.
                    // Once it finishes, its animation is cleared so the checks above see -1.
                    GameCanvas.pointer.update();
                    if (GameCanvas.pointer.isFinished()) {
                        GameCanvas.pointer.setAnim(-1);
                    }
                    return;
                case 8:
                    return;
                default:
                    return;
            }

            // modes 1 and 2: step along the track
            if (actor.attrs[9] >= 16 || actor.attrs[10] >= 16) {
                actor.attrs[5]++;
                actor.attrs[3]++;
                // Passing the last tile wraps to tile 0 and unfreezes the walker through
                // setFrozen(false), which also calls GameCanvas.releaseSelect.
                if (actor.attrs[5] >= GameCanvas.tileCount) {
                    actor.setFrozen(false);
                    actor.attrs[5] = 0;
                }
                // Same claim as in mode 4: the team gets the tile, both counters rise, and team 0
                // is shown the gain.
                if ((GameCanvas.tileFlags[actor.attrs[5]] & 64) != 0) {
                    GameCanvas.claim(actor.attrs[16]);
                    GameCanvas.markTile(actor.attrs[5]);
                    actor.attrs[1]++;
                    actor.attrs[0]++;
                    if (actor.attrs[16] == 0) {
                        GameCanvas.noteGain(1);
                        GameCanvas.repaint();
                    }
                }
                // attrs[8] counts the remaining steps; as in mode 3, tiles flagged 0x80000 do not
                // use one up.
                if ((GameCanvas.tileFlags[actor.attrs[5]] & 524288) == 0)
                    actor.attrs[8]--;
                // A flag 4 tile triggers scoring. remaining is read after the decrement above, so
                // 0 means the walk ends exactly on this tile.
                if ((GameCanvas.tileFlags[actor.attrs[5]] & 4) != 0) {
                    int remaining = actor.attrs[8];  // steps left when the tile was reached
                    actor.animateCurrentTile(162, 7, 2);

                    int points = 0;
                    int maxLevelCount = 0;
                    // Example: owning two flag 16 tiles at levels 2 and 3 gives points 3*2 + 3*3 =
                    // 15 and maxLevelCount 1.
                    for (int idx = 0; idx < GameCanvas.tileCount; idx++) {
                        if ((GameCanvas.tileFlags[idx] & 16) != 0) {
                            Actor tile = GameCanvas.actors[idx];
                            int claimTeam = tile.attrs[0];
                            int tileLevel = tile.attrs[1];
                            // claimTeam -1 marks an unowned tile, the value resetActor sets.
                            if (claimTeam >= 0 && actor.attrs[16] == claimTeam) {
                                points += 3 * tile.attrs[1];
                                if (tileLevel == 3)
                                    maxLevelCount++;
                                // After a match, the next two tile indices are skipped on top of
                                // the loop's own increment.
                                idx += 2;
                            }
                        }
                    }
                    // award points for owned tiles
                    actor.addTokens(maxLevelCount);
                    actor.addScore(points);
                    // exact landing bonus
                    if (remaining == 0) {
                        actor.addScore(3);
                        actor.addTokens(1);
                    }
                    // player 0 completed the track ahead of both other players
                    if (actor.attrs[16] == 0 && GameCanvas.tileCount == GameCanvas.players[0].attrs[3]) {
                        // Reached only when team 0's walker distance equals tileCount. This
                        // walker's attrs[3] must then be greater than that of players 1 and 2 for
                        // awardWin to run.
                        boolean ahead = true;
                        for (int j = 1; j < 3; j++) {
                            if (actor.attrs[3] <= GameCanvas.players[j].attrs[3]) {
                                ahead = false;
                                break;
                            }
                        }
                        if (ahead) {
                            GameCanvas.awardWin(GameCanvas.winnerId);
                            GameCanvas.repaint();
                        }
                    }
                    // check win condition (400 points)
                    if (actor.attrs[1] >= 400) {
                        // Reaching 400 in attrs[1] ends the game: the walker idles with anim 41,
                        // GameCanvas.winner takes its team, and endGame(6) runs.
                        actor.setMode(0);
                        actor.setAnim(41);
                        if (actor.attrs[16] == 0) {
                            GameCanvas.resetTiles();
                            GameCanvas.repaint();
                        }
                        GameCanvas.winner = actor.attrs[16];
                        // runnerUp is written only when another team has more than 0, so if all
                        // other teams are at 0 it keeps its earlier value.
                        int topScore = 0;  // highest score among the other players
                        for (int k = 0; k < 3; k++) {
                            if (k != actor.attrs[16] && GameCanvas.players[k].attrs[1] > topScore) {
                                topScore = GameCanvas.players[k].attrs[1];
                                GameCanvas.runnerUp = k;
                            }
                        }
                        GameCanvas.endGame(6);
                        return;
                    } else {
                        // Only team 0 halts here. The board is reset, currentSfx takes
                        // phaseTable[1] or phaseTable[2] (1 + r % 2), the shortfall is logged, and
                        // mode 8 parks the walker because update returns at once in that mode.
                        if (actor.attrs[16] == 0) {
                            GameCanvas.resetBoard();
                            GameCanvas.currentSfx = GameCanvas.phaseTable[
                                    1 + ((GameCanvas.random.nextInt() & Integer.MAX_VALUE) %
                                            (2 - 1 + 1))];
                            // points still needed
                            int delta = 400 - actor.attrs[1];
                            Log.print("" + delta);
                            GameCanvas.playSfx(102);
                            actor.setAnim(1);
                            actor.setMode(8);
                            return;
                        }
                    }
                }
                // Other teams, and walkers on tiles without flag 4, carry on. With no steps left
                // the walk ends; otherwise resetMove clears the accumulators and takes the
                // velocity of the new tile.
                if (actor.attrs[8] == 0) {
                    actor.setMode(0);
                    actor.setAnim(1);
                    return;
                } else {
                    actor.resetMove();
                }
            }
            // The absolute velocity feeds the 16-pixel accumulators checked above, while the
            // signed velocity moves the walker; the camera follows it on every moving tick.
            actor.attrs[9] += (actor.attrs[11] > 0 ? actor.attrs[11] : -actor.attrs[11]);
            actor.attrs[10] += (actor.attrs[12] > 0 ? actor.attrs[12] : -actor.attrs[12]);
            actor.moveBy(actor.attrs[11], actor.attrs[12]);
            actor.updateCamera();
            return;
        }

        // Reached with either this actor or, after mode 3, GameCanvas.pointer.
        if (actor.getKind() == 18) {
            actor.updateMovement();
            return;
        }

        if (actor.getKind() == 20) {
            actor.planMove();
        }
    }

    // ---- Render ----
    final void draw(Graphics g) {
        // Nothing is drawn without both a sheet and an animation. The screen position is the
        // whole-pixel part of the fixed-point position.
        if (sheet == -1 || animId == -1)
            return;

        int screenX = posX >> 10, screenY = posY >> 10;
        Anim s = GameCanvas.sheets[sheet];
        // Pose and flip are stored on the Anim object, which every actor using that sheet shares,
        // so they must be set right before each draw.
        s.frame = pose;
        s.flipMode = flip;

        s.draw(g, animId, frameIndex, screenX, screenY, 0);

        // kind 20 draws an overlay from sheet 16 unless attribute 3 is 2 or 3
        if (getKind() == 20) {
            // For kind 20, attrs[3] is the AI mode set by initRider or initFigure. Modes 2 and 3
            // skip the overlay; otherwise the facing in attrs[0] is passed as the frame index of
            // anim 1 on sheet 16.
            if (getAttr(3) != 2 && getAttr(3) != 3) {
                GameCanvas.sheets[16].draw(g, 1, getAttr(0), posX >> 10, posY >> 10, 0);
            }
        }
    }

    // =========================================================
    // Animation
    // =========================================================
    final void setPose(int f) {
        pose = (byte) f;
    }

    final void setFlip(int f) {
        flip = (byte) f;
    }

    final public void setMode(int newMode) {
        if (newMode == mode)
            return;
        mode = (byte) newMode;
    }

    final public byte getMode() {
        return mode;
    }

    /**
     * setAnim cancels any queued chain before switching. setAnimThen queues one after switching,
     * and advanceFrame follows the queue when the animation ends.
     */
    final void setAnim(int id) {
        nextAnimId = -2;
        applyAnim((short) id);
    }

    final void setAnimNow(short id) {
        nextAnimId = -2;
        applyAnim(id);
    }

    /**
     * The chain is stored after applyAnim, so the switch does not clear it. advanceFrame later
     * plays afterDoneId through setAnim, which clears the queue again, so the chain makes one hop.
     */
    final private void setAnimThen(int id, int afterDoneId) {
        applyAnim((short) id);
        nextAnimId = afterDoneId;
    }

    /**
     * Asking for the running id keeps the current frame, so calling setAnim every tick does not
     * restart the animation. Setting -1 skips the frame reset and the duration lookup.
     */
    private void applyAnim(short id) {
        if (id == animId)
            return;

        animId = id;
        if (animId == -1) {
            return;
        }

        resetFrame();

// check if last frame has non-zero duration (never-expiring animation)
        byte[] data = GameCanvas.sheets[sheet].frameData;
        short offset = GameCanvas.sheets[sheet].frameOffsets[animId];
        // frameData holds one duration byte per frame, starting at frameOffsets[animId]. A last
        // frame of 0 is a stop frame that isFinished can report; any other value makes the
        // animation wrap, and isFinished then stays false.
        loopsForever = (data[
                offset + (GameCanvas.sheets[sheet].frameCounts[animId] - 1)
                ] & 255) != 0;
    }

    final int getAnimId() {
        return animId;
    }

    final void resetFrame() {
        elapsed = 0;
        frameIndex = 0;
        frameTick = 0;
        animDone = false;
    }

    final void advanceFrame() {
        if (sheet == -1 || animId == -1)
            return;

        // The current frame's duration in ticks, read unsigned so values up to 255 work.
        int dur = GameCanvas.sheets[sheet].frameData[
                GameCanvas.sheets[sheet].frameOffsets[animId] + frameIndex
                ] & 255;

        // A zero-duration frame holds the animation in place. On every tick it marks the animation
        // done with elapsed 0, which is what isFinished tests, and it fires any queued chain.
        if (dur == 0) {
            elapsed = 0;
            animDone = true;

            if (nextAnimId != -2) {
// chain next animation
                setAnim(nextAnimId);
            }
            return;
        }
        elapsed++;
        // Example: durations 2, 2, 0 show frame 0 for two ticks and frame 1 for two, after which
        // the zero frame holds.
        if (++frameTick >= dur) {
            frameTick = 0;

            // Past the last frame the animation wraps to frame 0 and is marked done; a chained
            // animation replaces it at this point.
            if (++frameIndex >= GameCanvas.sheets[sheet].frameCounts[animId]) {
                animDone = true;

                elapsed = 0;
                frameIndex = 0;
                frameTick = 0;
                if (nextAnimId != -2) {
// chain next animation
                    setAnim(nextAnimId);
                }
            }
        }
    }

    // Returns true on the middle frame of the animation
    private boolean isAtMidpoint() {
        if (sheet == -1 || animId == -1)
            return false;

        // Integer division picks the middle frame: 5 frames give index 2, and 4 frames also give
        // index 2.
        if (frameIndex == GameCanvas.sheets[sheet].frameCounts[animId] / 2) {
            return true;
        }
        return false;
    }

    /**
     * Wrapping animations never report finished. A stop-frame animation reports finished on every
     * tick it rests on its zero frame, until resetFrame clears animDone.
     */
    final boolean isFinished() {
        if (loopsForever)
            return false;
        if (elapsed == 0 && animDone) {
            return true;
        }
        return false;
    }

    // =========================================================
    // Position
    // =========================================================
    final void setPos(int x, int y) {
        // The 10-bit shift makes one pixel equal to 1024 units: x 5 is stored as 5120, and getPosX
        // shifts back, dropping any fraction.
        posX = (x << 10);
        posY = (y << 10);
    }

    final void setPosX(int x) {
        posX = (x << 10);
    }

    final void setPosY(int y) {
        posY = (y << 10);
    }

    final int getPosX() {
        return posX >> 10;
    }

    final int getPosY() {
        return posY >> 10;
    }

    /**
     * Unlike setPos, the values are taken as already fixed-point.
     */
    final void setPixelPos(int x, int y) {
        posX = x;
        posY = y;
    }

    final int getRawX() {
        return posX;
    }

    final int getRawY() {
        return posY;
    }

    /**
     * Asks the sheet's durationOf for the current frame, or returns 0 when there is no sheet or
     * animation.
     */
    final int getFrameDuration() {
        if (sheet == -1 || animId == -1)
            return 0;

        return GameCanvas.sheets[sheet].durationOf(animId, frameIndex);
    }

    /**
     * dx and dy are whole pixels; shift and shiftY below take fixed-point units instead.
     */
    private void moveBy(int dx, int dy) {
        posX = posX + (dx << 10);
        posY = posY + (dy << 10);
    }

    final void moveX(int dx) {
        posX = posX + (dx << 10);
    }

    final void moveY(int dy) {
        posY = posY + (dy << 10);
    }

    final void shift(int px, int py) {
        posX = posX + px;
        posY = posY + py;
    }

    final void shiftY(int py) {
        posY = posY + py;
    }

    final int getFrameIndex() {
        return frameIndex;
    }

    // =========================================================
    // Attributes (dynamic sized array)
    // =========================================================

    /**
     * Allocate (or re-allocate) the attribute array.
     * If already allocated and newCount > current, the old array is discarded;
     * otherwise the existing array is cleared.
     */
    final void resizeAttrs(int newCount) {
        // Example: setTeam's 17 slots followed by initGrid's 9 keeps the 17-slot array and
        // attrCount 17, with every slot zeroed.
        if (attrs != null && newCount > attrCount) {
            attrs = null;
        }

        if (attrs == null) {
            attrCount = newCount;
            attrs = new int[attrCount];
        } else {
            for (int i = 0; i < attrCount; i++)
                attrs[i] = 0;
        }
    }

    // Get attribute by index; returns MAX_VALUE if out of bounds
    final int getAttr(int idx) {
        // With no array, attrCount is 0, so every non-negative index returns MAX_VALUE. Negative
        // indexes are not checked here or in setAttr and addAttr.
        if (idx >= attrCount)
            return Integer.MAX_VALUE;
        return attrs[idx];
    }

    // Set attribute by index; returns false if out of bounds
    final boolean setAttr(int idx, int val) {
        if (attrs == null || idx >= attrCount)
            return false;
        attrs[idx] = val;
        return true;
    }

    // Add to attribute by index; returns false if out of bounds
    final boolean addAttr(int idx, int delta) {
        if (attrs == null || idx >= attrCount)
            return false;
        attrs[idx] += delta;
        return true;
    }

    // =========================================================
    // Actor-specific operations
    // =========================================================

    final int getKind() {
        return kind & 0xFF;
    }

    /**
     * A tile starts unowned (owner -1, level 0) with no animation; setOwner treats owner -1 as the
     * first claim.
     */
    final void resetActor() {
        resizeAttrs(2);
        attrs[0] = -1;
        attrs[1] = 0;
        setAnim(-1);
    }

    /**
     * The first claim sets level 1 and animation 0. Later claims keep the level and change only
     * the owner and pose.
     */
    final void setOwner(int player) {
        if (attrs[0] == -1) {
            attrs[1] = 1;
            setAnim(attrs[1] - 1);
        }

        attrs[0] = player;
        pose = (byte) GameCanvas.phaseTable[attrs[0]];

// when player 0 owns every flagged tile, the round is finished
        if (player == 0) {
            boolean ownsAll = true;
            // Only player 0 can trigger finishRound, and only when no flag 16 tile has another
            // owner.
            for (int k = 0; k < GameCanvas.tileCount; k++) {
                if ((GameCanvas.tileFlags[k] & 16) != 0
                        && GameCanvas.actors[k].attrs[0] != player) {
                    ownsAll = false;
                    break;
                }
            }
            if (ownsAll) {
                GameCanvas.finishRound();
                GameCanvas.repaint();
            }
        }
    }

    final int getOwner() {
        return attrs[0];
    }

    /**
     * Levels stay between 1 and 3, and the animation index is the level minus 1, so level 3 shows
     * anim 2.
     */
    final void decLevel() {
        if (attrs[1] <= 1)
            return;
        attrs[1]--;
        setAnim(attrs[1] - 1);
    }

    final void incLevel() {
        if (attrs[1] >= 3)
            return;
        attrs[1]++;
        setAnim(attrs[1] - 1);
    }

    final int getLevel() {
        return attrs[1];
    }

    final void refreshPose() {
        if (attrs[0] == -1)
            return;

        pose = (byte) GameCanvas.phaseTable[attrs[0]];
        setAnim(attrs[1] - 1);
    }

    /**
     * Centres this actor in a view screenW wide and screenH minus 20 high. Example: screenW 240
     * and screenH 320 give camX = posX - 120*1024 and camY = posY - 150*1024. Both camera locks
     * are cleared and the focus is recorded.
     */
    final void updateCamera() {
        GameCanvas.camX = posX - (GameCanvas.screenW / 2 << 10);
        GameCanvas.camY = posY - ((GameCanvas.screenH - 20) / 2 << 10);

        GameCanvas.camLockA = -1;
        GameCanvas.camLockB = -1;

        GameCanvas.focusX = posX;
        GameCanvas.focusY = posY;
    }

    /**
     * Starts a pointer jump. attrs[13] holds the signed steps that mode 3 of update uses once the
     * pointer's animation finishes, and the walker shows anim 1 while it waits.
     */
    final void beginAction(int steps) {
        attrs[13] = steps;
        lastTime = System.currentTimeMillis();
        setAnim(1);

        GameCanvas.pointer.setPos(posX >> 10, posY >> 10);
        GameCanvas.pointer.setAnim(9);

        setMode(3);
    }

    final int getOwnerId() {
        return attrs[0];
    }

    final int getTileIndex() {
        return attrs[5];
    }

    final int getStartTile() {
        return attrs[6];
    }

    final int getStartDistance() {
        return attrs[4];
    }

    final int getDistance() {
        return attrs[3];
    }

    /**
     * attrs[14] is 1 when frozen. setTeam clears it, and passing tile 0 in update unfreezes the
     * walker.
     */
    final boolean isFrozen() {
        if (attrs[14] == 1)
            return true;
        return false;
    }

    final void setFrozen(boolean freeze) {
        attrs[14] = freeze ? 1 : 0;
        if (!freeze)
            GameCanvas.releaseSelect();
    }

    final int getScore() {
        return attrs[1];
    }

    final int getTokens() {
        return attrs[2];
    }

    final void setTokens(int f) {
        attrs[2] = f;
    }

    /**
     * Adds to the score in attrs[1] and to the team total through adjustTeam with true; team 0
     * also gets noteGain and a repaint.
     */
    final void addScore(int bonus) {
        attrs[1] += bonus;
        GameCanvas.adjustTeam(attrs[16], bonus, true);
        if (attrs[16] == 0) {
            GameCanvas.noteGain(bonus);
            GameCanvas.repaint();
        }
    }


    /**
     * The score is drained only down to zero: with score 5 and amount 8 it returns 5 and leaves 0.
     * The team total drops by the amount actually drained.
     */
    final int takeScore(int amount) {
        int drained;  // actual amount drained
        if (attrs[1] < amount) {
            drained = attrs[1];
            attrs[1] = 0;
        } else {
            drained = amount;
            attrs[1] = attrs[1] - amount;
        }
        GameCanvas.adjustTeam(attrs[16], -drained, true);
        return drained;
    }

    final int drainScore(int requested) {
        return takeScore(requested);
    }

    /**
     * Tokens live in attrs[2] and go to adjustTeam with false; for team 0 they are also reported
     * through noteLoss.
     */
    final void addTokens(int count) {
        attrs[2] += count;
        GameCanvas.adjustTeam(attrs[16], count, false);
        if (attrs[16] == 0) {
            GameCanvas.noteLoss(count);
            GameCanvas.repaint();
        }
    }

    /**
     * Unlike takeScore there is no floor here; the team total also drops by one.
     */
    final void decTokens() {
        attrs[2]--;
        GameCanvas.adjustTeam(attrs[16], -1, false);
    }

    /**
     * Runs at every tile step and in startAction. releaseTeam runs first, then the 16-pixel
     * accumulators restart, the velocity is taken from the current tile, and the movement
     * animation plays when the tile has direction bits.
     */
    private void resetMove() {
        GameCanvas.releaseTeam(attrs[16]);
        attrs[9] = 0;
        attrs[10] = 0;
        computeVelocity();
        if (attrs[7] >= 0)
            setAnim(attrs[7]);
    }

    // ═══════════════════════════════════════════════════════════
    // Actor management
    // ═══════════════════════════════════════════════════════════
    final void setTeam(int team) {
        // Builds a track walker: slot 16 holds the team, the score starts at 10 with one token,
        // the walker sits at tile 0 with distance 0, and it idles with anim 1. resizeAttrs zeroes
        // or allocates, so unlisted slots such as 8 and 13 start at 0.
        resizeAttrs(17);
        attrs[16] = team;
        attrs[14] = 0;
        attrs[1] = 10;
        attrs[2] = 1;
        attrs[11] = 0;
        attrs[12] = 0;
        attrs[5] = 0;
        attrs[6] = 0;
        attrs[3] = 0;
        attrs[4] = 0;
        setMode(0);
        setAnim(1);
    }

    final boolean isIdle() {
        if (mode == 0) {
            return true;
        }
        return false;
    }

    final void startAction(int steps) {
        // A nonzero per-team override replaces steps. Overrides apply before the mode 2 check,
        // which ignores the call while the actor is moving.
        if (attrs[16] == 0 && GameCanvas.override0 != 0)
            steps = GameCanvas.override0;

        if (attrs[16] == 1 && GameCanvas.override1 != 0)
            steps = GameCanvas.override1;

        if (attrs[16] == 2 && GameCanvas.override2 != 0)
            steps = GameCanvas.override2;

        if (mode == 2)
            return;

        // Saves the start tile and distance, read by getStartTile and getStartDistance.
        attrs[6] = attrs[5];
        attrs[4] = attrs[3];
        // attrs[8] is the step budget that update counts down; a budget of exactly 8 earns a
        // token.
        attrs[8] = steps;

        if (steps == 8)
            addTokens(1);

        // The walker snaps to its current tile's pixel and takes that tile's velocity. Mode 1 then
        // lets update start moving on the next tick that key 80 is held and input is not locked.
        setPos(GameCanvas.tileX[attrs[5]], GameCanvas.tileY[attrs[5]]);
        resetMove();
        updateCamera();
        // attrs[0] restarts at 0 and then rises with each tile claimed during the walk.
        attrs[0] = 0;
        setMode(1);
        setAnim(1);
    }

    /**
     * The kind parameter is a tile kind, compared with the actor at the walker's tile index, not
     * with this actor's own kind field.
     */
    private void animateCurrentTile(int kind, int afterAnim, int standAnim) {
        Actor icon;
        if (GameCanvas.actors == null)
            return;

        icon = GameCanvas.actors[attrs[5]];
        if (icon == null)
            return;

        if (icon.getKind() == kind)
            icon.setAnimThen(afterAnim, standAnim);
    }

    // ═══════════════════════════════════════════════════════════
    // Velocity computation — derived from tile direction flags
    // Sets attrs[11] (vel X), attrs[12] (vel Y), attrs[7] (movement anim)
    // ═══════════════════════════════════════════════════════════
    private void computeVelocity() {
        // Both velocity axes start at 0 and attrs[7] at -1, so a tile without direction bits
        // leaves the walker still and without a movement animation.
        attrs[11] = 0;
        attrs[12] = 0;
        int flags = GameCanvas.tileFlags[attrs[5]];
        attrs[7] = -1;

// Direction bits from tile: 0x8000=UP, 0x10000=DOWN, 0x20000=LEFT, 0x40000=RIGHT
// Each sets velocity and a corresponding animation
        if ((flags & 32768) != 0) {
            attrs[12] = -GameCanvas.slideSpeed;
            attrs[7] = 4;
        }
        if ((flags & 65536) != 0) {
            attrs[12] = GameCanvas.slideSpeed;
            attrs[7] = 5;
        }
        // Later bits win: DOWN overrides UP, and a horizontal bit replaces the vertical animation,
        // so a diagonal tile plays anim 6 or 7.
        if ((flags & 131072) != 0) {
            attrs[11] = -GameCanvas.slideSpeed;
            attrs[7] = 6;
        }
        // Example: slideSpeed 4 with UP and RIGHT gives vx 4, vy -4 halved to -2, and anim 7.
        if ((flags & 262144) != 0) {
            attrs[11] = GameCanvas.slideSpeed;
            attrs[7] = 7;
        }
        // halve vertical speed on diagonals
        if (attrs[11] != 0 && attrs[12] != 0)
            attrs[12] >>= 1;
    }

    // ═══════════════════════════════════════════════════════════
    // When attrs[8]==0: set idle mode, set idle anim
    // Otherwise: compute velocity from the tile, enter move mode and take a step
    // ═══════════════════════════════════════════════════════════
    final void stepMove() {
        // Does the same work as the tail of update's moving branch, but enters mode 2 directly.
        if (attrs[8] == 0) {
            setMode(0);
            setAnim(1);
            return;
        }

        resetMove();

        setMode(2);
        attrs[9] += (attrs[11] > 0 ? attrs[11] : -attrs[11]);
        attrs[10] += (attrs[12] > 0 ? attrs[12] : -attrs[12]);
        moveBy(attrs[11], attrs[12]);
        updateCamera();
    }

    final void resetAttrs() {
        resizeAttrs(1);
    }

    /**
     * Only variant 1 maps to anim 8; any other value plays anim 0. The same attrs[0] selects the
     * bound sizes in getBoundW and getBoundH.
     */
    final void setVariantAnim(int newVariant) {
        attrs[0] = newVariant;
        int anim = 0;
        if (newVariant == 1) {
            anim = 8;
        }
        setAnim(anim);
    }

    /**
     * The bounds come from the sheet of GameCanvas.currentSet, not from this actor's sheet;
     * attrs[0] equal to 1 picks the second entry.
     */
    private int getBoundW() {
        int variantIndex = 0;
        if (attrs[0] == 1)
            variantIndex = 1;

        return GameCanvas.sheets[GameCanvas.currentSet].boundW[variantIndex];
    }

    final int getBoundH() {
        int variantIndex = 0;
        if (attrs[0] == 1)
            variantIndex = 1;

        return GameCanvas.sheets[GameCanvas.currentSet].boundH[variantIndex];
    }

// =========================================================================
// initGrid: places this actor on grid row 3; the column is taken from player
// (0 -> 1, 1 -> 0, otherwise 2). attrs[7] keeps the player.
// =========================================================================

    final void initGrid(Actor[][] _grid, int player) {
        // Nine slots: [0] row, [1] column, [2] request bits, [3] out of play, [4] exiting, [5]
        // dropping, [6] drop steps left, [7] player, [8] flag set when the special move times out.
        resizeAttrs(9);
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
        attrs[0] = 3;

        grid = _grid;
        setAnim(1);
        // grid must already have a cell at row 3 in the chosen column, because the actor copies
        // that cell's pixel position.
        setPos(grid[attrs[0]][attrs[1]].posX >> 10, grid[attrs[0]][attrs[1]].posY >> 10);
    }

// =========================================================================
// think: AI step for grid actors; sets move request flags in attrs[2]
// and may start the special move. Runs on every fourth frame.
// =========================================================================


    final void think(int scrollSpeed) {
// attrs[3] is set once this actor has left play
        if (attrs[3] != 0) return;
// attrs[2] bit 0x10: special move in progress
        if ((attrs[2] & 16) != 0) return;

        if (GameCanvas.frameCount % 4 != 0) {
            return;
        }

        int wantsDrop = 0;

        int myX = posX >> 10;
        int cellX = grid[attrs[0]][attrs[1]].posX >> 10;
        // Example: rowCount 10 gives 3 + r % 6, a target row from 3 to 8; in training the target
        // is rowCount - 2.
        int targetRow = 3 + ((GameCanvas.random.nextInt() & Integer.MAX_VALUE) %
                (Stage.rowCount - 2 - 3 + 1));

        if (GameCanvas.isTraining())
            targetRow = Stage.rowCount - 2;

        // A drop is wanted only while the current row is above the target row.
        if (attrs[0] < targetRow) {
            wantsDrop = 1;
        }


        int aboveThreshold = 0;
        // The shift binds after the division: screenH 320 gives (7*320/320) << 10 = 7168. Above
        // this fixed-point scroll speed the AI makes more lapses and tries more special moves.
        if (scrollSpeed >= 7 * GameCanvas.screenH / 320 << 10) {
            aboveThreshold = 1;
        }

        int noDrop = 0;
        // noDrop and noSteer are random lapses: 25 in 101 versus 10 in 101 for skipping a drop,
        // and 35 versus 20 for skipping steering, each tested on a fresh random draw.
        if (0 + ((GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 101) < 25 && aboveThreshold != 0
                || 0 + ((GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 101) < 10 && aboveThreshold == 0) {
            noDrop = 1;
        }

        int noSteer = 0;
        if (0 + ((GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 101) < 35 && aboveThreshold != 0
                || 0 + ((GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 101) < 20 && aboveThreshold == 0) {
            noSteer = 1;
        }

        if (GameCanvas.isTraining()) {
            aboveThreshold = 0;
            noDrop = 0;
            noSteer = 0;
        }

        // A special move is tried only on a lapse tick, with a 1 in 31 chance, plus a further 1 in
        // 16 chance when above the threshold.
        if (noDrop != 0 || noSteer != 0) {
            if (0 + ((GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 31) == 0 || aboveThreshold != 0 && 0 + ((GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 16) == 0) {
                trySpecialMove();
            }
        }

        if (wantsDrop != 0) {
            // Reads the row below. attrs[0] is below targetRow, which is at most rowCount - 2, so
            // the row read is at most rowCount - 2.
            int cellW = grid[attrs[0]][attrs[1]].getBoundW();
            int nextX = grid[attrs[0] + 1][attrs[1]].posX >> 10;
            int nextW = grid[attrs[0] + 1][attrs[1]].getBoundW();
            int minX;
            int maxX;

            // horizontal span shared by this cell and the one below
            if (cellX < nextX) {
                // Example: a cell at x 100 and the one below at 110, both 40 wide, give minX 90
                // and maxX 120, so a drop is requested for myX from 91 to 119.
                minX = nextX - nextW / 2;
                maxX = cellX + cellW / 2;
            } else if (cellX > nextX) {
                minX = cellX - cellW / 2;
                maxX = nextX + nextW / 2;
            } else {
                minX = Math.max(nextX - nextW / 2, cellX - cellW / 2);
                maxX = Math.min(nextX + nextW / 2, cellX + cellW / 2);
            }

            int dropped = 0;
            // A cell whose attrs[0] is 1 forces the drop whatever the position or lapse.
            if (noDrop == 0 && minX < myX && myX < maxX || grid[attrs[0]][attrs[1]].attrs[0] == 1) {
                dropped = 1;
                requestDrop();
            }
            // When no drop was requested, the actor steers toward the shared span; the return
            // after a right request keeps it from also requesting left.
            if (dropped == 0 && noSteer == 0) {
                if (myX <= minX) {
                    requestMoveRight();
                    return;
                }
                if (myX >= maxX) {
                    requestMoveLeft();
                }
            }
        } else if (noSteer == 0) {
            // With no drop wanted, the actor stays within 4 pixels of its cell's centre.
            if (myX > cellX + 4) {
                requestMoveLeft();
            }
            if (myX < cellX - 4) {
                requestMoveRight();
            }
        }
    }

// =========================================================================
// requestDrop: ask to drop to the next row (attrs[2] bit 8),
// unless a drop is already running (attrs[5] == 1).
// =========================================================================

    final void requestDrop() {
        if (attrs[5] == 1)
            return;
        attrs[2] |= 8;
    }

// =========================================================================
// requestMoveLeft: ask to move left (attrs[2] bit 2).
// =========================================================================

    final void requestMoveLeft() {
        attrs[2] |= 2;
    }

// =========================================================================
// requestMoveRight: ask to move right (attrs[2] bit 4).
// =========================================================================

    final void requestMoveRight() {
        attrs[2] |= 4;
    }

// =========================================================================
// decRow: move back up one grid row.
// =========================================================================

    final void decRow() {
        // There is no bound check, so row 0 becomes -1.
        attrs[0]--;
    }

// =========================================================================
// startExit(anim): starts the exit animation once; anim 7 switches to the
// current sheet set.
// =========================================================================

    final void startExit(int anim) {
        if ((attrs[2] & 16) != 0)
            return;

        // turnDirty is set for player 0 before the exit guards below, so it is set even when an
        // exit is already running.
        if (attrs[7] == 0)
            GameCanvas.turnDirty = true;

        // attrs[3] marks out of play and attrs[4] a running exit; either one blocks a second
        // start.
        if (attrs[3] != 0 || attrs[4] != 0)
            return;

        GameCanvas.playMove(attrs[7]);

        // Anim 7 is drawn from the sheet of GameCanvas.currentSet with pose and flip reset; any
        // other anim uses the current sheet.
        if (anim == 7) {
            sheet = GameCanvas.currentSet;
            pose = 0;
            flip = 0;
            setAnim(7);
        } else {
            setAnim(anim);
        }
        // updateMovement watches attrs[4] to finish the exit.
        attrs[4] = 1;
        return;
    }

// =========================================================================
// updateMovement: kind 18 update.
//   attrs[3]==1: out of play, nothing drawn.
//   attrs[4]==1: exit animation running; waits for it to end.
//   attrs[2] bit 0x10: special move, drifts toward the spawn column.
//   otherwise: handles the drop / left / right requests in attrs[2].
// =========================================================================

    private void updateMovement() {
        if (attrs[3] == 1) {
            // Clearing animId on each tick keeps draw from showing the actor.
            animId = -1;
            return;
        }
        if (attrs[4] == 1) {
            // A first exit animation other than 7 that has ended is followed by anim 7. attrs[4]
            // is cleared first so that startExit's guard lets the call through.
            if (animId != 7 && animDone) {
                attrs[4] = 0;
                startExit(7);
                return;
            }

            // Anim 7 needs a stop frame for isFinished to report it. The actor then leaves play
            // and notifyTrigger receives its player.
            if (isFinished()) {
                attrs[3] = 1;
                setAnim(-1);
                GameCanvas.notifyTrigger(attrs[7]);
            }
            return;
        }

        if ((attrs[2] & 16) != 0) {
            // lastTime was set by trySpecialMove. After 5000 ms attrs[8] is raised and the drift
            // stops, while attrs[2] keeps bit 0x10.
            if (System.currentTimeMillis() - lastTime > 5000) {
// 5s timeout
                attrs[8] = 1;
                return;
            }

            Stage.computeSpawn();
            // Moves one pixel per tick toward the column's spawn x, and downward until it reaches
            // the vertical middle of the area below the top 20 pixels.
            int columnX = Stage.spawnX + Stage.rowSpacing * attrs[1];
            int pixel;
            if ((pixel = posX >> 10) > columnX) {
                setPosX(pixel - 1);
            } else if (pixel < columnX) {
                setPosX(pixel + 1);
            }
            if ((pixel = posY >> 10) < 20 + (GameCanvas.screenH - 20) / 2) {
                setPosY(pixel + 1);
            }
            return;
        }

        Actor cell;                // current grid cell
        int cellX;                    // cell screen X
        int bw;                    // bound width of the cell
        bw = (cell = grid[attrs[0]][attrs[1]]).getBoundW();

// cell turned (anim 2 or 3) for more than a second: leave
        if ((cell.animId == 2 || cell.animId == 3) && System.currentTimeMillis() - lastTime > 1000) {
            startExit(7);
            cellX = cell.posX >> 10;
            // Uses the value from getFrameDuration and moves the actor to the side of the cell it
            // is on by half of it.
            int frameW = cell.getFrameDuration();
            if (posX >> 10 < cellX) {
                setPosX(cellX - frameW / 2);
            } else {
                setPosX(cellX + frameW / 2);
            }
            cell.setAnim(0);
            attrs[2] = 0;
            return;
        }

        if (attrs[5] == 1) {
            if (attrs[6] >= 0) {
                // Each drop step moves (screenH - 20) / 4 / (7 + 2*(screenH - 20)/320) pixels.
                // Example: screenH 340 gives 80 / 9 = 8 pixels per step, for up to 10 steps as
                // attrs[6] counts from 9 down to 0.
                shiftY((GameCanvas.screenH - 20) / 4 / (7 + (2 * (GameCanvas.screenH - 20) / 320)) << 10);
// drop step
                attrs[6]--;
                attrs[2] = 0;
            }

            int targetY = grid[attrs[0]][attrs[1]].posY;
            // The drop ends on reaching the target row's Y or when the steps run out, and either
            // way snaps to the cell's Y.
            if (posY >= targetY || attrs[6] < 0) {
// reached target Y
                posY = targetY;
                attrs[5] = 0;
                int cX = grid[attrs[0]][attrs[1]].posX >> 10;
                bw = grid[attrs[0]][attrs[1]].getBoundW();
                // A landing must be within bw/2 - bw/6 of the cell centre. Example: bw 60 allows
                // 20 pixels either side; outside that range the actor exits.
                if (posX >> 10 < cX - bw / 2 + bw / 6 || posX >> 10 > cX + bw / 2 - bw / 6) {
// missed the cell
                    startExit(7);
                    attrs[2] = 0;
                    return;
                }

                // A landing plays anim 32 and then 1, and the cell shows anim 1 or 9 depending on
                // its attrs[0].
                setAnimThen(32, 1);
                if (grid[attrs[0]][attrs[1]].attrs[0] == 0) {
                    grid[attrs[0]][attrs[1]].setAnim(1);
                } else {
                    grid[attrs[0]][attrs[1]].setAnim(9);
                }
            }
        }
        if ((attrs[2] & 8) != 0) {
// drop request
            if ((posY >> 10) + (GameCanvas.screenH - 20) / 4 <= GameCanvas.screenH) {
                attrs[5] = 1;
                attrs[6] = 7 + (2 * (GameCanvas.screenH - 20) / 320);
// drop steps

                if (grid[attrs[0]][attrs[1]].attrs[0] == 0) {
                    grid[attrs[0]][attrs[1]].setAnim(0);
                } else {
                    grid[attrs[0]][attrs[1]].setAnim(8);
                }
                attrs[0]++;
                setAnimThen(30, 31);
            }
        } else if ((attrs[2] & 2) != 0 && grid[attrs[0]][attrs[1]].attrs[0] == 0) {
// move left
            int myX = posX >> 10;
            int centerX = grid[attrs[0]][attrs[1]].posX >> 10;
            int bwH = grid[attrs[0]][attrs[1]].getBoundW() / 3;
            int cwH = grid[attrs[0]][attrs[1]].getBoundW() / 3;
            if (myX <= centerX - bwH) {    //  already at the left edge
                grid[attrs[0]][attrs[1]].setAnim(2);
                if (animId != 14) {
                    setAnim(14);
                    lastTime = System.currentTimeMillis();
                }
            } else if (myX > centerX) {
                if (myX <= centerX + cwH) {
                    posX = centerX << 10;
                } else {
                    posX = (centerX + cwH) << 10;
                }
            } else {
                posX = (centerX - bwH) << 10;
            }
        } else if ((attrs[2] & 4) != 0 && grid[attrs[0]][attrs[1]].attrs[0] == 0) {
// move right
            int myX = posX >> 10;
            int centerX = grid[attrs[0]][attrs[1]].posX >> 10;
            int bwH = grid[attrs[0]][attrs[1]].getBoundW() / 3;
            int cwH = grid[attrs[0]][attrs[1]].getBoundW() / 3;
            if (myX >= centerX + cwH) {    //  already at the right edge
                grid[attrs[0]][attrs[1]].setAnim(3);
                if (animId != 15) {
                    setAnim(15);
                    lastTime = System.currentTimeMillis();
                }
            } else if (myX >= centerX) {
                posX = (centerX + cwH) << 10;
            } else if (myX >= centerX - bwH) {
                posX = centerX << 10;
            } else {
                posX = (centerX - bwH) << 10;
            }
        }

        // While not dropping and not in the landing anim, the cell and actor animations follow the
        // offset from the cell centre. A tilt restarts lastTime only when the tilt animation first
        // starts.
        if (attrs[5] == 0 && animId != 32) {
// left of cell
            if (posX >> 10 < (grid[attrs[0]][attrs[1]].posX >> 10) - 4) {
                if (grid[attrs[0]][attrs[1]].attrs[0] == 0) {
                    grid[attrs[0]][attrs[1]].setAnim(2);
                    if (animId != 14) {
                        setAnim(14);
                        lastTime = System.currentTimeMillis();
                    }
                }
            } else {
                if (posX >> 10 > (grid[attrs[0]][attrs[1]].posX >> 10) + 4) {
// right of cell
                    if (grid[attrs[0]][attrs[1]].attrs[0] == 0) {
                        grid[attrs[0]][attrs[1]].setAnim(3);
                        if (animId != 15) {
                            setAnim(15);
                            lastTime = System.currentTimeMillis();
                        }
                    }
                } else {
// centred on the cell
                    if (grid[attrs[0]][attrs[1]].attrs[0] == 0) {
                        if (grid[attrs[0]][attrs[1]].animId != 1) {
                            grid[attrs[0]][attrs[1]].setAnim(0);
                            setAnim(1);
                        }
                    } else {
                        if (grid[attrs[0]][attrs[1]].animId != 9) {
                            grid[attrs[0]][attrs[1]].setAnim(8);
                            setAnim(1);
                        }
                    }
                }
            }
        }
        // Requests last for one tick, so think has to set them again.
        attrs[2] = 0;
    }

// =========================================================================
// trySpecialMove: starts the special move (anim 26) if allowed for attrs[7].
// =========================================================================

    final void trySpecialMove() {
        // Blocked while exiting or out of play; GameCanvas.canPay decides for the player in
        // attrs[7].
        if (attrs[4] == 1 || attrs[3] == 1)
            return;

        if (GameCanvas.canPay(attrs[7])) {
            if (grid[attrs[0]][attrs[1]].attrs[0] == 0) {
                grid[attrs[0]][attrs[1]].setAnim(0);
            } else {
                grid[attrs[0]][attrs[1]].setAnim(8);
            }
            setAnim(26);
            // Assigning 16 wipes any pending requests. Bit 0x10 then sends updateMovement to the
            // drift branch and blocks think and startExit. attrs[8] clears the timeout flag, and
            // lastTime starts the 5-second limit.
            attrs[2] = 16;
            attrs[8] = 0;
            lastTime = System.currentTimeMillis();
        }
    }

// =========================================================================
// Initializers for kind 20 actors.
// =========================================================================
    final void initRider(int x, int y, int color, int aiMode, int slot, int facing) {
        // Rider slots: [0] facing 0 to 15, [1] color index, [2] turn countdown, [3] AI mode, [4]
        // turn command, [6] pause ticks, [7] special threshold or -1, [8] special ticks, [9]
        // wobble phase, [10] turn delay, [11] slot, and [12] and [13] the previous pixel position.
        resizeAttrs(14);
        setAttr(0, facing);
        setAttr(1, color);
        setAttr(11, slot);
        setAttr(3, aiMode);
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
        // The threshold is set only outside training, for colors other than 1, and when
        // isSlotFree(slot). It falls between 11250 and 33750, and planMove fires the special move
        // once GameCanvas.stepCap is below it.
        if (!GameCanvas.isTraining() && color != 1 && GameCanvas.isSlotFree(slot)) {
// random trigger threshold for the special move
            setAttr(7, 11250 + ((GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 22501));
        }
        setPos(x, y);
        setAnim(4 + (getAttr(0) / 4));         // animation = 4 + direction quadrant
    }

    /**
     * A figure gets only a facing, a color and an AI mode; its other slots are zeroed by
     * resizeAttrs, and its animation is frameForDir + 16.
     */
    final void initFigure(int x, int y, int color, int aiMode, int facing) {
        resizeAttrs(14);
        setAttr(0, facing);
        setAttr(1, color);
        setAttr(3, aiMode);
        setPos(x, y);
        setAnim(frameForDir(getAttr(0)) + 16);     // animation frame by direction
    }

//  Returns the animation sub-frame index for the given movement direction (0-15).
    private static int frameForDir(int dir) {
        // Maps 16 facings to 8 frames. Facings 0, 4, 8 and 12 give 0, 2, 4 and 6, and the three
        // facings after each give the odd frame between them, so facing 6 gives 3; a value outside
        // 0 to 15 gives -100.
        switch (dir) {
            case 1:
            case 2:
            case 3:
                return 1;

            case 5:
            case 6:
            case 7:
                return 3;
            case 9:
            case 10:
            case 11:
                return 5;
            case 13:
            case 14:
            case 15:
                return 7;
            case 0:
                return 0;
            case 4:
                return 2;
            case 8:
                return 4;
            case 12:
                return 6;
        }
        return -100;
    }


    /**
     * In AI modes 2 and 3 the animation is 16 + frame, or 24 when reversed. Other modes use 4 +
     * attrs[0]/4, reading attrs[0] rather than dir, or 1 when reversed. resetFrame restarts the
     * animation even when setAnim kept the same id.
     */
    private void setAnimFor(boolean reversed, int dir) {
        int aiMode = getAttr(3);
        if (reversed) {
            if (aiMode == 2 || aiMode == 3) {
                setAnim(24);
            } else {
                setAnim(1);
            }
        } else {
            int frame = frameForDir(dir);
            if (aiMode == 2 || aiMode == 3) {
                setAnim(frame + 16);
            } else {
                setAnim((getAttr(0) >> 2) + 4);
            }
        }
        resetFrame();
    }

    private void planMove() {
        int facing = getAttr(0); // facing direction (0-15)

        // A finished stop-frame animation is replaced by the animation for the current facing.
        if (isFinished()) {
            setAnimFor(false, facing);
        }

        int aiMode = getAttr(3);   // AI mode

        // Figures in AI modes 2 and 3 stop here; riders go on to move.
        if (aiMode == 2 || aiMode == 3) {
            return;
        }

        // The pause set after a collision skips whole ticks, one per call.
        if (getAttr(6) > 0) {
            addAttr(6, -1);
            return;
        }

        int threshold = getAttr(7);

        // This fires once: the threshold is cleared, turn command 3 starts the special move
        // further down, and canPay is called for the slot.
        if (threshold != -1 && threshold > GameCanvas.stepCap) {
            setAttr(7, -1);
            setAttr(4, 3);
            GameCanvas.canPay(getAttr(11));
        }

        int sx, sy, curDir;
        int turned = 0;
        int newDir = facing;
        // Mode 1 riders turn at random once attrs[2] counts down to 0. & 0xF keeps the result
        // between 0 and 15, so facing 0 with a draw of 0 gives 15.
        if (aiMode == 1) {
            int countdown = getAttr(2);
            --countdown;
            setAttr(2, countdown);
            if (countdown <= 0) {
                int r = facing + (0 + ((GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 3)) - 1 & 0xF; // random turn by -1..1
                newDir = r < 0 ? r + 16 : r;
                turned = 1;
            }
        }

        int px = posX >> 10;
        int py = posY >> 10;
        int colorIndex = getAttr(1);
        int slot = getAttr(11); // own slot index
        // sx and sy are +1 or -1, chosen from ranges of the current facing. Each screen edge
        // rotates the facing one step by one of them and sets turned.
        sx = facing > 4 && facing < 12 ? -1 : 1;
        sy = facing > 8 ? -1 : 1;
        // turn away from the screen edges
        if (px <= 10) {
            newDir = facing + sx & 0xF;
            if (newDir == facing)
                newDir = newDir + 8 & 0xF;
            turned = 1;
        } else if (px >= 10 + (GameCanvas.screenW - 20)) {
            newDir = facing - sx & 0xF;
            if (newDir == facing)
                newDir = newDir + 8 & 0xF;
            turned = 1;
        } else if (py <= 30) {
            newDir = facing - sy & 0xF;
            if (newDir == facing)
                newDir = newDir + 8 & 0xF;
            turned = 1;
        } else if (py >= 10 + (GameCanvas.screenH - 20)) {
            newDir = facing + sy & 0xF;
            if (newDir == facing)
                newDir = newDir + 8 & 0xF;
            turned = 1;
        }

        // The step for this rider's current facing; each other rider is tested at its own next
        // step.
        byte dx = STEP_OFFSETS[facing][0];
        byte dy = STEP_OFFSETS[facing][1];
        int i = 0;
        int odx;
        int ody;
        do {
            Actor other = Stage.riders[i];

            int ox;
            int oy;

            // Each other actor is tested at its own next step, with both positions offset by
            // hitOffsetX/hitOffsetY and both sized by hitW/hitH.
            if (i != slot) {
                curDir = other.getAttr(0); // facing
                ox = other.posX >> 10;
                oy = other.posY >> 10;
                odx = STEP_OFFSETS[curDir][0];
                ody = STEP_OFFSETS[curDir][1];
// proposed next-position collision
                int pax = px + Stage.hitOffsetX + dx;
                int pay = py + Stage.hitOffsetY + dy;
                int pbx = ox + Stage.hitOffsetX + odx;
                int pby = oy + Stage.hitOffsetY + ody;
                byte hw = Stage.hitW;
                byte hh = Stage.hitH;
                if (GameCanvas.collides(pax, pay, hw, hh, pbx, pby, hw, hh)) {
                    int backDir = facing + 8 & 0xF;
                    // (facing + 8 + 8) & 0xF is always facing, so the other actor takes on this actor's old
                    // facing.
                    int otherBackDir = backDir + 8 & 0xF;
                    byte ax1 = STEP_OFFSETS[backDir][0];
                    byte ay1 = STEP_OFFSETS[backDir][1];
                    byte bx1 = STEP_OFFSETS[otherBackDir][0];
                    byte by1 = STEP_OFFSETS[otherBackDir][1];
                    int prevX = getAttr(12);
                    int prevY = getAttr(13);
                    int otherPrevX = other.getAttr(12);
                    int otherPrevY = other.getAttr(13);
                    int bax = prevX + Stage.hitOffsetX + ax1;
                    int bay = prevY + Stage.hitOffsetY + ay1;
                    int bbx = otherPrevX + Stage.hitOffsetX + bx1;
                    int bby = otherPrevY + Stage.hitOffsetY + by1;

                    // The absolute difference of the two facings; 8 means the riders are head-on.
                    int dirGap = facing - curDir > 0 ? facing - curDir : -(facing - curDir);
                    // For head-on riders whose previous positions, each moved one step back, would
                    // still touch, nothing moves this tick.
                    if (dirGap == 8) {
                        if (GameCanvas.collides(bax, bay, hw, hh, bbx, bby, hw, hh)) {
                            return;
                        }
                    }
                    // step both back and reverse their directions
                    setPosX(getAttr(12));
                    setPosY(getAttr(13));
                    other.setPosX(other.getAttr(12));
                    other.setPosY(other.getAttr(13));
                    setAttr(0, backDir);
                    other.setAttr(0, otherBackDir);
                    Stage.figures[slot].setAttr(0, backDir);
                    Stage.figures[i].setAttr(0, otherBackDir);
                    Stage.figures[i].setAnimFor(true, otherBackDir);
                    other.setAnimFor(true, otherBackDir);
                    setAnimFor(true, backDir);
                    Stage.figures[slot].setAnimFor(true, backDir);

                    // A rider not in a special move gets a fresh countdown of 7 to 15 and a pause
                    // of 10 ticks.
                    if (getAttr(8) == 0) {
                        setAttr(2, 7 + ((GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 9));
                        setAttr(6, 10);
                    }

                    if (other.getAttr(8) == 0) {
                        other.setAttr(2, 7 + ((GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 9));
                        other.setAttr(6, 10);
                    }

                    // Re-runs update on this rider, which advances its animation again and calls
                    // planMove; if the pause was just set, that nested call only decrements it.
                    update();
                    return;
                }
            }
            ++i;
        } while (i < 3);

        // attrs[10] delays direction changes. Only turn commands 1 and 2 set it back to 3, so
        // while it stays at 0 or below, newDir is applied on every tick.
        addAttr(10, -1);
        int turn = getAttr(4);    // turn command: 1/2 rotate, 3 start special
        int special = getAttr(8);  // special move ticks left
        if (getAttr(10) <= 0) {
            int normalDir = newDir < 0 ? newDir + 16 : newDir;
            setAttr(0, normalDir);
            switch (turn) {
                case 1:
                    // Commands 1 and 2 rotate the facing one step, wrapping 15 to 0 and 0 to 15.
                    if (++normalDir > 15)
                        normalDir = 0;

                    setAttr(0, normalDir);
                    setAnim((normalDir / 4) + 4);
                    setAttr(10, 3);
                    turned = 1;
                    break;

                case 2:
                    if (--normalDir < 0)
                        normalDir = 15;
                    setAttr(0, normalDir);
                    setAnim((normalDir / 4) + 4);
                    setAttr(10, 3);
                    turned = 1;
                    break;
            }

            // A turn outside a special move resets the countdown and the animations of both the
            // rider and its figure.
            if (turned == 1 && special == 0) {
                setAttr(2, 7 + ((GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 9));
                setAnimFor(false, normalDir);
                Stage.figures[slot].setAnimFor(false, normalDir);
            }
        }

        // Command 3 starts a 75-tick special move.
        if (turn == 3) {
            setAttr(8, 75);
            special = 75;
        }

        // specialWas holds the count from before this tick's decrement, so a value of 1 marks the
        // last special tick. Then both animations return to the facing ones and playMove receives
        // the slot.
        int specialWas = special;
        if (special != 0) {
            addAttr(8, -1);
            Stage.figures[slot].setAnim(25);
            setAnim(0);
        }

        int dir = getAttr(0);
        if (specialWas == 1) {
            setAnimFor(false, dir);
            Stage.figures[slot].setAnimFor(false, dir);
            GameCanvas.playMove(slot);
        }
        // Turn commands last for one tick.
        setAttr(4, 0);
        // The phase cycles through 0 to 3. With DIR_SIGN, the wobble row at dir + 16 is added on
        // phases 1 and 3 with opposite signs; for facing 0, row (1, 0) gives x offsets 0, 1, 0,
        // -1.
        int phase = (getAttr(9) + 1) % 4;

        setAttr(9, phase);
        byte stepX = STEP_OFFSETS[dir][0];
        int wobbleX = STEP_OFFSETS[dir + 16][0] * DIR_SIGN[phase];
        byte stepY = STEP_OFFSETS[dir][1];
        int wobbleY = STEP_OFFSETS[dir + 16][1] * DIR_SIGN[phase];

        // The position before the move is saved for a later collision rollback.
        setAttr(12, px);
        setAttr(13, py);
        moveX(stepX);
        moveY(stepY);
        int cx = posX >> 10;
        int cy = posY >> 10;
        // Clamps x to 10 through screenW - 10 and y to 30 through screenH - 10, the same limits
        // the edge turns use.
        if (cx < 10) {
            setPosX(10);
            cx = 10;
        }

        int right = 10 + (GameCanvas.screenW - 20);
        if (cx > right) {
            setPosX(right);
            cx = right;
        }

        int top = 30;
        if (cy < 30) {
            setPosY(30);
            cy = 30;
        }

        int bottom = 10 + (GameCanvas.screenH - 20);

        if (cy > bottom) {
            setPosY(bottom);
            cy = bottom;
        }

        // Draws the brush straight onto GameCanvas.gfx: sheet 15 frame color - 1, anim 2 normally
        // and 3 during a special move, at the wobbled position.
        GameCanvas.gfx.setColor(Stage.colors[colorIndex]);
        GameCanvas.sheets[15].frame = colorIndex - 1;
        GameCanvas.sheets[15].draw(GameCanvas.gfx, 2 + (specialWas == 0 ? 0 : 1), 0, (posX >> 10) + wobbleX, (posY >> 10) + wobbleY, 0);

        // mark the covered area in the screen buffer with the color index
        curDir = specialWas == 0 ? Stage.brushW : Stage.specialBrushW;
        // The brush rectangle is centred on the clamped position plus wobble, using the special
        // brush size while specialWas is nonzero. Left and top are clamped to 0, and right and
        // bottom to one less than the screen size.
        sx = cx + wobbleX - (curDir >> 1);
        top = cy + wobbleY - ((specialWas == 0 ? Stage.brushH : Stage.specialBrushH) >> 1);

        if (top < 0)
            top = 0;

        if (sx < 0) {
            sx = 0;
        }

        int bottomEdge = top + (specialWas == 0 ? Stage.brushH : Stage.specialBrushH);
        int rightEdge = sx + (specialWas == 0 ? Stage.brushW : Stage.specialBrushW);
        int width = GameCanvas.screenW;
        if (rightEdge >= width) {
            rightEdge = width - 1;
        }
        int clampedBottom = bottomEdge >= GameCanvas.screenH ? GameCanvas.screenH - 1 : bottomEdge;
        byte fill = (byte) colorIndex;
        // pos is the buffer index of the top-left corner, and skip jumps from the end of one row's
        // span to the start of the next.
        int pos = top * GameCanvas.screenW + sx;
        int skip = GameCanvas.screenW - (rightEdge - sx);
        // Writes (rightEdge - sx) bytes on each of (clampedBottom - top) rows, starting at (sx,
        // top), in a row-major buffer whose stride is screenW. For example, brushW 8 centred on x
        // 50 with no wobble gives sx 46 and fills columns 46 to 53. screenBuffer must hold screenW
        // * screenH bytes.
        for (int row = clampedBottom; row > top; --row) {
            for (int col = rightEdge; col > sx; --col) {
                screenBuffer[pos++] = fill;
            }
            pos += skip;
        }

    }


}
