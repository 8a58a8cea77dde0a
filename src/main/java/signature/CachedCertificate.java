package signature;

import java.lang.ref.WeakReference;

/**
 * Certificate that keeps a weakly cached copy of its raw bytes.
 */
abstract class CachedCertificate extends CertificateBase {
  private static final WeakReference NULL_REF = new WeakReference<>(null);
  /**
   * Starts out empty, so the first getEncodedBytes call computes the bytes.
   */
  private WeakReference cachedBytes = NULL_REF;

  CachedCertificate(byte[] bytes) {
    super(bytes);
  }

  @Override
  final byte[] getEncodedBytes() {
    byte[] bytes;
    // Callers are serialized so that only one computes at a time. Bytes are recomputed once the
    // garbage collector clears the reference. The local variable keeps the array alive until it is
    // returned.
    synchronized (this) {
      bytes = (byte[]) cachedBytes.get();
      if (bytes == null) {
        bytes = computeBytes();
        cachedBytes = new WeakReference<byte[]>(bytes);
      }
    }
    return bytes;
  }

  /**
   * Computes the raw bytes of this certificate encoding.
   *
   * @return the raw bytes.
   */
  protected abstract byte[] computeBytes();
}
