/*
 * Rebuilds a Result from a SafeParcel-encoded Parcel. It reads the object header to find where the
 * object ends, then reads field headers until that point, storing fields 1 to 3 and skipping any
 * other id. Fields missing from the parcel keep their default values.
 */
package signature;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads a {@link Result} from a parcel field by field.
 */
public final class ResultCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    // The value returned is the end position of this object's data. The loop stops there, and
    // ensureAtEnd checks that reading finished exactly on it.
    int start = SafeParcelReader.validateObjectHeader(parcel);
    String accountName = null;
    int userId = 0;
    // Defaults used when a field is absent: a null name, userId 0 and a time of -1.
    long lastSignInTime = -1;
    while (parcel.dataPosition() < start) {
      int field = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(field)) {
        case 1:
          accountName = SafeParcelReader.createString(parcel, field);
          break;
        case 2:
          userId = SafeParcelReader.readInt(parcel, field);
          break;
        case 3:
          lastSignInTime = SafeParcelReader.readLong(parcel, field);
          break;
        default:
          // Skipping unknown ids lets parcels that carry extra fields still be read.
          SafeParcelReader.skipUnknownField(parcel, field);
          break;
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, start);
    return new Result(accountName, userId, lastSignInTime);
  }

  @Override
  public final Object[] newArray(int size) {
    return new Result[size];
  }
}
