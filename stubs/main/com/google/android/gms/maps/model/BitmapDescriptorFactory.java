// Stand-in for Google Maps' BitmapDescriptorFactory: makes marker image handles; play-services-maps
// needs Google Play services, which Robolectric lacks.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
