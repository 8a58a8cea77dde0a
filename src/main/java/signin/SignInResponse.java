/*
 * Parcelable sign-in result with a version, an integer result code and an optional Intent, written
 * under field ids 1 to 3; SignInResponseCreator rebuilds it with all three values.
 */
package signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import apiexception.Result;
import com.google.android.gms.common.api.Status;
import safeparcel.AbstractSafeParcelable;
import safeparcel.SafeParcelWriter;

public final class SignInResponse extends AbstractSafeParcelable implements Result
{

    public SignInResponse()
    {
        // Goes through the private constructor, so a new instance has version 2, result code 0 and
        // no Intent, and getStatus gives Status.g_3.
        this(0, null);
    }

    SignInResponse(int i, int j, Intent intent)
    {
        version = i;
        resultCode = j;
        data = intent;
    }

    // The arguments are ignored: always version 2, result code 0 and no intent.
    private SignInResponse(int i, Intent intent)
    {
        this(2, 0, null);
    }

    @Override
    public final Status getStatus()
    {
        // Only result code 0 maps to Status.g_3; any other code, such as 1 or -1, gives Status.k.
        if(resultCode == 0)
            return Status.g_3;
        else
            return Status.k;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i)
    {
        int j = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, version);
        SafeParcelWriter.writeInt(parcel, 2, resultCode);
        SafeParcelWriter.writeParcelable(parcel, 3, data, i, false);
        SafeParcelWriter.finishObjectHeader(parcel, j);
    }

    public static final Parcelable.Creator<SignInResponse> CREATOR = new SignInResponseCreator();
    private final int version;
    private int resultCode;
    private Intent data;

}
