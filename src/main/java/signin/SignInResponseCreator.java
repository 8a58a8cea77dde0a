/*
 * Reads a SignInResponse from a parcel: id 1 gives the version, id 2 the result code and id 3 the
 * Intent, each optional and in any order.
 */
package signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.SafeParcelReader;

public final class SignInResponseCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Absent fields leave the version and result code at 0 and the Intent null; since
        // getStatus tests the result code, a parcel without field 2 yields Status.g_3.
        int j = 0;
        int k = SafeParcelReader.v(parcel);
        Intent intent = null;
        int i = 0;
        while (parcel.dataPosition() < k) {
            int l = SafeParcelReader.o(parcel);
            switch (SafeParcelReader.getFieldId(l)) {
            case 1:
                j = SafeParcelReader.q(parcel, l);
                break;
            case 2:
                i = SafeParcelReader.q(parcel, l);
                break;
            case 3:
                intent = SafeParcelReader.createParcelable(parcel, l, Intent.CREATOR);
                break;
            default:
                SafeParcelReader.u(parcel, l);
                break;
            }
        }
        SafeParcelReader.h(parcel, k);
        return new SignInResponse(j, i, intent);
    }

    @Override
    public final Object[] newArray(int i) {
        return new SignInResponse[i];
    }

}
