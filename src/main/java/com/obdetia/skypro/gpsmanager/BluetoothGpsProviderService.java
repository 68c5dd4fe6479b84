/*
 * Runs a Bluetooth GPS link as a service and relays its events to the app's UI and, optionally, to
 * Android's location system. Bound clients send Messages through mMessenger to register a fragment
 * and reply Messenger, pick a device, switch a mock GPS provider on or off, or switch calibration
 * forwarding. Picking a device creates one BluetoothGpsManager, which calls this class back
 * through XGPSListener. Most callbacks are reposted to the main looper and passed to
 * mCurrentFragment. Location callbacks also push a mock Location built from the shared XGPSParser,
 * and disconnects trigger a reconnect through the manager published in CommonValue until onDestroy
 * clears it.
 */
package com.obdetia.skypro.gpsmanager;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.obdetia.skypro.R;
import com.obdetia.skypro.ui.activity.AlertDialogActivity;
import com.obdetia.skypro.ui.activity.MainActivity;
import com.obdetia.skypro.ui.fragment.BaseFragment;
import com.obdetia.skypro.ui.fragment.NtripFragment;
import com.obdetia.xgpsmanager.BluetoothGpsManager;
import com.obdetia.xgpsmanager.CommonValue;
import com.obdetia.xgpsmanager.XGPSListener;
import com.obdetia.xgpsmanager.XGPSParser;
import com.obdetia.xgpsmanager.data.LogBulkData;
import com.obdetia.xgpsmanager.data.LogData;
import com.obdetia.xgpsmanager.data.SettingInfo;
import com.obdetia.xgpsmanager.utils.DLog;
import com.obdetia.xgpsmanager.utils.SharedPrefHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Acts both as the bound service for in-app clients and as the listener that the Bluetooth manager
 * reports parsed GPS events to.
 */
public class BluetoothGpsProviderService extends Service implements XGPSListener  {

    private static final String LOG_TAG = "XGPS190";
    /**
     * Intent to be send by other applications to request the started of XGPS190
     */
    public static final String ACTION_START_GPS_PROVIDER = "com.obdetia.xgpsmanager.intent.action.START_GPS_PROVIDER";

    /**
     * Null until the first MSG_SEND_TO_XGPS_DEVICE with a valid address. While it is non-null,
     * later device messages are ignored, so one service instance drives only one connection.
     */
    private BluetoothGpsManager gpsManager = null;
    /**
     * The same id is used by startForeground and changeNotificationText, so status updates replace
     * the foreground notification instead of adding a new one.
     */
    private int NOTIFICATION_ID = 1002;
    /**
     * Built only in onStartCommand on Android O and later. changeNotificationText reuses it and is
     * guarded by the same version check.
     */
    private NotificationCompat.Builder mNotificationBuilder;

    /*
     * Messages for Activity Communication
     */
    public static final int MSG_REGISTER_CLIENT = 1;
    /**
     * MSG_SEND_TO_CALIBRATION is used in both directions: inbound it switches forwarding, outbound
     * it carries the delta bundle.
     */
    public static final int MSG_SEND_TO_SERVICE = 3;
    public static final int MSG_SEND_TO_ACTIVITY = 4;
    public static final int MSG_SEND_TO_XGPS_DEVICE = 5;
    public static final int MSG_SEND_TO_MOCK_ENABLED = 6;
    public static final int MSG_SEND_TO_CALIBRATION = 7;

    /**
     * Reply Messenger taken from the latest SERVICE, XGPS_DEVICE or CALIBRATION message. It stays
     * null until one of these arrives, and both send helpers need it.
     */
    private Messenger mClient = null;
    /**
     * Received as a plain object in msg.obj, which only works when the client runs in the same
     * process, because Messenger can carry only Parcelable objects across processes.
     */
    private BaseFragment mCurrentFragment = null;

