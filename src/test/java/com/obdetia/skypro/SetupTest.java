/*
 * Tests the setup page against the simulated receiver and a local firmware server. Settings
 * clicked in the UI must reach the receiver and be read back from it when the page is shown again.
 * The tests also cover the XGPS150-only section, cold start results that depend on the receiver's
 * acknowledgement, and firmware updates offered after connecting or on demand, including their
 * failure cases. Dialog text is read through ShadowAlertDialog. The server, when a test creates
 * one, is stopped after that test.
 */
package com.obdetia.skypro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;

import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;
import com.obdetia.xgpsmanager.CommonValue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import standin.FirmwareServer;
import standin.ShadowMockLocationManager;
import standin.ShadowReceiverDevice;
import standin.XGPSReceiver;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowReceiverDevice.class, ShadowMockLocationManager.class})
public class SetupTest {
    @Rule
    public TestApp app = new TestApp();
    // Only the firmware tests create a server, so the field stays null otherwise and the After
    // method checks for that.
    private FirmwareServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    // A firmware version of "1.0.0" on the status page shows that the receiver's info has arrived.
    // XGPS150 models use their own three-item bar, which is why their setup page index is 2 rather
    // than 3. Running 300 ms lets the page load before the receiver is returned.
    private XGPSReceiver connect(String name, int setupPage) {
        app.start(name);
        app.until(() -> app.text(R.id.tv_firmware_version).equals("1.0.0"));
        ((BottomNavigationViewEx) app.activity.findViewById(name.contains("150") ? R.id.navigation150 : R.id.navigation)).setCurrentItem(setupPage);
        app.host.run(300);
        return app.receiver();
    }

    private boolean selected(int id) {
        return app.activity.findViewById(id).isSelected();
    }

    // Returns "" when no dialog exists or the latest one is closed, so polling code can compare
    // strings without null checks.
    private String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? "" : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void settingsReachTheReceiverAndComeBackFromIt() {
        XGPSReceiver receiver = connect("XGPS160-000001", 3);
        // These are the receiver's starting settings, as the page reads them after opening.
        app.until(() -> selected(R.id.btn_driving) && selected(R.id.btn_record_always) && selected(R.id.btn_not_overwrite));
        assertEquals("1Hz", app.text(R.id.btn_streaming_rate));
        assertEquals("1sec", app.text(R.id.btn_logging_interval));

        app.activity.findViewById(R.id.btn_pedestrian).performClick();
        app.activity.findViewById(R.id.btn_record_no).performClick();
        app.activity.findViewById(R.id.btn_overwrite).performClick();
        app.activity.findViewById(R.id.btn_streaming_mix).performClick();
        app.activity.findViewById(R.id.btn_log_gpx).performClick();
        app.activity.findViewById(R.id.btn_streaming_rate).performClick();
        // Item 1 of the rate list is 2 Hz, which the receiver stores as rateHz 2 and the button
        // shows as "2Hz".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        app.activity.findViewById(R.id.btn_logging_interval).performClick();
        // Item 2 of the interval list makes the receiver store 5, which the button shows as
        // "0.5sec". The receiver value therefore counts tenths of a second.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Only the last command sent is awaited. The assertions after it rely on the earlier
        // commands having been handled first.
        app.until(() -> receiver.logInterval == 5);
        assertEquals(2, receiver.drivingMode);
        assertEquals(2, receiver.rateHz);
        assertEquals(2, receiver.streamFormat);
        assertEquals(2, receiver.logFormat);
        assertTrue(!receiver.recordAlways && receiver.overwrite);

        BottomNavigationViewEx bar = app.activity.findViewById(R.id.navigation);
        bar.setCurrentItem(0);
        app.host.run(100);
        // Selection states are changed directly, without clicks, so nothing is sent. Reopening the
        // page must replace them with the receiver's values.
        app.activity.findViewById(R.id.btn_record_always).setSelected(true);
        app.activity.findViewById(R.id.btn_streaming_nmea).setSelected(true);
        bar.setCurrentItem(3);
        app.until(() -> selected(R.id.btn_record_no) && selected(R.id.btn_streaming_mix) && selected(R.id.btn_pedestrian));
        assertTrue(selected(R.id.btn_overwrite) && selected(R.id.btn_log_gpx));
        assertEquals("2Hz", app.text(R.id.btn_streaming_rate));
        assertEquals("0.5sec", app.text(R.id.btn_logging_interval));
    }

