/*
 * Deprecated abstract base that keeps a static set of instances held through weak keys, so
 * collected clients drop out, plus two deprecated marker interfaces.
 */
package apiexception;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.concurrent.GuardedBy;

import retry.Callback;
import retry.Outcome;

@Deprecated
public abstract class ApiClient {
  @GuardedBy("sAllClients")
  private static final Set<ApiClient> allClients =
      Collections.newSetFromMap(new WeakHashMap<ApiClient, Boolean>());

  @Deprecated
  public interface ClientResult extends Outcome {}

  @Deprecated
  public interface ClientCallbacks extends Callback {}
}
