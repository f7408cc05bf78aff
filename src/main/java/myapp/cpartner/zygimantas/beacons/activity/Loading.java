/*
 * Chains three network calls through their callbacks, so each one starts only after the previous
 * reply; the shops and orders steps are each posted 100 ms later on a Handler. Results go into
 * static fields of Data and Variables that other screens share. Variables.allow is false from the
 * start of the shops step until the orders step ends, except that a shops failure sets it back
 * early.
 */
package myapp.cpartner.zygimantas.beacons.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;

import myapp.cpartner.zygimantas.beacons.Data;
import myapp.cpartner.zygimantas.beacons.R;
import myapp.cpartner.zygimantas.beacons.TabHost;
import myapp.cpartner.zygimantas.beacons.Variables;
import myapp.cpartner.zygimantas.beacons.data.data;
import myapp.cpartner.zygimantas.beacons.data.dataLoc;
import myapp.cpartner.zygimantas.beacons.network.DataService;
import myapp.cpartner.zygimantas.beacons.network.DataService2;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Startup screen. Without a network it returns to FirstMain. Otherwise it loads the location, then
 * shops for that city, then orders for Data.user_email. It then stores the Data fields in
 * preferences and opens TabHost. A failed request goes on to the next step; after a failed orders
 * request TabHost opens without storing.
 */
public class Loading extends Activity {
    /**
     * One REST client for shops and orders, and a second one used only for the location look-up,
     * both created with the activity.
     */
    DataService.RequestsClient service = DataService.createClient();
    DataService2.RequestsClient service2 = DataService2.createClient();
    /**
     * Same preferences file name as FirstMainReg, so the keys written here are the ones that
     * screen writes at sign-up.
     */
    public static final String PREFS_NAME = "PocketMoney";
    private TextView loading_text;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getApplicationContext());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.loading);
        ProgressBar progressBar4 = (ProgressBar)findViewById(R.id.progressBar4);
        loading_text = (TextView)findViewById(R.id.loading_text);
        // Counts as connected when any active network exists; with none, the app goes back to
        // FirstMain and this screen closes.
        if (isNetworkConnected()) {
            progressBar4.setVisibility(View.VISIBLE);
            updateLocation();
        }
        else {
            Toast.makeText(getApplicationContext(), "No internet connection", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(getApplicationContext(), FirstMain.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    private void updateShops() {
        // new Handler() binds to the calling thread's looper, so the status text and the shops
        // request run on that thread 100 ms later.
        Handler myHandler = new Handler();
        myHandler.postDelayed(new Runnable() {
            @SuppressLint("SetTextI18n")
            public void run() {
                // The busy flag goes false only once the shops step starts, not during the
                // location look-up.
                Variables.allow = false;
                loading_text.setText("Updating shops...");
                // Shops are requested for Data.user_city, which a successful location reply has
                // just set to the country.
                service.apiShops(Data.user_city, new Callback<data>() {
                    @Override
                    public void success(data result, Response response) {
                        Log.d("#", "Code: " + result.message);
                        // Runs on every reply, Done or not, before any shop is added.
                        Variables.clear();
                        if (result.code == 200 && result.message.equals("Done")) {
                            // Parallel lists: index i in each list refers to the same shop, and
                            // shop_address holds "address (city)".
                            for (int i = 0; i < result.shops.size(); i++) {
                                Variables.shop_ID.add(String.valueOf(result.shops.get(i).ID));
                                Variables.shop_img.add(result.shops.get(i).image);
                                Variables.shop_mac.add(result.shops.get(i).mac);
                                Variables.shop.add(result.shops.get(i).name);
                                Variables.shop_address.add(result.shops.get(i).adress +" ("+result.shops.get(i).city+")");
                                Variables.shop_city.add(result.shops.get(i).city);

                            }
                        }
                        // Orders load after any reply, so a rejected shops request does not stop
                        // the chain.
                        updateOrders();
                    }
                    @Override
                    public void failure(RetrofitError error) {
                        // Orders load as they do after a reply other than "Done".
                        Variables.allow = true;
                        Log.d("#", "Code: " + error.getMessage());
                        updateOrders();
                    }
                });
            }
        }, 100L);
    }

    private void updateOrders() {
        Handler myHandler = new Handler();
        myHandler.postDelayed(new Runnable() {
            @SuppressLint("SetTextI18n")
            public void run() {
                loading_text.setText("Updating orders...");
                // Orders are fetched for Data.user_email as it stood when this screen opened; this
                // class never sets it.
                service.apiOrders(Data.user_email, new Callback<data>() {
                    @Override
                    public void success(data result, Response response) {
                        // Runs on every reply before any order is added.
                        Variables.clear_orders();
                        if (result.code == 200 && result.message.equals("Done")) {
                            for (int i = 0; i < result.orders.size(); i++) {
                                Variables.order_ID.add(String.valueOf(result.orders.get(i).ID));
                                Variables.order_name.add(result.orders.get(i).name);
                                Variables.order_payment.add(String.valueOf(result.orders.get(i).payment));
                                Variables.order_cost.add(result.orders.get(i).cost);
                                Variables.order_shop.add(result.orders.get(i).shop);
                                Variables.order_date.add(result.orders.get(i).dater);
                                Variables.order_products.add(result.orders.get(i).products);
                                Variables.order_prices.add(result.orders.get(i).prices);
                            }
                            Log.d("#", "Code: " + result.message);
                        }
                        else {
                            Log.d("#", "Code: " + result.message);
                        }
                        // The Data fields are stored whether or not the orders reply was Done,
                        // each with its own apply().
                        savePreference("facebook_id", Data.facebook_id);
                        savePreference("facebook_name", Data.facebook_name);
                        savePreference("facebook_email", Data.facebook_email);
                        savePreference("user_email", Data.user_email);
                        savePreference("user_name", Data.user_name);
                        savePreference("user_facebook", Data.user_facebook);
                        savePreference("user_city", Data.user_city);
                        // Re-enables the busy flag that the shops step set to false.
                        Variables.allow = true;
                        Intent intent = new Intent(getApplicationContext(), TabHost.class);
                        // CLEAR_TOP with finish() opens TabHost without leaving this screen behind
                        // it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                    @Override
                    public void failure(RetrofitError error) {
                        Variables.allow = true;
                        Log.d("#", "Code: " + error.getMessage());
                        // TabHost opens as it does after a reply other than "Done".
                        Intent intent = new Intent(getApplicationContext(), TabHost.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        }, 100L);
    }

    private void updateLocation() {

        // The location reply decides the city used by the shops request; both branches continue to
        // updateShops.
        service2.apiLoc("API", new Callback<dataLoc>() {
            @Override
            public void success(dataLoc location, Response response) {
                Data.lat_data = location.lat;
                Data.lng_data = location.lon;
                Data.city_data = location.country;
                Data.user_city = location.country;
                updateShops();
            }

            // On a failure the shops load for the city that Data.user_city already holds.
            @Override
            public void failure(RetrofitError error) {
                updateShops();
            }
        });
    }
    /**
     * Writes one string key to the shared preferences file.
     */
    private void savePreference(String tag, String text){
        // apply() writes to disk in the background.
        SharedPreferences pref = getApplicationContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor saveDATA = pref.edit();
        saveDATA.putString(tag, text); // Storing string
        saveDATA.apply();
    }
}
