/*
 * Holds permission name strings as constants, grouped in a nested class so callers refer to them
 * as Manifest.permission.NAME.
 */
package com.example.bazi_flutter_app;

public final class Manifest {
  public static final class permission {
    /**
     * As static final String literals, these values are copied into calling code at compile time,
     * so changing one requires recompiling that code.
     */
    public static final String PROCESS_PUSH_MSG = "com.telrinor.guangyan.permission.PROCESS_PUSH_MSG";
    public static final String PUSH_PROVIDER = "com.telrinor.guangyan.permission.PUSH_PROVIDER";
    public static final String MIPUSH_RECEIVE = "com.telrinor.guangyan.permission.MIPUSH_RECEIVE";
    public static final String PUSH_WRITE_PROVIDER = "com.telrinor.guangyan.permission.PUSH_WRITE_PROVIDER";
  }
}
