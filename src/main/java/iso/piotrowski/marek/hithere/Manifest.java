/*
 * Exposes one permission name constant, C2D_MESSAGE, as a nested static string.
 */
package iso.piotrowski.marek.hithere;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.example.hithere.permission.C2D_MESSAGE";
    }
}
