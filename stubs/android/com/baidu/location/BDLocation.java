// Stand-in for Baidu's location SDK (com.baidu.location, not served here): device stand-in over Android's
// LocationManager.
package com.baidu.location;

/** One location result: where, and how it was found (locType). */
public class BDLocation {
    /** A fix from satellites. */
    static final int TYPE_GPS = 61;
    /** A fix from the network. */
    static final int TYPE_NETWORK = 161;
    /** No fix could be had. */
    static final int TYPE_NONE = 62;

    private final int mLocType;
    private final double mLatitude;
    private final double mLongitude;

    BDLocation(int locType, double latitude, double longitude) {
        mLocType = locType;
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public int getLocType() {
        return mLocType;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }
}
