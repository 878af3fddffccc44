/*
 * Callback reporting that a load has finished, with a success flag and a message.
 */
package dk.prirevel.danalock.interfaces;

public interface LoadingCompleteInterface {
    void loadingComplete(boolean success, String message);
}
