/*
 * Adapts a FailureListener to a ResultCallback, handing every forwarded ConnectionStatus to
 * onFailure.
 */
package app.service;

import app.client.FailureListener;
import app.common.ConnectionStatus;

final class ListenerForwarder implements BaseClient.ResultCallback
{

    private final FailureListener delegate;

    ListenerForwarder(FailureListener listener) {

        super();
        delegate = listener;
    }


    @Override
    public final void forward(ConnectionStatus result)
    {
        delegate.onFailure(result);
    }
}
