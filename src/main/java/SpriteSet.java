/*
 * Holds one sprite set's tables, read by load from the current DataReader entry, and draws through
 * a chain of lookups: an animation element names a frame, a frame lists parts, and each part is
 * either a cell or another frame drawn recursively. Cells go through sequences[variant] to a
 * source rectangle cut from the sheet image for sheetFrame. Bits 0x1000 to 0x8000 of flags choose
 * byte or short storage for origins and part offsets, so load and the getters test the same bits.
 * loadImages reads the sheet after load; after releaseFrames, drawing needs load again.
 */
import javax.microedition.lcdui.Graphics;

final class SpriteSet
{

  /**
   * 0x1000 origin X, 0x2000 origin Y, 0x4000 part X, 0x8000 part Y: a set bit selects the short
   * (Large) table, a clear bit the signed byte (Small) one.
   */
  short flags;
  short cellTotal;
  /**
   * Source rectangles in the sheet image; drawCell indexes them through sequences rather than by
   * cell id.
   */
  short[] srcX, srcY, srcWidth, srcHeight;
  short frameTotal;
  short[] originXsLarge;
  byte[] originXsSmall;
  short[] originYsLarge;
  byte[] originYsSmall;
  short[] frameWidths, frameHeights;
  short[] partCounts;
  /**
   * Start of each frame's run in the part tables, a running sum of partCounts.
   */
  short[] partStarts;
  short[] partIds;
  short[] partXsLarge;
  byte[] partXsSmall;
  short[] partYsLarge;
  byte[] partYsSmall;
  byte[] partFlags;
  short animTotal;
  /**
   * Start of each animation's run in the element tables, a running sum of animLengths.
   */
  short[] animElemStarts;
  byte[] animLengths;
  short[] elemIds;
  short[] elemXs;
  short[] elemYs;
  byte[] elemDurations;
  byte[] elemFlags;
  short sequenceCount;
  short[][] sequences;
  short variant;
  int sheetFrame;
  SpriteSheet sheet;

  /**
   * Keeps counts, partStarts, animElemStarts, sequences and the sheet; drawing and size lookups
   * need load again afterwards.
   */
  final void releaseFrames()
  {
    srcX = null;
    srcY = null;
    frameWidths = null;
    frameHeights = null;
    originXsLarge = null;
    originXsSmall = null;
    srcWidth = null;
    srcHeight = null;
    originYsLarge = null;
    originYsSmall = null;
    partIds = null;
    partXsLarge = null;
    partXsSmall = null;
    partYsLarge = null;
    partYsSmall = null;
    partFlags = null;
    animLengths = null;
    elemIds = null;
    elemXs = null;
    elemYs = null;
    elemDurations = null;
    elemFlags = null;
    partCounts = null;
  }

  final int getAnimLength(int anim)
  {
    return animLengths[anim] & 255;
  }

  /**
   * Negative elem draws nothing. The element's own flags reach drawFrame, while the flags argument
   * is not read.
   */
  final void drawElement(Graphics g, int anim, int elem, int x, int y, int flags)
  {
    if (elem < 0)
      {
        return;
      }

    // Example: an animation starting at element 7 with elem 2 reads element 9's frame and offsets.
    int off = animElemStarts[anim] + elem;
    drawFrame(g, elemIds[off], x + elemXs[off], y + elemYs[off], 0 ^ elemFlags[off]);
  }

