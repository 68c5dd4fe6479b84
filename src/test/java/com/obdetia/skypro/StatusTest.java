/*
 * Tests the Status page's values and the mock-location switch against the simulated receiver.
 * Values appear first in the default units: km/h, metres and decimal degrees. After knots, feet
 * and DMS are chosen on the setup page, the same values appear in those units. Ticking the mock
 * checkbox feeds fixes into the phone's GPS test provider when the shadow reports this app as the
 * mock-location app. Otherwise the app opens the developer settings, or shows an
 * AlertDialogActivity message when no activity can handle that request.
 */
package com.obdetia.skypro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.provider.Settings;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;

import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;
import com.obdetia.skypro.ui.activity.AlertDialogActivity;
import com.obdetia.xgpsmanager.CommonValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.ShadowMockLocationManager;
import standin.ShadowReceiverDevice;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowReceiverDevice.class, ShadowMockLocationManager.class})
public class StatusTest {
    @Rule
    public TestApp app = new TestApp();

    @Test
    public void showsTheReceiversValuesInTheUnitsChosenOnSetup() {
        app.start("XGPS160-000001");
        // 36.0 km/h is the receiver's 10 m/s × 3.6.
        app.until(() -> app.text(R.id.tv_speed).equals("36.0 km/h"));
        app.until(() -> app.text(R.id.tv_device_name).contains("XGPS160-000001"));
        app.until(() -> app.text(R.id.tv_firmware_version).equals("1.0.0"));
        assertEquals("87%", app.text(R.id.tv_battery_level));
        assertTrue(app.text(R.id.tv_latitude).matches("37\\.56\\d{4}° N"));
        assertTrue(app.text(R.id.tv_longitude).matches("126\\.9\\d{5}° E"));
        assertTrue(app.text(R.id.tv_altitude).matches("\\d+\\.\\d m"));
        assertTrue(app.text(R.id.tv_heading).endsWith("˚ T"));
        // The receiver's DOP values are rated excellent horizontally and good vertically.
        assertEquals(app.activity.getString(R.string.excellent), app.text(R.id.tv_horizontal));
        assertEquals(app.activity.getString(R.string.good), app.text(R.id.tv_vertical));
        // The DGPS label stays hidden for this receiver's fix.
        assertEquals(View.GONE, app.activity.findViewById(R.id.tv_dgps).getVisibility());

        BottomNavigationViewEx bar = app.activity.findViewById(R.id.navigation);
        // Page 3 is the setup page, where the unit buttons are.
        bar.setCurrentItem(3);
        app.host.run(100);
        app.activity.findViewById(R.id.btn_knots).performClick();
        app.activity.findViewById(R.id.btn_feet).performClick();
        app.activity.findViewById(R.id.btn_position_dms).performClick();
        bar.setCurrentItem(0);
        // The same 10 m/s reads as 19.4 knots.
        app.until(() -> app.text(R.id.tv_speed).equals("19.4 knots"));
        assertTrue(app.text(R.id.tv_altitude).matches("\\d+ ft"));
        assertTrue(app.text(R.id.tv_latitude).matches("37°3\\d'\\d\\d\\.\\d\\d\" N"));

        // A charging receiver reporting a 500 current must show the trickle-charging text.
        app.receiver().charging = true;
        app.receiver().chargingCurrent = 500;
        app.until(() -> app.text(R.id.tv_battery_level).startsWith(app.activity.getString(R.string.trickle_charging)));
    }

    @Test
    public void theMockLocationCheckboxMakesTheFixesThePhonesTestProvider() {
        app.start("XGPS160-000001");
        Settings.Secure.putString(app.activity.getContentResolver(), "mock_location", null); // absent, as on newer Android
        app.until(() -> app.text(R.id.tv_speed).equals("36.0 km/h"));
        LocationManager locationManager = (LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE);

        // The shadow reports this app as the selected mock-location app.
        ShadowMockLocationManager.mockLocationApp = true;
        ((CheckBox) app.activity.findViewById(R.id.cb_mock_gps)).setChecked(true);
        app.until(() -> locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null);
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // The test provider's fix carries the receiver's speed, accuracy, satellite count in the
        // "satellites" extra, and latitude.
        assertEquals(10f, location.getSpeed(), 0.01f);
        assertEquals(13f, location.getAccuracy(), 0.01f);
        assertEquals(15, location.getExtras().getInt("satellites"));
        assertEquals(37.567, location.getLatitude(), 0.01);

        ((CheckBox) app.activity.findViewById(R.id.cb_mock_gps)).setChecked(false);
        // After unticking and running 1.5 s, the provider reports no last location and is
        // disabled.
        app.host.run(1500);
        assertNull(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        assertFalse(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    @Test
    public void withoutLeaveToMockTheDeveloperSettingsOpenOrTheMessageShows() {
        app.start("XGPS160-000001");
        app.untilConnected();
        // The shadow now reports that this app is not the mock-location app.
        ShadowMockLocationManager.mockLocationApp = false;
        ((CheckBox) app.activity.findViewById(R.id.cb_mock_gps)).setChecked(true);
        app.host.run(100);
        // The first attempt opens the developer settings through the application context.
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(app.host.app).getNextStartedActivity().getAction());

        // checkActivities(true) makes starting an activity that no app can handle fail, so the
        // second attempt falls back to the alert activity.
        shadowOf(app.host.app).checkActivities(true);
        ((CheckBox) app.activity.findViewById(R.id.cb_mock_gps)).setChecked(false);
        ((CheckBox) app.activity.findViewById(R.id.cb_mock_gps)).setChecked(true);
        app.host.run(100);
        Intent alert = shadowOf(app.host.app).getNextStartedActivity();
        assertEquals(AlertDialogActivity.class.getName(), alert.getComponent().getClassName());
        // The alert receives its text through AlertDialogActivity.MESSAGE_KEY.
        assertEquals(app.activity.getString(R.string.enable_developer_mode), alert.getStringExtra(AlertDialogActivity.MESSAGE_KEY));
    }
}
