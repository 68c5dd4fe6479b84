// Stand-in for Google Maps' CameraUpdate: a change of the camera, worked out against the map it is
// applied to; play-services-maps needs Google Play services, which Robolectric lacks.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Change {
        CameraPosition apply(GoogleMap map, CameraPosition current);
    }

    final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }
}
