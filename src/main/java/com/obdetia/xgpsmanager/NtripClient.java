/*
 * Fetches correction data from an NTRIP caster over a plain socket and writes it to the receiver
 * through BluetoothGpsManager.writeBufferToDevice. start launches a thread that first requests the
 * source table and stores its mount points and positions in static lists shared by every instance.
 * It then either reports the mount point nearest the parser's current fix, or opens a second
 * request for the named mount point and relays its bytes. stop clears running and closes whichever
 * socket is current, which ends a blocked connect or read; errors reach the listener only while
 * running is still set.
 */
package com.obdetia.xgpsmanager;

import android.content.Context;
import android.location.Location;
import android.util.Base64;

import com.obdetia.xgpsmanager.utils.DLog;
import com.obdetia.xgpsmanager.utils.SharedPrefHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * An NTRIP 1.0 client: reads the caster's source table, then passes the stream of one mount point
 * to the receiver. The caster, port and login are the ones NtripFragment keeps in the settings.
 */
public class NtripClient {
    /**
     * Replaced together under the class lock by readSourceTable, so index i of both lists
     * describes the same mount point.
     */
    private static final ArrayList<String> mountPoints = new ArrayList<>();
    private static final ArrayList<Location> mountPointLocations = new ArrayList<>();

    private final Context context;
    private final BluetoothGpsManager manager;
    private final XGPSListener listener;
    /**
     * Cleared by stop or when run ends; while clear, errors caused by stop closing the socket are
     * not reported.
     */
    private volatile boolean running;
    /**
     * The socket of the request in progress, kept so stop can close it from another thread.
     */
    private volatile Socket socket;

    NtripClient(Context context, BluetoothGpsManager manager, XGPSListener listener) {
        this.context = context;
        this.manager = manager;
        this.listener = listener;
    }

    /** The mount points of the last source table read. */
    public static synchronized ArrayList<String> getMountPoints() {
        // A copy, so callers can iterate while another thread reads a new source table.
        return new ArrayList<>(mountPoints);
    }

    /** Their positions, in the same order. */
    public static synchronized ArrayList<Location> getMountPointLocations() {
        return new ArrayList<>(mountPointLocations);
    }

    void start(final String mountPoint) {
        running = true;
        // The whole session, connecting included, runs off the caller's thread.
        new Thread(() -> run(mountPoint), "NTRIP").start();
    }

    void stop() {
        running = false;
        close();
    }

    private void close() {
        Socket s = socket;
        if (s == null) return;
        try {
            s.close();
        } catch (IOException e) {
            DLog.e("ntrip close: " + e.getMessage());
        }
    }

    private void run(String mountPoint) {
        try {
            // The empty path asks for the source table; it is read to its end and its socket
            // closed before any stream request.
            readSourceTable(request(""));
            close();
            // With no mount point the session ends after reporting the nearest one; no stream is
            // opened.
            if (mountPoint == null || mountPoint.isEmpty()) {
                String nearest = nearestMountPoint(XGPSParser.getInstance().getLatitude(), XGPSParser.getInstance().getLongitude());
                if (nearest.isEmpty()) throw new IOException("The caster lists no mount point");
                if (running) listener.getSelectedMountPoint(nearest);
                return;
            }
            InputStream in = request(mountPoint);
            String status = readLine(in);
            // A caster answers an unknown mount point with its source table instead of a stream.
            if (status.startsWith("SOURCETABLE")) throw new IOException("Unknown mount point " + mountPoint);
            // Accepts status lines such as "ICY 200 OK" or "HTTP/1.0 200 OK".
            if (!status.contains(" 200 ")) throw new IOException("The caster refused: " + status);
            // Skips header lines up to the blank line; the RTCM data starts right after it.
            while (!readLine(in).isEmpty()) {
                // headers
            }
            byte[] buffer = new byte[1024];
            int n;
            while (running && (n = in.read(buffer)) > 0) {
                manager.writeBufferToDevice(buffer, n);
                listener.receiveNtripData(n);
            }
            // An end of stream while still running counts as an error.
            if (running) throw new IOException("The caster closed the stream");
        } catch (IOException | RuntimeException e) {
            if (running) listener.onNtripError(e.getMessage() == null ? e.toString() : e.getMessage());
        } finally {
            // Whatever way run ends, the client is left stopped with its socket closed.
            running = false;
            close();
        }
    }

