/*
 * Hosts the app's tab screens in a ViewPager driven by one of three bottom navigation bars, and
 * connects a chosen Bluetooth GPS receiver through a service that is both started and bound.
 * onCreate registers a Bluetooth broadcast receiver, builds the UI and asks for missing runtime
 * permissions. Each onResume then either asks the user to turn Bluetooth on or runs device
 * selection, which ends in enableConnectToXGPS. Once the service connects, the activity sends it
 * the current fragment and the selected device as Messenger messages, and it resends the fragment
 * on every page change. Trip detail, about and NTRIP screens are stacked over the tabs on the back
 * stack and are popped by Back or by a tab tap.
 */
package com.obdetia.skypro.ui.activity;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_CONNECT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;
import com.obdetia.skypro.R;
import com.obdetia.skypro.custom.FirmwareUpdater;
import com.obdetia.skypro.gpsmanager.BluetoothGpsProviderService;
import com.obdetia.skypro.gpsmanager.XGPSDevice;
import com.obdetia.skypro.ui.adapter.TabViewPagerAdapter;
import com.obdetia.skypro.ui.fragment.AboutFragment;
import com.obdetia.skypro.ui.fragment.BaseFragment;
import com.obdetia.skypro.ui.fragment.MapsFragment;
import com.obdetia.skypro.ui.fragment.NtripFragment;
import com.obdetia.skypro.ui.fragment.TripDetailFragment;
import com.obdetia.skypro.utils.BackPressCloseHandler;
import com.obdetia.xgpsmanager.BluetoothGpsManager;
import com.obdetia.xgpsmanager.CommonValue;
import com.obdetia.xgpsmanager.XGPSParser;
import com.obdetia.xgpsmanager.utils.DLog;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Only REQUEST_ENABLE_BT gets its own case in onActivityResult; every other request code is
     * forwarded to the current tab fragment.
     */
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int REQUEST_SELECT_DEVICE = 1;
    public static final int REQUEST_CODE_PERMISSIONS_LOCATION = 3;
    /**
     * Shared by checkPermission and onRequestPermissionsResult, so only the batch request made in
     * checkPermission reaches the permission-warning logic.
     */
    final private int REQUEST_CODE_PERMISSIONS = 100;

    private TextView titleTextView;
    private ViewPager mViewPager;
    private TabViewPagerAdapter mViewPagerAdapter;
    private BottomNavigationViewEx mBottomNavigation;

    private int mCurrentMenuId= -1;
    private BottomNavigationItemView mButtonTrips, mButtonTrace;
    /**
     * The tab page fragment now shown. It gets onHiding and onShowing, it receives forwarded
     * activity results, and it is the object sent to the service as the current screen.
     */
    private BaseFragment mCurrentFragment;
    private BaseFragment mBackupFragment;
    private BackPressCloseHandler mBackpressCloseHandler;

    /**
     * Title of the current tab. It is put back when a child screen is popped or when the same tab
     * is tapped again, because a child screen replaces the title text.
     */
    private String mBackupTitle;

    /**
     * Set true in onPause and false at the end of onResume. While true, showToast shows nothing.
     */
    private boolean backgroundMode= false;
    private BluetoothAdapter mBluetoothAdapter= null;
    /**
     * Set only in enableConnectToXGPS, right after the service is bound. onDestroy uses non-null
     * to decide whether to unbind, and onResume skips device selection while it is set and the
     * device is connected.
     */
    private BluetoothDevice mSelectedDevice;

    /**
     * Tracks only the permission-warning dialog, so onPause and onResume can dismiss it and a
     * fresh one is built from the current permission state.
     */
    private AlertDialog alertDialog;

    /**
     * Rebuilt on each checkPermission call to match the running SDK level.
     */
    private static String[] PERMISSIONS;
    private Messenger mServiceMessenger = null;
    /**
     * Set as replyTo on every message sent to the service. Its callback has no cases and returns
     * false, so replies get no handling in this class.
     */
    private final Messenger mMessenger= new Messenger(new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            }
            return false;
        }
    }));

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            // Child screens are cleared first, so the tab content is not left covered by a trip
            // detail or about screen.
            removeChildFragments();

            // The item's order is used as the page index. Changing the page fires onPageSelected,
            // which sets the title and tells the service.
            if (item.getOrder() != mViewPager.getCurrentItem()) mViewPager.setCurrentItem(item.getOrder(), false);
            else { // same menu id
                // onPageSelected does not fire when the page stays the same. So after a child
                // screen is cleared, the tab title and the service's fragment are put back here.
                if(mBackupTitle != null) {
                    titleTextView.setText(mBackupTitle);
                    mCurrentFragment = (BaseFragment) mViewPagerAdapter.getItem(mViewPager.getCurrentItem());
                    sendCurrentFragmentToService(mCurrentFragment);
                }
            }

            return true;
        }
    };


    /**
     * Works out the permissions the running SDK needs and requests only those not yet granted, in
     * one request. On Android 12 (S) and above that is fine location plus Bluetooth connect and
     * scan; below S it is fine location only. Below M nothing is requested at runtime. The result
     * arrives in onRequestPermissionsResult.
     */
    private void  checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PERMISSIONS = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN,
            };
        } else {
            PERMISSIONS = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
            };
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionList = new ArrayList<>();
            for (String permission : PERMISSIONS) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                    permissionList.add(permission);
            }

            if (permissionList.size() > 0) {
                String permissions[] = new String[permissionList.size()];
                permissions = permissionList.toArray(permissions);

                requestPermissions(permissions, REQUEST_CODE_PERMISSIONS);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Logs mCurrentFragment at this point, which is still null because initializeUI has not
        // run yet.
        DLog.v("MainActivity onCreate "+ savedInstanceState+ ", fragment :"+ mCurrentFragment+ ", activity : "+ this+ ", bundle : "+ savedInstanceState);

        mBackpressCloseHandler = new BackPressCloseHandler(this);

        // lock to portrait where the resources ask for it
        if (MainActivity.this.getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Keeps the display on while this activity is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The receiver is registered before the UI exists. It reads only the shared gps manager
        // and does not touch views.
        waitToEnableBluetooth();
        initializeUI();
        checkPermission();

        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Polls once a second until the parser reports a firmware version other than "--",
                // then runs the updater once with false. The first check is 2 s after onCreate, so
                // a version that appears at 4.5 s is seen at the 5 s check. If no version ever
                // appears, the poll keeps rescheduling itself until the activity is destroyed.
                if (isDestroyed()) return;
                if (XGPSParser.getInstance().getFirmwareVersion().equals("--")) handler.postDelayed(this, 1000);
                else {
                    FirmwareUpdater firmwareUpdater = new FirmwareUpdater(MainActivity.this);
                    firmwareUpdater.firmwareUpdate(false);
                }
            }
        }, 2000);
    }

    /**
     * Device lookup is done by XGPSDevice, which answers through the listener. Null leads to the
     * pairing prompt, one device connects straight away, and several devices show a chooser. A
     * security exception is ignored.
     */
    private void selectXGPSDevice() {
        XGPSDevice xgpsDevice= new XGPSDevice(new XGPSDevice.ConnectionListner(){

            @Override
            public void onSecurityException() {
            }

            @Override
            public void getDevice(BluetoothDevice device) {
                if(device == null) { // no bonded xgps device and dialog view
                    noBondedXGPSDevice();
                } else {
                    enableConnectToXGPS(device);
                }
            }

            @Override
            public void getSeveralDevices(ArrayList<BluetoothDevice> deviceList) {
                displayDeviceSelectView(deviceList);
            }
        });
    }

    /**
     * Cancel finishes the activity. OK opens this app's system settings page so the user can grant
     * permissions. When the user comes back, onResume checks again and shows this dialog again if
     * a permission is still missing.
     */
    private void permissionWarning() {
        AlertDialog.Builder builder= new AlertDialog.Builder(MainActivity.this);
        builder.setMessage(R.string.allow_permission);
        builder.setNegativeButton(R.string.cancel,
                (dialog, id) -> {
                    dialog.dismiss();
                    alertDialog = null;
                    MainActivity.this.finish();
                });

        builder.setPositiveButton(R.string.ok,
                (dialog, id) -> {
                    dialog.dismiss();
                    alertDialog = null;

                    Intent settingsIntent = new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    settingsIntent.setData(Uri.fromParts("package",
                            getPackageName(), null));
                    startActivity(settingsIntent);
                    dialog.dismiss();
                });

        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * OK opens the system Bluetooth settings so a receiver can be paired. Because mSelectedDevice
     * stays null, the next onResume runs device selection again. This dialog is not stored in
     * alertDialog, so onPause does not dismiss it.
     */
    private void noBondedXGPSDevice() {
        AlertDialog.Builder builder= new AlertDialog.Builder(this);
        builder.setMessage(R.string.no_bonded_device);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
        builder.show();
    }

    private void displayDeviceSelectView(ArrayList<BluetoothDevice> deviceList) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_device);

        // Names are added in list order, so the tapped row index `which` maps back to the same
        // device in deviceList.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
        for(BluetoothDevice device : deviceList) {
            arrayAdapter.add(device.getName());
        }

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                enableConnectToXGPS(deviceList.get(which));
            }
        });
        builder.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    private void enableConnectToXGPS(BluetoothDevice device) {
        // Logs the local adapter's address, not the address of the device passed in.
        DLog.i("enableConnectToXGPS device: "+ mBluetoothAdapter.getAddress());

        if(device.getName()!= null) {
            DLog.v("find the bonded device : " + device.getName());
            Toast.makeText(getApplicationContext(), "...connecting to " + device.getName(), Toast.LENGTH_LONG).show();
        }

        // The service is started as well as bound, so it keeps running on its own. The bind
        // provides the Messenger through mConnection. Every call binds again with the same
        // connection.
        Intent serviceIntent = new Intent(BluetoothGpsProviderService.ACTION_START_GPS_PROVIDER);
        serviceIntent.setPackage(getPackageName());
        startService(serviceIntent);
        bindService(serviceIntent, mConnection, BIND_AUTO_CREATE);

        mSelectedDevice = device;

        // The device name picks the navigation bar and the page count: XGPS150 gives 3 pages,
        // XGPS160 gives the default bar with 4, and XGPS500, XGPS360 or DashPro give 5. For
        // example, a name containing "XGPS360" selects navigation500. A name that matches none of
        // these keeps the current bar. The id check avoids resetting the adapter when the right
        // bar is already shown.
        if(mSelectedDevice.getName().contains("XGPS150")) {
            if(mBottomNavigation.getId() != R.id.navigation150 ) {
                mBottomNavigation.setVisibility(View.GONE);
                mBottomNavigation = findViewById(R.id.navigation150);
                mBottomNavigation.setVisibility(View.VISIBLE);

                mViewPagerAdapter.setMenu(mBottomNavigation.getId(), 3);
                mViewPagerAdapter.notifyDataSetChanged();
            }
        } else if(mSelectedDevice.getName().contains("XGPS160")) {
            if(mBottomNavigation.getId() != R.id.navigation) {
                mBottomNavigation.setVisibility(View.GONE);
                mBottomNavigation = findViewById(R.id.navigation);
                mBottomNavigation.setVisibility(View.VISIBLE);

                mViewPagerAdapter.setMenu(mBottomNavigation.getId(), 4);
                mViewPagerAdapter.notifyDataSetChanged();
            }
        } else if(mSelectedDevice.getName().contains("XGPS500") || mSelectedDevice.getName().contains("XGPS360")
                || mSelectedDevice.getName().contains("DashPro")) {
            if(mBottomNavigation.getId() != R.id.navigation500 ) {
                mBottomNavigation.setVisibility(View.GONE);
                mBottomNavigation = findViewById(R.id.navigation500);
                mBottomNavigation.setVisibility(View.VISIBLE);

                mViewPagerAdapter.setMenu(mBottomNavigation.getId(), 5);
                mViewPagerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registers for adapter state changes and ACL connect and disconnect events. The receiver has
     * no case for state changes, so those are ignored. It is unregistered only in onDestroy when
     * the activity is finishing.
     */
    private void waitToEnableBluetooth()
    {
        IntentFilter filter= new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);

        registerReceiver(mBluetoothReceiver, filter);
    }

    /**
     * Reacts only to events for the device the shared gps manager is currently using, matched by
     * address. A connect re-enables the manager only when it is neither running nor enabled. A
     * disconnect disables it. Events for any other device are ignored.
     */
    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device;

            DLog.i("onReceive : Bluetooth Broadcast"+ intent.getAction()+ ", "+ intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            String action= intent.getAction();
            switch (action) {
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    BluetoothGpsManager xgpsManager = CommonValue.getInstance().gpsManager;
                    if(xgpsManager != null) {
                        if(xgpsManager.getCurrentDevice() != null && xgpsManager.getCurrentDevice().getAddress().equals(device.getAddress())) {
                            if(!xgpsManager.isRunning() && !xgpsManager.isEnabled())
                                xgpsManager.enable();
                        }
                    }
                    break;

                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    xgpsManager = CommonValue.getInstance().gpsManager;
                    if(xgpsManager != null) {
                        if(xgpsManager.getCurrentDevice() != null && xgpsManager.getCurrentDevice().getAddress().equals(device.getAddress())) {
                            xgpsManager.disable();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * The action bar's custom title view is set up before setContentView. All three navigation
     * bars get the same listener and styling, and the XGPS160 bar is shown by default with 4 pages
     * until a device is chosen.
     */
    private void initializeUI() {
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.title_layout);
        //remove shadow of action bar
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this,R.color.background_color)));

        titleTextView= getSupportActionBar().getCustomView().findViewById(R.id.title);
        titleTextView.setText(R.string.title_status);
        mBackupTitle= getString(R.string.title_status);

        setContentView(R.layout.activity_main);
        BottomNavigationViewEx[] bottomNavigations = {findViewById(R.id.navigation),findViewById(R.id.navigation150),findViewById(R.id.navigation500)};

        // 3 is the length of bottomNavigations, so every bar is configured.
        for(int i=0; i<3; i++) {
            bottomNavigations[i].setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
            bottomNavigations[i].enableAnimation(false);
            bottomNavigations[i].enableShiftingMode(false);
            bottomNavigations[i].enableItemShiftingMode(false);
            bottomNavigations[i].setTextVisibility(true);
            bottomNavigations[i].setIconsMarginTop(0);
            bottomNavigations[i].setIconSize(50, 50);
            bottomNavigations[i].setItemHeight(BottomNavigationViewEx.dp2px(this, 54));
        }

        mBottomNavigation = bottomNavigations[0];  // Default
        mBottomNavigation.setVisibility(View.VISIBLE);

        // about button
        ImageButton aboutButton= getSupportActionBar().getCustomView().findViewById(R.id.navigation_about);
        aboutButton.setOnClickListener(this);

        mViewPager= findViewById(R.id.viewpager);
        mViewPager.setCurrentItem(0, false);

        CommonValue.getInstance().loadPreference(this);

        mViewPagerAdapter = new TabViewPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mViewPagerAdapter);
        // A limit of 5 keeps up to five pages on each side alive, so for the largest five-tab bar
        // no tab fragment is destroyed while the user switches tabs.
        mViewPager.setOffscreenPageLimit(5);

        mViewPagerAdapter.setMenu(mBottomNavigation.getId(), 4);    //  Default

        // onPageSelected does not fire for the first page, so page 0 is made current here by hand.
        mCurrentFragment = (BaseFragment)mViewPagerAdapter.getItem(0);
        mCurrentFragment.setActivity(this);

        // mServiceMessenger is still null here, so this sends nothing. onServiceConnected sends
        // the current fragment once the service binds.
        sendCurrentFragmentToService(mCurrentFragment);
        mViewPager.addOnPageChangeListener(mPageChangeListener);
    }

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            // The page that is leaving is told it is hidden before the new page is chosen and
            // shown.
            if (mCurrentFragment != null) {
                mCurrentFragment.onHiding();
            }

            mCurrentFragment = (BaseFragment) mViewPagerAdapter.getItem(position);
            // Keeps the bar in step when the page changed by swiping rather than by a tap.
            if(mBottomNavigation.getCurrentItem() != position)
                mBottomNavigation.setCurrentItem(position);

            mCurrentFragment.setActivity(MainActivity.this);
            mCurrentFragment.onShowing();

            sendCurrentFragmentToService(mCurrentFragment);

            // The page is identified by the menu item id at this position, not by the position
            // itself, because each bar has a different set of items. Current_Page is set from 1 to
            // 5 for status, satellites, trips, mark and trace, and setup. An item with any other
            // id leaves the title and Current_Page unchanged.
            if(mBottomNavigation.getBottomNavigationItemView(position).getId() == R.id.navigation_status) {
                CommonValue.getInstance().Current_Page = 1;
                titleTextView.setText(R.string.title_status);
                mBackupTitle= getString(R.string.title_status);
            }
            else if(mBottomNavigation.getBottomNavigationItemView(position).getId() == R.id.navigation_satellites) {
                CommonValue.getInstance().Current_Page = 2;
                titleTextView.setText(R.string.title_satellites);
                mBackupTitle= getString(R.string.title_satellites);
            }
            else if(mBottomNavigation.getBottomNavigationItemView(position).getId() == R.id.navigation_trips) {
                CommonValue.getInstance().Current_Page = 3;
                titleTextView.setText(R.string.title_trips);
                mBackupTitle= getString(R.string.title_trips);
            }
            else if(mBottomNavigation.getBottomNavigationItemView(position).getId() == R.id.navigation_markntrace) {
                CommonValue.getInstance().Current_Page = 4;
                titleTextView.setText(R.string.title_mark_trace);
                mBackupTitle= getString(R.string.title_mark_trace);
            }
            else if(mBottomNavigation.getBottomNavigationItemView(position).getId() == R.id.navigation_setup) {
                CommonValue.getInstance().Current_Page = 5;
                titleTextView.setText(R.string.title_setup);
                mBackupTitle= getString(R.string.title_setup);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // A refused request does nothing here. If Bluetooth is still off, the onResume
                // that follows asks again.
                if (resultCode == Activity.RESULT_OK) selectXGPSDevice();
                break;

            default:
                getCurrentFragment().onActivityResult(requestCode,resultCode,data);
        }
    }

    public BaseFragment getCurrentFragment() {
        return mCurrentFragment;
    }

    /**
     * Adds a child screen over the tab content with a back stack entry, using
     * commitAllowingStateLoss so the commit does not throw if state has already been saved. The
     * about screen is skipped when it is already on top, so repeated taps do not stack it. The
     * NTRIP screen is skipped when the fragment manager already holds it. Class values not handled
     * here do nothing.
     */
    public void setChildFragment(Class clazz) {
        FragmentManager fm= getSupportFragmentManager();
        Fragment lastFragment = fm.findFragmentById(R.id.content);

        if (clazz == TripDetailFragment.class) {
            titleTextView.setText(R.string.title_trips);

            FragmentTransaction tr = fm.beginTransaction();
            TripDetailFragment fragment = TripDetailFragment.newInstance();

            if (!(fragment.isAdded())) {
                tr.add(R.id.content, fragment).addToBackStack(null).commitAllowingStateLoss();
            }
        } else if (clazz == AboutFragment.class) {
            if(lastFragment != null && lastFragment.getClass() == AboutFragment.class) {
                return;
            }

            titleTextView.setText(R.string.title_about);
            fm.beginTransaction().add(R.id.content, AboutFragment.newInstance()).addToBackStack(null)
                    .commitAllowingStateLoss();
        }
        else if (clazz == NtripFragment.class) {
            List<Fragment> fragments = fm.getFragments();
            if(fragments.contains(NtripFragment.newInstance())) {
                return;
            }

            titleTextView.setText(R.string.title_ntrip);
            fm.beginTransaction().add(R.id.content, NtripFragment.newInstance()).addToBackStack(null)
                    .commitAllowingStateLoss();

            // The service is told the NTRIP screen is current, while mCurrentFragment stays on the
            // tab page.
            sendCurrentFragmentToService(NtripFragment.newInstance());
        }
    }

    /**
     * On connect, the binder is wrapped in a Messenger, and then the current fragment and the
     * selected device are sent in that order.
     */
    private ServiceConnection mConnection= new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder service){
            mServiceMessenger= new Messenger(service);

            sendCurrentFragmentToService(mCurrentFragment);
            sendBluetoothDeviceToService(mSelectedDevice);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /**
     * Each requested permission is checked against its actual state rather than grantResults. The
     * first one still missing shows the warning once and stops. Request codes from elsewhere go to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                for(String permission : permissions) {
                    if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        permissionWarning();
                        return;
                    }
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected void onStop(){
        super.onStop();
    }

    @Override
    protected void onPause(){
        super.onPause();

        backgroundMode= true;
        // Dismissing here means onResume never finds a stale warning.
        if(alertDialog != null) {
            alertDialog.dismiss();
            alertDialog= null;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // On a device with no Bluetooth adapter this returns before setActivity and before
        // backgroundMode is reset.
        mBluetoothAdapter= BluetoothAdapter.getDefaultAdapter();
        if(mBluetoothAdapter == null) {
            return;
        }

        if(alertDialog != null) {
            alertDialog.dismiss();
            alertDialog= null;
        }

        // The enable request's answer arrives in onActivityResult.
        if(!mBluetoothAdapter.isEnabled()) {
            Intent enable_bluetooth= new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enable_bluetooth, REQUEST_ENABLE_BT);
        } else {
            // A device already chosen and connected needs no new selection, so this branch does
            // nothing.
            if(mSelectedDevice != null && CommonValue.getInstance().BT_CONNECTED)    {
            } else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                // From Android 12 Bluetooth connect is needed as well as fine location.
                if((Build.VERSION.SDK_INT>= Build.VERSION_CODES.S && checkSelfPermission(BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && checkSelfPermission(ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED))
                    selectXGPSDevice();
                else
                    permissionWarning();
            } else {
                // Below M, permissions are granted at install time, so selection goes ahead
                // directly.
                selectXGPSDevice();
            }
        }

        // The fragment is given this activity again each time it resumes.
        mCurrentFragment.setActivity(this);
        DLog.v("MainActivity onResume isConnect : "+ CommonValue.getInstance().BT_CONNECTED+ ", this : "+ this);
        // backgroundMode stays false from here until onPause, and showToast shows only while it is
        // false.
        backgroundMode= false;
    }

    @Override
    public void onBackPressed()
    {
        FragmentManager fm= getSupportFragmentManager();

        if(fm != null && fm.getBackStackEntryCount() > 0) // child fragment remains
        {
            // Only the four child screen types are popped, one per Back press, and the tab title
            // is put back. If the back stack is not empty but something else is on top, Back does
            // nothing.
            Fragment lastFragment=fm.getFragments().get(fm.getFragments().size()-1);
            if(lastFragment instanceof TripDetailFragment || lastFragment instanceof AboutFragment
                    || lastFragment instanceof MapsFragment
                    || lastFragment instanceof NtripFragment) {
                if(mBackupTitle != null) titleTextView.setText(mBackupTitle);
                fm.popBackStack();
            }
        }
        else {
            // With no child screen open, BackPressCloseHandler decides whether to close the app.
            mBackpressCloseHandler.onBackPressed();
        }
    }

    // pop child fragments off the back stack
    private void removeChildFragments() {
        FragmentManager fm= getSupportFragmentManager();
        if(fm != null) {
            // One pop is queued for each back stack entry counted at the start. popBackStack is
            // asynchronous, so every pass checks the same top fragment. For example, with two
            // entries and an about screen on top, two pops are queued.
            for(int fmCount= fm.getBackStackEntryCount(); fmCount > 0; fmCount--) {
                Fragment lastFragment= fm.getFragments().get(fm.getFragments().size()-1);
                if(lastFragment instanceof TripDetailFragment || lastFragment instanceof AboutFragment
                        || lastFragment instanceof MapsFragment
                        || lastFragment instanceof NtripFragment) {
                    fm.popBackStack();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the about button in the action bar is wired to this listener.
        if(v.getId() == R.id.navigation_about) {
            setChildFragment(AboutFragment.class);
        }
    }

    protected void onDestroy(){
        super.onDestroy();

        DLog.v("MainActivity onDestroy");
        // enableConnectToXGPS bound the service; one unbind releases each bind of mConnection.
        if(mSelectedDevice != null) unbindService(mConnection);
        if(isFinishing()) {
            DLog.v("MainActivity onDestroy isFinishing");
            // If savePreference throws, unregisterReceiver is skipped and the exception is
            // dropped.
            try {
                CommonValue.getInstance().savePreference(MainActivity.this);
                unregisterReceiver(mBluetoothReceiver);
            }
            catch (Exception e) {
            }

            // The service was started as well as bound, so only stopService ends it.
            Intent serviceIntent = new Intent(BluetoothGpsProviderService.ACTION_START_GPS_PROVIDER);
            serviceIntent.setPackage(getPackageName());
            stopService(serviceIntent);

            // Ends the whole process after the service stop request, only when the activity is
            // finishing.
            System.exit(0);
        }
    }

    /**
     * Uses the application context, so the toast does not depend on this window.
     */
    public void showToast(String msg) {
        if(!backgroundMode) {
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Until the service binds, mServiceMessenger is null and nothing is sent. The fragment object
     * itself is put in the message's obj. A RemoteException is dropped.
     */
    private void sendCurrentFragmentToService(BaseFragment fragment) {
        if(mServiceMessenger != null) {
            try {
                Message msg = Message.obtain(null, BluetoothGpsProviderService.MSG_SEND_TO_SERVICE, fragment);
                msg.replyTo = mMessenger;
                mServiceMessenger.send(msg);
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Called from onServiceConnected with mSelectedDevice, which is set before the bind completes.
     */
    private void sendBluetoothDeviceToService(BluetoothDevice device) {
        if(mServiceMessenger != null) {
            try {
                Message msg = Message.obtain(null, BluetoothGpsProviderService.MSG_SEND_TO_XGPS_DEVICE, device);
                msg.replyTo = mMessenger;
                mServiceMessenger.send(msg);
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * The boolean is boxed into obj. Nothing is sent until the service is bound.
     */
    public void setMockEnabled(boolean enabled) {
        if(mServiceMessenger != null) {
            try {
                Message msg = Message.obtain(null, BluetoothGpsProviderService.MSG_SEND_TO_MOCK_ENABLED, enabled);
                msg.replyTo = mMessenger;
                mServiceMessenger.send(msg);
            } catch (RemoteException e) {
            }
        }
    }
}
