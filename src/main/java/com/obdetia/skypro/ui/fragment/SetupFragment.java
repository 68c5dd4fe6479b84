/*
 * Shows the settings screen for a connected XGPS receiver and turns button taps into either stored
 * display choices or device commands. Display units for speed, altitude and position live in
 * fields of the shared CommonValue instance and are written to preferences when the fragment
 * detaches. Recording, streaming, logging and motion-mode taps send commands through CommonValue's
 * gpsManager, and each send is skipped when no manager is set. Device state comes back through
 * updateSettings, updateDrivingMode and onShowing, which set the selected state or labels of the
 * button groups and show the layout sections that suit the parser mode. Most button groups act as
 * single-choice sets: a tap selects one button and clears the rest of its group.
 */
package com.obdetia.skypro.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdetia.skypro.R;
import com.obdetia.skypro.custom.FirmwareUpdater;
import com.obdetia.skypro.ui.activity.MainActivity;
import com.obdetia.xgpsmanager.CommonValue;
import com.obdetia.xgpsmanager.XGPSParser;
import com.obdetia.xgpsmanager.data.SettingInfo;
import com.obdetia.xgpsmanager.utils.SharedPrefHelper;

import java.nio.charset.StandardCharsets;

/**
 * Acts as the click listener for all of its buttons, so onClick tells them apart only by view id.
 */
