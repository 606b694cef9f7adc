// Stand-in for Baidu's location SDK (com.baidu.location, not served here): device stand-in that hands on to
// Android's LocationManager and reports its last known fix.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** Finds the device's location and tells the registered listeners, on the main thread. */
public class LocationClient {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private final Context mContext;
    private final List<BDAbstractLocationListener> mListeners = new ArrayList<>();
    private LocationClientOption mOption = new LocationClientOption();

    public LocationClient(Context context) {
        mContext = context;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        mListeners.add(listener);
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        mListeners.remove(listener);
    }

    /** Stops locating: a fix not yet told is dropped. */
    public void stop() {
        mMainHandler.removeCallbacksAndMessages(null);
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    /**
     * Takes the newest last known fix of the enabled providers (locType 61 from GPS, 161 from another provider,
     * 62 when there is none or the location permission is missing) and posts it to the listeners.
     */
    public void start() {
        final BDLocation result = lastKnownLocation();
        final List<BDAbstractLocationListener> listeners = new ArrayList<>(mListeners);
        mMainHandler.post(() -> {
            for (BDAbstractLocationListener listener : listeners) listener.onReceiveLocation(result);
        });
    }

    private BDLocation lastKnownLocation() {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        if (manager != null) {
            for (String provider : manager.getProviders(true)) {
                if (!mOption.mOpenGps && LocationManager.GPS_PROVIDER.equals(provider)) continue;
                Location location;
                try {
                    location = manager.getLastKnownLocation(provider);
                } catch (SecurityException e) {
                    continue;
                }
                if (location == null || (!mOption.mEnableSimulateGps && location.isFromMockProvider())) continue;
                if (newest == null || location.getTime() > newest.getTime()) newest = location;
            }
        }
        if (newest == null) return new BDLocation(BDLocation.TYPE_NONE, 0, 0);
        int locType = LocationManager.GPS_PROVIDER.equals(newest.getProvider()) ? BDLocation.TYPE_GPS : BDLocation.TYPE_NETWORK;
        return new BDLocation(locType, newest.getLatitude(), newest.getLongitude());
    }
}
