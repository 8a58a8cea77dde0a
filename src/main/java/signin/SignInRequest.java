/*
 * Parcelable sign-in request carrying a version and a BufferedInput of options; SignInServiceProxy
 * sends it and SignInRequestCreator reads it back.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import app.service.BufferedInput;
import safeparcel.AbstractSafeParcelable;
import safeparcel.SafeParcelWriter;

public final class SignInRequest extends AbstractSafeParcelable {

    SignInRequest(int i, BufferedInput bufferedInput) {
        version = i;
        options = bufferedInput;
    }

    public SignInRequest(BufferedInput bufferedInput) {
        // Requests built by callers always carry version 1; the package-private constructor keeps
        // whatever version a parcel held.
        this(1, bufferedInput);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int j = SafeParcelWriter.beginObjectHeader(parcel);
        // Ids 1 and 2 must match SignInRequestCreator.
        SafeParcelWriter.writeInt(parcel, 1, version);
        SafeParcelWriter.writeParcelable(parcel, 2, options, i, false);
        SafeParcelWriter.finishObjectHeader(parcel, j);
    }

    public static final Parcelable.Creator<SignInRequest> CREATOR = new SignInRequestCreator();
    private final int version;
    private final BufferedInput options;

}
