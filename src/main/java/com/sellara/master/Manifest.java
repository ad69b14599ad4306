/*
 * Holds the package-scoped C2D_MESSAGE permission name as a constant.
 */
package com.sellara.master;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "tokyo.eventos.fujitsu_con.permission.C2D_MESSAGE";
  }
}