    /*
     * Preferences
     */
    public static final String PREF_START_GPS_PROVIDER = "startGps";
    public static final String PREF_GPS_LOCATION_PROVIDER = "gpsLocationProviderKey";
    public static final String PREF_TRACK_RECORDING = "trackRecording";
    public static final String PREF_TRACK_FILE_DIR = "trackFileDirectory";
    public static final String PREF_TRACK_FILE_PREFIX = "trackFilePrefix";
    public static final String PREF_BLUETOOTH_DEVICE = "bluetoothDevice";
    public static final String PREF_ABOUT = "about";
    public static final String PREF_CONNECTION_RETRIES = "connectionRetries";

    /**
     * Becomes true only after addSetProvider succeeds and false only after delProvider succeeds.
     * It gates every setMockLocation call.
     */
    private boolean mMockGpsEnabled = false;
    /**
     * The mock uses the standard GPS provider's name, so other apps reading that provider receive
     * the device's fixes.
     */
    private String mMockProvider = LocationManager.GPS_PROVIDER;
    private BluetoothDevice mSelectedDevice = null;
    /**
     * Set by MSG_SEND_TO_CALIBRATION. updateCalibrationInfo sends deltas only while it is true.
     */
    private boolean mCalibrationEnabled = false;

    public static final String KEY_DELTA_X = "delta_x";
    public static final String KEY_DELTA_Y = "delta_y";

    public static final String ACTION_STOP_GPS_PROVIDER = "com.obdetia.xgpsmanager.intent.action.STOP_GPS_PROVIDER";
    public static final String ACTION_CONFIGURE_SIRF_GPS = "com.obdetia.xgps190.gpsmanager.intent.action.CONFIGURE_SIRF_GPS";
    public static final String ACTION_START_TRACK_RECORDING = "org.obdetia.android.gps.bluetooth.tracker.nmea.intent.action.START_TRACK_RECORDING";
    public static final String ACTION_STOP_TRACK_RECORDING = "org.obdetia.android.gps.bluetooth.tracker.nmea.intent.action.STOP_TRACK_RECORDING";

    public static final int MESSAGE_WRITE = 3;

    public static final int MESSAGE_READ = 2;

    /* sirf gps */
    public static final String PREF_SIRF_GPS = "sirfGps";
    public static final String PREF_SIRF_ENABLE_GGA = "enableGGA";
    public static final String PREF_SIRF_ENABLE_GLL = "enableGLL";
    public static final String PREF_SIRF_ENABLE_GSA = "enableGSA";
    public static final String PREF_SIRF_ENABLE_GSV = "enableGSV";
    public static final String PREF_SIRF_ENABLE_RMC = "enableRMC";
    public static final String PREF_SIRF_ENABLE_VTG = "enableVTG";
    public static final String PREF_SIRF_ENABLE_ZDA = "enableZDA";
    public static final String PREF_SIRF_ENABLE_SBAS = "enableSBAS";
    public static final String PREF_SIRF_ENABLE_STATIC_NAVIGATION = "enableStaticNavigation";

    public static final String PREF_FORCE_ENABLE_PROVIDER = "forceEnableProvider";

    public static final String PREF_MOCK_GPS_NAME = "mockGpsName";

    public static final String PREF_REPLACE_STD_GPS = "replaceStdtGps";

    public static final String PREF_SIRF_ENABLE_NMEA = "enableNMEA";

