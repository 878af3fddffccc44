/*
 * Holds one constant client name as a public static field.
 */
package dk.prirevel.danalock;

public class EkeyUtils {
    public final static String CLIENT_NAME = "Android-Ivory";
}
