/*
 * Handles the supervisor handler's two message kinds, each keyed by the object in msg.obj and run
 * while synchronized on the connection map from ClientSupervisor.getConnections. What 0 drops a
 * connection that has no clients left, unbinding it first if bound; what 1 treats a connection
 * still in state 3 as timed out, logs it and reports it disconnected. Any other what returns false
 * so the handler does not treat it as handled.
 */
package app.service;

import android.content.ComponentName;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class ClientSupervisorCallback
        implements Handler.Callback 
{

    final ClientSupervisor supervisor;

    ClientSupervisorCallback(ClientSupervisor supervisor, SupervisorMarker marker)
    {
        this.supervisor = supervisor;
    }


    @Override
    public final boolean handleMessage(Message msg)
    {
        int i = msg.what;
        if (i != 0)
        {
            if (i != 1)
            {
                return false;
            }
            synchronized (ClientSupervisor.getConnections(supervisor))
            {
                ServerException key = (ServerException) msg.obj;
                ShareInfoFetcher connection = (ShareInfoFetcher) ClientSupervisor.getConnections(supervisor).get(key);
                // Connections in any other state, or missing from the map, are left alone; the
                // message still counts as handled.
                if (connection != null && connection.getState() == 3)
                {
                    String keyText = String.valueOf(key);
                    Log.e("GmsClientSupervisor", "Timeout waiting for ServiceConnection callback " + keyText, new Exception());
                    ComponentName componentName = connection.getComponentName();
                    // The component name comes from the connection, then from the key, and finally
                    // from the key's package with the class name "unknown".
                    if (componentName == null)
                    {
                        componentName = key.getComponentName();
                    }
                    if (componentName == null)
                    {
                        String str = key.getPackageName();
                        Checks.notNull(str);
                        componentName = new ComponentName(str, "unknown");
                    }
                    connection.onServiceDisconnected(componentName);
                }
                return true;
            }
        }
        synchronized (ClientSupervisor.getConnections(supervisor))
        {
            ServerException key2 = (ServerException) msg.obj;
            ShareInfoFetcher connection2 = (ShareInfoFetcher) ClientSupervisor.getConnections(supervisor).get(key2);
            // A connection that still has clients stays in the map and stays bound.
            if (connection2 != null && connection2.hasNoClients())
            {
                if (connection2.isBound())
                {
                    connection2.unbind("GmsClientSupervisor");
                }
                ClientSupervisor.getConnections(supervisor).remove(key2);
            }
            return true;
        }
    }
}
