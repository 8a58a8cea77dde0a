/*
 * Rebuilds a SignInRequest from a parcel: field id 1 gives the version and id 2 the BufferedInput
 * options, read in any order until the end position from the header.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import app.service.BufferedInput;
import safeparcel.SafeParcelReader;

public final class SignInRequestCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        BufferedInput bufferedInput = null;
        // A missing version field leaves 0 and a missing options field leaves null, and both go to
        // the package-private constructor unchanged.
        int j = 0;
        int k = SafeParcelReader.v(parcel);
        while (parcel.dataPosition() < k) {
            int i = SafeParcelReader.o(parcel);
            switch (SafeParcelReader.getFieldId(i)) {
            case 1:
                j = SafeParcelReader.q(parcel, i);
                break;
            case 2:
                bufferedInput = SafeParcelReader.createParcelable(parcel, i, BufferedInput.CREATOR);
                break;
            default:
                SafeParcelReader.u(parcel, i);
                break;
            }
        }
        SafeParcelReader.h(parcel, k);
        return new SignInRequest(j, bufferedInput);
    }

    @Override
    public final Object[] newArray(int i) {
        return new SignInRequest[i];
    }

}
