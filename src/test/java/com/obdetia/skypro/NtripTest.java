/*
 * Robolectric tests for the NTRIP screen. Before each test a local caster starts that accepts the
 * user "rover" with the password "secret". The app's DGPS client is pointed at that caster. The
 * tests check the chosen mount point, the received-bytes label, the receiver's DGPS flag, whether
 * the fields are locked, and the saved preferences. The caster's client count shows whether the
 * app is connected.
 */
package com.obdetia.skypro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;
import com.obdetia.xgpsmanager.CommonValue;
import com.obdetia.xgpsmanager.XGPSParser;
import com.obdetia.xgpsmanager.utils.SharedPrefHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.NtripCaster;
import standin.ShadowMockLocationManager;
import standin.ShadowReceiverDevice;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowReceiverDevice.class, ShadowMockLocationManager.class})
public class NtripTest {
    @Rule
    public TestApp app = new TestApp();
    private NtripCaster caster;

    @Before
    public void startCaster() throws Exception {
        // A new caster is used for each test, so its client count starts fresh.
        caster = new NtripCaster("rover", "secret");
    }

    @After
    public void stopCaster() throws Exception {
        caster.stop();
    }

    // Reads the "N bytes" label; any other text counts as 0, so waits on bytes() > 0 simply keep
    // polling until data arrives.
    private long bytes() {
        String text = app.text(R.id.tv_data_received);
        return text.endsWith(" bytes") ? Long.parseLong(text.replace(" bytes", "")) : 0;
    }

    private void openNtrip(String password) {
        app.start("XGPS160-000001");
        // Waits for a nonzero latitude in degrees, since choosing the nearest mount point needs a
        // position.
        app.until(() -> CommonValue.getInstance().BT_CONNECTED && XGPSParser.getInstance().getLatitudeDegree() != 0);
        ((BottomNavigationViewEx) app.activity.findViewById(R.id.navigation)).setCurrentItem(3);
        app.host.run(100);
        app.activity.findViewById(R.id.btn_ntrip).performClick();
        app.host.run(100);
        ((EditText) app.activity.findViewById(R.id.et_host)).setText("127.0.0.1");
        ((EditText) app.activity.findViewById(R.id.et_port)).setText(String.valueOf(caster.getPort()));
        ((EditText) app.activity.findViewById(R.id.et_userid)).setText("rover");
        ((EditText) app.activity.findViewById(R.id.et_password)).setText(password);
        // Turning DGPS on connects with the values typed into the fields above.
        app.activity.findViewById(R.id.btn_dgps_on_off).performClick();
    }

    @Test
    public void dgpsOnPicksTheNearestMountPointAndPassesItsCorrectionsToTheReceiver() {
        openNtrip("secret");
        // The automatic choice lands on SEOUL, and corrections start to arrive.
        app.until(() -> app.text(R.id.btn_mount_point).equals("SEOUL") && bytes() > 0);
        // The connection fields stay locked while DGPS is on.
        assertFalse(app.activity.findViewById(R.id.et_host).isEnabled());
        long first = bytes();
        // More bytes arriving and the receiver reporting DGPS show that the corrections reached
        // it.
        app.until(() -> bytes() > first && XGPSParser.getInstance().getIsDGPS());

        app.activity.findViewById(R.id.btn_dgps_on_off).performClick();
        // Turning DGPS off drops the connection, unlocks the fields and stores key_network as
        // false; the true default proves false was written.
        app.until(() -> caster.clients == 0);
        assertTrue(app.activity.findViewById(R.id.et_host).isEnabled());
        assertFalse(SharedPrefHelper.getBool(app.activity, "key_network", true));

        app.activity.onBackPressed();
        ((BottomNavigationViewEx) app.activity.findViewById(R.id.navigation)).setCurrentItem(0);
        // Back on the first tab, the DGPS indicator is hidden.
        app.until(() -> app.activity.findViewById(R.id.tv_dgps).getVisibility() == View.GONE);
    }

