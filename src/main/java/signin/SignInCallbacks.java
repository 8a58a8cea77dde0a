/*
 * Callback receiver whose methods all do nothing, so incoming results are accepted and dropped.
 * Every method except onResolution is final, so a subclass can react only to resolution responses;
 * the stub still writes a no-exception reply for each handled code.
 */
package signin;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import signature.ConnectionResult;

public class SignInCallbacks extends SignInCallbacksStub {


    @Override
    public final void onSignOutComplete(Status status) {
    }

    @Override
    public final void onAuthResolved(ConnectionResult connectionResult, SignInResponse signInResponse) {
    }

    @Override
    public final void onAccountListLoaded(AccountListResponse accountListResponse) {
    }

    @Override
    public final void onSignedIn(Status status, GoogleSignInAccount googleSignInAccount) {
    }

    @Override
    public final void onStatus(Status status) {
    }

    @Override
    public void onResolution(ResolutionResponse resolutionResponse) {
    }

}
