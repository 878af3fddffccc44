// Stand-in for Google Play services' GoogleMap: keeps the markers, circles and camera it is given and has its view draw them.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private final MapCanvasView view;

    GoogleMap(MapCanvasView view) {
        this.view = view;
    }

    public void setMapType(int type) {
        view.mapType = type;
        view.postInvalidate();
    }

    public void clear() {
        view.markers.clear();
        view.circles.clear();
        view.postInvalidate();
    }

    public void addMarker(MarkerOptions options) {
        view.markers.add(options);
        view.postInvalidate();
    }

    public void addCircle(CircleOptions options) {
        view.circles.add(options);
        view.postInvalidate();
    }

    /**
     * Moves at once; there is no animation.
     */
    public void animateCamera(CameraUpdate update) {
        view.target = update.target;
        view.zoom = update.zoom;
        view.postInvalidate();
    }
}
