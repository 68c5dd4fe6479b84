// Stand-in for Android's own part around the app, which Robolectric leaves out: granted
// permissions, Bluetooth switched on, receivers paired, the bound service created and started,
// the secure setting mock_location as a phone has it, and time passing for the main looper.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.IBinder;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.obdetia.skypro.gpsmanager.BluetoothGpsProviderService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AndroidHost {
    public final Application app;
    public BluetoothGpsProviderService service;

    public AndroidHost(Application app) {
        this.app = app;
        XGPSReceiver.clear();
        ShadowMockLocationManager.mockLocationApp = false;
        // FileProvider caches the roots it read per authority in a static that outlives an earlier
        // run's data directories in the same sandbox; a new process starts without it.
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public AndroidHost grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        return this;
    }

    public AndroidHost bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        return this;
    }

    /** Pairs one receiver stand-in for each name, e.g. "XGPS160-4C2A11". */
    public AndroidHost pair(String... names) {
        Set<BluetoothDevice> bonded = new HashSet<>();
        for (int i = 0; i < names.length; i++) {
            String address = String.format("00:1C:88:30:%02X:%02X", names[i].length(), i + 1);
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            ShadowBluetoothDevice shadow = shadowOf(device);
            shadow.setName(names[i]);
            shadow.setBondState(BluetoothDevice.BOND_BONDED);
            bonded.add(device);
            XGPSReceiver.add(names[i], address);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        return this;
    }

    public static XGPSReceiver receiver(BluetoothDevice device) {
        return XGPSReceiver.at(device.getAddress());
    }

    /**
     * Creates the service as Android would on bindService and hands its binder to binders. As on
     * Android, a start the app asked for reaches the service before the messages of its binders,
     * which the service then handles in the order they were sent.
     */
    public AndroidHost service() throws ReflectiveOperationException {
        Settings.Secure.putString(app.getContentResolver(), "mock_location", "0");
        service = Robolectric.buildService(BluetoothGpsProviderService.class).create().get();
        IBinder binder = service.onBind(new Intent());
        Field outer = binder.getClass().getDeclaredField("this$0");
        outer.setAccessible(true);
        Handler serviceHandler = (Handler) outer.get(binder);
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            deliverStarts();
            serviceHandler.dispatchMessage(Message.obtain(msg));
            return true;
        }));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothGpsProviderService.class), messenger.getBinder());
        return this;
    }

    private void deliverStarts() {
        Intent started;
        while (service != null && (started = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(started, 0, 1);
        }
    }

    /** Lets ms of real time pass for the app's threads and the main looper alike. */
    public void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            deliverStarts();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }
}
