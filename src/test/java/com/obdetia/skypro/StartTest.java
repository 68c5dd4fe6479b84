package com.obdetia.skypro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;
import com.obdetia.skypro.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AndroidHost;
import standin.ShadowReceiverDevice;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReceiverDevice.class)
public class StartTest {
    @Test
    public void opensOnStatusWithTheDefaultBarAndAsksToPairWithoutAReceiver() {
        AndroidHost host = new AndroidHost(RuntimeEnvironment.getApplication()).grantPermissions().bluetooth(true).pair().service();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.run(100);

        TextView title = activity.getSupportActionBar().getCustomView().findViewById(R.id.title);
        assertEquals(activity.getString(R.string.title_status), title.getText().toString());
        BottomNavigationViewEx bar = activity.findViewById(R.id.navigation);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(4, bar.getMenu().size());
        assertTrue(activity.findViewById(R.id.tv_device_name).isShown());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.no_bonded_device), org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
    }
}
