import javax.microedition.lcdui.Graphics;

/**
 * Frames are built from parts that are either sheet cells or nested frames; coordinate tables come
 * in byte or short width, picked by the high bits of flags.
 */
final class SpriteSet
{

  short flags;
  short cellTotal;
  short[] srcX, srcY, srcWidth, srcHeight;
  short headerSize;
  short[] widthsLarge;
  byte[] widthsSmall;
  short[] heightsLarge;
  byte[] heightsSmall;
  short[] dxs, dys;
  short[] partCounts;
  short[] partStarts;
  short[] partImages;
  short[] partXsLarge;
  byte[] partXsSmall;
  short[] partYsLarge;
  byte[] partYsSmall;
  byte[] partFlags;
  short frameTotal;
  short[] frameElemStarts;
  byte[] frameLengths;
  short[] elemIds;
  short[] elemXs;
  short[] elemYs;
  byte[] extraBytes;
  byte[] elemFlags;
  short sequenceCount;
  short[][] sequences;
  short variant;
  int frameIndex;
  SpriteSheet sheet;

  final void releaseFrames()
  {
    srcX = null;
    srcY = null;
    dxs = null;
    dys = null;
    widthsLarge = null;
    widthsSmall = null;
    srcWidth = null;
    srcHeight = null;
    heightsLarge = null;
    heightsSmall = null;
    partImages = null;
    partXsLarge = null;
    partXsSmall = null;
    partYsLarge = null;
    partYsSmall = null;
    partFlags = null;
    frameLengths = null;
    elemIds = null;
    elemXs = null;
    elemYs = null;
    extraBytes = null;
    elemFlags = null;
    partCounts = null;
  }

  final int getFrameLength(int frame)
  {
    // Stored as an unsigned byte, 0..255.
    return frameLengths[frame] & 255;
  }

  final void drawFrame(Graphics g, int frame, int sub, int x, int y, int flags)
  {
    if (sub < 0)
      {
        return;
      }

    int off = frameElemStarts[frame] + sub;
    // Element flags are XORed in by drawFrame's callee; the caller's flags argument is not used
    // here.
    drawFrame(g, elemIds[off], x + elemXs[off], y + elemYs[off], 0 ^ elemFlags[off]);
  }

  final void drawFrame(Graphics g, int frame, int x, int y, int flags)
  {
    if (frame >= 0)
      {
        int left;

        // Flag bit 1 mirrors horizontally: the frame box is reflected using dxs as its width.
        if ((flags & 1) == 0)
          {
            left = x - getWidth(frame);
          }
        else
          {
            left = x - dxs[frame] + getWidth(frame);
          }

        int top = y - getHeight(frame);

        if ((flags & 2) != 0)
          {
            // Flag bit 2 shifts the frame up by half its dys.
            top -= dys[frame] >> 1;
          }

        short start = partStarts[frame];

        // Parts are drawn from last to first, so part 0 ends up on top.
        for (int part = (partCounts[frame] & 0xff) - 1; part >= 0; part--)
          {
            short cell = partImages[start + part];
            int partX;

            if ((flags & 1) == 0)
              {
                partX = left + getPartX(frame, part);
              }
            else
              {
                partX = left + dxs[frame] - getPartX(frame, part);

                if ((partFlags[start + part] & 4) == 0)
                  {
                    // A mirrored cell is placed by its right edge, so its width is taken off.
                    partX -= srcWidth[cell];
                  }
              }

            int partY = top + getPartY(frame, part);

            // flag 4 marks a part that is itself a frame rather than a cell
            if ((partFlags[start + part] & 4) == 0)
              {
                drawCell(g, cell, partX, partY, flags ^ partFlags[start + part]);
              }
            else
              {
                // Flags combine by XOR, so two mirrors along the nesting cancel out.
                if (((flags ^ partFlags[start + part]) & 1) != 0)
                  {
                    partX -= 2 * getWidth(cell) - dxs[cell];
                  }

                drawFrame(g, cell, partX, partY, flags ^ partFlags[start + part]);
              }
          }
      }
  }

