/*
 * Callback with one method per server verdict on a Mac: unknown, the user's, or someone else's.
 */
package dk.prirevel.danalock.interfaces;

public interface ServerMacCheckCallback {
    void onMacNotKnownByServer();
    void onMacOwnedByUser();
    void onMacOwnedBySomeoneElse();
}
