/*
 * Single-method callback that implementers receive only on success.
 */
package dk.prirevel.danalock.keys.interfaces;

public interface LockDeletedAndRefreshedNotification {

    void success();
}
