/*
 * Parcelable result carrying a list of scope strings and an account name; AccountListCreator reads
 * it back.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import apiexception.Result;
import com.google.android.gms.common.api.Status;
import safeparcel.AbstractSafeParcelable;
import safeparcel.SafeParcelWriter;

import java.util.List;

public final class AccountListResponse extends AbstractSafeParcelable implements Result {

    public AccountListResponse(List<String> list, String s) {
        scopes = list;
        accountName = s;
    }

    @Override
    public final Status getStatus() {
        // The status depends only on whether an account name is present: a non-null name gives
        // Status.g_3, and null gives Status.k.
        if (accountName != null) {
            return Status.g_3;
        } else {
            return Status.k;
        }
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int j = SafeParcelWriter.beginObjectHeader(parcel);
        // Field ids 1 and 2 must match the ones AccountListCreator switches on, or the values come
        // back null.
        SafeParcelWriter.writeStringList(parcel, 1, scopes, false);
        SafeParcelWriter.writeString(parcel, 2, accountName, false);
        SafeParcelWriter.finishObjectHeader(parcel, j);
    }

    public static final Parcelable.Creator<AccountListResponse> CREATOR = new AccountListCreator();
    private final String accountName;
    private final List<String> scopes;

}
