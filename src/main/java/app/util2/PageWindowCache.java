/*
 * Batches two streams of entries into fixed 30-slot windows and writes each full window to
 * DataCache. Item flags and keys go to addItems at startIndex, and folder flags and keys go to
 * replaceItems at baseIndex. Construction or reinitialize first reloads the already-written part
 * of the current window, so the buffers line up with the window boundary. Callers add entries one
 * by one and call flushAll at the end to write partly filled buffers.
 */
package app.util2;

import java.util.Arrays;

import app.model2.MediaItem;
import app.model2.MediaObject;
import com.velviro.gadget.mypt.datastore.DataCache;

public class PageWindowCache {
    private String[] nameBuffer;
    private String[] titleBuffer;
    private int[] indexBuffer;
    private int[] flagBuffer;
    /**
     * Cache position for the next items write; it advances by the number of entries flushed.
     */
    private int startIndex;
    private int baseIndex;
    private MediaObject source;
    private int indexCount;
    private int flagCount;

    public PageWindowCache(MediaObject source, int startIndex, int baseIndex, byte[] user) {
        this.source = source;
        this.startIndex = startIndex;
        indexBuffer = new int[30];
        nameBuffer = new String[30];
        this.baseIndex = baseIndex;
        flagBuffer = new int[30];
        titleBuffer = new String[30];
        prefill(user);
    }

    private void clearBuffers(boolean clearIndex, boolean clearFlag) {
        if (clearIndex) {
            indexCount = 0;
            Arrays.fill(indexBuffer, 0);
            Arrays.fill(nameBuffer, null);
        }

        if (clearFlag) {
            flagCount = 0;
            Arrays.fill(flagBuffer, 0);
            Arrays.fill(titleBuffer, null);
        }
    }

    private boolean flushBuffers(byte[] user, boolean flushIndex, boolean flushFlag) {
        // A null source or an empty buffer skips the write, but the requested buffers are still
        // cleared below, so their entries are dropped.
        boolean doIndex = flushIndex && indexCount != 0 && source != null;
        boolean doFlag = flushFlag && flagCount != 0 && source != null;

        if (doIndex) {
            DataCache.addItems(source, startIndex, indexBuffer, nameBuffer, user);
            startIndex += indexCount;
        }

        if (doFlag) {
            DataCache.replaceItems(source, baseIndex, flagBuffer, titleBuffer, user);
            baseIndex += flagCount;
        }

        clearBuffers(flushIndex, flushFlag);
        // True only if at least one DataCache write happened.
        return doIndex || doFlag;
    }

    private boolean flushIndexBufferIfFull(byte[] user) {
        boolean isFull = indexCount == 30;

        if (isFull) {
            flushBuffers(user, true, false);
        }

        return isFull;
    }

    private boolean flushFlagBufferIfFull(byte[] user) {
        boolean isFull = flagCount == 30;

        if (isFull) {
            flushBuffers(user, false, true);
        }

        return isFull;
    }

    // reloads the entries of the current, partly written window
    private void prefill(byte[] user) {
        // For example, startIndex 65 gives 5 entries to reload, positions 60 through 64. At most
        // 29 are reloaded, so prefill never fills a buffer and never triggers a flush.
        int prefillCount = startIndex % 30;
        int baseIndex = startIndex - prefillCount;

        for (int i = 0; i < prefillCount; i++) {
            MediaObject item = DataCache.loadChildList(source, baseIndex + i, user);

            if (item != null) {
                addItem(item, user);
            } else {
                // A missing entry keeps its slot with flag 0 and an empty key, so later entries
                // stay at their window offsets.
                indexBuffer[indexCount] = 0;
                nameBuffer[indexCount++] = "";
            }
        }

        // The second pass reads the field, because the local baseIndex above shadows it.
        prefillCount = this.baseIndex % 30;
        baseIndex = this.baseIndex - prefillCount;

        for (int i = 0; i < prefillCount; i++) {
            MediaItem item = DataCache.loadItemAt(source, baseIndex + i, user);

            if (item != null) {
                addFolder(item, user);
            } else {
                flagBuffer[flagCount] = 0;
                titleBuffer[flagCount++] = "";
            }
        }
    }

    public boolean addFolder(MediaItem item, byte[] user) {
        // Bit 1 marks a writable folder and bit 2 one with a location (hasLocation); a writable one with a location gives 3.
        flagBuffer[flagCount] = (item.isReadOnly() ? 0 : 1) | (item.hasLocation() ? 2 : 0);
        titleBuffer[flagCount++] = item.getKey();
        return flushFlagBufferIfFull(user);
    }

    public boolean addItem(MediaObject item, byte[] user) {
        // Returns true when this add made the 30th entry and the window was flushed; startIndex
        // has then grown by 30.
        indexBuffer[indexCount] = item.getFlags();
        nameBuffer[indexCount++] = item.getKey();
        return flushIndexBufferIfFull(user);
    }

    public void reset() {
        clearBuffers(true, true);
    }

    public boolean flushAll(byte[] user) {
        return flushBuffers(user, true, true);
    }

    public int getWindowSize() {
        return 30;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getBaseIndex() {
        return baseIndex;
    }

    public MediaObject getSource() {
        return source;
    }

    public void reinitialize(MediaObject source, int startIndex, int baseIndex, byte[] user) {
        this.source = source;
        this.startIndex = startIndex;
        this.baseIndex= baseIndex;
        // reset must come before prefill, because prefill appends from a count of zero.
        reset();
        prefill(user);
    }

}