    /**
     * Endpoint for messages sent to the service.
     */
    private final Messenger mMessenger = new Messenger(new Handler(new Handler.Callback() {
        // Returning false lets the Handler's own handleMessage run as well. Message codes not
        // listed below are ignored.
        @Override
        public boolean handleMessage(Message msg) {

            DLog.v("ControlService - message what : " + msg.what + " , msg.obj " + msg.obj);
            switch (msg.what) {
                case MSG_SEND_TO_SERVICE:
                    mClient = msg.replyTo;
                    // The cast fails with ClassCastException if the client passes anything other
                    // than a BaseFragment.
                    mCurrentFragment = (BaseFragment) msg.obj;
                    break;
                case MSG_SEND_TO_XGPS_DEVICE:
                    mClient = msg.replyTo;
                    BluetoothDevice device = (BluetoothDevice) msg.obj;
                    onStartGPSManager(device);
                    break;
                case MSG_SEND_TO_MOCK_ENABLED:
                    // Unboxing cast: msg.obj must be a Boolean. A null obj throws here.
                    boolean enabled = (boolean) msg.obj;
                    if (enabled) {
                        // The LocationManager is fetched only on the enable path. If a disable
                        // comes before any enable, delProvider receives null, and the resulting
                        // exception is caught there and passed to throwException.
                        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        addSetProvider(mLocationManager,mMockProvider);
                    }else {
                        delProvider(mLocationManager,mMockProvider);
                    }
                    break;
                case MSG_SEND_TO_CALIBRATION:
                    mClient = msg.replyTo;
                    DLog.e("MSG_SEND_TO_CALIBRATION in service");
                    mCalibrationEnabled = (boolean) msg.obj;
                    break;
            }

            return false;
        }
    }));
    /**
     * Latches after NTRIP has been auto-started once, and nothing in this class sets it back to
     * false. getSelectedMountPoint also depends on it being set.
     */
    private boolean isCheckDGPS = false;
    /**
     * Stays null until mock GPS is first enabled. setMockLocation returns early while it is null.
     */
    protected LocationManager mLocationManager;
    private static final String TAG = BluetoothGpsProviderService.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Handles the stop action first. Any other action makes the service foreground with a "Waiting
     * for Connection" notification on O and later.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DLog.v("******* start Service onStartCommand " + intent.getAction());