    private InputStream request(String mountPoint) throws IOException {
        String host = SharedPrefHelper.getString(context, "key_server", "");
        // A non-numeric port throws NumberFormatException, which run catches and reports.
        int port = Integer.parseInt(SharedPrefHelper.getString(context, "key_port", "2101").trim());
        String login = SharedPrefHelper.getString(context, "key_user", "") + ":" + SharedPrefHelper.getString(context, "key_password", "");
        Socket s = new Socket();
        // Published before connecting so stop can abort a slow connect; the running check then
        // covers a stop that came before the socket was published.
        socket = s;
        if (!running) throw new IOException("stopped");
        // Ten second connect timeout; reads have none, so only stop or the caster ends them.
        s.connect(new InetSocketAddress(host, port), 10000);
        OutputStream out = s.getOutputStream();
        // The login is sent as HTTP Basic authorization, "user:password" in Base64.
        String request = "GET /" + mountPoint + " HTTP/1.0\r\n"
                + "User-Agent: NTRIP SkyPro/1.0\r\n"
                + "Authorization: Basic " + Base64.encodeToString(login.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "\r\n\r\n";
        out.write(request.getBytes(StandardCharsets.US_ASCII));
        out.flush();
        return s.getInputStream();
    }

    /** Keeps the STR lines' mount points and positions (fields 2, 10 and 11). */
    static void readSourceTable(InputStream stream) throws IOException {
        // ISO-8859-1 maps every byte to one char, so no line fails to decode.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.ISO_8859_1));
        String status = reader.readLine();
        if (status == null || !status.startsWith("SOURCETABLE 200")) throw new IOException("The caster refused: " + status);
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Location> locations = new ArrayList<>();
        String line;
        while ((line = reader.readLine()) != null && !line.startsWith("ENDSOURCETABLE")) {
            String[] f = line.split(";", -1);
            // The -1 split limit keeps empty fields so indexes stay fixed; f[1] is the mount
            // point, f[9] and f[10] its latitude and longitude.
            if (!f[0].equals("STR") || f.length < 11) continue;
            Location location = new Location(f[1]);
            try {
                location.setLatitude(Double.parseDouble(f[9]));
                location.setLongitude(Double.parseDouble(f[10]));
            } catch (NumberFormatException e) {
                // Skipping the whole record keeps names and locations the same length.
                continue;
            }
            names.add(f[1]);
            locations.add(location);
        }
        // The lists change only after the whole table is read, so a failed read leaves the
        // previous ones.
        synchronized (NtripClient.class) {
            mountPoints.clear();
            mountPoints.addAll(names);
            mountPointLocations.clear();
            mountPointLocations.addAll(locations);
        }
    }

    /** "" when no mount point is known. */
    static String nearestMountPoint(double latitude, double longitude) {
        Location here = new Location("");
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        ArrayList<String> names = getMountPoints();
        ArrayList<Location> locations = getMountPointLocations();
        String nearest = "";
        float shortest = Float.MAX_VALUE;
        for (int i = 0; i < names.size(); i++) {
            // distanceTo gives meters; strict less-than keeps the earlier entry on a tie, so mount
            // points 12 km and 40 km away yield the first.
            float distance = locations.get(i).distanceTo(here);
            if (distance < shortest) {
                shortest = distance;
                nearest = names.get(i);
            }
        }
        return nearest;
    }

    /** Reads one line of the status or headers, leaving the stream that follows unread. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        // Reads one byte at a time so nothing past the line is buffered away from the stream loop;
        // CR is dropped, so CRLF and LF both end a line.
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') sb.append((char) c);
        }
        // Characters before an end of stream are still returned; only an empty end throws.
        if (c == -1 && sb.length() == 0) throw new IOException("The caster closed the connection");
        return sb.toString();
    }
}
