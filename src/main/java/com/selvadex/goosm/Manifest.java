package com.selvadex.goosm;

/**
 * The Manifest class contains descriptive constants of the application manifest attributes.
 *
 */
public final class Manifest {
  /**
   * Nested name mirrors android.Manifest.permission, so the constant reads
   * Manifest.permission.MAPS_RECEIVE.
   */
  public static final class permission {
    public static final String MAPS_RECEIVE="com.selvadex.goosm.permission.MAPS_RECEIVE";
  }
}
