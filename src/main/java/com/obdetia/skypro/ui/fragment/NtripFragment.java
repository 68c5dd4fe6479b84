/*
 * Provides the screen for an NTRIP correction stream. Host, port, user, password, mode and mount
 * point are loaded from SharedPrefHelper keys and saved back under the same keys. The DGPS toggle
 * saves the fields, starts or stops the stream through the shared BluetoothGpsManager, and locks
 * the connection fields while the stream runs. Mount point choices come from NtripClient's name
 * and location lists, read in parallel by index; each label joins a name and a distance with tabs,
 * and the name is recovered by splitting on the first tab. Callbacks inherited from BaseFragment
 * update the label, the byte counter and the lock state. Instance caching works as in
 * AboutFragment.
 */
package com.obdetia.skypro.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentManager;

import com.obdetia.skypro.R;
import com.obdetia.xgpsmanager.BluetoothGpsManager;
import com.obdetia.xgpsmanager.CommonValue;
import com.obdetia.xgpsmanager.NtripClient;
import com.obdetia.xgpsmanager.XGPSParser;
import com.obdetia.xgpsmanager.utils.DLog;
import com.obdetia.xgpsmanager.utils.SharedPrefHelper;

import java.util.ArrayList;

public class NtripFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener {

    private EditText mHostText;
    private EditText mPortText;
    private EditText mUseridText;
    private EditText mPasswordText;
    private Button mModeButton;
    private Button mMountPointButton;
    private ToggleButton mDgpsButton;
    private TextView mDataReceivedText;
    private ToggleButton mAutoSelectButton;

    private String TAG = "NtripFragment";

    private SetupFragment mParentFragment;

    /**
     * Running byte total shown in mDataReceivedText; reset to 0 when the toggle changes or a mount
     * point is picked from the list.
     */
    private long mTotalReceivedData = 0;

    /**
     * Display labels for the mount point dialog, rebuilt on every button click.
     */
    private ArrayList<String> mMountPoints;

    /**
     * A stored 3 shows "NTRIP1" and a stored 5 shows "UDP".
     */
    private int mModeIndex = 3; // 1-based index into modeList
    private CharSequence[] modeList = {"HTTP", "RTSP", "NTRIP1", "AUTO", "UDP"};

    private static NtripFragment ntripFragment;

    public NtripFragment() {
        ntripFragment = this;
    }

    public static NtripFragment newInstance() {
        if(ntripFragment == null) {
            ntripFragment = new NtripFragment();
        }

        return ntripFragment;
    }

    @Override
    protected View initializeUI() {
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.fragment_ntrip, null);
        mHostText = v.findViewById(R.id.et_host);
        mPortText = v.findViewById(R.id.et_port);
        mUseridText = v.findViewById(R.id.et_userid);
        mPasswordText = v.findViewById(R.id.et_password);
        mModeButton = v.findViewById(R.id.btn_ntrip_mode);
        mModeButton.setOnClickListener(this);
        
        mMountPointButton = v.findViewById(R.id.btn_mount_point);
        mMountPointButton.setOnClickListener(this);

		mMountPointButton.setLongClickable(true);
		mMountPointButton.setOnLongClickListener(this);

        mDgpsButton = v.findViewById(R.id.btn_dgps_on_off);
        mDgpsButton.setOnClickListener(this);
        mAutoSelectButton = v.findViewById(R.id.btn_auto_select);
        mAutoSelectButton.setOnClickListener(this);

        mDataReceivedText = v.findViewById(R.id.tv_data_received);

        // The stored toggle state also decides, below, whether the fields start locked.
        boolean isNetworkOn = SharedPrefHelper.getBool(mActivity, "key_network", false);
        mDgpsButton.setChecked(isNetworkOn);

        boolean isAutoSelectMountPoint = SharedPrefHelper.getBool(mActivity, "key_auto_mountpoint", false);
        mAutoSelectButton.setChecked(isAutoSelectMountPoint);

        String host = SharedPrefHelper.getString(mActivity, "key_server", "ap2.skylark.swiftnav.com");
        mHostText.setText(host);

        String port = SharedPrefHelper.getString(mActivity, "key_port", "2101");
        mPortText.setText(port);

        String userid = SharedPrefHelper.getString(mActivity, "key_user", "YOUR_NTRIP_USER");
        mUseridText.setText(userid);

        String password = SharedPrefHelper.getString(mActivity, "key_password", "YOUR_NTRIP_PASSWORD");
        mPasswordText.setText(password);

        int mode = SharedPrefHelper.getInt(mActivity, "key_mode", 3);
        // A stored mode outside 1..5 leaves mModeIndex at 3 and keeps the button text from the
        // layout.
        if(mode >= 1 && mode <= modeList.length) {
            mModeIndex = mode;
            mModeButton.setText(modeList[mode - 1]);
        }

