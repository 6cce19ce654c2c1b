/* Stand-in for the location SDK's LocationClient (not served by any registry); there is no device to
   locate, so the place comes from the system properties location.province, location.city,
   location.district, location.latitude and location.longitude, which a test or a run sets. With no
   city set, the location carries none, as a failed fix does. start() delivers one location to the
   registered listeners on the main looper. */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final List<BDAbstractLocationListener> listeners = new ArrayList<BDAbstractLocationListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean started;

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
    }

    public void start() {
        started = true;
        final BDLocation location = new BDLocation(System.getProperty("location.province"),
                System.getProperty("location.city"), System.getProperty("location.district"),
                Double.parseDouble(System.getProperty("location.latitude", "0")),
                Double.parseDouble(System.getProperty("location.longitude", "0")));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                for (BDAbstractLocationListener listener : new ArrayList<BDAbstractLocationListener>(listeners)) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }

    public void stop() {
        started = false;
    }
}
