/*
 * Shows the details of one recorded trip log and lets the user rename, delete, map, save or share
 * it as KML. A log held only on the device is filled in through getLogDetailComplete, which keeps
 * its points in mLogBulkList and mLogLocationList. A log with a local filename is read instead
 * from its saved KML file through the chain parse, readKml, readPlacemark and readTrack. Saving
 * and sharing both need mCachedFile: makeKMLString writes it to the cache dir on a worker thread,
 * then saveKmlExternalStorage copies it out or showMailIntent sends it. isSavedFileMode and the
 * save button's text switch together between the save state and the delete-from-app state.
 */
package com.obdetia.skypro.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.model.LatLng;
import com.obdetia.skypro.R;
import com.obdetia.xgpsmanager.CommonValue;
import com.obdetia.xgpsmanager.data.LogBulkData;
import com.obdetia.xgpsmanager.data.LogData;
import com.obdetia.xgpsmanager.utils.DLog;
import com.obdetia.xgpsmanager.utils.SharedPrefHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * All five buttons use the onClick below, and the parent TripsFragment is asked to reload its list
 * after each change to the stored logs.
 */
public class TripDetailFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Every constructor call sets this, so it holds the most recently created instance, and
     * newInstance reuses it.
     */
    private static TripDetailFragment tripDetailFragment;
    private TripsFragment mParentFragment;
    /**
     * The log being shown; if it is null, initializeUI leaves the fragment at once.
     */
    private LogData logData;
    private String TAG = "TripDetailFragment";


    private Button mBtnDelete;
    private Button mBtnSaveLog;
    private EditText mLogFilename;
    private TextView mStartedTime;
    private TextView mDurationTime;
    private TextView mStoppedTime;
    private TextView mDataPoints;
    private TextView mSpeed;

    /**
     * Points from the device, filled only by getLogDetailComplete and read by makeKMLString when
     * it builds the KML.
     */
    private ArrayList<LogBulkData> mLogBulkList = new ArrayList<>();
    /**
     * The KML file for this log. For a saved log it is the copy in external files; otherwise it is
     * null until makeKMLString writes one to the cache dir. Saving repoints it at the new copy.
     */
    private File mCachedFile;
    /**
     * True while the shown log has a saved copy. The save button then reads delete-from-app, and
     * pressing it deletes that file.
     */
    private boolean isSavedFileMode = false;
    /**
     * Points handed to MapsFragment, filled either from device data or from the gx:coord entries
     * of a saved KML.
     */
    private ArrayList<LatLng> mLogLocationList = new ArrayList<>();
    private ProgressBar mProgressBar;
    /**
     * The name the user typed, with .kml appended; null means mCachedFile's name is used.
     * setLogData clears it so an edit made for a previous log is not reused.
     */
    private String outFileName;

    public TripDetailFragment() {
        tripDetailFragment = this;
    }

    /**
     * Returns the shared instance and creates one only if none exists yet.
     */
    public static TripDetailFragment newInstance() {
        if (tripDetailFragment == null) {
            tripDetailFragment = new TripDetailFragment();
        }
        return tripDetailFragment;
    }

    /**
     * Must be called before the view is built, since initializeUI reads logData to choose between
     * device mode and saved-file mode.
     */
    public void setLogData(LogData data, TripsFragment parentFragment) {
        logData = data;
        mParentFragment = parentFragment;
        outFileName = null;
    }

    @Override
    protected View initializeUI() {
        LayoutInflater inflater = (LayoutInflater) (mActivity).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.fragment_trip_detail, null);

        mLogFilename = rootView.findViewById(R.id.et_filename);
        mLogFilename.setEnabled(false);
        mStartedTime = rootView.findViewById(R.id.tv_started_time);
        mDurationTime = rootView.findViewById(R.id.tv_duration_time);
        mStoppedTime = rootView.findViewById(R.id.tv_stopped_time);
        mDataPoints = rootView.findViewById(R.id.tv_data_points);
        mSpeed = rootView.findViewById(R.id.tv_speed);

        mBtnDelete = rootView.findViewById(R.id.btn_delete_log);
        mBtnSaveLog = rootView.findViewById(R.id.btn_save_log);
        Button btnLogToMap = rootView.findViewById(R.id.btn_log_to_map);
        Button btnShareLog = rootView.findViewById(R.id.btn_share_log);
        Button btnEditLogName = rootView.findViewById(R.id.btn_edit_log_name);

        mBtnDelete.setOnClickListener(this);
        mBtnSaveLog.setOnClickListener(this);
        btnLogToMap.setOnClickListener(this);
        btnShareLog.setOnClickListener(this);
        btnEditLogName.setOnClickListener(this);

        mProgressBar = rootView.findViewById(R.id.pb_waiting);
        // The bar stays visible until device data arrives in getLogDetailComplete or the saved KML
        // has been parsed.
        mProgressBar.setVisibility(View.VISIBLE);

        String filename = null;
        if (logData == null) {
            onBackPressed();
        } else {
            // Saved file 인 경우
            String localFilename = logData.getLocalFilename();
            String defaultFilename = logData.getDefaultFilename();

            if (localFilename == null) {    // in Dual XGPS160
                filename = defaultFilename;
                isSavedFileMode = false;
                mCachedFile = null;
            } else {    // Saved in Dual Xgps Pro app
                // A saved log lives in the app's external files dir as localFilename plus .kml.
                // Parsing it fills the text views and mLogLocationList directly.
                String fileDir = mActivity.getExternalFilesDir(null).toString();
                mCachedFile = new File(fileDir + File.separator + localFilename + ".kml");

                filename = localFilename;

                // Cleared first because readTrack appends each parsed coordinate to this list.
                mLogLocationList.clear();
                mBtnSaveLog.setText(R.string.delete_from_app);

                loadLogDetailFromKmlFile(mCachedFile);

                isSavedFileMode = true;

                // With no default filename, Delete stays disabled and only removal of the saved
                // file is offered.
                if (defaultFilename == null) {
                    mBtnDelete.setEnabled(false);
                }
            }

            DLog.d("filename : " + filename);

            mLogFilename.setText(filename);
        }

        return rootView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated layout is wrapped in a new FrameLayout kept in mFrameLayout; the container
        // argument is not used.
        mFrameLayout = new FrameLayout(mActivity);

        View rootView = initializeUI();
        mFrameLayout.addView(rootView);

        return mFrameLayout;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Removes this fragment and pops the back stack so the previous screen shows again.
        FragmentManager fm = getFragmentManager();
        fm.beginTransaction().remove(this).commit();
        fm.popBackStack();
    }

    @Override
    public void getLogDetailProgress(int count) {
        // The percentage is only logged: for example, count 50 of 200 entries gives 50 * 100 / 200
        // = 25. A zero entry count leaves 0 instead of dividing by zero.
        int percentage = 0;
        if (logData != null && logData.getCountEntry() != 0) {
            percentage = count * 100 / logData.getCountEntry();
        }
        Log.i(TAG, "get log detail percent " + percentage);
    }

    @Override
    public void getLogDetailComplete(ArrayList<LogBulkData> logBulkList) {
        // The result can arrive after the fragment has left its activity, and the views are then
        // left alone.
        if (getActivity() == null) {
            return;
        }
        String localFilename = logData.getLocalFilename();
        String filename = null;

        if (localFilename == null) {
            filename = logData.getDefaultFilename();
        } else {
            filename = localFilename;
        }
        mLogFilename.setText(filename);

        // Kept for makeKMLString, which writes these points when the log is saved or shared.
        mLogBulkList.clear();
        mLogBulkList.addAll(logBulkList);

        mProgressBar.setVisibility(View.GONE);

        // An empty list shows -- in every field and leaves the map list as it was.
        if (logBulkList == null || logBulkList.size() == 0) {
            mStartedTime.setText("--");
            mDurationTime.setText("--");
            mStoppedTime.setText("--");
            mDataPoints.setText("--");
            mSpeed.setText("--");
        } else {
            LogBulkData logBulkStarted = logBulkList.get(0);
            LogBulkData logBulkStopped = logBulkList.get(logBulkList.size() - 1);

            mStartedTime.setText(logBulkStarted.getDate() + " " + logBulkStarted.getTodString());
            mStoppedTime.setText(logBulkStopped.getDate() + " " + logBulkStopped.getTodString());
            mDataPoints.setText(String.valueOf(logBulkList.size()));
            // The speed shown is that of the first point only.
            mSpeed.setText(String.valueOf(logBulkList.get(0).getSpeed()));

            // The tod difference is treated as seconds. For example, 3725 gives 3725 / 3600 = 1,
            // 3725 % 3600 / 60 = 2 and 3725 % 60 = 5, shown as 1:02:05.
            int duration = logBulkStopped.getTod() - logBulkStarted.getTod();

            mDurationTime.setText(String.format("%d:%02d:%02d", duration / 3600, duration % 3600 / 60, duration % 60));

            // Rebuilt from the full point list so the map shows the whole track.
            mLogLocationList.clear();

            for (LogBulkData logBulkData : mLogBulkList) {
                mLogLocationList.add(new LatLng(logBulkData.getLatitude(), logBulkData.getLongitude()));
            }
        }
    }

    /**
     * A null namespace makes require match any namespace. With namespace processing off, prefixed
     * names such as gx:Track are matched as whole strings.
     */
    private static final String ns = null;

    /**
     * Skips the current element and all its children by counting depth. For an element a with one
     * empty child b, START b raises the depth to 2, END b lowers it to 1 and END a lowers it to 0,
     * leaving the parser on a's end tag.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            // Must be called on a start tag, or the depth count would be wrong from the start.
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Returns the element's text and moves to its end tag. For an empty element, next already
     * lands on the end tag and the result is an empty string.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Reads one gx:Track. Each when becomes the stopped time, and the first one is also the
     * started time. Each gx:coord with at least three space-separated parts adds a point, and
     * other children are skipped.
     */
    private void readTrack(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "gx:Track");

        String startedTime = null;
        String stoppedTime = null;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            if (name.equals("when")) {
                parser.require(XmlPullParser.START_TAG, ns, "when");
                stoppedTime = readText(parser);
                parser.require(XmlPullParser.END_TAG, ns, "when");

                if (startedTime == null) {
                    startedTime = stoppedTime;
                }
            } else if (name.equals("gx:coord")) {
                parser.require(XmlPullParser.START_TAG, ns, "gx:coord");
                String coord = readText(parser);
                parser.require(XmlPullParser.END_TAG, ns, "gx:coord");

                // KML coordinates are ordered longitude, latitude, altitude, so index 1 is the
                // latitude and index 0 the longitude.
                String[] lonLatAlt = coord.split(" ");

                if (lonLatAlt.length > 2) {
                    try {
                        mLogLocationList.add(new LatLng(Double.parseDouble(lonLatAlt[1]), Double.parseDouble(lonLatAlt[0])));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                skip(parser);
            }
        }

        // The fields are filled only when at least one when element was found.
        if (startedTime != null && stoppedTime != null) {
            mLogFilename.setText(mCachedFile.getName());

            // Turns the KML time into the yyyy/MM/dd HH:mm:ss form parsed below: T becomes a
            // space, Z is dropped and dashes become slashes.
            mStartedTime.setText(startedTime.replace("T", " ").replace("Z", "").replace("-", "/"));
            mDurationTime.setText("--");
            mStoppedTime.setText(stoppedTime.replace("T", " ").replace("Z", "").replace("-", "/"));
            mDataPoints.setText(String.valueOf(mLogLocationList.size()));
            mSpeed.setText("--");

            // The times are read back from the views, so the text that is shown is the text
            // parsed. Both are read as UTC, so their difference carries no zone offset.
            String strStartTime = mStartedTime.getText().toString();
            String strStopTime = mStoppedTime.getText().toString();
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));

            try {
                Date started = format.parse(strStartTime);
                Date stopped = format.parse(strStopTime);

                long difference = stopped.getTime() - started.getTime();

                long secondsInMilli = 1000;
                long minutesInMilli = secondsInMilli * 60;
                long hoursInMilli = minutesInMilli * 60;
                long daysInMilli = hoursInMilli * 24;

                long elapsedDays = difference / daysInMilli;
                difference = difference % daysInMilli;

                long elapsedHours = difference / hoursInMilli;
                difference = difference % hoursInMilli;

                long elapsedMinutes = difference / minutesInMilli;
                difference = difference % minutesInMilli;

                long elapsedSeconds = difference / secondsInMilli;

                // Days are folded into hours. For example, 90061000 ms is 1 day, 1 h, 1 min and 1
                // s, shown as 25:01:01.
                mDurationTime.setText(String.format("%d:%02d:%02d", elapsedHours + elapsedDays * 24, elapsedMinutes, elapsedSeconds));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hands each gx:Track inside the Placemark to readTrack and skips every other child.
     */
    private void readPlacemark(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "Placemark");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equals("gx:Track")) {
                readTrack(parser);
            } else {
                skip(parser);
            }
        }
    }

    /**
     * Requires the root to be kml and hands each Placemark child to readPlacemark.
     */
    private void readKml(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "kml");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equals("Placemark")) {
                readPlacemark(parser);
            } else {
                skip(parser);
            }
        }
    }

    /**
     * Parser and read errors are printed and swallowed here, so callers see only a failure while
     * closing. The stream is closed in every case.
     */
    public void parse(InputStream inputStream) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();

            // Namespace processing is off, which is why element names are compared with their gx:
            // prefix.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(inputStream, null);

            // Moves to the root start tag that readKml requires.
            parser.nextTag();

            readKml(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            inputStream.close();
        }
    }

    /**
     * A missing file or a read error is ignored and the fields keep their layout text. The
     * progress bar is hidden either way.
     */
    private void loadLogDetailFromKmlFile(File file) {
        try {
            parse(new FileInputStream(file));
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        }

        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_delete_log: {
                // After confirmation, sends logData's request buffer to the device through the
                // shared gps manager, then reloads the parent list and disables Delete.
                new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.delete_from_skypro)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                CommonValue.getInstance().gpsManager.sendCommandToDevice(
                                        25,
                                        logData.getRequestBuffer(),
                                        4);

                                mParentFragment.reloadTripsList();
                                mBtnDelete.setEnabled(false);
                            }
                        }).show();
                break;
            }
            // Makes the name field editable and forces the soft keyboard up; pressing Enter then
            // commits the name.
            case R.id.btn_edit_log_name: {
                mLogFilename.setEnabled(true);
                mLogFilename.setFocusableInTouchMode(true);
                mLogFilename.requestFocus();

                if (mLogFilename.isCursorVisible() == false) {
                    mLogFilename.setCursorVisible(true);
                }

                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

                mLogFilename.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_ENTER: {
                                // Key down and key up both come here; the name is taken once.
                                if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
                                mLogFilename.setFocusableInTouchMode(false);
                                mLogFilename.setCursorVisible(false);
                                mLogFilename.clearFocus();
                                InputMethodManager in = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                in.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);

                                // The name is stored in logData without an extension and kept in
                                // outFileName with .kml added. Save and share use it as the file
                                // name and the subject.
                                outFileName = mLogFilename.getText().toString();
                                logData.setLocalFilename(outFileName);
                                outFileName += ".kml";

                                return true;
                            }
                            default:
                                break;
                        }

                        // Other keys are left to normal editing.
                        return false;
                    }
                });
                break;
            }
            // Adds the map over this fragment in the same container with a back stack entry, so
            // Back returns here. The map gets the current point list.
            case R.id.btn_log_to_map: {
                MapsFragment fragment = new MapsFragment();
                fragment.setLocationList(mLogLocationList);
                FragmentManager fm = getFragmentManager();
                fm.beginTransaction().add(getId(), fragment).addToBackStack(null).commit();
                break;
            }
            case R.id.btn_save_log: {
                // In saved mode the button deletes the saved copy. If the log still has a default
                // filename, the button turns back into save and the pref entry for that name is
                // removed. Otherwise the fragment closes.
                if (isSavedFileMode) {
                    mCachedFile.delete();
                    isSavedFileMode = false;

                    if (logData.getDefaultFilename() != null) {
                        mBtnSaveLog.setText(R.string.save_to_app);

                        SharedPrefHelper.removeKey(mActivity, logData.getDefaultFilename());
                    } else {
                        onBackPressed();
                    }

                    mParentFragment.reloadTripsList();
                } else {
                    // With no KML yet, makeKMLString runs off the main thread because it sleeps
                    // and writes a file. The copy and its dialog then run back on the main thread.
                    if (mCachedFile == null) {
                        mProgressBar.setVisibility(View.VISIBLE);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                makeKMLString();

                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    public void run() {
                                        saveKmlExternalStorage();

                                        mProgressBar.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }).start();
                    } else {
                        saveKmlExternalStorage();
                    }
                }

                break;
            }
            case R.id.btn_share_log: {
                mProgressBar.setVisibility(View.VISIBLE);

                // As with saving, the KML is built on a worker thread if needed, and then the
                // share chooser opens on the main thread.
                if (mCachedFile == null) {
                    final Dialog waitDialog = new Dialog(mActivity);
                    waitDialog.setCanceledOnTouchOutside(false);
                    waitDialog.setCancelable(false);
                    waitDialog.setTitle(R.string.making_kml);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                makeKMLString();

                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    public void run() {
                                        waitDialog.cancel();
                                        showMailIntent();

                                        mProgressBar.setVisibility(View.GONE);
                                    }
                                });
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } else {
                    showMailIntent();

                    mProgressBar.setVisibility(View.GONE);
                }
                break;
            }
        }
    }

    /**
     * Copies the cached KML into the external files dir. It uses the edited name when there is
     * one, otherwise the cached file's name. The copy then stands for the log, as it does for a
     * log opened from its save, so Delete from app removes it.
     */
    private void saveKmlExternalStorage() {
        // The worker thread may post this after the fragment has left its activity.
        if (getActivity() == null) {
            return;
        }
        String fileDir = mActivity.getExternalFilesDir(null).toString();
        // Without an edited name, the copy keeps mCachedFile's name.
        String filename = outFileName == null ? mCachedFile.getName() : outFileName;
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        try {
            copyFile(mCachedFile, new File(fileDir + File.separator + filename));
            mCachedFile = new File(fileDir + File.separator + filename);
            builder.setMessage(String.format(getResources().getString(R.string.log_save_success), filename))
                    .setPositiveButton(R.string.OK, null);
        } catch (IOException e) {
            // On failure the mode, the button and the prefs stay as they were.
            e.printStackTrace();
            builder.setMessage(String.format(getResources().getString(R.string.log_save_fail), filename))
                    .setPositiveButton(R.string.OK, null);
            builder.create().show();
            return;
        }

        builder.create().show();

        // Stores the saved name without .kml under the default filename key; the delete-from-app
        // path removes this key.
        SharedPrefHelper.setString(mActivity, logData.getDefaultFilename(), filename.replace(".kml",""));

        mBtnSaveLog.setText(R.string.delete_from_app);
        isSavedFileMode = true;

        mParentFragment.reloadTripsList();
    }

    /**
     * Creates dst and its parent dirs when they are missing, then transfers all of src in one
     * call. Each channel is closed in its own finally block.
     */
    private void copyFile(File src, File dst) throws IOException
    {
        FileChannel inChannel;
        FileChannel outChannel = null;
        try
        {
            if (! dst.getParentFile().exists()) {
                dst.getParentFile().mkdirs();
            }
            if (! dst.exists()) {
                dst.createNewFile();
            }
            inChannel = new FileInputStream(src).getChannel();
            try {
                outChannel = new FileOutputStream(dst).getChannel();
                outChannel.transferFrom(inChannel, 0, inChannel.size());
            }
            finally {
                if (inChannel != null) {
                    inChannel.close();
                }
            }
        } finally {
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    /**
     * Writes mLogBulkList as a KML gx:Track into the cache dir and points mCachedFile at that
     * file. Both callers run it on a worker thread.
     */
    private void makeKMLString() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\n");
        sb.append("\t<ExtendedData>\n");
        sb.append("\t\t<Data name=\"GPSModelName\">\n");
        sb.append("\t\t\t<value>Dual XGPS160</value>\n");
        sb.append("\t\t</Data>\n");
        sb.append("\t</ExtendedData>\n");
        sb.append("\t<Placemark>\n");
        sb.append("\t\t<gx:Track>\n");
        sb.append("\t\t\t<altitudeMode>absolute</altitudeMode>\n");


        try {
            // Blocks the calling thread for five seconds before the points are read.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        for (LogBulkData logBulkData : mLogBulkList) {
            String date = logBulkData.getDate();
            Float latitude = logBulkData.getLatitude();
            Float longitude = logBulkData.getLongitude();
            Float altitude = logBulkData.getAltitude();
            String tod_string = logBulkData.getTodString();
            // Altitudes at or above 101350 are written as 0.0.
            if (altitude >= 101350) {
                altitude = 0.0f;
            }

            // Slashes in the date become dashes, and the time of day follows a T with a trailing
            // Z. This is the form that readTrack later turns back.
            String time = date.replace("/", "-") +
                    "T" +
                    tod_string +
                    "Z";
            // Locale.US keeps a dot as the decimal separator in any device locale. The order
            // longitude, latitude, altitude is the one readTrack expects.
            String loc = "<gx:coord>" +
                    String.format(Locale.US ,"%.6f", longitude) +
                    " " +
                    String.format(Locale.US ,"%.6f", latitude) +
                    " " +
                    String.format(Locale.US, "%.1f", altitude) +
                    "</gx:coord>\n";
            sb.append("\t\t\t\t<when>" + time + "</when>");
            sb.append(loc);
        }

        sb.append("\t\t</gx:Track>\n")
                .append("\t</Placemark>\n")
                .append("</kml>\n");

        try{

            File cacheDir;

            cacheDir = mActivity.getCacheDir();

            final String path = cacheDir.getAbsolutePath();
            // The file is named after the local name, or the default name when there is none, plus
            // .kml. An existing file with that name is overwritten.
            String localFilename = logData.getLocalFilename();
            if (localFilename == null) {
                localFilename = logData.getDefaultFilename();
            }
            mCachedFile = new File(path + "/" + localFilename + ".kml");
            if (mCachedFile.getParentFile().exists() == false ) {
                mCachedFile.getParentFile().mkdirs();
            }

            mCachedFile.createNewFile();

            mCachedFile.setReadable(true, false);
            FileOutputStream fos = new FileOutputStream(mCachedFile);
            mCachedFile.setReadable(true, true);
            mCachedFile.setWritable(true, true);

            try {
                fos.write(sb.toString().getBytes());
                fos.flush();
            } finally {
                fos.close();
            }

            Log.i("", "kml파일 저장성공");

        }catch(Exception e){
            Log.i("", "kml파일 저장에러: " + e.getMessage());
        }
    }

    /**
     * Shares mCachedFile through a FileProvider URI in an ACTION_SEND chooser, and does nothing if
     * no KML has been made.
     */
    private void showMailIntent() {
        try {
            if (mCachedFile == null) {
                return;
            }

            Uri kmlUri =  FileProvider.getUriForFile(getContext(), "com.obdetia.xgps160.fileprovider", mCachedFile);
            // The subject is the edited name if there is one, otherwise the file's name.
            String filename = outFileName == null ? mCachedFile.getName() : outFileName;

            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("text/plain");
            email.putExtra(Intent.EXTRA_EMAIL, "");
            email.putExtra(Intent.EXTRA_SUBJECT, filename);
            email.putExtra(Intent.EXTRA_TEXT, "I\'ll send KML file.");

            email.putExtra(Intent.EXTRA_STREAM, kmlUri);
            startActivityForResult(Intent.createChooser(email, "Send email..."),10);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
