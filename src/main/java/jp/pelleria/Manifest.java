/*
 * Holds one permission name string under a nested permission class.
 */
package jp.pelleria;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.co.mstyle.amnesia.permission.C2D_MESSAGE";
    }
}
