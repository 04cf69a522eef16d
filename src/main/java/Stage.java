/*
 * Runs four timed rounds on shared Game state: a scrolling lane grid, a track hop against a
 * charging hopper, a paint-fill territory contest and a spinning wheel of spokes. Each round has a
 * register method that fills Game.ids and Game.kinds, a method that allocates its actors, a start
 * or reset method that places them, a per-tick method and a paint method; release methods null the
 * arrays again. The per-tick methods read keys for actor slot 0 outside replay and roll Game.rng
 * for the other slots. All state sits in static fields, so a round's allocate call must run before
 * its start and tick calls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Stage {

    // Scrolling lanes: backdrop, fringe stripes and three lane columns per row.
    static void paintLanes(Graphics g) {
        // The clip leaves out the top 20-pixel band, so lane content cannot draw over the HUD
        // strip. The clip is reset to the full screen before drawHud runs.
        g.setClip(0, 20, Game.width, Game.height - 20);
        g.setColor(0x2242AB); g.fillRect(0, 20, Game.width, Game.height - 20);
        // Item 6 of the lane theme is the top stripe. Half its size places the bottom stripe row
        // just under the top edge of the play area.
        int halfHBottom = laneTheme.getSize(6) / 2;
        int stepXBottom = laneTheme.getOffset(5, 0);
        // Bottom stripes are tiled across the full width, one every stepXBottom pixels.
        for (int ox2 = 0; ox2 < Game.width; ox2 += stepXBottom) { botFringe.setPos(ox2, 20 + halfHBottom); botFringe.draw(g); }
        for (int k2 = 0; k2 < gridRows; k2++)
            for (int m2 = 0; m2 < 3; m2++) grid[k2][m2].draw(g);
        // Actors are drawn after the grid, so they appear on top of the lane entries.
        for (int i = 0; i < 3; i++) Game.drawActor(g, i);
        // Top fringe stripes overlap by 8 pixels
        int stepXTop = laneTheme.getOffset(6, 0);
        for (int ox = 0; ox < Game.width; ox += stepXTop - 8) { topFringe.setPos(ox, 20); topFringe.draw(g); }
        g.setClip(0, 0, Game.width, Game.height);
        Game.drawHud(g, -1, -1, -1);
    }

    // entry keys
    static void registerLaneSheets() {
        // Resetting count means this round's single sheet entry is written to slot 0. themeIndex
        // is also set here, and init and start read it to pick laneTheme.
        Game.count = 0;
        Game.themeIndex = 13; Game.ids[Game.count] = Game.themeIndex; Game.kinds[Game.count] = 14; Game.count++;
    }

    private static Actor topFringe, botFringe;
    private static Theme laneTheme;
    // Lane rows, three entries per row
    private static Actor[][] grid;
    static int gridRows;
    static int spawnX;               // x of the first entry of a new row
    static int rowSpacing;           // horizontal step between entries of a row

    static void init() {
        // Both fringes and every grid entry use the lane theme's sheet.
        topFringe = new Actor(0, Game.themeIndex); botFringe = new Actor(0, Game.themeIndex);
        laneTheme = Game.themes[Game.themeIndex];
        // The play area is split into four row bands and two spare rows are added, so rows can
        // scroll in from below. Example: height 320 gives view 300, band 75, 300 / 75 = 4, so
        // there are 6 rows.
        gridRows = (Game.height - 20) / ((Game.height - 20) / 4) + 2;
        grid = new Actor[gridRows][3];
        for (int i = 0; i < gridRows; i++)
            for (int j = 0; j < 3; j++) grid[i][j] = new Actor(0, Game.themeIndex);
        // Game.frames holds four entries per column and Game.order maps an actor slot to its
        // column. Entry col*4 gives the actor's body here; start applies entry col*4+2.
        for (int k = 0; k < 3; k++) {
            int col = Game.order[k];
            Game.actors[k] = new Actor(18, Game.frames[col << 2]);
        }
    }

    /**
     * Drops the grid entries, fringes and theme reference. Game.actors is left as is.
     */
    static void release() {
        for (int i = 0; i < gridRows; i++) for (int j = 0; j < 3; j++) grid[i][j] = null;
        grid = null; topFringe = null; botFringe = null; laneTheme = null;
    }

    static void start() {
        // scrollSpeed is fixed point with 10 fractional bits, so 1024 is one pixel per tick. It
        // starts at 1024 + height*1024/320. Example: height 320 gives 2048, two pixels per tick.
        // tickStart is read by update for the 45-second ramp switch.
        tickStart = System.currentTimeMillis(); Game.timeLeft = 45000; Game.scrollSpeed = (1 << 10) + ((Game.height << 10) << 10) / (320 << 10);
        topFringe.setAnimNow((short)6); botFringe.setAnimNow((short)5);
        laneTheme = Game.themes[Game.themeIndex];
        gridRows = (Game.height - 20) / ((Game.height - 20) / 4) + 2;
        // Clearing attrs lets spawnRow's check of attrs[0] on the previous row start fresh.
        for (int i = 0; i < gridRows; i++) for (int j = 0; j < 3; j++) grid[i][j].resetAttrs();
        // Rows are spawned top to bottom because spawnRow may copy x positions from row i-1.
        for (int i = 0; i < gridRows; i++) spawnRow(i);
        for (int k = 0; k < 3; k++) {
            int col = Game.order[k];
            Game.actors[k].applyAnim(Game.frames[(col << 2) + 2]);
            // Each actor is given the grid and its own slot index.
            Game.actors[k].initGrid(grid, k);
        }
    }

    // spawnX, rowSpacing
    static void computeSpawn() {
        // bandW is the width of lane theme item 0. Three bands sit side by side, and the spare
        // width is split into four equal gaps: the two outer margins and the two gaps between
        // bands.
        short bandW = laneTheme.widths[0];
        int fillerW = (Game.width - bandW * 3) / 4;
        int step = bandW / 3;
        // The mask clears the sign bit, so the remainder r is 0 to 3 and extra is -step/2 +
        // r*step/3. Example: width 240 and bandW 60 give fillerW 15 and step 20, so extra is -10,
        // -4, 3 or 10.
        int extra = -step / 2 + (0 + (Game.rng.nextInt() & 0x7fffffff) % 4) * step / 3;
        // replay uses a fixed offset
        if (Game.isReplay()) extra = -step / 2 + (step << 1) / 3;
        // With the example numbers (r = 2): spawnX = 15 + 3 + 30 = 48 and rowSpacing = 75, so the
        // three entries are centred near 48, 123 and 198.
        spawnX = fillerW + extra + bandW / 2;
        rowSpacing = bandW + fillerW;
    }

    private static void spawnRow(int row) {
        // Each row draws its own horizontal jitter.
        computeSpawn();
        int x = spawnX;
        // Rows are one band apart, starting at the top of the play area; the 20-pixel HUD offset
        // is added when positioning.
        int y = row * ((Game.height - 20) / 4);
        // sometimes repeat the previous row's columns
        int repeatRow = 0;
        // A repeat is only considered when the previous row's first entry has attrs[0] equal to 0
        // and replay is off. The roll is 0 to 10 and must exceed 6, so the chance is 4 in 11.
        if (row > 0 && grid[row - 1][0].attrs[0] == 0 && Game.isReplay() == false)
            if (0 + (Game.rng.nextInt() & 0x7fffffff) % 11 > 6) repeatRow = 1;
        for (int k = 0; k < 3; k++) {
            // On a repeated row the running x is replaced by the matching entry's x, so the
            // rowSpacing step below has no effect.
            if (repeatRow == 1) x = grid[row - 1][k].getPosX();     // sync x with same entry of previous row
            grid[row][k].setPos(x, y + 20);
            // The variant animation is 1 for a repeated row and 0 for a freshly spaced one.
            grid[row][k].setVariantAnim(repeatRow);
            x += rowSpacing;
        }
    }

    static void update() {
        // End the round once every actor has attrs[3] set.
        int doneMask = 1;
        // The AND stays 1 only when bit 0 of attrs[3] is set for all three actors. A value such as
        // 2 counts as not done.
        for (int k = 0; k < 3; k++) doneMask &= Game.actors[k].attrs[3];
        // The return skips all scrolling and input for the tick on which the round ends.
        if (doneMask == 1) { Game.endRound(); return; }
        int bodyH = laneTheme.frameH[0];
        // thresh is built from the same theme items 6 and 5 that size the fringe stripes. Entries
        // and actors above thresh+20 are treated as having left through the top.
        int thresh = laneTheme.getSize(6) / 2 + laneTheme.getSize(5);
        for (int i = 0; i < gridRows; i++) {
            for (int k = 0; k < 3; k++) {
                Actor e = grid[i][k];
                e.update();
                // shiftY takes fixed-point units, so every entry rises by scrollSpeed/1024 pixels
                // each tick.
                e.shiftY(-Game.scrollSpeed);
                // lane entry k belongs to actor owner
                int owner = (k == 0) ? 1 : (k == 1 ? 0 : 2);
                Actor actor = Game.actors[owner];
                // An entry catches its owner only if the entry's attrs[0] is 0, bit 0x10 of the
                // actor's attrs[2] is set and the actor's attrs[8] is 1.
                if (e.attrs[0] == 0 && (actor.attrs[2] & 0x10) != 0 && actor.attrs[8] == 1) {
                    int px = e.getPosX(), py = e.getPosY();
                    int half = grid[i][k].getBoundH() / 2;
                    int ay = actor.getPosY();
                    // The actor's y must lie strictly within half the entry's bound height of the
                    // entry's y.
                    if (ay > py - half && ay < py + half) {
                        // On a catch the actor stores the row index in attrs[0], clears attrs[2]
                        // (which stops the 0x10 check below), snaps onto the entry and frees its
                        // slot.
                        actor.attrs[0] = i; actor.attrs[2] = 0;
                        actor.setPos(px, py);
                        Game.freeSlot(owner);
                    }
                }
                int anim = e.getAnimId();
                // Animations 1 and 9 are one-shot. When they finish, the entry goes back to 0 or 8
                // depending on its attrs[0].
                if (e.isFinished() && (anim == 1 || anim == 9)) {
                    if (e.attrs[0] == 0) e.setAnim(0);
                    else e.setAnim(8);
                }
                // entry has scrolled past the top threshold
                if (e.getPosY() + bodyH / 2 < thresh + 20) {
                    if (e.attrs[0] == 0) e.setAnim(4);
                    else e.setAnim(10);
                }
            }
        }
        if (!Game.isPaused()) {
            for (int i = 0; i < 3; i++) {
                Game.actors[i].update();
                // An actor below the threshold scrolls up with the lanes unless its 0x10 flag is
                // set. Once it reaches the threshold it is sent out with startExit(14).
                if (Game.actors[i].getPosY() > thresh + 20) {
                    if ((Game.actors[i].attrs[2] & 0x10) == 0) Game.actors[i].shiftY(-Game.scrollSpeed);
                } else Game.actors[i].startExit(14);
            }

            for (int i = 0; i < 3; i++) {
                // Only slot 0 outside replay reads keys, and at most one action happens per tick,
                // in the priority drop, left, right, special. Every other case calls think with
                // the current speed.
                if (i == 0 && Game.isReplay() == false) {
                    if (Game.keyPressed(16416)) Game.actors[0].requestDrop();
                    else if (Game.keyPressed(32784)) Game.actors[0].requestMoveLeft();
                    else if (Game.keyPressed(65600)) Game.actors[0].requestMoveRight();
                    else if (Game.keyPressed(1)) Game.actors[0].trySpecialMove();
                } else Game.actors[i].think(Game.scrollSpeed);
            }
        }

        // The first row scrolls off once its bottom edge, refY plus one band, reaches the top of
        // the play area.
        int refY = grid[0][0].getPosY();
        int viewH = Game.height - 20;
        // top row left the screen: move it to the bottom and respawn it
        if (refY + viewH / 4 <= 20) {
            // The three off-screen Actor objects are kept in pendingRows while the rows shift up
            // one index, then reused as the new bottom row.
            for (int i = 0; i < 3; i++) pendingRows[i] = grid[0][i];
            for (int i = 1; i < gridRows; i++)
                for (int k = 0; k < 3; k++) grid[i - 1][k] = grid[i][k];
            for (int i = 0; i < 3; i++) grid[gridRows - 1][i] = pendingRows[i];
            spawnRow(gridRows - 1);
            // The overshoot is zero or negative. Example: band 75 and refY -57 give -57 + 75 - 20
            // = -2, so the new row is raised 2 pixels to keep the row spacing even.
            int overshootScaled = refY + viewH / 4 - 20;
            for (int k = 0; k < 3; k++) grid[gridRows - 1][k].shiftY(overshootScaled << 10);
            // decRow is called on each actor after the rows shift up by one index.
            for (int k = 0; k < 3; k++) Game.actors[k].decRow();
        }

        topFringe.update(); botFringe.update();
        // speed ramps up; after 45 s it ramps twice as fast and is no longer capped
        if (!Game.isReplay()) {
            int shift = 0;
            if (System.currentTimeMillis() - tickStart > 45000) shift = 1;
            // Each tick adds height*2^20/49152000. Example: height 320 adds 6 units per tick.
            Game.scrollSpeed += ((Game.height << 10) << 10) / 49152000;
            if (shift != 0) Game.scrollSpeed += ((Game.height << 10) << 10) / 49152000;
            // The cap is 7*height/320 pixels per tick. Example: height 320 caps at 7168, reached
            // from 2048 after about 854 ticks. The cap is skipped once shift is 1.
            if (Game.scrollSpeed >= (7 * Game.height / 320) << 10 && shift == 0) Game.scrollSpeed = (7 * Game.height / 320) << 10;
        }
    }

    // Track hop: four stacked tracks, a moving tile and a hopper.
    static void paintTracks(Graphics g) {
        // The background is filled first, then drawBg paints over it.
        g.setColor(0x256858); g.fillRect(0, 0, Game.width, Game.height);
        Game.drawBg(g, 0xCAC1);
        for (int i = 0; i < 4; i++) {
            // Every lane uses two frames. The odd, right-side frame is drawn for a steady track.
            int frame = slotIndex(trackX[i], false);
            int py = trackY[i];
            // While the tile slides out, the top track (index 3) switches to the even frame of its
            // lane and is raised by spriteHeight minus spriteOffset.
            if (trackPhase == 1 && i == 3) { frame--; py -= (spriteHeight - spriteOffset); }
            // Tracks are drawn at their pixel offsets from laneX. trackX only holds the lane
            // number 0 or 1.
            Game.themes[14].draw(g, frame, trackOffsetX[i], py, 0);
        }
        // tile is null before createSprites and after clearArrays.
        if (tile != null) tile.draw(g);
        for (int i = 0; i < 3; i++) Game.drawActor(g, i);
        hopper.draw(g);
        Game.drawHud(g, -1, -1, -1);
    }

    // entry keys
    static void registerTrackSheets() {
        // One sheet entry: id 14 with kind 15.
        Game.count = 0;
        Game.ids[Game.count] = 14; Game.kinds[Game.count] = 15; Game.count++;
    }

    /**
     * Set by the lane round's start and read by its update for the speed ramp.
     */
    private static long tickStart;
    private static int lostCount;      // actors that left the screen; the round ends at 3
    /**
     * Per track, index 0 lowest on screen and 3 highest: lane number (0 or 1), y, and pixel x from
     * laneX.
     */
    private static int[] trackX, trackY, trackOffsetX;
    private static Actor tile;
    private static Actor hopper;
    private static int trackW;
    private static int spriteHeight, spriteOffset;
    /**
     * tileSpeed is the tile's x step per tick, lastTrack the lane used for the tile, and gapY the
     * tile's y.
     */
    private static int tileSpeed, lastTrack, gapY;
    /**
     * midX is the base x of the tracks. The hopper rests 60 pixels to the right of it.
     */
    private static int hopState, trackPhase, midX;
    /**
     * hopStep is how far the hopper moves per tick.
     */
    private static int hopStep;

    // rows taken off the top while scrolling
    private static Actor[] pendingRows = new Actor[3];

    static void createSprites() {
        // Four tracks. tick reads keys only for an actor whose getKind() is 8; actor 0 is built
        // with 8 as its first argument, the others with 9.
        trackX = new int[4]; trackY = new int[4]; trackOffsetX = new int[4];
        tile = new Actor(7, 14);
        for (int i = 0; i < 3; i++) {
            if (i == 0) Game.actors[0] = new Actor(8, 7);
            else Game.actors[i] = new Actor(9, 8);
        }
        hopper = new Actor(6, 14);
    }

    static void resetStage() {
        // Clears every piece of track-round state. The round timer is set to 60000.
        trackPhase = 0; midX = Game.width >> 1; lastTrack = 0; tileSpeed = 0; trackW = spriteHeight = spriteOffset = 0; hopState = 0; lostCount = 0; Game.timeLeft = 60000;
        // midX centres a 120-pixel-wide area, less 8, and adds half a track width. Example: width
        // 240 and trackW 40 give 64 + 20 = 84.
        trackW = Game.themes[14].widths[0]; midX = (Game.width - 120 + 8) / 2 + trackW / 2;
        // Without a pointer, the stack moves right to follow cursorX when the cursor lies right of
        // the centred start.
        if (!Game.hasPointer() && Game.cursorX > (Game.width - 120 + 8) / 2) midX = Game.cursorX + trackW / 2;
        spriteHeight = Game.themes[14].bounds[0]; spriteOffset = Game.themes[14].bounds[1];
        // four tracks in alternating lanes, each 10 pixels above the previous one
        int trackTop = Game.height;
        // avoidLane starts at -1, so nextLane yields 0, 1, 0, 1. Tracks sit at height-10, -20, -30
        // and -40, and every lane-1 track is shifted 8 pixels right.
        for (int i = 0, avoidLane = -1; i < 4; i++) {
            trackX[i] = nextLane(avoidLane); avoidLane = trackX[i];
            trackTop -= 10; trackY[i] = trackTop;
            trackOffsetX[i] = laneX(trackX[i]);
        }
        // The tile takes the lane after the top track's lane 1, which is lane 0.
        lastTrack = nextLane(trackX[3]);
        // placeTile(4) puts the tile relative to trackY[3], one step above the top track.
        placeTile(4);
        int standX = midX + 4;
        for (int i = 0; i < 3; i++) {
            int col = Game.order[i];
            if (i == 0) {
                Game.actors[0].setAnim(9);
                // Actors stand half a sprite height below the tile's y, with actor 0 at standX.
                Game.actors[0].setPos(standX, tile.getPosY() + (spriteHeight >> 1));
            } else {
                Game.actors[i].applyAnim(Game.frames[(col << 2) + 2]);
                Game.actors[i].setAnim(9);
                // Actors 1 and 2 stand left and right of actor 0, at the negative and positive x
                // offset of theme 7 item 0.
                int px = -Game.themes[7].getOffset(0, 0);
                if (i == 2) px = 1 * Game.themes[7].getOffset(0, 0);
                Game.actors[i].setPos(standX + px, tile.getPosY() + (spriteHeight >> 1));
            }
            // tick uses attrs 0 to 5: 0 is the state, 3 is reset on each jump and landing, 4
            // counts launches for tryLaunch, and 5 counts launch ticks.
            Game.actors[i].resizeAttrs(6);
            Game.actors[i].setAttr(0, 0);
            Game.actors[i].setAttr(1, 0);
            Game.actors[i].setAttr(2, 0);
            Game.actors[i].setAttr(4, 0);
            Game.actors[i].setAttr(5, 0);
            Game.actors[i].setAnim(9);
        }
        Theme theme = Game.themes[7];
        int sum = 0;
        // counts is read as an unsigned byte. The summed table run gives jumpHeight, which is added
        // when a jump turns into a fall; launchTopY is actor 0's start y plus jumpHeight.
        for (int i = 0; i < (theme.counts[27] & 0xFF); i++) sum += theme.table[theme.offsets[27] + i];
        jumpHeight = sum;
        launchTopY = Game.actors[0].getPosY() + jumpHeight;
        hopper.setAnim(4);
        int sz = Game.themes[14].getSize(4);
        // The hopper rests 60 pixels right of midX and is centred on the tile's height.
        hopper.setPos(midX + 60, tile.getPosY() + (spriteHeight - sz) / 2);
        // The hopper covers its 60-pixel run, less half a track width, in about 8 steps. Example:
        // trackW 40 gives (60 - 20) / 8 = 5.
        hopStep = (60 - (trackW >> 1)) / 8;
    }

    /**
     * Lane 1 tracks, and any odd index, sit 8 pixels right of midX, so stacked tracks zigzag.
     */
    private static int laneX(int trackIdx) {
        int lx = midX;
        if (trackIdx % 2 == 1) lx += 8;
        return lx;
    }

    /**
     * Uses trackY[trackNum-1], so the caller passes the number of tracks the tile must sit above.
     * The tile shows the even frame of lastTrack.
     */
    private static void placeTile(int trackNum) {
        int slotL = slotIndex(lastTrack, true);
        tile.setAnim(slotL);
        // The tile's bottom sits 10 pixels above that track, adjusted by the sprite's height and
        // offset bounds.
        gapY = trackY[trackNum - 1] - 10 - spriteHeight + spriteOffset;
        tile.setPos(laneX(lastTrack), gapY);
    }

    private static int launchTopY;
    private static int jumpHeight;

    /**
     * Toggles lane 0 to 1 and 1 to 0 (2 wraps to 0). An input of -1 yields 0.
     */
    private static int nextLane(int track) {
        int next = track + 1;
        if (next == 2) next = 0;
        return next;
    }

    /**
     * Two frames per lane: 2*lane for the left side and 2*lane+1 for the right. Example: lane 1
     * gives 2 and 3.
     */
    private static int slotIndex(int trackIndex, boolean leftSide) {
        if (leftSide) return (trackIndex << 1);
        return (trackIndex << 1) + 1;
    }

    /**
     * Returns true only when a launch actually starts. It refuses in replay, past the launch
     * limit, while already launched (state 5), or when Game.spend fails for the slot.
     */
    private static boolean tryLaunch(int slot) {
        if (Game.isReplay()) return false;
        // Slot 0 may launch up to 1000 times per round, the others once.
        int maxLaunches = (slot == 0) ? 1000 : 1;
        if (Game.actors[slot].getAttr(4) >= maxLaunches) return false;
        // A successful launch counts in attrs[4] and moves the actor to state 5 with animation 26.
        if (Game.actors[slot].getAttr(0) != 5) {
            if (!Game.spend(slot)) return false;
            Game.actors[slot].addAttr(4, 1);
            Game.actors[slot].setAttr(0, 5);
            Game.actors[slot].setAnim(26);
            return true;
        }
        return false;
    }

    static void tick() {
        // While paused, the hopper, tracks and actors do not change at all.
        if (Game.isPaused()) return;
        // hopper states: 0 idle, 4 wind-up, 5 run at the tile, 1 hit, 2 return, 3 turn back
        switch (hopState) {
            case 0: {
                // The roll is 1 to 9 and must be below 2, so a wind-up starts on 1 in 9 steady
                // ticks and never while the tracks move.
                if (trackPhase == 0 && 1 + (Game.rng.nextInt() & 0x7fffffff) % 9 < 2) {
                    hopState = 4; hopper.setAnim(6);
                } break; }
            case 4: {
                if (hopper.isFinished()) {
                    // After the wind-up, r runs 1 to 8: values 1 to 5 (5 in 8) make a real charge,
                    // 6 to 8 a feint that turns back.
                    int r = 1 + (Game.rng.nextInt() & 0x7fffffff) % 8;
                    hopper.setAnim(4);
                    if (r < 6) hopState = 5; else hopState = 3;
                } break; }
            case 5: {
                // The hopper steps left until the next step would pass half a track width right of
                // the tile's x. It then snaps to that point and hits.
                if (hopper.getPosX() - hopStep < tile.getPosX() + (trackW >> 1)) {
                    hopper.setPosX(tile.getPosX() + (trackW >> 1)); hopState = 1;
                    hopper.setAnim(5);
                    // The hit starts the tile sliding left 10 pixels per tick and moves the tracks
                    // to phase 1.
                    tileSpeed = -10;
                    trackPhase = 1;
                    // idle actors are knocked off
                    for (int i = 0; i < 3; i++)
                        if (Game.actors[i].getAttr(0) == 0) {
                            // Knocked actors go to state 3 and animation 13. Game.flagged records
                            // that the key-driven actor 0 was hit.
                            Game.actors[i].setAttr(0, 3); Game.actors[i].setAnim(13);
                            if (i == 0) Game.flagged = true;
                        }
                } else hopper.moveX(-hopStep);
                break; }
            case 1: {
                if (hopper.isFinished()) { hopState = 2; hopper.setAnim(4); }
                break; }
            case 2: {
                hopper.moveX(hopStep);
                // The return stops at the rest x and sets the hopper back to idle.
                if (hopper.getPosX() > midX + 60) { hopper.setPosX(midX + 60); hopState = 0; }
                break; }
            case 3: {
                // A feint turns back once within three steps of the hit point.
                if (hopper.getPosX() - 3 * hopStep < tile.getPosX() + (trackW >> 1)) { hopState = 2; hopper.setAnim(4); } else hopper.moveX(-hopStep);
                break; }
        }
        // track phases: 0 steady, 1 tile slides out, 2 tracks move down
        switch (trackPhase) {
            case 1: {
                // The tile keeps moving until it is a full track width past the left edge.
                tile.moveX(tileSpeed);
                if (tile.getPosX() < -trackW) {
                    tileSpeed = 0;
                    // The new tile takes the top track's lane and is placed against trackY[2],
                    // which becomes the top after the shift.
                    lastTrack = trackX[3];
                    placeTile(3);
                    // Track data moves up one index, dropping the old top entry, and a new bottom
                    // track is added below.
                    for (int i = 3; i > 0; i--) {
                        trackX[i] = trackX[i - 1]; trackY[i] = trackY[i - 1]; trackOffsetX[i] = trackOffsetX[i - 1];
                    }
                    // The new bottom lane is one less than its neighbour, wrapping -1 to 1, so
                    // lanes keep alternating.
                    trackX[0] = trackX[1] - 1; if (trackX[0] == -1) trackX[0] = 1;
                    // The new bottom track sits 10 pixels below the old one. Phase 2 then scrolls
                    // everything up until it fits on screen.
                    trackY[0] = trackY[1] + 10; trackOffsetX[0] = laneX(trackX[0]);
                    trackPhase = 2; break; }
                break; }
            case 2: {
                boolean idle = true;
                // The scroll waits until no actor is in state 1, 2 or 3.
                for (int i = 0; i < 3; i++) { int cs = Game.actors[i].getAttr(0); if (cs == 1 || cs == 2 || cs == 3) { idle = false; } }
                if (idle) {
                    int h = trackY[0] + 10;
                    // Everything rises 3 pixels per tick while the bottom track's base is below
                    // the screen. Example: a bottom track at height+0 rises to height-12 in 4
                    // ticks, then phase 0 resumes.
                    if (h > Game.height) {
                        tile.setPos(tile.getPosX(), tile.getPosY() - 3);
                        for (int i = 0; i < 4; i++) trackY[i] -= 3;
                        for (int i = 0; i < 3; i++) Game.actors[i].setPos(Game.actors[i].getPosX(), Game.actors[i].getPosY() - 3);
                    } else trackPhase = 0;
                }
                break; }
        }
        // A random launch breaks out of the slot loop, so later slots skip their logic on that
        // tick. The actor updates and the loss check below still run.
        outer:
        for (int slot = 0; slot < 3; slot++) {
            Actor actor = Game.actors[slot]; int state = actor.getAttr(0); int kind = actor.getKind();
            switch (state) {
                case 0: {
                    // Idle actors only act while the tracks are steady.
                    if (trackPhase == 0) {
                        boolean drop = false;
                        if (kind == 8 && Game.isReplay() == false) {
                            if (Game.keyPressed(16416)) drop = true;
                            else if (Game.keyPressed(1)) tryLaunch(slot);
                        } else {
                            // The random launch chance is 15 in 901 per tick while more than 30000
                            // remains on the timer, and 15 in 226 after that.
                            if (Game.timeLeft > 30000) {
                                if (0 + (Game.rng.nextInt() & 0x7fffffff) % 901 < 15) {
                                    tryLaunch(slot);
                                    break outer;
                                }
                            } else {
                                if (0 + (Game.rng.nextInt() & 0x7fffffff) % 226 < 15) {
                                    tryLaunch(slot);
                                    break outer;
                                }
                            }
                            // In replay, actor 0 jumps exactly on ticks when the hopper is
                            // charging.
                            if (Game.isReplay() && slot == 0) drop = (hopState == 5);
                            else {
                                // jump chance depends on what the hopper is doing
                                switch (hopState) {
                                    // The jump chance depends on the hopper state: 1 in 11 when
                                    // idle, 4 in 11 on a feint, 5 in 11 on a charge (3 in 11 once
                                    // timeLeft is negative), and none in states 1, 2 and 4.
                                    case 0: 
                                        drop = (0 + (Game.rng.nextInt() & 0x7fffffff) % 11 > 9);
                                        break;
                                    case 3: 
                                        drop = (0 + (Game.rng.nextInt() & 0x7fffffff) % 11 > 6);
                                        break;
                                    case 5: 
                                        if (Game.timeLeft < 0) drop = (0 + (Game.rng.nextInt() & 0x7fffffff) % 11 > 7);
                                        else drop = (0 + (Game.rng.nextInt() & 0x7fffffff) % 11 > 5);
                                        break;
                                }
                            }
                        }
                        if (drop) {
                            actor.setAnim(27);
                            // A jump puts the actor in state 1, sets attrs[1] to 3 and clears
                            // attrs[2] and attrs[3].
                            actor.setAttr(0, 1); actor.setAttr(1, 3); actor.setAttr(2, 0); actor.setAttr(3, 0);
                        }
                    } break; }
                case 1: {
                    if (kind == 8 && Game.keyPressed(1)) { tryLaunch(slot); break outer; }
                    // When the jump animation ends, the actor drops into state 2 with the fall
                    // animation 28.
                    if (actor.isFinished()) { actor.setAttr(0, 2); actor.setAttr(3, 0); actor.setAnim(28); actor.moveY(jumpHeight); }
                    break; }
                case 2: {
                    if (kind == 8 && Game.keyPressed(1)) { tryLaunch(slot); break outer; }
                    if (actor.getAnimId() == 28) {
                        // falling until the landing track is reached
                        int landY = (trackPhase == 1) ? trackY[2] : trackY[3];
                        // The fall moves 4 pixels per tick and stops exactly on the track. The
                        // other branch then waits for the landing animation before going back to
                        // idle.
                        if (actor.getPosY() >= landY) { actor.setPosY(landY); actor.setAnim(29); actor.setAttr(3, 0); }
                        else actor.moveY(4);
                    } else {
                        int landY = (trackPhase == 1) ? trackY[2] : trackY[3];
                        if (actor.isFinished()) { actor.setPosY(landY); actor.setAnim(9); actor.setAttr(0, 0); }
                    } break; }
                case 3: {
                    // Only losses outside replay are counted. lostCount reaching 3 ends the round
                    // at the end of the tick.
                    if (actor.getPosX() + 2 * actor.getFrameDuration() < 0) { actor.setAttr(0, 4); actor.setAnim(-1); Game.recycle(slot); if (Game.isReplay() == false) lostCount++; }
                    else actor.moveX(-10);
                    break; }
                case 5: {
                    actor.addAttr(5, 1);
                    // A launched actor rises 3 pixels per tick, held at launchTopY. It starts falling on
                    // the 151st tick and frees its slot.
                    if (actor.getAttr(5) > 150) { actor.setAttr(5, 0); actor.setAttr(0, 2); actor.setAttr(3, 0); actor.setAnim(28); Game.freeSlot(slot); }
                    else { actor.moveY(-3); if (actor.getPosY() < launchTopY) actor.setPosY(launchTopY); }
                    break; }
            }
        }
        for (int i = 0; i < 3; i++) Game.actors[i].update();
        hopper.update();
        // The loss check runs after every actor has updated, so a third loss ends the round on the
        // same tick.
        if (lostCount == 3) Game.endRound();
    }

    /**
     * Drops the track arrays and the tile and hopper sprites. Game.actors is left as is.
     */
    static void clearArrays() { trackOffsetX = null; hopper = null; tile = null; trackX = null; trackY = null; trackOffsetX = null; }

    // Paint-fill round: actors colour the screen buffer.
    static void paintTerritory(Graphics g) {
        // Phase 1 shows only the painted buffer. Phase 0 also draws the riders, figures, wall and
        // HUD.
        switch (territoryPhase) {
            case 1: {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the buffer is drawn from the
                // top-left corner.
                g.drawImage(Game.buffer, 0, 0, 20);
                break; }
            case 0: {
                g.drawImage(Game.buffer, 0, 0, 20);
                // draw in sorted order
                for (int i = 0; i < 3; i++) {
                    // drawOrder is sorted by y, so actors lower on screen are drawn last and
                    // appear in front.
                    int slot = drawOrder[i];
                    riders[slot].draw(g);
                    figures[slot].draw(g);
                }
                // The wall is not drawn when screenId is 6.
                if (Game.screenId != 6) Game.drawWall(g, 32);
                Game.drawHud(g, -1, -1, -1);
                break; }
        }
    }

    // entry keys
    static void registerTerritorySheets() {
        Game.count = 0;
        // Two sheet entries: ids 15 and 16 with kinds 16 and 17.
        Game.ids[Game.count] = 15; Game.kinds[Game.count] = 16; Game.count++;
        Game.ids[Game.count] = 16; Game.kinds[Game.count] = 17; Game.count++;
    }

    static Actor[] riders, figures;
    private static byte[] drawOrder;                // draw order sorted by y
    private static byte territoryPhase;                 // 0 playing, 1 finished
    /**
     * Brush sizes come from frames 1 and 2 of theme 16. The hit box uses the frame 2 size, offset
     * by a point taken from the theme's pick.
     */
    static byte brushW, brushH, specialBrushW, specialBrushH, hitOffsetX, hitOffsetY, hitW, hitH;

    /**
     * Six RGB values. The first matches the colour that setupLayout fills the buffer with.
     */
    static int[] colors = new int[] { 0xFF00FF, 0xFFDD1F, 0xD70C02, 0x77B9, 0xFF1796, 0xF04F00 };

    static void loadImages() {
        Game.themes[15].sequence.start(1);
        Game.themes[15].sequence.start(2);
        // Frame 1 of theme 16 sets the normal brush size and frame 2 the special brush size.
        brushW = Game.themes[16].frameW[1]; brushH = Game.themes[16].frameH[1];
        specialBrushW = Game.themes[16].frameW[2]; specialBrushH = Game.themes[16].frameH[2];

        riders = new Actor[3]; figures = new Actor[3];
        for (int i = 0; i < 3; i++) {
            // Each slot gets a rider from sheet 15 and a figure from sheet 7 for slot 0 or sheet 8
            // for the others.
            riders[i] = new Actor(20, 15);
            figures[i] = new Actor(20, i == 0 ? 7 : 8);
        }

        drawOrder = new byte[3];

        // An off-screen image the size of the screen is created, and its Graphics is kept for
        // painting.
        Game.bufferGraphics = (Game.buffer = Image.createImage(Game.width, Game.height)).getGraphics();
        // One byte per screen pixel. updateTerritory compares these bytes with each rider's
        // attrs[1] to count painted area.
        Actor.screenBuffer = new byte[Game.width * Game.height];
    }

    static void setupLayout() {
        Game.timeLeft = 45000;
        int base = Game.themes[16].pick(0, 0);
        // The offsets are stored as bytes, so they must lie within -128 to 127.
        hitOffsetX = (byte)(Game.themes[16].getX(base, 0) - Game.themes[16].offsetX[base]);
        hitOffsetY = (byte)(Game.themes[16].getY(base, 0) - Game.themes[16].offsetY[base]);
        hitW = Game.themes[16].frameW[2]; hitH = Game.themes[16].frameH[2];
        // Columns are a quarter of the width apart, so actors start at x = zone*(1+sel).
        int zone = Game.width / 4;

        int off = 0;
        for (int i = 0; i < 3; i++) {
            // Writing i + 1 - 1 gives Game.order[i]. Entry col*4+2 of Game.frames is each actor's
            // palette.
            int palette = Game.frames[(Game.order[i + 1 - 1] << 2) + 2];
            // actor 0 starts in the middle column
            int sel = i;
            // Slots 0 and 1 swap columns. Example: width 240 puts actor 0 at 120, actor 1 at 60
            // and actor 2 at 180, all at half height.
            if (i == 0) sel = 1; else if (sel == 1) sel = 0;

            // Slot 0 passes 0 and 8 where the others pass 1 and 0. All riders get palette+1 and
            // their slot index.
            riders[i].initRider(zone + sel * zone, Game.height >> 1, palette + 1,
                (i == 0) ? 0 : 1, i,
                (i == 0) ? 8 : 0);
            riders[i].setPose(palette);
            figures[i].initFigure(zone + sel * zone, Game.height >> 1, palette + 1,
                (i == 0) ? 2 : 3, (i == 0) ? 8 : 0);
            if (i != 0) figures[i].applyAnim(palette);
        }

        for (int i = 0; i < 3; i++) drawOrder[i] = (byte)i;
        // Clears the ownership map, so no pixel counts for any rider at the start.
        for (int i = Game.height * Game.width - 1; i >= 0; i--) Actor.screenBuffer[i] = 0;
        // The buffer is filled with magenta, then frame 0 of theme 16 is tiled over the whole
        // screen.
        bufferGraphics().setColor(0xFF00FF); Game.bufferGraphics.fillRect(0, 0, Game.width, Game.height);
        byte dx = Game.themes[16].frameW[0], dy = Game.themes[16].frameH[0];
        for (int x = 0; x < Game.width; x += dx)
            for (int y = 0; y < Game.height; y += dy) Game.themes[16].paint(Game.bufferGraphics, 0, x, y, 0);
        territoryPhase = 0;
    }

    private static Graphics bufferGraphics() {
        return Game.bufferGraphics;
    }

    static void releaseImages() {
        riders = null; figures = null; drawOrder = null;
        Actor.screenBuffer = null; Game.buffer = null; Game.bufferGraphics = null;
    }

    static void updateTerritory() {
        // time is up: count each actor's share of the painted pixels
        if (Game.isReplay() == false && Game.timeLeft / 1000 == 0) {
            // While paused, the return also skips the input and sorting below.
            if (Game.isPaused()) return;
            territoryPhase = 1;
            int[] shares = new int[3];
            for (int i = 0; i < 3; i++) shares[i] = 0;
            byte[] map = Actor.screenBuffer;
            // attrs[1] is the byte value a rider paints into the map, and attrs[11] is the share
            // index it counts toward.
            int v0 = riders[0].getAttr(1), v1 = riders[1].getAttr(1), v2 = riders[2].getAttr(1);
            int s0 = riders[0].getAttr(11), s1 = riders[1].getAttr(11), s2 = riders[2].getAttr(11);
            // With the else-if chain each pixel counts once, for the first rider whose value
            // matches.
            for (int i = Game.width * Game.height - 1; i >= 0; i--)
                if (map[i] == v0) shares[s0]++; else if (map[i] == v1) shares[s1]++; else if (map[i] == v2) shares[s2]++;
            // percentage of the screen
            int tot = Game.height * Game.width;
            // Shares become truncated percentages. Example: 30000 of 76800 pixels gives 3000000 /
            // 76800 = 39.
            for (int i = 0; i < 3; i++) riders[i].setAttr(5, shares[i] * 100 / tot);
            Game.setLights(riders[0].getAttr(5), riders[1].getAttr(5), riders[2].getAttr(5));
        }
        switch (territoryPhase) {
            case 0: {
                if (Game.isReplay() == false) {
                    // attrs[4] holds a steering request: 1 for left, 2 for right. When both keys
                    // are held, right wins because it is checked last.
                    if (Game.keyHeld(32784)) riders[0].setAttr(4, 1);
                    if (Game.keyHeld(65600)) riders[0].setAttr(4, 2);
                    // The special request (3) needs item 0 and a zero attrs[8], and it spends the
                    // item.
                    if (Game.keyPressed(1)) { if (Game.hasItem(0) && riders[0].getAttr(8) == 0) { riders[0].setAttr(4, 3); Game.spend(0); } }
                }
                for (int i = 0; i < 3; i++) {
                    riders[i].update();
                    // Each figure is moved onto its rider's raw position after both update.
                    figures[i].update(); figures[i].setPixelPos(riders[i].getRawX(), riders[i].getRawY());
                }
                // sort draw order by y
                for (int i = 0; i < 3; i++) drawOrder[i] = (byte)i;
                // A bubble sort over three entries. The strict comparison keeps actors with equal
                // y in slot order.
                for (int i = 0; i < 3; i++)
                    for (int j = 0; j < 2; j++)
                        if (riders[drawOrder[j]].getPosY() > riders[drawOrder[j + 1]].getPosY()) {
                            byte t = drawOrder[j]; drawOrder[j] = drawOrder[j + 1]; drawOrder[j + 1] = t;
                        }
                break; }
            case 1: {
                // The finished screen waits for key 16416 before moving on.
                if (Game.keyPressed(16416)) { Game.nextScreen(); return; }
                break; }
        }
    }

    // Wheel round: spinning spokes around a hub, actors pick matching spokes.
    static void paintWheel(Graphics g) {
        // The buffer holds the background fill and the hub drawn by startWheel, so neither is
        // redrawn here.
        g.drawImage(Game.buffer, 0, 0, 20);
        // Actors are hidden while paused and on screen 6.
        if (!Game.isPaused() && Game.screenId != 6) for (int i = 0; i < 3; i++) Game.drawActor(g, i);
        for (int i = 0; i < 8; i++) {
            // Spokes of kind 4 have no part drawn. The others are shifted down by scrollY while
            // the wheel slides in or out.
            if (spokeKinds[i] != 4) Game.themes[17].drawPart(g, spokeKinds[i], 0, spokeX[i], spokeY[i] - scrollY, 0);
            // Animation 12 marks spokes of the selected kind. They are drawn only when selected is
            // not 0, shifted by scrollY for the draw and moved back afterwards.
            if (spokes[i].getAnimId() == 12) {
                if (selected != 0) {
                    spokes[i].moveY(-scrollY); spokes[i].draw(g); spokes[i].moveY(scrollY);
                } } else spokes[i].draw(g);
        }
        // The score HUD is drawn at offset 16 with a pointer on a non-narrow layout, and at 36
        // otherwise.
        if (Game.hasPointer() && narrow == false) Game.drawScoreHud(g, Game.actors[0].getAttr(2), Game.actors[1].getAttr(2), Game.actors[2].getAttr(2), 16);
        else Game.drawScoreHud(g, Game.actors[0].getAttr(2), Game.actors[1].getAttr(2), Game.actors[2].getAttr(2), 36);
        // The wall is drawn at 40 when actor 0 starts inside the bottom bar, and at 32 otherwise.
        if (Game.screenId != 6) { if (player0Y > Game.height - Hud.barHeight) Game.drawWall(g, 40); else Game.drawWall(g, 32); }
    }

    // entry keys
    static void registerWheelSheets() {
        Game.count = 0;
        // One sheet entry: id 17 with kind 18.
        Game.ids[Game.count] = 17; Game.kinds[Game.count] = 18; Game.count++;
    }

    private static int[] baseAngles;          // base angle of each spoke, 45 degrees apart
    private static int[] spokeKinds;          // kind per spoke; 4 marks an emptied spoke
    /**
     * scrollY counts down from the screen height to 0 while sliding in, and back up while sliding
     * out.
     */
    private static int scrollY, spinStep;     // vertical slide-in offset; spin step per tick
    /**
     * Wheel angle in degrees, kept between 0 and 360 and added to each base angle.
     */
    private static int rotation;
    private static int spinPhase;             // 0 speed up, 1 slow down, 2 and 3 cruise
    private static boolean reverse;           // spin direction
    /**
     * Horizontal half-size of the wheel, half of theme 17 item 0's width. Vertical positions use
     * spokeLength, so the ring can be an ellipse.
     */
    private static int radius;
    private static int spokeLength;
    private static int centerX, centerY;
    private static Actor[] spokes;
    private static Actor hub;
    private static int selected;              // actor whose kind is active, -1 for none
    private static int[] spokeX, spokeY;
    private static int idleTicks;             // ticks since the selection; it is dropped after 150
    private static int mode;                  // 0 slide in, 1 spin, 2 slide out
    /**
     * ready is true only while spinning, and gates grabbing and key input.
     */
    private static boolean ready;
    /**
     * Set in startWheel and used by paintWheel to choose the HUD offset.
     */
    private static boolean narrow;
    private static int player0Y;

    static void createWheel() {
        // The wheel's background and hub are drawn once into this buffer.
        Game.bufferGraphics = (Game.buffer = Image.createImage(Game.width, Game.height)).getGraphics();
        baseAngles = new int[8];
        spokeKinds = new int[8];
        spokes = new Actor[8];
        for (int i = 0; i < 8; i++) {
            // Spokes start hidden (animation -1) until setMode deals kinds.
            spokes[i] = new Actor(26, 17);
            spokes[i].setAnim(-1);
        }
        spokeX = new int[8];
        spokeY = new int[8];
        hub = new Actor(25, 17);
        for (int i = 0; i < 3; i++) {
            int col = Game.order[i];
            // stepWheel reads keys only for an actor whose getKind() is 23; actor 0 is built with
            // 23 as its first argument, the others with 24.
            if (i == 0) Game.actors[0] = new Actor(23, Game.frames[col << 2]);
            else Game.actors[i] = new Actor(24, Game.frames[col << 2]);
        }
    }

    static void startWheel() {
        // Eight spokes, 45 degrees apart.
        for (int i = 0; i < 8; i++) baseAngles[i] = i * 45;
        Game.timeLeft = 45000;
        Game.fillArea(Game.bufferGraphics, 0x4E6F, 0, 0, Game.width, Game.height);
        rotation = 0;
        centerX = Game.width / 2;
        // The hub sits 80 pixels above the bottom edge, centred horizontally.
        centerY = Game.height - 80;
        // The hub is drawn once into the buffer in animation 10 and is not redrawn each frame.
        hub.setAnim(2);
        hub.setPos(centerX, centerY);
        hub.setAnim(10);
        hub.draw(Game.bufferGraphics);
        spokeLength = Game.themes[17].bounds[0] / 2;
        radius = Game.themes[17].widths[0] / 2;
        int lift = Game.themes[7].getSize(0);
        for (int i = 0; i < 3; i++) {
            int col = Game.order[i];
            if (i == 0) {
                Game.actors[0].resizeAttrs(5);
                // Actor 0 stands below the hub at 270 degrees and is then lowered by lift. Actors
                // 1 and 2 stand above it at 150 and 30 degrees.
                placeOnWheel(Game.actors[0], 270);
                Game.actors[0].moveY(lift);
                player0Y = Game.actors[0].getPosY();
            } else {
                Game.actors[i].applyAnim(Game.frames[(col << 2) + 2]);
                Game.actors[i].resizeAttrs(5);
                int angle = 150;
                if (i == 2) angle = 30;
                placeOnWheel(Game.actors[i], angle);
            }
            Game.actors[i].setAttr(2, 0);
            setPlayerPose(i, false);
            Game.actors[i].setAttr(0, 0);
            Game.actors[i].setAttr(4, 0);
            selected = -1;
        }
        narrow = false;
        // narrow is set when cursorY lies below actor 2's y minus lift.
        if (Game.cursorY > Game.actors[2].getPosY() - lift) narrow = true;
        ready = false;
        // The round opens with the wheel sliding in from below.
        setMode(0);
    }

    // kind of the current selection, 5 when nothing is selected
    private static int selectedKind() { return (selected != -1) ? spokeKind(selected) : 5; }
    /**
     * The kind tied to an actor is its column in Game.order plus 15.
     */
    private static int spokeKind(int player) {
        int lane = Game.order[player];
        return lane + 15;
    }
    /**
     * Kind 5, meaning no selection, matches every actor. An actor's own kind matches only the
     * other actors. Example: spokeKind(1) matches actors 0 and 2 but not 1. Any other kind matches
     * none.
     */
    private static boolean matchesKind(int kind, int actor) {
        if (kind == 5) return true;
        for (int i = 0; i < 3; i++) if (kind == spokeKind(i)) return (i != actor);
        return false;
    }

    /**
     * index is an actor slot, not a spoke. The call refuses in replay, when that actor is already
     * selected, past its limit (1000 for slot 0, 1 for the others) or when Game.spend fails.
     */
    private static boolean selectSpoke(int index) {
        if (Game.isReplay()) return false;
        if (index == selected) return false;
        int maxSelections = (index == 0) ? 1000 : 1;
        if (Game.actors[index].getAttr(4) >= maxSelections) return false;
        if (!Game.spend(index)) return false;
        // The previous selection is cleared first, which returns its spokes to kind 5 and frees
        // its slot.
        deselectSpoke();
        Game.actors[index].addAttr(4, 1);
        selected = index;
        int kind = selectedKind();
        // Every neutral (kind 5) spoke now takes the new actor's kind.
        for (int i = 0; i < 8; i++) if (spokeKinds[i] == 5) spokeKinds[i] = kind;
        return true;
    }

    /**
     * Returns false when nothing is selected. The kind must be read before selected is reset, so
     * the right spokes go back to kind 5.
     */
    private static boolean deselectSpoke() {
        if (selected == -1) return false;
        Game.freeSlot(selected);
        int kind = selectedKind();
        for (int i = 0; i < 8; i++) if (spokeKinds[i] == kind) spokeKinds[i] = 5;
        selected = -1;
        idleTicks = 0;
        return true;
    }

    /**
     * Mode 0 deals new spokes and slides them in, mode 1 spins, and mode 2 stops the spin while
     * stepWheel slides the wheel out.
     */
    private static void setMode(int m) {
        mode = m;
        switch (m) {
            // scrollY starts one screen height down, so the dealt spokes slide in from below.
            case 0: { rotation = 0; spinStep = 0; scrollY = Game.height;
                int kind = selectedKind();
                for (int i = 0; i < 8; i++) {
                    // Kinds are dealt from 4 to 9.
                    spokeKinds[i] = 4 + (Game.rng.nextInt() & 0x7fffffff) % 6;
                    // The roll is 1 to 7 and must be below 2, so each spoke becomes the current
                    // kind with chance 1 in 7. Kind 5 is also always changed to the current kind.
                    if (1 + (Game.rng.nextInt() & 0x7FFFFFFF) % 7 < 2) spokeKinds[i] = kind;
                    if (spokeKinds[i] == 5) spokeKinds[i] = kind;
                    // Spokes of the current kind show animation 12, the rest are hidden.
                    spokes[i].setAnim((spokeKinds[i] == kind) ? 12 : -1);
                }
                placeSpokes(); break; }
            // Spinning starts from rest in speed-up phase, with a 1 in 2 chance of reverse
            // direction.
            case 1: { scrollY = 0; spinStep = 0; spinPhase = 0; reverse = (0 + (Game.rng.nextInt() & 0x7FFFFFFF) % 2) > 0; break; }
            case 2: { spinStep = 0; break; }
        }
    }

    private static void placeSpokes() {
        for (int i = 0; i < 8; i++) {
            // Angles just over 360 are folded back once.
            int a = baseAngles[i] + rotation; if (a > 360) a -= 360;
            // Game.cos and Game.sin results are scaled by 1024, removed with >> 10. Spokes sit 10
            // pixels inside the ring, and y is subtracted so positive sines go up the screen.
            spokeX[i] = centerX + ((radius - 10) * Game.cos(a) >> 10);
            spokeY[i] = centerY - ((spokeLength - 10) * Game.sin(a) >> 10);
            spokes[i].setPos(spokeX[i], spokeY[i]);
        }
    }

    /**
     * Pressed poses are 38 for slots 0 and 1 and 39 for slot 2. Resting poses are 0, 3 and 2.
     */
    private static void setPlayerPose(int slot, boolean pressed) {
        if (slot == 0) { if (pressed) Game.actors[slot].setAnim(38); else Game.actors[slot].setAnim(0); }
        else if (slot == 1) { if (pressed) Game.actors[slot].setAnim(38); else Game.actors[slot].setAnim(3); }
        else { if (pressed) Game.actors[slot].setAnim(39); else Game.actors[slot].setAnim(2); }
    }

    // places an actor just outside the ring at the given angle
    private static void placeOnWheel(Actor sprite, int angleDeg) {
        // The angle is kept in attrs[1], where stepWheel reads it to find the spoke in front of
        // the actor.
        sprite.setAttr(1, angleDeg);
        // Actors sit 14 pixels outside the ring, while spokes sit 10 pixels inside it.
        int rx = radius + 7 + 7, ry = spokeLength + 7 + 7;
        sprite.setPos(centerX + (rx * Game.cos(angleDeg) >> 10), centerY - (ry * Game.sin(angleDeg) >> 10));
    }

    static void stepWheel() {
        switch (mode) {
            // Example: height 320 reaches 0 after 10 ticks. The 11th tick goes negative, clamps
            // and starts the spin.
            case 0: { scrollY -= 32; if (scrollY < 0) { scrollY = 0; setMode(1); } break; }
            case 1: { switch (spinPhase) {
                          // Speed-up adds 2 per tick up to 8 (0, 2, 4, 6, 8), then cruises.
                          case 0: if ((spinStep += 2) >= 8) { spinStep = 8; spinPhase = 2; } break;
                          case 1: if ((spinStep -= 2) < 2) { spinStep = 2; spinPhase = 3; } break;
                          // Fast cruise drops into slow-down with chance 10 in 101 per tick. Slow
                          // cruise at step 2 speeds up again with chance 40 in 101.
                          case 2: if (0 + (Game.rng.nextInt() & 0x7FFFFFFF) % 101 > 90) spinPhase = 1; break;
                          case 3: if (0 + (Game.rng.nextInt() & 0x7FFFFFFF) % 101 > 60) spinPhase = 0; break;
                      }
                      // In reverse the angle falls and wraps below 0. Otherwise it rises and wraps
                      // above 360.
                      if (spinStep != 0) { if (reverse) { rotation -= spinStep; if (rotation < 0) rotation += 360; } else { rotation += spinStep; if (rotation > 360) rotation -= 360; } }
                      placeSpokes(); ready = true; break; }
            // Slide-out adds 32 per tick and deals a new wheel once past the screen height.
            case 2: { scrollY += 32; if (scrollY > Game.height) setMode(0); ready = false; break; }
        }
        if (!Game.isPaused()) {
            // A selection lapses after 150 unpaused ticks.
            if (selected != -1 && ++idleTicks > 150) deselectSpoke();
            for (int i = 0; i < 3; i++) {
                Actor actor = Game.actors[i]; int state = actor.getAttr(0); int kind = actor.getKind();
                switch (state) {
                    case 0: {
                        // State 0 is idle, 1 is after grabbing a matching spoke, 2 waits for the
                        // grab animation, and 3 counts down attrs[3].
                        boolean grab = false; int front = -1;                // front: the spoke in front of the actor
                        int actorAngle = actor.getAttr(1);
                        for (int j = 0; j < 8; j++) {
                            int ang = baseAngles[j] + rotation; if (ang > 360) ang -= 360;
                            // A spoke is in front when the absolute difference between its angle
                            // and the actor's is under 18 degrees. The first such spoke is used.
                            int gap = ang - actorAngle; if (gap < 0) gap = -gap;
                            if (gap < 18) { front = j; break; }
                        }
                        int frontKind = (front != -1) ? spokeKinds[front] : -1;
                        // The key-driven actor acts only while the wheel spins. Key 1 selects this
                        // actor's kind and re-reads the front spoke, which may have changed kind.
                        if (kind == 23 && Game.isReplay() == false && ready) {
                            if (Game.keyPressed(16416)) grab = true;
                            if (Game.keyPressed(1)) { selectSpoke(i); if (front != -1) frontKind = spokeKinds[front]; }
                        } else {
                            // Other actors may select their own kind only when nothing is
                            // selected. The roll is 0 to 300 and must be 0, so the chance is 1 in
                            // 301. The i != 0 test keeps actor 0 out, including in replay.
                            if (selected == -1 && 0 + (Game.rng.nextInt() & 0x7FFFFFFF) % 301 <= 0 && i != 0) { selectSpoke(i); if (front != -1) frontKind = spokeKinds[front]; }
                            // Non-key actors grab with chance 5 in 51 when the front spoke matches
                            // or is empty (kind 4), and 15 in 51 otherwise, including when no
                            // spoke is in front.
                            if (ready) grab = matchesKind(frontKind, i) ? (0 + (Game.rng.nextInt() & 0x7FFFFFFF) % 51 < 5)
                                       : ((frontKind == 4) ? (0 + (Game.rng.nextInt() & 0x7FFFFFFF) % 51 < 5)
                                                   : (0 + (Game.rng.nextInt() & 0x7FFFFFFF) % 51 < 15));
                        }
                        if (grab) {
                            // A matching grab empties the spoke, starts the slide-out and puts the
                            // actor in state 1.
                            if (matchesKind(frontKind, i)) {
                                spokeKinds[front] = 4; spokes[front].setAnim(0);
                                setMode(2); actor.setAttr(0, 1);
                            } else {
                                // Kinds 6 to 9 and the actor's own kind score one point in
                                // attrs[2] and empty the spoke. Anything else just plays the grab.
                                boolean scores = (frontKind >= 6 && frontKind <= 9) || (frontKind == spokeKind(i));
                                if (scores) {
                                    actor.addAttr(2, 1); Game.hitSpoke(i); spokeKinds[front] = 4;
                                    actor.setAttr(0, 2); spokes[front].setAnim(-1);
                                } else actor.setAttr(0, 2);
                            }
                            setPlayerPose(i, true);
                        } break; }
                    // After state 1's animation the actor plays animation 8 and waits 45 ticks in
                    // state 3.
                    case 1: { if (actor.isFinished()) { actor.setAnim(8); actor.setAttr(0, 3); actor.setAttr(3, 45); } break; }
                    case 2: { if (actor.isFinished()) { setPlayerPose(i, false); actor.setAttr(0, 0); } break; }
                    case 3: { actor.addAttr(3, -1); if (actor.getAttr(3) == 0) { setPlayerPose(i, false); actor.setAttr(0, 0); } break; }
                }
            }
            // slide the wheel out when too few spokes are left to grab
            int otherCount = 0, selectedCount = 0;
            // Spokes of the selected kind (kind 5 when none is selected) are counted apart from
            // other kinds above 5.
            for (int i = 0; i < 8; i++) {
                if (spokeKinds[i] == selectedKind()) selectedCount++;
                else if (spokeKinds[i] > 5) otherCount++;
            }
            // The check runs on every unpaused tick in any mode, so a freshly dealt wheel that
            // fails it goes straight back to sliding out.
            if (otherCount < 2 || selectedCount == 0) setMode(2);
            for (int i = 0; i < 3; i++) Game.actors[i].update();
        }
        hub.update();
        for (int i = 0; i < 8; i++) {
            // A spoke's grab animation (0) hides the spoke when it finishes.
            if (spokes[i].getAnimId() == 0 && spokes[i].isFinished()) spokes[i].setAnim(-1);
            spokes[i].update();
        }
        // During the last second the scores are sent to the lights on every unpaused tick.
        if (!Game.isPaused() && Game.timeLeft / 1000 == 0)
            Game.setLights(Game.actors[0].getAttr(2), Game.actors[1].getAttr(2), Game.actors[2].getAttr(2));
    }

    /**
     * Drops the buffer, hub, spokes and per-spoke arrays. Game.actors is left as is.
     */
    static void releaseWheel() {
        Game.buffer = null; Game.bufferGraphics = null; hub = null; spokes = null;
        baseAngles = null; spokeKinds = null; spokes = null; spokeX = null; spokeY = null;
    }
}
