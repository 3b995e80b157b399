/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package com.velvovan.android.PrettyPetTycoon;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String C2D_MESSAGE="com.velvovan.android.PrettyPetTycoon.permission.C2D_MESSAGE";
}
}