  /**
   * Negative frame draws nothing. Unmirrored, left is x minus the origin; mirrored, the box is
   * reflected about x: width 20, origin 5 and x 100 give left 95, or 85 so the origin still lands
   * at x.
   */
  final void drawFrame(Graphics g, int frame, int x, int y, int flags)
  {
    if (frame >= 0)
      {
        int left;

        // Flag bit 1 mirrors horizontally: the frame box is reflected using frameWidths as its width.
        if ((flags & 1) == 0)
          {
            left = x - getOriginX(frame);
          }
        else
          {
            left = x - frameWidths[frame] + getOriginX(frame);
          }

        int top = y - getOriginY(frame);

        if ((flags & 2) != 0)
          {
            // Flag bit 2 shifts the frame up by half its height.
            top -= frameHeights[frame] >> 1;
          }

        short start = partStarts[frame];

        // Parts go from last to first, so part 0 is painted last and ends on top.
        for (int part = (partCounts[frame] & 0xff) - 1; part >= 0; part--)
          {
            short cell = partIds[start + part];
            int partX;

            if ((flags & 1) == 0)
              {
                partX = left + getPartX(frame, part);
              }
            else
              {
                // Mirrored, the part offset is taken from the right edge, and a cell is moved left
                // by its width so its right edge sits there.
                partX = left + frameWidths[frame] - getPartX(frame, part);

                if ((partFlags[start + part] & 4) == 0)
                  {
                    partX -= srcWidth[cell];
                  }
              }

            int partY = top + getPartY(frame, part);

            // flag 4 marks a part that is itself a frame rather than a cell
            if ((partFlags[start + part] & 4) == 0)
              {
                // XOR combines flips, so a part flagged mirrored inside a mirrored frame draws
                // unmirrored.
                drawCell(g, cell, partX, partY, flags ^ partFlags[start + part]);
              }
            else
              {
                if (((flags ^ partFlags[start + part]) & 1) != 0)
                  {
                    // Shifting by 2 * origin - width makes the mirrored nested frame start where
                    // it would unmirrored: its left becomes partX - origin either way.
                    partX -= 2 * getOriginX(cell) - frameWidths[cell];
                  }

                drawFrame(g, cell, partX, partY, flags ^ partFlags[start + part]);
              }
          }
      }
  }

