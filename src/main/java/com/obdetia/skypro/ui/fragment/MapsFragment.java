/*
 * Shows a recorded track on a map. setLocationList stores the points and requests the map
 * asynchronously. When the map is ready, drawMap fits the camera to the bounds of all points and
 * draws them as a red line with start and end markers. mGoogleMap is assigned in onMapReady, so
 * drawPolyLineOnMap works only after that callback has run. If the view has no width yet, drawing
 * waits for the map-loaded callback so the padding can be computed from a real width.
 */
package com.obdetia.skypro.ui.fragment;

import android.graphics.Color;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class MapsFragment extends SupportMapFragment implements OnMapReadyCallback {

    private double minLat = 0;
    private double minLng = 0;
    private double maxLat = 0;
    private double maxLng = 0;

    private ArrayList<LatLng> mLocationList;
    private GoogleMap mGoogleMap;

    public void setLocationList(ArrayList<LatLng> locationList) {
        mLocationList = locationList;

        // Each call schedules another onMapReady, which redraws the map from the latest list.
        getMapAsync(this);
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        // With no list set, the map is left untouched.
        if(mLocationList == null) return;

        int width = getView().getWidth();
        mGoogleMap = googleMap;

        // A width of 0 means the view is not laid out yet and would give zero padding, so the
        // width is read again once the map has loaded.
        if(width == 0) {
            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    drawMap(getView().getWidth(), mGoogleMap);
                }
            });
        }
        else {
            drawMap(width, googleMap);
        }
    }

    private void drawMap(int width, GoogleMap googleMap) {
        // An empty list returns early because LatLngBounds.Builder.build() fails when no point has
        // been included.
        if(mLocationList == null || mLocationList.isEmpty()) return;

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (LatLng latLng: mLocationList) {
            builder.include(latLng);
        }

        LatLngBounds bounds = builder.build();

        // The padding is 10% of the view width using integer division; for example, 1080 px gives
        // 108 px.
        int padding = width * 10 / 100;

        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        // The camera jumps to the centre of the bounds first, then animates to the fitted zoom.
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(bounds.getCenter()));
        googleMap.animateCamera(cu);

        drawPolyLineOnMap(mLocationList);
    }

    /**
     * The line is drawn from list, but the markers use the first and last entries of
     * mLocationList, so that field must be non-empty and mGoogleMap must be set.
     */
    public void drawPolyLineOnMap(List<LatLng> list) {
        PolylineOptions polyOptions = new PolylineOptions();
        polyOptions.color(Color.RED);
        polyOptions.width(5);
        polyOptions.addAll(list);

        // Clearing first stops repeated draws from stacking lines and markers.
        mGoogleMap.clear();
        mGoogleMap.addPolyline(polyOptions);

        mGoogleMap.addMarker(new MarkerOptions()
                .position(mLocationList.get(0))
                .title("start"));

        mGoogleMap.addMarker(new MarkerOptions()
                .position(mLocationList.get(mLocationList.size() - 1))
                .title("end"));
    }

    public void onBackPressed() {
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction().remove(this).commit();
        // Removes this fragment and also pops the back stack entry.
        fragmentManager.popBackStack();
    }
}
