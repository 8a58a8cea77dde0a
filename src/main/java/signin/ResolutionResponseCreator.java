/*
 * Reads a ResolutionResponse back from a parcel, parsing each tagged field by id and passing all
 * three values, including the resolution, to the package-private constructor.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import app.service.BufferedOutput;
import safeparcel.SafeParcelReader;
import signature.ConnectionResult;

public final class ResolutionResponseCreator implements Parcelable.Creator {


    @Override
    public final Object createFromParcel(Parcel parcel) {
        BufferedOutput bufferedOutput = null;
        ConnectionResult connectionResult = null;
        // Defaults used when a field is absent: version 0 and null for both parcelables.
        int j = 0;
        int k = SafeParcelReader.v(parcel);
        // Loops until the data position reaches the end position taken from the header; fields may
        // come in any order, and ids other than 1 to 3 go to SafeParcelReader.u.
        while (parcel.dataPosition() < k) {
            int i = SafeParcelReader.o(parcel);
            switch (SafeParcelReader.getFieldId(i)) {
            case 1:
                j = SafeParcelReader.q(parcel, i);
                break;
            case 2:
                connectionResult = SafeParcelReader.createParcelable(parcel, i, ConnectionResult.CREATOR);
                break;
            case 3:
                bufferedOutput = SafeParcelReader.createParcelable(parcel, i, BufferedOutput.CREATOR);
                break;
            default:
                SafeParcelReader.u(parcel, i);
                break;
            }
        }
        SafeParcelReader.h(parcel, k);
        return new ResolutionResponse(j, connectionResult, bufferedOutput);
    }


    @Override
    public final Object[] newArray(int i) {
        return new ResolutionResponse[i];
    }

}
