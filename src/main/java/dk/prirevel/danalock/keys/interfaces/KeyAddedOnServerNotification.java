/*
 * Two-outcome callback: implementers receive either success() or failure().
 */
package dk.prirevel.danalock.keys.interfaces;

public interface KeyAddedOnServerNotification {

    void success();
    void failure();

}
