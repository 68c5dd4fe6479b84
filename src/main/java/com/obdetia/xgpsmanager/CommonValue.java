package com.obdetia.xgpsmanager;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.obdetia.xgpsmanager.utils.SharedPrefHelper;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * State shared by the screens and the service: the connection, the manager, the page shown and
 * the chosen units with their formatting.
 */
public class CommonValue {
    private static final CommonValue instance = new CommonValue();

    public boolean BT_CONNECTED = false;
    public BluetoothGpsManager gpsManager = null;
    public int Current_Page = 1;

    /** 0 knots, 1 mph, 2 km/h */
    public int Select_Speed = 2;
    /** 0 feet, 1 meters */
    public int Select_Altitude = 1;
    /** 0 degrees minutes seconds, 1 degrees minutes, 2 decimal degrees */
    public int Select_Position = 2;

    private static final Pattern MODEL = Pattern.compile("XGPS\\d{3}|DashPro");

    public static CommonValue getInstance() {
        return instance;
    }

    public void loadPreference(Context context) {
        Select_Speed = SharedPrefHelper.getInt(context, "key_select_speed", Select_Speed);
        Select_Altitude = SharedPrefHelper.getInt(context, "key_select_altitude", Select_Altitude);
        Select_Position = SharedPrefHelper.getInt(context, "key_select_position", Select_Position);
    }

    public void savePreference(Context context) {
        SharedPrefHelper.setInt(context, "key_select_speed", Select_Speed);
        SharedPrefHelper.setInt(context, "key_select_altitude", Select_Altitude);
        SharedPrefHelper.setInt(context, "key_select_position", Select_Position);
    }

    /** The full Bluetooth name of the receiver in use, "" before one is chosen. */
    public String getDeviceName() {
        BluetoothDevice device = gpsManager == null ? null : gpsManager.getCurrentDevice();
        String name = device == null ? null : device.getName();
        return name == null ? "" : name;
    }

    /** The model part of the device name, e.g. "XGPS160" for "XGPS160-A1B2C3". */
    public String getModelName() {
        Matcher matcher = MODEL.matcher(getDeviceName());
        return matcher.find() ? matcher.group() : getDeviceName();
    }

    public String getPositionString(int degree, float mins, String direction) {
        if (Select_Position == 0) {
            int wholeMins = (int) mins;
            float secs = (mins - wholeMins) * 60;
            return String.format(Locale.US, "%d\u00B0%02d'%05.2f\" %s", degree, wholeMins, secs, direction);
        } else if (Select_Position == 1) {
            return String.format(Locale.US, "%d\u00B0%07.4f' %s", degree, mins, direction);
        }
        return String.format(Locale.US, "%.6f\u00B0 %s", degree + mins / 60.0, direction);
    }

    /** Formats signed decimal degrees with positive or negative as the direction letter. */
    public String getPositionString(double value, String positive, String negative) {
        double abs = Math.abs(value);
        int degree = (int) abs;
        return getPositionString(degree, (float) ((abs - degree) * 60), value < 0 ? negative : positive);
    }

    /** speed in m/s, as XGPSParser.getSpeed gives it */
    public String getSpeedString(String speed) {
        float mps = Float.parseFloat(speed);
        if (Select_Speed == 0) {
            return String.format(Locale.US, "%.1f knots", mps * 3.6f / 1.852f);
        } else if (Select_Speed == 1) {
            return String.format(Locale.US, "%.1f mph", mps * 3.6f / 1.609344f);
        }
        return String.format(Locale.US, "%.1f km/h", mps * 3.6f);
    }

    /** altitude in meters, as XGPSParser.getAltitude gives it; "--" without a 3D fix */
    public String getAltitudeString(String altitude, int fixType) {
        if (fixType < 3 || altitude == null || altitude.isEmpty()) {
            return "--";
        }
        float meters = Float.parseFloat(altitude);
        if (Select_Altitude == 0) {
            return String.format(Locale.US, "%.0f ft", meters / 0.3048f);
        }
        return String.format(Locale.US, "%.1f m", meters);
    }
}
