/*
 * Serves as a JUnit rule around each test. before() uses reflection to null the fragments'
 * self-typed statics, copy fresh field values into the XGPSParser and CommonValue singletons and
 * empty NtripClient's static lists, then builds an AndroidHost with Bluetooth on and the service
 * bound. A test then calls start or startWithoutFix and drives time with until or host.run,
 * reading results through notificationText, text and receiver.
 */
package com.obdetia.skypro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.widget.TextView;

import com.obdetia.skypro.ui.activity.MainActivity;
import com.obdetia.xgpsmanager.BluetoothGpsManager;
import com.obdetia.xgpsmanager.CommonValue;
import com.obdetia.xgpsmanager.NtripClient;
import com.obdetia.xgpsmanager.XGPSParser;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.AndroidHost;
import standin.XGPSReceiver;

/**
 * The app started as the run example starts it, one test at a time: the statics the app keeps
 * between starts are reset before, and the link is closed after.
 */
public class TestApp extends ExternalResource {
    public AndroidHost host;
    public MainActivity activity;

    @Override
    protected void before() throws Exception {
        // Only static fields whose type is the fragment class itself are nulled, so no instance
        // kept there from an earlier test's activity carries over; other statics keep their
        // values.
        for (String name : new String[]{"Status", "Satellites", "Trips", "TripDetail", "Mark", "Setup", "Ntrip", "About"}) {
            Class<?> fragment = Class.forName("com.obdetia.skypro.ui.fragment." + name + "Fragment");
            for (Field field : fragment.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == fragment) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // The singletons are reset in place rather than replaced, so code still holding the old
        // reference sees the fresh values.
        renew(XGPSParser.getInstance(), new XGPSParser());
        renew(CommonValue.getInstance(), new CommonValue());
        for (String list : new String[]{"mountPoints", "mountPointLocations"}) {
            Field field = NtripClient.class.getDeclaredField(list);
            field.setAccessible(true);
            ((List<?>) field.get(null)).clear();
        }
        // The AndroidHost constructor empties the XGPSReceiver registry, and service() creates the
        // service and registers its messenger for bindService, so both exist before any activity
        // is built.
        host = new AndroidHost(RuntimeEnvironment.getApplication()).bluetooth(true).service();
    }

    /**
     * Copies every instance field declared on the singleton's own class from fresh, which its
     * constructor just built; superclass fields are not touched, and statics are skipped because
     * fresh shares them anyway.
     */
    private static void renew(Object singleton, Object fresh) throws IllegalAccessException {
        for (Field field : singleton.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            field.setAccessible(true);
            field.set(singleton, field.get(fresh));
        }
    }

    @Override
    protected void after() {
        BluetoothGpsManager manager = CommonValue.getInstance().gpsManager;
        CommonValue.getInstance().gpsManager = null;
        XGPSReceiver.clear();
        if (manager != null) {
            manager.disable();
            // Polls every 20 ms, for at most 3000 ms, until the manager is neither running nor
            // enabled; if it is still busy then, the test ends anyway after 50 ms more.
            long end = System.currentTimeMillis() + 3000;
            while ((manager.isRunning() || manager.isEnabled()) && System.currentTimeMillis() < end) sleep(20);
            sleep(50);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /** Grants the permissions, pairs receivers of these names and starts MainActivity. */
    public TestApp start(String... names) {
        // Receivers are paired before the activity is built, so its setup already sees them
        // bonded.
        host.grantPermissions().pair(names);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return this;
    }

    /** As start, with receivers that send no fix until their streaming is switched on. */
    public TestApp startWithoutFix(String... names) {
        host.grantPermissions().pair(names);
        // Every bonded XGPSReceiver is set to not streaming before setup, so no position arrives
        // until a test switches streaming back on.
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) AndroidHost.receiver(device).streaming = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return this;
    }

    /** Lets the app run until the condition holds, failing after twenty seconds. */
    public void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before each 50 ms step, so one already true returns at once;
        // the deadline is asserted only while it is false.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.run(50);
        }
    }

    /** Lets the app run until the service has handled the link: it sets the parser mode before it says "Connected". */
    public void untilConnected() {
        // The && keeps notificationText from running before BT_CONNECTED is true.
        until(() -> CommonValue.getInstance().BT_CONNECTED && "Connected".equals(notificationText()));
    }

    public String notificationText() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    public String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public XGPSReceiver receiver() {
        return AndroidHost.receiver(CommonValue.getInstance().gpsManager.getCurrentDevice());
    }
}
