// Stand-in for the Estimote SDK's beacon manager (no beacon device here): the beacons in range are
// the MAC addresses in the system property "beacons" (comma-separated). While ranging, the
// listener gets them about once a second on the main looper.
package com.estimote.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BeaconManager {

    public interface RangingListener {
        void onBeaconsDiscovered(Region region, List<Beacon> beacons);
    }

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile RangingListener listener;

    public BeaconManager(Context context) {
    }

    public void setRangingListener(RangingListener listener) {
        this.listener = listener;
    }

    public void connect(final ServiceReadyCallback callback) {
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onServiceReady();
            }
        });
    }

    public void startRanging(final Region region) {
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                List<Beacon> inRange = new ArrayList<>();
                for (String mac : System.getProperty("beacons", "").split(",")) {
                    if (!mac.trim().isEmpty()) {
                        inRange.add(new Beacon(mac.trim()));
                    }
                }
                if (listener != null) {
                    listener.onBeaconsDiscovered(region, inRange);
                }
                main.postDelayed(this, 1000);
            }
        }, 1000);
    }

    public void stopRanging(Region region) {
        main.removeCallbacksAndMessages(null);
    }
}