    @Test
    public void theMountPointListShowsDistancesAndAutoSelectTakesTheNearest() {
        openNtrip("secret");
        app.until(() -> app.text(R.id.btn_mount_point).equals("SEOUL") && bytes() > 0);
        app.activity.findViewById(R.id.btn_mount_point).performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, list.getListView().getAdapter().getCount());
        // Each list row has the name, two tabs and the distance; BUSAN is between 320 and 330 km
        // away.
        assertTrue(list.getListView().getAdapter().getItem(0).toString().matches("BUSAN\t\t32\\d\\.\\d km"));
        shadowOf(list).clickOnItem(0);
        app.until(() -> bytes() > 0 && caster.clients == 1);
        // Picking a row reconnects to that mount point and saves its name.
        assertEquals("BUSAN", SharedPrefHelper.getString(app.activity, "key_mount_point", ""));
        ToggleButton dgps = app.activity.findViewById(R.id.btn_dgps_on_off);
        dgps.performClick();
        app.until(() -> caster.clients == 0);
        dgps.performClick();
        // Turning DGPS off and on again reconnects to the saved mount point.
        app.until(() -> caster.clients == 1 && bytes() > 0);

        ((ToggleButton) app.activity.findViewById(R.id.btn_auto_select)).performClick();
        // Auto select returns to the nearest mount point and keeps a single connection.
        app.until(() -> app.text(R.id.btn_mount_point).equals("SEOUL") && caster.clients == 1);

        app.activity.findViewById(R.id.btn_mount_point).performLongClick();
        // A long click clears the stored mount point; the "x" default shows that an empty string
        // was written.
        assertEquals("", SharedPrefHelper.getString(app.activity, "key_mount_point", "x"));
    }

    @Test
    public void autoSelectKeepsTheMountPointWhileNoneIsLocated() throws Exception {
        // Preferences are set before the app starts, so it reads them at launch.
        SharedPrefHelper.setBool(app.host.app, "key_network", true);
        SharedPrefHelper.setString(app.host.app, "key_mount_point", "BUSAN");
        SharedPrefHelper.setString(app.host.app, "key_server", "127.0.0.1");
        SharedPrefHelper.setString(app.host.app, "key_port", String.valueOf(caster.getPort()));
        // With the caster stopped, no source table and so no mount point location ever comes.
        caster.stop(); // no source table, so no mount point location, comes
        app.startWithoutFix("XGPS160-000001");
        app.untilConnected();
        ((BottomNavigationViewEx) app.activity.findViewById(R.id.navigation)).setCurrentItem(3);
        app.host.run(100);
        app.activity.findViewById(R.id.btn_ntrip).performClick();
        app.host.run(100);
        ((ToggleButton) app.activity.findViewById(R.id.btn_auto_select)).performClick();
        app.host.run(300);
        // Auto select keeps BUSAN while there is nothing to choose from.
        assertEquals("BUSAN", app.text(R.id.btn_mount_point));
    }

    @Test
    public void aRefusedLoginShowsTheErrorAndUnlocksTheFields() {
        openNtrip("wrong");
        app.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The refusal shows as a dialog whose message contains 401; DGPS turns back off, the
        // fields unlock and key_network is stored as false.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("401"));
        assertFalse(((ToggleButton) app.activity.findViewById(R.id.btn_dgps_on_off)).isChecked());
        assertTrue(app.activity.findViewById(R.id.et_password).isEnabled());
        assertFalse(SharedPrefHelper.getBool(app.activity, "key_network", true));
    }

    @Test
    public void withTheNetworkOptionOnCorrectionsStartAtTheFirstFix() {
        SharedPrefHelper.setBool(app.host.app, "key_network", true);
        SharedPrefHelper.setBool(app.host.app, "key_auto_mountpoint", true);
        SharedPrefHelper.setString(app.host.app, "key_server", "127.0.0.1");
        SharedPrefHelper.setString(app.host.app, "key_port", String.valueOf(caster.getPort()));
        SharedPrefHelper.setString(app.host.app, "key_user", "rover");
        SharedPrefHelper.setString(app.host.app, "key_password", "secret");
        app.start("XGPS160-000001");
        // With the stored options on, corrections start without any clicks once the fix comes,
        // over one connection.
        app.until(() -> app.activity.findViewById(R.id.tv_dgps).getVisibility() == View.VISIBLE);
        assertEquals(1, caster.clients);
    }
}
