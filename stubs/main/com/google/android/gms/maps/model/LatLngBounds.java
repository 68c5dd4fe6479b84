// Stand-in for Google Maps' LatLngBounds: the smallest latitude/longitude box around the included
// points (it may cross the 180th meridian); play-services-maps needs Google Play services, which
// Robolectric lacks.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    private LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getCenter() {
        double lat = (southwest.latitude + northeast.latitude) / 2;
        double west = southwest.longitude;
        double east = northeast.longitude;
        // A box crossing the 180th meridian has its east edge "behind" the west edge.
        double lon = west <= east ? (west + east) / 2 : (west + east + 360) / 2;
        return new LatLng(lat, lon);
    }

    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN;
        private double east = Double.NaN;

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            double lon = point.longitude;
            if (Double.isNaN(west)) {
                west = lon;
                east = lon;
            } else if (!containsLongitude(lon)) {
                // Grow towards the side that needs the smaller extension.
                double growWest = ((west - lon) % 360 + 360) % 360;
                double growEast = ((lon - east) % 360 + 360) % 360;
                if (growWest < growEast) west = lon;
                else east = lon;
            }
            return this;
        }

        public LatLngBounds build() {
            if (Double.isNaN(west)) throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }

        private boolean containsLongitude(double lon) {
            if (west <= east) return west <= lon && lon <= east;
            return lon >= west || lon <= east;
        }
    }
}
