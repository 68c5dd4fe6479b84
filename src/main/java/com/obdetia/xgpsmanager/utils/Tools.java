package com.obdetia.xgpsmanager.utils;

public class Tools {
    /**
     * Great-circle distance between two points in degrees, by the spherical law of cosines. unit
     * "K" gives kilometres, "N" nautical miles, anything else statute miles.
     */
    public static double getDistance(double lat1, double lon1, double lat2, double lon2, String unit) {
        double theta = Math.toRadians(lon1 - lon2);
        double a = Math.toRadians(lat1);
        double b = Math.toRadians(lat2);
        double cos = Math.sin(a) * Math.sin(b) + Math.cos(a) * Math.cos(b) * Math.cos(theta);
        double miles = Math.toDegrees(Math.acos(Math.min(1.0, Math.max(-1.0, cos)))) * 60 * 1.1515;
        if ("K".equals(unit)) {
            return miles * 1.609344;
        } else if ("N".equals(unit)) {
            return miles * 0.8684;
        }
        return miles;
    }
}
