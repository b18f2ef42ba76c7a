/*
 * Holds the app's custom permission names as string constants for runtime checks.
 */
package by.dorrovo.splice;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="by.dorrovo.splice.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="by.dorrovo.splice.permission.MAPS_RECEIVE";
    }
}
