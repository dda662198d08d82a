/*
 * Stand-in for Baidu's location SDK (not served by any registry). A location device, so a plain
 * stand-in: it reads Android's last known position and no more.
 */
package com.baidu.location;

/** The stand-in has one source and one coordinate type, so the options change nothing. */
public class LocationClientOption {
    public enum LocationMode {Hight_Accuracy, Battery_Saving, Device_Sensors}

    public void setLocationMode(LocationMode mode) {
    }

    public void setCoorType(String coorType) {
    }

    public void setIgnoreKillProcess(boolean ignore) {
    }

    public void SetIgnoreCacheException(boolean ignore) {
    }
}
