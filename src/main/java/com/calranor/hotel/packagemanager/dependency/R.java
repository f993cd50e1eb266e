package com.calranor.hotel.packagemanager.dependency;

/**
 * Auto-generated resource id definitions.
 */
public final class R {

  /** Private constructor for utility class. */
  private R() {}

}
