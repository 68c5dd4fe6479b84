/*
 * Builds the About screen: it inflates a layout, shows the app version, and picks the device
 * description text and device link from the parser mode and the model name. Each link button opens
 * its URL with an ACTION_VIEW intent. The constructor stores every new instance in a static field,
 * newInstance() returns that stored object, and reset() clears it so the next call creates a fresh
 * fragment. onCreateView wraps the inflated view in mFrameLayout so BaseFragment can swap the
 * content on a configuration change.
 */
package com.obdetia.skypro.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.obdetia.skypro.R;
import com.obdetia.xgpsmanager.CommonValue;
import com.obdetia.xgpsmanager.XGPSParser;

/**
 * Handles clicks for both link buttons itself, dispatching on the view id in onClick.
 */
public class AboutFragment extends BaseFragment implements View.OnClickListener {
    private TextView informationView;
    private Button btnDeviceLink;

    public final static String XGPS150INFO = "http://products.example/explore-by-product/xgps150/";
    public final static String XGPS160INFO = "http://products.example/explore-by-product/xgps160/";
    public final static String XGPS500INFO = "http://products.example/explore-by-product/xgps500/";
    public final static String XGPSINFO = "http://products.example/";

    /**
     * Shared across callers until reset() runs; the constructor overwrites it even when the
     * fragment is created by the framework.
     */
    private static AboutFragment aboutFragment;

    public AboutFragment() {
        aboutFragment = this;
    }

    public static AboutFragment newInstance() {
        if(aboutFragment == null) {
            aboutFragment = new AboutFragment();
        }
        return aboutFragment;
    }

    @Override
    protected View initializeUI() {
        // mActivity must already be set, by setActivity or onAttach, or this line fails; the view
        // is inflated with no parent so onCreateView can add it to mFrameLayout.
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.fragment_about, null);
        getActivity().setTitle("About");
        informationView = v.findViewById(R.id.tv_information);

        btnDeviceLink = v.findViewById(R.id.btn_link_device_info);
        btnDeviceLink.setOnClickListener(this);

        v.findViewById(R.id.btn_link_other_device_info).setOnClickListener(this);

        TextView tvVersion = v.findViewById(R.id.tv_version);
        try {
            String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            // A versionName of "1.2" is shown as "v1.2 (82)"; the suffix is a fixed literal.
            tvVersion.setText("v" + version + " (82)");
        } catch (PackageManager.NameNotFoundException e) {
            tvVersion.setText("unknown version");
        }
        // Mode 1 selects the 150 text and mode 3 the 500 text; every other mode, including 2,
        // keeps the 160 text.
        int resID = R.string.information_160;
        if(XGPSParser.getInstance().getParserMode() == 1) {
            resID = R.string.information_150;
        }
        else if(XGPSParser.getInstance().getParserMode() == 3) {
            resID = R.string.information_500;
        }
        informationView.setText(resID);

        // The link_device_info resource is used as a format pattern and filled with the current
        // model name.
        btnDeviceLink.setText(String.format(getResources().getString(R.string.link_device_info), CommonValue.getInstance().getModelName()));

        return v;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                             Bundle savedInstanceState) {
        mFrameLayout = new FrameLayout(mActivity);

        View v = initializeUI();

        mFrameLayout.addView(v);

        return mFrameLayout;
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btn_link_device_info) {
            // Starts from the 160 page so that a mode other than 1, 2 or 3 still opens a device
            // page.
            String url = XGPS160INFO;
            if(XGPSParser.getInstance().getParserMode() == 1) {
                url = XGPS150INFO;
            }
            else if(XGPSParser.getInstance().getParserMode() == 2){
                url = XGPS160INFO;
            }
            else if(XGPSParser.getInstance().getParserMode() == 3){
                url = XGPS500INFO;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));
            startActivity(intent);
        }
        else if(view.getId() == R.id.btn_link_other_device_info) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(XGPSINFO));
            startActivity(intent);
        }
    }

    /**
     * Clears the cached instance; without this, newInstance() keeps returning the old fragment.
     */
    public static void reset() {
        aboutFragment = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        FragmentManager fragmentManager = getFragmentManager();
        // After the base handler runs, the fragment removes itself; unlike NtripFragment it does
        // not pop the back stack.
        fragmentManager.beginTransaction().remove(this).commit();
    }

}
