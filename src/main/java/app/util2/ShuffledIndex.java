/*
 * Produces a shuffled permutation of 0 to size-1 that keeps units grouped. Positions fall into
 * blocks of laneCount, and the block order is shuffled except for the last block. One shared lane
 * order is applied inside every full block, while a separate tail order permutes an incomplete
 * last block. sortAll restores the identity order, and the three arrays plus size survive
 * parceling.
 */
package app.util2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Random;

public class ShuffledIndex implements Parcelable {
    private int[] blockIndices;
    private int[] laneIndices;
    private int[] tailIndices;
    private int size;
    private Random random;

    public ShuffledIndex(int unitCount, int laneCount) {
        size = unitCount;

        // Ceiling division: for example, 10 units in lanes of 4 give 3 blocks, 4 lanes and a tail
        // of 2. A laneCount of 0 throws ArithmeticException.
        blockIndices = new int[(unitCount + laneCount - 1) / laneCount];
        laneIndices = new int[laneCount];
        tailIndices = new int[unitCount % laneCount];

        for (int i = 0; i < blockIndices.length; i++) {
            blockIndices[i] = i;
        }

        for (int i = 0; i < laneIndices.length; i++) {
            laneIndices[i] = i;
        }

        for (int i = 0; i < tailIndices.length; i++) {
            tailIndices[i] = i;
        }
    }

    protected ShuffledIndex(Parcel in) {
        size = in.readInt();
        blockIndices = in.createIntArray();
        laneIndices = in.createIntArray();
        tailIndices = in.createIntArray();
    }

    private void shuffleRange(int[] indices, int start, int end) {
        if (random == null)
        {
            // The generator is created on the first shuffle and is not parceled, so an unparceled
            // instance gets a new one.
            random = new Random(System.currentTimeMillis());
        }

        for (int i = end; i > start; i--)
        {
            // Swaps with an index in 0..i, which matches a Fisher–Yates shuffle of the range
            // because shuffle passes start 0 for all three arrays.
            int randomIndex = random.nextInt(i + 1);

            int temp = indices[i];
            indices[i] = indices[randomIndex];
            indices[randomIndex] = temp;
        }
    }

    public int getSize() {
        return size;
    }

    public int getIndexAt(int index) {
        int blockIndex = blockIndices[index / laneIndices.length];
        int laneIndex;

        // an incomplete last block is permuted with its own, shorter lane order
        if ((size % laneIndices.length) != 0 && blockIndex == ((size - 1) / laneIndices.length))
        {
            // With 10 units in lanes of 4, index 9 lies in block 2, the last and partial one, so
            // tailIndices[1] gives 8 or 9 and never 10 or 11.
            laneIndex = tailIndices[index % laneIndices.length];
        }
        else
        {
            laneIndex = laneIndices[index % laneIndices.length];
        }

        return blockIndex * laneIndices.length + laneIndex;
    }

    public void shuffle() {
        // the last block keeps its position
        shuffleRange(blockIndices, 0, blockIndices.length - 2);
        shuffleRange(laneIndices, 0, laneIndices.length - 1);
        // An end below start, as with a single block (end -1) or an empty tail, leaves that array
        // unchanged.
        shuffleRange(tailIndices, 0, tailIndices.length - 1);
    }

    public void sortAll() {
        Arrays.sort(blockIndices);
        Arrays.sort(laneIndices);
        Arrays.sort(tailIndices);
    }

    public static final Creator<ShuffledIndex> CREATOR = new Creator<ShuffledIndex>() {
        @Override
        public ShuffledIndex createFromParcel(Parcel in) {
            return new ShuffledIndex(in);
        }

        @Override
        public ShuffledIndex[] newArray(int size) {
            return new ShuffledIndex[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(size);
        dest.writeIntArray(blockIndices);
        dest.writeIntArray(laneIndices);
        dest.writeIntArray(tailIndices);
    }
}
