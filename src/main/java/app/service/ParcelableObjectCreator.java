/*
 * Rebuilds a ParcelRecord from a parcel section made of tagged fields: ids 1 to 3 are ints, 4 and
 * 5 are longs, and any other id is skipped, so field order does not matter and unknown fields are
 * tolerated. Fields that are absent keep 0.
 */
package app.service;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelReader;

public final class ParcelableObjectCreator
        implements Parcelable.Creator 
{


    @Override
    public final Object createFromParcel(Parcel parcel) {
        // The section's end position bounds the loop; every field reader advances dataPosition
        // toward it.
        int end = ParcelReader.readObjectEnd(parcel);
        long firstLong = 0L;
        long secondLong = firstLong;
        int thirdInt = 0;
        int secondInt = 0;
        int firstInt = 0;

        while (parcel.dataPosition() < end) 
        {
            int header = ParcelReader.readFieldHeader(parcel);
            // If an id repeats, the last value read wins.
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    firstInt = ParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    secondInt = ParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    thirdInt = ParcelReader.readInt(parcel, header);
                    break;
                case 4:
                    firstLong = ParcelReader.readLong(parcel, header);
                    break;
                case 5:
                    secondLong = ParcelReader.readLong(parcel, header);
                    break;
                default:
                    ParcelReader.skipField(parcel, header);
                    break;
            }
        }
        // Runs after the loop to compare the final position with the section's end.
        ParcelReader.checkEnd(parcel, end);
        // Argument order is the three ints by id, then the two longs by id.
        return new ParcelRecord(firstInt, secondInt, thirdInt, firstLong, secondLong);
    }

    @Override
    public final Object[] newArray(int i)
            {
        return new ParcelRecord[i];
    }
}
