// Stand-in for Baidu's location SDK (com.baidu.location, not served here): device stand-in over Android's
// LocationManager.
package com.baidu.location;

/** Hears the location results of a LocationClient, on the main thread. */
public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
