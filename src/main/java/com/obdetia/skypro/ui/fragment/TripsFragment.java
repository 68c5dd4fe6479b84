/*
 * Shows the trips logged on a GPS device alongside logs already saved on the phone, plus the
 * device's memory usage. onShowing asks the device for its list, and the reply arrives in
 * getLogListComplete. That method merges in saved files, fills mLogList for TripsListAdapter and
 * updates the usage bar. Tapping a row opens TripDetailFragment and, for unsaved logs, requests
 * the log body; progress and completion callbacks are then forwarded to that detail fragment. One
 * shared instance is kept in a static field.
 */
package com.obdetia.skypro.ui.fragment;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obdetia.skypro.R;
import com.obdetia.skypro.ui.activity.MainActivity;
import com.obdetia.xgpsmanager.CommonValue;
import com.obdetia.xgpsmanager.XGPSParser;
import com.obdetia.xgpsmanager.data.LogBulkData;
import com.obdetia.xgpsmanager.data.LogData;
import com.obdetia.xgpsmanager.utils.DLog;
import com.obdetia.xgpsmanager.utils.SharedPrefHelper;

import java.io.File;
import java.util.ArrayList;

public class TripsFragment extends BaseFragment {
    /**
     * Set by every constructor call, so newInstance returns the most recently built instance until
     * reset clears it.
     */
    private static TripsFragment tripsFragment;

    /**
     * Rows shown by the list, in order: device logs first, then local-only files. The adapter and
     * the click handler both index into it by position.
     */
    private ArrayList<LogData> mLogList = new ArrayList<>();
    private TripsListAdapter mListAdapter;
    private ProgressBar mProgressBar;
    private ProgressBar mUsageBar;
    private TextView mUsagePercent;
    private ListView mListView;
    /**
     * Most recently opened detail screen. It stays null until a row is tapped, and detail
     * callbacks are dropped while it is null.
     */
    private TripDetailFragment detailFragment = null;
    private String KEY_DETAILVIEW = "key_detail";

    public TripsFragment() {
        tripsFragment = this;
    }

    public static void reset(){
        tripsFragment = null;
    }

    /**
     * Lazily creates the shared instance; after reset, the next call builds a new one with a fresh
     * list and views.
     */
    public static TripsFragment newInstance() {
        if (tripsFragment == null) {
            tripsFragment = new TripsFragment();
        }

        return tripsFragment;
    }

    @Override
    protected View initializeUI() {
        View root = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.fragment_trips, null);

        mListView = root.findViewById(R.id.listview_logs);
        mListAdapter = new TripsListAdapter();
        mListView.setAdapter(mListAdapter);
        mProgressBar = root.findViewById(R.id.pb_waiting);
        mUsagePercent = root.findViewById(R.id.tv_usage_percent);
        mUsageBar = root.findViewById(R.id.pb_usage);

        // Tints only the filled progress layer of the usage bar, leaving the track layer as drawn.
        LayerDrawable layerDrawable = (LayerDrawable) mUsageBar.getProgressDrawable();
        Drawable progressDrawable = layerDrawable.findDrawableByLayerId(android.R.id.progress);
        progressDrawable.setColorFilter(ContextCompat.getColor(mActivity, R.color.menu_selected), PorterDuff.Mode.SRC_IN);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogData logData = mLogList.get(position);

