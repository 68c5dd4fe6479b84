// Stand-in for an XGPS receiver (a Bluetooth device): attached to the app's RFCOMM socket by
// ShadowReceiverDevice, it streams NMEA of a fix moving round a circular route, reports its
// battery, firmware version and calibration, keeps settings, trip logs and a flash memory, and
// answers every command in the wire format that com.obdetia.xgpsmanager.XGPSParser describes.
package standin;

import com.obdetia.xgpsmanager.XGPSParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class XGPSReceiver {
    private static final Map<String, XGPSReceiver> paired = new ConcurrentHashMap<>();

    /** Centre and radius of the route, and the speed along it. */
    static final double CENTER_LAT = 37.5665, CENTER_LON = 126.9780, RADIUS_M = 400, SPEED_MPS = 10;
    private static final int ENTRIES_PER_BLOCK = 32;
    // the first ones of each system are those used in the fix (see sendFix); 46 is an SBAS satellite
    private static final int[] GPS = {2, 5, 12, 15, 18, 21, 24, 46, 29}, GLONASS = {65, 66, 72, 80, 81}, GALILEO = {1, 3, 7, 13};

    public final String name;
    public final String address;
    private final long startMillis = System.currentTimeMillis();
    private volatile boolean on = true;
    private volatile OutputStream toApp;
    private volatile Session session;

    public volatile String firmwareVersion = "1.0.0";
    public volatile int batteryPercent = 87;
    public volatile boolean charging = false;
    public volatile int chargingCurrent = 0;
    public volatile int drivingMode = 1;
    public volatile boolean recordAlways = true, overwrite = false;
    public volatile int rateHz = 1, logInterval = 10, streamFormat = 0, logFormat = 0;
    public volatile boolean streaming = true;
    public volatile boolean answerCommands = true;
    /** Makes every flash read-back differ from what was written, as a worn flash would. */
    public volatile boolean badFlash = false;
    /** Leaves the update's confirm command unacknowledged, as a receiver that did not take it would. */
    public volatile boolean ignoreConfirm = false;
    private volatile long correctedUntil = 0;
    public final List<Integer> commandsReceived = new ArrayList<>();
    public final List<long[]> trips = new ArrayList<>();
    public final byte[] flash = new byte[256 * 1024];
    private int confirmedSize = -1;

    public XGPSReceiver(String name, String address) {
        this.name = name;
        this.address = address;
        // three trips recorded on earlier days: start time and number of points, one a second
        long day = 24 * 3600 * 1000L;
        trips.add(new long[]{(startMillis - 3 * day) / 1000 * 1000, 120});
        trips.add(new long[]{(startMillis - 2 * day) / 1000 * 1000, 75});
        trips.add(new long[]{(startMillis - day) / 1000 * 1000, 40});
    }

    /** Pairs a receiver under this address, so ShadowReceiverDevice can attach it. */
    public static XGPSReceiver add(String name, String address) {
        XGPSReceiver receiver = new XGPSReceiver(name, address);
        paired.put(address, receiver);
        return receiver;
    }

    static XGPSReceiver at(String address) {
        return paired.get(address);
    }

    public static void clear() {
        for (XGPSReceiver r : paired.values()) r.setOn(false);
        paired.clear();
    }

    public boolean isOn() {
        return on;
    }

    /** Switching off drops the link and refuses new ones. */
    public void setOn(boolean on) {
        this.on = on;
        if (!on) drop();
    }

    public boolean isConnected() {
        return session != null;
    }

    /** Drops the link as a receiver out of range would. */
    public void drop() {
        Session s = session;
        session = null;
        if (s != null) s.close();
    }

    synchronized void open(OutputStream toApp, InputStream fromApp) {
        drop();
        session = new Session(toApp, fromApp);
    }

    /** Position on the route at a time: latitude, longitude, heading in degrees. */
    static double[] positionAt(long millis, long start) {
        // Unlike a real receiver, whose fix comes from satellite signals, this position depends
        // only on the clock: a circle of RADIUS_M around the centre, run at SPEED_MPS. One lap of
        // about 2π·400 ≈ 2513 m therefore takes about 251 s, and the angle after 100 s is
        // 100·10/400 = 2.5 rad.
        double angle = (millis - start) / 1000.0 * SPEED_MPS / RADIUS_M;
        double lat = CENTER_LAT + Math.toDegrees(RADIUS_M * Math.sin(angle) / 6371000);
        double lon = CENTER_LON + Math.toDegrees(RADIUS_M * Math.cos(angle) / (6371000 * Math.cos(Math.toRadians(CENTER_LAT))));
        double heading = (360 - Math.toDegrees(angle) % 360) % 360;
        return new double[]{lat, lon, heading};
    }

    private class Session {
        final OutputStream out;
        final InputStream in;
        volatile boolean open = true;

        Session(OutputStream out, InputStream in) {
            this.out = out;
            this.in = in;
            new Thread(this::stream, "receiver " + name + " out").start();
            new Thread(this::listen, "receiver " + name + " in").start();
        }

        void close() {
            open = false;
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }

        void send(String body) throws IOException {
            synchronized (out) {
                out.write(XGPSParser.sentence(body).getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        }

        void stream() {
            try {
                long next = System.currentTimeMillis();
                long lastReport = 0;
                while (open) {
                    long now = System.currentTimeMillis();
                    if (streaming) sendFix(now);
                    if (now - lastReport >= 1000) {
                        lastReport = now;
                        // one percent less every ten minutes while not charging
                        int battery = charging ? batteryPercent : Math.max(5, batteryPercent - (int) ((now - startMillis) / 600000));
                        send("XGPS,BAT," + battery + "," + (charging ? 1 : 0) + "," + chargingCurrent);
                        send(String.format(Locale.US, "XGPS,CAL,%d,%d", (int) (10 * Math.sin(now / 5000.0)), (int) (10 * Math.cos(now / 5000.0))));
                    }
                    next += 1000 / Math.max(1, rateHz);
                    Thread.sleep(Math.max(10, next - System.currentTimeMillis()));
                }
            } catch (IOException | InterruptedException e) {
                // the app's end is gone
            }
            if (session == this) session = null;
        }

        void sendFix(long now) throws IOException {
            double[] p = positionAt(now, startMillis);
            String time = utc("HHmmss", now) + String.format(Locale.US, ".%02d", now % 1000 / 10);
            String lat = nmeaAngle(p[0], 2), lon = nmeaAngle(p[1], 3);
            String quality = now < correctedUntil ? "2" : "1";
            // The number of satellites used (15), the HDOP (0.9) and the geoid separation (18.0)
            // are fixed here rather than measured. The altitude is a sine of the clock that swings
            // between 30 and 40 m.
            send(String.format(Locale.US, "GNGGA,%s,%s,N,%s,E,%s,%d,0.9,%.1f,M,18.0,M,,", time, lat, lon, quality, 15, 35 + 5 * Math.sin(now / 20000.0)));
            send(gsa(GPS, 8, 1));
            send(gsa(GLONASS, 4, 2));
            send(gsa(GALILEO, 3, 3));
            gsv("GP", GPS, now);
            gsv("GL", GLONASS, now);
            gsv("GA", GALILEO, now);
            double knots = SPEED_MPS * 3600 / 1852;
            send(String.format(Locale.US, "GNRMC,%s,A,%s,N,%s,E,%.2f,%.1f,%s,,,A", time, lat, lon, knots, p[2], utc("ddMMyy", now)));
            send(String.format(Locale.US, "GNVTG,%.1f,T,,M,%.2f,N,%.2f,K,A", p[2], knots, SPEED_MPS * 3.6));
        }

        String gsa(int[] prns, int used, int system) {
            StringBuilder sb = new StringBuilder("GNGSA,A,3");
            for (int i = 0; i < 12; i++) sb.append(',').append(i < used && i < prns.length ? String.format("%02d", prns[i]) : "");
            return sb.append(",1.6,0.9,1.3,").append(system).toString();
        }

        /** Four satellites a sentence, so a system of more than four spans several. */
        void gsv(String talker, int[] prns, long now) throws IOException {
            int total = (prns.length + 3) / 4;
            for (int m = 0; m < total; m++) {
                StringBuilder sb = new StringBuilder(String.format(Locale.US, "%sGSV,%d,%d,%02d", talker, total, m + 1, prns.length));
                for (int i = m * 4; i < Math.min(prns.length, m * 4 + 4); i++) {
                    // Elevation, azimuth and SNR are worked out from the PRN and the clock, not
                    // from orbits or received signals as on a real receiver. For PRN 2 in the
                    // first minute, elevation is 15 + (14 % 70) = 29 and SNR is 18 + 26 = 44.
                    int elevation = (int) (15 + (prns[i] * 7 + now / 60000) % 70);
                    int azimuth = (int) ((prns[i] * 37 + now / 10000) % 360);
                    int snr = 18 + (prns[i] * 13) % 30;
                    sb.append(String.format(Locale.US, ",%02d,%02d,%03d,%02d", prns[i], elevation, azimuth, snr));
                }
                send(sb.toString());
            }
        }

        void listen() {
            StringBuilder line = new StringBuilder();
            while (open) {
                int c;
                try {
                    c = in.read();
                } catch (IOException e) {
                    // the pipe blames a finished writer thread of the app; the link itself stays
                    if (!open) break;
                    sleep(20);
                    continue;
                }
                if (c == -1) break;
                try {
                    if (c == 0xD3 && line.length() == 0) {
                        readCorrection();
                    } else if (c == '\n') {
                        handle(line.toString().trim());
                        line.setLength(0);
                    } else if (c == '$' || line.length() > 0) {
                        line.append((char) c);
                    }
                } catch (IOException e) {
                    break;
                }
            }
        }

        /** An RTCM 3 frame: 0xD3, 6 reserved bits and 10 bits of length, the message, 3 CRC bytes. */
        void readCorrection() throws IOException {
            // Only the 10-bit length is used. The message and the three CRC bytes are read past
            // unchecked, so any frame that starts with 0xD3 counts as a correction. That sets GGA
            // quality 2 for three seconds, whereas RTCM 3 frames carry a CRC that a decoder can
            // verify.
            int length = ((in.read() & 0x03) << 8) | in.read();
            for (int i = 0; i < length + 3; i++) in.read();
            correctedUntil = System.currentTimeMillis() + 3000;
        }

        void handle(String sentence) throws IOException {
            int star = sentence.lastIndexOf('*');
            if (!sentence.startsWith("$") || star < 0) return;
            String[] f = sentence.substring(1, star).split(",", -1);
            if (f.length < 3 || !f[0].equals("XGPS")) return;
            if (f[1].equals("PECFG") && f[2].equals("3")) {
                if (f.length > 3) drivingMode = Integer.parseInt(f[3]);
                send("XGPS,PECFG,3," + drivingMode);
            } else if (f[1].equals("CMD")) {
                // numbered commands carry a checked checksum
                if (!XGPSParser.checksum(sentence.substring(1, star)).equals(sentence.substring(star + 1))) return;
                int command = Integer.parseInt(f[2]);
                synchronized (commandsReceived) {
                    commandsReceived.add(command);
                }
                if (answerCommands && command(command, XGPSParser.fromHex(f[3]))) send("XGPS,ACK," + command);
            }
        }

        /** Carries out a command; false when it fails and so is not acknowledged. */
        boolean command(int command, byte[] p) throws IOException {
            switch (command) {
                case 4: System.arraycopy(p, 3, flash, address16(p), p[2] & 0xFF); return true;
                case 5:
                    byte[] page = Arrays.copyOfRange(flash, address16(p), address16(p) + (p[2] & 0xFF));
                    if (badFlash) page[0] ^= 0x01;
                    send("XGPS,FW," + XGPSParser.toHex(page, page.length));
                    return true;
                case 6: Arrays.fill(flash, address16(p), address16(p) + 4096, (byte) 0xFF); return true;
                case 7: return !ignoreConfirm && confirm(p);
                case 10: streaming = false; return true;
                case 12: recordAlways = false; return true;
                case 13: recordAlways = true; return true;
                case 17: logInterval = p[0] & 0xFF; return true;
                case 18: overwrite = true; return true;
                case 19: overwrite = false; return true;
                case 20: send(String.format(Locale.US, "XGPS,SET,%d,%d,%d,%d,%d,%d", recordAlways ? 1 : 0, overwrite ? 1 : 0, rateHz, logInterval, streamFormat, logFormat)); return true;
                case 21: sendTrip(p); return true;
                case 22: case 80: sendTripList(); return true;
                case 25: return deleteTrip(p);
                case XGPSParser.CMD_GET_VERSION: send("XGPS,VER," + firmwareVersion); return true;
                case XGPSParser.CMD_RESET: reset(); return true;
                case 44: return true;
                case 54: logFormat = p[0]; return true;
                case 71: int v = p[0] & 0xFF; rateHz = v >= 10 ? v / 10 : (v == 0 ? 1 : v); return true;
                case 100: streamFormat = p[0]; return true;
                default: return false;
            }
        }
    }

    private static int address16(byte[] p) {
        return (((p[0] & 0xFF) << 8) | (p[1] & 0xFF)) * 16;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    private boolean confirm(byte[] p) {
        int size = ((p[2] & 0xFF) << 16) | ((p[3] & 0xFF) << 8) | (p[4] & 0xFF);
        int checksum = ((p[5] & 0xFF) << 8) | (p[6] & 0xFF);
        int sum = 0;
        for (int i = 0; i < size; i++) sum += flash[i] & 0xFF;
        confirmedSize = (sum & 0xFFFF) == checksum ? size : -1;
        return confirmedSize > 0;
    }

    /** Starts the confirmed image: its first line reads "XGPSFW model version". */
    private void reset() {
        if (confirmedSize > 0) {
            String header = new String(flash, 0, 64, StandardCharsets.US_ASCII).split("\n")[0];
            String[] f = header.split(" ");
            if (f.length == 3 && f[0].equals("XGPSFW")) firmwareVersion = f[2];
        }
        confirmedSize = -1;
        streaming = true;
    }

    private int startBlock(int index) {
        int block = 0;
        for (int i = 0; i < index; i++) block += blocks(trips.get(i));
        return block;
    }

    private static int blocks(long[] trip) {
        return (int) ((trip[1] + ENTRIES_PER_BLOCK - 1) / ENTRIES_PER_BLOCK);
    }

    private void sendTripList() throws IOException {
        Session s = session;
        if (s == null) return;
        synchronized (trips) {
            for (int i = 0; i < trips.size(); i++) {
                long[] trip = trips.get(i);
                s.send(String.format(Locale.US, "XGPS,LOG,%d,%d,%d,%d,%s,%d", i, startBlock(i), blocks(trip), trip[1],
                        utc("yyyy/MM/dd", trip[0]), trip[0] / 1000 % 86400));
            }
            s.send("XGPS,LOGEND," + trips.size());
        }
    }

    private int tripIndex(byte[] request) {
        int start = ((request[0] & 0xFF) << 8) | (request[1] & 0xFF);
        for (int i = 0; i < trips.size(); i++) if (startBlock(i) == start) return i;
        return -1;
    }

    private void sendTrip(byte[] request) throws IOException {
        Session s = session;
        synchronized (trips) {
            int index = tripIndex(request);
            if (s == null || index < 0) return;
            long[] trip = trips.get(index);
            for (int i = 0; i < trip[1]; i++) {
                long t = trip[0] + i * 1000L;
                double[] p = positionAt(t, trip[0]);
                s.send(String.format(Locale.US, "XGPS,REC,%s,%d,%.6f,%.6f,%.1f,%.1f", utc("yyyy/MM/dd", t), t / 1000 % 86400, p[0], p[1], 35.0, SPEED_MPS * 3.6));
            }
            s.send("XGPS,RECEND," + trip[1]);
        }
    }

    private boolean deleteTrip(byte[] request) {
        synchronized (trips) {
            int index = tripIndex(request);
            if (index < 0) return false;
            trips.remove(index);
            return true;
        }
    }

    static String utc(String pattern, long millis) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** ddmm.mmmmm (or dddmm.mmmmm) of a positive angle. */
    static String nmeaAngle(double degrees, int width) {
        int d = (int) degrees;
        return String.format(Locale.US, "%0" + width + "d%08.5f", d, (degrees - d) * 60);
    }
}
