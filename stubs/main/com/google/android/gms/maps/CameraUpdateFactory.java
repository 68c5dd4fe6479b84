// Stand-in for Google Maps' CameraUpdateFactory: camera changes to a point, a point and zoom, or a
// box fitted into the map view (Web Mercator, 256 dp tiles); play-services-maps needs Google Play
// services, which Robolectric lacks.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Objects;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        Objects.requireNonNull(latLng, "latLng must not be null");
        return new CameraUpdate((map, current) -> new CameraPosition(latLng, current.zoom));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        Objects.requireNonNull(latLng, "latLng must not be null");
        return new CameraUpdate((map, current) -> new CameraPosition(latLng, zoom));
    }

    /** Centres the box and takes the largest zoom that shows it inside the padding (px). */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        Objects.requireNonNull(bounds, "bounds must not be null");
        return new CameraUpdate((map, current) -> {
            int width = map.getWidth();
            int height = map.getHeight();
            if (width == 0 || height == 0) {
                throw new IllegalStateException("newLatLngBounds(bounds, padding): the map has no size yet");
            }
            double left = GoogleMap.mercatorX(bounds.southwest.longitude);
            double right = GoogleMap.mercatorX(bounds.northeast.longitude);
            if (right < left) right += 1; // the box crosses the 180th meridian
            double top = GoogleMap.mercatorY(bounds.northeast.latitude);
            double bottom = GoogleMap.mercatorY(bounds.southwest.latitude);

            double availableWidth = Math.max(1, width - 2 * padding);
            double availableHeight = Math.max(1, height - 2 * padding);
            double zoomX = log2(availableWidth / ((right - left) * map.worldSize(0)));
            double zoomY = log2(availableHeight / ((bottom - top) * map.worldSize(0)));
            float zoom = (float) Math.min(zoomX, zoomY); // a single point gives +Infinity, clamped by the map

            double centreX = (left + right) / 2;
            LatLng centre = new LatLng(GoogleMap.latitudeAt((top + bottom) / 2), centreX * 360 - 180);
            return new CameraPosition(centre, zoom);
        });
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