                // The detail fragment receives this fragment so it can call back into it. It is
                // stored in detailFragment before any request is sent, so the progress callbacks
                // can find it.
                detailFragment = TripDetailFragment.newInstance();
                detailFragment.setLogData(logData, TripsFragment.this);
                ((MainActivity)mActivity).setChildFragment(TripDetailFragment.class);
                // not saved locally yet: request the log detail from the device
                if(logData.getLocalFilename() == null) {
                    // The manager is given the log first, then the request built from that log's
                    // own buffer is sent.
                    CommonValue.getInstance().gpsManager.setLogData(logData);
                    CommonValue.getInstance().gpsManager.sendCommandToDevice(21, logData.getRequestBuffer(), 4);
                }
            }
        });

        return root;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is wrapped in a new FrameLayout kept in mFrameLayout; the passed
        // container is not used for inflation.
        mFrameLayout = new FrameLayout(mActivity);
        View root = initializeUI();

        mFrameLayout.addView(root);

        return mFrameLayout;
    }

    @Override
    public void getLogListComplete(final ArrayList<LogData> logList) {
        if (getActivity() == null)
            return;

        String path = mActivity.getExternalFilesDir(null).toString();
        File directory = new File(path);
        File[] files = directory.listFiles();
        DLog.d("Size: " + files.length);
        // Restores the saved local name for each device log, keyed by its default filename. This
        // must run before the merge below, since isInLogList matches files only by local name.
        for (LogData logData : logList) {
            String filename = SharedPrefHelper.getString(mActivity, logData.getDefaultFilename(), null);

            if (filename != null)
                logData.setLocalFilename(filename);
        }

       mProgressBar.setVisibility(View.GONE);

        mLogList.clear();
        mLogList.addAll(logList);

        // add locally stored files that the device list does not contain
        for (File file : files) {
            Log.d("Files", "FileName:" + file.getName());
            // Keeps the part before the first dot, so "trip.dat" becomes "trip"; that is the form
            // compared against the stored names.
            String tmpFilename = file.getName().split("\\.")[0];
            if (!isInLogList(tmpFilename)) {
                // Local-only entry: all numbers are -1 and the other fields null, so the adapter
                // falls back to showing the filename.
                LogData logData = new LogData(-1,-1,-1,-1,-1, null, null);
                logData.setLocalFilename(tmpFilename);
                mLogList.add(logData);
            }
        }

        mListAdapter.notifyDataSetChanged();

        float percent = 0.0f;
        float totalBlock = 0.0f;
        // Sums blocks over the device list only, so local-only entries add nothing to usage.
        for (LogData logData : logList) {
            totalBlock += logData.getCountBlock();
        }

        // device memory usage out of 520 blocks
        percent = totalBlock / 520.0f * 100.0f;

        // Any nonzero usage under one percent shows as 1%. For example, 3 blocks gives 3/520*100 ≈
        // 0.58, raised to 1, while 260 blocks gives 50.
        if(percent > 0.0f && percent < 1.0f)
            percent = 1.f;

        // %3.0f rounds to a whole number padded to three places, so 50 becomes " 50%"; the bar
        // gets the truncated int.
        mUsagePercent.setText(String.format("%3.0f%%", percent));
        mUsageBar.setProgress((int) percent);
    }

    /**
     * Linear scan comparing local names only; entries without a local name never match.
     */
    private boolean isInLogList(String filename) {
        for (LogData logData : mLogList) {
            String name = logData.getLocalFilename();
            if (name != null) {
                if (name.equals(filename))
                    return true;
            }
        }
        return false;
    }

    @Override
    public void getLogDetailProgress(int progress) {
        Log.i("***", "getLogDetailComplete in TripsFragment" + progress + ", detail : " + detailFragment);
        // Forwards device progress to the open detail screen; it is ignored if no row has been
        // tapped yet.
        if(detailFragment != null)
            detailFragment.getLogDetailProgress(progress);
    }

    @Override
    public void getLogDetailComplete(final ArrayList<LogBulkData> arrayList) {
        Log.i("***", "getLogDetailComplete in TripsFragment detail : " + detailFragment);
        if(detailFragment != null)
            detailFragment.getLogDetailComplete(arrayList);
    }

    @Override
    public void onShowing() {
        // Needs both the device manager and the built UI, and shows the spinner that
        // getLogListComplete hides. The list command depends on the parser mode; modes other than
        // 2 and 3 send nothing, leaving the spinner shown.
        if(CommonValue.getInstance().gpsManager != null && mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
            if (XGPSParser.getInstance().getParserMode() == 2) {
                CommonValue.getInstance().gpsManager.sendCommandToDevice(22, null, 0);
            } else if (XGPSParser.getInstance().getParserMode() == 3) {
                CommonValue.getInstance().gpsManager.sendCommandToDevice(80, null, 0);
            }
        }
    }

    public class TripsListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Row count follows mLogList directly, so notifyDataSetChanged must follow any change
            // to it.
            return mLogList.size();
        }

        @Override
        public Object getItem(int position) {
            return mLogList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they do not survive a list reload.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;

            // Only new rows are inflated and have their two labels cached; recycled rows reuse the
            // holder stored in the tag.
            if (view == null) {
                view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.trips_list_cell, null);

                viewHolder = new ViewHolder();
                viewHolder.createDateTime = view.findViewById(R.id.tv_create_date_time);
                viewHolder.savedLabel = view.findViewById(R.id.tv_saved);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            LogData logData = mLogList.get(position);
            String localTime = logData.getLocalTimeString();
            String filename = logData.getLocalFilename();

            // Saved rows show their time, or the filename when no time is known, together with the
            // saved label. Unsaved rows clear the label, because recycled views may still hold it.
            if(filename != null) {
                if(localTime == null)
                    viewHolder.createDateTime.setText(filename);
                else
                    viewHolder.createDateTime.setText(localTime);
                viewHolder.savedLabel.setText(R.string.saved);
            }else {
                viewHolder.createDateTime.setText(localTime);
                viewHolder.savedLabel.setText("");
            }

            return view;
        }

        private class ViewHolder {
            public TextView createDateTime;
            public TextView savedLabel;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Looks up whatever fragment currently fills this fragment's container. If it is the
        // detail screen, the press goes to it; otherwise this fragment removes itself.
        BaseFragment child = (BaseFragment)getFragmentManager().findFragmentById(getId());

        if(child.getClass() == TripDetailFragment.class)
            child.onBackPressed();
        else
            getFragmentManager().beginTransaction().remove(TripsFragment.this).commit();
    }

    public void reloadTripsList() {
        // Asks for the list with the command that onShowing() picks for the parser mode.
        onShowing();
    }
}
