/*
 * Callback interface for sign-in results; SignInCallbacksStub.dispatchTransaction calls one method
 * per incoming transaction code: 3 onAuthResolved, 4 onStatus, 6 onSignOutComplete, 7 onSignedIn,
 * 8 onResolution and 9 onAccountListLoaded.
 */
package signin;

import android.os.IInterface;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import signature.ConnectionResult;

public interface SignInCallbackListener extends IInterface {

    public abstract void onAccountListLoaded(AccountListResponse accountListResponse);

    public abstract void onAuthResolved
     (ConnectionResult connectionResult, SignInResponse signInResponse);

    public abstract void onSignOutComplete(Status status);

    public abstract void onSignedIn(Status status, GoogleSignInAccount googleSignInAccount);

    public abstract void onStatus(Status status);

    public abstract void onResolution(ResolutionResponse resolutionResponse);

}
