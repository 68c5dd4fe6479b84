package com.obdetia.xgpsmanager.data;

/**
 * One satellite in view, as a GSV sentence reports it.
 */
public class SatellitesInfo {
    public int elevation;
    public int azimuth;
    public int SNR;

    public SatellitesInfo(int elevation, int azimuth, int snr) {
        this.elevation = elevation;
        this.azimuth = azimuth;
        this.SNR = snr;
    }
}
