/*
 * Callbacks through which the Bluetooth link, the parser and the NTRIP client report progress;
 * calls arrive on their worker threads, not the main thread.
 */
package com.obdetia.xgpsmanager;

import android.bluetooth.BluetoothDevice;

import com.obdetia.xgpsmanager.data.LogBulkData;
import com.obdetia.xgpsmanager.data.LogData;
import com.obdetia.xgpsmanager.data.SettingInfo;

import java.util.ArrayList;

/**
 * What BluetoothGpsManager and XGPSParser report, called on their own threads.
 */
public interface XGPSListener {
    void connecting(BluetoothDevice device);

    /**
     * True once the socket connects; false, with error 0, whenever the link thread ends, failed
     * connects included.
     */
    void connected(boolean isConnect, int error);

    void updateLocationInfo();

    void updateConfidenceInfo();

    void updateSatellitesInfo(int systemId);

    void updateSatellitesInfoADSB();

    void updateGPSVoltage();

    void updateFirmwareInfo();

    void updateCalibrationInfo();

    void updateADSBStatus(boolean isSelected);

    void updateTrafficInfo();

    void updateDrivingMode(int drivingMode);

    void updateSettings(SettingInfo settingInfo);

    void getLogListComplete(ArrayList<LogData> list);

    void getLogDetailProgress(int resultCount);

    void getLogDetailComplete(ArrayList<LogBulkData> list);

    /**
     * Bytes in each chunk just relayed to the receiver.
     */
    void receiveNtripData(long size);

    void onNtripError(String msg);

    /**
     * The nearest mount point, when NTRIP was started with none.
     */
    void getSelectedMountPoint(String mountpoint);

    void throwException(Exception e);
}
