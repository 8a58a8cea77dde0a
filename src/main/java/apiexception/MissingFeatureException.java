/*
 * Unchecked exception holding the missing Feature, whose message is "Missing " followed by that
 * feature's string form.
 */
package apiexception;

import signature.Feature;

/**
 * Thrown when a required feature is missing.
 */
public final class MissingFeatureException extends UnsupportedOperationException {

  private final Feature feature;

  public MissingFeatureException(Feature feature) {
    this.feature = feature;
  }

  @Override
  public String getMessage() {
    return "Missing " + this.feature;
  }
}
