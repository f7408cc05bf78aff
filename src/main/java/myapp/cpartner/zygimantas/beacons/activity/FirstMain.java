/*
 * Runs the app's entry screen: it restores saved user details, skips straight to the Loading
 * screen when a returning user is online, and otherwise offers plain login, sign-up and Facebook
 * login. The Facebook path is a chain of asynchronous callbacks: Graph profile request, then
 * updateLocation, then loginFacebook, then updateShops, then updateOrders, which finally opens
 * TabHost. The static fields of Data and Variables are the shared state passed along this chain.
 * Variables.allow acts as a gate: it is cleared when the Facebook profile arrives and set back on
 * any failure or when the chain ends, and the plain login and sign-up buttons do nothing while it
 * is false.
 */
package myapp.cpartner.zygimantas.beacons.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.Arrays;

import myapp.cpartner.zygimantas.beacons.Data;
import myapp.cpartner.zygimantas.beacons.R;
import myapp.cpartner.zygimantas.beacons.TabHost;
import myapp.cpartner.zygimantas.beacons.Variables;
import myapp.cpartner.zygimantas.beacons.data.data;
import myapp.cpartner.zygimantas.beacons.data.dataLoc;
import myapp.cpartner.zygimantas.beacons.network.DataService;
import myapp.cpartner.zygimantas.beacons.network.DataService2;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Holds no login state of its own beyond the two service clients and the Facebook callback
 * manager; everything a later screen needs is written into Data, Variables or the shared
 * preferences.
 */
public class FirstMain extends Activity {

