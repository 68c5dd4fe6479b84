package com.obdetia.xgpsmanager;

import com.obdetia.xgpsmanager.data.LogBulkData;
import com.obdetia.xgpsmanager.data.LogData;
import com.obdetia.xgpsmanager.data.SatellitesInfo;
import com.obdetia.xgpsmanager.data.SettingInfo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Turns the receiver's stream into the values the screens read, and tells the listener what
 * changed.
 *
 * <h3>The wire format between this library and a receiver</h3>
 * Both directions carry ASCII sentences "$BODY*HH\r\n", HH being the two hex digits of the XOR of
 * every character of BODY. Only RTCM correction frames (first byte 0xD3) that the app passes on
 * from an NTRIP caster travel raw.
 * <p>Receiver to app: NMEA 0183 GGA, RMC, GSA, GSV and VTG of any talker, and the receiver's
 * reports, each "$XGPS,TYPE,..." :
 * <ul>
 * <li>BAT,percent,charging(0|1),charging current in mA</li>
 * <li>VER,firmware version</li>
 * <li>CAL,delta x,delta y (calibration)</li>
 * <li>ACK,command number: the command was carried out</li>
 * <li>SET,record(0|1),overwrite(0|1),fixes a second,log interval in 1/10 s,stream format,log format</li>
 * <li>PECFG,3,mode: 1 driving, 2 pedestrian</li>
 * <li>LOG,index,start block,block count,entry count,yyyy/MM/dd,start second of day: one a trip,
 * then LOGEND,count</li>
 * <li>REC,yyyy/MM/dd,second of day,latitude,longitude,altitude m,speed km/h: one a point of the
 * trip asked for, then RECEND,count</li>
 * <li>FW,hex bytes: flash read back (command 5)</li>
 * </ul>
 * App to receiver: numbered commands "$XGPS,CMD,number,payload in hex*HH", acknowledged by ACK once
 * carried out, and the text sentences "$XGPS,PECFG,3[,mode]*00", whose checksum is not checked
 * (PECFG,3 alone asks for the mode). The numbers: 4 write flash page (address/16 high, low,
 * length, data), 5 read flash page (address/16 high, low, length), 6 erase flash block (address/16
 * high, low), 7 confirm update (0, 0, size in 3 bytes, checksum in 2, 0), 10 stop streaming for an
 * update, 12 no record, 13 always record, 17 log interval (1/10 s), 18 overwrite when full, 19
 * stop when full, 20 report settings, 21 read log (4-byte request), 22 and 80 report log list, 25
 * delete log (4-byte request), 30 report firmware version, 31 reset, 44 cold start, 54 log format,
 * 71 streaming rate (fixes a second x 10; the XGPS150 takes 0 for 1Hz, 5 for 5Hz), 100 stream
 * format.
 */
public class XGPSParser {
    public static final int CMD_GET_VERSION = 30;
    public static final int CMD_RESET = 31;

    private static final XGPSParser instance = new XGPSParser();

    private BluetoothGpsManager manager;
    private XGPSListener listener;
    private final StringBuilder line = new StringBuilder();

    private int parserMode = 2;

    private String time;
    private int latitudeDegree, longitudeDegree;
    private float latitudeMins, longitudeMins;
    private String latitudeDirection = "N", longitudeDirection = "E";
    private String altitude = "";
    private String heading;
    private String speed = "0.00";
    private int fixType = 1;
    private int satellitesNum;
    private boolean isDGPS;
    private float hdop, vdop, pdop;

    private final HashMap<Integer, HashMap<Integer, SatellitesInfo>> satellitesInfoMap = new HashMap<>();
    private final HashMap<Integer, HashMap<Integer, SatellitesInfo>> pendingSatellites = new HashMap<>();
    private final HashMap<Integer, ArrayList<String>> usedSatellites = new HashMap<>();

    private float batteryLevel;
    private boolean isCharging;
    private int chargingCurrent;
    private String firmwareVersion = "--";
    private int deltaX, deltaY;

    private final ArrayList<LogData> logList = new ArrayList<>();
    private final ArrayList<LogBulkData> logRecords = new ArrayList<>();
    private final ByteArrayOutputStream fwDataRead = new ByteArrayOutputStream();

    public static XGPSParser getInstance() {
        return instance;
    }

    /** The manager whose link feeds this parser and the listener it reports to. */
    void attach(BluetoothGpsManager manager, XGPSListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    public static String checksum(String body) {
        int cs = 0;
        for (int i = 0; i < body.length(); i++) cs ^= body.charAt(i);
        return String.format("%02X", cs);
    }

    /** Frames BODY as a sentence of the wire format. */
    public static String sentence(String body) {
        return "$" + body + "*" + checksum(body) + "\r\n";
    }

    public static String toHex(byte[] data, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) sb.append(String.format("%02X", data[i] & 0xFF));
        return sb.toString();
    }

