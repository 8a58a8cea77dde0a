/*
 * Rebuilds an AccountListResponse from a parcel written by AccountListResponse.writeToParcel,
 * reading the string list under field id 1 and the account name under id 2.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import safeparcel.SafeParcelReader;

public final class AccountListCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        ArrayList<String> list = null;
        String s = null;
        int i = SafeParcelReader.v(parcel);
        // Fields are read until the data position reaches the end position; they may come in any
        // order, and a field that is absent leaves its value null.
        while (parcel.dataPosition() < i) {
            int j = SafeParcelReader.o(parcel);
            switch (SafeParcelReader.getFieldId(j)) {
            case 1:
                list = SafeParcelReader.createStringList(parcel, j);
                break;
            case 2:
                s = SafeParcelReader.createString(parcel, j);
                break;
            default:
                SafeParcelReader.u(parcel, j);
                break;
            }
        }
        SafeParcelReader.h(parcel, i);
        return new AccountListResponse(list, s);
    }

    @Override
    public final Object[] newArray(int i) {
        return new AccountListResponse[i];
    }

}
