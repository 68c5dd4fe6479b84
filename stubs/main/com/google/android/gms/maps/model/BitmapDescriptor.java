// Stand-in for Google Maps' BitmapDescriptor: an opaque handle on a marker image (here the drawable
// resource it names); play-services-maps needs Google Play services, which Robolectric lacks.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
