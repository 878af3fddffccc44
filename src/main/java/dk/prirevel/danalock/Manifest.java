package dk.prirevel.danalock;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission to receive remote notifications from the Google Play Services
         */
        public static final String C2D_MESSAGE="dk.prirevel.danalock.permission.C2D_MESSAGE";
    }
}
