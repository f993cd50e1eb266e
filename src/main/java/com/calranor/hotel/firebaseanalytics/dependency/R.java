package com.calranor.hotel.firebaseanalytics.dependency;

/**
 * Auto-generated resource id definitions.
 */
public final class R {

  /** Private constructor for utility class. */
  private R() {}

}
