/*
 * Holds the app's custom permission name as a string constant.
 */
package at.alsanix.alsanix;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="at.alsanix.alsanix.permission.C2D_MESSAGE";
    }
}
