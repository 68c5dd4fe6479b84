/*
 * Drives the running app under Robolectric after a simulated receiver has been linked. The tests
 * cover the satellites page, the About page and its back handling, leaving the app with two
 * presses of back, and a bound Messenger client that receives calibration reports from the
 * service. The TestApp rule owns the activity, the service host and the simulated receiver. The
 * receiver device and location manager are replaced by the shadows named in the Config annotation.
 * Every test first calls connect, because the pages only fill once data arrives over the link.
 */
package com.obdetia.skypro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;
import com.obdetia.skypro.gpsmanager.BluetoothGpsProviderService;
import com.obdetia.skypro.ui.fragment.AboutFragment;
import com.obdetia.xgpsmanager.CommonValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.ShadowMockLocationManager;
import standin.ShadowReceiverDevice;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowReceiverDevice.class, ShadowMockLocationManager.class})
public class ScreensTest {
    @Rule
    public TestApp app = new TestApp();

    // Starts the app with one paired receiver of the given name and blocks until the link is up.
    // The assertions that follow depend on receiver data already flowing.
    private void connect(String name) {
        app.start(name);
        app.untilConnected();
    }

    @Test
    public void theSatellitesPageShowsEachSystemSeenAndHidesAnUntickedOne() {
        connect("XGPS160-000001");
        ((BottomNavigationViewEx) app.activity.findViewById(R.id.navigation)).setCurrentItem(1);
        TextView title = app.activity.getSupportActionBar().getCustomView().findViewById(R.id.title);
        assertEquals(app.activity.getString(R.string.title_satellites), title.getText().toString());
        LinearLayout boxes = app.activity.findViewById(R.id.visible_layout);
        // Data arrives asynchronously over the simulated link. The test therefore polls until the
        // third system's checkbox is visible and Galileo appears in the count text.
        app.until(() -> boxes.getChildAt(2).getVisibility() == View.VISIBLE && app.text(R.id.tv_number_calculation).contains("GALILEO"));

        assertEquals("GPS", ((CheckBox) boxes.getChildAt(0)).getText().toString());
        assertEquals("GLONASS", ((CheckBox) boxes.getChildAt(1)).getText().toString());
        assertEquals("GALILEO", ((CheckBox) boxes.getChildAt(2)).getText().toString());
        // The fourth checkbox belongs to a system this receiver does not report, so it stays
        // hidden.
        assertEquals(View.GONE, boxes.getChildAt(3).getVisibility());
        assertEquals(app.activity.getString(R.string.three_d_fix), app.text(R.id.tv_fixtype));
        assertTrue(app.text(R.id.tv_number_calculation).contains("GPS: 8"));
        // The GLONASS list holds the same satellites the receiver reports in its GLONASS GSV
        // group.
        assertTrue(app.text(R.id.tv_satellites_calculation).contains("GLONASS: 65, 66, 72, 80"));
        assertTrue(Integer.parseInt(app.text(R.id.tv_avg_snr)) > 0);

        LinearLayout graphs = app.activity.findViewById(R.id.ll_snr_graph);
        // Child 1 of the sky-map axis is taken as the GLONASS layer, at the same index as its
        // checkbox and its SNR graph.
        RelativeLayout glonassLayer = (RelativeLayout) ((RelativeLayout) app.activity.findViewById(R.id.view_map_axis)).getChildAt(1);
        assertEquals(View.VISIBLE, graphs.getChildAt(1).getVisibility());
        ((CheckBox) boxes.getChildAt(1)).setChecked(false);
        // Unticking hides the SNR graph at once. The sky-map layer only empties on a later redraw,
        // so the test runs 1.5 s of time before checking it.
        assertEquals(View.GONE, graphs.getChildAt(1).getVisibility());
        app.host.run(1500);
        assertEquals(0, glonassLayer.getChildCount());
    }

    @Test
    public void aboutShowsTheVersionAndModelAndBackClosesIt() {
        connect("XGPS160-000001");
        app.activity.findViewById(R.id.navigation_about).performClick();
        // Running 50 ms lets the fragment transaction that shows About complete.
        app.host.run(50);
        // The value is the version name followed by the version code in parentheses.
        assertEquals("v1.0 (82)", app.text(R.id.tv_version));
        assertEquals(app.activity.getString(R.string.information_160), app.text(R.id.tv_information));
        assertTrue(app.text(R.id.btn_link_device_info).contains("XGPS160"));

        app.activity.findViewById(R.id.btn_link_device_info).performClick();
        // Each link button starts an ACTION_VIEW intent whose data is one of AboutFragment's link
        // constants.
        Intent link = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(AboutFragment.XGPS160INFO, link.getDataString());
        app.activity.findViewById(R.id.btn_link_other_device_info).performClick();
        assertEquals(AboutFragment.XGPSINFO, shadowOf(app.activity).getNextStartedActivity().getDataString());

        // Back closes About and returns to the Status title without finishing the activity.
        app.activity.onBackPressed();
        app.host.run(50);
        assertNull(app.activity.findViewById(R.id.tv_version));
        TextView title = app.activity.getSupportActionBar().getCustomView().findViewById(R.id.title);
        assertEquals(app.activity.getString(R.string.title_status), title.getText().toString());
        assertFalse(app.activity.isFinishing());

        // About is opened again, and this time switching pages must also remove it.
        app.activity.findViewById(R.id.navigation_about).performClick();
        app.host.run(50);
        ((BottomNavigationViewEx) app.activity.findViewById(R.id.navigation)).setCurrentItem(1);
        app.host.run(50);
        assertNull(app.activity.findViewById(R.id.tv_version));
    }

    @Test
    public void backTwiceOnAPageClosesTheApp() {
        connect("XGPS160-000001");
        // The first back press only shows a toast, and the second one finishes the activity.
        app.activity.onBackPressed();
        assertFalse(app.activity.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
        app.activity.onBackPressed();
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void aBoundClientReceivesTheCalibrationReports() throws Exception {
        connect("XGPS160-000001");
        List<Bundle> reports = new ArrayList<>();
        // The client records only calibration messages. Returning true marks every message as
        // handled.
        Messenger client = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            if (msg.what == BluetoothGpsProviderService.MSG_SEND_TO_CALIBRATION) reports.add(msg.getData());
            return true;
        }));
        // The Boolean object true is sent as the request's payload. replyTo is the Messenger the
        // service answers on.
        Message register = Message.obtain(null, BluetoothGpsProviderService.MSG_SEND_TO_CALIBRATION, true);
        register.replyTo = client;
        // Calling onBind directly yields the service's binder, which is wrapped in a Messenger to
        // send the request.
        new Messenger(app.host.service.onBind(new Intent())).send(register);
        // Waiting for two reports checks that reporting repeats rather than answering once.
        app.until(() -> reports.size() >= 2);
        assertTrue(reports.get(0).containsKey(BluetoothGpsProviderService.KEY_DELTA_X));
        assertTrue(Math.abs(reports.get(0).getInt(BluetoothGpsProviderService.KEY_DELTA_Y)) <= 10);
    }
}
