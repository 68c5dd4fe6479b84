/*
 * Picks a paired Bluetooth GPS receiver when the object is constructed and reports it to a
 * ConnectionListner. The constructor filters the adapter's bonded devices by name. It then either
 * hands the whole match list to getSeveralDevices or passes a single device, or null when none
 * match, to getDevice. retryToConnect reuses the adapter stored by the constructor to scan again.
 */
package com.obdetia.skypro.gpsmanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.preference.PreferenceActivity;

import com.obdetia.xgpsmanager.utils.DLog;

import java.util.ArrayList;
import java.util.Set;

public class XGPSDevice extends PreferenceActivity {
    private ConnectionListner mConnectionListener = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private ArrayList<BluetoothDevice> mDeviceList = new ArrayList<>();
    public BluetoothDevice mSelectedDevice = null;

    public XGPSDevice(ConnectionListner listener) {
        mConnectionListener = listener;
        // A null listener leaves bluetoothAdapter null, so retryToConnect needs an instance that
        // was built with a listener.
        if (mConnectionListener == null) return;

        // 블루투스 어댑터 얻기
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        mDeviceList.clear();
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                DLog.v("bonded device name : " + device.getName() + ", address : " + device.getAddress());
                if (device.getName() == null) continue;
                // matches needs the whole name to fit. "My XGPS160" passes through 1, 6, 0 and
                // "XGPS360" through 36, while "XGPS260" fails. "DashPro-42" passes but
                // "DashPro-42A" does not.
                if (device.getName().matches(".*XGPS([15][05679]|36)0.*") || device.getName().matches("DashPro-[0-9]*")) {
                    mDeviceList.add(device);
                }
            }

            // Two or more matches return early, so getDevice is not called and mSelectedDevice
            // stays null until the listener picks one.
            if (mDeviceList.size() > 1) {
                mConnectionListener.getSeveralDevices(mDeviceList);
                return;
            } else if (mDeviceList.size() != 0){
                mSelectedDevice = mDeviceList.get(0);
            }
        }

        // Reached with mSelectedDevice null when nothing matched or no device is bonded.
        mConnectionListener.getDevice(mSelectedDevice);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void retryToConnect() {
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        DLog.v("bonded device count : " + pairedDevices.size());
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                DLog.v("bonded device name : " + device.getName() + ", address : " + device.getAddress());
                // Only the XGPS pattern is checked here. getDevice fires once per match, and
                // mSelectedDevice ends up as the last match iterated.
                if (device.getName() != null && device.getName().matches(".*XGPS([15][05679]|36)0.*")) {
                    mSelectedDevice = device;
                    mConnectionListener.getDevice(mSelectedDevice);
                }
            }
        }
    }

    public interface ConnectionListner {
        void onSecurityException();
        void getDevice(BluetoothDevice device);
        void getSeveralDevices(ArrayList<BluetoothDevice> deviceList);
        // XGPS 장치 여러 개를 확인하기 위한 Interface.
    }
}
