package signature;

/** Holds a resource id. */
public final class ResourceIds {
  public static final int resourceId;

  static {
    // Assigned in a static block, so it is not a compile-time constant copied into callers.
    resourceId = 2131689586;
  }
}
