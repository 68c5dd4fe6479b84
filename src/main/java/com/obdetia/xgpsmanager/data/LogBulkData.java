package com.obdetia.xgpsmanager.data;

import java.util.Locale;

/**
 * One recorded point of a trip.
 */
public class LogBulkData {
    private final String date;
    private final int tod;
    private final float latitude;
    private final float longitude;
    private final float altitude;
    private final float speed;

    /**
     * @param date "yyyy/MM/dd" in UTC
     * @param tod  time of day in UTC seconds
     * @param speed in km/h
     */
    public LogBulkData(String date, int tod, float latitude, float longitude, float altitude, float speed) {
        this.date = date;
        this.tod = tod;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.speed = speed;
    }

    public String getDate() {
        return date;
    }

    public int getTod() {
        return tod;
    }

    public String getTodString() {
        return String.format(Locale.US, "%02d:%02d:%02d", tod / 3600, tod % 3600 / 60, tod % 60);
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public float getAltitude() {
        return altitude;
    }

    public float getSpeed() {
        return speed;
    }
}