  /**
   * Maps the cell through sequences[variant], clips its source rectangle to the sheet image and
   * skips it when fully outside; flag bits 1 and 2 become horizontal and vertical flip bits.
   */
  final void drawCell(Graphics g, int cell, int x, int y, int flags)
  {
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

    // Makes sure the sheet image for sheetFrame exists before it is used.
    sheet.setFrame(sheetFrame);
    SpriteSheet s = sheet;

    if (sx < s.width && sy < s.height && sx + cellWidth > 0 && sy + cellHeight > 0)
      {
        // Clipping moves only the source edge: sx -3 with width 10 becomes sx 0 and width 7, while
        // x is unchanged.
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
            // Other formats clip to the destination box and draw the whole image shifted so the
            // cell's corner lands at x, y; horizontally flipped cells draw nothing in this path.
            g.setClip(x, y, cellWidth, cellHeight);

            if ((transform & 1) == 0)
              {
                g.drawImage(s.frames[s.currentFrame], x - sx, y - sy, 0);
              }
          }
      }
  }

  final int getOriginX(int frame)
  {
    // Byte origins are signed, so they range from -128 to 127.
    return (flags & 0x1000) == 0 ? originXsSmall[frame] : originXsLarge[frame];
  }

  final int getOriginY(int frame)
  {
    return (flags & 0x2000) == 0 ? originYsSmall[frame] : originYsLarge[frame];
  }

  final int getFrameWidth(int anim, int elem)
  {
    return frameWidths[elemIds[animElemStarts[anim] + elem]];
  }

  final int getFrameHeight(int anim, int elem)
  {
    return frameHeights[elemIds[animElemStarts[anim] + elem]];
  }

  final int findFrame(int anim, int elem)
  {
    return elemIds[animElemStarts[anim] + elem];
  }

  final int getElemY(int anim, int elem)
  {
    return elemYs[animElemStarts[anim] + elem];
  }

  final int getPartX(int frame, int part)
  {
    return (flags & 0x4000) == 0 ? partXsSmall[partStarts[frame] + part] : partXsLarge[partStarts[frame] + part];
  }

  final int getPartY(int frame, int part)
  {
    return (flags & 0x8000) == 0 ? partYsSmall[partStarts[frame] + part] : partYsLarge[partStarts[frame] + part];
  }

  /**
   * Reads the set's tables from the current DataReader entry (layout: tools/FORMATS.md,
   * "s<n> sprite sets"). All values little-endian; part/element start indexes are computed.
   */
  final void load()
  {
    // Fields must be read in exactly this order, each count before its tables. For partStarts,
    // part counts 2, 3, 1 give starts 0, 2, 5 and 6 parts in all.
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
    // frameTotal is the frame count
    frameTotal = DataReader.readLeShort();
    originXsLarge = new short[frameTotal];
    originXsSmall = new byte[frameTotal];
    originYsLarge = new short[frameTotal];
    originYsSmall = new byte[frameTotal];
    frameWidths = new short[frameTotal];
    frameHeights = new short[frameTotal];
    partCounts = new short[frameTotal];
    partStarts = new short[frameTotal];
    int parts = 0;
    for (int f = 0; f < frameTotal; f++)
      {
        // Only the array chosen by the flag bit is filled; its twin stays zeros.
        if ((flags & 0x1000) == 0) originXsSmall[f] = DataReader.readByte(); else originXsLarge[f] = DataReader.readLeShort();
        if ((flags & 0x2000) == 0) originYsSmall[f] = DataReader.readByte(); else originYsLarge[f] = DataReader.readLeShort();
        frameWidths[f] = DataReader.readLeShort();
        frameHeights[f] = DataReader.readLeShort();
        // Read unsigned so a frame can have up to 255 parts.
        partCounts[f] = DataReader.readUnsignedByte();
        partStarts[f] = (short) parts;
        parts += partCounts[f];
      }
    partIds = new short[parts];
    partXsLarge = new short[parts];
    partXsSmall = new byte[parts];
    partYsLarge = new short[parts];
    partYsSmall = new byte[parts];
    partFlags = new byte[parts];
    for (int p = 0; p < parts; p++)
      {
        partIds[p] = DataReader.readLeShort();
        if ((flags & 0x4000) == 0) partXsSmall[p] = DataReader.readByte(); else partXsLarge[p] = DataReader.readLeShort();
        if ((flags & 0x8000) == 0) partYsSmall[p] = DataReader.readByte(); else partYsLarge[p] = DataReader.readLeShort();
        partFlags[p] = DataReader.readByte();
      }
    // animTotal is the animation count
    animTotal = DataReader.readLeShort();
    animElemStarts = new short[animTotal];
    animLengths = new byte[animTotal];
    int elems = 0;
    for (int a = 0; a < animTotal; a++)
      {
        animLengths[a] = DataReader.readByte();
        animElemStarts[a] = (short) elems;
        // Lengths sit in signed bytes, so the mask is needed: a stored -56 counts as 200 elements.
        elems += animLengths[a] & 255;
      }
    elemIds = new short[elems];
    elemXs = new short[elems];
    elemYs = new short[elems];
    elemDurations = new byte[elems];
    elemFlags = new byte[elems];
    for (int e = 0; e < elems; e++)
      {
        elemIds[e] = DataReader.readLeShort();
        elemXs[e] = DataReader.readLeShort();
        elemYs[e] = DataReader.readLeShort();
        elemDurations[e] = DataReader.readByte();
        elemFlags[e] = DataReader.readByte();
      }
  }

  /** Reads this set's image set (SpriteSheet) from the current DataReader entry. */
  final void loadImages(boolean keep)
  {
    // Must follow load, since the sheet data comes right after the tables in the same entry; keep
    // is passed to SpriteSheet.load.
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
  final int partIndex(int i, int j)
  {
    return partStarts[i] + j;
  }

  /** X offset of the part at part-table index p (see partIndex). */
  final int partXAt(int p)
  {
    return (flags & 0x4000) == 0 ? partXsSmall[p] : partXsLarge[p];
  }
}
