/*
 * Draws a bar graph of satellite signal-to-noise values using bar rows defined in the
 * view_snr_graph layout. init collects each row's SNR label, vertical progress bar and
 * satellite-number label into fixed slots. update sorts the given satellites by SNR, strongest
 * first, and fills the slots in that order. It colors each bar by level and bolds satellites
 * listed as in use. Slots beyond the number of satellites are blanked, reset blanks all of them,
 * and setTitle supplies the color used for strong signals.
 */
package com.obdetia.skypro.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obdetia.skypro.R;
import com.obdetia.xgpsmanager.data.SatellitesInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SnrGraphView extends RelativeLayout {

    Context mContext;
    LayoutInflater mInflater;
    private TextView mTitle;
    private int mMainColor;

    /**
     * One bar slot: its three views plus the satellite data last drawn in it, or null when the
     * slot is blank.
     */
    private class SatellitesSNR {
        TextView snrTextView;
        ProgressBar progressBar;
        TextView satelliteNumber;
        SatellitesInfo satellitesInfo;

        SatellitesSNR(TextView snrTextView, ProgressBar progressBar,
                      TextView view, SatellitesInfo satellitesInfo) {
            this.snrTextView = snrTextView;
            this.progressBar = progressBar;
            this.satelliteNumber = view;
            this.satellitesInfo = satellitesInfo;
        }
    }

    private LinearLayout mGPSProgressLayout;
    private ArrayList<SatellitesSNR> mGPSInfoList = new ArrayList<>();


    public SnrGraphView(Context context) {
        super(context);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        init();
    }

    public SnrGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        init();
    }

    public SnrGraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        init();
    }

    /**
     * Called from every constructor. The slot count equals the number of direct children of
     * ll_gps_progress whose class is exactly LinearLayout, so subclasses or other views in that
     * layout get no slot.
     */
    public void init() {
        View v = mInflater.inflate(R.layout.view_snr_graph, this, true);

        mTitle = v.findViewById(R.id.tv_gps);
        mGPSProgressLayout = v.findViewById(R.id.ll_gps_progress);
        // Clears the slots in case init runs again, so rows are not added twice.
        mGPSInfoList.clear();
        for (int i=0; i< mGPSProgressLayout.getChildCount(); i++) {
            View childView = mGPSProgressLayout.getChildAt(i);
            if (childView.getClass() == LinearLayout.class) {
                TextView snrTextView = childView.findViewById(R.id.tv_snr);
                ProgressBar progressBar = childView.findViewById(R.id.vertical_progress);
                TextView view = childView.findViewById(R.id.tv_snumber);
                mGPSInfoList.add(new SatellitesSNR(snrTextView, progressBar, view, null));
            }
        }
    }

    /**
     * color is a color resource id, not a resolved color. It is resolved for the title here and
     * stored unresolved for update.
     */
    public void setTitle(String title, int color) {
        mTitle.setText(title);
        mTitle.setTextColor(ContextCompat.getColor(mContext, color));
        mMainColor = color;
    }

    public int getMainColor(){
        return mMainColor;
    }

    /**
     * Entries that are not integers are skipped, so "07" matches 7 but "G07" matches nothing.
     */
    private boolean isInUse(ArrayList<String> satellites, int number) {
        for (int i = 0; i < satellites.size(); i++) {
            try {
                if (Integer.parseInt(satellites.get(i)) == number) {
                    return true;
                }
            }
            catch (NumberFormatException e) {

            }
        }
        return false;
    }

    public void update(ArrayList<String> satellites, final HashMap<Integer, SatellitesInfo> gpsSatellitesInfo) {
        List<Map.Entry<Integer, SatellitesInfo>> list = new LinkedList<>(gpsSatellitesInfo.entrySet());

        // Sorting descending by SNR means the weakest satellites are dropped when there are more
        // satellites than slots. For SNRs 30, 10 and 18 the order becomes 30, 18, 10.
        Collections.sort(list, new Comparator<Map.Entry<Integer, SatellitesInfo>>() {
            @Override
            public int compare(Map.Entry<Integer, SatellitesInfo> o1,
                               Map.Entry<Integer, SatellitesInfo> o2) {
                return (o2.getValue().SNR - o1.getValue().SNR);
            }
        });

        Iterator<Integer> iterator = gpsSatellitesInfo.keySet().iterator();

        int i = 0;

        for (Map.Entry<Integer, SatellitesInfo> item : list) {
            // Stops once every slot is filled.
            if (i == mGPSInfoList.size()) {
                break;
            }

            Integer number = item.getKey();
            boolean used = isInUse(satellites, number);
            SatellitesInfo info = gpsSatellitesInfo.get(number);

            if (info == null) continue;

            SatellitesSNR gpsInfo = mGPSInfoList.get(i++);
            gpsInfo.satellitesInfo = info;

            int levelColor;
            // SNR 10 gets the bad color, 18 the normal color and 30 gets mMainColor. setTitle must
            // be called first so that strong satellites get a valid resource id.
            if (info.SNR < 15) {
                levelColor = R.color.bad_level_color;
            } else if (info.SNR < 25) {
                levelColor = R.color.normal_level_color;
            } else {
                levelColor = mMainColor;
            }

            LayerDrawable layerDrawable = (LayerDrawable)gpsInfo.progressBar.getProgressDrawable();
            Drawable progressDrawable = layerDrawable.findDrawableByLayerId(android.R.id.progress);
            // Tints only the progress layer of the bar and leaves the background layer as the
            // drawable defines it.
            progressDrawable.setColorFilter(ContextCompat.getColor(mContext, levelColor), PorterDuff.Mode.SRC_IN);

            gpsInfo.snrTextView.setTextColor(ContextCompat.getColor(mContext, levelColor));
            gpsInfo.snrTextView.setText(String.format("%d", info.SNR));
            gpsInfo.satelliteNumber.setText(String.format("%d", number));
            if (used) {
                gpsInfo.snrTextView.setTypeface(null, Typeface.BOLD);
                gpsInfo.satelliteNumber.setTypeface(null, Typeface.BOLD);
            } else {
                gpsInfo.snrTextView.setTypeface(null, Typeface.NORMAL);
                gpsInfo.satelliteNumber.setTypeface(null, Typeface.NORMAL);
            }
            gpsInfo.progressBar.setProgress(info.SNR);
        }

        // i continues from the number of filled slots, so only the leftover slots are blanked.
        for (; i < mGPSInfoList.size(); i++) {
            SatellitesSNR gpsInfo = mGPSInfoList.get(i);

            gpsInfo.satellitesInfo = null;
            gpsInfo.snrTextView.setText("");
            gpsInfo.satelliteNumber.setText("");
            gpsInfo.progressBar.setProgress(0);
        }
    }

    /**
     * Colors and typefaces are left as they were, and update sets both again for every slot it
     * fills.
     */
    public void reset() {
        for (int i=0; i < mGPSInfoList.size(); i++) {
            SatellitesSNR gpsInfo = mGPSInfoList.get(i);

            gpsInfo.satellitesInfo = null;
            gpsInfo.snrTextView.setText("");
            gpsInfo.satelliteNumber.setText("");
            gpsInfo.progressBar.setProgress(0);
        }
    }
}
