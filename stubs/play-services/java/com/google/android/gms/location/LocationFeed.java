// Stand-in helper for Google Play services' fused location source: fixes come from Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Fixes are taken from the passive provider, which sees every fix any provider makes, so
 * GPS and network fixes both arrive. A request on the best enabled provider keeps that provider
 * producing fixes; its own listener does nothing. Delivery is on the main looper.
 */
abstract class LocationFeed implements android.location.LocationListener {

    private final LocationManager manager;

    private final android.location.LocationListener driver = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    LocationFeed(Context context) {
        manager = locationManager(context);
    }

    void start(long intervalMillis, boolean fine) {
        Looper main = Looper.getMainLooper();
        manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, intervalMillis, 0, this, main);

        Criteria criteria = new Criteria();
        criteria.setAccuracy(fine ? Criteria.ACCURACY_FINE : Criteria.ACCURACY_COARSE);
        String best = manager.getBestProvider(criteria, true);
        if (best != null && !LocationManager.PASSIVE_PROVIDER.equals(best)) {
            manager.requestLocationUpdates(best, intervalMillis, 0, driver, main);
        }
    }

    void stop() {
        manager.removeUpdates(this);
        manager.removeUpdates(driver);
    }

    abstract void onFix(Location location);

    @Override
    public void onLocationChanged(Location location) {
        onFix(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * The newest last-known fix over all providers; of equally new ones the most accurate. Null
     * when no provider has a fix.
     */
    static Location lastKnown(Context context) {
        LocationManager lm = locationManager(context);
        Location best = null;
        for (String provider : lm.getAllProviders()) {
            Location l = lm.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (best == null || l.getTime() > best.getTime()
                    || (l.getTime() == best.getTime() && l.getAccuracy() < best.getAccuracy())) {
                best = l;
            }
        }
        return best;
    }

    // The application's LocationManager, the same one whichever context the caller holds.
    private static LocationManager locationManager(Context context) {
        return (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
