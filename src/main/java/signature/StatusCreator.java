/*
 * Rebuilds a Status from a SafeParcel-encoded Parcel by reading fields until the end position
 * given by the object header. Ids 1 and 2 are ints, 3 is a PendingIntent and 4 is a string.
 * Missing fields stay 0, 0, null and null, and unknown ids are skipped.
 */
package signature;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads a {@link Status} from a parcel field by field.
 */
public final class StatusCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    // The value returned is the end position of this object's data, and it bounds the loop below.
    int start = SafeParcelReader.validateObjectHeader(parcel);
    int statusCode = 0;
    int extra = 0;
    PendingIntent intent = null;
    String message = null;
    while (parcel.dataPosition() < start) {
      int field = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(field)) {
        case 1:
          statusCode = SafeParcelReader.readInt(parcel, field);
          break;
        case 2:
          extra = SafeParcelReader.readInt(parcel, field);
          break;
        case 3:
          // The nested object is decoded with PendingIntent.CREATOR, so field 3 must hold a
          // parcelled PendingIntent.
          intent = SafeParcelReader.createParcelable(parcel, field, PendingIntent.CREATOR);
          break;
        case 4:
          message = SafeParcelReader.createString(parcel, field);
          break;
        default:
          SafeParcelReader.skipUnknownField(parcel, field);
          break;
      }
    }
    // Throws if reading stopped anywhere other than the recorded end position.
    SafeParcelReader.ensureAtEnd(parcel, start);
    return new Status(statusCode, extra, intent, message);
  }

  @Override
  public final Object[] newArray(int size) {
    // Lets Parcel create arrays typed as Status[] rather than Object[].
    return new Status[size];
  }
}
