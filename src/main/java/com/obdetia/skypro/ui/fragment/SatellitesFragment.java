/*
 * Shows live satellite data as a polar sky map, per-system SNR graphs, an average-SNR bar and
 * lists of the satellites used in the position fix. initializeUI builds six parallel slots, each
 * with a checkbox, a map layer and a graph, and slot i serves system id i+1. updateSatellitesInfo
 * redraws one system's slot from XGPSParser data and then rebuilds the shared summary texts from
 * mUsedMap, which keeps the last used-satellite list of every system seen so far. Instances are
 * cached in a static field, so newInstance returns the same fragment until reset clears it.
 */
package com.obdetia.skypro.ui.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obdetia.skypro.R;
import com.obdetia.skypro.ui.SnrGraphView;
import com.obdetia.xgpsmanager.CommonValue;
import com.obdetia.xgpsmanager.XGPSParser;
import com.obdetia.xgpsmanager.data.SatellitesInfo;
import com.obdetia.xgpsmanager.utils.DLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SatellitesFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Stacks one full-size map layer per system, so each system's pointers can be cleared and
     * redrawn without touching the others.
     */
    private RelativeLayout mMapAxisView = null;

    /**
     * mMapViews, mVisibleViews and mGraphViews are filled together in initializeUI and must stay
     * index-aligned, each with system id minus one as its index.
     */
    private ArrayList<RelativeLayout> mMapViews = new ArrayList<>();
    private ArrayList<CheckBox> mVisibleViews = new ArrayList<>();
    private ArrayList<SnrGraphView> mGraphViews = new ArrayList<>();
    /**
     * Indices of graph views in the order they were first seen visible; getSystemColorFromId uses
     * a position in this list to pick a color, and entries are only ever added.
     */
    private ArrayList<Integer> visibleViewIndex = new ArrayList<>();

    private TextView mFixTypeView = null;
    private TextView mAvgSNR = null;
    private ProgressBar mAvgSNRProgress = null;
    private TextView mNumberCalculation = null;
    private TextView mSatellitesCalculation = null;

    /**
     * Maps a system id to the satellite ids that system last reported as used in the position
     * calculation; read by every update to rebuild the summary texts for all systems.
     */
    private HashMap<Integer, ArrayList<String>> mUsedMap = new HashMap<>();

    private LinearLayout mSnrGraphLayout = null;
    private LinearLayout mSystemVisibleLayout = null;

    private static SatellitesFragment satellitesFragment = null;

    /**
     * Converts degrees to radians for the sky-map projection.
     */
    private static double PI_OVER_180 = Math.PI / 180d;

    public SatellitesFragment() {
        // Each construction replaces the cached instance returned by newInstance.
        satellitesFragment = this;
    }

    public static void reset() {
        satellitesFragment = null;
    }

    public static SatellitesFragment newInstance() {
        if(satellitesFragment == null) satellitesFragment = new SatellitesFragment();
        return satellitesFragment;
    }

    @Override
    protected View initializeUI() {

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.fragment_satellites, null);

        mMapAxisView = rootView.findViewById(R.id.view_map_axis);
        mFixTypeView = rootView.findViewById(R.id.tv_fixtype);
        mAvgSNR = rootView.findViewById(R.id.tv_avg_snr);
        mAvgSNRProgress = rootView.findViewById(R.id.pb_avg_snr);
        mNumberCalculation = rootView.findViewById(R.id.tv_number_calculation);
        mSatellitesCalculation = rootView.findViewById(R.id.tv_satellites_calculation);
        mSnrGraphLayout = rootView.findViewById(R.id.ll_snr_graph);
        mSystemVisibleLayout = rootView.findViewById(R.id.visible_layout);

        mVisibleViews.clear();
        mSystemVisibleLayout.removeAllViews();

        mMapViews.clear();
        mMapAxisView.removeAllViews();

        mGraphViews.clear();
        mSnrGraphLayout.removeAllViews();

        // Six slots, one per system id 1 to 6 named in getSystemFromId; checkboxes and graphs
        // start hidden until the first update for their system. The checkbox tag holds the slot
        // index that onCheckedChanged reads back.
        for(int i = 0; i < 6; i++) {
            CheckBox systemCheckBox = new CheckBox(mActivity);
            systemCheckBox.setVisibility(View.GONE);
            systemCheckBox.setTag(Integer.valueOf(i));
            systemCheckBox.setOnCheckedChangeListener(this);
            mVisibleViews.add(systemCheckBox);
            mSystemVisibleLayout.addView(systemCheckBox);

            RelativeLayout mapLayer = new RelativeLayout(mActivity);

            RelativeLayout.LayoutParams layerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mMapViews.add(mapLayer);
            mMapAxisView.addView(mMapViews.get(i), layerParams);

            SnrGraphView graphView = new SnrGraphView(mActivity);
            graphView.setVisibility(View.GONE);
            mGraphViews.add(graphView);
            mSnrGraphLayout.addView(graphView);
        }

        updateFixType();
        mAvgSNR.setText("0");
        mAvgSNRProgress.setProgress(0);
        mSatellitesCalculation.setText("GPS: --");
        mNumberCalculation.setText("GPS: 0");

        return rootView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wraps the inflated layout in a FrameLayout that is kept in mFrameLayout.
        mFrameLayout = new FrameLayout(mActivity);
        View rootView = initializeUI();
        mFrameLayout.addView(rootView);
        return mFrameLayout;
    }

    @Override
    public void connected(boolean connected, int state) {
        if(mActivity == null) return;
        // Only a disconnect clears the display; a reconnect waits for fresh satellite updates.
        if (connected == false) resetDisplayValue();
    }

    private void resetDisplayValue() {
        if(mActivity == null) return;
        DLog.v("SatellitesFragment resetDisplayValue ");
        mFixTypeView.setText(R.string.no_fix);
        // Removes every pointer and label from the sky map while keeping the layers themselves, so
        // later updates can still draw into them.
        for (RelativeLayout layer : mMapViews) layer.removeAllViews();

        for(int i = 0; i < mGraphViews.size(); i++) {
            mGraphViews.get(i).reset();
        }

        mAvgSNR.setText("0");
        mAvgSNRProgress.setProgress(0);
        mNumberCalculation.setText("GPS: 0");
        mSatellitesCalculation.setText("GPS: --");
    }

    private void updateFixType() {
        if ((mActivity == null) || (mFixTypeView == null)) {
            return;
        }

        // Fix type 2 and 3 get their own labels; any other value shows as no fix.
        int fixType = XGPSParser.getInstance().getFixType();
        if (fixType == 2) {
            mFixTypeView.setText(R.string.two_d_fix);
        } else if (fixType == 3) {
            mFixTypeView.setText(R.string.three_d_fix);
        } else {
            mFixTypeView.setText(R.string.no_fix);
        }
    }

    @Override
    public void updateSatellitesInfo(int systemId) {

        // system ids start at 1, views are indexed from 0
        if(systemId < 1 || mMapViews == null || systemId > mMapViews.size()) return;

        RelativeLayout mapLayer = mMapViews.get(systemId - 1);
        SnrGraphView graphView = mGraphViews.get(systemId - 1);
        CheckBox checkBox = mVisibleViews.get(systemId - 1);

        if ((mActivity == null) || (mMapAxisView == null) || (mapLayer == null) || (graphView == null) || (checkBox == null)) return;

        final String system = getSystemFromId(systemId);

        updateFixType();

        // Clears this system's earlier pointers first, so each update shows only the current
        // positions.
        mapLayer.removeAllViews();

        float height = mapLayer.getHeight();
        float width = mapLayer.getWidth();
        float centerX = 0, centerY = 0, r = 0;

        // The sky circle fits the smaller side and is centred in the layer. Example: width 400 and
        // height 600 give centerX 200, centerY 200 + 100 = 300 and r 200.
        if (width < height) {
            centerX = width / 2;
            centerY = centerX + (height - width) / 2;
            r = centerX;
        } else {
            centerY = height / 2;
            centerX = centerY + (width - height) / 2;
            r = centerY;
        }

        Resources res = mActivity.getResources();

        // Decoded only to learn the pointer's size, which is used to centre each pointer and place
        // its label.
        Bitmap keyBitMap = BitmapFactory.decodeResource(res, R.drawable.satellites_map_pointer1);
        float keyW = keyBitMap.getWidth();
        float keyH = keyBitMap.getHeight();

        ArrayList<String> usedSats = new ArrayList<>();
        usedSats.addAll(XGPSParser.getInstance().getSatsUsedInPosCalc(systemId));
        mUsedMap.put(systemId, usedSats);

        HashMap<Integer, SatellitesInfo> dict = XGPSParser.getInstance().getDictOfSatInfo(systemId);

        // The first update for a system shows and labels its checkbox and graph. setChecked(true)
        // runs onCheckedChanged, which makes the graph visible before getSystemColorFromId counts
        // the visible graphs.
        if (checkBox.getVisibility() == View.GONE) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(true);
            checkBox.setText(system);
            graphView.setVisibility(View.VISIBLE);
            graphView.setTitle(system, getSystemColorFromId(systemId));
            checkBox.setTextColor(ContextCompat.getColor(mActivity, graphView.getMainColor()));
        }

        graphView.update(usedSats, dict);

        Iterator<Integer> iter = dict.keySet().iterator();
        while (iter.hasNext()) {
            // An unchecked system draws no pointers, and its layer was already cleared above, so
            // it vanishes from the map while its graph data is still updated.
            if(!checkBox.isChecked()) break;

            Integer key = iter.next();

            SatellitesInfo info = dict.get(key);
            // Satellites with no signal are left off the map.
            if ( (info == null) || (info.SNR == 0)) continue;

            double r2 = r - 1;

            // project elevation/azimuth onto the polar sky map
            double x_kr = r2 * (90 - info.elevation) / 90;
            double x_r = x_kr * Math.cos(PI_OVER_180 * (90 - info.azimuth));
            double y_r = x_kr * Math.sin(PI_OVER_180 * (90 - info.azimuth));

            double x = centerX + x_r;
            // Screen y grows downward, so the upward offset is subtracted.
            double y = centerY - y_r;

            Bitmap arrow = BitmapFactory.decodeResource(res, R.drawable.satellites_map_pointer1);
            ImageView viewPointer = new ImageView(mActivity);
            viewPointer.setImageBitmap(arrow);

            int color = graphView.getMainColor();
            // SNR below 15 draws the pointer in the bad color, 15 to 24 in the normal color, and
            // 25 or more in the system's own graph color.
            if (info.SNR < 15) {
                color = R.color.bad_level_color;
            } else if (info.SNR < 25) {
                color = R.color.normal_level_color;
            }

            viewPointer.setColorFilter(ContextCompat.getColor(mActivity, color));
            RelativeLayout.LayoutParams pointerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // Margins place the pointer's centre on the projected point.
            pointerParams.setMargins((int) (x - keyW / 2), (int) (y - keyH / 2), 0, 0);
            mapLayer.addView(viewPointer, pointerParams);

            TextView viewKey = new TextView(mActivity);
            viewKey.setText(String.valueOf(key));
            viewKey.setTextSize(13);
            viewKey.setTypeface(null, Typeface.BOLD);

            float scaledDensity = Resources.getSystem().getDisplayMetrics().scaledDensity;
            float realTextSize = 13 * scaledDensity;

            RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The satellite-number label sits a quarter pointer width right of the point and one
            // text height, converted from 13 sp to pixels, above it.
            labelParams.setMargins((int) (x + keyW / 4), (int) (y - keyW / 4 - realTextSize), 0, 0);
            mapLayer.addView(viewKey, labelParams);
        }

        // The average SNR is read from the parser and is not limited to the system being updated;
        // it uses the same 15 and 25 thresholds as the pointers.
        int avgSNR = XGPSParser.getInstance().avgUsableSatSNR();
        mAvgSNR.setText(String.valueOf(avgSNR));
        int color = R.color.glonass_good_color;
        if (avgSNR < 15) {
            color = R.color.bad_level_color;
        } else if (avgSNR < 25) {
            color = R.color.normal_level_color;
        }

        LayerDrawable layerDrawable = (LayerDrawable) mAvgSNRProgress.getProgressDrawable();
        layerDrawable.findDrawableByLayerId(android.R.id.progress).setColorFilter(ContextCompat.getColor(mActivity, color), PorterDuff.Mode.SRC_IN);
        mAvgSNRProgress.setProgress(avgSNR);

        // Summaries cover every system stored in mUsedMap, not just the one updated now, in
        // HashMap key order.
        List<Integer> usedSystemIds = new ArrayList<>(mUsedMap.keySet());

        StringBuilder numberText = new StringBuilder();
        StringBuilder satellitesText = new StringBuilder();
        for (Integer usedSystemId : usedSystemIds) {
            ArrayList<String> list = mUsedMap.get(usedSystemId);

            // Joins the used satellite ids with commas; an empty list gives an empty string after
            // the system name.
            String ss = "";
            for (String s : list) {
                if (ss.length() > 0) {
                    ss += ", ";
                }

                ss += s;
            }

            // Counts stay on one line separated by spaces, while satellite lists go one system per
            // line.
            numberText.append(getSystemFromId(usedSystemId) + ": " + mUsedMap.get(usedSystemId).size() + " ");
            if (satellitesText.toString().length() > 0) satellitesText.append("\n");
            satellitesText.append(getSystemFromId(usedSystemId) + ": " + ss);
        }

        mNumberCalculation.setText(numberText.toString());
        mSatellitesCalculation.setText(satellitesText.toString());
    }

    @Override
    public void onShowing() {
        if(!CommonValue.getInstance().BT_CONNECTED) {
            resetDisplayValue();
        } else {
            // Redraws every system the parser currently knows, so the view is current as soon as
            // it is shown.
            ArrayList<Integer> list = new ArrayList<>(XGPSParser.getInstance().getSatellitesInfoMap().keySet());
            for(int systemId : list) updateSatellitesInfo(systemId);
        }
    }


    private int getSystemColorFromId(int systemId) {
        int[] arr_color = {R.color.good_level_color, R.color.glonass_good_color, R.color.third_good_color};
        // Slot index for this system; its colour comes from where that slot appears in
        // visibleViewIndex, not from the system id.
        int id = systemId - 1;

        for(int i = 0; i < mGraphViews.size(); i ++) {
            if(mGraphViews.get(i).getVisibility() == View.VISIBLE) {
                if(!visibleViewIndex.contains(i)) visibleViewIndex.add(i);
            }
        }

        // Example: if GPS (slot 0) became visible first and GLONASS (slot 1) second, GLONASS is at
        // position 1 and gets glonass_good_color. Positions 3 and above, and slots not in the
        // list, use the first color.
        if(visibleViewIndex.contains(id)) {
            int index = visibleViewIndex.indexOf(id);
            if(index < 0 || index >= 3) index = 0;
            return arr_color[index];
        } else {
            return arr_color[0];
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag is the slot index set in initializeUI, so toggling a checkbox shows or hides the
        // graph in the same slot.
        int index = (int) buttonView.getTag();
        mGraphViews.get(index).setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    private String getSystemFromId(int systemId) {
        // Ids 1 to 6 match the six slots; any other id gives UNKNOWN.
        switch(systemId) {
            case 1: return "GPS";
            case 2: return "GLONASS";
            case 3: return "GALILEO";
            case 4: return "BEIDOU";
            case 5: return "QZSS";
            case 6: return "NAVIC";
            default: return "UNKNOWN";
        }
    }
}
