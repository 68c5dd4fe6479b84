// Stand-in for Google Maps' GoogleMap: keeps markers, lines and the camera in memory and calls the
// listeners as a map does; the real map is drawn by the Google Play services app, which
// Robolectric lacks. Camera moves and animations take effect at once. Tests read the map back with
// getMarkers/getPolylines/getCameraPosition and play the user's part with the perform* methods.
package com.google.android.gms.maps;

import android.graphics.PointF;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowLongClickListener {
        void onInfoWindowLongClick(Marker marker);
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    static final float TILE_SIZE_DP = 256;
    static final float MIN_ZOOM = 2;
    static final float MAX_ZOOM = 21;

    private final MapView view;
    private final Owner owner = new Owner();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private Marker infoWindowMarker;
    private int nextMarkerId;

    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnInfoWindowLongClickListener infoWindowLongClickListener;
    private OnInfoWindowCloseListener infoWindowCloseListener;
    private OnMapLoadedCallback mapLoadedCallback;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public final Marker addMarker(MarkerOptions options) {
        checkMainThread();
        Marker marker = new Marker("m" + nextMarkerId++, options, owner);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        checkMainThread();
        Polyline polyline = new Polyline(options, owner);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    /** Removes every marker and line. */
    public final void clear() {
        checkMainThread();
        closeInfoWindow();
        markers.clear();
        polylines.clear();
        view.invalidate();
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final void moveCamera(CameraUpdate update) {
        changeCamera(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    /** The animation ends at once: the camera is at its goal when this returns. */
    public final void animateCamera(CameraUpdate update) {
        changeCamera(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public final void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public final void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public final void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) {
        infoWindowLongClickListener = listener;
    }

    public final void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) {
        infoWindowCloseListener = listener;
    }

    /**
     * The map counts as loaded once its view has a size; the callback is called (posted on the
     * main looper) then, or at once when the view already has one.
     */
    public final void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (callback != null && view.getWidth() > 0 && view.getHeight() > 0) mapLoaded();
    }

    // --- The user's part, for tests (the real map gets these from touches). ---

    /** The user drags or pinches the map to where the update leads. */
    public final void performGesture(CameraUpdate update) {
        changeCamera(update, OnCameraMoveStartedListener.REASON_GESTURE);
    }

    /**
     * The user taps the marker. Unless the click listener consumes it, the marker's info window
     * opens and the camera moves to the marker, as on a real map.
     */
    public final void performMarkerClick(Marker marker) {
        checkOnMap(marker);
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) return;
        marker.showInfoWindow();
        changeCamera(CameraUpdateFactory.newLatLng(marker.getPosition()),
                OnCameraMoveStartedListener.REASON_API_ANIMATION);
    }

    /** The user taps the marker's open info window. */
    public final void performInfoWindowClick(Marker marker) {
        checkInfoWindow(marker);
        if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
    }

    /** The user long-presses the marker's open info window. */
    public final void performInfoWindowLongClick(Marker marker) {
        checkInfoWindow(marker);
        if (infoWindowLongClickListener != null) infoWindowLongClickListener.onInfoWindowLongClick(marker);
    }

    /** The user taps the map away from any marker: an open info window closes. */
    public final void performMapClick(LatLng latLng) {
        checkMainThread();
        closeInfoWindow();
        if (mapClickListener != null) mapClickListener.onMapClick(latLng);
    }

    /** The markers on the map, oldest first. */
    public final List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** The lines on the map, oldest first. */
    public final List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    // --- Used by MapView and CameraUpdateFactory. ---

    int getWidth() {
        return view.getWidth();
    }

    int getHeight() {
        return view.getHeight();
    }

    Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** Width of the whole world in px at the zoom. */
    double worldSize(float zoom) {
        return TILE_SIZE_DP * view.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    /** Where the point is on the view, in px. */
    PointF toScreen(LatLng point) {
        double world = worldSize(camera.zoom);
        double dx = mercatorX(point.longitude) - mercatorX(camera.target.longitude);
        dx -= Math.floor(dx + 0.5); // the nearer copy of the world
        double dy = mercatorY(point.latitude) - mercatorY(camera.target.latitude);
        return new PointF((float) (view.getWidth() / 2.0 + dx * world), (float) (view.getHeight() / 2.0 + dy * world));
    }

    void mapLoaded() {
        final OnMapLoadedCallback callback = mapLoadedCallback;
        if (callback == null) return;
        mapLoadedCallback = null;
        view.postToMain(callback::onMapLoaded);
    }

    /** Web Mercator x of a longitude, 0..1 from west to east. */
    static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Web Mercator y of a latitude, 0..1 from north to south. */
    static double mercatorY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitudeAt(double mercatorY) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - mercatorY) * 2 * Math.PI)) - Math.PI / 2);
    }

    private void changeCamera(CameraUpdate update, int reason) {
        checkMainThread();
        CameraPosition next = update.change.apply(this, camera);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        if (cameraMoveStartedListener != null) cameraMoveStartedListener.onCameraMoveStarted(reason);
        camera = new CameraPosition(next.target, zoom);
        if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
        view.invalidate();
    }

    private void closeInfoWindow() {
        Marker closed = infoWindowMarker;
        if (closed == null) return;
        infoWindowMarker = null;
        view.invalidate();
        if (infoWindowCloseListener != null) infoWindowCloseListener.onInfoWindowClose(closed);
    }

    private void checkOnMap(Marker marker) {
        checkMainThread();
        if (!markers.contains(marker)) throw new IllegalArgumentException("the marker is not on the map");
    }

    private void checkInfoWindow(Marker marker) {
        checkOnMap(marker);
        if (infoWindowMarker != marker) throw new IllegalStateException("the marker's info window is not open");
    }

    private static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("the map must be used on the main thread");
        }
    }

    private class Owner implements Marker.Owner, Polyline.Owner {
        @Override
        public void remove(Marker marker) {
            if (marker == infoWindowMarker) closeInfoWindow();
            markers.remove(marker);
            view.invalidate();
        }

        @Override
        public void showInfoWindow(Marker marker) {
            if (marker == infoWindowMarker || !markers.contains(marker)) return;
            closeInfoWindow();
            infoWindowMarker = marker;
            view.invalidate();
        }

        @Override
        public void changed() {
            view.invalidate();
        }

        @Override
        public void remove(Polyline polyline) {
            polylines.remove(polyline);
            view.invalidate();
        }
    }
}