  final void drawCell(Graphics g, int cell, int x, int y, int flags)
  {
    // The current sequence remaps logical cell numbers to table rows, so one layout can draw
    // different cells.
    short cellIndex = sequences[variant][cell];

    short sx = srcX[cellIndex];
    short sy = srcY[cellIndex];
    int cellWidth = srcWidth[cellIndex];
    int cellHeight = srcHeight[cellIndex];
    byte transform = 0;

    if ((flags & 1) != 0)
      {
        transform = 1;
      }

    if ((flags & 2) != 0)
      {
        transform = (byte)(transform | 2);
      }

    // Makes sure the sheet image for frameIndex exists before it is used.
    sheet.setFrame(frameIndex);
    SpriteSheet s = sheet;

    // Cells wholly outside the sheet are skipped; partly outside ones are clipped to the sheet
    // edges.
    if (sx < s.width && sy < s.height && sx + cellWidth > 0 && sy + cellHeight > 0)
      {
        if (sx < 0)
          {
            cellWidth += sx;
            sx = 0;
          }

        if (sy < 0)
          {
            cellHeight += sy;
            sy = 0;
          }

        if (sx + cellWidth >= s.width)
          {
            cellWidth = s.width - sx;
          }

        if (sy + cellHeight >= s.height)
          {
            cellHeight = s.height - sy;
          }

        if (s.format == 32)
          {
            // horizontal flip -> TRANS_MIRROR (2), vertical flip -> TRANS_MIRROR_ROT180 (1)
            int nativeTransform = 0;

            if ((transform & 1) != 0)
              {
                nativeTransform = 2;
              }

            if ((transform & 2) != 0)
              {
                nativeTransform |= 1;
              }

            g.drawRegion(s.frames[s.currentFrame], sx, sy, cellWidth, cellHeight, nativeTransform, x, y, 0);
          }
        else
          {
            // Non-RGBA sheets draw the whole image under a clip, so mirroring is not supported;
            // mirrored cells are skipped.
            g.setClip(x, y, cellWidth, cellHeight);

            if ((transform & 1) == 0)
              {
                g.drawImage(s.frames[s.currentFrame], x - sx, y - sy, 0);
              }
          }
      }
  }

  final int getWidth(int i)
  {
    // Bits 0x1000-0x8000 pick short tables over signed-byte tables for width, height, part x and
    // part y.
    return (flags & 0x1000) == 0 ? widthsSmall[i] : widthsLarge[i];
  }

  final int getHeight(int i)
  {
    return (flags & 0x2000) == 0 ? heightsSmall[i] : heightsLarge[i];
  }

  final int getFrameWidth(int i, int j)
  {
    return dxs[elemIds[frameElemStarts[i] + j]];
  }

  final int getFrameHeight(int i, int j)
  {
    return dys[elemIds[frameElemStarts[i] + j]];
  }

  final int findFrame(int i, int j)
  {
    return elemIds[frameElemStarts[i] + j];
  }

  final int getElemY(int i, int j)
  {
    return elemYs[frameElemStarts[i] + j];
  }

  final int getPartX(int i, int j)
  {
    return (flags & 0x4000) == 0 ? partXsSmall[partStarts[i] + j] : partXsLarge[partStarts[i] + j];
  }

  final int getPartY(int i, int j)
  {
    return (flags & 0x8000) == 0 ? partYsSmall[partStarts[i] + j] : partYsLarge[partStarts[i] + j];
  }

