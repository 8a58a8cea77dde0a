package signature;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.google.android.gms.common.internal.Preconditions;
import com.google.errorprone.annotations.CheckReturnValue;
import com.google.errorprone.annotations.RestrictedInheritance;

import javax.annotation.Nullable;

/**
 * Verifies package signatures against known certificates.
 */
@CheckReturnValue
@RestrictedInheritance(
  allowedOnPath = ".*java.*/com/google/android/gms/common/testing/.*",
  explanation =
      "Sub classing of GMS Core's APIs are restricted to testing fakes.",
  link = "go/gmscore-restrictedinheritance"
)
public class PackageSignatureVerifier {
  /**
   * Created lazily by getInstance under the class lock. It stays null until the first call.
   */
  @Nullable private static PackageSignatureVerifier instance;

  private final Context appContext;

  public PackageSignatureVerifier(Context context) {
    // Keeps the application context, so the context passed in is not itself held by this object.
    appContext = context.getApplicationContext();
  }

  /**
   * Returns a PackageSignatureVerifier.
   */
  public static PackageSignatureVerifier getInstance(Context context) {
    // A null context fails here, before the lock is taken.
    Preconditions.checkNotNull(context);
    synchronized (PackageSignatureVerifier.class) {
      if (instance == null) {
        // CertificateSource is initialized only once, before the first instance exists. Later
        // calls with another context do not initialize it again.
        CertificateSource.initialize(context);
        instance = new PackageSignatureVerifier(context);
      }
    }
    // Every call after the first ignores its context argument and returns the same instance.
    return instance;
  }

  /**
   * Returns null when there are no signatures, when there is more than one, or when nothing
   * matches. The first equal entry in knownCerts is returned.
   */
  @Nullable
  static final CertificateBase findMatchingCertificate(
      PackageInfo packageInfo, CertificateBase... knownCerts) {
    if (packageInfo.signatures == null) {
      return null;
    }

    // Only a single signer is accepted. An empty array is also rejected here.
    if (packageInfo.signatures.length != 1) {
      Log.w("GoogleSignatureVerifier", "Package has more than one signature.");
      return null;
    }

    RawCertificate certificate = new RawCertificate(packageInfo.signatures[0].toByteArray());
    for (int i = 0; i < knownCerts.length; i++) {
      if (knownCerts[i].equals(certificate)) {
        return knownCerts[i];
      }
    }
    return null;
  }

  /**
   * Checks whether the package is signed with one of the known certificates.
   *
   * @param callerSignature the package to check.
   * @param isGoogleOrPlatformSigned whether to match against all known certificates rather than
   *     only the first; for the Play Store and Play Services packages this also requires a
   *     system app.
   * @return true if the package's single signature matches a known certificate.
   */
  public static final boolean isGooglePackage(
      PackageInfo callerSignature, boolean isGoogleOrPlatformSigned) {
    // The extra flag check applies only when matching against all certificates is requested and
    // the package is one of these two names.
    boolean callerIsGooglePackage =
        isGoogleOrPlatformSigned
            && callerSignature != null
            && ("com.android.vending".equals(callerSignature.packageName)
                || "com.google.android.gms".equals(callerSignature.packageName));

    if (callerIsGooglePackage) {
      // For those two packages the flag is recomputed. It stays true only if applicationInfo is
      // present and one of the two flag bits is set; otherwise only the first known certificate is
      // tried.
      isGoogleOrPlatformSigned =
          callerSignature.applicationInfo != null
              && (callerSignature.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | 0x80)) != 0;
    }

    // A null package or null signatures yields false without any matching.
    if (callerSignature != null && callerSignature.signatures != null) {
      return isGoogleOrPlatformSigned
          ? findMatchingCertificate(callerSignature, KnownCertificates.KNOWN_CERTIFICATES) != null
          : findMatchingCertificate(callerSignature, KnownCertificates.KNOWN_CERTIFICATES[0]) != null;
    }
    return false;
  }
}