public class SetupFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Clears the cached instance so that the next newInstance call builds a fresh fragment instead
     * of returning the old one.
     */
    public static void reset() {
        setupFragment = null;
    }

    /**
     * Holds the most recently constructed instance, because the constructor overwrites it each
     * time, whoever creates the fragment.
     */
    private static SetupFragment setupFragment;

    /**
     * Registers itself as the cached instance, so newInstance returns this object until reset is
     * called or another instance is constructed.
     */
    public SetupFragment() {
        setupFragment = this;
    }

    /**
     * Creates the fragment lazily once and then keeps returning the same object; calling reset
     * first forces a new one.
     */
    public static SetupFragment newInstance() {
        if (setupFragment == null) {
            setupFragment = new SetupFragment();
        }

        return setupFragment;
    }

    /**
     * Sections that onShowing shows or hides by parser mode: this one only in mode 1, the 160
     * section in modes 2 and 3, and the 500 section only in mode 3.
     */
    private LinearLayout custom150Layout;

    private LinearLayout custom160Layout;

    private LinearLayout custom500Layout;

    /**
     * Extra section shown together with the 160 section in parser modes 2 and 3, and hidden in
     * mode 1.
     */
    private LinearLayout customAdditionalLayout;

    /**
     * Receives the firmware version text each time onShowing runs while a manager is present.
     */
    private TextView tvFirmware;

    /**
     * Speed unit group; its selection mirrors CommonValue.Select_Speed, where 0 is knots, 1 is mph
     * and any other value is kph.
     */
    private Button mButtonKnots;

    private Button mButtonMph;

    private Button mButtonKph;

    /**
     * Altitude unit pair, mirroring Select_Altitude, where 0 is feet and any other value is
     * meters.
     */
    private Button mButtonFeet;

    private Button mButtonMeters;

    /**
     * Motion mode pair; a tap writes a PECFG,3 text sentence straight to the device rather than a
     * numbered command.
     */
    private Button mButtonPedestrian;

    private Button mButtonDriving;

    /**
     * Fixed 1Hz and 5Hz pair, refreshed from the reported rate only in parser mode 1;
     * initializeLayouts does not clear these two.
     */
    private Button mButtonStream1Hz;

    private Button mButtonStream5Hz;

    /**
     * Record pair sending commands 13 and 12; the overwrite pair below sends 18 and 19. Both pairs
     * are also rebuilt from stored preferences or from a SettingInfo.
     */
    private Button mButtonAlwaysRecord;

    private Button mButtonNoRecord;

    private Button mButtonOverwrite;

    private Button mButtonStopRecording;

    private Button mButtonSupportOldSDK;

    private Button mButtonNoSupportOldSDK;

    private Button mButtonNtrip;

    private Button mButtonColdStart;

    /**
     * These buttons show the current value as their text, not as a selection, and a tap opens a
     * list dialog.
     */
    private Button mButtonLoggingInterval;
    private Button mButtonStreamRate;

    /**
     * Position format group, mirroring Select_Position: 0 is DMS, 1 is DM and any other value is
     * degrees.
     */
    private Button mButtonDMS;
    private Button mButtonDM;
    private Button mButtonDegree;

    /**
     * Stream format group (command 100) and log format group (command 54). Each one-byte payload
     * equals the index that updateSettings(SettingInfo) compares against the reported stream mode
     * or log type.
     */
    private Button mButtonStreamRxm;
    private Button mButtonStreamNmea;
    private Button mButtonStreamMix;
    private Button mButtonLogBin;
    private Button mButtonLogNmea;
    private Button mButtonLogGpx;
    private Button mButtonLogKml;
    private Button mButtonLogRxm;

    /**
     * Inflates the layout, looks up every button and registers this fragment as the click
     * listener, then applies the stored unit choices. All lookups must finish before
     * initializeLayouts, which dereferences these fields.
     */
    @Override
    protected View initializeUI() {
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The null parent means the layout is not attached here; onCreateView adds the result to
        // its own FrameLayout afterwards.
        View rootView = inflater.inflate(R.layout.fragment_setup, null);

        mButtonKnots = rootView.findViewById(R.id.btn_knots);
        mButtonKnots.setOnClickListener(this);
        mButtonMph = rootView.findViewById(R.id.btn_mph);
        mButtonMph.setOnClickListener(this);
        mButtonKph = rootView.findViewById(R.id.btn_kph);
        mButtonKph.setOnClickListener(this);

        mButtonFeet = rootView.findViewById(R.id.btn_feet);
        mButtonFeet.setOnClickListener(this);
        mButtonMeters = rootView.findViewById(R.id.btn_meters);
        mButtonMeters.setOnClickListener(this);

        mButtonDMS = rootView.findViewById(R.id.btn_position_dms);
        mButtonDMS.setOnClickListener(this);
        mButtonDM = rootView.findViewById(R.id.btn_position_dm);
        mButtonDM.setOnClickListener(this);
        mButtonDegree = rootView.findViewById(R.id.btn_position_degree);
        mButtonDegree.setOnClickListener(this);

        mButtonDriving = rootView.findViewById(R.id.btn_driving);
        mButtonDriving.setOnClickListener(this);
        mButtonPedestrian = rootView.findViewById(R.id.btn_pedestrian);
        mButtonPedestrian.setOnClickListener(this);

        mButtonStream1Hz = rootView.findViewById(R.id.btn_streaming_1hz);
        mButtonStream1Hz.setOnClickListener(this);
        mButtonStream5Hz = rootView.findViewById(R.id.btn_streaming_5hz);
        mButtonStream5Hz.setOnClickListener(this);

        mButtonAlwaysRecord = rootView.findViewById(R.id.btn_record_always);
        mButtonAlwaysRecord.setOnClickListener(this);
        mButtonNoRecord = rootView.findViewById(R.id.btn_record_no);
        mButtonNoRecord.setOnClickListener(this);

        mButtonOverwrite = rootView.findViewById(R.id.btn_overwrite);
        mButtonOverwrite.setOnClickListener(this);
        mButtonStopRecording = rootView.findViewById(R.id.btn_not_overwrite);
        mButtonStopRecording.setOnClickListener(this);

        mButtonSupportOldSDK = rootView.findViewById(R.id.btn_support_old_sdk);
        mButtonSupportOldSDK.setOnClickListener(this);
        mButtonNoSupportOldSDK = rootView.findViewById(R.id.btn_notsupport_old_sdk);
        mButtonNoSupportOldSDK.setOnClickListener(this);

        mButtonNtrip = rootView.findViewById(R.id.btn_ntrip);
        mButtonNtrip.setOnClickListener(this);

        mButtonColdStart = rootView.findViewById(R.id.btn_cold_start);
        mButtonColdStart.setOnClickListener(this);

        mButtonStreamRate = rootView.findViewById(R.id.btn_streaming_rate);
        mButtonStreamRate.setOnClickListener(this);

        mButtonLoggingInterval = rootView.findViewById(R.id.btn_logging_interval);
        mButtonLoggingInterval.setOnClickListener(this);

        mButtonStreamNmea = rootView.findViewById(R.id.btn_streaming_nmea);
        mButtonStreamNmea.setOnClickListener(this);
        mButtonStreamRxm = rootView.findViewById(R.id.btn_streaming_rxm);
        mButtonStreamRxm.setOnClickListener(this);
        mButtonStreamMix = rootView.findViewById(R.id.btn_streaming_mix);
        mButtonStreamMix.setOnClickListener(this);

        mButtonLogBin = rootView.findViewById(R.id.btn_log_bin);
        mButtonLogBin.setOnClickListener(this);
        mButtonLogNmea = rootView.findViewById(R.id.btn_log_nmea);
        mButtonLogNmea.setOnClickListener(this);
        mButtonLogGpx = rootView.findViewById(R.id.btn_log_gpx);
        mButtonLogGpx.setOnClickListener(this);
        mButtonLogKml = rootView.findViewById(R.id.btn_log_kml);
        mButtonLogKml.setOnClickListener(this);
        mButtonLogRxm = rootView.findViewById(R.id.btn_log_rxm);
        mButtonLogRxm.setOnClickListener(this);

        custom150Layout = rootView.findViewById(R.id.ll_custom150);
        custom160Layout = rootView.findViewById(R.id.ll_custom160);
        custom500Layout = rootView.findViewById(R.id.ll_custom500);

        customAdditionalLayout = rootView.findViewById(R.id.ll_additional);

        tvFirmware = rootView.findViewById(R.id.tv_firmware);

        // Kept local because later code needs only its click id.
        Button btnCheckUpdate = rootView.findViewById(R.id.btn_check_update);
        btnCheckUpdate.setOnClickListener(this);

        // Runs last because it changes the selection of the buttons found above.
        initializeLayouts();

        return rootView;
    }

    /**
     * Saves the display unit choices held in CommonValue when the fragment leaves its activity.
     * Unit taps in onClick change only memory, so this is the point where they are stored.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        CommonValue.getInstance().savePreference(mActivity);
    }

    /**
     * Builds a new FrameLayout on each call, keeps it in the inherited mFrameLayout field and
     * hosts the freshly inflated settings view inside it; the container and saved state are not
     * used.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFrameLayout = new FrameLayout(mActivity);

        // initializeUI looks the buttons up again, so after each call the fields point at the
        // views of the latest inflation.
        View rootView = initializeUI();
        mFrameLayout.addView(rootView);

        return mFrameLayout;
    }

    /**
     * Clears every choice group except the 1Hz/5Hz pair, then selects the unit buttons from
     * CommonValue. The device-driven groups stay unselected until updateSettings or
     * updateDrivingMode fills them. A speed index of 7 falls to the else branch and selects kph,
     * and any altitude index other than 0 selects meters.
     */
    private void initializeLayouts() {
        mButtonKnots.setSelected(false);
        mButtonMph.setSelected(false);
        mButtonKph.setSelected(false);

        mButtonFeet.setSelected(false);
        mButtonMeters.setSelected(false);

        mButtonDMS.setSelected(false);
        mButtonDM.setSelected(false);
        mButtonDegree.setSelected(false);

        mButtonDriving.setSelected(false);
        mButtonPedestrian.setSelected(false);

        mButtonAlwaysRecord.setSelected(false);
        mButtonNoRecord.setSelected(false);

        mButtonOverwrite.setSelected(false);
        mButtonStopRecording.setSelected(false);

        mButtonSupportOldSDK.setSelected(false);
        mButtonNoSupportOldSDK.setSelected(false);

        mButtonStreamNmea.setSelected(false);
        mButtonStreamRxm.setSelected(false);
        mButtonStreamMix.setSelected(false);

        mButtonLogBin.setSelected(false);
        mButtonLogNmea.setSelected(false);
        mButtonLogGpx.setSelected(false);
        mButtonLogKml.setSelected(false);
        mButtonLogRxm.setSelected(false);

        // Example: Select_Speed 1 leaves knots and kph cleared from above and selects mph here.
        int selectSpeedIndex = CommonValue.getInstance().Select_Speed;
        if (selectSpeedIndex == 0) {
            mButtonKnots.setSelected(true);
        } else if (selectSpeedIndex == 1) {
            mButtonMph.setSelected(true);
        } else {
            mButtonKph.setSelected(true);
        }

        int selectAltitudeIndex = CommonValue.getInstance().Select_Altitude;
        if (selectAltitudeIndex == 0) {
            mButtonFeet.setSelected(true);
        } else {
            mButtonMeters.setSelected(true);
        }

        int selectPositionIndex = CommonValue.getInstance().Select_Position;
        if (selectPositionIndex == 0) {
            mButtonDMS.setSelected(true);
        } else if (selectPositionIndex == 1) {
            mButtonDM.setSelected(true);
        } else {
            mButtonDegree.setSelected(true);
        }
    }

    /**
     * Unit taps only update CommonValue. Device taps change the buttons first and send afterwards,
     * so the screen changes even when gpsManager is null and nothing is sent.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_knots:
                mButtonKnots.setSelected(true);
                mButtonMph.setSelected(false);
                mButtonKph.setSelected(false);
                // The index stored in CommonValue is read back by initializeLayouts and saved on
                // detach.
                CommonValue.getInstance().Select_Speed = 0;
                break;
            case R.id.btn_mph:
                mButtonKnots.setSelected(false);
                mButtonMph.setSelected(true);
                mButtonKph.setSelected(false);
                CommonValue.getInstance().Select_Speed = 1;
                break;
            case R.id.btn_kph:
                mButtonKnots.setSelected(false);
                mButtonMph.setSelected(false);
                mButtonKph.setSelected(true);
                CommonValue.getInstance().Select_Speed = 2;
                break;

            case R.id.btn_feet:
                mButtonFeet.setSelected(true);
                mButtonMeters.setSelected(false);
                CommonValue.getInstance().Select_Altitude = 0;
                break;
            case R.id.btn_meters:
                mButtonFeet.setSelected(false);
                mButtonMeters.setSelected(true);
                CommonValue.getInstance().Select_Altitude = 1;
                break;

            case R.id.btn_position_dms:
                mButtonDMS.setSelected(true);
                mButtonDM.setSelected(false);
                mButtonDegree.setSelected(false);
                CommonValue.getInstance().Select_Position = 0;
                break;
            case R.id.btn_position_dm:
                mButtonDMS.setSelected(false);
                mButtonDM.setSelected(true);
                mButtonDegree.setSelected(false);
                CommonValue.getInstance().Select_Position = 1;
                break;
            case R.id.btn_position_degree:
                mButtonDMS.setSelected(false);
                mButtonDM.setSelected(false);
                mButtonDegree.setSelected(true);
                CommonValue.getInstance().Select_Position = 2;
                break;

            case R.id.btn_ntrip:
                // The return value is discarded; only the call's effect is used before
                // setChildFragment is given the NTRIP fragment class.
                NtripFragment.newInstance();
                ((MainActivity) mActivity).setChildFragment(NtripFragment.class);
                break;

            case R.id.btn_record_always:
                mButtonAlwaysRecord.setSelected(true);
                mButtonNoRecord.setSelected(false);
                if (CommonValue.getInstance().gpsManager != null) {
                    // Command 13 with no payload; the length 0 matches the null buffer.
                    CommonValue.getInstance().gpsManager.sendCommandToDevice(13, null, 0);
                }
                break;
            case R.id.btn_record_no:
                mButtonAlwaysRecord.setSelected(false);
                mButtonNoRecord.setSelected(true);
                if (CommonValue.getInstance().gpsManager != null) {
                    CommonValue.getInstance().gpsManager.sendCommandToDevice(12, null, 0);
                }
                break;
            case R.id.btn_overwrite:
                mButtonOverwrite.setSelected(true);
                mButtonStopRecording.setSelected(false);
                if (CommonValue.getInstance().gpsManager != null) {
                    CommonValue.getInstance().gpsManager.sendCommandToDevice(18, null, 0);
                }
                break;
            case R.id.btn_not_overwrite:
                mButtonOverwrite.setSelected(false);
                mButtonStopRecording.setSelected(true);
                if (CommonValue.getInstance().gpsManager != null) {
                    CommonValue.getInstance().gpsManager.sendCommandToDevice(19, null, 0);
                }
                break;

            case R.id.btn_streaming_1hz:
                mButtonStream1Hz.setSelected(true);
                mButtonStream5Hz.setSelected(false);

                byte[] payloadStream1Hz = new byte[1];
                // Command 71 with a one-byte payload of 0; the 5Hz case below sends 5 with the
                // same command.
                payloadStream1Hz[0] = (byte) 0;
                if (CommonValue.getInstance().gpsManager != null) {
                    CommonValue.getInstance().gpsManager.sendCommandToDevice(71, payloadStream1Hz,
                            payloadStream1Hz.length);
                }
                break;
            case R.id.btn_streaming_5hz:
                mButtonStream1Hz.setSelected(false);
                mButtonStream5Hz.setSelected(true);

                byte[] payloadStream5Hz = new byte[1];
                payloadStream5Hz[0] = (byte) 5;
                if (CommonValue.getInstance().gpsManager != null) {
                    CommonValue.getInstance().gpsManager.sendCommandToDevice(71, payloadStream5Hz,
                            payloadStream5Hz.length);
                }
                break;

            case R.id.btn_pedestrian:
                mButtonDriving.setSelected(false);
                mButtonPedestrian.setSelected(true);

                // The sentence ends in CR LF, is encoded as UTF-8 and is written raw with
                // writeBufferToDevice, including the trailing *00 exactly as written. The value 2
                // here matches mode 2 in updateDrivingMode.
                byte[] changePedestrian = "$XGPS,PECFG,3,2*00\r\n".getBytes(StandardCharsets.UTF_8);
                if (CommonValue.getInstance().gpsManager != null) {
                    CommonValue.getInstance().gpsManager.writeBufferToDevice(changePedestrian, changePedestrian.length);
                }
                break;
            case R.id.btn_driving:
                mButtonDriving.setSelected(true);
                mButtonPedestrian.setSelected(false);

                // The same sentence with 1, which matches mode 1 in updateDrivingMode.
                byte[] changeDriving = "$XGPS,PECFG,3,1*00\r\n".getBytes(StandardCharsets.UTF_8);
                if (CommonValue.getInstance().gpsManager != null) {
                    CommonValue.getInstance().gpsManager.writeBufferToDevice(changeDriving, changeDriving.length);
                }
                break;

            case R.id.btn_cold_start:
                // The dialog reports the result of a single send, and a null manager or a false
                // return both show the failure text.
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                // The && short-circuits, so the send happens only when a manager exists. This
                // four-argument overload returns the boolean that picks the message.
                if (CommonValue.getInstance().gpsManager != null && CommonValue.getInstance().gpsManager.sendCommandToDevice(44, null, 0, true)) {
                    builder.setMessage(R.string.cold_start_success).setPositiveButton(R.string.OK, null);
                } else {
                    builder.setMessage(R.string.cold_start_fail).setPositiveButton(R.string.OK, null);
                }

                builder.create().show();
                break;

            case R.id.btn_check_update:
                // Hands off to a newly created FirmwareUpdater; this fragment keeps nothing from
                // it.
                updateFirmware();
                break;

            case R.id.btn_logging_interval:
                // Each label is also its value: the text before "sec" is parsed, so any new entry
                // must keep the number-then-sec form.
                final CharSequence[] loggingIntervalOptions = {"0.1sec",
                        "0.2sec", "0.5sec", "1sec", "2sec", "3sec", "4sec",
                        "5sec", "10sec", "12sec", "15sec", "20sec"};

                // Kept final so that the dialog callback can write the chosen label back onto the
                // tapped button.
                final Button btnLoggingInterval = (Button) v;

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle(R.string.logging_interval);
                alertDialogBuilder.setItems(loggingIntervalOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index of the tapped row, so it selects the matching entry
                        // of loggingIntervalOptions.
                        String selectedText = loggingIntervalOptions[which].toString();

                        btnLoggingInterval.setText(selectedText);

                        // interval is sent in tenths of a second
                        float intervalTenths = Float.parseFloat(selectedText.replaceAll("sec", "")) * 10;
                        byte[] payload = new byte[1];
                        // The float is narrowed through int to byte. For 0.5sec, 0.5 times 10
                        // gives 5.0 and the byte 5. For 20sec, 200 keeps its low eight bits 0xC8,
                        // which Java reads as -56 but which is 200 as an unsigned byte.
                        payload[0] = (byte) intervalTenths;

                        if (CommonValue.getInstance().gpsManager != null) {
                            // Command 17 carries the interval byte.
                            CommonValue.getInstance().gpsManager.sendCommandToDevice(17, payload,
                                    payload.length);
                        }
                    }
                });
                alertDialogBuilder.create().show();
                break;

            case R.id.btn_streaming_rate:
                // Same label-as-value scheme as the interval list: the text before "Hz" is parsed.
                final CharSequence[] streamingRateOptions = {"1Hz", "2Hz", "5Hz",
                        "10Hz"};

                final Button btnStreamingRateHz = (Button) v;

                AlertDialog.Builder builderStreamingRate = new AlertDialog.Builder(getActivity());
                builderStreamingRate.setTitle(R.string.streaming_rate);
                builderStreamingRate.setItems(streamingRateOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String selectedText = streamingRateOptions[which].toString();

                        btnStreamingRateHz.setText(selectedText);

                        // Example: "2Hz" parses to 2 and times ten gives 20 in the payload; "10Hz"
                        // gives 100, which still fits in a signed byte.
                        int streamRate = Integer.parseInt(selectedText.replaceAll("Hz", "")) * 10;
                        byte[] payload = new byte[1];
                        payload[0] = (byte) streamRate;

                        if (CommonValue.getInstance().gpsManager != null) {
                            // Uses command 71, the same command as the fixed 1Hz/5Hz pair.
                            CommonValue.getInstance().gpsManager.sendCommandToDevice(71, payload,
                                    payload.length);
                        }
                    }
                });
                builderStreamingRate.create().show();
                break;

            case R.id.btn_streaming_nmea:
                byte[] payloadNmea = new byte[1];
                // Payload 0 is NMEA, 1 is RXM and 2 is mix, matching the stream mode values tested
                // in updateSettings(SettingInfo).
                payloadNmea[0] = (byte) 0x00;

                mButtonStreamNmea.setSelected(true);
                mButtonStreamRxm.setSelected(false);
                mButtonStreamMix.setSelected(false);
                if (CommonValue.getInstance().gpsManager != null) {
                    CommonValue.getInstance().gpsManager.sendCommandToDevice(100, payloadNmea, payloadNmea.length);
                }
                break;
            case R.id.btn_streaming_rxm:
                byte[] payloadRxm = new byte[1];
                payloadRxm[0] = (byte) 0x01;

                mButtonStreamNmea.setSelected(false);
                mButtonStreamRxm.setSelected(true);
                mButtonStreamMix.setSelected(false);
                if (CommonValue.getInstance().gpsManager != null) {
                    CommonValue.getInstance().gpsManager.sendCommandToDevice(100, payloadRxm, payloadRxm.length);
                }
                break;
            case R.id.btn_streaming_mix:
                byte[] payloadMix = new byte[1];
                payloadMix[0] = (byte) 0x02;

                mButtonStreamNmea.setSelected(false);
                mButtonStreamRxm.setSelected(false);
                mButtonStreamMix.setSelected(true);
                if (CommonValue.getInstance().gpsManager != null) {
                    CommonValue.getInstance().gpsManager.sendCommandToDevice(100, payloadMix, payloadMix.length);
                }
                break;

            case R.id.btn_log_bin:
                byte[] payloadBin = new byte[1];
                // Log payloads run from 0 to 4 for bin, NMEA, GPX, KML and RXM, matching the log
                // type values tested in updateSettings(SettingInfo).
                payloadBin[0] = (byte) 0x00;

                mButtonLogBin.setSelected(true);
                mButtonLogNmea.setSelected(false);
                mButtonLogGpx.setSelected(false);
                mButtonLogKml.setSelected(false);
                mButtonLogRxm.setSelected(false);
                if (CommonValue.getInstance().gpsManager != null) {
                    CommonValue.getInstance().gpsManager.sendCommandToDevice(54, payloadBin, payloadBin.length);
                }

                break;
            case R.id.btn_log_nmea:
                byte[] payloadLogNmea = new byte[1];
                payloadLogNmea[0] = (byte) 0x01;

                mButtonLogBin.setSelected(false);
                mButtonLogNmea.setSelected(true);
                mButtonLogGpx.setSelected(false);
                mButtonLogKml.setSelected(false);
                mButtonLogRxm.setSelected(false);
                if (CommonValue.getInstance().gpsManager != null) {
                    CommonValue.getInstance().gpsManager.sendCommandToDevice(54, payloadLogNmea, payloadLogNmea.length);
                }
                break;
            case R.id.btn_log_gpx:
                byte[] payloadGpx = new byte[1];
                payloadGpx[0] = (byte) 0x02;

                mButtonLogBin.setSelected(false);
                mButtonLogNmea.setSelected(false);
                mButtonLogGpx.setSelected(true);
                mButtonLogKml.setSelected(false);
                mButtonLogRxm.setSelected(false);
                if (CommonValue.getInstance().gpsManager != null) {
                    CommonValue.getInstance().gpsManager.sendCommandToDevice(54, payloadGpx, payloadGpx.length);
                }
                break;
            case R.id.btn_log_kml:
                byte[] payloadKml = new byte[1];
                payloadKml[0] = (byte) 0x03;

                mButtonLogBin.setSelected(false);
                mButtonLogNmea.setSelected(false);
                mButtonLogGpx.setSelected(false);
                mButtonLogKml.setSelected(true);
                mButtonLogRxm.setSelected(false);
                if (CommonValue.getInstance().gpsManager != null) {
                    CommonValue.getInstance().gpsManager.sendCommandToDevice(54, payloadKml, payloadKml.length);
                }
                break;
            case R.id.btn_log_rxm:
                byte[] payloadRxmLog = new byte[1];
                payloadRxmLog[0] = (byte) 0x04;

                mButtonLogBin.setSelected(false);
                mButtonLogNmea.setSelected(false);
                mButtonLogGpx.setSelected(false);
                mButtonLogKml.setSelected(false);
                mButtonLogRxm.setSelected(true);
                if (CommonValue.getInstance().gpsManager != null) {
                    CommonValue.getInstance().gpsManager.sendCommandToDevice(54, payloadRxmLog, payloadRxmLog.length);
                }
                break;
        }
    }

    /**
     * Restores only the record and overwrite pairs from shared preferences. A missing key reads as
     * false, so a fresh install selects no record and stop recording. Example:
     * key_pref_always_record true and key_pref_overwrite absent select always record and stop
     * recording.
     */
    public void updateSettings() {
        boolean recordEnable = SharedPrefHelper.getBool(getActivity(), "key_pref_always_record", false);
        if (recordEnable) {
            mButtonAlwaysRecord.setSelected(true);
            mButtonNoRecord.setSelected(false);
        } else {
            mButtonAlwaysRecord.setSelected(false);
            mButtonNoRecord.setSelected(true);
        }

        boolean overwrite = SharedPrefHelper.getBool(getActivity(), "key_pref_overwrite", false);
        if (overwrite) {
            mButtonOverwrite.setSelected(true);
            mButtonStopRecording.setSelected(false);
        } else {
            mButtonOverwrite.setSelected(false);
            mButtonStopRecording.setSelected(true);
        }
    }

    /**
     * Each call builds a new FirmwareUpdater bound to the current activity and calls
     * firmwareUpdate with true; no reference to it is kept.
     */
    private void updateFirmware() {
        FirmwareUpdater firmwareUpdater = new FirmwareUpdater(getActivity());
        firmwareUpdater.firmwareUpdate(true);
    }

    /**
     * Mode values other than 1 and 2 leave both motion buttons unchanged.
     */
    @Override
    public void updateDrivingMode(int mode) {
        // 1 = driving, 2 = pedestrian
        if (mode == 1) {
            mButtonDriving.setSelected(true);
            mButtonPedestrian.setSelected(false);
        } else if (mode == 2) {
            mButtonDriving.setSelected(false);
            mButtonPedestrian.setSelected(true);
        }
    }

    /**
     * Outside parser mode 1, every device group is rebuilt from the settings: the record and
     * overwrite pairs, the rate and interval labels, and the stream and log format groups.
     */
    @Override
    public void updateSettings(SettingInfo settingInfo) {
        // In parser mode 1 only the 1Hz/5Hz pair is updated. Any other refresh rate leaves both
        // buttons as they were.
        if (XGPSParser.getInstance().getParserMode() == 1) {
            if (settingInfo.getRefreshRate() == 5) {
                mButtonStream5Hz.setSelected(true);
                mButtonStream1Hz.setSelected(false);
            } else if (settingInfo.getRefreshRate() == 1) {
                mButtonStream1Hz.setSelected(true);
                mButtonStream5Hz.setSelected(false);
            }
        } else {
            // Each pair is set both ways, so a false value selects the opposite button instead of
            // leaving the old state.
            boolean recordEnable = settingInfo.isRecordEnable();
            if (recordEnable) {
                mButtonAlwaysRecord.setSelected(true);
                mButtonNoRecord.setSelected(false);
            } else {
                mButtonAlwaysRecord.setSelected(false);
                mButtonNoRecord.setSelected(true);
            }

            boolean overwrite = settingInfo.isLogOverwrite();
            if (overwrite) {
                mButtonOverwrite.setSelected(true);
                mButtonStopRecording.setSelected(false);
            } else {
                mButtonOverwrite.setSelected(false);
                mButtonStopRecording.setSelected(true);
            }

            // Shows the rate as reported, so 5 becomes "5Hz", with no division by ten.
            mButtonStreamRate.setText(String.format("%dHz", settingInfo.getRefreshRate()));

            // log interval is reported in tenths of a second
            int intervalValue = settingInfo.getLogInterval();
            String showText = "";
            // Example: 5 shows "0.5sec" and 30 shows "3sec"; 15 shows "1sec" because integer
            // division drops the fraction.
            if (intervalValue < 10) {
                // String.format without a locale argument uses the default locale, so the decimal
                // separator follows the device settings.
                showText = String.format("%.1fsec", intervalValue / 10f);
            } else {
                showText = String.format("%dsec", (intervalValue / 10));
            }
            mButtonLoggingInterval.setText(showText);

            // All three are cleared first, so a stream mode outside 0 to 2 leaves none of them
            // selected.
            mButtonStreamNmea.setSelected(false);
            mButtonStreamRxm.setSelected(false);
            mButtonStreamMix.setSelected(false);
            if (settingInfo.getStreamMode() == 0) {
                mButtonStreamNmea.setSelected(true);
            } else if (settingInfo.getStreamMode() == 1) {
                mButtonStreamRxm.setSelected(true);
            } else if (settingInfo.getStreamMode() == 2) {
                mButtonStreamMix.setSelected(true);
            }

            // Same clear-then-pick scheme; a log type outside 0 to 4 leaves no log button
            // selected.
            mButtonLogBin.setSelected(false);
            mButtonLogNmea.setSelected(false);
            mButtonLogGpx.setSelected(false);
            mButtonLogKml.setSelected(false);
            mButtonLogRxm.setSelected(false);
            if (settingInfo.getLogType() == 0) {
                mButtonLogBin.setSelected(true);
            } else if (settingInfo.getLogType() == 1) {
                mButtonLogNmea.setSelected(true);
            } else if (settingInfo.getLogType() == 2) {
                mButtonLogGpx.setSelected(true);
            } else if (settingInfo.getLogType() == 3) {
                mButtonLogKml.setSelected(true);
            } else if (settingInfo.getLogType() == 4) {
                mButtonLogRxm.setSelected(true);
            }
        }
    }

    /**
     * Refreshes the screen when the page is shown. It returns early when there is no manager or no
     * attached activity, in which case no section changes and nothing is sent.
     */
    @Override
    public void onShowing() {
        if (CommonValue.getInstance().gpsManager == null || mActivity == null || getActivity() == null) {
            return;
        }

        // show the settings sections that match the connected device's parser mode
        if (XGPSParser.getInstance().getParserMode() == 1) {
            custom150Layout.setVisibility(View.VISIBLE);
            custom160Layout.setVisibility(View.GONE);
            custom500Layout.setVisibility(View.GONE);
            customAdditionalLayout.setVisibility(View.GONE);
        } else if (XGPSParser.getInstance().getParserMode() == 2) {
            custom150Layout.setVisibility(View.GONE);
            custom160Layout.setVisibility(View.VISIBLE);
            custom500Layout.setVisibility(View.GONE);
            customAdditionalLayout.setVisibility(View.VISIBLE);
        } else if (XGPSParser.getInstance().getParserMode() == 3) {
            custom150Layout.setVisibility(View.GONE);
            custom160Layout.setVisibility(View.VISIBLE);
            custom500Layout.setVisibility(View.VISIBLE);
            customAdditionalLayout.setVisibility(View.VISIBLE);
        }

        // This query form carries no value, unlike the PECFG,3,1 and PECFG,3,2 settings sent from
        // onClick.
        byte[] getPECFG3 = "$XGPS,PECFG,3*00\r\n".getBytes(StandardCharsets.UTF_8);
        if (CommonValue.getInstance().gpsManager != null) {
            // Command 20 is sent first, then the firmware label is set from XGPSParser's version,
            // then the PECFG,3 query is written. The label shows whatever version the parser holds
            // at this moment.
            CommonValue.getInstance().gpsManager.sendCommandToDevice(20, null, 0);
            tvFirmware.setText(getResources().getText(R.string.current_firmware) + " v" + XGPSParser.getInstance().getFirmwareVersion());
            CommonValue.getInstance().gpsManager.writeBufferToDevice(getPECFG3, getPECFG3.length);
        }
    }
}