  /**
   * Reads the set's tables from the current DataReader entry (layout: tools/FORMATS.md,
   * "s<n> sprite sets"). All values little-endian; part/element start indexes are computed.
   */
  final void load()
  {
    flags = DataReader.readLeShort();
    cellTotal = DataReader.readLeShort();
    srcX = new short[cellTotal];
    srcY = new short[cellTotal];
    srcWidth = new short[cellTotal];
    srcHeight = new short[cellTotal];
    for (int i = 0; i < cellTotal; i++)
      {
        srcX[i] = DataReader.readLeShort();
        srcY[i] = DataReader.readLeShort();
        srcWidth[i] = DataReader.readLeShort();
        srcHeight[i] = DataReader.readLeShort();
      }
    sequenceCount = DataReader.readLeShort();
    sequences = new short[sequenceCount][cellTotal];
    for (int s = 0; s < sequenceCount; s++)
      for (int i = 0; i < cellTotal; i++)
        sequences[s][i] = DataReader.readLeShort();
    // headerSize is the frame count
    headerSize = DataReader.readLeShort();
    widthsLarge = new short[headerSize];
    widthsSmall = new byte[headerSize];
    heightsLarge = new short[headerSize];
    heightsSmall = new byte[headerSize];
    dxs = new short[headerSize];
    dys = new short[headerSize];
    partCounts = new short[headerSize];
    partStarts = new short[headerSize];
    int parts = 0;
    for (int f = 0; f < headerSize; f++)
      {
        if ((flags & 0x1000) == 0) widthsSmall[f] = DataReader.readByte(); else widthsLarge[f] = DataReader.readLeShort();
        if ((flags & 0x2000) == 0) heightsSmall[f] = DataReader.readByte(); else heightsLarge[f] = DataReader.readLeShort();
        dxs[f] = DataReader.readLeShort();
        dys[f] = DataReader.readLeShort();
        partCounts[f] = DataReader.readUnsignedByte();
        partStarts[f] = (short) parts;
        parts += partCounts[f];
      }
    partImages = new short[parts];
    partXsLarge = new short[parts];
    partXsSmall = new byte[parts];
    partYsLarge = new short[parts];
    partYsSmall = new byte[parts];
    partFlags = new byte[parts];
    for (int p = 0; p < parts; p++)
      {
        partImages[p] = DataReader.readLeShort();
        if ((flags & 0x4000) == 0) partXsSmall[p] = DataReader.readByte(); else partXsLarge[p] = DataReader.readLeShort();
        if ((flags & 0x8000) == 0) partYsSmall[p] = DataReader.readByte(); else partYsLarge[p] = DataReader.readLeShort();
        partFlags[p] = DataReader.readByte();
      }
    // frameTotal is the animation count
    frameTotal = DataReader.readLeShort();
    frameElemStarts = new short[frameTotal];
    frameLengths = new byte[frameTotal];
    int elems = 0;
    for (int a = 0; a < frameTotal; a++)
      {
        frameLengths[a] = DataReader.readByte();
        frameElemStarts[a] = (short) elems;
        elems += frameLengths[a] & 255;
      }
    elemIds = new short[elems];
    elemXs = new short[elems];
    elemYs = new short[elems];
    extraBytes = new byte[elems];
    elemFlags = new byte[elems];
    for (int e = 0; e < elems; e++)
      {
        elemIds[e] = DataReader.readLeShort();
        elemXs[e] = DataReader.readLeShort();
        elemYs[e] = DataReader.readLeShort();
        extraBytes[e] = DataReader.readByte();
        elemFlags[e] = DataReader.readByte();
      }
  }

  /** Reads this set's image set (SpriteSheet) from the current DataReader entry. */
  final void loadImages(boolean keep)
  {
    sheet = new SpriteSheet();
    sheet.load(keep);
  }

  final void releaseImages()
  {
    sheet = null;
  }

  final int getPartCount(int frame)
  {
    return partCounts[frame] & 0xff;
  }

  /** Index of part j of frame i in the part tables. */
  final int nextFrame(int i, int j)
  {
    return partStarts[i] + j;
  }

  /** X offset of the part at part-table index p (see nextFrame). */
  final int frameLeft(int p)
  {
    return (flags & 0x4000) == 0 ? partXsSmall[p] : partXsLarge[p];
  }
}
