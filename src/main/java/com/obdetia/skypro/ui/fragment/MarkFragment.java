/*
 * A map page for saving named places at the map centre, listing them, measuring one against the
 * receiver's own position, and sharing them as a CSV file. onShowing asks for the map each time
 * the page shows. onMapReady wires the map listeners, places the own-position marker from the
 * parser's fix or the last network location, then loads the saved places from shared preferences
 * as JSON and gives each a map marker. mMarkPlaceList links every Place to its Marker and is
 * re-serialized to the same preference key after each add, rename, move or delete. trackingMarker
 * picks the place whose distance and coordinates fill the bottom fields, while isPositioning makes
 * the map centre the point being edited instead.
 */
package com.obdetia.skypro.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obdetia.skypro.R;
import com.obdetia.skypro.custom.Place;
import com.obdetia.xgpsmanager.CommonValue;
import com.obdetia.xgpsmanager.XGPSParser;
import com.obdetia.xgpsmanager.utils.DLog;
import com.obdetia.xgpsmanager.utils.SharedPrefHelper;
import com.obdetia.xgpsmanager.utils.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the listener for its own buttons and for the map's camera, click, marker and
 * info-window events; the map listeners are registered only in onMapReady.
 */
public class MarkFragment extends BaseFragment implements View.OnClickListener, OnMapReadyCallback,
        GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowCloseListener,
        GoogleMap.OnInfoWindowLongClickListener,
        GoogleMap.OnInfoWindowClickListener {
    /**
     * Shared instance handed out by newInstance; both the constructor and newInstance write it,
     * and reset clears it so the next newInstance builds a fresh fragment.
     */
    private static MarkFragment markFragment = null;

    /**
     * Null until onMapReady finishes. Its non-null value also serves as the "map is set up" flag
     * checked by onMapReady, setFollowMyPosition, updateMarkerInfo and connected.
     */
    private Marker mMyPositionMarker;

    private TextView mLatitudeText, mLongitudeText;

    private MapView mapView;
    private GoogleMap mGoogleMap;
    private ImageButton mPositionFollowButton;
    private ImageButton mSavePlace, mPositioning;
    private ImageView mFocusImage;
    /**
     * Non-null only while the map camera follows the own position; setFollowMyPosition keeps at
     * most one.
     */
    private Timer mFollowTimer;
    /**
     * Chosen by the Bluetooth connection flag in onShowing and connected, and applied to the
     * own-position marker when onMapReady creates it.
     */
    private BitmapDescriptor mMyPositionIcon;
    private ListView mPlaceListView;
    private EditText mMarkName, mMarkLatitude, mMarkLongitude;
    private TextView mRemainDistance;
    private ImageButton mExportPlace;

    private RadioButton mSbasButton;
    private RadioButton mDgpsButton;

    private PlaceListAdapter mPlaceListAdapter;
    /**
     * Null until onMapReady loads it. Its order is both the list view's row order and the export's
     * index order.
     */
    private List<Place> mMarkPlaceList;
    /**
     * Red line from the own position to the tracked marker; drawTrackingLine replaces it on each
     * redraw.
     */
    private Polyline trackingPolyline;
    /**
     * The selected place's marker. Its position feeds the distance label and the coordinate
     * fields, and the name field edits its title.
     */
    private Marker trackingMarker;
    /**
     * Set by tapping an info window. While true, each location update redraws the line to
     * trackingMarker; a user gesture or closing that info window clears it.
     */
    private boolean isTrackingMode = false;
    /**
     * True from pressing the positioning button until the save button. In that time, coordinate
     * edits and camera moves apply to the map centre, not to a marker.
     */
    private boolean isPositioning = false;

    /**
     * Drops the shared instance, so the next newInstance call builds a fresh fragment.
     */
    public static void reset() {
        markFragment = null;
    }

    /**
     * Returns the same fragment on repeated calls until reset is called.
     */
    public static MarkFragment newInstance() {
        if (markFragment == null) {
            markFragment = new MarkFragment();
        }

        return markFragment;
    }

    /**
     * Registers itself as the shared instance, so even direct construction replaces the one
     * newInstance returns.
     */
    public MarkFragment() {
        markFragment = this;
    }

    @Override
    protected View initializeUI() {
        LayoutInflater inflater = (LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rootView = inflater.inflate(R.layout.fragment_mark, null);

        mPositionFollowButton = rootView.findViewById(R.id.btn_position_follow);
        mPositionFollowButton.setOnClickListener(this);

        mSavePlace = rootView.findViewById(R.id.btn_save_place);
        mSavePlace.setOnClickListener(this);

        mPositioning = rootView.findViewById(R.id.btn_mark_positioning);
        mPositioning.setOnClickListener(this);

        mFocusImage = rootView.findViewById(R.id.iv_focus);
        // The centre crosshair shows only in positioning mode.
        mFocusImage.setVisibility(View.GONE);

        mMarkName = rootView.findViewById(R.id.tv_mark_name);
        mRemainDistance = rootView.findViewById(R.id.tv_remain);

        ImageButton placeList = rootView.findViewById(R.id.ib_place_list);
        placeList.setOnClickListener(this);

        mExportPlace = rootView.findViewById(R.id.ib_export);
        mExportPlace.setOnClickListener(this);

        mLatitudeText = rootView.findViewById(R.id.tv_latitude);
        mLongitudeText = rootView.findViewById(R.id.tv_longitude);

        mLatitudeText.setText("--");
        mLongitudeText.setText("--");

        mMarkLatitude = rootView.findViewById(R.id.et_mark_latitude);
        mMarkLongitude = rootView.findViewById(R.id.et_mark_longitude);
        // The coordinate and name fields stay disabled until a place is selected or positioning
        // starts.
        mMarkLatitude.setEnabled(false);
        mMarkLongitude.setEnabled(false);
        mMarkName.setEnabled(false);

        mSbasButton = rootView.findViewById(R.id.rb_sbas);
        mDgpsButton = rootView.findViewById(R.id.rb_dgps);

        mPlaceListView = rootView.findViewById(R.id.lv_place_list);
        // The adapter reads mMarkPlaceList directly, so it reports no rows until onMapReady has
        // loaded the list.
        mPlaceListAdapter = new PlaceListAdapter();
        mPlaceListView.setAdapter(mPlaceListAdapter);
        if (mPlaceListAdapter != null) {
            mPlaceListAdapter.notifyDataSetChanged();
        }

        getActivity().setTitle(R.string.title_mark_trace);

        mapView = rootView.findViewById(R.id.mapView);

        // A row's position is also its index in mMarkPlaceList. Tapping it centres the map on that
        // place and selects its marker as trackingMarker without entering tracking mode, so no
        // line is drawn. This relies on onMapReady having given every place a marker.
        mPlaceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Place p = mMarkPlaceList.get(position);
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(p.getLatLng());
                mGoogleMap.moveCamera(cameraUpdate);
                Marker m = p.getMarker();
                mExportPlace.setVisibility(View.GONE);
                mPlaceListView.setVisibility(View.GONE);

                trackingMarker = m;
                m.showInfoWindow();
                mMarkName.setText(m.getTitle());
                mMarkName.setEnabled(true);
                updateMarkerInfo(trackingMarker.getPosition());
            }
        });

        // Done, Search or Enter in any of the three fields clears its focus, and the focus
        // listener then applies the typed value.
        mMarkLatitude.setOnEditorActionListener(mEditActionListener);
        mMarkLongitude.setOnEditorActionListener(mEditActionListener);
        mMarkName.setOnEditorActionListener(mEditActionListener);
        mMarkLatitude.setOnFocusChangeListener(mEditFocusListener);
        mMarkLongitude.setOnFocusChangeListener(mEditFocusListener);
        mMarkName.setOnFocusChangeListener(mEditFocusListener);

        return rootView;
    }

    /**
     * Gaining focus replaces the formatted coordinate with raw decimal degrees so it can be typed
     * over. For example, with the tracked marker at 37.5, 127.0, the latitude field shows "37.5".
     * Losing focus parses the text and applies it to the map centre or the tracked marker.
     */
    private View.OnFocusChangeListener mEditFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            DLog.v("onFocusChange : " + hasFocus + ", view : " + v);

            if (v.getId() == mMarkLatitude.getId()) {
                if (hasFocus) {
                    double lat = 0;
                    if (MarkFragment.this.isPositioning) {
                        lat = MarkFragment.this.mGoogleMap.getCameraPosition().target.latitude;
                    } else if (MarkFragment.this.trackingMarker != null) {
                        lat = MarkFragment.this.trackingMarker.getPosition().latitude;
                    }

                    // A latitude of exactly 0 counts as "no source", so the field keeps its
                    // current text.
                    if (lat != 0) {
                        MarkFragment.this.mMarkLatitude.setText(Double.toString(lat));
                    }
                } else {

                    // Text that is not a plain number, such as a formatted value with a hemisphere
                    // letter, throws here. The catch then leaves the map, the marker and the list
                    // unchanged.
                    try {
                        double lat = Double.parseDouble(MarkFragment.this.mMarkLatitude.getText().toString());

                        LatLng latLng = null;

                        // In positioning mode only the camera moves, and the place is created
                        // later by the save button. A tracked marker is moved and the place list
                        // saved again.
                        if (MarkFragment.this.isPositioning) {
                            double lon = MarkFragment.this.mGoogleMap.getCameraPosition().target.longitude;
                            latLng = new LatLng(lat, lon);

                        } else if (MarkFragment.this.trackingMarker != null) {
                            double lon = MarkFragment.this.trackingMarker.getPosition().longitude;
                            latLng = new LatLng(lat, lon);
                            MarkFragment.this.trackingMarker.setPosition(latLng);
                            updatePlaceMark(MarkFragment.this.mActivity);
                        }

                        // The distance label and fields are refreshed for the new point before the
                        // camera is centred on it.
                        if (latLng != null) {
                            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(latLng);
                            updateMarkerInfo(latLng);
                            MarkFragment.this.mGoogleMap.moveCamera(cameraUpdate);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (v.getId() == mMarkLongitude.getId()) {
                // Mirrors the latitude branch: focus shows the raw longitude, and losing focus
                // parses it and pairs it with the current latitude.
                if (hasFocus) {
                    double lon = 0;
                    if (MarkFragment.this.isPositioning) {
                        lon = MarkFragment.this.mGoogleMap.getCameraPosition().target.longitude;
                    } else if (MarkFragment.this.trackingMarker != null) {
                        lon = MarkFragment.this.trackingMarker.getPosition().longitude;
                    }

                    if (lon != 0) {
                        MarkFragment.this.mMarkLongitude.setText(Double.toString(lon));
                    }
                } else {

                    try {
                        double lon = Double.parseDouble(MarkFragment.this.mMarkLongitude.getText().toString());

                        LatLng latLng = null;

                        if (MarkFragment.this.isPositioning) {
                            double lat = MarkFragment.this.mGoogleMap.getCameraPosition().target.latitude;
                            latLng = new LatLng(lat, lon);

                        } else if (MarkFragment.this.trackingMarker != null) {
                            double lat = MarkFragment.this.trackingMarker.getPosition().latitude;
                            latLng = new LatLng(lat, lon);
                            MarkFragment.this.trackingMarker.setPosition(latLng);
                            updatePlaceMark(MarkFragment.this.mActivity);
                        }

                        if (latLng != null) {
                            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(latLng);
                            updateMarkerInfo(latLng);
                            MarkFragment.this.mGoogleMap.moveCamera(cameraUpdate);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (v.getId() == mMarkName.getId()) {
                if (trackingMarker != null) {
                    if (!hasFocus) {
                        String name = ((EditText) v).getText().toString();
                        trackingMarker.setTitle(name);
                        for (Place p : mMarkPlaceList) {
                            if (trackingMarker.getId().equals(p.getMarker().getId())) {
                                p.setTitle(name);
                                break;
                            }
                        }
                        updatePlaceMark(mActivity);
                    }
                }
            }
        }
    };

    /**
     * Treats Search, Done or an Enter key press as the end of editing. Shift+Enter returns false,
     * leaving the key to the field's default handling.
     */
    private TextView.OnEditorActionListener mEditActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_DONE
                || event != null
                && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                if (event == null || !event.isShiftPressed()) {
                    // the user is done typing.
                    DLog.v("edit end");
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    // Clearing focus fires mEditFocusListener with hasFocus false, which is the
                    // step that actually applies the edit.
                    v.clearFocus();
                    handled = true;
                }

            }
            return handled;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFrameLayout = new FrameLayout(mActivity);
        View view = initializeUI();
        mFrameLayout.addView(view);

        mapView.onCreate(savedInstanceState);
        return mFrameLayout;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_save_place) {
            // Ends positioning mode straight away, even if the naming dialog is then cancelled.
            // The place itself is added from the dialog's OK button.
            onMarkPosition();

            isPositioning = false;
            mSavePlace.setVisibility(View.GONE);
            mPositioning.setVisibility(View.VISIBLE);
            mFocusImage.setVisibility(View.GONE);
        } else if (v.getId() == R.id.btn_mark_positioning) {
            // Enters positioning mode: shows the crosshair and fills the fields with the formatted
            // map centre. This needs mGoogleMap, which is set in onMapReady.
            mSavePlace.setVisibility(View.VISIBLE);
            mPositioning.setVisibility(View.GONE);
            mFocusImage.setVisibility(View.VISIBLE);
            mMarkName.setText("New");
            mMarkLatitude.setEnabled(true);
            mMarkLongitude.setEnabled(true);
            mMarkName.setEnabled(false);

            mMarkLatitude.setText(CommonValue.getInstance().
                    getPositionString(mGoogleMap.getCameraPosition().target.latitude, "N", "S"));
            mMarkLongitude.setText(CommonValue.getInstance().
                    getPositionString(mGoogleMap.getCameraPosition().target.longitude, "E", "W"));

            isPositioning = true;
        } else if (v.getId() == R.id.btn_position_follow) {
            // The button's selected state mirrors whether following is requested.
            if (mPositionFollowButton.isSelected()) {
                mPositionFollowButton.setSelected(false);
                setFollowMyPosition(false);
            } else {
                mPositionFollowButton.setSelected(true);
                setFollowMyPosition(true);
            }
        } else if (v.getId() == R.id.ib_place_list) {
            // The export button is shown and hidden together with the list.
            if (mPlaceListView.getVisibility() == View.VISIBLE) {
                mPlaceListView.setVisibility(View.GONE);
                mExportPlace.setVisibility(View.GONE);
            } else {
                mPlaceListView.setVisibility(View.VISIBLE);
                mExportPlace.setVisibility(View.VISIBLE);
            }
        } else if (v.getId() == R.id.ib_export) {
            doExport();
        }
    }

    /**
     * Writes one CSV row per place as index, quoted title, date, latitude, longitude, with the
     * index starting at 1. %f gives six decimals, so 37.5 becomes 37.500000.
     */
    private void doExport() {
        // Until onMapReady has loaded the places, the list shows none and there is nothing to export.
        if (mMarkPlaceList == null) return;
        StringBuilder sb = new StringBuilder();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        int index = 1;
        for (Place p : mMarkPlaceList) {
            // A place without a stored date is written with the export time instead.
            String dateText = dateFormat.format(p.getDate()==null?(new Date()):p.getDate());
            // The title is quoted, so a comma in it stays within its column.
            String line = String.format("%d,\"%s\",%s,%f,%f\n", index++, p.getTitle().replace("\"", "\"\""), dateText, p.getLatLng().latitude, p.getLatLng().longitude);
            sb.append(line);
        }

        // The name uses the current time down to the second, so two exports in the same second
        // share one name. createNewFile then leaves the existing file, and the stream overwrites
        // its contents.
        String csvPathPrefix = "marks_";
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        String current = formatter.format(new Date());
        String fileName = csvPathPrefix + current + ".csv";

        try {
            // The file is written to the app's cache directory and handed to other apps as a
            // FileProvider content URI under the given authority.
            String path = mActivity.getCacheDir().getAbsolutePath();
            File outputFile = new File(path+"/"+fileName);
            if (!outputFile.getParentFile().exists()) outputFile.getParentFile().mkdirs();
            outputFile.createNewFile();

            outputFile.setReadable(true, false);

            OutputStream outputStream = new FileOutputStream(outputFile);

            outputFile.setReadable(true, true);
            outputFile.setWritable(true, true);

            // getBytes uses the platform's default charset.
            outputStream.write(sb.toString().getBytes());
            outputStream.flush();
            outputStream.close();
            Uri contentUri = FileProvider.getUriForFile(getContext(), "com.obdetia.xgps160.fileprovider", outputFile);

            String subject = outputFile.getName();

            // A plain-text send intent carries the file name as subject, a short body and the file
            // URI as a stream; the chooser lets the user pick the receiving app.
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                    "This is saved mark list.");
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, contentUri);

            startActivityForResult(Intent.createChooser(emailIntent, "Export to"), 10);

            DLog.i("success csv export");
        } catch (Exception e){
            e.printStackTrace();
            DLog.i("success csv export ");
        }
    }

    @Override
    public void onResume() {
        // Forwards the lifecycle to the map view, which needs onResume before it draws.
        mapView.onResume();

        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the follow timer before the map view is destroyed, since the timer's task moves
        // the map camera.
        setFollowMyPosition(false);
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (mMyPositionMarker != null) {
            return;
        }
        MapsInitializer.initialize(getActivity());
        mGoogleMap = googleMap;

        mGoogleMap.setOnCameraMoveListener(this);
        mGoogleMap.setOnCameraMoveStartedListener(this);
        mGoogleMap.setOnMapClickListener(this);
        mGoogleMap.setOnInfoWindowClickListener(this);
        mGoogleMap.setOnInfoWindowCloseListener(this);
        mGoogleMap.setOnInfoWindowLongClickListener(this);
        mGoogleMap.setOnMarkerClickListener(this);

        // The parser's coordinates as floats. A value of zero in either one counts as no fix,
        // which leads to the network fallback.
        float lat = XGPSParser.getInstance().getLatitude();
        float lon = XGPSParser.getInstance().getLongitude();

        MarkerOptions marker = new MarkerOptions();

        marker.icon(mMyPositionIcon);
        marker.anchor(0.5f, 0.5f);

        // With a fix at, say, 37.5 and 127.0, the marker starts there and no location service is
        // queried.
        if (lat != 0 && lon != 0) {
            LatLng firstPoint = new LatLng(lat, lon);
            marker.position(firstPoint);
        } else {
            LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);

            try {
                Location l;
                l = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                LatLng firstPoint = new LatLng(l.getLatitude(), l.getLongitude());

                marker.position(firstPoint);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
                // No last known network location means the marker and the place list are not set
                // up on this call, so no place can be added yet. mMyPositionMarker stays null, so
                // the next onMapReady tries again from the start.
                return;
            }
        }

        // Zooms to level 15 around the starting point with an animation.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 15);
        mGoogleMap.animateCamera(cameraUpdate);

        mMyPositionMarker = mGoogleMap.addMarker(marker);

        // Each loaded place gets a new map marker and keeps a link to it. Later edits and
        // deletions match places through that marker.
        mMarkPlaceList = getPlaceMark(mActivity);
        for (Place p:mMarkPlaceList) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(p.getLatLng());
            markerOptions.title(p.getTitle());
            p.setMarker(mGoogleMap.addMarker(markerOptions));
        }

        if (mPlaceListAdapter != null) {
            mPlaceListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds one place at the given point, gives it a marker and today's time, then saves the whole
     * list under the preference key. The Place stores float coordinates, which hold about seven
     * significant digits, so 127.123456789 is kept as roughly 127.12346.
     */
    private void addPlaceMark(Context context, String title, LatLng latLng) {
        Place place = new Place((float) latLng.latitude, (float) latLng.longitude, title);

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.title(title);

        Marker marker = mGoogleMap.addMarker(markerOptions);
        // The tag is the list size before the add, which is the index the new place takes.
        marker.setTag(mMarkPlaceList.size());

        place.setMarker(marker);
        place.setDate(new Date());
        mMarkPlaceList.add(place);
        String placesJson = new Gson().toJson(mMarkPlaceList);
        Log.d("TAG", "placesJson = " + placesJson);
        SharedPrefHelper.setString(context, "key_mark_list", placesJson);

        mPlaceListAdapter.notifyDataSetChanged();
    }

    /**
     * Saves the current list again under the same key and refreshes the rows. Called after a
     * rename, a coordinate edit or a deletion.
     */
    private void updatePlaceMark(Context context) {
        String placesJson = new Gson().toJson(mMarkPlaceList);
        Log.d("TAG", "placesJson = " + placesJson);
        SharedPrefHelper.setString(context, "key_mark_list", placesJson);

        mPlaceListAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the saved list. A missing key gives an empty ArrayList, so onMapReady can add to it
     * straight away.
     */
    private List<Place> getPlaceMark(Context context) {
        String placesJson = SharedPrefHelper.getString(context, "key_mark_list", null);
        if(placesJson == null)
            return new ArrayList<>();

        // TypeToken keeps the generic element type, so Gson builds Place objects rather than plain
        // maps.
        Type listType = new TypeToken<List<Place>>() {}.getType();
        return new Gson().fromJson(placesJson, listType);
    }


    @Override
    public void updateLocationInfo() {
        int nLatDeg = XGPSParser.getInstance().getLatitudeDegree();
        int nLonDeg = XGPSParser.getInstance().getLongitudeDegree();
        float fLatMinute = XGPSParser.getInstance().getLatitudeMins();
        float fLonMinute = XGPSParser.getInstance().getLongitudeMins();
        String strLatDirection = XGPSParser.getInstance().getLatitudeDirection();
        String strLonDirection = XGPSParser.getInstance().getLongitudeDirection();
        String strAltitude = XGPSParser.getInstance().getAltitude();
        XGPSParser.getInstance().getFixType();

        // Latitude and Longitude
        if (nLatDeg == 0 || nLonDeg == 0 || "".equals(strAltitude)) {
            mLatitudeText.setText("--");
            mLongitudeText.setText("--");
        } else {
            mLatitudeText.setText(CommonValue.getInstance().getPositionString(nLatDeg, fLatMinute, strLatDirection));
            mLongitudeText.setText(CommonValue.getInstance().getPositionString(nLonDeg, fLonMinute, strLonDirection));

            float lat = XGPSParser.getInstance().getLatitude();
            float lon = XGPSParser.getInstance().getLongitude();

            // The own marker follows the fix. With a selected place, the distance and fields are
            // recalculated, and the line is redrawn only in tracking mode.
            if(mMyPositionMarker != null) mMyPositionMarker.setPosition(new LatLng(lat, lon));

            if(trackingMarker != null) {
                if (isTrackingMode)
                    drawTrackingLine(trackingMarker);
                updateMarkerInfo(trackingMarker.getPosition());
            }

            // The DGPS indicator is updated only while a fix is present.
            mDgpsButton.setChecked(XGPSParser.getInstance().getIsDGPS());
        }
    }

    @Override
    public void updateSatellitesInfo(int systemId) {
        // SBAS is shown as active when any ID in this list is among the satellites used in the
        // position calculation. These IDs are numbered among GPS's (system 1), so GPS's list is
        // read whichever system was updated.
        String satellites[] = {"46", "48", "51", "33", "37", "39", "44", "42", "50", "193", "40", "41"};

        // IDs are compared as strings, so each entry has to match the parser's text exactly.
        List<String> activeSatsInfo = XGPSParser.getInstance().getSatsUsedInPosCalc(1);
        boolean isActiveSBAS = false;
        // Stops at the first match, because one active ID is enough to check SBAS.
        for (int index = 0; index < satellites.length; index++) {
            if (activeSatsInfo.contains(satellites[index])) {
                isActiveSBAS = true;
                break;
            }
        }

        mSbasButton.setChecked(isActiveSBAS);
    }

    @Override
    public void connected(boolean isConn, int channel) {
        if (mMyPositionMarker != null) {
            if (CommonValue.getInstance().BT_CONNECTED) {
                mMyPositionIcon = BitmapDescriptorFactory.fromResource(R.drawable.my_position);

            } else {
                mMyPositionIcon = BitmapDescriptorFactory.fromResource(R.drawable.my_position_offline);
            }

            mMyPositionMarker.setIcon(mMyPositionIcon);
        }
    }

    @Override
    public void onShowing() {
        mapView.getMapAsync(this);
        super.onShowing();
        if (CommonValue.getInstance().BT_CONNECTED) {
            mMyPositionIcon = BitmapDescriptorFactory.fromResource(R.drawable.my_position);

        } else {
            mMyPositionIcon = BitmapDescriptorFactory.fromResource(R.drawable.my_position_offline);
        }

        if (mMyPositionMarker != null) {
            mMyPositionMarker.setIcon(mMyPositionIcon);
        }
    }

    /**
     * Turning following off, or having no own marker yet, cancels and clears any timer. Turning it
     * on while a timer already runs keeps that timer, so there is never more than one. The timer
     * runs on its own thread, so each tick posts to the UI thread to move the camera, starting at
     * once and then every 1000 ms.
     */
    private void setFollowMyPosition(boolean isOn) {
        if (!isOn || mMyPositionMarker == null) {
            if (mFollowTimer != null) {
                mFollowTimer.cancel();
                mFollowTimer = null;
            }

            return;
        } else {
            if (mFollowTimer != null) {
                return;
            }
        }

        mFollowTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CameraUpdate update = CameraUpdateFactory.newLatLng(mMyPositionMarker.getPosition());
                        mGoogleMap.moveCamera(update);
                    }
                });
            }
        };
        mFollowTimer.schedule(timerTask, 0, 1000);
    }

    /**
     * Asks for a name in a dialog. An empty name adds nothing. The place goes at the map centre as
     * it is when OK is tapped, not when the save button was pressed.
     */
    private void onMarkPosition() {
        final EditText et = new EditText(mActivity);
        et.setHint(R.string.mark_name);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.position_name);
        builder.setMessage(R.string.please_enter_name);
        builder.setView(et);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String name = et.getText().toString();
                // The place list exists once onMapReady has set up the page.
                if (name.length() > 0 && mMarkPlaceList != null) {
                    addPlaceMark(mActivity, name, mGoogleMap.getCameraPosition().target);
                    mMarkName.setText(name);
                    mMarkName.setEnabled(true);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        DLog.v("onCameraMoveStarted " + reason);

        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            isTrackingMode = false;

            removeTrackingLine();

            setFollowMyPosition(false);
            mPositionFollowButton.setSelected(false);
        } else {
            if (isTrackingMode) {
                if (mPositionFollowButton.isSelected()) {
                    drawTrackingLine(trackingMarker);
                }
            }
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        DLog.v("onMapClick");
    }

    /**
     * Takes the current line off the map. The field keeps its reference until drawTrackingLine
     * assigns a new one.
     */
    private void removeTrackingLine() {
        if (trackingPolyline != null) {
            trackingPolyline.remove();
        }

    }

    /**
     * Draws a geodesic line from the own marker to the given marker, replacing the previous one.
     * This needs mMyPositionMarker to be set.
     */
    private void drawTrackingLine(Marker marker) {
        double myLat = mMyPositionMarker.getPosition().latitude;
        double myLon = mMyPositionMarker.getPosition().longitude;

        removeTrackingLine();

        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.color(Color.RED);
        polylineOptions.width(5);
        polylineOptions.geodesic(true);
        polylineOptions.add(new LatLng(myLat, myLon));
        polylineOptions.add(marker.getPosition());
        trackingPolyline = mGoogleMap.addPolyline(polylineOptions);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        DLog.v("onInfoWindowClick " + marker.getTitle() + ", " + marker.getId());
        drawTrackingLine(marker);
        isTrackingMode = true;
        trackingMarker = marker;

        double myLat = mMyPositionMarker.getPosition().latitude;
        double myLon = mMyPositionMarker.getPosition().longitude;

        double distance = Tools.getDistance(myLat, myLon,
                marker.getPosition().latitude, marker.getPosition().longitude, "K");

        DLog.v("distance : " + distance);

        float zoomLevel;
        if (distance > 8) {
            zoomLevel = (float) (10 + (8 / Math.floor(distance)));
        } else if (distance > 4) {
            zoomLevel = 12;
        } else if (distance > 2) {
            zoomLevel = 13;
        } else if (distance > 1) {
            zoomLevel = 14;
        } else if (distance > 0.6) {
            zoomLevel = 15;
        } else if (distance > 0.3) {
            zoomLevel = 16;
        } else if (distance > 0.15) {
            zoomLevel = 17;
        } else if (distance > 0.1) {
            zoomLevel = 18;
        } else {
            zoomLevel = 19;
        }

        DLog.v("zoomLevel : " + zoomLevel);

        // Takes the arithmetic mean of the two latitudes and the two longitudes, so the camera
        // centres halfway between the points.
        double midLat = (myLat + marker.getPosition().latitude) / 2;
        double midLon = (myLon + marker.getPosition().longitude) / 2;

        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(midLat, midLon), zoomLevel);
        mGoogleMap.moveCamera(update);
    }

    @Override
    public void onCameraMove() {
        if(isPositioning) {
            updateMarkerInfo(mGoogleMap.getCameraPosition().target);
        }
    }

    /**
     * Shows the straight-line distance from the own marker to the given point using
     * Location.distanceTo, in metres. Above 1000 m it is shown in km, so 1534 m becomes "1.5 km"
     * and 850 m becomes "850.0 m". Does nothing until the own marker exists.
     */
    private void updateMarkerInfo(LatLng latLng) {
        if(mMyPositionMarker == null) return;

        Location locationA = new Location("");
        locationA.setLatitude(mMyPositionMarker.getPosition().latitude);
        locationA.setLongitude(mMyPositionMarker.getPosition().longitude);
        Location locationB = new Location("");
        locationB.setLatitude(latLng.latitude);
        locationB.setLongitude(latLng.longitude);
        double distance = locationA.distanceTo(locationB);
        if(distance > 1000) {
            mRemainDistance.setText(String.format("%.1f km", distance / 1000.0));
        } else {
            mRemainDistance.setText(String.format("%.1f m", distance));
        }

        // The coordinate fields are rewritten only while neither one has focus, so a value being
        // typed is not overwritten by a location update or camera move.
        if (!mMarkLatitude.isFocused()
            && !mMarkLongitude.isFocused()) {
            mMarkLatitude.setEnabled(true);
            mMarkLongitude.setEnabled(true);
            mMarkLatitude.setText(CommonValue.getInstance().
                    getPositionString(latLng.latitude, "N", "S"));
            mMarkLongitude.setText(CommonValue.getInstance().
                    getPositionString(latLng.longitude, "E", "W"));
        }
    }

    @Override
    public void onInfoWindowClose(Marker marker) {
        if(trackingMarker != null &&
           marker.getTitle().equals(trackingMarker.getTitle())) {
            trackingMarker = null;
            isTrackingMode = false;
            mMarkLatitude.setEnabled(false);
            mMarkLongitude.setEnabled(false);
            mMarkLatitude.setText("");
            mMarkLongitude.setText("");
            mMarkName.setText(R.string.mark_name_title);
            mMarkName.setEnabled(false);
            mRemainDistance.setText("-- m");
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if(marker.getId().equals(mMyPositionMarker.getId())) {
            // the own position marker is never tracked.
            return false;
        }
        trackingMarker = marker;
        mMarkName.setText(marker.getTitle());
        mMarkName.setEnabled(true);
        updateMarkerInfo(trackingMarker.getPosition());
        return false;
    }

    @Override
    public void onInfoWindowLongClick(Marker marker) {
        DLog.v("onInfoWindowLongClick");
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(R.string.delete_mark);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Removes the first place whose marker id matches, along with its marker, and
                // saves the list. The break has to follow the removal, because advancing a
                // for-each loop after changing the list throws ConcurrentModificationException.
                for (Place p : mMarkPlaceList) {
                    if (p.getMarker().getId().equals(marker.getId())) {
                        marker.remove();
                        mMarkPlaceList.remove(p);
                        updatePlaceMark(mActivity);
                        break;
                    }
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Shows each place's title in list order. Row positions double as item ids and as indexes into
     * mMarkPlaceList.
     */
    private class PlaceListAdapter extends BaseAdapter {
        public PlaceListAdapter() {
        }

        @Override
        public int getCount() {
            if (mMarkPlaceList == null)
                return 0;

            DLog.v("getCount : " + mMarkPlaceList.size());
            return mMarkPlaceList.size();
        }

        @Override
        public Object getItem(int position) {
            return mMarkPlaceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.trips_list_cell, null);

                holder = new ViewHolder();
                holder.name = convertView.findViewById(R.id.tv_create_date_time);
                convertView.findViewById(R.id.tv_saved).setVisibility(View.GONE);
                convertView.findViewById(R.id.tv_detail).setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Place place = mMarkPlaceList.get(position);
            String text = place.getTitle();
            if (text != null)
                holder.name.setText(text);
            else
                holder.name.setText("");

            return convertView;
        }

        /**
         * Caches the row's title view on the recycled row through its tag.
         */
        private class ViewHolder {
            public TextView name;
            public TextView isSaved;
        }
    }
}
