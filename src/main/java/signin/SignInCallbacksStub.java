/*
 * Binder stub that turns incoming transactions into calls on the SignInCallbackListener methods:
 * each transaction code selects a method, its arguments are read from the data parcel, and a
 * no-exception reply is written afterwards. Subclasses supply the method bodies.
 */
package signin;

import android.os.Parcel;

import binder.SafeParcelHelper;
import binder.SafeParcelStub;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import signature.ConnectionResult;

public abstract class SignInCallbacksStub extends SafeParcelStub implements
        SignInCallbackListener {

    public SignInCallbacksStub() {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
        case 3:
            // Arguments are read in parameter order, so the sender must write the ConnectionResult
            // before the SignInResponse; the same holds for the Status and then the
            // GoogleSignInAccount in code 7.
            onAuthResolved(SafeParcelHelper.createParcelable(data,
                    ConnectionResult.CREATOR), SafeParcelHelper
                    .createParcelable(data, SignInResponse.CREATOR));
            break;
        case 4:
            onStatus(SafeParcelHelper.createParcelable(
                    data, Status.CREATOR));
            break;
        case 6:
            onSignOutComplete(SafeParcelHelper
                    .createParcelable(data, Status.CREATOR));
            break;
        case 7:
            onSignedIn(SafeParcelHelper.createParcelable(
                    data, Status.CREATOR),
                    SafeParcelHelper.createParcelable(data,
                            GoogleSignInAccount.CREATOR));
            break;
        case 8:
            onResolution(SafeParcelHelper
                    .createParcelable(data, ResolutionResponse.CREATOR));
            break;
        case 9:
            onAccountListLoaded(SafeParcelHelper.createParcelable(data,
                    AccountListResponse.CREATOR));
            break;
        default:
            // Unknown codes, including 1, 2 and 5, return false without touching reply.
            return false;
        }
        reply.writeNoException();
        return true;
    }
}
