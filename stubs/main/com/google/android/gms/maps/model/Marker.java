// Stand-in for Google Maps' Marker: a marker on the in-memory map that GoogleMap.addMarker makes;
// play-services-maps needs Google Play services, which Robolectric lacks.
package com.google.android.gms.maps.model;

public final class Marker {
    /** What the map that owns the markers does for them (implemented by GoogleMap). */
    public interface Owner {
        void remove(Marker marker);

        void showInfoWindow(Marker marker);

        void changed();
    }

    private final String id;
    private final Owner owner;
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;
    private Object tag;

    public Marker(String id, MarkerOptions options, Owner owner) {
        if (options.position == null) throw new IllegalArgumentException("the marker has no position");
        this.id = id;
        this.owner = owner;
        position = options.position;
        title = options.title;
        icon = options.icon;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) throw new IllegalArgumentException("the marker has no position");
        this.position = position;
        owner.changed();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        owner.changed();
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        owner.changed();
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /** Opens this marker's info window; a marker without a title has none. */
    public void showInfoWindow() {
        if (title != null) owner.showInfoWindow(this);
    }

    public void remove() {
        owner.remove(this);
    }
}
