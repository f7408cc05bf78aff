/*
 * Background service that polls the backend for the user's last order and raises a system
 * notification when the server reports success. Each start loads the stored user details into the
 * shared static Data fields and begins a Handler loop that reschedules itself and calls apiOrder
 * every ten seconds. A successful answer shows the notification and then reports it through
 * apiNotification. Each start cancels any earlier loop before posting a new one, and onDestroy
 * cancels it entirely.
 */
package myapp.cpartner.zygimantas.beacons.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import myapp.cpartner.zygimantas.beacons.Data;
import myapp.cpartner.zygimantas.beacons.R;
import myapp.cpartner.zygimantas.beacons.activity.Loading;
import myapp.cpartner.zygimantas.beacons.data.data;
import myapp.cpartner.zygimantas.beacons.network.DataService;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class notifications extends Service {
    DataService.RequestsClient service;
    /**
     * Bound to the thread that constructs the service, which is the main thread, so each poll runs
     * there.
     */
    final Handler pollHandler = new Handler();
    final int pollDelay = 10000; //milliseconds

    public static NotificationManager notificationManager;

    public static final String PREFS_NAME = "PocketMoney";

    /**
     * One client per service instance is reused for every poll and report, and it carries the
     * Basic Authorization header.
     */
    public notifications() {
                this.service  = DataService.createClient();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //allow network operations on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        Log.d("#", "Code: Service Started");
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        getLastOrder();

        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again and so restarts polling.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing every queued message stops the loop, because the runnable re-posts itself only
        // when it runs; a request already in flight can still complete and show a notification.
        pollHandler.removeCallbacksAndMessages(null);
        Log.d("#", "Code: Service Destroyed");

    }

    private void getLastOrder() {
        SharedPreferences loadDATA = getApplicationContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        Data.user_email = loadDATA.getString("user_email", null);
        Data.user_name = loadDATA.getString("user_name", null);
        Data.user_city = loadDATA.getString("user_city", null);
        Data.user_facebook = loadDATA.getString("user_facebook", null);
        Data.facebook_id = loadDATA.getString("facebook_id", null);
        Data.facebook_email = loadDATA.getString("facebook_email", null);
        Data.facebook_name = loadDATA.getString("facebook_name", null);
        // If either the stored email or the stored name is missing, both are replaced by the
        // Facebook values, which may themselves be null.
        if(Data.user_email == null || Data.user_name == null) {
            Data.user_email = Data.facebook_email;
            Data.user_name = Data.facebook_name;
        }

        // poll the last order periodically, in one loop however often the service is started
        pollHandler.removeCallbacksAndMessages(null);
        pollHandler.postDelayed(new Runnable() {
            @Override
            @SuppressLint("SetTextI18n")
            public void run() {
                // Reads Data.user_email on each run, so a change to the static field elsewhere is
                // picked up by the next poll.
                service.apiOrder(Data.user_email, new Callback<data>() {
                    @Override
                    public void success(data data, Response response) {

                        Log.d("#", "Code: " + data.message + " (Notification)");

                        // Both status code 200 and the exact message Successfully are required;
                        // any other answer is only logged.
                        if (data.code == 200 && data.message.equals("Successfully")) {
                            showNotification();
                            reportNotification();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.d("#", "Code: " + error.getMessage());
                    }
                });

                // Re-posts itself whether or not the request succeeds, so the loop runs every ten
                // seconds until its callbacks are removed; the first poll comes ten seconds after
                // the start.
                pollHandler.postDelayed(this, pollDelay);
            }
        }, pollDelay);
    }

    private void reportNotification() {

        service.apiNotification(Data.user_email, new Callback<data>() {
            @Override
            public void success(data data, Response response) {

                Log.d("#", "Code: " + data.message);
            }

            @Override
            public void failure(RetrofitError error) {

                Log.d("#", "Code: " + error.getMessage());

            }
        });
    }

    public void showNotification() {
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                new Intent(this, Loading.class),
                0);
        Resources r = getResources();
        Notification notification = new NotificationCompat.Builder(this)
                .setTicker(r.getString(R.string.notification_title))
                .setSmallIcon(R.drawable.ic_launcher2)
                .setContentTitle(r.getString(R.string.notification_title))
                .setContentText(r.getString(R.string.notification_text))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();

        notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        // Notification id 0 is reused, so a new notification replaces any that is still shown
        // instead of stacking; tapping it opens Loading and auto-cancel removes it.
        notificationManager.notify(0, notification);
    }

}
