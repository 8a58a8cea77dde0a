/*
 * Lays items out on pages whose sizes follow one row of a 12-column pattern table, then sends each
 * page position through the inherited block shuffle. computeLayout picks the row from the clock,
 * counts full 12-page cycles plus a clipped tail, and reruns after every shuffle or sort, so page
 * sizes can change then. mapPage and patternAt read that layout, and getPageOfItem inverts mapPage
 * by scanning.
 */
package com.velviro.gadget.mypt.util;

import android.os.Parcel;
import android.os.Parcelable;

public class PageIndexer extends Indexer implements Parcelable {

    private static final int[][] patternsA = {{3, 5, 1, 5, 2, 3, 2, 4, 1, 6, 4, 2},
            {5, 1, 5, 2, 3, 2, 4, 1, 6, 4, 2, 3},
            {5, 1, 5, 3, 1, 4, 2, 6, 4, 2, 3, 2},
            {1, 5, 3, 1, 4, 2, 6, 4, 2, 3, 2, 5},
            {5, 3, 2, 4, 1, 6, 4, 2, 3, 1, 5, 2},
            {2, 4, 1, 3, 3, 5, 2, 1, 5, 2, 6, 4},
            {4, 2, 3, 3, 5, 2, 2, 5, 1, 6, 4, 1},
            {2, 3, 3, 5, 2, 2, 4, 1, 6, 4, 1, 5},
            {3, 3, 5, 2, 1, 4, 2, 6, 4, 2, 5, 1},
            {3, 5, 2, 1, 4, 2, 6, 3, 2, 5, 1, 4}};

    private static final int[][] patternsB = {{3, 6, 1, 5, 2, 4, 2, 5, 1, 6, 4, 3},
            {6, 1, 5, 2, 4, 2, 5, 1, 6, 4, 3, 3},
            {5, 1, 6, 4, 1, 5, 2, 6, 4, 3, 3, 2},
            {1, 6, 4, 1, 5, 2, 6, 4, 3, 3, 2, 5},
            {6, 4, 2, 5, 1, 6, 4, 3, 3, 1, 5, 2},
            {2, 5, 1, 4, 3, 6, 3, 1, 5, 2, 6, 4},
            {5, 2, 4, 3, 6, 3, 2, 5, 1, 6, 4, 1},
            {2, 4, 3, 6, 3, 2, 5, 1, 6, 4, 1, 5},
            {4, 3, 6, 3, 1, 5, 2, 6, 4, 2, 5, 1},
            {3, 6, 3, 1, 5, 2, 6, 4, 2, 5, 1, 4}};

    public static final int patternWidth = patternsA[0].length;

    /**
     * Items per 12-page cycle, equal to the row sum of the table in use; it is parceled in place
     * of the flag.
     */
    private int cycle;

    private boolean alternate = false;

    /**
     * Page sizes for the last, incomplete cycle, capped so they sum to length % cycle.
     */
    private int[] tailPattern;

    private int patternIndex;

    private int pageCount;

    public PageIndexer(int length, boolean alternate) {
        super(length, 6 * 7);
        this.alternate = alternate;
        // each row of patternsA sums to 38, each row of patternsB to 42
        cycle = this.alternate ? 38 : 42;
        computeLayout(length);
    }

    // Parcelable
    public static final Creator<PageIndexer> CREATOR = new Creator<PageIndexer>() {
        public PageIndexer createFromParcel(Parcel source) {
            return new PageIndexer(source);
        }

        public PageIndexer[] newArray(int size) {
            return new PageIndexer[size];
        }
    };

    private PageIndexer(Parcel parcel) {
        super(parcel);
        cycle = parcel.readInt();
        // the pattern table follows from the cycle length
        alternate = cycle == 38;
        patternIndex = parcel.readInt();
        pageCount = parcel.readInt();
        tailPattern = parcel.createIntArray();
    }

    private void computeLayout(int length) {
        long currentTimeMillis = System.currentTimeMillis();
        patternIndex = (int) (currentTimeMillis % patternsA.length);

        int rest = length % cycle;
        int restAtBegin = rest;
        int tailLength = 0;
        int k = 0;
        // Counts the pattern entries needed to cover the remainder; for length 100, cycle 42 and
        // row 0 of patternsB, the remainder 16 is covered by 3, 6, 1, 5, 2, giving five tail pages
        // and 29 pages in all.
        while (rest > 0) {
            tailLength++;
            rest -= alternate ? patternsA[patternIndex][k] : patternsB[patternIndex][k];
            k++;
        }
        pageCount = (length / cycle) * patternWidth + tailLength;

        tailPattern = new int[tailLength];
        int n = 0;
        while (n < tailLength) {
            // The last tail page is clipped: in that example it gets 1 instead of 2, giving 3, 6,
            // 1, 5, 1.
            tailPattern[n] = Math.min(restAtBegin, alternate ? patternsA[patternIndex][n] : patternsB[patternIndex][n]);
            restAtBegin -= alternate ? patternsA[patternIndex][n] : patternsB[patternIndex][n];
            n++;
        }
    }

    public int mapPage(int page, int order) {
        int block = page / patternsA[0].length;
        int index = block * cycle;
        // Adds the sizes of earlier pages in the same cycle; for page 14 in that layout the start
        // is 42 + 3 + 6 = 51.
        for (int i = block * patternWidth; i < page; i++) {
            index += patternAt(i);
        }
        return permute(index + order);
    }

    @Override
    public void sort() {
        super.sort();
        computeLayout(getTotal());
    }

    public int patternAt(int index) {
        // Tail entries apply only to the last 12-page group, and only when the length leaves a
        // remainder; index must be below pageCount.
        if (getTotal() % cycle != 0 && index / patternWidth == (pageCount - 1) / patternWidth) {
            return tailPattern[index % patternWidth];
        } else {
            return alternate ? patternsA[patternIndex][index % patternWidth] : patternsB[patternIndex][index % patternWidth];
        }
    }

    @Override
    public void shuffle() {
        super.shuffle();
        computeLayout(getTotal());
    }

    public boolean isDiffering(int index) {
        // Compares both tables at the same row and column; row 0 column 1 holds 5 and 6, so true,
        // while column 0 holds 3 in both.
        return alternate ? patternsA[patternIndex][index % patternWidth] != patternsB[patternIndex][index % patternWidth] : false;
    }

    /**
     * The page that shows the item at itemIndex (the inverse of mapPage), or -1.
     */
    public int getPageOfItem(int itemIndex) {
        // Linear scan over every page slot; since mapped indices cover exactly 0..total-1, any
        // item outside that range falls through to -1.
        for (int page = 0; page < pageCount; page++) {
            for (int order = 0; order < patternAt(page); order++) {
                if (mapPage(page, order) == itemIndex) {
                    return page;
                }
            }
        }
        return -1;
    }

    public int getPageCount() {
        return pageCount;
    }

    // Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the base fields and read back in the same order by the private
        // constructor.
        dest.writeInt(cycle);
        dest.writeInt(patternIndex);
        dest.writeInt(pageCount);
        dest.writeIntArray(tailPattern);
    }
}
