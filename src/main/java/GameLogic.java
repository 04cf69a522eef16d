/*
 * Static services for text, saved records, links and MIDI playback. Pack text arrives as arrays of
 * glyph codes: loadPackChunk stores plain strings in stringsOfPack and strings holding placeholder
 * markers in placeholderTexts, expandString splices system strings into the latter, wrapLines
 * splits text into lines cached in wrapCache, and drawGlyphs and drawGlyph blit each glyph from
 * the font sprite sheet through a clip. initCaches then loadFontData must run before any drawing,
 * and initPacks before any pack is loaded. Playback is driven by musicLoop, which polls a one-slot
 * request mailbox, while callers synchronise with it through volatile flags such as
 * waitingForIdle, threadIdle and pauseLock. Saved data goes through one record store whose first
 * five records openStore allocates up front.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameLogic {

    // ============================================================
    // Main special values
    // ============================================================
    private static char[] charMap;
    /**
     * Encoded display name of each language, indexed by the language id read from resource "I";
     * ids that fail isLanguageAvailable stay null.
     */
    public static short[][] languageNames;
    public static int languageCount;
    public static boolean hasLoadedPacks;
    /**
     * Language id of the selected pack set; loadPackChunk opens "PACK<packId>_<chunk>" and marks
     * each chunk it reads with this value.
     */
    public static byte packId;
    /**
     * 0 normally; writeRecord sets 1 on a failed write, which checkSaveState turns into 2 and
     * keeps until a key press resets it to 0 or exits.
     */
    public static byte recordState = 0;
    public static int fontHeight;
    public static boolean threadStarted = false;

    /*-------------------------------------------------------------------*/
    /*  PRIVATE vars                                                     */
    /*-------------------------------------------------------------------*/

    // syst

    private static int[] fontPackOffsets = {0, 1, 2, 3};

    // musiques
    private static int[] musicPriorities = new int[]{10, 10, 10, 10, 10, 10, 10};
    /**
     * Gates music tracks (bit 15 set) in musicLoop, while sfxEnabled gates every other track.
     */
    private static boolean midiEnabled = true;
    private static boolean sfxEnabled = true;
    private static boolean paused = false;
    /**
     * Set while resumePlayback rebuilds the player; requestTrack, queueMusic, resetPlayback and
     * suspendPlayback spin on it before acting.
     */
    private static volatile boolean pauseLock = false;
    /**
     * True while requestTrack swaps players, so suspendPlayback waits rather than closing the
     * player mid-swap.
     */
    private static volatile boolean switching = false;
    /**
     * Track id the current player was created for, or -1; its low 9 bits select the resource and
     * the priority entry.
     */
    private static int musicId = -1;
    private static boolean trackIsMusic = false;
    /**
     * Plays still owed to the current track; musicLoop decrements it each time it finds the player
     * stopped and restarts while it stays nonzero.
     */
    private static int loopCount = 0;
    /**
     * Music request that arrived while paused, replayed by resumePlayback; sound-effect requests
     * made while paused are dropped.
     */
    private static int pendingMusic = -1;
    private static int pendingLoops;
    private static GameThread worker;
    /**
     * Handshake with the worker: musicLoop sets threadIdle while sleeping and keeps sleeping while
     * waitingForIdle is set, so pauseThread can wait for a quiet point before the player is
     * touched.
     */
    private static volatile boolean threadIdle = false;
    private static volatile boolean waitingForIdle = false;
    private static volatile boolean running = false;
    /**
     * One-slot mailbox read by musicLoop; -1 means empty, and queueMusic waits for it to empty
     * before posting.
     */
    private static volatile int requestedTrack = -1;
    private static int requestedLoops = 0;
    /**
     * Track ids that musicLoop should stop or restart on its next pass; -1 when nothing is asked.
     */
    private static int pendingStopId = -1;
    private static int pendingRestartId = -1;
    private static boolean urlOpened;
    private static boolean hasInfoUrl;
    private static String pendingUrl;
    private static String infoUrl;

