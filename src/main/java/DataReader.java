/*
 * Serves numbered data entries stored across chunk files through shared static state, one open
 * stream at a time. seekTo and readEntry find the chunk holding a global index, open it, and turn
 * its header of entry sizes into byte offsets. The read methods then consume the current entry
 * while position tracks the stream offset, so later seeks can skip forward or reopen to go back.
 * init must come first.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

final class DataReader {

    /**
     * Byte offset of the stream within the current chunk file; every read method must add exactly
     * the bytes it consumed, or later seeks land wrong.
     */
    private static int position;
    private static int chunkSize;
    private static InputStream stream;
    private static String basePath;
    private static String currentPath;
    private static int[] entrySizes;
    /**
     * Ascending first global entry index of each chunk, plus one closing value; chunk i covers
     * chunkOffsets[i] up to chunkOffsets[i + 1] minus one.
     */
    private static int[] chunkOffsets;
    private static int currentChunk;
    private static int[] entryOffsets;

    /**
     * Resetting currentChunk makes the next seek load a chunk even if its number matches one
     * loaded before.
     */
    static void init(String path, int[] offsets) {
        basePath = path;
        chunkOffsets = offsets;
        currentChunk = -1;
    }

    /**
     * With no stream open, stream.close throws and the exception is swallowed; currentChunk
     * becomes -1 so the next seek reopens its chunk.
     */
    static void close() {
        entryOffsets = null;
        entrySizes = null;
        try {
            stream.close();
        } catch (Exception e) {
        }
        stream = null;
        System.gc();
        currentChunk = -1;
    }

    /**
     * Positions the stream at the start of entry index and returns true, or false on any
     * exception, including an index outside every chunk range, which leaves chunkIdx at -1 so the
     * array lookups throw.
     */
    static boolean seekTo(int index) {
        try {
            int chunkIdx = -1;
            for (int i = 0; i < chunkOffsets.length - 1; i++) {
                if (index >= chunkOffsets[i] && index < chunkOffsets[i + 1]) {
                    chunkIdx = i;
                    break;
                }
            }
            if (currentChunk != chunkIdx) {
                currentChunk = chunkIdx;
                // Example: offsets {0, 10, 25} and index 12 pick chunk 1 of 15 entries, opened as
                // basePath plus 1, with entry index 2 inside it.
                chunkSize = chunkOffsets[chunkIdx + 1] - chunkOffsets[chunkIdx];
                entryOffsets = new int[chunkSize];
                entrySizes = new int[chunkSize];
                currentPath = basePath + currentChunk;
                if (stream != null) {
                    stream.close();
                    stream = null;
                }
                stream = GameCanvas.openStream(currentPath);
                // The header is chunkSize four-byte sizes, so 15 entries put entry 0 at byte 60.
                position = chunkSize << 2;
                entryOffsets[0] = position;

            for (int i = 0; i < chunkSize; i++) {
                entrySizes[i] = ByteReader.readLeInt(stream);
            }
            // Each entry starts where the previous ends: sizes 100 and 40 from offset 60 give 60,
            // 160, 200.
            for (int i = 1; i < chunkSize; i++) {
                entryOffsets[i] = entryOffsets[i - 1] + entrySizes[i - 1];
            }
            }
            int entryIdx = index - chunkOffsets[currentChunk];
            // Forward targets are reached by skipping; a target behind the stream needs the file
            // reopened and skipped from its start.
            if (entryOffsets[entryIdx] > position) {
                stream.skip(entryOffsets[entryIdx] - position);
            } else if (entryOffsets[entryIdx] < position) {
                stream.close();
                stream = GameCanvas.openStream(currentPath);
                stream.skip(entryOffsets[entryIdx]);
            }
            position = entryOffsets[entryIdx];
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static byte readByte() {
        try {
            byte b = (byte) stream.read();
            position++;
            return b;
        } catch (IOException e) {
            return 0;
        }
    }

    static short readUnsignedByte() {
        try {
            short s = (short) (stream.read() & 255);
            position++;
            return s;
        } catch (IOException e) {
            return 0;
        }
    }

    static short readLeShort() {
        try {
            short s = (short) ((stream.read() & 255) + ((stream.read() & 255) << 8));
            position += 2;
            return s;
        } catch (IOException e) {
            return 0;
        }
    }

    static int readInt() {
        try {
            int i = (stream.read() & 255) + ((stream.read() & 255) << 8) + ((stream.read() & 255) << 16) + ((stream.read() & 255) << 24);
            position += 4;
            return i;
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Returns null when the stream ends before len bytes arrive, since readFully then throws an
     * IOException.
     */
    static byte[] readBytes(int len) {
        try {
            byte[] buf = new byte[len];
            // read may return fewer bytes than len, so the rest is read until buf is full.
            new DataInputStream(stream).readFully(buf);
            position += len;
            return buf;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Same chunk lookup and seek as seekTo, then reads the whole entry into a new array sized from
     * the header, leaving position just past it; null on any exception.
     */
    static byte[] readEntry(int index) {
        try {
            int chunkIdx = -1;
            for (int i = 0; i < chunkOffsets.length - 1; i++) {
                if (index >= chunkOffsets[i] && index < chunkOffsets[i + 1]) {
                    chunkIdx = i;
                    break;
                }
            }
            if (currentChunk != chunkIdx) {
                currentChunk = chunkIdx;
                chunkSize = chunkOffsets[chunkIdx + 1] - chunkOffsets[chunkIdx];
                entryOffsets = new int[chunkSize];
                entrySizes = new int[chunkSize];
                currentPath = basePath + currentChunk;
                if (stream != null) {
                    stream.close();
                    stream = null;
                }
                stream = GameCanvas.openStream(currentPath);
                position = chunkSize << 2;
                entryOffsets[0] = position;

            for (int i = 0; i < chunkSize; i++) {
                entrySizes[i] = ByteReader.readLeInt(stream);
            }
            for (int i = 1; i < chunkSize; i++) {
                entryOffsets[i] = entryOffsets[i - 1] + entrySizes[i - 1];
            }
            }
            int entryIdx = index - chunkOffsets[currentChunk];
            if (entryOffsets[entryIdx] > position) {
                stream.skip(entryOffsets[entryIdx] - position);
            } else if (entryOffsets[entryIdx] < position) {
                stream.close();
                stream = GameCanvas.openStream(currentPath);
                stream.skip(entryOffsets[entryIdx]);
            }
            int size = entrySizes[entryIdx];
            byte[] buf = new byte[size];
            new DataInputStream(stream).readFully(buf, 0, size);
            position = entryOffsets[entryIdx] + size;
            return buf;
        } catch (Exception e) {
            return null;
        }
    }
}
