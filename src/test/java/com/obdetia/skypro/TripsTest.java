/*
 * Drives the trips screen under Robolectric with shadows for the receiver device and location
 * manager. Each test pairs one named receiver, waits until the service reports Connected, selects
 * the third navigation item and waits for the trip list, then clicks rows and buttons and polls
 * with app.until for the screen or files to change. Covered are a receiver trip's summary and
 * deletion, saving, renaming, sharing and unsaving KML copies, and drawing a trip on the map.
 */
package com.obdetia.skypro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Polyline;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;
import com.obdetia.skypro.ui.fragment.MapsFragment;
import com.obdetia.skypro.ui.fragment.TripDetailFragment;
import com.obdetia.xgpsmanager.CommonValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import standin.ShadowMockLocationManager;
import standin.ShadowReceiverDevice;
import standin.XGPSReceiver;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowReceiverDevice.class, ShadowMockLocationManager.class})
public class TripsTest {
    @Rule
    public TestApp app = new TestApp();
    // Set by showTrips; cell and open read it, so each test calls showTrips first.
    private ListView list;

    private XGPSReceiver showTrips(String name) {
        app.start(name);
        app.untilConnected();
        ((BottomNavigationViewEx) app.activity.findViewById(name.startsWith("XGPS160") ? R.id.navigation : R.id.navigation500)).setCurrentItem(2);
        list = app.activity.findViewById(R.id.listview_logs);
        // Waits for at least three rows only; a test expecting more, as with a saved KML file,
        // polls again for its own count.
        app.until(() -> list.getAdapter().getCount() >= 3);
        return app.receiver();
    }

    private String cell(int position, int id) {
        // Asks the adapter for a new row view with nothing to recycle, so it reads the adapter's
        // current data rather than a row already on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private void open(int position) {
        list.performItemClick(null, position, position);
        // The detail view may not be attached yet, so the null check runs first; empty and "--"
        // count as not yet loaded.
        app.until(() -> app.activity.findViewById(R.id.tv_data_points) != null && !app.text(R.id.tv_data_points).isEmpty()
                && !app.text(R.id.tv_data_points).equals("--"));
    }

    @Test
    public void theReceiversTripsAreListedAndOneIsSummedUpAndDeletedOnTheReceiver() {
        XGPSReceiver receiver = showTrips("XGPS500-000001");
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("  2%", app.text(R.id.tv_usage_percent));
        assertEquals("", cell(0, R.id.tv_saved));

        open(0);
        assertEquals("120", app.text(R.id.tv_data_points));
        assertEquals("0:01:59", app.text(R.id.tv_duration_time));
        assertEquals("36.0", ((TextView) TripDetailFragment.newInstance().getView().findViewById(R.id.tv_speed)).getText().toString());
        assertTrue(app.text(R.id.et_filename).startsWith("Trip_"));

        app.activity.findViewById(R.id.btn_delete_log).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both the XGPSReceiver's own trip list and the adapter must drop to two rows.
        app.until(() -> receiver.trips.size() == 2 && list.getAdapter().getCount() == 2);
        assertFalse(receiver.commandsReceived.contains(22)); // parser mode 3 lists with 80
    }

