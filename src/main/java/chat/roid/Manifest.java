/*
 * Holds the app's custom permission name as a string constant.
 */
package chat.roid;

public final class Manifest {
    public static final class permission {
        /**
         * The value is this package's name followed by the permission suffix.
         */
        public static final String C2D_MESSAGE="chat.roid.permission.C2D_MESSAGE";
    }
}
