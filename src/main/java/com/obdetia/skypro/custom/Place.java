package com.obdetia.skypro.custom;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * A mark on the Mark & Trace map, kept as JSON under key_mark_list. While it has a marker, its
 * position is the marker's, so a moved marker is saved where it stands.
 */
@JsonAdapter(Place.Serializer.class)
public class Place {
    private float latitude;
    private float longitude;
    private String title;
    private Date date;
    private transient Marker marker;

    public Place(float latitude, float longitude, String title) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.title = title;
    }

    public LatLng getLatLng() {
        if (marker != null) {
            latitude = (float) marker.getPosition().latitude;
            longitude = (float) marker.getPosition().longitude;
        }
        return new LatLng(latitude, longitude);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    /** Writes the fields with the position taken from the marker; reading stays Gson's own. */
    static class Serializer implements JsonSerializer<Place> {
        @Override
        public JsonElement serialize(Place place, Type type, JsonSerializationContext context) {
            LatLng latLng = place.getLatLng();
            JsonObject json = new JsonObject();
            json.addProperty("latitude", (float) latLng.latitude);
            json.addProperty("longitude", (float) latLng.longitude);
            json.addProperty("title", place.title);
            json.add("date", context.serialize(place.date));
            return json;
        }
    }
}
