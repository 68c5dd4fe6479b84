/*
 * Shows the live state of a connected GPS receiver: device name, battery or charging status,
 * firmware version, position, speed, altitude, heading, UTC time, a DGPS marker and three
 * confidence bars. The hosting activity drives it through the overridden callbacks, which pull
 * current values from the XGPSParser and CommonValue singletons instead of receiving them as
 * arguments. initializeUI must run before any view is written; the voltage, location and
 * confidence updates return early while the activity or key views are still null. A 500 ms Timer
 * blinks a bullet before the device name once a voltage or confidence message has arrived; it is
 * stopped on disconnect or hide and recreated on connect or show.
 */
package com.obdetia.skypro.ui.fragment;

import android.app.Service;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.obdetia.skypro.R;
import com.obdetia.skypro.ui.activity.MainActivity;
import com.obdetia.xgpsmanager.CommonValue;
import com.obdetia.xgpsmanager.XGPSParser;
import com.obdetia.xgpsmanager.utils.DLog;

import java.util.Timer;
import java.util.TimerTask;

public class StatusFragment extends BaseFragment {
    /**
     * Holds the most recently constructed instance, so newInstance keeps handing back one
     * fragment, and therefore one set of views and one blink timer.
     */
    private static StatusFragment statusFragment = null;

    private TextView mDeviceName, mBatteryLevel, mFirmwareVersion;

    private TextView mLatitudeView, mLongitudeView, mAltitudeView, mHeadingView, mHorizontalStatusText;
    private TextView mVerticalStatusText, m3DStatusText, mSpeedView, mUTCView, mDGPSView;

    private ProgressBar mHorizontalProgressBar, mVerticalProgressBar, m3DProgressBar;

    /**
     * Tier thresholds for setProgressAppearance: confidence bars use 95/75/50, while the battery
     * bar is shifted down one step and uses 75/50/25.
     */
    private final int PROGRESS_BASE_VALUE0 = 95;
    private final int PROGRESS_BASE_VALUE1 = 75;
    private final int PROGRESS_BASE_VALUE2 = 50;
    private final int PROGRESS_BASE_VALUE3 = 25;

    private ProgressBar mBatteryProgressBar;
    private LinearLayout mBatteryProgressLayout;

    /**
     * Selects which threshold set setProgressAppearance applies.
     */
    private final int PROGRESS_TYPE_BATTERY = 0;
    private final int PROGRESS_TYPE_CONFIDENCE = 1;

    private TextView mRxmStreaming2, mRxmStreaming;

    private Timer mBlinkTimer;
	/**
	 * Alternates on each blink tick to decide whether the device name is drawn with or without the
	 * leading bullet.
	 */
	private boolean connectedFlasher = false;

	private int prevBatteryLevel = 0;
	private boolean charge_command = true;

	/**
	 * Position in the four-step "charging" dot animation, advanced once per updateVoltage call
	 * while charging and wrapped from 3 back to 0.
	 */
	private int shifter = 0;
	/**
	 * Degrees from the previous location update, used to detect a sudden jump to zero.
	 */
	private int prevLat = 0;
	private int prevLong = 0;
    /**
     * Stays false until the first voltage or confidence update, so the blink task does nothing
     * before the receiver has reported anything.
     */
    private boolean isGotMessage = false;

    public StatusFragment() {
        // Recording the instance here means a fragment recreated by the framework also becomes the
        // one newInstance returns.
        statusFragment = this;
    }

    public static StatusFragment newInstance() {
        if (statusFragment == null) {
            statusFragment = new StatusFragment();
        }

        return statusFragment;
    }

