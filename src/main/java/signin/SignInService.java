/*
 * Remote sign-in interface taking a request and a SignInCallbackListener; SignInServiceProxy
 * implements it over a binder.
 */
package signin;

import android.os.IInterface;
import android.os.RemoteException;

public interface SignInService extends IInterface {

    public abstract void signIn(SignInRequest signInRequest, SignInCallbackListener signInCallbackListener)
            throws RemoteException;

}
