package com.prirevel.mwm_service;

interface callback_interfaces {

    void onConnectionStateChanged(MWMBLESession mwmBLESession);

    void onError(MWMBLESession mwmBLESession);

    void onDataReceived(MWMBLESession mwmBLESession);
}
