/*
 * Maps linear item positions to a shuffled order by splitting the range into fixed-size blocks and
 * permuting the block order and the slot order inside blocks separately. The constructor builds
 * identity arrays, shuffle() randomizes them, sort() restores identity, and permute() reads the
 * current arrays to translate an index. The arrays and total survive parceling, while the random
 * generator is not written and is recreated on first use.
 */
package com.velviro.gadget.mypt.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Random;

public class Indexer implements Parcelable {

    private int total;

    /**
     * Physical block for each block position; shuffle never moves its last entry, so the partial
     * final block always stays last, which permute relies on.
     */
    private int[] blockOrder;
    private int[] slotOrder;
    /**
     * Slot order used only inside a partial final block; it is empty when the length divides
     * evenly into blocks.
     */
    private int[] tailOrder;

    private Random random;

    public Indexer(int length, int blockLength) {
        this.total = length;
        blockOrder = new int[(length + blockLength - 1) / blockLength];
        slotOrder = new int[blockLength];
        tailOrder = new int[length % blockLength];
        for (int i = 0; i < blockOrder.length; i++) {
            blockOrder[i] = i;
        }
        for (int j = 0; j < slotOrder.length; j++) {
            slotOrder[j] = j;
        }
        for (int k = 0; k < tailOrder.length; k++) {
            tailOrder[k] = k;
        }
    }

    // Parcelable
    public static final Creator<Indexer> CREATOR = new Creator<Indexer>() {
        public Indexer createFromParcel(Parcel source) {
            return new Indexer(source);
        }

        public Indexer[] newArray(int size) {
            return new Indexer[size];
        }
    };

    protected Indexer(Parcel parcel) {
        total = parcel.readInt();
        blockOrder = parcel.createIntArray();
        slotOrder = parcel.createIntArray();
        tailOrder = parcel.createIntArray();
    }

    /**
     * Swaps from last down to start+1, drawing j from 0..i, which stays in range because every
     * caller passes start 0.
     */
    private void shuffleRange(int[] array, int start, int last) {
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
        for (int i = last; i > start; i--) {
            int j = random.nextInt(i + 1);
            int temp = array[i];
            array[i] = array[j];
            array[j] = temp;
        }
    }

    public int permute(int index) {
        int block = blockOrder[index / slotOrder.length];
        int slot;
        // Example: total 100 with block length 42 gives 16 tail slots; index 90 falls at block
        // position 2, which still holds block 2, so the slot is tailOrder[6] and the result is 84
        // plus that slot.
        if (total % slotOrder.length != 0 && block == (total - 1) / slotOrder.length) {
            slot = tailOrder[index % slotOrder.length];
        } else {
            slot = slotOrder[index % slotOrder.length];
        }
        return block * slotOrder.length + slot;
    }

    public void sort() {
        Arrays.sort(blockOrder);
        Arrays.sort(slotOrder);
        Arrays.sort(tailOrder);
    }

    public void shuffle() {
        shuffleRange(blockOrder, 0, blockOrder.length - 2);
        shuffleRange(slotOrder, 0, slotOrder.length - 1);
        shuffleRange(tailOrder, 0, tailOrder.length - 1);
    }

    public int getTotal() {
        return total;
    }

    // Parcelable
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(total);
        dest.writeIntArray(blockOrder);
        dest.writeIntArray(slotOrder);
        dest.writeIntArray(tailOrder);
    }
}
