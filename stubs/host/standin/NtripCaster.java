// Stand-in for an NTRIP caster: a small NTRIP 1.0 server on loopback. It serves a source table of
// a few mount points with their positions, checks the login, and streams to each client, once a
// second, an RTCM 3 frame (message 1005, the station's position) built from its mount point.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class NtripCaster {
    /** Mount points and their latitude, longitude. */
    public static final Map<String, double[]> MOUNT_POINTS = new LinkedHashMap<>();

    static {
        MOUNT_POINTS.put("BUSAN", new double[]{35.1796, 129.0756});
        MOUNT_POINTS.put("SEOUL", new double[]{37.5700, 126.9800});
        MOUNT_POINTS.put("TOKYO", new double[]{35.6812, 139.7671});
    }

    private final ServerSocket server;
    private final String login;
    public volatile int clients = 0;

    /** Listens on a free loopback port for clients that log in as user:password. */
    public NtripCaster(String user, String password) throws IOException {
        server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        login = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        Thread thread = new Thread(this::accept, "NTRIP caster");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread thread = new Thread(() -> serve(socket), "NTRIP client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String request = readLine(in);
            String authorization = "";
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                if (header.toLowerCase(Locale.US).startsWith("authorization: basic ")) authorization = header.substring(21).trim();
            }
            String mountPoint = request.split(" ")[1].substring(1);
            double[] position = MOUNT_POINTS.get(mountPoint);
            if (position == null) {
                out.write(sourceTable());
            } else if (!authorization.equals(login)) {
                out.write("HTTP/1.0 401 Unauthorized\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            } else {
                out.write("ICY 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                clients++;
                byte[] frame = stationFrame(position[0], position[1]);
                try {
                    // Only message 1005 is sent, with the same bytes every second, unlike a real
                    // caster, which relays the station's correction stream, observations included.
                    while (true) {
                        out.write(frame);
                        out.flush();
                        Thread.sleep(1000);
                    }
                } finally {
                    clients--;
                }
            }
            out.flush();
        } catch (IOException | InterruptedException | RuntimeException e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }

    private static byte[] sourceTable() {
        StringBuilder table = new StringBuilder();
        for (Map.Entry<String, double[]> e : MOUNT_POINTS.entrySet()) {
            table.append(String.format(Locale.US, "STR;%s;%s;RTCM 3.2;1005(1);2;GPS;STANDIN;KOR;%.4f;%.4f;0;0;standin;none;B;N;9600;\r\n",
                    e.getKey(), e.getKey(), e.getValue()[0], e.getValue()[1]));
        }
        table.append("ENDSOURCETABLE\r\n");
        String head = "SOURCETABLE 200 OK\r\nServer: NTRIP stand-in\r\nContent-Type: text/plain\r\nContent-Length: "
                + table.length() + "\r\n\r\n";
        return (head + table).getBytes(StandardCharsets.US_ASCII);
    }

    /** RTCM 3 message 1005: the station's ECEF position on the WGS 84 ellipsoid, in 0.1 mm. */
    static byte[] stationFrame(double latitude, double longitude) {
        double a = 6378137.0, e2 = 6.69437999014e-3;
        double lat = Math.toRadians(latitude), lon = Math.toRadians(longitude);
        double n = a / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat));
        long x = Math.round(n * Math.cos(lat) * Math.cos(lon) * 10000);
        long y = Math.round(n * Math.cos(lat) * Math.sin(lon) * 10000);
        // The station is put on the ellipsoid at height zero, since only latitude and longitude
        // are given.
        long z = Math.round(n * (1 - e2) * Math.sin(lat) * 10000);

        Bits message = new Bits();
        message.put(1005, 12).put(1, 12).put(0, 6).put(1, 1).put(0, 1).put(0, 1).put(0, 1)
                .put(x, 38).put(0, 1).put(0, 1).put(y, 38).put(0, 2).put(z, 38);
        byte[] payload = message.bytes();

        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0xD3);
        frame.write(payload.length >> 8 & 0x03);
        frame.write(payload.length & 0xFF);
        frame.write(payload, 0, payload.length);
        int crc = crc24q(frame.toByteArray());
        frame.write(crc >> 16 & 0xFF);
        frame.write(crc >> 8 & 0xFF);
        frame.write(crc & 0xFF);
        return frame.toByteArray();
    }

    static int crc24q(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 16;
            for (int i = 0; i < 8; i++) {
                crc <<= 1;
                if ((crc & 0x1000000) != 0) crc ^= 0x1864CFB;
            }
        }
        return crc & 0xFFFFFF;
    }

    /** Writes numbers most significant bit first, as RTCM packs them. */
    private static class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current, count;

        Bits put(long value, int bits) {
            for (int i = bits - 1; i >= 0; i--) {
                current = current << 1 | (int) (value >> i & 1);
                if (++count == 8) {
                    out.write(current);
                    current = count = 0;
                }
            }
            return this;
        }

        byte[] bytes() {
            if (count > 0) put(0, 8 - count);
            return out.toByteArray();
        }
    }
}
