package com.prirevel.mwm_service;

/**
 * What MWMService reports to its owner: every session state change and every error. The service
 * is passed in so the receiver can read its state, error and device through the getters.
 */
public abstract class MWMCallbacks {

    public abstract void onStateChanged(MWMService service);

    public abstract void onError(MWMService service);
}
