package com.calranor.orion.analyticscore.appsflyer.dependency;

/**
 * Auto-generated resource id definitions.
 */
public final class R {

  /** Private constructor for utility class. */
  private R() {}

}
