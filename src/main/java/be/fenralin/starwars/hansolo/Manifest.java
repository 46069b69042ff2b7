/*
 * Declares one app-specific permission name as a string constant.
 */
package be.fenralin.starwars.hansolo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "be.fenralin.starwars.hansolo.permission.C2D_MESSAGE";
    }
}