        if(isNetworkOn) {
            // The saved mount point is only put back on the button while the network toggle is on;
            // the mount point button itself stays enabled.
            String mount_point = SharedPrefHelper.getString(mActivity, "key_mount_point", "");
            mMountPointButton.setText(mount_point);
            mHostText.setEnabled(false);
            mPortText.setEnabled(false);
            mUseridText.setEnabled(false);
            mPasswordText.setEnabled(false);
            mModeButton.setEnabled(false);

			// Shows the total kept in this instance, which survives a rebuild of the view.
			mDataReceivedText.setText(String.format("%d bytes", mTotalReceivedData));
        }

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

    public void onBackPressed() {
        super.onBackPressed();

        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction().remove(this).commit();
        fragmentManager.popBackStack();
    }

    /**
     * Saves the chosen name and all connection fields under the keys the toggle uses, then starts
     * the stream on that mount point.
     */
    public void getSelectedMountPoint(String mountpoint) {
        mMountPointButton.setText(mountpoint);

        SharedPrefHelper.setString(mActivity, "key_mount_point", mountpoint);

        BluetoothGpsManager gpsManager = CommonValue.getInstance().gpsManager;

        SharedPrefHelper.setString(mActivity, "key_server", mHostText.getText().toString());
        SharedPrefHelper.setString(mActivity, "key_port", mPortText.getText().toString());
        SharedPrefHelper.setString(mActivity, "key_user", mUseridText.getText().toString());
        SharedPrefHelper.setString(mActivity, "key_password", mPasswordText.getText().toString());
        SharedPrefHelper.setInt(mActivity, "key_mode", mModeIndex);

        gpsManager.startNtrip(mountpoint);
    }

    public void receiveNtripData(long nReadBytes) {
        // Adds each chunk to the total; chunks of 120 and 80 bytes show "200 bytes".
        mTotalReceivedData += nReadBytes;
        mDataReceivedText.setText(String.format("%d bytes", mTotalReceivedData));
    }

