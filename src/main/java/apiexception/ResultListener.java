package apiexception;

/**
 * Listener that receives a {@link Result}.
 */
public interface ResultListener<R extends Result> {

  /**
   * The bound on Result guarantees getStatus() is available on the delivered value.
   */
  void onResult(R result);
}