    /**
     * The same preferences file name is used for reading in onCreate and for writing in
     * savePreference, so values saved after a Facebook login are the ones restored on the next
     * launch.
     */
    public static final String PREFS_NAME = "PocketMoney";
    private ProgressBar progressBar3;
    private TextView text_error;
    /**
     * Compared against "YES" in the login button handler to choose between TabHost and
     * FirstMainLogin.
     */
    private static String myData = "NO";
    DataService.RequestsClient service = DataService.createClient();
    DataService2.RequestsClient service2 = DataService2.createClient();
    /**
     * Created in onCreate before any callback is registered; onActivityResult relies on it being
     * non-null.
     */
    CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Any earlier Facebook session is ended on every launch, so a Facebook login here always
        // goes through the login flow again instead of reusing a token.
        FacebookSdk.sdkInitialize(getApplicationContext());
        FacebookSdk.clearLoggingBehaviors();
        LoginManager.getInstance().logOut();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.firstmain);

        // Missing keys come back as null, and the null checks below use that to tell whether a
        // user was saved.
        SharedPreferences loadDATA = getApplicationContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        Data.user_email = loadDATA.getString("user_email", null);
        Data.user_name = loadDATA.getString("user_name", null);
        Data.user_city = loadDATA.getString("user_city", null);
        Data.user_facebook = loadDATA.getString("user_facebook", null);

        Data.facebook_id = loadDATA.getString("facebook_id", null);
        Data.facebook_email = loadDATA.getString("facebook_email", null);
        Data.facebook_name = loadDATA.getString("facebook_name", null);

        // Opens the gate on each launch so an earlier interrupted chain cannot leave the buttons
        // disabled.
        Variables.allow = true;

        // Auto-skip needs a network, no logout flag, and all three of email, name and city saved.
        // finish() does not return from onCreate, so the view setup below still runs.
        if (isNetworkConnected() && !Variables.logout) {

            if (Data.user_email != null && Data.user_name != null && Data.user_city != null) {
                Intent i = new Intent(getApplicationContext(), Loading.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }
        }

        text_error = (TextView) findViewById(R.id.text_error);
        progressBar3 = (ProgressBar) findViewById(R.id.progressBar3);

        Button button_login = (Button) findViewById(R.id.button_login);

        button_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no active network only the toast is shown; with a network but the gate
                // closed, the click is ignored silently.
                if (isNetworkConnected()) {

                    if (Variables.allow == true) {

                        // The location request is started without a callback and the screen change
                        // below does not wait for it; its result only updates Data when it
                        // arrives.
                        updateLocation(null);
                        Intent i;

                        if(myData.equals("YES")) {
                            i = new Intent(getApplicationContext(), TabHost.class);
                        } else {
                            i = new Intent(getApplicationContext(), FirstMainLogin.class);
                        }

                        startActivity(i);
                    }

                } else {
                    Toast.makeText(getApplicationContext(), "Turn on your internet", Toast.LENGTH_SHORT).show();
                }
            }
        });

        callbackManager = CallbackManager.Factory.create();
        final LoginButton loginButton = (LoginButton) findViewById(R.id.login_button);
        loginButton.setReadPermissions(Arrays.asList("public_profile", "email"));

        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // When Facebook details and a city are already cached, the login button goes
                // straight to Loading, copying the Facebook email and name into the user fields
                // first, and no callback is registered.
                if (Data.facebook_email != null && Data.facebook_name != null && Data.user_city != null) {
                    Data.user_email = Data.facebook_email;
                    Data.user_name = Data.facebook_name;
                    Intent i = new Intent(getApplicationContext(), Loading.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                }
                else
                    loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(final LoginResult loginResult) {

                            // Repeats the cache check at login time, returning before any Graph
                            // request so cached details skip the network round trips.
                            if (Data.facebook_email != null && Data.facebook_name != null && Data.user_city != null) {
                                Data.user_email = Data.facebook_email;
                                Data.user_name = Data.facebook_name;

                                Intent i = new Intent(getApplicationContext(), Loading.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                                finish();
                                return;
                            }

                            GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {

                                @SuppressLint("SetTextI18n")
                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {

                                    // On a Graph error only a log line is written; the gate stays
                                    // open and the chain does not start.
                                    if (response.getError() != null) {

                                        Log.d("#", "Code: Facebook onComplete error " + response.getError().getErrorMessage());

                                    } else {

                                        Log.d("#", "Code: Facebook onComplete");
                                        text_error.setText("Ok, done...");
                                        text_error.setTextColor(Color.WHITE);
                                        // Closes the gate so the plain login and sign-up buttons
                                        // are ignored while the Facebook chain runs.
                                        Variables.allow = false;

                                        // optString gives an empty string rather than null for a
                                        // missing field, so these values are never null even when
                                        // Facebook withholds the email.
                                        String name = object.optString("name");
                                        String email = object.optString("email");
                                        String id = object.optString("id");

                                        Data.facebook_id = id;
                                        Data.facebook_name = name;
                                        Data.facebook_email = email;

                                        Data.user_email = email;
                                        Data.user_name = name;
                                        Data.user_facebook = id;
                                        // Takes the last known location; updateLocation below
                                        // overwrites user_city again before loginFacebook reads
                                        // it.
                                        Data.user_city = Data.city_data;

                                        // The sign-in waits for the location, so it sends its
                                        // country.
                                        updateLocation(new Runnable() {
                                            @Override
                                            public void run() {
                                                loginFacebook();
                                            }
                                        });
                                    }
                                }
                            });
                            Bundle parameters = new Bundle();
                            // Of the requested fields only id, name and email are read in
                            // onCompleted.
                            parameters.putString("fields", "id, name, email, gender, birthday");
                            request.setParameters(parameters);
                            request.executeAsync();
                            Log.d("#", "Code: Facebook onSuccess");
                            // Shown once the profile request is dispatched, while the callback
                            // chain runs.
                            progressBar3.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onCancel() {
                            Log.d("#", "Code: Facebook onCancel");
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            Log.d("#", "Code: Facebook onError" + exception.getMessage());
                        }
                    });
            }
        });

        Button button_signup = (Button) findViewById(R.id.button_reg);

        button_signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isNetworkConnected()) {

                    if (Variables.allow == true) {
                        Intent i = new Intent(getApplicationContext(), FirstMainReg.class);
                        startActivity(i);
                    }

                } else {
                    Toast.makeText(getApplicationContext(), "Turn on your internet", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Counts the device as online when any active network exists, without checking whether it is
     * actually connected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null;
    }

    private void loginFacebook() {

        // Sends the Facebook email and name together with user_city, which updateLocation has just
        // set from the looked-up country.
        service.apiLoginFB(Data.facebook_email, Data.facebook_name, Data.user_city, new Callback<data>() {
        @Override
        public void success(data data, Response response) {

        // Success requires both code 200 and the exact message "Successfully"; anything else
        // reopens the gate and stops the chain.
        if (data.code == 200 && data.message.equals("Successfully")) {

            // Persisting these seven keys is what lets the next launch pass the auto-skip check in
            // onCreate.
            savePreference("facebook_id", Data.facebook_id);
            savePreference("facebook_name", Data.facebook_name);
            savePreference("facebook_email", Data.facebook_email);

            savePreference("user_email", Data.user_email);
            savePreference("user_name", Data.user_name);
            savePreference("user_facebook", Data.user_facebook);
            savePreference("user_city", Data.user_city);

            // Only a successful server login continues to the shop download.
            updateShops();
        } else {
            Variables.allow = true;
        }

            Log.d("#", "Code: " + data.message);
        }

                @Override
                public void failure(RetrofitError error) {

                    Log.d("#", "Code: " + error.getMessage());
                    Variables.allow = true;
                }
          });
    }

    private void updateShops() {

        // The Handler is bound to the calling thread's looper, and the 100 ms delay lets the
        // status text change before the request starts.
        Handler myHandler = new Handler();
        myHandler.postDelayed(new Runnable() {

            @SuppressLint("SetTextI18n")
            @Override
            public void run() {

                text_error.setText("Updating shops...");

                service.apiShops(Data.user_city, new Callback<data>() {
                    @Override
                    public void success(data data, Response response) {

                        Log.d("#", "Code: " + data.message);

                        // Shop lists are emptied before the response is checked, so a response
                        // that is not "Done" leaves them empty instead of stale.
                        Variables.clear();

                        if (data.code == 200 && data.message.equals("Done")) {
                            // Every list gets one entry per shop in the same order, so index i
                            // across shop_ID, shop_img, shop_mac, shop, shop_address and shop_city
                            // describes one shop.
                            for (int i = 0; i < data.shops.size(); i++) {

                                Variables.shop_ID.add(String.valueOf(data.shops.get(i).ID));
                                Variables.shop_img.add(data.shops.get(i).image);
                                Variables.shop_mac.add(data.shops.get(i).mac);
                                Variables.shop.add(data.shops.get(i).name);
                                // Combines street and city, for example adress "Main 5" and city
                                // "Kaunas" give "Main 5 (Kaunas)".
                                Variables.shop_address.add(data.shops.get(i).adress + " (" + data.shops.get(i).city + ")");
                                Variables.shop_city.add(data.shops.get(i).city);

                            }
                        }

                        // Called whether or not the shop response was "Done"; only a transport
                        // failure stops the chain.
                        updateOrders();
                    }

                    @Override
                    public void failure(RetrofitError error) {

                        Log.d("#", "Code: " + error.getMessage());
                        // On failure the gate reopens and the user stays on this screen with the
                        // progress bar showing.
                        Variables.allow = true;
                    }
                });
            }
        }, 100);
    }

    private void updateOrders() {

        Handler myHandler = new Handler();
        myHandler.postDelayed(new Runnable() {

            @SuppressLint("SetTextI18n")
            @Override
            public void run() {

                text_error.setText("Updating orders...");

                service.apiOrders(Data.user_email, new Callback<data>() {
                    @Override
                    public void success(data data, Response response) {

                        // Order lists are cleared first, for the same reason as the shop lists.
                        Variables.clear_orders();

                        if (data.code == 200 && data.message.equals("Done")) {

                            // Same parallel-list rule as the shops: index i across the eight order
                            // lists is one order.
                            for (int i = 0; i < data.orders.size(); i++) {

                                Variables.order_ID.add((String.valueOf(data.orders.get(i).ID)));
                                Variables.order_name.add(data.orders.get(i).name);
                                Variables.order_payment.add(String.valueOf(data.orders.get(i).payment));
                                Variables.order_cost.add(data.orders.get(i).cost);
                                Variables.order_shop.add(data.orders.get(i).shop);
                                Variables.order_date.add(data.orders.get(i).dater);
                                Variables.order_products.add(data.orders.get(i).products);
                                Variables.order_prices.add(data.orders.get(i).prices);
                            }

                            Log.d("#", "Code: " + data.message);
                        } else {
                            Log.d("#", "Code: " + data.message);
                        }

                        // Reached on any successful HTTP reply, even when the message is not
                        // "Done", so TabHost opens with possibly empty order lists.
                        Variables.allow = true;

                        Intent i = new Intent(getApplicationContext(), TabHost.class);
                        // The flags clear activities above TabHost, and finish removes this
                        // screen, so Back does not return to the login page.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();

                    }

                    @Override
                    public void failure(RetrofitError error) {

                        Log.d("#", "Code: " + error.getMessage());
                        Variables.allow = true;
                    }
                });
            }
        }, 100);
    }

    /** Looks up the location, then runs then (if given) whether or not the look-up succeeded. */
    private void updateLocation(final Runnable then) {

        // Each success writes the coordinates and country into Data before running the
        // continuation, so the continuation sees fresh values.
        service2.apiLoc("API", new Callback<dataLoc>() {

            @Override
            public void success(dataLoc data, Response response) {

                    Data.lat_data = data.lat;
                    Data.lng_data = data.lon;
                    Data.city_data = data.country;
                    // The country is stored as both city_data and user_city, so the value later
                    // sent to the server as the city is the country.
                    Data.user_city = data.country;
                    if (then != null) then.run();

            }

            @Override
            public void failure(RetrofitError error) {

                // A failed look-up still runs the continuation, so loginFacebook proceeds with
                // whatever user_city already held.
                Variables.allow = true;
                if (then != null) then.run();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook SDK delivers the login result through this call; without it the registered
        // callback's onSuccess, onCancel and onError would not run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens a fresh editor per key, so each of the seven saves in loginFacebook is applied
     * separately.
     */
    private void savePreference(String key, String value) {

        SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor saveDATA = prefs.edit();

        saveDATA.putString(key, value);
        // apply() queues the write in the background instead of blocking the main thread as
        // commit() would.
        saveDATA.apply();

    }
}
