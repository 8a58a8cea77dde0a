package signature;

/**
 * Provides a known set of certificates.
 */
final class KnownCertificates {
  /**
   * All known certificates.
   */
  static final CertificateBase[] KNOWN_CERTIFICATES = {
    CertificateSource.CERTIFICATE_ONE, CertificateSource.CERTIFICATE_TWO
  };
}
