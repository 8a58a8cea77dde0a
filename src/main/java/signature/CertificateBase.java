/*
 * Gives certificate subclasses an identity based on their encoded bytes. A hash is computed once
 * in the constructor, and equality is checked by comparing bytes fetched from the other object
 * through r() and ObjectWrapper. equals() first rejects on a hash mismatch, then unwraps and
 * compares the byte arrays, turning a RemoteException into false.
 */
package signature;

import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;

import app.service.f1_2;
import app.service.g1_2;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Base class for certificates that are compared by their encoded bytes. Subclasses supply the
 * bytes through getEncodedBytes().
 */
abstract class CertificateBase extends f1_2 {
  /**
   * O() and hashCode() both return this value, and equals() compares it before fetching any bytes.
   */
  private final int hash;

  protected CertificateBase(byte[] hash) {
    // The argument must be exactly 25 bytes long, otherwise checkArgument throws
    // IllegalArgumentException.
    Preconditions.checkArgument(hash.length == 25);
    this.hash = Arrays.hashCode(hash);
  }

  /**
   * Subclasses must implement this to return the wrapped bytes.
   *
   * @return the raw bytes of this certificate encoding.
   */
  abstract byte[] getEncodedBytes();

  /**
   * ISO-8859-1 encodes each char below 256 as one byte, and every JVM must support it, so the
   * AssertionError branch is not expected to run.
   */
  protected static byte[] toLatin1Bytes(String s) {
    try {
      return s.getBytes("ISO-8859-1");
    } catch (UnsupportedEncodingException e) {
      throw new AssertionError(e);
    }
  }

  @Override
  public final int O() {
    return hash;
  }

  @Override
  public final IObjectWrapper r() {
    return ObjectWrapper.wrap(getEncodedBytes());
  }

  @Override
  public final boolean equals(Object other) {
    if (other == null || !(other instanceof g1_2)) {
      return false;
    }
    try {
      g1_2 that = (g1_2) other;
      // A different hash ends the check before the costlier call to r() and the byte comparison.
      if (that.O() != hash) {
        return false;
      }
      IObjectWrapper wrappedObject = that.r();
      if (wrappedObject == null) {
        return false;
      }
      byte[] objectBytes = (byte[]) ObjectWrapper.unwrap(wrappedObject);
      // Arrays.equals gives true only for arrays of the same length with the same bytes in the
      // same order.
      return Arrays.equals(getEncodedBytes(), objectBytes);
    } catch (RemoteException e) {
      Log.e("GoogleCertificates", "Failed to get Google certificates from remote", e);
      return false;
    }
  }

  @Override
  public final int hashCode() {
    return hash;
  }
}
