/*
 * Holds one saved geofence for a lock: its mac, which GeofenceManager uses as the geofence request
 * ID, and the centre latitude and longitude. Only the mac can be changed after construction.
 */
package dk.prirevel.danalock.geofence;

public class DLGeofence {

    private String mac;
    private double latitude;
    private double longitude;

    public DLGeofence(String mac, double latitude, double longitude) {
        this.mac = mac;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String toString(){
        return "DLGeofence - mac: " + mac + ", lat: " + latitude + ", lng: " + longitude;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
