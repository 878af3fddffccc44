/*
 * Three session events, each handed the MWMBLESession that raised it.
 */
package com.prirevel.mwm_service;

interface MWMBLECallbacks {

    void onConnectionStateChanged(MWMBLESession mwmBLESession);

    void onError(MWMBLESession mwmBLESession);

    void onDataReceived(MWMBLESession mwmBLESession);
}
