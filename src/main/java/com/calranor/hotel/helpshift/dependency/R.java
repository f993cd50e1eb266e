package com.calranor.hotel.helpshift.dependency;

/**
 * Auto-generated resource id definitions.
 */
public final class R {

  /** Private constructor for utility class. */
  private R() {}

}