    public static byte[] fromHex(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    public void parse(byte[] buffer, int length) {
        for (int i = 0; i < length; i++) {
            char c = (char) (buffer[i] & 0xFF);
            if (c == '\n') {
                String sentence = line.toString().trim();
                line.setLength(0);
                try {
                    parseSentence(sentence);
                } catch (RuntimeException e) {
                    // a damaged sentence is dropped
                }
            } else if (line.length() < 1024) {
                line.append(c);
            }
        }
    }

    private void parseSentence(String sentence) {
        int star = sentence.lastIndexOf('*');
        if (!sentence.startsWith("$") || star < 0) return;
        String body = sentence.substring(1, star);
        if (!checksum(body).equalsIgnoreCase(sentence.substring(star + 1))) return;

        String[] f = body.split(",", -1);
        if (f[0].equals("XGPS")) {
            parseReport(f);
            return;
        }
        if (f[0].length() != 5) return;
        String talker = f[0].substring(0, 2);
        switch (f[0].substring(2)) {
            case "GGA": parseGGA(f); break;
            case "RMC": parseRMC(f); break;
            case "GSA": parseGSA(talker, f); break;
            case "GSV": parseGSV(talker, f); break;
            case "VTG": parseVTG(f); break;
        }
    }

    /** System ids 1 GPS, 2 GLONASS, 3 Galileo, 4 BeiDou, 5 QZSS, 6 NavIC; 0 for GN. */
    private static int systemOfTalker(String talker) {
        switch (talker) {
            case "GP": return 1;
            case "GL": return 2;
            case "GA": return 3;
            case "GB":
            case "BD": return 4;
            case "GQ": return 5;
            case "GI": return 6;
            default: return 0;
        }
    }

    private void parseGGA(String[] f) {
        setTime(f[1]);
        int quality = f[6].isEmpty() ? 0 : Integer.parseInt(f[6]);
        if (quality == 0 || f[2].isEmpty() || f[4].isEmpty()) {
            fixType = 1;
            isDGPS = false;
        } else {
            setPosition(f[2], f[3], f[4], f[5]);
            isDGPS = quality == 2;
            satellitesNum = f[7].isEmpty() ? 0 : Integer.parseInt(f[7]);
            altitude = f[9];
        }
        if (listener != null) listener.updateLocationInfo();
    }

    private void parseRMC(String[] f) {
        setTime(f[1]);
        if (f[2].equals("A")) {
            setPosition(f[3], f[4], f[5], f[6]);
            if (!f[7].isEmpty()) speed = String.format(Locale.US, "%.2f", Float.parseFloat(f[7]) * 1852f / 3600f);
            heading = f[8].isEmpty() ? null : f[8];
        }
    }

    private void parseVTG(String[] f) {
        if (!f[1].isEmpty()) heading = f[1];
        if (!f[7].isEmpty()) speed = String.format(Locale.US, "%.2f", Float.parseFloat(f[7]) / 3.6f);
    }

    private void parseGSA(String talker, String[] f) {
        fixType = f[2].isEmpty() ? 1 : Integer.parseInt(f[2]);
        pdop = f[15].isEmpty() ? 0 : Float.parseFloat(f[15]);
        hdop = f[16].isEmpty() ? 0 : Float.parseFloat(f[16]);
        vdop = f[17].isEmpty() ? 0 : Float.parseFloat(f[17]);

        int system = f.length > 18 && !f[18].isEmpty() ? Integer.parseInt(f[18], 16) : systemOfTalker(talker);
        HashMap<Integer, ArrayList<String>> used = new HashMap<>();
        for (int i = 3; i <= 14; i++) {
            if (f[i].isEmpty()) continue;
            int prn = Integer.parseInt(f[i]);
            // without a system id a GN sentence is split by the NMEA number ranges
            int id = system != 0 ? system : (prn >= 65 && prn <= 96 ? 2 : 1);
            if (!used.containsKey(id)) used.put(id, new ArrayList<String>());
            used.get(id).add(f[i].replaceFirst("^0+(?=.)", ""));
        }
        synchronized (this) {
            if (system != 0) usedSatellites.put(system, used.containsKey(system) ? used.get(system) : new ArrayList<String>());
            else usedSatellites.putAll(used);
        }
        if (listener != null) listener.updateConfidenceInfo();
    }

    private void parseGSV(String talker, String[] f) {
        int system = systemOfTalker(talker);
        if (system == 0) return;
        int total = Integer.parseInt(f[1]);
        int number = Integer.parseInt(f[2]);
        if (number == 1 || !pendingSatellites.containsKey(system)) {
            pendingSatellites.put(system, new HashMap<Integer, SatellitesInfo>());
        }
        HashMap<Integer, SatellitesInfo> group = pendingSatellites.get(system);
        for (int i = 4; i + 3 < f.length; i += 4) {
            if (f[i].isEmpty()) continue;
            group.put(Integer.parseInt(f[i]), new SatellitesInfo(toInt(f[i + 1]), toInt(f[i + 2]), toInt(f[i + 3])));
        }
        if (number == total) {
            synchronized (this) {
                satellitesInfoMap.put(system, pendingSatellites.remove(system));
            }
            if (listener != null) listener.updateSatellitesInfo(system);
        }
    }

    private static int toInt(String s) {
        return s.isEmpty() ? 0 : Integer.parseInt(s);
    }

    private void setTime(String t) {
        if (t.length() >= 6) {
            time = t.substring(0, 2) + ":" + t.substring(2, 4) + ":" + t.substring(4);
        }
    }

    private void setPosition(String lat, String latDir, String lon, String lonDir) {
        float latValue = Float.parseFloat(lat);
        float lonValue = Float.parseFloat(lon);
        latitudeDegree = (int) (latValue / 100);
        latitudeMins = latValue - latitudeDegree * 100;
        latitudeDirection = latDir;
        longitudeDegree = (int) (lonValue / 100);
        longitudeMins = lonValue - longitudeDegree * 100;
        longitudeDirection = lonDir;
    }

    private void parseReport(String[] f) {
        switch (f[1]) {
            case "BAT":
                batteryLevel = Integer.parseInt(f[2]) / 100f;
                isCharging = f[3].equals("1");
                chargingCurrent = Integer.parseInt(f[4]);
                if (listener != null) listener.updateGPSVoltage();
                break;
            case "VER":
                firmwareVersion = f[2];
                if (listener != null) listener.updateFirmwareInfo();
                break;
            case "CAL":
                deltaX = Integer.parseInt(f[2]);
                deltaY = Integer.parseInt(f[3]);
                if (listener != null) listener.updateCalibrationInfo();
                break;
            case "ACK":
                if (manager != null) manager.onAcknowledge(Integer.parseInt(f[2]));
                break;
            case "SET":
                SettingInfo info = new SettingInfo(f[2].equals("1"), f[3].equals("1"), Integer.parseInt(f[4]),
                        Integer.parseInt(f[5]), Integer.parseInt(f[6]), Integer.parseInt(f[7]));
                if (listener != null) listener.updateSettings(info);
                break;
            case "PECFG":
                if (f.length > 3 && listener != null) listener.updateDrivingMode(Integer.parseInt(f[3]));
                break;
            case "LOG":
                int startBlock = Integer.parseInt(f[3]);
                int countBlock = Integer.parseInt(f[4]);
                byte[] request = {(byte) (startBlock >> 8), (byte) startBlock, (byte) (countBlock >> 8), (byte) countBlock};
                logList.add(new LogData(Integer.parseInt(f[2]), startBlock, countBlock, Integer.parseInt(f[5]),
                        Integer.parseInt(f[7]), f[6], request));
                break;
            case "LOGEND":
                ArrayList<LogData> list = new ArrayList<>(logList);
                logList.clear();
                if (listener != null) listener.getLogListComplete(list);
                break;
            case "REC":
                logRecords.add(new LogBulkData(f[2], Integer.parseInt(f[3]), Float.parseFloat(f[4]),
                        Float.parseFloat(f[5]), Float.parseFloat(f[6]), Float.parseFloat(f[7])));
                if (listener != null) listener.getLogDetailProgress(logRecords.size());
                break;
            case "RECEND":
                ArrayList<LogBulkData> records = new ArrayList<>(logRecords);
                logRecords.clear();
                if (listener != null) listener.getLogDetailComplete(records);
                break;
            case "FW":
                byte[] data = fromHex(f[2]);
                synchronized (fwDataRead) {
                    fwDataRead.write(data, 0, data.length);
                }
                break;
        }
    }

    /** Called when a log is asked for; drops what is left of an earlier read. */
    void startLogRead() {
        logRecords.clear();
    }

    public int getParserMode() {
        return parserMode;
    }

    /** 1 for the XGPS150, 3 for the XGPS500, XGPS360 and DashPro, 2 for the others. */
    public void setParserMode(String deviceName) {
        if (deviceName == null) {
            parserMode = 2;
        } else if (deviceName.contains("XGPS150")) {
            parserMode = 1;
        } else if (deviceName.contains("XGPS500") || deviceName.contains("XGPS360") || deviceName.contains("DashPro")) {
            parserMode = 3;
        } else {
            parserMode = 2;
        }
    }

    public void requestFirmwareVersion() {
        if (manager != null) manager.sendCommandToDevice(CMD_GET_VERSION, null, 0);
    }

    /** Resets the receiver after an update; the version is asked for again afterwards. */
    public void resetDevice(byte[] cmdBuf) {
        firmwareVersion = "--";
        if (manager != null) manager.sendCommandToDevice(CMD_RESET, cmdBuf, 8);
    }

    public void initFwDataRead() {
        synchronized (fwDataRead) {
            fwDataRead.reset();
        }
    }

    public byte[] getFwDataRead() {
        synchronized (fwDataRead) {
            return fwDataRead.toByteArray();
        }
    }

    public String getTime() {
        return time;
    }

    public int getLatitudeDegree() {
        return latitudeDegree;
    }

    public float getLatitudeMins() {
        return latitudeMins;
    }

    public String getLatitudeDirection() {
        return latitudeDirection;
    }

    public int getLongitudeDegree() {
        return longitudeDegree;
    }

    public float getLongitudeMins() {
        return longitudeMins;
    }

    public String getLongitudeDirection() {
        return longitudeDirection;
    }

    /** Signed decimal degrees, south negative. */
    public float getLatitude() {
        float value = latitudeDegree + latitudeMins / 60f;
        return "S".equals(latitudeDirection) ? -value : value;
    }

    /** Signed decimal degrees, west negative. */
    public float getLongitude() {
        float value = longitudeDegree + longitudeMins / 60f;
        return "W".equals(longitudeDirection) ? -value : value;
    }

    /** Meters above mean sea level, "" before the first fix. */
    public String getAltitude() {
        return altitude;
    }

    /** Degrees true, null while unknown. */
    public String getHeading() {
        return heading;
    }

    /** Meters a second. */
    public String getSpeed() {
        return speed;
    }

    /** 1 no fix, 2 2D, 3 3D. */
    public int getFixType() {
        return fixType;
    }

    public int getSatellitesNum() {
        return satellitesNum;
    }

    public boolean getIsDGPS() {
        return isDGPS;
    }

    public float getHdop() {
        return hdop;
    }

    public float getVdop() {
        return vdop;
    }

    public float getPdop() {
        return pdop;
    }

    /** Satellites in view by system id, then by PRN. */
    public synchronized HashMap<Integer, HashMap<Integer, SatellitesInfo>> getSatellitesInfoMap() {
        return new HashMap<>(satellitesInfoMap);
    }

    public synchronized HashMap<Integer, SatellitesInfo> getDictOfSatInfo(int systemId) {
        HashMap<Integer, SatellitesInfo> dict = satellitesInfoMap.get(systemId);
        return dict == null ? new HashMap<Integer, SatellitesInfo>() : new HashMap<>(dict);
    }

    /** The PRNs of system systemId used in the fix, as the last GSA gave them. */
    public synchronized ArrayList<String> getSatsUsedInPosCalc(int systemId) {
        ArrayList<String> used = usedSatellites.get(systemId);
        return used == null ? new ArrayList<String>() : new ArrayList<>(used);
    }

    /** The mean SNR of the satellites used in the fix, 0 when none is. */
    public synchronized int avgUsableSatSNR() {
        int sum = 0, count = 0;
        for (Integer system : satellitesInfoMap.keySet()) {
            ArrayList<String> used = usedSatellites.get(system);
            if (used == null) continue;
            for (Map.Entry<Integer, SatellitesInfo> e : satellitesInfoMap.get(system).entrySet()) {
                if (e.getValue().SNR > 0 && used.contains(String.valueOf(e.getKey()))) {
                    sum += e.getValue().SNR;
                    count++;
                }
            }
        }
        return count == 0 ? 0 : sum / count;
    }

    /** A fraction, 0.87 for 87 %. */
    public float getBatteryVoltage() {
        return batteryLevel;
    }

    public boolean getIsCharging() {
        return isCharging;
    }

    /** Milliamperes. */
    public int getChargingCurrent() {
        return chargingCurrent;
    }

    /** "--" until the receiver has reported it. */
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public int getDeltaX() {
        return deltaX;
    }

    public int getDeltaY() {
        return deltaY;
    }
}
