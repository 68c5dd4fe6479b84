/*
 * Holds one reading of the receiver's settings as immutable values, set once in the constructor
 * and read back through plain getters; nothing here parses, checks or converts them.
 */
package com.obdetia.xgpsmanager.data;

/**
 * The receiver's settings as its settings report gives them.
 */
public class SettingInfo {
    private final boolean recordEnable;
    private final boolean logOverwrite;
    private final int refreshRate;
    private final int logInterval;
    private final int streamMode;
    private final int logType;

    /**
     * Every argument is stored exactly as given, with no range checks, so units and codes are
     * whatever the caller decoded from the report.
     */
    public SettingInfo(boolean recordEnable, boolean logOverwrite, int refreshRate, int logInterval,
                       int streamMode, int logType) {
        this.recordEnable = recordEnable;
        this.logOverwrite = logOverwrite;
        this.refreshRate = refreshRate;
        this.logInterval = logInterval;
        this.streamMode = streamMode;
        this.logType = logType;
    }

    public boolean isRecordEnable() {
        return recordEnable;
    }

    public boolean isLogOverwrite() {
        return logOverwrite;
    }

    /** Fixes a second. */
    public int getRefreshRate() {
        return refreshRate;
    }

    /** Tenths of a second. */
    public int getLogInterval() {
        return logInterval;
    }

    public int getStreamMode() {
        return streamMode;
    }

    public int getLogType() {
        return logType;
    }
}
