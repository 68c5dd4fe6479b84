/*
 * Robolectric tests for the mark and trace screen. Each test starts the app under the two shadows
 * and waits for a connection and a fix. It then opens the screen's map and drives it through
 * gestures, clicks and dialogs. Finally it checks markers, the tracking polyline, the camera, the
 * distance label, the JSON mark list in preferences and the exported CSV. show() must run before
 * the helpers that use map and me.
 */
package com.obdetia.skypro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;
import com.obdetia.skypro.custom.Place;
import com.obdetia.xgpsmanager.CommonValue;
import com.obdetia.xgpsmanager.XGPSParser;
import com.obdetia.xgpsmanager.utils.SharedPrefHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.ShadowMockLocationManager;
import standin.ShadowReceiverDevice;

/**
 * Both shadow classes listed here are installed for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowReceiverDevice.class, ShadowMockLocationManager.class})
public class MarkTest {
    // The rule gives each test a fresh app; the restart test calls its after and before by hand to
    // begin again.
    @Rule
    public TestApp app = new TestApp();
    // Set by show(); me is the first marker on the map, which the tests treat as the own position
    // as it moves.
    private GoogleMap map;
    private Marker me;

    /** Starts the app with an XGPS500 and opens Mark & Trace once the receiver has a fix. */
    private void show() {
        app.start("XGPS500-000001");
        // Waits for both the connection flag and a nonzero parsed latitude, so the screen opens
        // with a position to mark against.
        app.until(() -> CommonValue.getInstance().BT_CONNECTED && XGPSParser.getInstance().getLatitude() != 0);
        ((BottomNavigationViewEx) app.activity.findViewById(R.id.navigation500)).setCurrentItem(3);
        // getMapAsync hands the map to a callback, so a one-element array carries it out of the
        // lambda; the wait then also needs at least the own marker to be present.
        GoogleMap[] found = new GoogleMap[1];
        ((MapView) app.activity.findViewById(R.id.mapView)).getMapAsync(m -> found[0] = m);
        app.until(() -> found[0] != null && !found[0].getMarkers().isEmpty());
        map = found[0];
        me = map.getMarkers().get(0);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the map to a point north of the own position and saves its centre under the name. */
    private Marker mark(String name, double km) {
        // At 111.195 km per degree of latitude, km / 111.195 degrees north puts the centre that
        // far away; 0.2 km gives about 0.0018 degrees.
        map.performGesture(CameraUpdateFactory.newLatLng(new LatLng(me.getPosition().latitude + km / 111.195, me.getPosition().longitude)));
        // Marking mode comes first; the save button then opens the name dialog for the map centre.
        app.activity.findViewById(R.id.btn_mark_positioning).performClick();
        app.activity.findViewById(R.id.btn_save_place).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work queued on the main thread by the save, so the new marker exists before the
        // last one is read.
        idle();
        return map.getMarkers().get(map.getMarkers().size() - 1);
    }

    private List<Place> saved() {
        // Marks are kept as a JSON array under this key; the "[]" default makes an empty store
        // parse as an empty list.
        String json = SharedPrefHelper.getString(app.activity, "key_mark_list", "[]");
        return new Gson().fromJson(json, new TypeToken<List<Place>>() {}.getType());
    }

    private void edit(int id, String text) {
        EditText field = app.activity.findViewById(id);
        field.requestFocus();
        field.setText(text);
        // The Done action is sent after the text, and the tests check the value only after it.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    // Builds the label the screen should show, from the metres given by Location.distanceBetween:
    // above 1000 m it shows km with one decimal, otherwise metres. For example, 1234.5 m gives
    // "1.2 km" and 850 m gives "850.0 m".
    private String remain(LatLng to) {
        float[] metres = new float[1];
        Location.distanceBetween(me.getPosition().latitude, me.getPosition().longitude, to.latitude, to.longitude, metres);
        return metres[0] > 1000 ? String.format("%.1f km", metres[0] / 1000.0) : String.format("%.1f m", metres[0]);
    }

    @Test
    public void marksSavedUnderNamesComeBackAfterARestartAndPickingOneMovesThere() throws Exception {
        show();
        LatLng first = me.getPosition();
        // Marks are placed only after the own marker has moved once, so they are set from a
        // position that is being updated.
        app.until(() -> !me.getPosition().equals(first));
        LatLng home = mark("Home", 0.2).getPosition();
        LatLng work = mark("Work", 0.5).getPosition();
        mark("", 0.7);
        // The own marker plus Home and Work; the mark with an empty name adds no marker.
        assertEquals(3, map.getMarkers().size());

        app.after(); // the app starts again: statics reset, preferences kept
        app.before();
        show();
        assertEquals(3, map.getMarkers().size());
        // Index 2, because the own marker comes first and Home second.
        assertEquals("Work", map.getMarkers().get(2).getTitle());
        assertEquals(work.latitude, map.getMarkers().get(2).getPosition().latitude, 1e-5);
        app.activity.findViewById(R.id.ib_place_list).performClick();
        ListView list = app.activity.findViewById(R.id.lv_place_list);
        // The list holds only the two named marks.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Home", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_create_date_time)).getText().toString());
        // Picking the first row should centre the camera on Home and show its name.
        list.performItemClick(null, 0, 0);
        assertEquals(home.latitude, map.getCameraPosition().target.latitude, 1e-5);
        assertEquals("Home", app.text(R.id.tv_mark_name));
    }

    @Test
    public void editingTheTrackedMarkMovesAndRenamesItAndSaves() {
        show();
        Marker home = mark("Home", 0.3);
        // Clicking the marker makes it the one the coordinate and name fields edit.
        map.performMarkerClick(home);
        edit(R.id.et_mark_latitude, "37.5");
        edit(R.id.et_mark_longitude, "127.0");
        // After both coordinates are entered, the marker and the camera both move to the new
        // point.
        assertEquals(new LatLng(37.5, 127.0), home.getPosition());
        assertEquals(home.getPosition(), map.getCameraPosition().target);
        edit(R.id.tv_mark_name, "Office");
        assertEquals("Office", home.getTitle());
        // The edits rewrite the saved entry in place, so this mark is still at index 0.
        Place place = saved().get(0);
        assertEquals("Office", place.getTitle());
        assertEquals(37.5, place.getLatLng().latitude, 1e-5);
        assertEquals(127.0, place.getLatLng().longitude, 1e-5);
    }

    @Test
    public void aLongPressOnAnInfoWindowDeletesTheMarkAfterOk() {
        show();
        Marker home = mark("Home", 0.3);
        mark("Work", 0.6);
        map.performMarkerClick(home);
        // The long click follows a marker click that opens the info window; OK in the confirm
        // dialog deletes the mark.
        map.performInfoWindowLongClick(home);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(map.getMarkers().contains(home));
        assertEquals(1, saved().size());
        assertEquals("Work", saved().get(0).getTitle());
    }

    @Test
    public void anInfoWindowClickTracksTheMarkUntilAGestureAndFollowMovesTheCamera() {
        show();
        Marker far = mark("Far", 0.45);
        map.performMarkerClick(far);
        // Tracking starts here: one polyline runs from the own position to the mark, and the label
        // shows the distance between them.
        map.performInfoWindowClick(far);
        assertEquals(1, map.getPolylines().size());
        assertEquals(me.getPosition(), map.getPolylines().get(0).getPoints().get(0));
        assertEquals(far.getPosition(), map.getPolylines().get(0).getPoints().get(1));
        assertEquals(remain(far.getPosition()), app.text(R.id.tv_remain));
        LatLng before = me.getPosition();
        app.until(() -> !me.getPosition().equals(before));
        // After the own position moves, the start of the line and the label follow it.
        assertEquals(me.getPosition(), map.getPolylines().get(0).getPoints().get(0));
        assertEquals(remain(far.getPosition()), app.text(R.id.tv_remain));

        app.activity.findViewById(R.id.btn_position_follow).performClick();
        app.until(() -> map.getCameraPosition().target.equals(me.getPosition()));
        LatLng followed = me.getPosition();
        // The camera must stay on a later position too, which shows that it keeps following rather
        // than centring once.
        app.until(() -> !followed.equals(me.getPosition()) && map.getCameraPosition().target.equals(me.getPosition()));

        // A user gesture ends both tracking and following.
        map.performGesture(CameraUpdateFactory.newLatLng(far.getPosition()));
        assertTrue(map.getPolylines().isEmpty());
        assertFalse(app.activity.findViewById(R.id.btn_position_follow).isSelected());
        // After the app runs on, nothing has resumed: the camera stays on the mark and there is
        // still no line.
        app.host.run(1500);
        assertEquals(far.getPosition(), map.getCameraPosition().target);
        assertTrue(map.getPolylines().isEmpty());

        // closing the tracked mark's info window ends tracking, so following goes on alone
        map.performMarkerClick(far);
        // Tracking starts again, then the map click closes the info window, so following then
        // centres on the own position alone.
        map.performInfoWindowClick(far);
        map.performMapClick(far.getPosition());
        app.activity.findViewById(R.id.btn_position_follow).performClick();
        app.until(() -> map.getCameraPosition().target.equals(me.getPosition()));
    }

    @Test
    public void theExportWritesTheMarksAsCsvThroughAChooser() throws Exception {
        show();
        // A name with a comma checks that the CSV quotes it.
        LatLng home = mark("Home, north", 0.2).getPosition();
        mark("Work", 0.4);
        app.activity.findViewById(R.id.ib_place_list).performClick();
        app.activity.findViewById(R.id.ib_export).performClick();
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an inner intent whose stream Uri comes from the file provider with
        // this authority.
        Uri csv = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("com.obdetia.xgps160.fileprovider", csv.getAuthority());
        // The file is read from the cache directory by the Uri's last path segment, so it is
        // expected there directly.
        List<String> lines = Files.readAllLines(new File(app.activity.getCacheDir(), csv.getLastPathSegment()).toPath());
        assertEquals(2, lines.size());
        // Each row holds an index from 1, the quoted name, the local date and time, then latitude
        // and longitude to six decimals; the expected values are narrowed to float first so their
        // digits match.
        assertTrue(lines.get(0), lines.get(0).matches(String.format("1,\"Home, north\",\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d,%.6f,%.6f", (float) home.latitude, (float) home.longitude)));
        assertTrue(lines.get(1), lines.get(1).startsWith("2,\"Work\","));
    }

    @Test
    public void withNoPositionKnownTheListAndMarkingWaitForIt() {
        // The app connects but gets no position.
        app.startWithoutFix("XGPS500-000001");
        app.untilConnected();
        ((BottomNavigationViewEx) app.activity.findViewById(R.id.navigation500)).setCurrentItem(3);
        app.host.run(300);
        app.activity.findViewById(R.id.ib_place_list).performClick();
        app.activity.findViewById(R.id.ib_export).performClick();
        // With no position, export starts no activity.
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        app.activity.findViewById(R.id.btn_mark_positioning).performClick();
        app.activity.findViewById(R.id.btn_save_place).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Home");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Saving a mark without a position stores nothing.
        assertTrue(saved().isEmpty());
    }

    @Test
    public void theSbasAndDgpsIndicatorsFollowTheReceiver() {
        show();
        RadioButton sbas = app.activity.findViewById(R.id.rb_sbas);
        RadioButton dgps = app.activity.findViewById(R.id.rb_dgps);
        // SBAS shows once the receiver reports it, while DGPS stays off.
        app.until(sbas::isChecked);
        assertFalse(dgps.isChecked());
        // Once these six bytes are written to the receiver, the DGPS indicator turns on; with
        // nothing more written, it is then seen to clear.
        CommonValue.getInstance().gpsManager.writeBufferToDevice(new byte[]{(byte) 0xD3, 0, 0, 0, 0, 0}, 6);
        app.until(dgps::isChecked);
        app.until(() -> !dgps.isChecked());
    }

    @Test
    public void theZoomStepsByDistanceAndTheDistanceShowsInMetresOrKilometres() {
        show();
        // Each pair gives a distance north in km and the zoom the camera should take when tracking
        // a mark that far away. From 0.05 km at zoom 19, the zoom drops about one step each time
        // the distance doubles.
        double[][] steps = {{0.05, 19}, {0.125, 18}, {0.22, 17}, {0.45, 16}, {0.8, 15}, {1.5, 14}, {3, 13}, {6, 12}, {20.6, 10.4f}};
        for (double[] step : steps) {
            Marker marker = mark("at " + step[0], step[0]);
            map.performMarkerClick(marker);
            // The label is already set by the marker click, before tracking starts.
            assertEquals(remain(marker.getPosition()), app.text(R.id.tv_remain));
            map.performInfoWindowClick(marker);
            assertEquals("at " + step[0] + " km", step[1], map.getCameraPosition().zoom, 1e-5);
        }
        // The last mark, 20.6 km away, is above 1000 m, so the label shows it in km with one
        // decimal.
        assertEquals("20.6 km", app.text(R.id.tv_remain));
    }
}
