/*
 * Exposes the app-specific C2D_MESSAGE permission name as a string constant.
 */
package de.alretra.ratemypicture2;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "de.alretra.ratemypicture2.permission.C2D_MESSAGE";
    }
}