    public void onNtripError(String msg) {
        DLog.v("onNtripError");
        // Unchecks the toggle and unlocks every field, including the mount point button, then
        // shows msg in a dialog whose OK button just dismisses it.
        mDgpsButton.setChecked(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msg);

        mHostText.setEnabled(true);
        mPortText.setEnabled(true);
        mUseridText.setEnabled(true);
        mPasswordText.setEnabled(true);
        mModeButton.setEnabled(true);
        mMountPointButton.setEnabled(true);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                dialog.dismiss();
            }
        });

        builder.show();
    }

    @Override
    public void onClick(View view) {
        BluetoothGpsManager gpsManager = CommonValue.getInstance().gpsManager;
        switch (view.getId()) {
            case R.id.btn_mount_point: {
				// The label list is cleared each time; if NtripClient knows no mount points, the
				// click ends here and no dialog opens.
				if (mMountPoints == null) mMountPoints = new ArrayList<>();
				mMountPoints.clear();

				if (NtripClient.getMountPoints().size() == 0) {
					break;
				}

				final ArrayList<String> mount_points = NtripClient.getMountPoints();
				// Names and locations are matched by index, so the location list must be at least
				// as long as the name list.
				final ArrayList<Location> mount_point_locations = NtripClient.getMountPointLocations();
				// The current fix from XGPSParser is the reference point for every distance.
				Location location = new Location("");
				location.setLatitude(XGPSParser.getInstance().getLatitude());
				location.setLongitude(XGPSParser.getInstance().getLongitude());

				for (int i = 0; i < mount_points.size(); i++) {
					// distanceTo gives metres, so 12345 m becomes a label like "name\t\t12.3 km".
					mMountPoints.add(String.format("%s\t\t%.1f km", mount_points.get(i), location.distanceTo(mount_point_locations.get(i)) / 1000));
				}

				final Button button = (Button) view;
				final CharSequence[] list = mMountPoints.toArray(new CharSequence[mMountPoints.size()]);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.mount_point);
				builder.setItems(list, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The 'which' argument contains the index position
						// of the selected item

						mAutoSelectButton.setChecked(false);
						// Picking a mount point by hand turns auto-select off, both on the toggle
						// and in preferences.
						SharedPrefHelper.setBool(mActivity, "key_auto_mountpoint", false);

						String selectedItem = list[which].toString();
						button.setText(selectedItem);

						// The label "name\t\t12.3 km" splits on "\t" to give "name", which is what
						// gets stored and streamed.
						String selectedMountPoint = mMountPointButton.getText().toString().split("\t")[0];
						SharedPrefHelper.setString(mActivity, "key_mount_point", selectedMountPoint);

						BluetoothGpsManager manager = CommonValue.getInstance().gpsManager;
						// The running stream is stopped before the new mount point starts, so only
						// one stream runs at a time.
						manager.stopNtrip();
						manager.startNtrip(selectedMountPoint);

						mTotalReceivedData = 0;
						// The counter restarts, and the text stays "waiting..." until the next
						// receiveNtripData call.
						mDataReceivedText.setText("waiting...");
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
				break;
            }
            case R.id.btn_dgps_on_off: {
                ToggleButton btn = (ToggleButton) view;
                DLog.v("((ToggleButton)view).isChecked() : " + btn.isChecked());
                if(btn.isChecked()) {
                    SharedPrefHelper.setString(mActivity, "key_server", mHostText.getText().toString());
                    SharedPrefHelper.setString(mActivity, "key_port", mPortText.getText().toString());
                    SharedPrefHelper.setString(mActivity, "key_user", mUseridText.getText().toString());
                    SharedPrefHelper.setString(mActivity, "key_password", mPasswordText.getText().toString());
                    SharedPrefHelper.setInt(mActivity, "key_mode", mModeIndex);

                    // Splitting also handles a button that holds only a bare name; an empty button
                    // gives an empty name.
                    gpsManager.startNtrip(mMountPointButton.getText().toString().split("\t")[0]);
                    mHostText.setEnabled(false);
                    mPortText.setEnabled(false);
                    mUseridText.setEnabled(false);
                    mPasswordText.setEnabled(false);
                    mModeButton.setEnabled(false);
                }
                else {
                    gpsManager.stopNtrip();
                    mHostText.setEnabled(true);
                    mPortText.setEnabled(true);
                    mUseridText.setEnabled(true);
                    mPasswordText.setEnabled(true);
                    mModeButton.setEnabled(true);
                }
                // Reset on both on and off, so a later session counts from zero.
                mTotalReceivedData = 0;

                // initializeUI reads this flag to restore the toggle state and the field locks.
                SharedPrefHelper.setBool(mActivity, "key_network", btn.isChecked());
                break;
            }
            case R.id.btn_auto_select: {
                ToggleButton autoSelectBtn = (ToggleButton) view;
                boolean isAutoSelectMountPoint = autoSelectBtn.isChecked();
                // Turning auto-select off only saves the flag; the current mount point and stream
                // are kept.
                SharedPrefHelper.setBool(mActivity, "key_auto_mountpoint", isAutoSelectMountPoint);

                if(isAutoSelectMountPoint) {
                    String shortestMountPoint = getShortestMountPoint();
                    String selectedMountPoint = mMountPointButton.getText().toString().split("\t")[0];
                    // If the nearest mount point is already selected, or none is known, nothing is
                    // restarted.
                    if(selectedMountPoint.equals(shortestMountPoint) || shortestMountPoint.isEmpty()) return;

                    // The button gets the bare name with no distance, which the tab split still
                    // reads correctly.
                    mMountPointButton.setText(shortestMountPoint);
                    gpsManager.stopNtrip();
                    gpsManager.startNtrip(shortestMountPoint);
                }
                break;
            }

            case R.id.btn_ntrip_mode: {
				final Button button = (Button) view;
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.mode);
				builder.setItems(modeList, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The 'which' argument contains the index position
						// of the selected item
						String selectedItem = modeList[which].toString();
						// which is 0-based and the stored index is 1-based; tapping "AUTO" (which
						// 3) stores 4.
						mModeIndex = which + 1;
						SharedPrefHelper.setInt(mActivity, "key_mode", mModeIndex);
						button.setText(selectedItem);
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
                break;
            }
        }
    }

	/**
	 * Finds the mount point closest to the current fix by a linear scan; it returns "" when no
	 * locations are known.
	 */
	private String getShortestMountPoint() {
		final ArrayList<String> mount_points = NtripClient.getMountPoints();
		final ArrayList<Location> mount_point_locations = NtripClient.getMountPointLocations();

		Location location = new Location("");
		location.setLatitude(XGPSParser.getInstance().getLatitude());
		location.setLongitude(XGPSParser.getInstance().getLongitude());

		if(mount_point_locations.size() == 0) {
			return "";
		}

		int shortIndex = 0;
		// On a tie the earlier index is kept; distances 5000, 3000 and 3000 give index 1.
		float shortDistance = mount_point_locations.get(0).distanceTo(location);

		// The loop is bounded by the name list but also reads the location list, so both lists
		// must have the same length.
		for (int i = 1; i < mount_points.size(); i++) {
			float distance = mount_point_locations.get(i).distanceTo(location);
			if(shortDistance > distance) {
				shortDistance = distance;
				shortIndex = i;
			}
		}

		return mount_points.get(shortIndex);
	}

	@Override
	public boolean onLongClick(View view) {
		switch (view.getId()) {
			case R.id.btn_mount_point:
				// Clears the shown and stored mount point; a running stream is not stopped.
				mMountPointButton.setText("");
				SharedPrefHelper.setString(mActivity, "key_mount_point", "");
				break;
		}

		// Returning false reports the long press as not consumed.
		return false;
	}
}