    @Test
    public void theXgps150ShowsItsOwnSectionAndSwitchesTo5Hz() {
        // The XGPS150 bar has three items, and its setup page sits at index 2.
        XGPSReceiver receiver = connect("XGPS150-000001", 2);
        assertTrue(app.activity.findViewById(R.id.ll_custom150).isShown());
        assertTrue(!app.activity.findViewById(R.id.ll_custom160).isShown());
        app.activity.findViewById(R.id.btn_streaming_5hz).performClick();
        app.until(() -> receiver.rateHz == 5);
        app.activity.findViewById(R.id.btn_streaming_5hz).setSelected(false);
        app.activity.findViewById(R.id.btn_streaming_1hz).performClick();
        app.until(() -> receiver.rateHz == 1);
    }

    @Test
    public void coldStartAnswersByTheReceiversAcknowledgement() {
        XGPSReceiver receiver = connect("XGPS160-000001", 3);
        app.activity.findViewById(R.id.btn_cold_start).performClick();
        // The result dialog is checked right after the click, with no wait.
        assertEquals(app.activity.getString(R.string.cold_start_success), dialogMessage());

        // Once the receiver stops acknowledging commands, the same click must end in the failure
        // message.
        receiver.answerCommands = false;
        app.activity.findViewById(R.id.btn_cold_start).performClick();
        assertEquals(app.activity.getString(R.string.cold_start_fail), dialogMessage());
    }

    @Test
    public void anUpdateOfferedAfterConnectingBringsTheReceiverToTheNewVersion() throws Exception {
        // Version 1.2.0 with a 48 KiB image is published before the app starts, so the check made
        // after connecting offers it.
        server = new FirmwareServer().publish("XGPS160", "1.2.0", 48 * 1024);
        app.start("XGPS160-000001");
        app.until(() -> dialogMessage().startsWith("Firmware 1.2.0 is available"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The success message is formatted with the model name.
        String success = String.format(app.activity.getString(R.string.firmware_update_success), "XGPS160");
        app.until(() -> dialogMessage().equals(success));
        XGPSReceiver receiver = app.receiver();
        // The update is checked on the receiver itself and then on the status page.
        assertEquals("1.2.0", receiver.firmwareVersion);
        app.until(() -> app.text(R.id.tv_firmware_version).equals("1.2.0"));
    }

    /** Checks for an update, accepts the 1.3.0 offered and waits for the failure message. */
    private void acceptTheOfferedUpdateUntilItFails() {
        // The helper waits for the 1.3.0 offer, accepts it and waits for the generic failure
        // message.
        app.activity.findViewById(R.id.btn_check_update).performClick();
        app.until(() -> dialogMessage().startsWith("Firmware 1.3.0"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String failed = app.activity.getString(R.string.firmware_update_fail);
        app.until(() -> dialogMessage().equals(failed));
    }

    @Test
    public void checkUpdateTellsWhatTheServerSaysAndWhatWentWrong() throws Exception {
        // The server offers the same version the receiver already runs.
        server = new FirmwareServer().publish("XGPS160", "1.0.0", 48 * 1024);
        XGPSReceiver receiver = connect("XGPS160-000001", 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the check after connecting, up to date
        app.activity.findViewById(R.id.btn_check_update).performClick();
        app.until(() -> dialogMessage().equals("XGPS160 firmware 1.0.0 is up to date."));

        // The first failure case uses a 20 KiB image while the receiver behaves normally.
        server.publish("XGPS160", "1.3.0", 20 * 1024);
        acceptTheOfferedUpdateUntilItFails();

        // The second case uses a 40 KiB image on a receiver set to fail flashing, and the version
        // must stay at 1.0.0.
        server.publish("XGPS160", "1.3.0", 40 * 1024);
        receiver.badFlash = true;
        acceptTheOfferedUpdateUntilItFails();
        assertEquals("1.0.0", receiver.firmwareVersion);

        // The third case uses a 32 KiB image on a receiver that flashes but does not confirm, and
        // the version must still stay at 1.0.0.
        server.publish("XGPS160", "1.3.0", 32 * 1024);
        receiver.badFlash = false;
        receiver.ignoreConfirm = true;
        acceptTheOfferedUpdateUntilItFails();
        assertEquals("1.0.0", receiver.firmwareVersion);

        // With the receiver switched off and the link down, a check asks the user to check the
        // connection.
        receiver.setOn(false);
        app.until(() -> !CommonValue.getInstance().BT_CONNECTED);
        app.activity.findViewById(R.id.btn_check_update).performClick();
        app.until(() -> dialogMessage().equals(app.activity.getString(R.string.check_connection)));
    }
}
