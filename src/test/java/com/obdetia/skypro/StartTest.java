/*
 * Tests startup and the Bluetooth link under Robolectric. Without a paired receiver the app opens
 * on Status and prompts for pairing; with one it connects through the service. The model decides
 * the bar and the parser mode: XGPS160 gives 4 items and mode 2, XGPS150 gives 3 and mode 1, and
 * XGPS360 gives 5 and mode 3. Further tests cover the picker shown for several paired receivers,
 * the request to turn Bluetooth on, a refused permission, and dropped links with their retries and
 * ACL broadcasts. Connection state is read from the CommonValue singleton, and retries are checked
 * by running the host for a fixed time.
 */
package com.obdetia.skypro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;
import com.obdetia.skypro.ui.activity.MainActivity;
import com.obdetia.xgpsmanager.CommonValue;
import com.obdetia.xgpsmanager.XGPSParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ShadowMockLocationManager;
import standin.ShadowReceiverDevice;
import standin.XGPSReceiver;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowReceiverDevice.class, ShadowMockLocationManager.class})
public class StartTest {
    @Rule
    public TestApp app = new TestApp();

    // All three bars exist in the layout. The helper returns the first visible one, or null when
    // none is shown.
    private BottomNavigationViewEx visibleBar() {
        for (int id : new int[]{R.id.navigation, R.id.navigation150, R.id.navigation500}) {
            BottomNavigationViewEx bar = app.activity.findViewById(id);
            if (bar.getVisibility() == View.VISIBLE) return bar;
        }
        return null;
    }

    @Test
    public void opensOnStatusWithTheDefaultBarAndAsksToPairWithoutAReceiver() {
        // Starting with no receiver name means nothing is paired.
        app.start();
        TextView title = app.activity.getSupportActionBar().getCustomView().findViewById(R.id.title);
        assertEquals(app.activity.getString(R.string.title_status), title.getText().toString());
        assertEquals(4, visibleBar().getMenu().size());
        assertTrue(app.activity.findViewById(R.id.tv_device_name).isShown());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.activity.getString(R.string.no_bonded_device), shadowOf(dialog).getMessage().toString());
        // The positive button of the pairing prompt opens the system Bluetooth settings.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.host.run(50);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void connectsToTheOneReceiverThroughTheService() {
        app.start("XGPS160-4C2A11");
        app.untilConnected();
        assertEquals(2, XGPSParser.getInstance().getParserMode());
        assertEquals(4, visibleBar().getMenu().size());
        app.until(() -> app.text(R.id.tv_device_name).contains("XGPS160-4C2A11"));

        // Android destroys the service: the link closes and is not retried
        XGPSReceiver receiver = app.receiver();
        // Calling onDestroy directly stands for the system destroying the service.
        app.host.service.onDestroy();
        staysDisconnected();
        assertFalse(receiver.isConnected());
    }

    @Test
    public void theBarAndParserModeFollowTheModel() {
        app.start("XGPS150-000001");
        app.untilConnected();
        assertEquals(3, visibleBar().getMenu().size());
        assertEquals(1, XGPSParser.getInstance().getParserMode());
    }

    @Test
    public void severalReceiversArePickedFromAList() {
        // Three paired devices, one of them not an XGPS model, produce a picker that lists all
        // three.
        app.start("XGPS160-000001", "DashPro-0002", "XGPS360-000003");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        int xgps360 = 0;
        while (!dialog.getListView().getAdapter().getItem(xgps360).toString().startsWith("XGPS360")) xgps360++;
        shadowOf(dialog).clickOnItem(xgps360);
        app.untilConnected();
        assertEquals("XGPS360-000003", CommonValue.getInstance().getDeviceName());
        assertEquals(5, visibleBar().getMenu().size());
        assertEquals(3, XGPSParser.getInstance().getParserMode());
    }

    @Test
    public void asksToTurnBluetoothOnAndGoesOnWhenItIs() {
        // With the adapter off, the app asks for ACTION_REQUEST_ENABLE and does not connect.
        app.host.bluetooth(false);
        app.start("XGPS160-000001");
        Intent request = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertFalse(CommonValue.getInstance().BT_CONNECTED);

        app.host.bluetooth(true);
        // The adapter is turned on before RESULT_OK is delivered, so the connection attempt that
        // follows finds Bluetooth enabled.
        shadowOf(app.activity).receiveResult(request, Activity.RESULT_OK, null);
        app.untilConnected();
    }

    @Test
    public void aRefusedPermissionWarnsAndOpensTheAppSettings() {
        app.host.pair("XGPS160-000001");
        // The activity is built directly rather than through app.start, and the test expects it to
        // show the permission warning.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.allow_permission), shadowOf(dialog).getMessage().toString());
        assertFalse(CommonValue.getInstance().BT_CONNECTED);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.host.run(50);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The permission request may itself be recorded as a started activity, and it is skipped
        // if it comes first.
        if (settings.getAction().endsWith("REQUEST_PERMISSIONS")) settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        // The settings intent points at the app's own package.
        assertEquals("package:com.obdetia.skypro", settings.getDataString());
    }

    @Test
    public void aDroppedLinkShowsNotConnectedAndIsRetried() {
        app.start("XGPS160-000001");
        app.until(() -> app.text(R.id.tv_device_name).contains("XGPS160"));
        XGPSReceiver receiver = app.receiver();

        // Switching the receiver off must show "not connected" on the page and "Disconnected" in
        // the notification.
        receiver.setOn(false);
        app.until(() -> app.text(R.id.tv_device_name).equals(app.activity.getString(R.string.not_connected)));
        assertEquals("Disconnected", app.notificationText());
        staysDisconnected();
        assertEquals(app.activity.getString(R.string.not_connected), app.text(R.id.tv_device_name));

        // the sky map, opened while disconnected, fills again once the link is back
        ((BottomNavigationViewEx) app.activity.findViewById(R.id.navigation)).setCurrentItem(1);
        // The sky map was opened while disconnected. Once the link is back, it must reach six
        // child layers with the first one filled.
        receiver.setOn(true);
        ViewGroup skyMap = app.activity.findViewById(R.id.view_map_axis);
        app.until(() -> CommonValue.getInstance().BT_CONNECTED && skyMap.getChildCount() == 6
                && ((ViewGroup) skyMap.getChildAt(0)).getChildCount() > 0);
    }

    /** The service retries every second; none of the retries links to a receiver that is off. */
    private void staysDisconnected() {
        // Running 2.5 s allows at least two retries.
        app.host.run(2500);
        assertFalse(CommonValue.getInstance().BT_CONNECTED);
    }

    @Test
    public void anAclDisconnectOfTheReceiverClosesTheLink() {
        app.start("XGPS160-000001");
        app.untilConnected();
        XGPSReceiver receiver = app.receiver();
        // The receiver is off before the ACL broadcast is sent, so the closed link is not opened
        // again.
        receiver.setOn(false);
        BluetoothDevice device = CommonValue.getInstance().gpsManager.getCurrentDevice();
        app.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        app.until(() -> !CommonValue.getInstance().BT_CONNECTED);
        staysDisconnected();

        receiver.setOn(true);
        // With the receiver on, an ACL_CONNECTED broadcast for the same device brings the link
        // back.
        app.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        app.until(() -> CommonValue.getInstance().BT_CONNECTED && app.text(R.id.tv_device_name).contains("XGPS160"));
    }
}