        if (ACTION_STOP_GPS_PROVIDER.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // The channel id is the starting intent's package, and the builder below uses the same id,
        // so the intent is expected to carry a package.
        String CHANNEL_ID = intent.getPackage();
        // Below O no channel, builder or foreground notification is created, and notification text
        // updates are skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Android Test",
                    NotificationManager.IMPORTANCE_LOW);

            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);

            Intent notifyIntent = new Intent(this, MainActivity.class);

            PendingIntent notifyPendingIntent;
            // Android 12 and later require an explicit mutability flag, so FLAG_MUTABLE is passed
            // there and FLAG_UPDATE_CURRENT on older versions.
            notifyPendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_MUTABLE) :
                    PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

            Toast.makeText(this, "Creating Notification", Toast.LENGTH_SHORT).show();

            mNotificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(getApplicationContext().getResources().getString(R.string.app_name))
                    .setContentText("Waiting for Connection")
                    .setContentIntent(notifyPendingIntent)
                    .setSmallIcon(R.drawable.small_icon)
                    .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                    .setOngoing(true);

            startForeground(NOTIFICATION_ID, mNotificationBuilder.build());
        }
        // NOT_STICKY: if the system kills the service, it is not recreated until something starts
        // it again.
        return START_NOT_STICKY;
    }


    /**
     * Requires onStartCommand to have run on O or later so that mNotificationBuilder exists. The
     * text is changed on the kept builder and reposted under the same id.
     */
    private void changeNotificationText(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationBuilder.setContentText(text);

            // Since the notification already exists we call .notify with the id of
            // the original notification
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
        }
    }


    @Override
    public void onDestroy() {
        // Closes the link, and clears the shared reference so that no reconnect retry follows.
        if (gpsManager != null) gpsManager.disable();
        // Clearing the shared reference is what stops the delayed reconnect runnable posted by
        // connected(false) from calling enable again.
        CommonValue.getInstance().gpsManager = null;
        gpsManager = null;
        super.onDestroy();
    }

    /**
     * When binding to the service, we return an interface to our messenger
     * for sending messages to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    /**
     * mClient must already be set by an earlier message. A RemoteException, which means the
     * client's process is gone, is swallowed and the message is dropped.
     */
    private void sendMsgToActivity(int sendValue) {
        try {
            Bundle bundle = new Bundle();
            bundle.putInt("fromService", sendValue);
            bundle.putString("test", "abcdefg");
            Message msg = Message.obtain(null, MSG_SEND_TO_ACTIVITY);
            msg.setData(bundle);
            mClient.send(msg);
        } catch (RemoteException e) {
        }
    }

    /**
     * Same delivery rules as sendMsgToActivity: mClient must be set, and a dead client is ignored
     * silently.
     */
    private void send(int what, Bundle bundle) {
        Message msg = null;
        try {
            msg = Message.obtain(null, what);
            msg.setData(bundle);
            mClient.send(msg);
        } catch (RemoteException re) {
        }
    }

    /**
     * Only the first call with a valid address has an effect. An address that fails
     * BluetoothAdapter.checkBluetoothAddress (uppercase "XX:XX:XX:XX:XX:XX" form) stops the whole
     * service instead.
     */
    private void onStartGPSManager(BluetoothDevice device) {

        if (gpsManager == null) {
            if (BluetoothAdapter.checkBluetoothAddress(device.getAddress())) {
                mSelectedDevice = device;
                gpsManager = new BluetoothGpsManager(this, device.getAddress(),100, this);
                // Published globally so the reconnect runnable in connected() and other components
                // reach the same manager instance.
                CommonValue.getInstance().gpsManager = gpsManager;
                gpsManager.enable();
            } else {
                stopSelf();
            }
        }
    }

    /**
     * Like the other UI callbacks, it posts to the main looper and checks mCurrentFragment inside
     * the runnable, because the fragment may change or be unset before the post runs.
     */
    @Override
    public void receiveNtripData(long size) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCurrentFragment != null) {
                    mCurrentFragment.receiveNtripData(size);
                }
            }
        });
    }

    @Override
    public void onNtripError(String msg) {
        // Clears the network flag that updateLocationInfo checks before auto-starting NTRIP.
        SharedPrefHelper.setBool(this, "key_network", false);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCurrentFragment != null) {
                    mCurrentFragment.onNtripError(msg);
                }
            }
        });
    }

    @Override
    public void updateLocationInfo() {

        if(!isCheckDGPS) {
            if (SharedPrefHelper.getBool(this, "key_network", false)) {
                // A latitude or longitude of exactly 0.0 is treated as no fix yet, so the NTRIP
                // start waits for a real position.
                if ((XGPSParser.getInstance().getLatitude() != 0.0f) && (XGPSParser.getInstance().getLongitude() != 0.0f)) {
                    isCheckDGPS = true;
                    boolean auto_mountpoint = SharedPrefHelper.getBool(this, "key_auto_mountpoint", false);
                    // Auto mode passes an empty mount point. Otherwise the saved one is used, and
                    // it defaults to empty if none is stored.
                    String mountpoint = auto_mountpoint ? "" : SharedPrefHelper.getString(this, "key_mount_point", "");
                    // mCurrentFragment must be non-null here. While NtripFragment is showing the
                    // start is skipped, but isCheckDGPS stays latched, so it is not retried on
                    // later fixes.
                    if (mCurrentFragment.getClass() != NtripFragment.class) {
                        gpsManager.startNtrip(mountpoint);
                    }
                }
            }
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The mock location is pushed before the fragment refresh, both on the main thread
                // and only while the mock provider is installed.
                if (mMockGpsEnabled) {
                    setMockLocation(mLocationManager, mMockProvider);
                }

                if (mCurrentFragment != null) {
                    mCurrentFragment.updateLocationInfo();
                }
            }
        });
    }

    @Override
    public void updateSatellitesInfo(int type) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCurrentFragment != null) {
                    mCurrentFragment.updateSatellitesInfo(type);
                }
            }
        });
    }

    @Override
    public void updateSatellitesInfoADSB() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCurrentFragment != null) {
                    mCurrentFragment.updateSatellitesInfoADSB();
                }
            }
        });
    }


    @Override
    public void updateGPSVoltage() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCurrentFragment != null) {
                    mCurrentFragment.updateGPSVoltage();
                }
            }
        });
    }

    @Override
    public void updateFirmwareInfo() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCurrentFragment != null) {
                    mCurrentFragment.updateFirmwareInfo();
                }
            }
        });
    }

    /**
     * Updates the global flag right away. The fragment is notified on the main thread, and the
     * connected and disconnected branches then schedule their follow-ups.
     */
    @Override
    public void connected(final boolean isConnect, final int error) {

        CommonValue.getInstance().BT_CONNECTED = isConnect;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCurrentFragment != null) {
                    mCurrentFragment.connected(isConnect, error);
                }
            }
        });

        if (isConnect) {

            if (mSelectedDevice != null) {
                // The parser's mode is chosen from the Bluetooth device name, so it must be set
                // before parsing data from the new connection.
                XGPSParser.getInstance().setParserMode(mSelectedDevice.getName());
            }

            changeNotificationText("Connected");

            // The firmware version request is delayed by 1500 ms after the connection is reported.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    XGPSParser.getInstance().requestFirmwareVersion();
                }
            }, 1500);

        } else {
            changeNotificationText("Disconnected");
            // Reconnects after 1000 ms through CommonValue, not the field, so the retry is
            // cancelled once onDestroy has nulled the shared reference.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (CommonValue.getInstance().gpsManager != null) {
                        CommonValue.getInstance().gpsManager.enable();
                    }
                }
            }, 1000);
        }
    }

    @Override
    public void connecting(BluetoothDevice device) {

    }

    @Override
    public void updateConfidenceInfo() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCurrentFragment != null) {
                    mCurrentFragment.updateConfidenceInfo();
                }
            }
        });
    }

    /**
     * Converts a speed string by dividing by 3.6, then keeps it for unit "K" or multiplies by
     * 1.852 for unit "N". For example "36","K" gives 10.0, and "10","N" gives 10/3.6*1.852 ≈
     * 5.144. A null or empty argument, or any other unit, returns 0. A non-numeric speed throws
     * NumberFormatException to the caller.
     */
    public float parseNmeaSpeed(String speed, String unit) {
        float spd;
        float result = 0.0f;

        if ((speed != null) && (unit != null) && (!speed.equals("")) && (!unit.equals(""))) {
            spd = Float.parseFloat(speed);
            spd = spd / 3.6f;

            if (unit.equals("K")) {
                result = spd;
            } else if (unit.equals("N")) {
                result = spd * 1.852f;
            }
        }

        return result;
    }

    /**
     * Sends the parser's X/Y deltas to mClient under KEY_DELTA_X and KEY_DELTA_Y, but only while
     * calibration forwarding is switched on.
     */
    @Override
    public void updateCalibrationInfo() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCalibrationEnabled) {
                    Bundle bundle = new Bundle();
                    bundle.putInt(KEY_DELTA_X, XGPSParser.getInstance().getDeltaX());
                    bundle.putInt(KEY_DELTA_Y, XGPSParser.getInstance().getDeltaY());
                    send(MSG_SEND_TO_CALIBRATION, bundle);

                }
            }
        });
    }

    @Override
    public void updateADSBStatus(boolean isSelected) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCurrentFragment != null) {
                    mCurrentFragment.updateADSBStatus(isSelected);
                }
            }
        });
    }

    @Override
    public void updateTrafficInfo() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCurrentFragment != null) {
                    mCurrentFragment.updateTrafficInfo();
                }
            }
        });
    }

    @Override
    public void updateDrivingMode(int drivingMode) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCurrentFragment != null) {
                    mCurrentFragment.updateDrivingMode(drivingMode);
                }
            }
        });
    }

    @Override
    public void updateSettings(SettingInfo settingInfo) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCurrentFragment != null) {
                    mCurrentFragment.updateSettings(settingInfo);
                }
            }
        });
    }

    @Override
    public void getLogListComplete(ArrayList<LogData> list) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCurrentFragment != null) {
                    mCurrentFragment.getLogListComplete(list);
                }
            }
        });
    }

    @Override
    public void getLogDetailProgress(int resultCount) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCurrentFragment != null) {
                    mCurrentFragment.getLogDetailProgress(resultCount);
                }
            }
        });
    }

    @Override
    public void getLogDetailComplete(ArrayList<LogBulkData> list) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCurrentFragment != null) {
                    mCurrentFragment.getLogDetailComplete(list);
                }
            }
        });
    }

    /**
     * Starts NTRIP with the chosen mount point only after the first-fix latch is set and when
     * NtripFragment is not showing. mCurrentFragment must be non-null. The fragment is told about
     * the mount point in every case.
     */
    @Override
    public void getSelectedMountPoint(String mountpoint) {
        if (isCheckDGPS) {
            if (mCurrentFragment.getClass() != NtripFragment.class) {
                gpsManager.startNtrip(mountpoint);
            }
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCurrentFragment != null) {
                    mCurrentFragment.getSelectedMountPoint(mountpoint);
                }

            }
        });
    }

    @Override
    public void throwException(Exception e) {
        // Only an exact SecurityException matches, because getClass() equality excludes
        // subclasses. Every other exception is only logged.
        if (e.getClass() == SecurityException.class) {
            DLog.e(e.getMessage());
            // Opens the developer settings screen from the service context, which needs
            // FLAG_ACTIVITY_NEW_TASK. If no activity handles that screen, a one-shot PendingIntent
            // shows AlertDialogActivity with the enable_developer_mode message instead.
            try {
                Intent in = new Intent();
                in.setAction(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplication().getApplicationContext().startActivity(in);
            } catch (ActivityNotFoundException ae) {
                Bundle bundle = new Bundle();
                bundle.putString(AlertDialogActivity.MESSAGE_KEY, getResources().getString(R.string.enable_developer_mode));
                Intent i = new Intent(getApplicationContext(), AlertDialogActivity.class);
                i.putExtras(bundle);
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_ONE_SHOT);
                try {
                    pendingIntent.send();
                } catch (PendingIntent.CanceledException ce) {
                    DLog.e("Exception : " + ce.getMessage());
                }
            }
        } else {
            DLog.e(e.getMessage());
        }
    }

    /**
     * Registers the test provider without network, satellite or cell requirements and with no
     * cost. It supports altitude, speed and bearing, with medium power and fine accuracy. The mock
     * flag is set only if registration and enabling both succeed.
     */
    private void addSetProvider(LocationManager lm,String mockProviderName) {
        DLog.e("addSetProvider");
        try {
            // Throws SecurityException when the app may not provide mock locations. throwException
            // then sends the user to developer settings.
            lm.addTestProvider(mockProviderName, false, false, false, false, true, true, true, Criteria.POWER_MEDIUM, Criteria.ACCURACY_FINE);

            if (!lm.isProviderEnabled(mockProviderName)) {
                lm.setTestProviderEnabled(mockProviderName, true);
                DLog.e("isProviderEnabled");
            }

            mMockGpsEnabled = true;
            Toast.makeText(getApplicationContext(), "Mock Gps Enabled!", Toast.LENGTH_LONG).show();

        } catch (SecurityException se) {
            throwException(se);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a Location from the parser's current values and submits it as the test provider's
     * fix.
     */
    private void setMockLocation(LocationManager lm, String mockProviderName) {
        if (lm == null) {
            return;
        }

        long timeStamp = parseTime(XGPSParser.getInstance().getTime());
        double lat = 0.0d;
        double lng = 0.0d;
        double alt = 0.0d;
        float speed = 0.0f;
        float heading = 0.0f;
        int satellitesNum = 0;

        float accuracy = 0.0f;

        // ugly, but needed: convert all the latitude/longitudes to what Android needs...
        try {
            // Fields are parsed in order, so a failure partway keeps earlier values and leaves the
            // rest at 0. For example, a bad altitude keeps lat/lng but sends zero altitude, speed,
            // accuracy, satellites and heading.
            XGPSParser parser = XGPSParser.getInstance();
            lat = getPosition(parser.getLatitudeDegree(), parser.getLatitudeMins(), parser.getLatitudeDirection()); // double lat
            lng = getPosition(parser.getLongitudeDegree(), parser.getLongitudeMins(), parser.getLongitudeDirection()); // double lng
            alt = Double.parseDouble(parser.getAltitude()); // double alt
            speed = Float.parseFloat(parser.getSpeed());
            accuracy = parser.getVdop() * 10f; // "fake" an accuracy of 10 times the VDOP
            satellitesNum = parser.getSatellitesNum();
            heading = Float.parseFloat(parser.getHeading());
        } catch (NumberFormatException nfe) {
            throwException(nfe);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Location l = new Location(mockProviderName);
            l.setTime(timeStamp);
            l.setLatitude(lat);
            l.setLongitude(lng);
            l.setAltitude(alt);
            l.setBearing(heading);
            l.setAccuracy(accuracy);
            l.setSpeed(speed);

            // setTestProviderLocation rejects a Location without elapsed-realtime time, time and
            // accuracy, so all of these are filled in before submitting.
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            Bundle extras = new Bundle();
            // The satellite count goes in the "satellites" extra, the key used by Android's
            // location fixes.
            extras.putInt("satellites", satellitesNum);
            l.setExtras(extras);

            DLog.v("setLocation : " + lat + ", " + lng);
            lm.setTestProviderLocation(mockProviderName, l);
        } catch (Exception e) {
            throwException(e);
        }
    }

    /**
     * Disables, then removes the provider. The flag is cleared only if both steps succeed, so a
     * failure leaves mock updates running.
     */
    private void delProvider(LocationManager lm,String mockProviderName) {
        try {
            if (lm.isProviderEnabled(mockProviderName)) {
                lm.setTestProviderEnabled(mockProviderName, false);
            }
            lm.removeTestProvider(mockProviderName);
            mMockGpsEnabled = false;
        } catch (Exception e) {
            throwException(e);
        }
    }

    /**
     * Parse device time and use it as event time in system time
     */
    private long parseTime(String timeStr) {
        // Joins today's UTC date with the device's time of day. For example, "12:34:56.789"
        // becomes "123456.789". Null or empty input returns 0.
        if (timeStr != null) {
            timeStr = timeStr.replace(":", "");
        }

        long timestamp = 0;

        // todo: parse date from $RMC or $ZDA
        SimpleDateFormat dateFormat = new SimpleDateFormat("HHmmss.SSS");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        if (timeStr != null && timeStr.length() > 0) {
            try {
                long now = System.currentTimeMillis();
                timestamp = now;
                timestamp -= timestamp % (24 * 60 * 60 * 1000); // reset to UTC midnight
                // If this parse fails, timestamp has already been set to today's UTC midnight, and
                // that value is returned instead of 0.
                double time = Double.parseDouble(timeStr);
                // The %010.3f pattern zero-pads to the ten characters HHmmss.SSS expects, e.g.
                // 93015.5 becomes "093015.500". A null Locale keeps '.' as the decimal separator.
                // Parsed in GMT, getTime() is the milliseconds since midnight.
                Date time_date = dateFormat.parse(String.format((Locale)null,"%010.3f", time));
                timestamp += time_date.getTime();
                // ugly, but needed: move to +/- 24 hours depending on time
                if (timestamp - now > 12 * 3600 * 1000) {
                    // For example, at 23:59:50 UTC a device time of 00:00:05 first gives today
                    // 00:00:05, almost 24 h in the past, so it is moved forward to tomorrow. The
                    // reverse case is moved back a day.
                    timestamp -= 24 * 3600 * 1000l;
                } else if (now - timestamp > 12 * 3600 * 1000) {
                    timestamp += 24 * 3600 * 1000l;
                }
            } catch (ParseException e) {
                e.printStackTrace();
                Log.e(TAG, "Error while parsing NMEA time", e);
            } catch (NumberFormatException n) {
                n.printStackTrace();
                Log.e(TAG, "cannot parse this string "+timeStr);
            }
        }
        return timestamp;
    }

    /**
     * Converts NMEA DDMM.MMM to Android GPS Provider Position format.
     */
    private double getPosition(int degree, float mins, String direction) {

        // Degrees plus minutes/60, negated for "S" or "W", e.g. 37, 30.5, "S" gives -37.5083. Any
        // other direction stays positive.
        float position = mins / 60;
        double returnPos = degree + position;

        returnPos *= (direction.equals("S") || direction.equals("W")) ? -1 : 1;

        return returnPos;
    }
}
