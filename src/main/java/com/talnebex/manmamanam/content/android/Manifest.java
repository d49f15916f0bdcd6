/*
 * Exposes the package's C2D_MESSAGE permission name as a nested string constant.
 */
package com.talnebex.manmamanam.content.android;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.talnebex.manmamanam.content.android.permission.C2D_MESSAGE";
  }
}
