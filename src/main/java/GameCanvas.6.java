import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static long timeStamp;
    public static long frameTime;
    public static int stateCode;
    private static boolean paused;
    private static long lastTick;
    public static Random random;
    public static int labelValue;
    private static byte modeFlag;
    public static Sprite[] sprites;
    public static int gameMode;
    private static int lastKey;
    public static boolean optionEnabled;
    public static boolean optionActive;
    public static int stage;
    public static int round;
    public static boolean keyQueued;
    public static Graphics backBuffer2;
    public static short counter;
    public static int score;
    public static int cameraX2;
    public static int offsetY2;
    public static int cameraX;
    public static int cameraY;
    public static byte[] data;
    public static int bonus;
    public static int centerX;
    public static int centerY;
    public static int[] ghostSpeeds;
    public static boolean[] mazeX;
    public static boolean[] att;
    public static int[] ghostX;
    public static int[] ghostY;
    public static int px;
    public static int turn;
    public static int spinCount;
    public static int waitTime;
    public static int bonusLevel;
    public static int bulletCount;
    public static int fruitValue;
    public static boolean ended;
    public static long gameTime;
    public static int countdown;
    public static int effectActor;
    public static int cooldown;
    public static int[][] exitPoints;
    public static int[] selectionList;
    public static boolean attacking;
    public static int attackTarget;
    public static int activeActor;
    public static UnitActor activeSprite;
    public static int levelIndex;
    public static int carState;
    public static int keyFlags;
    public static int activeUnit;
    public static int fadeStep2;
    public static int segmentMode;
    public static int carMode;
    public static int cursorPos;
    public static UnitActor[] blocks;
    public static int[] levelSpeeds;
    public static UnitActor cursorItem;
    public static int layoutMode;
    public static int matchCount;
    public static int[] adjacency;
    public static UnitActor[] hudButtons;
    public static int[] distances;
    public static int gridX;
    public static int cardWidth;
    public static int actorCount;
    public static int[] actorFlags;
    public static UnitActor[] actorBoxes;
    public static int[] actorX;
    public static int[] actorY;
    public static int animFrame;
    public static boolean pendingCorner;
    public static int nodeCount;
    public static int[] nodeX;
    public static int[] nodeY;
    public static int[] actorSpeeds;
    public static UnitActor[] hudSprites;
    public static Sprite currentSprite;
    public static boolean[] chosenFlags;
    public static UnitActor[] labelButtons;
    public static byte bufferC;
    public static byte bufferD;
    public static int[] initialIds;
    public static final int[] config;

    /**
     * Returns true on the 21st consecutive call with all three att set, then restarts the count.
     * px is not reset on calls where they are not all set.
     */
    private static boolean isPlayerDead() {
        spinReels();
        int mazeX2 = 1;
        for (int i = 0; i < 3; i++) {
            mazeX2 = (mazeX2 != 0 && att[i]) ? 1 : 0;
        }
        if (mazeX2 != 0) {
            px++;
            if (px > 20) {
              px = 0;
              return true;
            }
        }
        // Entries other than 0 are cleared with a 5% chance each call (a roll of 96 to 100 out of
        // 1 to 100). Once entry 0 is false, every other set entry gets a further 30% chance. Entry
        // 0 is cleared only by the held input below, so its effect on the rolls starts on the next
        // call.
        for (int i2 = 0; i2 < 3; i2++) {
            if (mazeX[i2]) {
                if (i2 != 0 && 1 + ((random.nextInt() & 0x7fffffff) % 100) > 95) {
                    mazeX[i2] = false;
                }
                if (!mazeX[0] && 1 + ((random.nextInt() & 0x7fffffff) % 100) > 70) {
                    mazeX[i2] = false;
                }
            }
        }
        if (isHeld(16416L, 16416L)) {
          mazeX[0] = false;
        }
        return false;
    }
    
    
    public static void updateSelection() {
        if (gameMode == 80 || lastKey == 80) {
          if (fadeStep2 == 13) {
            centerOnUnit();
          }
          if (bulletCount != -1) {
            if (fruitValue == -1) {
              showLabel(bulletCount);
              return;
            }
            showHint(bulletCount, fruitValue);
          }
        }
    }
    
    
    private static void paintBoard(Graphics graphics) {
        drawReels(graphics);
    }
    
    private static void paintCars(Graphics graphics) {
        for (int i = 0; i < 3; i++) {
            // config holds four ints per car type: entry 0 picks the sprite and entry 2 its frame.
            // The overlay is offset by centerX and centerY.
            int car = initialIds[i];
            sprites[config[car * 4 + 0]].frameIndex = (short) config[car * 4 + 2];
            sprites[config[car * 4 + 0]].draw(graphics, 33, 0, ghostX[i], ghostY[i], 0);
            if (att[i]) {
                sprites[19].draw(graphics, 0 + ghostSpeeds[i], 0, ghostX[i] + centerX, ghostY[i] - centerY, 0);
            }
        }
    }

    /**
     * adjacency[i] counts how many of the three units, itself included, stand on the same box,
     * compared by reference. It is 3 when all share, 2 for a pair, 1 alone, and 0 when the unit's
     * target slot lacks flag 16.
     */
    private static void countMatches() {
        for (int i = 0; i < 3; i++) {
            adjacency[i] = 0;
            hudButtons[i] = null;
        }
        for (int i2 = 0; i2 < 3; i2++) {
            int targetIndex2 = blocks[i2].getTargetIndex();
            if ((actorFlags[targetIndex2] & 16) != 0) {
                hudButtons[i2] = actorBoxes[targetIndex2];
            }
        }
        for (int i3 = 0; i3 < 3; i3++) {
            if (hudButtons[i3] != null) {
                for (int j = 0; j < 3; j++) {
                    if (hudButtons[i3] == hudButtons[j]) {
                        adjacency[i3] = adjacency[i3] + 1;
                    }
                }
            }
        }
    }
    
    
    /**
     * Fills exitPoints rows with groups of unit indices. Slots 0 to 2 hold the members and slot 3
     * holds the member count, and cooldown ends as the row count. A trio comes first, then a pair,
     * then single links. Returns true if any row was made.
     */
    private static boolean collectGroups() {
        boolean found = false;
        cooldown = 0;
        countMatches();
        int k = 0;
        for (int i = 0; i < 3; i++) {
            if (adjacency[i] == 3) {
                int[] iArr = exitPoints[cooldown];
                int i2 = k;
                k++;
                iArr[i2] = i;
                found = true;
            }
        }
        if (k != 0) {
            exitPoints[cooldown][3] = 3;
            cooldown++;
        }
        // A unit with adjacency 2 shares its box with exactly one other unit. The shared box's
        // direction is used as a unit index and joins the pair as a third member unless it is
        // already listed.
        int k2 = 0;
        for (int i3 = 0; i3 < 3; i3++) {
            if (adjacency[i3] == 2) {
                int[] iArr2 = exitPoints[cooldown];
                int i4 = k2;
                k2++;
                iArr2[i4] = i3;
                found = true;
            }
        }
        if (k2 != 0) {
            int connector = exitPoints[cooldown][0];
            int exit = -1;
            if (hudButtons[connector] != null) {
                exit = hudButtons[connector].getDirection();
            }
            if (exit != -1) {
                boolean exitIsNew = true;
                for (int i5 = 0; i5 < k2; i5++) {
                    if (exitPoints[cooldown][i5] == exit) {
                        exitIsNew = false;
                    }
                }
                if (exitIsNew) {
                    int[] iArr3 = exitPoints[cooldown];
                    int i6 = k2;
                    k2++;
                    iArr3[i6] = exit;
                }
            }
            exitPoints[cooldown][3] = k2;
            cooldown++;
        }
        // Each unit alone on its box links to the unit its box points at, forming a two-member
        // row. A box pointing at its own unit gives no row.
        int singleStart = cooldown;
        for (int i7 = 0; i7 < 3; i7++) {
            if (adjacency[i7] == 1) {
                int exit2 = hudButtons[i7].getDirection();
                if (exit2 != -1 && exit2 != i7) {
                    exitPoints[cooldown][0] = i7;
                    exitPoints[cooldown][1] = exit2;
                    exitPoints[cooldown][3] = 2;
                    cooldown++;
                    found = true;
                }
            }
        }
        int singleEnd = cooldown;
        // Drops rows that name the same unordered pair, e.g. (0,2) after (2,0). The duplicate is
        // overwritten by the last single row. Only slots 0 and 1 are copied, since every single
        // row has count 2.
        for (int i8 = singleEnd - 1; i8 >= singleStart; i8--) {
            for (int j2 = singleStart; j2 < i8; j2++) {
                if ((exitPoints[i8][0] == exitPoints[j2][0] && exitPoints[i8][1] == exitPoints[j2][1]) || (exitPoints[i8][0] == exitPoints[j2][1] && exitPoints[i8][1] == exitPoints[j2][0])) {
                    singleEnd--;
                    exitPoints[i8][0] = exitPoints[singleEnd][0];
                    exitPoints[i8][1] = exitPoints[singleEnd][1];
                    break;
                }
            }
        }
        cooldown = singleEnd;
        ended = false;
        // ended becomes true when any grouped unit has initialIds value 0.
        for (int i9 = 0; i9 < cooldown && !ended; i9++) {
            int memberCount = exitPoints[i9][3];
            int j3 = 0;
            while (j3 < memberCount) {
                int id = exitPoints[i9][j3];
                int val = initialIds[id];
                if (val == 0) {
                    ended = true;
                    break;
                }
                j3++;
            }
        }
        return found;
    }

    /**
     * State is saved before resources are released.
     */
    private static void prepareLevel() {
        saveCarStates();
        releaseResources();
        requestState(70);
    }

    /**
     * levelSpeeds layout: for each of the three blocks, tile x, tile y and 17 attributes (19 ints,
     * 57 in all). These are followed by two attributes for each actor slot flagged 16, in slot
     * order. restoreCarStates reads the same order, so both must change together.
     */
    private static void saveCarStates() {
        int idx = 0;
        int b = 0;
        while (b < 3) {
            int b2 = idx;
            int b3 = idx + 1;
            levelSpeeds[b2] = blocks[b].getTileX();
            int idx2 = b3 + 1;
            levelSpeeds[b3] = blocks[b].getTileY();
            for (int c = 0; c < 17; c++) {
                levelSpeeds[idx2] = blocks[b].getAttr(c);
                idx2++;
            }
            b++;
            idx = idx2;
        }
        for (int i = 0; i < actorCount; i++) {
            if ((actorFlags[i] & 16) != 0) {
                for (int j = 0; j < 2; j++) {
                    levelSpeeds[idx] = actorBoxes[i].getAttr(j);
                    idx++;
                }
            }
        }
    }

    private static void restoreCarStates() {
        int s = 0;
        for (int b = 0; b < 3; b++) {
            int tx = levelSpeeds[s];
            s++;
            int ty = levelSpeeds[s];
            s++;
            blocks[b].setTilePos(tx, ty);
            int stock = blocks[b].getStock();
            int st = blocks[b].getStatus();
            for (int c = 0; c < 17; c++) {
                blocks[b].setAttr(c, levelSpeeds[s]);
                s++;
            }
            // Stock and status keep their live values instead of the saved ones.
            blocks[b].attrs[1] = stock;
            blocks[b].attrs[2] = st;
        }
        for (int i = 0; i < actorCount; i++) {
            if ((actorFlags[i] & 16) != 0) {
                for (int j = 0; j < 2; j++) {
                    actorBoxes[i].setAttr(j, levelSpeeds[s]);
                    s++;
                }
                actorBoxes[i].refreshFrame();
            }
        }
    }

    
    private static void handleAction(int action) {
        UnitActor u = blocks[activeUnit];
        switch (action) {
            case 1:
                u.addExperience(-5);
                return;
            // Takes up to 3 coins from each other unit, as spendCoins reports. Unit 0 also adds
            // the total to its counter and unlocks levels.
            case 2: {
                int coins = 0;
                for (int i = 0; i < 3; i++) {
                    if (i != activeUnit) {
                        int taken = blocks[i].spendCoins(3);
                        coins += taken;
                    }
                }
                u.addExperience(coins);
                if (activeUnit == 0) {
                    addCounter13(coins);
                    unlockLevels();
                    return;
                }
                return;
            }
            case 3:
                u.drainCoins(u.getHeading());
                return;
            case 4:
                u.setActive(true);
                return;
        }
    }

    /**
     * Spin 1 gives +5, spin 2 gives -5, and spin 3 gives a random 1 to 5 of either sign. Any other
     * spin still launches, with delta 0.
     */
    private static void applyNudge(int spin) {
        int delta = 0;
        switch (spin) {
            case 1: {
                delta = 5;
                break;
            }
            case 2: {
                delta = -5;
                break;
            }
            case 3: {
                int mag = 1 + ((random.nextInt() & 0x7fffffff) % 5);
                int attempt = ((random.nextInt() & 0x7fffffff) % 2);
                delta = (attempt == 0) ? -mag : mag;
                break;
            }
        }
        blocks[activeUnit].launchShot(delta);
    }

    /* ---------- key event mapping ---------- */
    public static void queueKey(int code) {
        int slot = keyToSlot(code);
        if (slot != -1) {
          keyFlags |= code;
        }
    }

    private static void flushKeys() {
        // Only the highest-priority queued key survives, in the order 16, 8, 2, 4, 1, and all
        // queued bits are cleared.
        int mask = -1;
        if ((keyFlags & 16) != 0) {
          mask = 16;
        } else if ((keyFlags & 8) != 0) {
          mask = 8;
        } else if ((keyFlags & 2) != 0) {
          mask = 2;
        } else if ((keyFlags & 4) != 0) {
          mask = 4;
        } else if ((keyFlags & 1) != 0) {
          mask = 1;
        }
        keyFlags = 0;
        int slot;
        if ((slot = keyToSlot(mask)) != -1 && slot != -1) {
          Stats.setValue(slot, 1);
        }
    }

    private static int keyToSlot(int code) {
        if (code == 16) {
            return -1;
        }
        if (code == 8) {
            return -1;
        }
        if (code == 2) {
            return -1;
        }
        if (code == 4) {
            return -1;
        }
        if (code == 1) {
            return -1;
        }
        return -1;
    }

    public static boolean isSoundOn() {
        return bufferC != 0;
    }

    public static boolean isVibrationOn() {
        return bufferD != 0;
    }

    public static void onTileHit(int idx) {
        // Fires on about 5 rolls in 101. countdown becomes the type's base plus 0 to 4, e.g. type
        // 2 gives 75 to 79. An unknown type returns with gameTime and effectActor already set and
        // countdown unchanged.
        if (((random.nextInt() & 0x7fffffff) % 101) < 5) {
            gameTime = System.currentTimeMillis();
            effectActor = idx;
            int base;
            switch (initialIds[idx]) {
                case 0:
                    base = 95;
                    break;
                case 1:
                    base = 80;
                    break;
                case 2:
                    base = 75;
                    break;
                case 3:
                    base = 85;
                    break;
                case 4:
                    base = 90;
                    break;
                default:
                    return;
            }
            countdown = base + ((random.nextInt() & 0x7fffffff) % 5);
        }
    }

    /**
     * Picks uniformly among the indices tied for the smallest of the four distances. count is at
     * least 1 because min is one of them. For example, {3,1,1,5} returns 1 or 2.
     */
    private static int pickRandomMinIndex() {
        int min = distances[0];
        for (int i = 0; i < 4; i++) {
            if (min > distances[i]) {
                min = distances[i];
            }
        }
        int[] temp = new int[4];
        for (int i2 = 0; i2 < 4; i2++) {
            temp[i2] = -1;
        }
        int count = 0;
        for (int i3 = 0; i3 < 4; i3++) {
            if (distances[i3] == min) {
                temp[count] = i3;
                count++;
            }
        }
        int pick = temp[((random.nextInt() & 0x7fffffff) % ((count - 1) - 0 + 1))];
        return pick;
    }


    private static void swapNodes(int i, int j) {
        int tx = nodeX[i];
        int ty = nodeY[i];
        int ps = actorSpeeds[i];
        UnitActor ps2 = hudSprites[i];
        nodeX[i] = nodeX[j];
        nodeY[i] = nodeY[j];
        actorSpeeds[i] = actorSpeeds[j];
        hudSprites[i] = hudSprites[j];
        nodeX[j] = tx;
        nodeY[j] = ty;
        actorSpeeds[j] = ps;
        hudSprites[j] = ps2;
    }

    /**
     * Moves path nodes (flag 2048) ahead of the rest. Their relative order is kept, because each
     * gap is filled by the next path node after it.
     */
    private static void mergeNodes() {
        for (int i = 0; i < nodeCount; i++) {
            if ((actorSpeeds[i] & 2048) == 0) {
                for (int j = i + 1; j < nodeCount; j++) {
                    if ((actorSpeeds[j] & 2048) != 0) {
                        swapNodes(i, j);
                        break;
                    }
                }
            }
        }
        // Nodes sharing a position collapse into the lower index. Flags are ORed, the earlier
        // sprite is kept if set, and the freed slot is refilled from the current last node.
        int n = nodeCount;
        for (int i2 = nodeCount - 1; i2 > 0; i2--) {
            int x = nodeX[i2];
            int y = nodeY[i2];
            int j2 = 0;
            while (j2 < i2) {
                if (nodeX[j2] == x && nodeY[j2] == y) {
                    int[] sArr = actorSpeeds;
                    int i3 = j2;
                    sArr[i3] = sArr[i3] | sArr[i2];
                    if (hudSprites[j2] == null) {
                        hudSprites[j2] = hudSprites[i2];
                    }
                    n--;
                    actorSpeeds[i2] = actorSpeeds[n];
                    nodeX[i2] = nodeX[n];
                    nodeY[i2] = nodeY[n];
                    hudSprites[i2] = hudSprites[n];
                    hudSprites[n] = null;
                    break;
                } else {
                    j2++;
                }
            }
        }
        nodeCount = n;
    }

    // Maps a map element type to its node flag bit.
    private static int typeToFlag(short type) {
        int flag = 0;
        switch (type) {
            case 160:
                flag = 1;
                break;
            case 161:
                flag = 2;
                break;
            case 162:
                flag = 2048;
                break;
            case 163:
                flag = 8;
                break;
            case 164:
                flag = 16;
                break;
            default:
                return flag;
        }
        return flag;
    }

    /**
     * Returns the slot at the end point, which is segIndex plus the longer axis distance over 16.
     * The node's flags are ORed into that slot, and its sprite, if any, becomes the slot's box.
     */
    private static int addSegment(int segIndex, int sx, int sy, int ex, int ey, int deltaX) {
        int dx = ex - sx > 0 ? ex - sx : -(ex - sx);
        int dy = ey - sy > 0 ? ey - sy : -(ey - sy);
        int seg = segIndex + ((dx >= dy ? dx : dy) / 16);
        int[] iArr = actorFlags;
        int i = seg;
        iArr[i] = iArr[i] | actorSpeeds[deltaX];
        if (hudSprites[deltaX] != null) {
            actorBoxes[seg] = hudSprites[deltaX];
        }
        return seg;
    }

    /**
     * Direction bits are 32768 up, 65536 down, 131072 left and 262144 right. A diagonal sets one
     * of each. A diagonal right after another diagonal also gets 524288 and bumps animFrame, while
     * a straight leg clears the pending state.
     */
    private static void markSegmentDirection(int seg, int sx, int sy, int ex, int ey) {
        int dx = ex - sx;
        int dy = ey - sy;
        if (dx == 0) {
            if (dy > 0) {
                int[] iArr = actorFlags;
                iArr[seg] = iArr[seg] | 65536;
            } else {
                int[] iArr2 = actorFlags;
                iArr2[seg] = iArr2[seg] | 32768;
            }
            pendingCorner = false;
        } else if (dy == 0) {
            if (dx > 0) {
                int[] iArr3 = actorFlags;
                iArr3[seg] = iArr3[seg] | 262144;
            } else {
                int[] iArr4 = actorFlags;
                iArr4[seg] = iArr4[seg] | 131072;
            }
            pendingCorner = false;
        } else {
            if (pendingCorner) {
                int[] iArr5 = actorFlags;
                iArr5[seg] = iArr5[seg] | 524288;
                animFrame++;
            }
            pendingCorner = true;
            if (dx > 0) {
                int[] iArr6 = actorFlags;
                iArr6[seg] = iArr6[seg] | 262144;
            } else {
                int[] iArr7 = actorFlags;
                iArr7[seg] = iArr7[seg] | 131072;
            }
            if (dy > 0) {
                int[] iArr8 = actorFlags;
                iArr8[seg] = iArr8[seg] | 65536;
            } else {
                int[] iArr9 = actorFlags;
                iArr9[seg] = iArr9[seg] | 32768;
            }
        }
    }

    /**
     * Builds the track with one slot per 16 units of path length. It walks from node 0 through
     * every node flagged 2048, in array order.
     */
    private static void buildSegments() {
        pendingCorner = false;
        mergeNodes();
        int totalLen = 0;
        int prevX = nodeX[0];
        int prevY = nodeY[0];
        for (int i = 0; i < nodeCount; i++) {
            if ((actorSpeeds[i] & 2048) != 0) {
                int curX = nodeX[i];
                int curY = nodeY[i];
                int dx = curX - prevX > 0 ? curX - prevX : -(curX - prevX);
                int dy = curY - prevY > 0 ? curY - prevY : -(curY - prevY);
                prevX = curX;
                prevY = curY;
                // Leg length is the larger of the x and y distances, so (0,0) to (48,16) counts 48
                // and yields 3 slots.
                totalLen += dx >= dy ? dx : dy;
            }
        }
        actorCount = 1 + (totalLen / 16);
        actorFlags = new int[actorCount];
        actorBoxes = new UnitActor[actorCount];
        actorX = new int[actorCount];
        actorY = new int[actorCount];
        actorFlags[0] = actorSpeeds[0];
        int segIndex = 0;
        int curX2 = nodeX[0];
        int curY2 = nodeY[0];
        animFrame = 0;
        for (int i2 = 1; i2 < nodeCount; i2++) {
            if ((actorSpeeds[i2] & 2048) != 0) {
                int nx = nodeX[i2];
                int ny = nodeY[i2];
                // On a straight leg, off-path nodes lying on it are placed into their slot. Their
                // flags are then masked to bit 2048, which they lack, so they become 0.
                if (curX2 == nx || curY2 == ny) {
                    int minY = curY2 <= ny ? curY2 : ny;
                    int maxY = curY2 >= ny ? curY2 : ny;
                    int minX = curX2 <= nx ? curX2 : nx;
                    int maxX = curX2 >= nx ? curX2 : nx;
                    for (int j = 1; j < nodeCount; j++) {
                        if ((actorSpeeds[j] & 2048) == 0) {
                            int x = nodeX[j];
                            int y = nodeY[j];
                            if ((minX == maxX && minX == x && minY <= y && y <= maxY) || (minY == maxY && minY == y && minX <= x && x <= maxX)) {
                                addSegment(segIndex, curX2, curY2, x, y, j);
                                int[] sArr = actorSpeeds;
                                sArr[j] = sArr[j] & 2048;
                            }
                        }
                    }
                }
                markSegmentDirection(segIndex, curX2, curY2, nx, ny);
                int prev = segIndex;
                segIndex = addSegment(segIndex, curX2, curY2, nx, ny, i2);
                // Slots skipped inside a leg take the leg's direction bits. 1015808 is the sum of
                // the five direction bits 32768 to 524288.
                for (int k = prev + 1; k < segIndex; k++) {
                    int[] iArr = actorFlags;
                    iArr[k] = iArr[k] | (actorFlags[prev] & 1015808);
                }
                curX2 = nx;
                curY2 = ny;
            }
        }
        markSegmentDirection(segIndex, curX2, curY2, nodeX[0], nodeY[0]);
        int cx = gridX;
        int cy = cardWidth;
        for (int i3 = 0; i3 < actorCount; i3++) {
            actorX[i3] = cx;
            actorY[i3] = cy;
            // Bit 64 marks a slot that has a direction, is not a second diagonal, and carries none
            // of the type bits 1 to 16.
            if ((actorFlags[i3] & 1015808) != 0 && (actorFlags[i3] & 524288) == 0 && (actorFlags[i3] & 31) == 0) {
                int[] iArr3 = actorFlags;
                iArr3[i3] = iArr3[i3] | 64;
            }
            for (int j2 = 0; j2 < nodeCount; j2++) {
                if (hudSprites[j2] != null && nodeX[j2] == cx && nodeY[j2] == cy) {
                    actorBoxes[i3] = hudSprites[j2];
                    break;
                }
            }
            // Positions step 16 per slot, starting from (gridX, cardWidth). Down overrides up and
            // right overrides left when both are set. A diagonal halves the vertical step, so
            // right plus down moves (+16, +8).
            int dx2 = 0;
            int dy2 = 0;
            if ((actorFlags[i3] & 32768) != 0) {
                dy2 = -16;
            }
            if ((actorFlags[i3] & 65536) != 0) {
                dy2 = 16;
            }
            if ((actorFlags[i3] & 131072) != 0) {
                dx2 = -16;
            }
            if ((actorFlags[i3] & 262144) != 0) {
                dx2 = 16;
            }
            if (dx2 != 0 && dy2 != 0) {
                dy2 >>= 1;
            }
            cx += dx2;
            cy += dy2;
        }
        for (int i4 = 0; i4 < actorCount; i4++) {
            // Every slot flagged 16 must have a box by now, since initIdle is called on it. With
            // several slots flagged 8, bonusLevel keeps the last one.
            if ((actorFlags[i4] & 16) != 0) {
                actorBoxes[i4].initIdle();
            } else if ((actorFlags[i4] & 8) != 0) {
                bonusLevel = i4;
            }
        }
        initCars();
        for (int i5 = 0; i5 < 3; i5++) {
            int nodeIndex = blocks[i5].getTargetIndex();
            blocks[i5].setTilePos(actorX[nodeIndex], actorY[nodeIndex]);
            blocks[i5].setAnimId(1);
            int ci = insertActor(blocks[i5]);
            if (i5 == 0) {
                cursorPos = ci;
            }
            chosenFlags[i5] = false;
        }
        blocks[0].updateCamera();
        cursorItem = new UnitActor(0, 2);
        cursorItem.setAnimId(-1);
        activeSprite = new UnitActor(0, 2);
        activeSprite.setAnimId(11);
        activeActor = -1;
        attacking = false;
        attackTarget = 4;
        countdown = -1;
    }

    private static void initCars() {
        for (int i = 0; i < 3; i++) {
            int t = initialIds[i];
            if (blocks[i] == null) {
                blocks[i] = new UnitActor(149, config[4 * t + 0]);
                blocks[i].initFromType(i);
                initButton(i, t);
            }
            blocks[i].setPalette(config[(4 * t) + 2]);
            labelButtons[i].setPalette(config[(4 * t) + 2]);
            blocks[i].subType = 5;
        }
    }

    private static void updateCamera2() {
        cameraX = cameraX2 - 0;
        cameraY = offsetY2 - 20480;
        drawGameOver(backBuffer2);
        drawGhosts(backBuffer2);
        markAllDirty();
    }

    private static void initLayout() {
        for (int i = 0; i < 3; i++) {
            ghostSpeeds[i] = 1;
            mazeX[i] = true;
            att[i] = false;
        }
        System.currentTimeMillis();
        int layout = currentSprite.findFrame(33, 0);
        int t = currentSprite.nextFrame(layout, 0);
        int l = currentSprite.frameLeft(t);
        int bRight = currentSprite.getWidth(layout);
        int bBottom = currentSprite.getHeight(layout);
        // centerX is the midpoint between the next frame's left edge and the layout width, e.g. a
        // left edge of 10 and a width of 50 give 30.
        centerX = l + ((bRight - l) / 2);
        centerY = bBottom / 2;
        initSymbols();
    }

}
