// Stand-in for Google Play services' map view: draws markers and circles on a plain background, no tiles.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera target is the view's centre (without one, the first circle's or marker's position).
 * Metres become pixels by the web-map scale at the camera zoom; a circle too small to see at that
 * zoom is drawn with a radius of 8 dp.
 */
final class MapCanvasView extends View {

    final List<MarkerOptions> markers = new ArrayList<>();
    final List<CircleOptions> circles = new ArrayList<>();
    int mapType = GoogleMap.MAP_TYPE_NORMAL;
    LatLng target;
    float zoom = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    MapCanvasView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xEA, 0xE6, 0xDF));
        LatLng center = target;
        if (center == null && !circles.isEmpty()) {
            center = circles.get(0).getCenter();
        }
        if (center == null && !markers.isEmpty()) {
            center = markers.get(0).getPosition();
        }
        if (center == null) {
            return;
        }
        // Metres per pixel at this latitude and zoom (256-dp tiles).
        double metresPerPixel = 156543.03392 * Math.cos(Math.toRadians(center.latitude))
                / Math.pow(2, zoom) / density;

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        for (CircleOptions c : circles) {
            if (c.getCenter() == null) {
                continue;
            }
            float[] p = toPixels(c.getCenter(), center, metresPerPixel);
            float r = Math.max((float) (c.getRadius() / metresPerPixel), 8 * density);
            paint.setStrokeWidth(c.getStrokeWidth());
            canvas.drawCircle(p[0], p[1], r, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(0xE5, 0x39, 0x35));
        for (MarkerOptions m : markers) {
            if (m.getPosition() == null) {
                continue;
            }
            float[] p = toPixels(m.getPosition(), center, metresPerPixel);
            float head = 8 * density;
            Path pin = new Path();
            pin.moveTo(p[0], p[1]);
            pin.lineTo(p[0] - head * 0.8f, p[1] - head * 1.6f);
            pin.lineTo(p[0] + head * 0.8f, p[1] - head * 1.6f);
            pin.close();
            canvas.drawPath(pin, paint);
            canvas.drawCircle(p[0], p[1] - head * 2, head, paint);
        }
    }

    private float[] toPixels(LatLng at, LatLng center, double metresPerPixel) {
        double east = (at.longitude - center.longitude) * 111320 * Math.cos(Math.toRadians(center.latitude));
        double north = (at.latitude - center.latitude) * 110540;
        return new float[] {
                (float) (getWidth() / 2f + east / metresPerPixel),
                (float) (getHeight() / 2f - north / metresPerPixel)
        };
    }
}
