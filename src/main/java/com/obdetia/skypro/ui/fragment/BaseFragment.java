/*
 * Common base for the app's fragments: it keeps the host activity, a FrameLayout container and an
 * attached flag. It supplies empty callbacks for connection, satellite, location, NTRIP, settings,
 * log, firmware and back-press events, so a caller can notify any fragment and only subclasses
 * that override a callback react. Subclasses create mFrameLayout in onCreateView and fill it from
 * initializeUI. On a configuration change the container is emptied and filled again from a new
 * initializeUI call.
 */
package com.obdetia.skypro.ui.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.obdetia.xgpsmanager.data.LogBulkData;
import com.obdetia.xgpsmanager.data.LogData;
import com.obdetia.xgpsmanager.data.SettingInfo;
import com.obdetia.xgpsmanager.utils.DLog;

import java.util.ArrayList;

public class BaseFragment extends Fragment {
	/**
	 * Set either by setActivity or, when still null, by onAttach, so a value from setActivity is
	 * not replaced.
	 */
	protected Activity mActivity;
	protected FrameLayout mFrameLayout;
	
	public boolean isAttached = false;
	
	/**
	 * Subclasses override this to build their content view; the base class builds nothing.
	 */
	protected View initializeUI() {
		return null;
	}
	
	public void connecting(BluetoothDevice device) {
		
	}
	public void connected(boolean success, int version) {
		
	}
	public void updateConfidenceInfo() {
		
	}
	public void updateTrafficInfo() {
		
	}
	public void updateLocationInfo() {
		
	}
	public void zoomTrafficMap(boolean zoomIn) {
		
	}
	public void updateSatellitesInfo(int systemId) {
		
	}
	public void updateSatellitesInfoADSB() {
		
	}

	public void setActivity(Activity activity) {
		mActivity = activity;
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if(mActivity == null) {
			mActivity = getActivity();
		}
		
		// True between onAttach and onDetach; callers can check it before updating the UI.
		isAttached = true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Only logs when the current activity differs from the stored one; nothing is reloaded
		// here.
		if(mActivity != getActivity()) {
			DLog.v("onResume need to reload");
		}
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		DLog.v("onConfigurationChanged : " + mActivity);
		// Without a stored activity nothing is rebuilt and the superclass handler is not reached.
		if(mActivity == null) {
			return;
		}
        super.onConfigurationChanged(newConfig);

        // remove your existing view from your framelayout container
        mFrameLayout.removeAllViews();

        // rebuild the content view
        View v = initializeUI();

        // re-add the view
        mFrameLayout.addView(v);
    }
	
	public void onShowing() {
		
	}

	public void onHiding() {

	}

	@Override
	public void onDetach() {
		super.onDetach();
		isAttached = false;
	}

	public void updateAhrsInfo() {
		
	}
	
	public void updateLocationFromMobile(float latitude, float longitude) {
		
	}

	public void receiveNtripData(long nReadBytes) {

	}

	public void onNtripError(String msg) {

	}

	public void getSelectedMountPoint(String mountpoint) {

	}

	public void updateSettings(SettingInfo info) {

	}

	public void updateCalibrationInfo() {

	}

	public void zeroAdjustment(boolean success) {

	}

	public void updateFirmwareInfo() {

	}

	public void updateLEDBrightnessInfo() {

	}

	public void getLogListComplete(ArrayList<LogData> logInfoArray) {

	}

	public void getLogDetailProgress(int sumReadSize) {

	}

	public void getLogDetailComplete(ArrayList<LogBulkData> logBulkDataArrayList) {

	}

	public void updateDrivingMode(int drivingMode) {

	}

	public void onBackPressed() {

	}

	public void updateADSBStatus(boolean enabled) {

	}

	public void updateGPSVoltage() {

	}
}
