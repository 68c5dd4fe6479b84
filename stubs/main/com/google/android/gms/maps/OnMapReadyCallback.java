// Stand-in for Google Maps' OnMapReadyCallback: answered by MapView/SupportMapFragment.getMapAsync;
// play-services-maps needs Google Play services, which Robolectric lacks.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
