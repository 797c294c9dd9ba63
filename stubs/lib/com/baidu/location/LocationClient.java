/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves and which needs a
 * device. requestLocation() on a started client delivers one fix to the registered listeners on the
 * main thread. The fix is built from system properties (passed with -D through stubs/start):
 *   baidu.location.province and baidu.location.city  set: a network fix (TypeNetWorkLocation) there;
 *   not set: a failed fix (TypeServerError), without province or city.
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    public static final String PROVINCE_PROPERTY = "baidu.location.province";
    public static final String CITY_PROPERTY = "baidu.location.city";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option;
    private boolean started;

    public LocationClient(Context context) {
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public void requestLocation() {
        if (!started) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                BDLocation location = currentFix();
                for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }

    private static BDLocation currentFix() {
        String province = System.getProperty(PROVINCE_PROPERTY);
        String city = System.getProperty(CITY_PROPERTY);
        if (province == null || city == null) {
            return new BDLocation(BDLocation.TypeServerError, null, null);
        }
        return new BDLocation(BDLocation.TypeNetWorkLocation, province, city);
    }
}
