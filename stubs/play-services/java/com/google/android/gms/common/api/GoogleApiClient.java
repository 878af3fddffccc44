// Stand-in for Google Play services' GoogleApiClient: connecting always succeeds and is reported on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleApiClient {

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean connected;

    private final Runnable connectTask = new Runnable() {
        @Override
        public void run() {
            connected = true;
            for (ConnectionCallbacks c : callbacks) {
                c.onConnected(null);
            }
        }
    };

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    /**
     * Connected only once the posted task has run on the main looper; until then isConnected()
     * answers false and the client may still be used.
     */
    public void connect() {
        if (!connected) {
            mainHandler.removeCallbacks(connectTask);
            mainHandler.post(connectTask);
        }
    }

    /**
     * A connect still waiting on the main looper is dropped, so onConnected does not follow.
     */
    public void disconnect() {
        mainHandler.removeCallbacks(connectTask);
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return !connected && mainHandler.hasCallbacks(connectTask);
    }

    /**
     * Called when the pending connect completes.
     */
    public void registerConnectionCallbacks(ConnectionCallbacks listener) {
        callbacks.add(listener);
    }

    /**
     * Connecting cannot fail here, so the listener is never called.
     */
    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
    }

    public Context getContext() {
        return context;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        /**
         * Connecting cannot fail here (the services are in the app), so the listener is never called.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * Every API the stand-ins provide is usable through any client, so nothing is recorded.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, new CopyOnWriteArrayList<>(callbacks));
        }
    }
}