    @Test
    public void aSavedTripIsListedAsSavedReopensFromItsKmlAndIsShared() throws Exception {
        // Written before the app starts, into the app's external files directory, so the listing
        // picks it up beside the receiver's trips.
        File local = new File(app.host.app.getExternalFilesDir(null), "Walk.kml");
        try (FileWriter writer = new FileWriter(local)) {
            writer.write("<kml><Placemark><gx:Track><when>2026-01-02T03:04:05Z</when><gx:coord>127.0 37.5 30.0</gx:coord>"
                    + "<when>2026-01-02T04:04:06Z</when><gx:coord>127.1 37.6 30.0</gx:coord></gx:Track></Placemark></kml>");
        }
        showTrips("XGPS160-000001");
        // Three receiver trips plus Walk.kml make four rows, the file last at position 3 and
        // listed under its name without .kml.
        app.until(() -> list.getAdapter().getCount() == 4);
        assertEquals("Walk", cell(3, R.id.tv_create_date_time));
        assertEquals(app.activity.getString(R.string.saved), cell(3, R.id.tv_saved));

        open(1);
        String started = app.text(R.id.tv_started_time);
        EditText name = app.activity.findViewById(R.id.et_filename);
        // The edit button, new text and an Enter key press rename the trip; saveAs then expects
        // the file to carry that name.
        app.activity.findViewById(R.id.btn_edit_log_name).performClick();
        name.setText("Morning");
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        saveAs("Morning.kml");
        assertTrue(new File(app.host.app.getExternalFilesDir(null), "Morning.kml").exists());
        app.until(() -> cell(1, R.id.tv_saved).equals(app.activity.getString(R.string.saved)));

        app.activity.findViewById(R.id.btn_share_log).performClick();
        // Sharing starts a chooser whose wrapped intent carries the KML as EXTRA_STREAM, a Uri
        // under the app's FileProvider authority.
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri kml = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("com.obdetia.xgps160.fileprovider", kml.getAuthority());

        back();
        open(3);
        assertEquals("Walk", app.text(R.id.et_filename));
        back();
        // Reopening row 1 must show the same start time as before and a button that now offers
        // removing the saved copy.
        open(1);
        assertEquals("75", app.text(R.id.tv_data_points));
        assertEquals(started, app.text(R.id.tv_started_time));
        assertEquals(app.activity.getString(R.string.delete_from_app), app.text(R.id.btn_save_log));

        // The same button now deletes the copy: the file is gone at once, while the row's saved
        // label clears later.
        app.activity.findViewById(R.id.btn_save_log).performClick();
        assertFalse(new File(app.host.app.getExternalFilesDir(null), "Morning.kml").exists());
        assertEquals(app.activity.getString(R.string.save_to_app), app.text(R.id.btn_save_log));
        app.until(() -> cell(1, R.id.tv_saved).isEmpty());

        // a trip that is not renamed is saved under its own name
        back();
        open(2);
        assertTrue(app.text(R.id.et_filename).startsWith("Trip_"));
        saveAs(app.text(R.id.et_filename) + ".kml");
        File copy = new File(app.host.app.getExternalFilesDir(null), app.text(R.id.et_filename) + ".kml");
        assertTrue(copy.exists());
        app.activity.findViewById(R.id.btn_save_log).performClick();
        assertFalse(copy.exists());
    }

    private void back() {
        app.activity.onBackPressed();
        app.host.run(100);
    }

    private void saveAs(String file) {
        app.activity.findViewById(R.id.btn_save_log).performClick();
        String success = String.format(app.activity.getString(R.string.log_save_success), file);
        // Waits until the latest alert dialog shows exactly the success message formatted with
        // that file name.
        app.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && success.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    @Test
    public void theMapShowsTheTrackWithItsStartAndEnd() {
        showTrips("XGPS160-000001");
        open(2);
        app.activity.findViewById(R.id.btn_log_to_map).performClick();
        app.host.run(300);
        List<Fragment> fragments = app.activity.getSupportFragmentManager().getFragments();
        // After 300 ms the map fragment is taken to be the last fragment the manager holds.
        MapsFragment maps = (MapsFragment) fragments.get(fragments.size() - 1);
        // A one-element array lets the callback lambda store the map, since captured locals must
        // be effectively final.
        GoogleMap[] map = new GoogleMap[1];
        maps.getMapAsync(googleMap -> map[0] = googleMap);
        // The map may arrive later and the track may be drawn after it, so both are polled.
        app.until(() -> map[0] != null && map[0].getPolylines().size() == 1);
        Polyline track = map[0].getPolylines().get(0);
        assertEquals(40, track.getPoints().size());
        assertEquals(android.graphics.Color.RED, track.getColor());
        assertEquals("start", map[0].getMarkers().get(0).getTitle());
        // The second marker must sit on the last of the 40 track points, index 39.
        assertEquals(track.getPoints().get(39), map[0].getMarkers().get(1).getPosition());
    }
}
