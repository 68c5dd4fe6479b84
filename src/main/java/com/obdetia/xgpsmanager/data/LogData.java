package com.obdetia.xgpsmanager.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One trip in the receiver's log list. A trip saved only in the app has -1 fields, no date and no
 * request buffer.
 */
public class LogData {
    private final int countBlock;
    private final int countEntry;
    private final int startTod;
    private final String startDate;
    private final byte[] requestBuffer;
    private String localFilename;

    /**
     * @param index      the trip's place in the receiver's list
     * @param startBlock its first block; with countBlock it makes up the request buffer
     * @param startTod  start time of day in UTC seconds
     * @param startDate start date in UTC, "yyyy/MM/dd"
     * @param requestBuffer the 4 bytes that name this log in the log data and delete commands
     */
    public LogData(int index, int startBlock, int countBlock, int countEntry, int startTod,
                   String startDate, byte[] requestBuffer) {
        this.countBlock = countBlock;
        this.countEntry = countEntry;
        this.startTod = startTod;
        this.startDate = startDate;
        this.requestBuffer = requestBuffer;
    }

    public int getCountBlock() {
        return countBlock;
    }

    public int getCountEntry() {
        return countEntry;
    }

    public byte[] getRequestBuffer() {
        return requestBuffer;
    }

    public String getLocalFilename() {
        return localFilename;
    }

    public void setLocalFilename(String localFilename) {
        this.localFilename = localFilename;
    }

    private Date getStart() {
        if (startDate == null) return null;
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return new Date(format.parse(startDate).getTime() + startTod * 1000L);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The name a trip is saved under by default, from its UTC start; null for app-only trips. */
    public String getDefaultFilename() {
        Date start = getStart();
        if (start == null) return null;
        SimpleDateFormat format = new SimpleDateFormat("'Trip_'yyyyMMdd_HHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(start);
    }

    /** The start in the phone's time zone; null for app-only trips. */
    public String getLocalTimeString() {
        Date start = getStart();
        if (start == null) return null;
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(start);
    }
}