    @Override
    protected View initializeUI() {
        // Inflated without a parent; onCreateView attaches the result to its own FrameLayout.
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        View myFragmentView = inflater.inflate(R.layout.fragment_status, null);

        mDeviceName = myFragmentView.findViewById(R.id.tv_device_name);
        mBatteryProgressBar = myFragmentView.findViewById(R.id.pb_battery_level);
        mBatteryLevel = myFragmentView.findViewById(R.id.tv_battery_level);
        mBatteryProgressLayout = myFragmentView.findViewById(R.id.layout_battery_progress);
        mFirmwareVersion = myFragmentView.findViewById(R.id.tv_firmware_version);
        mLatitudeView = myFragmentView.findViewById(R.id.tv_latitude);
        mLongitudeView = myFragmentView.findViewById(R.id.tv_longitude);
        mAltitudeView = myFragmentView.findViewById(R.id.tv_altitude);
        mUTCView = myFragmentView.findViewById(R.id.tv_utc);
        mHeadingView = myFragmentView.findViewById(R.id.tv_heading);
        mSpeedView = myFragmentView.findViewById(R.id.tv_speed);
        mDGPSView = myFragmentView.findViewById(R.id.tv_dgps);

        mHorizontalProgressBar = myFragmentView.findViewById(R.id.pb_horizontal_level);
        mVerticalProgressBar = myFragmentView.findViewById(R.id.pb_vertical_level);
        m3DProgressBar = myFragmentView.findViewById(R.id.pb_3d_level);

        mHorizontalStatusText = myFragmentView.findViewById(R.id.tv_horizontal);
        mVerticalStatusText = myFragmentView.findViewById(R.id.tv_vertical);
        m3DStatusText = myFragmentView.findViewById(R.id.tv_3d);

        mRxmStreaming = myFragmentView.findViewById(R.id.tv_rxm_streaming);
        mRxmStreaming2 = myFragmentView.findViewById(R.id.tv_rxm_streaming2);

        ((CheckBox) myFragmentView.findViewById(R.id.cb_mock_gps)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checking only enables mock locations after the permission test passes;
                // unchecking always disables them.
                if (b) {
                    String mockLocation = Settings.Secure.getString(mActivity.getContentResolver(), "mock_location");
                    // The toast only warns: the code continues to the permission check and may
                    // still enable mock locations.
                    if ("0".equals(mockLocation)) {// 권한체크
                        Toast.makeText(mActivity, "check for your mock_location setting", Toast.LENGTH_LONG).show();
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (mActivity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                            // The box is unchecked while permission is requested, so the user has
                            // to check it again once permission is granted.
                            compoundButton.setChecked(false);
                            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                    MainActivity.REQUEST_CODE_PERMISSIONS_LOCATION);
                        } else {
                            ((MainActivity) mActivity).setMockEnabled(true);
                        }
                    } else {
                        ((MainActivity) mActivity).setMockEnabled(true);
                    }
                } else {
                    ((MainActivity) mActivity).setMockEnabled(false);
                }
            }
        });

        // Fills the readouts with the waiting text and zeroes the confidence bars before any data
        // arrives.
        layoutInit(true);
        setBlinkTimer();

        return myFragmentView;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated layout is wrapped in a FrameLayout stored on the base class field, and the
        // wrapper is what the framework receives.
        super.mFrameLayout = new FrameLayout(mActivity);
        View myFragmentView = initializeUI();
        super.mFrameLayout.addView(myFragmentView);

        return super.mFrameLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Resets every location readout and all three confidence bars; with true the readouts show the
     * waiting message instead of "--", and notConnectedUI passes false so they read "--".
     */
    private void layoutInit(Boolean waitingForData) {
        mLatitudeView.setText("--");
        mLongitudeView.setText("--");
        mAltitudeView.setText("--");
        mUTCView.setText("--");
        mHeadingView.setText("--");
        mSpeedView.setText("--");

        setProgressAppearance(mHorizontalProgressBar, mHorizontalStatusText, 0, PROGRESS_TYPE_CONFIDENCE);
        setProgressAppearance(mVerticalProgressBar, mVerticalStatusText, 0, PROGRESS_TYPE_CONFIDENCE);
        setProgressAppearance(m3DProgressBar, m3DStatusText, 0, PROGRESS_TYPE_CONFIDENCE);

        if (waitingForData) {
            mLatitudeView.setText("Waiting for sat data");
            mLongitudeView.setText("Waiting for sat data");
            mAltitudeView.setText("Waiting for sat data");
            mUTCView.setText("Waiting for sat data");
            mHeadingView.setText("Waiting for sat data");
            mSpeedView.setText("Waiting for sat data");
        }
    }

    private void updateInformation() {
        // Location callbacks can arrive before the views exist or after the fragment has detached,
        // so the update is skipped in those cases.
        if (mActivity == null || getActivity() == null || mHorizontalStatusText == null)
            return;

        int latitudeDegree = XGPSParser.getInstance().getLatitudeDegree();
        int longitudeDegree = XGPSParser.getInstance().getLongitudeDegree();
        float latitudeMins = XGPSParser.getInstance().getLatitudeMins();
        float longitudeMins = XGPSParser.getInstance().getLongitudeMins();
        String latitudeDirection = XGPSParser.getInstance().getLatitudeDirection();
        String longitudeDirection = XGPSParser.getInstance().getLongitudeDirection();
        String time = XGPSParser.getInstance().getTime();
        String altitude = XGPSParser.getInstance().getAltitude();
        int fixType = XGPSParser.getInstance().getFixType();
        String heading = XGPSParser.getInstance().getHeading();
        String speed = XGPSParser.getInstance().getSpeed();

        // UTC is written before the fix check, so the clock keeps updating even while there is no
        // fix.
        if (time != null && mUTCView != null)
            mUTCView.setText(time);

        // A fix type of 0 or 1 counts as no fix; the readouts revert to the waiting state and
        // prevLat/prevLong are left unchanged.
        if (fixType <= 1) {
            layoutInit(true);
            return;
        }

        try {
            // a degree that suddenly drops to zero is treated as invalid data
            if( (latitudeDegree == 0) && (Math.abs(latitudeDegree - prevLat) > 10)  ||
                    (longitudeDegree == 0) && (Math.abs(longitudeDegree - prevLong) > 10)) {
                layoutInit(true);
            } else {
                // Restyles the device name for the current connection state before the readouts
                // are filled.
                updateDeviceStatus();
                mLatitudeView.setText(CommonValue.getInstance().getPositionString(latitudeDegree, latitudeMins, latitudeDirection));
                mLongitudeView.setText(CommonValue.getInstance().getPositionString(longitudeDegree, longitudeMins, longitudeDirection));

                mSpeedView.setText(CommonValue.getInstance().getSpeedString(speed));
                mAltitudeView.setText(CommonValue.getInstance().getAltitudeString(altitude, fixType));

                if (heading != null)
                    mHeadingView.setText(heading + "\u02DA" + " T");
                else
                    mHeadingView.setText("--");
            }
        }
        catch (Exception e)
        {
        }

        // Stored after every update that has a fix, including one rejected by the zero-jump test,
        // so a second zero reading in a row passes.
        prevLat = latitudeDegree;
        prevLong = longitudeDegree;

        if (XGPSParser.getInstance().getIsDGPS())
            mDGPSView.setVisibility(View.VISIBLE);
        else
            mDGPSView.setVisibility(View.GONE);
    }


    private void setBlinkTimer() {
        if (mBlinkTimer == null) {
            // A cancelled Timer cannot be rescheduled, which is why killBlinkTimer nulls the field
            // and this method builds a new Timer when the field is null.
            mBlinkTimer = new Timer();
            TimerTask blinkTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer thread; view changes are posted to the UI thread because
                    // views may only be touched there.
                    if (!isGotMessage)
                        return;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (connectedFlasher) {
                                mDeviceName.setText(CommonValue.getInstance().getDeviceName());
                                connectedFlasher = false;
                            } else {
                                mDeviceName.setText("\u2022 " + CommonValue.getInstance().getDeviceName());
                                connectedFlasher = true;
                            }
                        }
                    });
                }
            };
            // No initial delay, 500 ms period, so the bullet appears and disappears once per
            // second.
            mBlinkTimer.schedule(blinkTask, 0, 500);
        }
    }

    private void killBlinkTimer() {
        if (mBlinkTimer != null)
            mBlinkTimer.cancel();
        // Nulled even when already null, so the next setBlinkTimer call always creates a fresh
        // timer.
        mBlinkTimer = null;
    }

	public void updateVoltage() {
        // Set before the guards so that the blink starts as soon as any voltage message arrives,
        // even if the views are not yet ready.
        isGotMessage = true;
        if (mActivity == null || getActivity() == null || mBatteryProgressLayout == null)
            return;

		if (XGPSParser.getInstance().getIsCharging()) {
            mBatteryProgressLayout.setVisibility(View.GONE);

            // Charging current strictly between 0 and 2000 selects the trickle text; 0 or 2000 and
            // above shows the normal charging text.
            boolean isSlow = XGPSParser.getInstance().getChargingCurrent() < 2000
                                && XGPSParser.getInstance().getChargingCurrent() > 0;
            String text = getString(isSlow ? R.string.trickle_charging : R.string.charging);

            // Each call appends zero to three dots, padded with spaces to a fixed width of three,
            // so the text animates without changing length.
            switch (shifter)	{
                case 0:
                    mBatteryLevel.setText(text + "   ");
                    shifter++;	break;
                case 1:
                    mBatteryLevel.setText(text + ".  ");
                    shifter++;	break;
                case 2:
                    mBatteryLevel.setText(text + ".. ");
                    shifter++;	break;
                case 3:
                    mBatteryLevel.setText(text + "...");
                    shifter = 0;
                    break;
            }
        } else {
			charge_command = true;
            mBatteryProgressLayout.setVisibility(View.VISIBLE);

            // The parser value is treated as a fraction and truncated to a whole percent; for
            // example, 0.876 becomes 87, which reaches the battery's top threshold of 75.
            int batteryPercent = (int)(XGPSParser.getInstance().getBatteryVoltage() * 100);
            mBatteryLevel.setText(batteryPercent + "%");
            setProgressAppearance(mBatteryProgressBar, null, batteryPercent, PROGRESS_TYPE_BATTERY);
        }

		updateDeviceStatus();

		String firmwareVersion = XGPSParser.getInstance().getFirmwareVersion();
		// When the version is unknown, a request is posted to the main looper, and the label keeps
		// its previous text until a later update finds a real value.
		if (firmwareVersion == null || firmwareVersion.equals("--"))	{
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    XGPSParser.getInstance().requestFirmwareVersion();
                }
            });

		} else {
			mFirmwareVersion.setText(XGPSParser.getInstance().getFirmwareVersion());
		}
	}

    public void updateConfidence() {
        // Also starts the blink, like updateVoltage.
        isGotMessage = true;
        if (mActivity == null || mHorizontalStatusText == null)
            return;

        int fixType = XGPSParser.getInstance().getFixType();
        float horizontalAccuracy = XGPSParser.getInstance().getHdop();
        float threeDAccuracy = XGPSParser.getInstance().getPdop();
        float verticalAccuracy = XGPSParser.getInstance().getVdop();

        // Without a fix all three bars are emptied and show "--".
        if (fixType <= 1) {
            setProgressAppearance(mHorizontalProgressBar, mHorizontalStatusText, 0, PROGRESS_TYPE_CONFIDENCE);
            setProgressAppearance(mVerticalProgressBar, mVerticalStatusText, 0, PROGRESS_TYPE_CONFIDENCE);
            setProgressAppearance(m3DProgressBar, m3DStatusText, 0, PROGRESS_TYPE_CONFIDENCE);
            return;
        }

        // If any of the three accuracy values is 0, nothing is updated and the bars keep their
        // previous state.
        if (horizontalAccuracy != 0 && verticalAccuracy != 0 && threeDAccuracy != 0) {
            if (verticalAccuracy > 20)
                verticalAccuracy = 20;
            if (threeDAccuracy > 20)
                threeDAccuracy = 20;
            if (horizontalAccuracy > 20)
                horizontalAccuracy = 20;

            // Accuracy is clamped to 20 and mapped linearly onto 0-100; for example, 1.0 gives
            // (19/20)*100 = 95 (excellent), 5.0 gives 75 (good), and 20 or more gives 0, which
            // shows "--".
            Integer verticalConfidence = (int)(((20.0 - verticalAccuracy)/20) * 100);
            Integer horizontalConfidence = (int)(((20.0 - horizontalAccuracy)/20) * 100);
            Integer threeDConfidence = (int)(((20.0 - threeDAccuracy)/20) * 100);

            setProgressAppearance(mHorizontalProgressBar, mHorizontalStatusText, horizontalConfidence, PROGRESS_TYPE_CONFIDENCE);
            // Only a fix type of 3 fills the vertical and 3D bars; with fix type 2 only the
            // horizontal bar carries a value.
            if (fixType == 3) {
                setProgressAppearance(mVerticalProgressBar, mVerticalStatusText, verticalConfidence, PROGRESS_TYPE_CONFIDENCE);
                setProgressAppearance(m3DProgressBar, m3DStatusText, threeDConfidence, PROGRESS_TYPE_CONFIDENCE);
            } else {
                setProgressAppearance(mVerticalProgressBar, mVerticalStatusText, 0, PROGRESS_TYPE_CONFIDENCE);
                setProgressAppearance(m3DProgressBar, m3DStatusText, 0, PROGRESS_TYPE_CONFIDENCE);
            }
        }
    }

	public void updateDeviceStatus() {
        // When connected only the style changes and the text is left to the blink timer; when
        // disconnected the text is replaced, but a still-running blink task can overwrite it on
        // its next tick.
        if (CommonValue.getInstance().BT_CONNECTED) {
            mDeviceName.setTypeface(null, Typeface.NORMAL);
            mDeviceName.setTextColor(ContextCompat.getColor(mActivity, R.color.device_name));
        }
		else	{
            mDeviceName.setTypeface(null, Typeface.ITALIC);
            mDeviceName.setTextColor(Color.RED);
            mDeviceName.setText(getResources().getString(R.string.not_connected));
        }
	}

    /**
     * Clears the battery, firmware and location readouts to their idle values; unlike
     * updateDeviceStatus it does not depend on the connection flag.
     */
    public void notConnectedUI() {
        mDeviceName.setTextColor(Color.RED);
        mDeviceName.setTypeface(null, Typeface.ITALIC);
        mDeviceName.setText(R.string.not_connected);
        mBatteryProgressBar.setProgress(0);
        mBatteryLevel.setText("");
        mFirmwareVersion.setText("--");
        layoutInit(false);
    }

    @Override
    public void connected(boolean connected, int arg) {
        // On disconnect the timer is stopped as well, so the not-connected text is not overwritten
        // by the blink task.
        if (!connected) {
            notConnectedUI();
            killBlinkTimer();
        } else
            setBlinkTimer();
    }

    @Override
    public void updateGPSVoltage() {
        updateVoltage();
    }

    @Override
    public void updateLocationInfo() {
        updateInformation();
    }

    @Override
    public void updateConfidenceInfo() {
        updateConfidence();
    }

    @Override
    public void onShowing() {
        DLog.v("onShowing : " + mActivity);
        // Returns early if the view has not been built yet.
        if (mActivity == null || getActivity() == null || mDeviceName == null)
            return;
        if (!CommonValue.getInstance().BT_CONNECTED)
            notConnectedUI();
        else
            setBlinkTimer();
    }

    @Override
    public void onHiding() {
        super.onHiding();
        killBlinkTimer();
    }

    /**
     * Sets the bar value, tints layer 2 of its LayerDrawable by tier and, when a label is given,
     * sets the matching rating text; the progress drawable must be a LayerDrawable with at least
     * three layers.
     */
    private void setProgressAppearance(ProgressBar progressBar, TextView textView, int progressValue, int type) {
        // The defaults are the battery thresholds 75/50/25, and the confidence type moves them up
        // to 95/75/50.
        int BASE_VALUE0 = PROGRESS_BASE_VALUE1;
        int BASE_VALUE1 = PROGRESS_BASE_VALUE2;
        int BASE_VALUE2 = PROGRESS_BASE_VALUE3;

        if (type == PROGRESS_TYPE_CONFIDENCE) {
            BASE_VALUE0 = PROGRESS_BASE_VALUE0;
            BASE_VALUE1 = PROGRESS_BASE_VALUE1;
            BASE_VALUE2 = PROGRESS_BASE_VALUE2;
        }

        progressBar.setProgress(progressValue);

        Drawable drawable = ((LayerDrawable)progressBar.getProgressDrawable()).getDrawable(2);
        if (progressValue >= BASE_VALUE0) {
            drawable.setColorFilter(ContextCompat.getColor(mActivity, R.color.progress_level3_color), PorterDuff.Mode.SRC_IN);
            if (textView != null)
                textView.setText(R.string.excellent);
        } else if (progressValue >= BASE_VALUE1) {
            // The top two tiers share the same colour and differ only in their label.
            drawable.setColorFilter(ContextCompat.getColor(mActivity, R.color.progress_level3_color), PorterDuff.Mode.SRC_IN);
            if (textView != null)
                textView.setText(R.string.good);
        } else if (progressValue >= BASE_VALUE2) {
            drawable.setColorFilter(ContextCompat.getColor(mActivity, R.color.progress_level2_color), PorterDuff.Mode.SRC_IN);
            if (textView != null)
                textView.setText(R.string.fair);
        } else if (progressValue > 0) {
            drawable.setColorFilter(ContextCompat.getColor(mActivity, R.color.progress_level1_color), PorterDuff.Mode.SRC_IN);
            if (textView != null)
                textView.setText(R.string.poor);
        } else {
            if (textView != null)
                textView.setText("--");
            progressBar.setProgress(0);
        }
    }
}
