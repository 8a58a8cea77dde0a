/*
 * Client side of SignInService that marshals a sign-in call into a binder transaction.
 */
package signin;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import binder.SafeParcelHelper;
import binder.SafeParcelProxy;

public final class SignInServiceProxy extends SafeParcelProxy implements SignInService {

    SignInServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.signin.internal.ISignInService");
    }

    @Override
    public final void signIn(SignInRequest signInRequest, SignInCallbackListener signInCallbackListener)
            throws RemoteException {
        Parcel parcel = obtainParcel();
        // The request is written before the callback binder, and the receiving side must read them
        // in this order; the call goes out as transaction code 12.
        SafeParcelHelper.writeParcelable(parcel, signInRequest);
        SafeParcelHelper.writeStrongInterface(parcel, signInCallbackListener);
        sendTransaction(12, parcel);
    }
}
