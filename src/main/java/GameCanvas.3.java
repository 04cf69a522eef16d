import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas
  implements Runnable, PlayerListener
{
  public static long elapsedTime;
  public static long elapsedTime2;
  public static int currentState;
  public static long[] timers;
  public static long frameTime;

  private static final int[][] bandTable;

  public static int cameraPhase;
  public static int cursorX;
  public static int screenWidth;
  public static int screenHeight;
  public static SpriteSheet[] sprites;
  public static boolean audioReady;

  public static short[] levelData;
  public static short[] levelTimes;
  public static int actorCount2;
  public static int activeObjects;
  public static UnitActor[] actors;
  public static byte[] levelData2;
  public static int bonus;
  public static int cursorY;
  public static int bufferX2;
  public static int bufferY2;
  public static byte[] spriteData;
  public static short bonusTimer2;
  public static boolean cameraInit;
  public static Image backBuffer;
  public static Graphics backBuffer2;
  public static short extraLife;
  public static short speedBoost;
  public static short shieldTime;
  public static Image[] tileImages;
  public static int speed;
  public static int cameraX;
  public static int cameraY;
  public static int colorIndex;
  public static int columnCount;
  public static int cheatMask;
  public static byte[] frameData;
  public static byte[] alphaMask;
  public static byte[] frameData2;
  public static boolean[] collected;
  public static int bonusCount;
  public static byte[] header;
  public static byte[] scoreTable2;
  public static int ghostIndex;
  public static int auxValue;
  public static int auxIndex;
  public static int auxCount;
  public static int auxTimer;
  public static int fadeStep2;
  public static int auxState;
  public static int cursorPos;
  public static int gridX;
  public static int cardWidth;
  public static int actorCount;
  public static int[] actorWidths;
  public static int[] actorHeights;
  public static int[] actorSpeeds;
  public static UnitActor[] hudSprites;
  public static short[] keyTable;

  // Called once to count the level objects and once more to create them.
  private static void loadLevel(boolean create) {
    if (!create)
      actorCount2 = 3;
    actorCount = 0;
    int offset = 2;

    offset += 4;
    // The object count is the byte at offset 6; each record then starts at offset 7.
    short count = ByteUtils.readUByte(levelData2, 6);
    offset++;
    // The counting pass resets which sheets and slots are in use; the create pass keeps these
    // marks.
    if (!create) {
      for (int slot = 0; slot < 21; slot++) {
        levelData[slot] = -1;
      }
      for (int slot = 0; slot < 22; slot++) {
        levelTimes[slot] = -1;
      }
    }

    for (int index = 0; index < count; index++) {
      short type = ByteUtils.readUByte(levelData2, offset++);
      short x = ByteUtils.readShort(levelData2, offset);

      offset += 2;
      short y = ByteUtils.readShort(levelData2, offset);

      offset += 2;
      short anim;
      short sheet;
      short param;
      // Type 150 records have no anim, key, unused byte or param; they get no sprite sheet (-1).
      if ((type >= 150) && (type <= 150))
      {
        anim = 0;
        sheet = -1;
        param = 0;
      } else {
        anim = ByteUtils.readUByte(levelData2, offset++);
        int key = ByteUtils.readUByte(levelData2, offset++);
        offset++;
        param = ByteUtils.readUByte(levelData2, offset++);
        // keyTable holds pairs of sheet and slot, so key k reads entries 2k and 2k+1.
        key *= 2;
        sheet = keyTable[key];
        short slot = keyTable[(key + 1)];
        levelData[sheet] = 1;
        levelTimes[slot] = sheet;
      }

      switch (type) {
      case 160:
      case 161:
      case 162:
      case 163:
      case 164:
      {
        byte points = levelData2[(offset++)];
        if (create)
        {
          // Positions are shifted left by 10 bits, so 5 becomes 5120.
          UnitActor actor = new UnitActor(type, x << 10, y << 10, sheet, param);

          actor.setAnim(anim);
          insertActor(actor);
          int first = 0;
          // For type 162 the first point sets gridX and cardWidth and is the only point tied to
          // the actor; the loop then starts at point 1.
          if (type == 162)
          {
            actorWidths[actorCount] = ByteUtils.readShort(levelData2, offset);
            offset += 2;

            actorHeights[actorCount] = ByteUtils.readShort(levelData2, offset);
            offset += 2;
            actorSpeeds[actorCount] |= 2052;

            gridX = actorWidths[actorCount];
            cardWidth = actorHeights[actorCount];

            hudSprites[actorCount] = actor;
            actor = null;
            actorCount += 1;
            first = 1;
          }

          for (int j = first; j < points; j++)
          {
            actorWidths[actorCount] = ByteUtils.readShort(levelData2, offset);
            offset += 2;
            actorHeights[actorCount] = ByteUtils.readShort(levelData2, offset);
            offset += 2;
            actorSpeeds[actorCount] |= keyCodeToFlag(type);

            if (actor != null)
            {
              hudSprites[actorCount] = actor;
            }

            actorCount += 1;
          }
          break;
        }
        // The counting pass only skips the point records, which are 4 bytes each.
        actorCount2 += 1;
        actorCount += points;
        offset += 4 * points;
        break;
      }
      default:
        if (create)
        {
          UnitActor actor = new UnitActor(type, x << 10, y << 10, sheet, param);

          actor.setAnim(anim);
          insertActor(actor);
          break;
        }
        actorCount2 += 1;
        break;
      }
    }

    // This local shadows the static sprites field and only sets hudSprites.
    UnitActor[] sprites;
    if (!create) {
      // Point arrays get one spare entry beyond the counted points.
      actors = new UnitActor[actorCount2];
      activeObjects = 0;
      actorWidths = new int[actorCount + 1];
      actorHeights = new int[actorCount + 1];
      actorSpeeds = new int[actorCount + 1];

      sprites = new UnitActor[actorCount + 1];
    }
    else {
      // The point arrays are needed only while buildSegments runs and are dropped afterwards.
      buildSegments();
      actorWidths = null;
      actorHeights = null;
      actorSpeeds = null;
      sprites = null;
    }
    hudSprites = sprites;
  }

  private static void releaseLevel()
  {
    if (levelData != null) {
      // Only sheets marked as used by loadLevel are freed.
      for (int slot = 0; slot < 21; slot++)
        if ((levelData[slot] != -1) && (sprites[slot] != null))
        {
          sprites[slot].releaseFrames();
          sprites[slot].releaseImages();
          sprites[slot] = null;
        }
    }
    activeObjects = 0;
    actors = null;

    actorCount2 = 0;
    alphaMask = null;
    System.gc();
  }

  private static int getCameraTileX()
  {
    if (fadeStep2 == 1) {
      // cameraX keeps 10 fraction bits, so the shift gives whole pixels. This is added to the ring
      // offset of the buffer.
      return (bufferX2 - bonus) * 8 + (cameraX >> 10);
    }
    return 0;
  }

  private static int getCameraTileY()
  {
    if (fadeStep2 == 1) {
      return (bufferY2 - cursorY) * 8 + (cameraY >> 10);
    }
    return 0;
  }

  private static void drawGhosts(Graphics g)
  {
    for (int i = 0; i < actorCount2; i++) {
      UnitActor actor = actors[i];
      if ((actor != null) && (actor.facing == 0)) {
        // The actor is shifted into screen space only while it is drawn; the second call must undo
        // the first exactly.
        actor.movePixels(-cameraX + (getCameraTileX() << 10), -cameraY + (getCameraTileY() << 10));

        actor.draw(g);
        actor.movePixels(cameraX - (getCameraTileX() << 10), cameraY - (getCameraTileY() << 10));
      }
    }
  }

  private static void setSound(boolean visibilityOnly)
  {
    for (int i = 0; i < actorCount2; i++) {
      UnitActor actor = actors[i];
      // Every entry up to actorCount2 must be non-null. After this pass facing is 0 only for
      // actors that count as visible.
      actor.facing = 1;

      boolean checkBounds = true;
      if (actor.animId == -1)
      {
        // Actors with no animation are skipped unless their type is 149, which counts as visible
        // without a bounds test.
        if (actor.getType() != 149) {
          continue;
        }
        checkBounds = false;
      }
      if (checkBounds) {
        int sheet = actor.spriteIndex;

        int frame = sprites[sheet].getFrameIndex(actor.animId, actor.sequenceIndex);

        int left = actor.getTileX() - sprites[sheet].getFrameOffsetX(frame);

        int top = actor.getTileY() - sprites[sheet].getFrameOffsetY(frame);

        int right = left + sprites[sheet].getFrameWidth(frame);

        int bottom = top + sprites[sheet].getFrameHeight(frame);

        // skip actors outside the visible area
        if ((left > screenWidth + colorIndex) || (right < colorIndex) || (top > screenHeight - 20 + columnCount) || (bottom < columnCount))
        {
          continue;
        }
      }

      actor.facing = 0;
      if (visibilityOnly)
      {
        continue;
      }
      actor.update();
    }

    if (visibilityOnly) {
      return;
    }
    // order the three actors from cursorPos by their vertical position
    int start = cursorPos;
    // Needs at least three actors from cursorPos. On equal posY an actor with sprite index 7 is
    // moved behind the other.
    int end = cursorPos + 3;
    for (int m = start; m < end - 1; m++) {
      for (int n = m + 1; n < end; n++) {
        int firstY = actors[m].posY;
        int secondY = actors[n].posY;
        if ((firstY > secondY) || ((firstY == secondY) && (actors[m].spriteIndex == 7)))
        {
          UnitActor swap = actors[m];
          actors[m] = actors[n];
          actors[n] = swap;
        }
      }
    }
  }

  private static void ensureMapBuffer()
  {
    if (backBuffer == null) {
      // The buffer is one tile larger than the view each way, so a view shifted by part of a tile
      // still fits. A 176 by 208 screen gives 184 by 200 pixels.
      backBuffer = Image.createImage(((screenWidth + 8 - 1) / 8 + 1) * 8, ((screenHeight - 20 + 8 - 1) / 8 + 1) * 8);
      backBuffer2 = backBuffer.getGraphics();
    }
  }

  private static boolean isGhostScared(int level)
  {
    ResourceLoader.open("l", 6, Font.levelPack);
    frameData = ResourceLoader.read(level * 2 + 0);
    ResourceLoader.close();
    // cheatMask is the read cursor for readByte: 4 bytes plus the count in the byte at offset 4
    // are skipped.
    cheatMask = 4;
    short skip = readByte(frameData);
    cheatMask += skip;
    extraLife = readByte(frameData);
    cameraInit = false;
    speed = level;

    for (int i = 0; i < extraLife; i++) {
      int hasMask = readByte(frameData) == 1 ? 1 : 0;
      // Width and height are 16-bit little-endian.
      short width = (short)(readByte(frameData) + (readByte(frameData) << 8));

      short height = (short)(readByte(frameData) + (readByte(frameData) << 8));

      readByte(frameData);
      readByte(frameData);
      int size;
      byte[] tiles = new byte[size = width * height];
      for (int k = 0; k < size; k++) {
        short value;
        // A value of 255 leaves the cell at 0.
        if ((value = readByte(frameData)) != 255) {
          tiles[k] = ((byte)value);
        }
      }
      byte[] mask = null;
      if (hasMask != 0) {
        mask = new byte[size];
        // Four 2-bit values per byte, most significant pair first: 0xE4 gives 3, 2, 1, 0. Cells
        // beyond a multiple of 4 stay 0.
        int maskLength = size >> 2;

        // each byte holds four 2-bit mask values
        for (int m = 0; m < maskLength; m++) {
          if (frameData[(cheatMask + m)] != 0) {
            for (int n = 0; n < 4; n++) {
              mask[((m << 2) + n)] = ((byte)(frameData[(cheatMask + m)] >> (3 - n) * 2 & 3));
            }
          }
        }

        cheatMask += maskLength;
      }

      // Only the first layer is kept; later layers are read so the cursor moves past them. The
      // method always returns true.
      if (i == 0)
      {
        speedBoost = width;
        shieldTime = height;
        spriteData = tiles;
        alphaMask = mask;
      }
    }

    frameData = null;
    return true;
  }

  private static void unloadImages()
  {
    cameraInit = false;
    spriteData = null;
    if (tileImages != null) {
      for (int i = 0; i < tileImages.length; i++) {
        tileImages[i] = null;
      }
      tileImages = null;
    }
  }

  // Step 0 reads the tile set header; steps 1 to 9 build the tile images in portions.
  private static void loadTileImages(int resource, int variant, int step)
  {
    int first = 0;
    int last = 0;
    if (step > 0) {
      first = last = bonusCount;
    }
    switch (step) {
    case 0:
    {
      ResourceLoader.open("t", 3, Font.tilePack);
      frameData2 = ResourceLoader.read(resource);
      ResourceLoader.close();
      ghostIndex = 0;
      // Only the low 7 bits give the variant count; a variant past the end falls back to the last
      // one.
      int variants = frameData2[(ghostIndex++)] & 0x7F;
      if (variant >= variants)
        variant = variants - 1;
      short paletteLength;
      // Each variant's palette block has the same length; every block is read to keep the cursor
      // in step, but only the selected one is copied into the header after the 33 prefix bytes.
      byte[] palette = new byte[paletteLength = (short)((frameData2[(ghostIndex++)] & 0xFF) + ((frameData2[(ghostIndex++)] & 0xFF) << 8))];

      header = new byte[33 + paletteLength];
      scoreTable2 = new byte[12];
      for (int n = 0; n < variants; n++) {
        ghostIndex = copyBytes(frameData2, palette, ghostIndex);
        if (n == variant) {
          System.arraycopy(palette, 0, header, 33, paletteLength);
        }
      }

      byte[] prefix = new byte[33];
      ghostIndex = copyBytes(frameData2, prefix, ghostIndex);
      ghostIndex = copyBytes(frameData2, scoreTable2, ghostIndex);
      System.arraycopy(prefix, 0, header, 0, 33);

      bonusCount = (frameData2[(ghostIndex++)] & 0xFF);
      collected = new boolean[bonusCount];
      tileImages = new Image[bonusCount];
      // Only tile ids that occur in the loaded map get an image, so spriteData must already be
      // filled by isGhostScared.
      for (int n = 0; n < spriteData.length; n++) {
        collected[(spriteData[n] & 0xFF)] = true;
      }
      return;
    }
    // Portions split the tile count at 0, 1/16, 1/8, 1/4, 3/8, 1/2, 5/8, 3/4, 7/8 and all of it.
    // With 64 tiles, step 1 builds 0 to 4, step 2 builds 4 to 8 and step 4 builds 16 to 24.
    case 1:
      first = 0;
      last >>= 4;
      break;
    case 2:
      first >>= 4;
      last >>= 3;
      break;
    case 3:
      first >>= 3;
      last >>= 2;
      break;
    case 4:
      first >>= 2;
      last = (last * 3 >> 3);
      break;
    case 5:
      first = (first * 3 >> 3);
      last >>= 1;
      break;
    case 6:
      first >>= 1;
      last = (last * 5 >> 3);
      break;
    case 7:
      first = (first * 5 >> 3);
      last = (last * 3 >> 2);
      break;
    case 8:
      first = (first * 3 >> 2);
      last = (last * 7 >> 3);
      break;
    case 9:
      first = (first * 7 >> 3);
      break;
    default:
      break;
    }
    // Tiles must be consumed in order because ghostIndex walks the bodies one after another, so
    // steps 1 to 9 have to run in sequence after step 0. A body is read even when its tile is not
    // used.
    for (int i = first; i < last; i++) {
      short length;
      byte[] body = new byte[length = (short)((frameData2[(ghostIndex++)] & 0xFF) + ((frameData2[(ghostIndex++)] & 0xFF) << 8))];

      ghostIndex = copyBytes(frameData2, body, ghostIndex);
      if (collected[i]) {
        // An image is the shared 33-byte prefix and selected palette, then the tile body, then the
        // 12 shared trailing bytes.
        byte[] png = new byte[header.length + body.length + scoreTable2.length];

        System.arraycopy(header, 0, png, 0, header.length);
        System.arraycopy(body, 0, png, header.length, length);

        System.arraycopy(scoreTable2, 0, png, header.length + length, scoreTable2.length);

        tileImages[i] = Image.createImage(png, 0, png.length);
      }
    }

    // Step 9 frees the parse buffers, so no step may run after it without step 0 again.
    if (step == 9) {
      frameData2 = null;
      collected = null;
      header = null;
      scoreTable2 = null;
    }
    System.gc();
  }

  private static int copyBytes(byte[] source, byte[] target, int offset)
  {
    System.arraycopy(source, offset, target, 0, target.length);

    return offset + target.length;
  }

  private static short readByte(byte[] data)
  {
    // Signed bytes become 0..255; the byte -1 gives 255.
    short value = data[cheatMask];
    cheatMask++;
    if (value < 0) {
      value += 256;
    }
    return value;
  }

  private static void drawBonus(Graphics g)
  {
    paintScrolledMap(g);
  }

  // Scrolls the wrapping tile buffer so that it covers the current view.
  private static void updateViewport()
  {
    boolean flag = !cameraInit;
    if (!flag) { int i = colorIndex - bonus * 8;
      if (i < 0)
      {
        // Rounds up to whole tiles. With colorIndex 100 and bonus 14, i is -12 and two columns are
        // redrawn.
        int j = (-i + 8 - 1) / 8;
        // A shift of a full buffer width or more falls through to the complete redraw below.
        if (j >= (screenWidth + 8 - 1) / 8 + 1) flag = true; else {
          bonus -= j;
          bufferX2 -= j;
          if (bufferX2 < 0)
            bufferX2 += (screenWidth + 8 - 1) / 8 + 1;
          int k = 0;
          // When the buffer reaches past the map height in bonusTimer2 rows, the last buffer row
          // is left out.
          if (cursorY + (screenHeight - 20 + 8 - 1) / 8 + 1 > bonusTimer2)
          {
            k = 1;
          }
          drawTileRegion(bonus, cursorY, j, (screenHeight - 20 + 8 - 1) / 8 + 1 - k);
        }
      }
      else if (i > ((screenWidth + 8 - 1) / 8 + 1) * 8 - screenWidth)
      {
        int j = (i - 1) / 8;
        if (j >= (screenWidth + 8 - 1) / 8 + 1) flag = true; else {
          bonus += j;
          bufferX2 += j;
          if (bufferX2 >= (screenWidth + 8 - 1) / 8 + 1)
            bufferX2 -= (screenWidth + 8 - 1) / 8 + 1;
          int k = 0;
          if (cursorY + (screenHeight - 20 + 8 - 1) / 8 + 1 > bonusTimer2)
          {
            k = 1;
          }
          drawTileRegion(bonus + (screenWidth + 8 - 1) / 8 + 1 - j, cursorY, j, (screenHeight - 20 + 8 - 1) / 8 + 1 - k);
        }
      }
    }

    if (!flag) { int i = columnCount - cursorY * 8;
      if (i < 0)
      {
        int j = (-i + 8 - 1) / 8;
        if (j >= (screenHeight - 20 + 8 - 1) / 8 + 1) flag = true; else {
          cursorY -= j;
          bufferY2 -= j;
          if (bufferY2 < 0)
            bufferY2 += (screenHeight - 20 + 8 - 1) / 8 + 1;
          drawTileRegion(bonus, cursorY, (screenWidth + 8 - 1) / 8 + 1, j);
        }
      }
      else if (i > ((screenHeight - 20 + 8 - 1) / 8 + 1) * 8 - (screenHeight - 20))
      {
        int j = (i - 1) / 8;
        if (j >= (screenHeight - 20 + 8 - 1) / 8 + 1) flag = true; else {
          cursorY += j;
          bufferY2 += j;
          if (bufferY2 >= (screenHeight - 20 + 8 - 1) / 8 + 1)
            bufferY2 -= (screenHeight - 20 + 8 - 1) / 8 + 1;
          int k = 0;
          if (cursorY + (screenHeight - 20 + 8 - 1) / 8 + 1 > bonusTimer2)
          {
            k = 1;
          }
          drawTileRegion(bonus, cursorY + (screenHeight - 20 + 8 - 1) / 8 + 1 - j, (screenWidth + 8 - 1) / 8 + 1, j - k);
        }
      }
    }

    // A full redraw also resets the ring origin to buffer cell 0,0.
    if (flag) {
      bonus = colorIndex / 8;
      cursorY = columnCount / 8;
      bufferX2 = 0;
      bufferY2 = 0;

      drawTileRegion(bonus, cursorY, (screenWidth + 8 - 1) / 8 + 1, (screenHeight - 20 + 8 - 1) / 8 + 1);
    }
  }

  private static void drawTileRegion(int column, int row, int columns, int rows)
  {
    int endColumn = column + columns;
    int endRow = row + rows;
    if (column < bonus)
      column = bonus;
    if (endColumn > bonus + (screenWidth + 8 - 1) / 8 + 1)
      endColumn = bonus + (screenWidth + 8 - 1) / 8 + 1;
    if (row < cursorY)
      row = cursorY;
    if (endRow > cursorY + (screenHeight - 20 + 8 - 1) / 8 + 1)
      endRow = cursorY + (screenHeight - 20 + 8 - 1) / 8 + 1;
    if ((column >= endColumn) || (row >= endRow))
      return;
    setClipRect(0, 0, ((screenWidth + 8 - 1) / 8 + 1) * 8, ((screenHeight - 20 + 8 - 1) / 8 + 1) * 8);

    int rowStart = row * speedBoost;
    // The modulo maps a map column onto its slot in the wrapping buffer, which starts at bufferX2
    // for map column bonus.
    int bufferX = (column + (bufferX2 - bonus)) % ((screenWidth + 8 - 1) / 8 + 1) * 8;
    int bufferY = (row + (bufferY2 - cursorY)) % ((screenHeight - 20 + 8 - 1) / 8 + 1) * 8;
    int lineStart = column - column % speedBoost;
    int lineEnd = endColumn - lineStart;
    int startColumn = column - lineStart;
    if (columns == 1) {
      int drawY = bufferY;
      for (int r = row; r < endRow; r++) {
        if (drawY >= ((screenHeight - 20 + 8 - 1) / 8 + 1) * 8)
          drawY -= ((screenHeight - 20 + 8 - 1) / 8 + 1) * 8;
        int tile;
        if ((tile = startColumn + rowStart) < spriteData.length) {
          drawTileFrame(backBuffer2, spriteData[tile], bufferX, drawY, tile);
        }

        rowStart += speedBoost;
        drawY += 8;
      }
    } else if (rows == 1) {
      int drawX = bufferX;
      for (int c = startColumn; c < lineEnd; c++) {
        // Columns past the map width wrap to column 0 of the same row; lineEnd shrinks by the same
        // amount so the total count is unchanged.
        if (c == speedBoost) {
          c = 0;
          lineEnd -= speedBoost;
        }
        if (drawX >= ((screenWidth + 8 - 1) / 8 + 1) * 8)
          drawX -= ((screenWidth + 8 - 1) / 8 + 1) * 8;
        int tile;
        if ((tile = c + rowStart) < spriteData.length) {
          drawTileFrame(backBuffer2, spriteData[tile], drawX, bufferY, tile);
        }

        drawX += 8;
      }
    } else {
      int drawX = bufferX;
      for (int c = startColumn; c < lineEnd; c++) {
        if (c == speedBoost) {
          c = 0;
          lineEnd -= speedBoost;
        }
        if (drawX >= ((screenWidth + 8 - 1) / 8 + 1) * 8)
          drawX -= ((screenWidth + 8 - 1) / 8 + 1) * 8;
        int offset = rowStart;
        int drawY = bufferY;
        for (int r = row; r < endRow; r++) {
          if (drawY >= ((screenHeight - 20 + 8 - 1) / 8 + 1) * 8)
            drawY -= ((screenHeight - 20 + 8 - 1) / 8 + 1) * 8;
          int tile;
          if ((tile = c + offset) < spriteData.length) {
            drawTileFrame(backBuffer2, spriteData[tile], drawX, drawY, tile);
          }

          offset += speedBoost;
          drawY += 8;
        }
        drawX += 8;
      }
    }
  }

  // Draws the wrapping tile buffer in up to four pieces below the 20 pixel top bar.
  private static void paintScrolledMap(Graphics g)
  {
    int startX = bufferX2 * 8;
    int startY = bufferY2 * 8;
    int offsetX = (bufferX2 - bonus) * 8 + colorIndex;

    int offsetY = (bufferY2 - cursorY) * 8 + columnCount;

    if (offsetX > ((screenWidth + 8 - 1) / 8 + 1) * 8) {
      offsetX -= ((screenWidth + 8 - 1) / 8 + 1) * 8;
    }
    if (offsetY > ((screenHeight - 20 + 8 - 1) / 8 + 1) * 8) {
      offsetY -= ((screenHeight - 20 + 8 - 1) / 8 + 1) * 8;
    }
    // A value of 1 means the view does not cross the right edge of the buffer, so no vertical
    // split is needed; j is the same test for rows.
    int i = (offsetX < startX) || (offsetX <= ((screenWidth + 8 - 1) / 8 + 1) * 8 - screenWidth) ? 1 : 0;

    int j = (offsetY < startY) || (offsetY <= ((screenHeight - 20 + 8 - 1) / 8 + 1) * 8 - (screenHeight - 20)) ? 1 : 0;

    int x;
    int y;
    int width;
    int height;
    int imageX;
    int imageY;
    // The view is drawn in one, two or four pieces, depending on which buffer edges it crosses.
    if (i != 0) {
      if (j != 0) {
        x = 0;
        y = 20;
        width = screenWidth;
        height = screenHeight - 20;
        imageX = 0 - offsetX;
        imageY = 20 - offsetY;
      } else {
        int splitY = ((screenHeight - 20 + 8 - 1) / 8 + 1) * 8 - offsetY;
        drawTileRegionAt(0, 20, screenWidth, splitY, 0 - offsetX, 20 - offsetY, g);

        x = 0;
        y = 20 + splitY;
        width = screenWidth;
        height = screenHeight - 20 - splitY;
        imageX = 0 - offsetX;
        imageY = 20 + splitY;
      }
    } else if (j != 0) {
      int splitX = ((screenWidth + 8 - 1) / 8 + 1) * 8 - offsetX;
      drawTileRegionAt(0, 20, splitX, screenHeight - 20, 0 - offsetX, 20 - offsetY, g);

      x = 0 + splitX;
      y = 20;
      width = screenWidth - splitX;
      height = screenHeight - 20;
      imageX = 0 + splitX;
      imageY = 20 - offsetY;
    } else {
      int splitX = ((screenWidth + 8 - 1) / 8 + 1) * 8 - offsetX;
      int splitY = ((screenHeight - 20 + 8 - 1) / 8 + 1) * 8 - offsetY;

      drawTileRegionAt(0, 20, splitX, splitY, 0 - offsetX, 20 - offsetY, g);

      drawTileRegionAt(0 + splitX, 20, screenWidth - splitX, splitY, 0 + splitX, 20 - offsetY, g);

      drawTileRegionAt(0, 20 + splitY, splitX, screenHeight - 20 - splitY, 0 - offsetX, 20 + splitY, g);

      x = 0 + splitX;
      y = 20 + splitY;
      width = screenWidth - splitX;
      height = screenHeight - 20 - splitY;
      imageX = 0 + splitX;
      imageY = 20 + splitY;
    }

    drawTileRegionAt(x, y, width, height, imageX, imageY, g);

    pushClip(0, 0, screenWidth, screenHeight - 20, g);
  }

  private static void drawTileRegionAt(int x, int y, int width, int height, int imageX, int imageY, Graphics g)
  {
    // Only the height is checked; a piece of zero height is skipped.
    if (height <= 0) {
      return;
    }
    pushClip(x, y, width, height, g);
    // The anchor 20 is Graphics.TOP | Graphics.LEFT.
    g.drawImage(backBuffer, imageX, imageY, 20);
  }
}
