// Stand-in for Baidu's location SDK (com.baidu.location, not served here): device stand-in over Android's
// LocationManager. The stand-in gives one fix per start(), in the device's own coordinates.
package com.baidu.location;

/** How a LocationClient looks for the location. */
public class LocationClientOption {
    boolean mOpenGps;
    boolean mEnableSimulateGps;

    public enum LocationMode {
        /** Any enabled provider may give the fix. */
        Hight_Accuracy
    }

    public void setLocationMode(LocationMode mode) {
        // every enabled provider is asked in every mode
    }

    public void setCoorType(String coorType) {
        // the fix stays in the device's coordinates: there is no converter here
    }

    public void setScanSpan(int scanSpan) {
        // one fix per start()
    }

    /** Whether the GPS provider's fix may be used. */
    public void setOpenGps(boolean openGps) {
        mOpenGps = openGps;
    }

    public void setLocationNotify(boolean locationNotify) {
        // one fix per start(): there is no later GPS fix to tell of
    }

    public void setIgnoreKillProcess(boolean ignoreKillProcess) {
        // there is no location service process to keep or kill
    }

    /** Whether a fix from a mock provider may be used. */
    public void setEnableSimulateGps(boolean enableSimulateGps) {
        mEnableSimulateGps = enableSimulateGps;
    }
}