// fonts

    private static byte spaceWidth;
    private static byte fontSpacing;
    private static int ascent;
    private static int letterSpacing;
    private static byte[] glyphWidths;
    private static byte[] glyphHeights;
    private static byte[] glyphSrcX;
    private static byte[] glyphSrcY;
    private static byte[] glyphYOffsets;
    private static short[] glyphLinkIds;
    private static byte[] linkXOffsets;
    private static byte[] linkYOffsets;
    private static short[] glyphNext;
    private static int glyphCount;
    private static int linkCount;
    private static int maxUpperHeight;
    private static int maxUpperRise;
    private static int maxLetterHeight;
    private static int maxLetterRise;
    private static int lineGap;
    private static SpriteSheet glyphSheet;
    /**
     * Which of the two font slots the active glyph fields mirror; loadFontData fills slot 0 and
     * sets it, and -1 means nothing is loaded yet.
     */
    private static int activeFontSlot = -1;
    /**
     * Per-slot references to the glyph arrays and metrics, kept so selectFont can swap them back
     * into the active fields.
     */
    private static byte[][][] glyphTables;
    private static short[][][] glyphSlots;
    private static byte[][][] glyphExtra;
    private static int[][] glyphMetrics;
    private static short[][] glyphIndex;
    private static SpriteSheet[] glyphSheets;

    // textes
    private static short[][] placeholderTexts;
    private static short[][] expandedTexts;
    private static short[] placeholderTextIds;
    private static int placeholderTextCount = 0;
    /**
     * Encoded strings that replace placeholder markers, indexed by system id (0 to 30), built
     * lazily by buildSystemString and cleared by loadPackSet.
     */
    private static short[][] systemStrings;
    private static short[][] stringsOfPack;
    /**
     * Three groups of six per-chunk values: [0..5] the pack id each chunk holds or -1, [6..11] its
     * first text id, [12..17] its string count.
     */
    private static short[] packLoadStatus = new short[18];
    private static short[][] wrapCache = new short[5][]; //  short[4] + short[lines*2+...] cached strings morcellisees
    /**
     * Next wrapCache slot to evict when all five are taken; evictCacheSlot advances it modulo 5
     * whenever it evicts that slot, giving round-robin replacement.
     */
    private static byte nextCacheSlot;
    /**
     * Maps a position among usable languages to the entry index in resource "I"; getLanguageId
     * then reads the id from languageIds.
     */
    private static int[] languageIndexMap;
    private static int[] languageIds;
    /**
     * Latched by a failed writeRecord; afterwards readRecord and writeRecord return at once
     * without opening the store.
     */
    private static boolean storeFailed = false;

    private GameLogic() {
    }

    /**
     * Loads the character map and allocates two font slots; must run before loadFontData, which
     * reads glyphSheets[0] to tell whether the font is already loaded.
     */
    public static void initCaches() {
        loadCharMap();
        glyphTables = new byte[2][5][];
        glyphSlots = new short[2][1][];
        glyphExtra = new byte[2][2][];
        glyphMetrics = new int[2][6];
        glyphIndex = new short[2][];
        glyphSheets = new SpriteSheet[2];
        activeFontSlot = -1;
    }

    /**
     * Reads the font from entry 1 of "fn" into arrays indexed by glyph id (a character's position
     * in charMap), loads the glyph sprite sheet from entry 2, and stores the result as slot 0.
     * Returns early once slot 0 has a sheet.
     */
    public static void loadFontData() {
        if (glyphSheets[0] != null) {
            return;
        }

        DataReader.init("fn", fontPackOffsets);

        byte[] hdr = DataReader.readEntry(1);
        // Header: height, ascent and space width bytes, then spacing, glyph count, an optional
        // link count and the line gap; with the marker those fields start at byte 6 instead of 3.
        int off = 3;
        byte fh = hdr[0];
        byte as = hdr[1];
        spaceWidth = hdr[2];
        boolean hasLinks = false;

        // A "FAC" header means the font also carries linked glyphs
        if (fh == 'F' && as == 'A' && spaceWidth == 'C') {
            fh = hdr[3];
            as = hdr[4];
            spaceWidth = hdr[5];
            off = 6;
            hasLinks = true;
        }

        fontSpacing = hdr[off++];
        ascent = as;
        fontHeight = fh;

        // Counts and the line gap are big-endian unsigned shorts.
        glyphCount = ByteReader.readBeUnsignedShortAt(hdr, off);
        off += 2;

        if (hasLinks) {
            // With the marker, spacing sits at byte 6 and the glyph count at bytes 7 and 8, so the
            // link count is the short at byte 9, where off already points.
            linkCount = ByteReader.readBeUnsignedShortAt(hdr, 9);
            off += 2;
        }

        lineGap = ByteReader.readBeUnsignedShortAt(hdr, off);
        off += 2;

        // Sized to the whole character map rather than glyphCount because records address entries
        // by glyph id; ids absent from the records keep zero width and height.
        glyphWidths = new byte[charMap.length];
        glyphHeights = new byte[charMap.length];
        glyphSrcX = new byte[charMap.length];
        glyphSrcY = new byte[charMap.length];
        glyphYOffsets = new byte[charMap.length];
        glyphNext = new short[charMap.length];

        letterSpacing = fontSpacing;

        if (linkCount > 0) {
            glyphLinkIds = new short[linkCount * 2];
            linkXOffsets = new byte[linkCount * 2];
            linkYOffsets = new byte[linkCount * 2];
        }

        glyphTables[0] = new byte[5][];
        glyphSlots[0] = new short[1][];
        glyphMetrics[0] = new int[6];
        glyphExtra[0] = new byte[2][];

        int nb_link = 0;
        // Each glyph record is 7 bytes: id (u16), width, height, source x, source y and y offset;
        // -1 in glyphNext marks a glyph drawn on its own.
        for (int i = 0; i < glyphCount; i++) {
            int gid = ByteReader.readBeUnsignedShortAt(hdr, off);
            off += 2;
            glyphWidths[gid] = hdr[off++];
            glyphHeights[gid] = hdr[off++];
            glyphSrcX[gid] = hdr[off++];
            glyphSrcY[gid] = hdr[off++];
            glyphYOffsets[gid] = hdr[off++];
            glyphNext[gid] = -1; // -1 = no link
        }
        glyphNext[(charMap.length - 1)] = -1;//special character

        // Each linked-glyph record is 13 bytes: id, width, height and y offset, then two link
        // entries of target id (u16), x offset and y offset. glyphNext points at the first of the
        // two entries, so the link arrays hold 2 * linkCount entries.
        for (int i = 0; i < linkCount; i++) {
            int lid = ByteReader.readBeUnsignedShortAt(hdr, off);
            off += 2;
            glyphWidths[lid] = hdr[off++];
            glyphHeights[lid] = hdr[off++];
            glyphYOffsets[lid] = hdr[off++];
            glyphNext[lid] = (short) nb_link;
            for (int k = 0; k < 2; k++) {
                int target = ByteReader.readBeUnsignedShortAt(hdr, off);
                off += 2;
                glyphLinkIds[nb_link] = (short) target;
                linkXOffsets[nb_link] = hdr[off++];
                linkYOffsets[nb_link] = hdr[off++];
                nb_link++;
            }
        }

        // Glyphs 0 and 1 take the space width and are drawn alone, whatever the records said.
        glyphWidths[0] = spaceWidth;
        glyphNext[0] = -1;
        glyphWidths[1] = spaceWidth;
        glyphNext[1] = -1;

        // Only frame 0 of the sheet is used; each glyph's source x and y locate it inside that
        // frame.
        glyphSheet = new SpriteSheet();
        DataReader.seekTo(2);
        glyphSheet.load(false);
        glyphSheet.setFrame(0);
        // Slot 0 keeps references to the arrays just built so selectFont can restore them later.
        glyphTables[0][0] = glyphHeights;
        glyphTables[0][1] = glyphWidths;
        glyphTables[0][2] = glyphYOffsets;
        glyphTables[0][3] = linkXOffsets;
        glyphTables[0][4] = linkYOffsets;
        glyphSlots[0][0] = glyphLinkIds;
        glyphExtra[0][0] = glyphSrcX;
        glyphExtra[0][1] = glyphSrcY;
        glyphIndex[0] = glyphNext;
        glyphMetrics[0][0] = spaceWidth;
        glyphMetrics[0][1] = fontSpacing;
        glyphMetrics[0][2] = fontHeight;
        glyphMetrics[0][3] = ascent;
        glyphMetrics[0][4] = linkCount;
        glyphMetrics[0][5] = lineGap;
        glyphSheets[0] = glyphSheet;
        activeFontSlot = 0;

        int ncar = charMap.length;

        maxUpperHeight = 0;
        maxUpperRise = 0;
        maxLetterHeight = 0;
        maxLetterRise = 0;

        // Maxima over ASCII letters only, with uppercase tracked apart; e.g. if 'g' has height 9
        // and 'A' height 8, maxLetterHeight becomes 9 and maxUpperHeight 8.
        for (int i = 0; i < ncar; i++) {
            char car = charMap[i];
            boolean isLetter = (car >= 'a' && car <= 'z') || isUpperCase(car);
            if (isLetter) {
                if (glyphHeights[i] > maxLetterHeight) {
                    maxLetterHeight = glyphHeights[i];
                }
                if (glyphYOffsets[i] > maxLetterRise) {
                    maxLetterRise = glyphYOffsets[i];
                }
                if (isUpperCase(charMap[i])) {
                    if (glyphHeights[i] > maxUpperHeight) {
                        maxUpperHeight = glyphHeights[i];
                    }
                    if (glyphYOffsets[i] > maxUpperRise) {
                        maxUpperRise = glyphYOffsets[i];
                    }
                }
            }
        }

        DataReader.close();
        System.gc();
    }

    /**
     * Points the active glyph fields back at slot 0 when another slot is active; the font argument
     * plays no part. letterSpacing takes slot 0's stored spacing.
     */
    public static void selectFont(int font) {
        int prevSpacing = glyphMetrics[0][1];
        if (activeFontSlot != 0) {
            glyphHeights = glyphTables[0][0];
            glyphWidths = glyphTables[0][1];
            glyphYOffsets = glyphTables[0][2];
            linkXOffsets = glyphTables[0][3];
            linkYOffsets = glyphTables[0][4];
            glyphLinkIds = glyphSlots[0][0];
            glyphSrcX = glyphExtra[0][0];
            glyphSrcY = glyphExtra[0][1];
            glyphNext = glyphIndex[0];
            spaceWidth = (byte) glyphMetrics[0][0];
            fontSpacing = (byte) glyphMetrics[0][1];
            fontHeight = glyphMetrics[0][2];
            ascent = glyphMetrics[0][3];
            linkCount = glyphMetrics[0][4];
            lineGap = glyphMetrics[0][5];
            glyphSheet = glyphSheets[0];
        }
        activeFontSlot = 0;
        letterSpacing = prevSpacing;
    }

    private static void loadCharMap() {
        if (charMap == null) {

            DataReader.init("fn", fontPackOffsets);

            byte[] data = DataReader.readEntry(0);
            int pos = 0;

            int count = ByteReader.readBeUnsignedShortAt(data, pos);
            pos += 2;

            charMap = new char[count + 1];
            charMap[count] = '\u00b6';

            for (int i = 0; i < count; i++) {
                charMap[i] = (char) ByteReader.readBeUnsignedShortAt(data, pos);
                pos += 2;
            }
            DataReader.close();
        }
    }

    // Draws a string with an alignment
    public static void drawText(Graphics g, String text, int x, int y, int anchor) {
        short[] buffer = encodeString(text);
        // A text with a character missing from the font encodes to null and draws nothing.
        if (buffer != null) {
            drawGlyphs(g, buffer, x, y, 0, buffer.length - 1, anchor);
        }
    }

    // Draws an already encoded buffer from glyph start to glyph end, with the alignment rule
    private static void drawGlyphs(Graphics g, short[] buffer, int x, int y, int fromGlyph, int toGlyph, int anchor) {
        // An out-of-range start or end glyph draws nothing rather than throwing.
        if (fromGlyph >= buffer.length) {
            return;
        }
        if (toGlyph >= buffer.length) {
            return;
        }

        // Applies the vertical alignment rule against the font metrics.
        if ((anchor & Graphics.BASELINE) != 0) {
            y -= ascent;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= fontHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= fontHeight >> 1;
        }

        // Applies the horizontal alignment rule against the text length.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= measureRange(buffer, fromGlyph, toGlyph) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= measureRange(buffer, fromGlyph, toGlyph);
        }

        // After the vertical rule y is the top of the text; adding ascent makes it the baseline
        // that drawGlyph measures glyph offsets from. E.g. TOP at y 20 with ascent 10 gives
        // baseline 30, and a glyph with y offset 8 starts at row 22.
        y += ascent;

        // Saves the clip before drawing the glyphs.
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();

        for (int i = fromGlyph; i <= toGlyph; i++) {
            int glyphId;
            // 65535 marks a placeholder and is skipped, 65534 is a line break
            if ((glyphId = buffer[i] & 0xffff) != 65535) {
                if (glyphId == 65534) {
                    // Within one range a line-break code only advances by the space width;
                    // splitting into lines is done by wrapLines and drawBlockInner.
                    x += spaceWidth;
                } else {
                    // Each drawn glyph advances x by its width plus letterSpacing.
                    drawGlyph(g, glyphId, x, y);

                    x += ((glyphId & 0xffff) == 65534 ? spaceWidth : glyphWidths[glyphId & 0xffff] + letterSpacing);
                }
            }
        }

        // Restores the original clip.
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    // Draws one glyph; a linked glyph is drawn as its parts, each clipped to its own box
    private static void drawGlyph(Graphics g, int glyphId, int x, int y) {
        short nextId;
        // Each link record has two entries. Entry link is a part drawn recursively at x plus partX
        // and y plus its y offset; entry link + 1 names the glyph the loop continues with, moving
        // y by its y offset and x by advance. A negative x offset on that second entry places the
        // part at the negated value and adds no advance.
        for (; glyphNext[glyphId] != -1; glyphId = nextId) {
            int link = glyphNext[glyphId];
            int partX;
            byte advance;
            if (linkXOffsets[link + 1] < 0) {
                partX = -linkXOffsets[link + 1];
                advance = 0;
            } else {
                partX = linkXOffsets[link];
                advance = linkXOffsets[link + 1];
            }
            drawGlyph(g, glyphLinkIds[link], x + partX, y + linkYOffsets[link]);
            link++;
            nextId = glyphLinkIds[link];
            y += linkYOffsets[link];
            x += advance;
        }

        // y is the baseline, and the glyph's top lies its y offset above it. The whole frame is
        // drawn shifted by the glyph's source position, so only the clip below makes the glyph
        // alone visible.
        int top = y - glyphYOffsets[glyphId];
        byte width = glyphWidths[glyphId];
        byte height = glyphHeights[glyphId];
        int srcX = glyphSrcX[glyphId] & 0xff;
        int srcY = glyphSrcY[glyphId] & 0xff;

        // Glyphs fully off screen or of zero width or height are skipped.
        if (x <= GameCanvas.screenWidth && top <= GameCanvas.screenHeight && x + width >= 0 && top + height >= 0 && width != 0 && height != 0) {
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipW = g.getClipWidth();
            int oldClipH = g.getClipHeight();
            int clipX = x;
            int clipY = top;
            boolean outside = false;
            // The clip is the overlap of the glyph box and the current clip. E.g. a glyph at x 10
            // of width 6 under a clip starting at x 12 with width 100 gets clipX 12 and clipW 10 +
            // 6 - 12 = 4; no overlap on either axis sets outside and nothing is drawn.
            if (x <= oldClipX && oldClipX < x + width) {
                clipX = oldClipX;
            } else if (oldClipX >= x + width) {
                outside = true;
            }
            if (top <= oldClipY && oldClipY < top + height) {
                clipY = oldClipY;
            } else if (oldClipY >= top + height) {
                outside = true;
            }
            if (oldClipX + oldClipW < x || oldClipY + oldClipH < top) {
                outside = true;
            }
            int clipW;
            if (x + width <= oldClipW + oldClipX) {
                clipW = x + width - clipX;
            } else {
                clipW = oldClipX + oldClipW - clipX;
            }
            int clipH;
            if (top + height <= oldClipH + oldClipY) {
                clipH = top + height - clipY;
            } else {
                clipH = oldClipY + oldClipH - clipY;
            }
            if (outside) {
                return;
            }
            g.setClip(clipX, clipY, clipW, clipH);
            g.drawImage(glyphSheet.frames[glyphSheet.currentFrame], x - srcX, top - srcY, Graphics.TOP | Graphics.LEFT);
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        }
    }

    static final int[] spritePackOffsets = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 14, 15, 17, 19, 20, 21, 22, 23, 24,
            26, 27, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39};
    static final int[] imagePackOffsets = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 14, 15, 16, 17,
            18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39};

    static final int[] tilePackOffsets = new int[]{0, 1, 2, 3};
    static final int[] boardPackOffsets = new int[]{0, 2, 4, 5, 6};

    /**
     * Returns the widest line between two glyph indices, inclusive: each glyph adds its width plus
     * letterSpacing, a line-break code closes a line, and one trailing spacing is removed at the
     * end. E.g. widths 5 and 3 with spacing 1 give 6 + 4 - 1 = 9. A null buffer or an empty range
     * gives -letterSpacing.
     */
    private static int measureRange(short[] buffer, int fromGlyph, int toGlyph) {
        int bestWidth = 0;
        int currentWidth = 0;

        if (buffer != null) {
            for (int i = fromGlyph; i <= toGlyph; i++) {
                // Skips placeholder markers; a line break ends the current line.
                int glyphId;
                if ((glyphId = buffer[i] & 0xffff) != 65535) {
                    if (glyphId == 65534) {
                        if (currentWidth > bestWidth) {
                            bestWidth = currentWidth;
                        }
                        currentWidth = 0;
                    } else {
                        // Updates the text width.
                        currentWidth += ((buffer[i] & 0xffff) == 65534 ? spaceWidth : glyphWidths[buffer[i] & 0xffff] + letterSpacing);
                    }
                }
            }
        }
        if (currentWidth > bestWidth) {
            bestWidth = currentWidth;
        }
        return bestWidth - letterSpacing;
    }

    // Checks if the current char is an uppercase char.
    private static boolean isUpperCase(char car) {
        if (car >= 'A' && car <= 'Z') {
            return true;
        }
        return false;
    }

    /**
     * Linear search of the placeholder index; returns the slot holding textId, or -1.
     */
    private static int findPlaceholderText(int textId) {
        for (int i = 0; i < placeholderTextCount; i++) {
            if (placeholderTextIds[i] == textId) {
                return i;
            }
        }
        return -1;
    }

    // Sets the text of system string 18 and drops the expanded strings that use it
    public static void setPlaceholder(String text) {
        // System string 18 has no case in buildSystemString. loadPackSet clears it with the
        // others, after which it expands to an empty string until this is called again.
        systemStrings[18] = encodeString(text);
        for (int i = 0; i < placeholderTextCount; i++) {
            if (placeholderTexts[i] != null) {
                for (int j = 0; j < placeholderTexts[i].length - 1; j++) {
                    // A marker is the 65535 code followed by the system id, so any template
                    // holding marker 18 loses its cached expansion and expandString rebuilds it
                    // with the new text.
                    if ((placeholderTexts[i][j] & 0xffff) == 65535 && placeholderTexts[i][j + 1] == 18) {
                        expandedTexts[i] = null;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reads a signed 16-bit count, then that many big-endian 16-bit codes. On a read error the
     * array comes back part-filled, or null when the count itself failed.
     */
    private static short[] readShortArray(DataInputStream dis) {
        short[] result = null;
        try {
            short count = dis.readShort();
            result = new short[count];
            for (int i = 0; i < count; i++) {
                result[i] = (short) ((dis.readByte() & 0xFF) << 8);
                result[i] += dis.readByte() & 0xFF;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns null instead of throwing when the read fails.
     */
    private static String readUtf(DataInputStream dis) {
        String str = null;
        try {
            str = dis.readUTF();
        } catch (Exception e) {
        }
        return str;
    }

    /**
     * Returns the cached wrap for textId, rebuilding it when the slot is new or was built for
     * another width, letter spacing or font slot.
     */
    private static short[] getWrappedLines(int textId, int maxWidth) {
        int slot = findCacheSlot(textId, true);
        if (wrapCache[slot] == null || wrapCache[slot][1] != maxWidth || wrapCache[slot][2] != letterSpacing || wrapCache[slot][3] != activeFontSlot) {
            wrapCache[slot] = wrapLines(expandString(textId), maxWidth);
            // wrapLines leaves -1 as the id; writing textId claims the slot so findCacheSlot can
            // match it later.
            wrapCache[slot][0] = (short) textId;
        }
        return wrapCache[slot];
    }

    // Result: textId, maxWidth, letter spacing, font index, then (last glyph, width) for each line
    private static short[] wrapLines(short[] buffer, int maxWidth) {
        // Sized for the worst case of one line per glyph plus the four header values; the result
        // is trimmed to the used length.
        int[] lines = new int[buffer.length * 2 + 4];
        lines[0] = -1;
        lines[1] = maxWidth;
        lines[2] = letterSpacing;
        lines[3] = activeFontSlot;
        int slot = 4;
        int startGlyph = 0;
        int currentWidth = 0;
        int wrapGlyph = 0;
        int wrapWidth = 0;
        // A line-break code closes the line at that glyph with the width reached so far.
        for (short w = 0; w < buffer.length; w++) {
            if ((buffer[w] & 0xffff) == 65534) {
                lines[slot++] = w;
                lines[slot++] = currentWidth;
                startGlyph = w + 1;
                currentWidth = 0;
                wrapGlyph = w;
                wrapWidth = 0;
                continue;
            }
            // Glyph 0 and the last map entry are break candidates; the line width before the
            // candidate is remembered for the break.
            if (buffer[w] == 0 || buffer[w] == charMap.length - 1) {
                wrapGlyph = w;
                wrapWidth = currentWidth;
            }
            int next = (buffer[w] & 0xffff) == 65534 ? spaceWidth : glyphWidths[buffer[w] & 0xffff] + letterSpacing;
            currentWidth += next;
            // Each glyph's width already includes its trailing spacing, so the line overflows only
            // when the total passes maxWidth + letterSpacing. E.g. maxWidth 20, spacing 1 and
            // glyphs of width 5: three glyphs total 18, and a fourth makes 24 > 21, forcing a
            // break.
            if (currentWidth > maxWidth + letterSpacing) {
                // With no candidate in this line (none yet, or only the one that ended the
                // previous line) the break falls on the glyph before the overflowing one,
                // splitting the word.
                if (wrapGlyph == 0 || slot > 4 && wrapGlyph == lines[slot - 2]) {
                    wrapGlyph = w - 1;
                    wrapWidth = measureRange(buffer, startGlyph, w - 1);
                }
                lines[slot++] = wrapGlyph;
                lines[slot++] = wrapWidth;
                // The next line starts after the break glyph, and its width is re-measured from
                // there through w, which includes the overflowing glyph.
                startGlyph = wrapGlyph + 1;
                currentWidth = measureRange(buffer, startGlyph, w);
            }
        }
        // Text after the last break becomes the final line; an empty buffer yields only the four
        // header values.
        if (buffer.length > 0 && startGlyph != buffer.length) {
            lines[slot++] = buffer.length - 1;
            lines[slot++] = currentWidth;
        }
        short[] wrapped = new short[slot];
        for (int i = 0; i < slot; i++) {
            wrapped[i] = (short) lines[i];
        }
        return wrapped;
    }

    /**
     * Returns the slot already holding textId; otherwise, when create is set, the first empty slot
     * or, if all five are full, the slot at nextCacheSlot after evicting it. Without create a text
     * that is not cached gives -1.
     */
    private static int findCacheSlot(int textId, boolean create) {
        int freeSlot = -1;
        for (int i = 0; i < 5; i++) {
            if (wrapCache[i] == null) {
                if (create && freeSlot < 0) {
                    freeSlot = i;
                }
                continue;
            }
            if (wrapCache[i][0] == textId) {
                return i;
            }
        }
        if (freeSlot >= 0) {
            return freeSlot;
        }
        if (create) {
            byte slot = nextCacheSlot;
            evictCacheSlot(nextCacheSlot);
            return slot;
        }
        return -1;
    }

    /**
     * Ignores -1, out-of-range and empty slots, which lets callers pass findCacheSlot's result
     * straight in.
     */
    private static void evictCacheSlot(int slot) {
        if (slot < 0 || slot >= 5 || wrapCache[slot] == null) {
            return;
        }
        if (nextCacheSlot == slot) {
            nextCacheSlot = (byte) ((nextCacheSlot + 1) % 5);
        }
        wrapCache[slot] = null;
    }

    /**
     * Drives the save-error state: a fresh failure (1) becomes 2, and in state 2 one key mask
     * exits the game while the other dismisses the error back to 0.
     */
    public static void checkSaveState() {
        if (recordState == 1) {
            recordState = 2;
        }

        if (recordState == 2) {
            if (GameCanvas.isJustPressed(532480L, 532480L)) {
                GameCanvas.exitGame();
            } else if (GameCanvas.isJustPressed(20512L, 20512L)) {
                recordState = 0;
            }
        }
    }

    /**
     * Allocates room for 330 pack strings, 63 placeholder templates and 31 system strings, and
     * marks all six chunks unloaded.
     */
    public static void initPacks() {
        loadCharMap();
        stringsOfPack = new short[330][];
        for (int i = 0; i < 6; i++) {
            packLoadStatus[i] = -1;
        }
        expandedTexts = new short[63][];
        placeholderTexts = new short[63][];
        placeholderTextIds = new short[63];
        placeholderTextCount = 0;
        for (int i = 0; i < 63; i++) {
            placeholderTextIds[i] = -1;
        }
        systemStrings = new short[31][];
    }

    public static void loadLanguages() {
        try {
            // A null property, or the value "ALL", lets every language whose first pack file opens
            // through.
            String allowedLanguages = GameCanvas.midlet.getAppProperty("MIDlet-Languages");

            DataInputStream dis = GameCanvas.openResource("I");

            // The file is read twice. The first pass counts usable languages to size
            // languageIndexMap, and the second fills it. Each entry is an id byte and two UTF
            // strings. The first string is matched against MIDlet-Languages; the second is encoded
            // into languageNames at that id.
            byte nbLanguages = dis.readByte();
            byte maxLanguageId = dis.readByte();
            // Indexed by language id, so maxLanguageId + 1 entries; ids with no usable entry stay
            // null.
            languageNames = new short[maxLanguageId + 1][];
            languageIds = new int[nbLanguages];

            int validLanguages = 0;
            for (int i = 0; i < nbLanguages; i++) {
                languageIds[i] = dis.readByte();

                String languageName = readUtf(dis);

                if (isLanguageAvailable(languageIds[i], allowedLanguages, languageName)) {
                    languageNames[languageIds[i]] = encodeString(readUtf(dis));
                    validLanguages++;
                } else {
                    readUtf(dis);
                }
            }
            dis.close();

            languageCount = validLanguages;
            languageIndexMap = new int[validLanguages];

            dis = GameCanvas.openResource("I");

            nbLanguages = dis.readByte();
            dis.readByte();

            int slot = 0;
            for (int i = 0; i < nbLanguages; i++) {
                languageIds[i] = dis.readByte();

                String lang = readUtf(dis);
                readUtf(dis);

                if (isLanguageAvailable(languageIds[i], allowedLanguages, lang)) {
                    languageIndexMap[slot++] = i;
                }
            }
            dis.close();
            // The flag is true only when more than one language is usable.
            GameCanvas.gameOver = languageCount > 1;
        } catch (Exception e) {
        }
    }

    /**
     * Selects a language pack set and reloads chunks for it: when every chunk has been loaded all
     * six are read, otherwise only the chunks already loaded are refreshed. Cached wraps,
     * expansions and system strings are then dropped so none of them keep text from the previous
     * set.
     */
    public static void loadPackSet(int set) {
        // loadPackChunk rebuilds the placeholder index, so it is emptied first. A chunk that
        // already holds this pack is not read again, so the same pack keeps its index.
        if (packId != (byte) set) {
            placeholderTextCount = 0;
            for (int i = 0; i < 63; i++) {
                placeholderTextIds[i] = -1;
            }
        }
        packId = (byte) set;

        boolean allLoaded = true;
        for (int i = 0; i < 6; i++) {
            if (packLoadStatus[i] == -1) {
                allLoaded = false;
            }
        }

        if (allLoaded) {
            try {
                for (int i = 0; i < 6; i++) {
                    loadPackChunk(i);
                }
            } catch (Exception e) {
            }
        } else {
            for (int i = 0; i < 6; i++) {
                if (packLoadStatus[i] != -1) {
                    loadPackChunk(i);
                }
            }
        }

        for (int i = 0; i < 5; i++) {
            wrapCache[i] = null;
        }

        if (expandedTexts != null) {
            for (int i = 0; i < 63; i++) {
                expandedTexts[i] = null;
            }
        }

        if (systemStrings != null) {
            for (int i = 0; i < 31; i++) {
                systemStrings[i] = null;
            }
        }
    }

    /**
     * A language counts as available when its resource "PACK<id>_0" opens and, if MIDlet-Languages
     * is set and not "ALL", its name occurs in that property as a substring.
     */
    private static boolean isLanguageAvailable(int lang, String allowedLanguages, String languageName) {
        boolean available = false;
        try {
            DataInputStream dis = GameCanvas.openResource("PACK" + lang + "_" + 0);
            if (dis != null) {
                available = true;
                dis.close();
            }
        } catch (Exception e) {
            available = false;
        }
        if (allowedLanguages != null && allowedLanguages.compareTo("ALL") != 0 && allowedLanguages.indexOf(languageName) == -1) {
            // the language is not in the list of subsets to include
            available = false;
        }

        return available;
    }

    /**
     * Reads chunk file "PACK<packId>_<chunk>": a start text id, a count, then count short arrays
     * stored at consecutive text ids. Returns at once if the chunk already holds this pack. If the
     * header cannot be read, start and count stay 0 and no strings are read. The chunk is marked
     * loaded only after the whole file was read.
     */
    public static void loadPackChunk(int chunk) {
        if (packLoadStatus[chunk] == packId) {
            return;
        }
        try {
            DataInputStream dis = GameCanvas.openResource("PACK" + packId + "_" + chunk);

            short pos = 0;
            short length = 0;
            try {
                pos = dis.readShort();
                length = dis.readShort();
            } catch (Exception e) {
            }

            packLoadStatus[chunk + 6] = pos;
            packLoadStatus[chunk + 12] = length;

            for (int i = 0; i < length; i++) {
                int textId = pos + i;
                stringsOfPack[textId] = readShortArray(dis);

                boolean hasPlaceholder = false;
                // Scans from the end for a 65535 marker; one is enough to treat the string as a
                // template.
                for (int j = stringsOfPack[textId].length - 1; j >= 0; j--) {
                    if ((stringsOfPack[textId][j] & 0xffff) == 65535) {
                        hasPlaceholder = true;
                        break;
                    }
                }

                // Strings with placeholders are kept apart and expanded on use
                if (hasPlaceholder) {
                    int idx = -1;
                    for (int j = 0; j < placeholderTextCount; j++) {
                        if (placeholderTextIds[j] == textId) {
                            idx = j;
                        }
                    }

                    // A string id seen before reuses its index entry, so reloading the same ids
                    // does not grow placeholderTextCount.
                    if (idx == -1) {
                        placeholderTexts[placeholderTextCount++] = stringsOfPack[textId];
                        placeholderTextIds[idx = placeholderTextCount - 1] = (short) textId;
                    } else {
                        placeholderTexts[idx] = stringsOfPack[textId];
                        placeholderTextIds[idx] = (short) textId;
                    }

                    // The template now lives only in placeholderTexts, which is how expandString
                    // tells the two kinds apart.
                    stringsOfPack[textId] = null;
                }
            }
            dis.close();
            System.gc();

            packLoadStatus[chunk] = packId;
            if (!hasLoadedPacks) {
                hasLoadedPacks = true;
            }
        } catch (Exception e) {
        }
    }

    /**
     * For each loaded chunk, drops its strings, their expansions and their wrap-cache entries
     * across the recorded id range, then marks the chunk unloaded. Templates in placeholderTexts
     * and their index stay.
     */
    public static void unloadPacks() {
        for (int i = 0; i < 6; i++) {
            int chunk = i;
            if (packLoadStatus[chunk] == -1) {
                continue;
            }

            int idx;
            int textId = packLoadStatus[chunk + 6];
            int length = packLoadStatus[chunk + 12];

            for (int j = 0; j < length; j++) {
                stringsOfPack[textId] = null;
                idx = findPlaceholderText(textId);
                if (idx >= 0) {
                    expandedTexts[idx] = null;
                }
                evictCacheSlot(findCacheSlot(textId, false));
                textId++;
            }

            packLoadStatus[chunk] = -1;
        }
    }

    /**
     * Draws the whole encoded buffer; drawAligned handles the horizontal anchor.
     */
    public static void drawEncoded(Graphics g, short[] buffer, int x, int y, int anchor) {
        drawAligned(g, buffer, buffer.length - 1, x, y, anchor);
    }

    public static void drawPackedString(Graphics g, int textId, int x, int y, int anchor) {
        short[] buffer = expandString(textId);
        drawAligned(g, buffer, buffer.length - 1, x, y, anchor);
    }

    /**
     * Applies horizontal alignment here from the measured width and strips the HCENTER or RIGHT
     * bit, so drawGlyphs applies only the vertical part. E.g. HCENTER at x 100 for a width of 40
     * starts drawing at x 80.
     */
    private static void drawAligned(Graphics g, short[] buffer, int lastGlyph, int x, int y, int anchor) {
        int alignedX = x;
        int drawAnchor = anchor;
        if ((anchor & Graphics.HCENTER) != 0) {
            alignedX = x - (measureRange(buffer, 0, lastGlyph) >> 1);
            drawAnchor = anchor & (~Graphics.HCENTER);
        } else if ((anchor & Graphics.RIGHT) != 0) {
            alignedX = x - measureRange(buffer, 0, lastGlyph);
            drawAnchor = anchor & (~Graphics.RIGHT);
        }
        drawGlyphs(g, buffer, alignedX, y, 0, lastGlyph, drawAnchor | Graphics.TOP);
    }

    /**
     * Draws pack text textId wrapped to width inside the box, starting at line pageIndex; returns
     * false when lines remain beyond the box, so a caller can draw a later page.
     */
    public static boolean drawBlock(Graphics g, int textId, int x, int y, int width, int height, int pageIndex, int anchor) {
        return drawBlockInner(g, expandString(textId), getWrappedLines(textId, width), x, y, width, height, pageIndex, anchor);
    }

    /**
     * Wraps a caller's buffer without caching and draws it from the first line.
     */
    public static boolean drawBlockLines(Graphics g, short[] buffer, int x, int y, int width, int height, int anchor) {
        return drawBlockInner(g, buffer, wrapLines(buffer, width), x, y, width, height, 0, anchor);
    }

    // Returns false when the box is full before the last line was drawn
    private static boolean drawBlockInner(Graphics g, short[] buffer, short[] lines, int x, int y, int width, int height, int startLine, int anchor) {
        // The first four entries of lines are the header; each later pair describes one line.
        int totalLines = (lines.length - 4) / 2;
        if (startLine >= totalLines) {
            return true;
        }

        int alignedX = x;
        int rowHeight = fontHeight;
        int startGlyph = 0;

        int offsetY;
        // Vertical centring: a block that fits is centred, and one that does not fit is shifted by
        // half the leftover of a partial row. E.g. height 50, row 12 and 3 lines give (50 - 36) /
        // 2 = 7.
        if ((anchor & Graphics.VCENTER) != 0) {
            if ((offsetY = (height - totalLines * rowHeight) / 2) > 0) {
                y += offsetY;
            } else {
                y += (height % rowHeight) / 2;
            }
        }

        if ((anchor & Graphics.BOTTOM) != 0) {
            if ((offsetY = height - totalLines * rowHeight) > 0) {
                y += offsetY;
            } else {
                startLine = totalLines - (height / rowHeight);
                if (startLine < 0) {
                    startLine = 0;
                }
            }
        }

        boolean centered = false;
        boolean rightAligned = false;
        if ((anchor & Graphics.HCENTER) != 0) {
            alignedX = x + (width >> 1);
            centered = true;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            alignedX = x + width;
            rightAligned = true;
        }

        // limitY is the last row at which a full line still fits.
        int limitY = y + height - rowHeight;
        int lineY = y;

        if (startLine != 0) {
            // Lines are stored by their last glyph, so a line begins one glyph after the previous
            // line's last glyph.
            startGlyph = lines[2 * (startLine - 1) + 4] + 1;
        }

        for (int line = startLine; line < totalLines; line++) {
            int offsetX = 0;
            int lineIndex = (line << 1) + 4;

            // Centred or right-aligned text shifts each line by half or all of its stored width
            // from the box's centre or right edge.
            if (centered) {
                offsetX = lines[lineIndex + 1] / 2;
            }

            if (rightAligned) {
                offsetX = lines[lineIndex + 1];
            }

            drawGlyphs(g, buffer, alignedX - offsetX, lineY, startGlyph, lines[lineIndex], Graphics.TOP | Graphics.LEFT);

            lineY += rowHeight;

            // Stops before a line that would cross limitY; true is returned only when the last
            // line was drawn.
            if (lineY > limitY && line < totalLines - 1) {
                return false;
            }

            startGlyph = lines[lineIndex] + 1;
        }
        return true;
    }

    // Returns a pack string, with its placeholders replaced by the system strings
    private static short[] expandString(int textId) {
        // textId must belong to a loaded chunk. Plain strings stay in stringsOfPack; strings with
        // placeholders live only in placeholderTexts.
        if (stringsOfPack[textId] != null) {
            return stringsOfPack[textId];
        }

        // Otherwise the id must be in the placeholder index; its expansion is built once and
        // cached in expandedTexts.
        int idx = findPlaceholderText(textId);

        if (expandedTexts[idx] == null) {
            short[] packData = placeholderTexts[idx];
            int length = packData.length;
            // The first pass sizes the result: each marker pair of two codes is replaced by its
            // system string. E.g. a 10-code template with one marker and a 4-code system string
            // yields 10 - 2 + 4 = 12.
            for (int i = 0; i < packData.length; i++) {
                if ((packData[i] & 0xffff) == 65535) {
                    length -= 2;
                    short systemId = packData[++i];

                    // System strings are built on first use and kept until loadPackSet clears
                    // them.
                    if (systemStrings[systemId] == null) {
                        systemStrings[systemId] = buildSystemString(systemId);
                    }
                    length += systemStrings[systemId].length;
                }
            }

            int j = 0;
            short[] newPackData = new short[length];

            for (int i = 0; i < packData.length; i++) {
                if ((packData[i] & 0xffff) == 65535) {
                    int systemId = packData[++i];
                    for (int k = 0; k < systemStrings[systemId].length; k++) {
                        newPackData[j++] = systemStrings[systemId][k];
                    }
                } else {
                    newPackData[j++] = packData[i];
                }
            }
            expandedTexts[idx] = newPackData;
            // Any wrap cached from an older expansion is dropped, since its line ends no longer
            // match the new text.
            evictCacheSlot(findCacheSlot(placeholderTextIds[idx], false));
        }

        return expandedTexts[idx];
    }

    /**
     * Maps each character to its index in charMap by linear search, and '\n' to -2, the 65534
     * line-break code. A character absent from the map makes the whole result null; an empty
     * string gives an empty array.
     */
    public static short[] encodeString(String str) {
        int length = str.length();
        char[] chars = str.toCharArray();
        short[] codes = new short[length];
        for (int i = 0; i < length; i++) {
            char car = chars[i];

            if (car != '\n') {
                // Checks if the current char is one of the default data font.
                int index;
                for (index = 0; index < charMap.length; index++) {
                    if (car == charMap[index]) {
                        codes[i] = (short) index;
                        break;
                    }
                }

                if (index == charMap.length) {
                    return null;
                }
            } else {
                codes[i] = -2;
            }
        }
        return codes;
    }

    /**
     * Number of wrapped lines at this width, taken from the cached wrap; the four header entries
     * are not lines.
     */
    public static int countLines(int textId, int width) {
        return (getWrappedLines(textId, width).length - 4) / 2;
    }

    /**
     * Width of the widest line; a null buffer gives -letterSpacing through measureRange.
     */
    public static int measureWidth(short[] buffer) {
        return measureRange(buffer, 0, buffer == null ? 0 : buffer.length - 1);
    }

    /**
     * Turns an expanded pack string back into text, with line-break codes becoming '\n'.
     */
    public static String decodeString(int textId) {
        short[] buffer;
        if ((buffer = expandString(textId)) == null) {
            return "";
        }

        int length = buffer.length;
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < length; i++) {
            int glyphId;
            if ((glyphId = buffer[i] & 0xffff) == 65534) {
                sb.append('\n');
            } else {
                sb.append(charMap[glyphId]);
            }
        }

        return sb.toString();
    }

    /**
     * Measures plain text in the active font; text containing a character outside the map is
     * measured as a null buffer.
     */
    public static int measureString(String text) {
        return measureWidth(encodeString(text));
    }

    // Extra space between text lines of the current font.
    public static int lineSpacing() {
        return lineGap;
    }

    public static int measurePacked(int textId) {
        return measureWidth(expandString(textId));
    }

    /**
     * Converts a position among usable languages into its language id via languageIndexMap and
     * languageIds.
     */
    public static int getLanguageId(int currentLang) {
        return languageIds[languageIndexMap[currentLang]];
    }

    // reads a record at idx, the first one is saved at index 1
    // if the record at this index is empty, return null
    public static ByteArrayInputStream readRecord(int idx) {
        idx++; // offset => 0 is never saved
        RecordStore rs = null;
        ByteArrayInputStream bais = null;

        if (storeFailed) {
            return null;
        }

        // Opening may create the store and allocate its records first. Any failure leaves the
        // result null; unlike writeRecord, a failure here does not set storeFailed.
        rs = openStore("pacmanparty");
        try {
            byte[] record = rs.getRecord(idx);
            if (record != null) {
                bais = new ByteArrayInputStream(record);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }

        return bais;
    }

    /**
     * Overwrites record idx + 1 with the stream's bytes. On any failure it returns false, latches
     * storeFailed and sets recordState to 1 so checkSaveState can react; success resets
     * recordState to 0.
     */
    public static boolean writeRecord(int idx, ByteArrayOutputStream baos) {
        if (storeFailed) {
            return false;
        }

        boolean result = false;
        RecordStore rs = null;
        idx++; // offset => 0 is never saved

        try {
            byte[] data = baos.toByteArray();
            rs = openStore("pacmanparty");
            rs.setRecord(idx, data, 0, data.length);
            rs.closeRecordStore();
            result = true;
        } catch (Exception e) {
        }
        storeFailed |= !result; // if there has been an exception => don't try to access the store again

        recordState = (result ? (byte) 0 : (byte) 1);
        return result;
    }

    /**
     * Opens the named store, creating it when the listing lacks it or when opening failed. A store
     * with no records yet (next id 1) gets five empty records, so setRecord can address ids 1 to 5
     * from the start.
     */
    private static RecordStore openStore(String name) {
        RecordStore rs = null;
        String[] names = null;
        try {
            names = RecordStore.listRecordStores();
        } catch (Exception e) {
        }

        if (names != null) {
            try {
                int i;
                for (i = 0; i < names.length; i++) {
                    if (names[i].compareTo(name) == 0) {
                        // accessible
                        rs = RecordStore.openRecordStore(name, false);
                        break;
                    }
                }
                if (i == names.length) {
                    // does not exist, create it
                    rs = RecordStore.openRecordStore(name, true);
                }
            } catch (Exception e) {
            }
        }

        if (rs == null) {
            // create it
            try {
                rs = RecordStore.openRecordStore(name, true);
            } catch (Exception e) {
            }
        }

        try {
            if (rs.getNextRecordID() == 1) {
                // no record in it => allocate the records
                try {
                    for (int i = 0; i < 5; i++) {
                        rs.addRecord(new byte[0], 0, 0);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        return rs;
    }

    public static boolean hasInfoUrlValue() {
        return hasInfoUrl;
    }

    public static boolean isUrlOpened() {
        return urlOpened;
    }

    /**
     * Consumes pendingUrl before asking the platform to open it, so a failure is not retried;
     * urlOpened becomes true only after the request returned and the half-second sleep ended.
     */
    public static void openUrl() {
        if (pendingUrl != null) {
            String url = pendingUrl;
            pendingUrl = null;

            try {
                GameCanvas.midlet.platformRequest(url);

                Thread.sleep(500);
                urlOpened = true;
            } catch (Exception e) {
            }
        }
    }

    // Reads the info URL from the application properties
    public static void loadInfoUrl() {
        // A missing property makes trim throw, which is caught and leaves hasInfoUrl false.
        try {
            infoUrl = ((MIDlet) GameCanvas.midlet).getAppProperty("MIDlet-Info-URL").trim();
            if (infoUrl.length() > 0) {
                hasInfoUrl = true;
            }
        } catch (Exception e) {
            hasInfoUrl = false;
        }
    }

    /**
     * Arms openUrl with the info URL when one was found.
     */
    public static void prepareUrl() {
        if (hasInfoUrl) {
            pendingUrl = infoUrl;
        }
    }

    /**
     * Sets autoPauseDelay to 3000, then overrides it with the short that follows three bytes in
     * resource "c.p" when that short is nonzero. A missing or short file keeps the default.
     */
    public static void loadTimeout() {
        GameCanvas.autoPauseDelay = 3000;
        try {
            DataInputStream dis = GameCanvas.openResource("c.p");
            dis.readByte();
            dis.readByte();
            dis.readByte();
            short sh = dis.readShort(); // idleTimeout
            if (sh != 0) {
                GameCanvas.autoPauseDelay = sh;
            }
            dis.close();
        } catch (Throwable e) {
        }
    }

    /**
     * Clears the whole screen, then draws pack text 107 in slot 0's font, wrapped and centred in a
     * box inset by 5 pixels on each side.
     */
    public static void drawPauseScreen(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(16777215);
        selectFont(0);

        drawBlock(g, 107, 5, 0, GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 20, 0, Graphics.HCENTER | Graphics.VCENTER);
    }

    private static Player player;
    private static InputStream midiStream;

    /**
     * Forgets the current track and its loops and closes the player.
     */
    private static void stopAndReset() {
        musicId = -1;
        loopCount = 0;

        closePlayer();
        trackIsMusic = false;
    }

    /**
     * Closes and releases the player; errors from close are ignored.
     */
    private static void closePlayer() {
        try {
            if (player != null) {
                player.close();
                player = null;
            }
        } catch (Throwable t) {
        }
        System.gc();
    }

    /**
     * Restarts the existing player or, if it was closed, posts the current track back to the
     * mailbox so musicLoop creates it again.
     */
    private static void startPlayer() {
        try {
            if (player == null) {
                queueMusic(musicId, loopCount);
            } else {
                player.start();
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Creates a prefetched MIDI player from resource "a" plus the low 9 bits of musicId; failures
     * are swallowed.
     */
    private static void createPlayer() {
        try {
            midiStream = GameCanvas.openResource("a" + (musicId & 0x1ff));
            System.gc();
            player = Manager.createPlayer(midiStream, "audio/midi");
            player.prefetch();
        } catch (Throwable t) {
        }
    }

    /**
     * Stops playback and cancels the remaining loops and any music held for after a pause.
     */
    private static void stopPlayer() {
        try {
            player.stop();
        } catch (Throwable t) {
        }
        loopCount = 0;
        pendingMusic = -1;
    }

    // Holds the music thread and waits until it is idle
    private static void pauseThread() {
        // The caller must later clear waitingForIdle, as resetPlayback, stopIfPlaying and
        // resumePlayback do, or musicLoop never wakes.
        waitingForIdle = true;
        while (threadIdle == false) {
            try {
                Thread.sleep(1L);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Starts a GameThread on a new thread; threadStarted records that this was done.
     */
    public static void startThread() {
        threadStarted = true;
        worker = new GameThread();
        new Thread(worker).start();
    }

    /**
     * Creates a player for trackId, replacing the current one. Returns -1 with no change while
     * paused, and 0 otherwise, including when trackId is already current. switching is held
     * throughout so suspendPlayback cannot close the player mid-swap.
     */
    public static int requestTrack(int trackId) {
        switching = true;
        waitWhilePausing();

        if (paused) {
            switching = false;
            return -1;
        }

        if (musicId == trackId) {
            switching = false;
            return 0;
        }

        if (musicId >= 0) {
            stopAndReset();
        }

        musicId = trackId;
        createPlayer();
        switching = false;
        return 0;
    }

    /**
     * Posts a request to the worker's one-slot mailbox, waiting until the previous request is
     * taken. While paused, only music requests (bit 15) are kept for resumePlayback, and others
     * are dropped.
     */
    public static void queueMusic(int trackId, int loops) {
        waitWhilePausing();

        if (paused) {
            if ((trackId & 32768) != 0) {
                pendingMusic = trackId;
                pendingLoops = loops;
            }
            return;
        }

        while (requestedTrack >= 0) {
            try {
                Thread.sleep(1L);
            } catch (Exception e) {
            }
        }

        requestedTrack = trackId;
        requestedLoops = loops;
    }

    private static void waitWhilePausing() {
        while (pauseLock) {
            try {
                Thread.sleep(1L);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Undoes suspendPlayback: recreates the player for a remembered track, spends one loop to
     * start it, releases the worker, then replays any music requested while paused. pauseLock
     * keeps other callers spinning until the worker is released.
     */
    public static void resumePlayback() {
        if (!paused) {
            return;
        }

        pauseLock = true;
        paused = false;

        if (musicId >= 0) {
            createPlayer();
        }

        if (loopCount != 0) {
            loopCount--;
            startPlayer();
        }
        waitingForIdle = false;
        pauseLock = false;
        if (pendingMusic >= 0) {
            queueMusic(pendingMusic, pendingLoops);
            pendingMusic = -1;
        }
    }

    public static void clearPlayback() {
        resetPlayback();
    }

    /**
     * Empties every queued and pending request; unless paused, it also stops the worker at an idle
     * point, closes the player and releases the worker.
     */
    public static void resetPlayback() {
        requestedTrack = -1;
        requestedLoops = 0;
        pendingStopId = -1;
        pendingRestartId = -1;
        pendingMusic = -1;

        waitWhilePausing();

        if (paused) {
            return;
        }

        pauseThread();

        if (player != null) {
            stopAndReset();
        }

        trackIsMusic = false;
        waitingForIdle = false;
        System.gc();
    }

    /**
     * Pauses audio: waits out any player swap, marks paused, holds the worker and closes the
     * player. A music track keeps its remaining loops minus the one in progress for
     * resumePlayback, a sound effect keeps none, and with no loops left the track is forgotten.
     */
    public static void suspendPlayback() {
        while (switching) {
            try {
                Thread.sleep(1L);
            } catch (Exception e) {
            }
        }

        waitWhilePausing();
        if (!paused) {
            paused = true;
            pauseThread();
            requestedTrack = -1;
            if (trackIsMusic) {
                if (loopCount > 0) {
                    loopCount--;
                }
            } else {
                loopCount = 0;
            }

            if (loopCount == 0) {
                musicId = -1;
            }
            closePlayer();
        }
    }

    /**
     * Halts the current track at a quiet point of the worker without forgetting its id, then
     * releases the worker.
     */
    public static void stopIfPlaying() {
        if (!paused) {
            pauseThread();
            if (musicId >= 0) {
                if (player != null && player.getState() == Player.STARTED) {
                    stopPlayer();
                } else {
                    loopCount = 0;
                }
            }

            trackIsMusic = false;
            waitingForIdle = false;
        }
    }

    /**
     * Worker body: each pass serves a stop request, a restart request and a posted track, then
     * keeps the loop count going, and sleeps 15 ms at least, longer while a caller holds
     * waitingForIdle. running is set on entry, and passes repeat while it stays true.
     */
    public static void musicLoop() {
        running = true;
        int trackId;
        int loops;
        do {
            if (pendingStopId >= 0) {
                int stopId = pendingStopId;
                if (musicId == stopId) {
                    if (player != null && player.getState() == Player.STARTED) {
                        stopPlayer();
                    } else {
                        loopCount = 0;
                    }
                }
                // A stop for the track still waiting in the mailbox also cancels that request.
                if (pendingStopId == requestedTrack) {
                    requestedTrack = -1;
                }
                pendingStopId = -1;
            }
            if (pendingRestartId >= 0) {
                int restartId = pendingRestartId;
                if (musicId == restartId) {
                    if (player != null && player.getState() == Player.STARTED) {
                        // A restart while playing lets the current play finish without repeating;
                        // a stopped track simply loses its loops.
                        loopCount = 1;
                    } else {
                        loopCount = 0;
                    }
                }
                if (pendingRestartId == requestedTrack) {
                    requestedTrack = -1;
                }
                pendingRestartId = -1;
            }
            if (requestedTrack >= 0) {
                trackId = requestedTrack;
                requestedTrack = -1;
                loops = requestedLoops;
                if (paused) {
                    if ((trackId & 32768) != 0) {
                        pendingMusic = trackId;
                        pendingLoops = loops;
                    }
                } else {
                    // Bits 13 and 14 must both be clear for a track to play; otherwise the request
                    // is dropped.
                    if (((trackId >> 13) & 3) <= 0) {
                        if (player != null) {
                            player.getState();
                        }
                        boolean musicTrack = (trackId & 32768) != 0;
                        // Music plays only with midiEnabled set, other tracks only with sfxEnabled
                        // set.
                        if ((!musicTrack || midiEnabled) && (musicTrack || sfxEnabled)) {
                            boolean replaceCurrent = true;
                            if (player != null) {
                                if (musicTrack) {
                                    // A playing music track is replaced only by one of strictly
                                    // higher priority in musicPriorities, indexed by the low 9
                                    // bits; with every entry at 10 a playing music track is kept.
                                    // A sound effect never interrupts a started player.
                                    if (player.getState() == Player.STARTED && musicPriorities[musicId & 0x1ff] >= musicPriorities[trackId & 0x1ff]) {
                                        replaceCurrent = false;
                                    } else if (musicId != trackId) {
                                        stopAndReset();
                                    }
                                } else if (player.getState() == Player.STARTED) {
                                    replaceCurrent = false;
                                }
                            }
                            if (replaceCurrent) {
                                trackIsMusic = musicTrack;
                                if (musicId != trackId) {
                                    // requestTrack creates the new player on this thread, and
                                    // startPlayer then starts it.
                                    requestTrack(trackId);
                                }
                                loopCount = loops;
                                startPlayer();
                            }
                        }
                    }
                }
            }
            if (player != null) {
                // When the player has stopped and loops remain, one is spent and, if more remain,
                // the track rewinds and restarts. A negative count never reaches zero through
                // these decrements, so such a track keeps repeating.
                if (loopCount != 0) {
                    if (player.getState() != Player.STARTED) {
                        loopCount--;
                        if (loopCount != 0) {
                            try {
                                player.setMediaTime(0L);
                            } catch (Throwable t) {
                            }
                            startPlayer();
                        }
                    }
                }
                if (trackIsMusic) {
                    player.getState();
                }
            }

            // threadIdle marks the point at which pauseThread's callers may touch the player.
            threadIdle = true;
            do {
                try {
                    Thread.sleep(15L);
                } catch (Exception e) {
                }
            } while (waitingForIdle);
            threadIdle = false;
        } while (running);
    }

    public static boolean isMidiEnabled() {
        return midiEnabled;
    }

    public static boolean isSfxEnabled() {
        return sfxEnabled;
    }

    /**
     * With stopFirst the current track is halted before the switches change.
     */
    public static void setAudioEnabled(boolean midi, boolean sfx, boolean stopFirst) {
        if (stopFirst) {
            stopIfPlaying();
        }
        midiEnabled = midi;
        sfxEnabled = sfx;
    }

    public static void enableAudio() {
        setAudioEnabled(true, true, true);
    }

    /**
     * Draws a fixed message with the platform font rather than the glyph font.
     */
    public static void drawErrorScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(16777215);

        g.drawString("error saving message", 10, 10, 0);
    }

    // Builds the text of a system string used as placeholder in pack strings
    private static short[] buildSystemString(int systemId) {
        String buffer;
        // Case 0 reuses pack text 109 directly. Cases 1 to 5 and 8 to 12 join a digit, pack text
        // 121 and one of texts 115 to 119, so those texts must be loaded. Id 16 and any unlisted
        // id give an empty string.
        switch (systemId) {
            case 0:
                return expandString(109);
            case 1:
                buffer = new StringBuffer().append("2 ").append(decodeString(121)).append(" ").append(decodeString(115)).toString();
                break;
            case 2:
                buffer = new StringBuffer().append("8 ").append(decodeString(121)).append(" ").append(decodeString(116)).toString();
                break;
            case 3:
                buffer = new StringBuffer().append("4 ").append(decodeString(121)).append(" ").append(decodeString(117)).toString();
                break;
            case 4:
                buffer = new StringBuffer().append("6 ").append(decodeString(121)).append(" ").append(decodeString(118)).toString();
                break;
            case 5:
                buffer = new StringBuffer().append("5 ").append(decodeString(121)).append(" ").append(decodeString(119)).toString();
                break;
            case 6:
                buffer = "*";
                break;
            case 7:
                buffer = "#";
                break;
            case 8:
                buffer = new StringBuffer().append("2 ").append(decodeString(121)).append(" ").append(decodeString(115)).toString();
                break;
            case 9:
                buffer = new StringBuffer().append("8 ").append(decodeString(121)).append(" ").append(decodeString(116)).toString();
                break;
            case 10:
                buffer = new StringBuffer().append("4 ").append(decodeString(121)).append(" ").append(decodeString(117)).toString();
                break;
            case 11:
                buffer = new StringBuffer().append("6 ").append(decodeString(121)).append(" ").append(decodeString(118)).toString();
                break;
            case 12:
                buffer = new StringBuffer().append("5 ").append(decodeString(121)).append(" ").append(decodeString(119)).toString();
                break;
            case 13:
                buffer = "*";
                break;
            case 14:
                buffer = "#";
                break;
            case 15:
                // The text is MIDlet-Version, followed by ", " and Internal-Version when that
                // property is present and non-empty; a missing MIDlet-Version leaves that part
                // empty.
                String appVersion = "";
                try {
                    appVersion = ((MIDlet) GameCanvas.midlet).getAppProperty("MIDlet-Version").trim();
                } catch (Exception e) {
                }
                boolean hasInternalVersion = false;
                String internal = null;
                try {
                    internal = ((MIDlet) GameCanvas.midlet).getAppProperty("Internal-Version").trim();
                    hasInternalVersion = true;
                } catch (Exception e) {
                }
                if (hasInternalVersion && internal.length() > 0) {
                    buffer = new StringBuffer().append(appVersion).append(", ").append(internal).toString();
                } else {
                    buffer = appVersion;
                }
                break;
            case 17:
                buffer = "\u00b6";
                break;
            case 19:
                buffer = "0";
                break;
            case 20:
                buffer = "0";
                break;
            case 21:
                buffer = "1";
                break;
            case 22:
                buffer = "3";
                break;
            case 23:
                buffer = "1";
                break;
            case 24:
                buffer = "3";
                break;
            case 25:
                buffer = "Q";
                break;
            case 26:
                buffer = "P";
                break;
            case 27:
                buffer = "1-9";
                break;
            case 28:
                buffer = "1-9";
                break;
            case 29:
                buffer = "";
                break;
            default:
                buffer = "";
                break;
        }
        // Characters absent from the font make this null.
        return encodeString(buffer);
    }
}
