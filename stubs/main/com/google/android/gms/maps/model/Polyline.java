// Stand-in for Google Maps' Polyline: a line on the in-memory map that GoogleMap.addPolyline
// makes; play-services-maps needs Google Play services, which Robolectric lacks.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    /** What the map that owns the lines does for them (implemented by GoogleMap). */
    public interface Owner {
        void remove(Polyline polyline);
    }

    private final Owner owner;
    private final List<LatLng> points;
    private final int color;
    private final float width;
    private final boolean geodesic;

    public Polyline(PolylineOptions options, Owner owner) {
        this.owner = owner;
        points = new ArrayList<>(options.points);
        color = options.color;
        width = options.width;
        geodesic = options.geodesic;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    /** Line width in screen pixels. */
    public float getWidth() {
        return width;
    }

    /** Whether the line follows great circles between its points. */
    public boolean isGeodesic() {
        return geodesic;
    }

    public void remove() {
        owner.remove(this);
    }
}
