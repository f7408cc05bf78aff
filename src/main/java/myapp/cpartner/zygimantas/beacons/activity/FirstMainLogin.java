/*
 * Signs a user in, either with email and password against the app's REST service or through
 * Facebook, and then sends them on to TabHost. The password path runs as a chain: the login call
 * stores the user in static Data fields and preferences, then updateShops, updateOrders and
 * showDialog follow one another, each network step posted 100 ms later on a Handler. The dialog
 * either starts the Facebook login through the same LoginButton or opens TabHost directly. The
 * Facebook path requests the user's Graph profile, stores its id, name and email, and opens
 * TabHost. Variables.allow is the flag these callbacks share so that only one login runs at a
 * time.
 */
package myapp.cpartner.zygimantas.beacons.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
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
 * Views are looked up once in onCreate and kept in fields because the asynchronous callbacks and
 * the dialog use them later.
 */
public class FirstMainLogin extends FragmentActivity {

    /**
     * Created in onCreate before the button callback is registered, and fed every activity result
     * in onActivityResult; that is how the LoginButton learns what happened on its login screen.
     */
    CallbackManager callbackManager;

    private CheckBox show_pass;
    private EditText login_email;
    private EditText login_pass;

    /**
     * Kept as a field so the dialog's Yes button can start the same Facebook login by calling
     * performClick.
     */
    private LoginButton loginButton;
    /**
     * Status label and spinner for the login chain. The spinner is shown once a login succeeds and
     * is hidden again only on a Graph error.
     */
    private TextView loading_text;
    private ProgressBar progressBar2;

    /**
     * Preferences file name used by savePreference. It is public so other screens can read the
     * same keys.
     */
    public static final String PREFS_NAME = "PocketMoney";

    /**
     * Two REST clients, built when the activity object is constructed. service handles login,
     * shops and orders, and service2 handles only the location lookup.
     */
    DataService.RequestsClient service = DataService.createClient();
    DataService2.RequestsClient service2 = DataService2.createClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView because the layout inflates a Facebook LoginButton, which
        // needs the SDK initialised.
        FacebookSdk.sdkInitialize(this.getApplicationContext());
        // Window features must be requested before any content is set, so this has to precede
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.new_login);

        // Sets the process-wide default CookieHandler and accepts cookies from any server. HTTP
        // clients that consult CookieHandler.getDefault share this store from now on.
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);

        // The shared login guard starts open each time this screen is created.
        Variables.allow = true;
        loading_text = (TextView)findViewById(R.id.loading_text);
        progressBar2 = (ProgressBar)findViewById(R.id.progressBar2);

        Button button_alog = (Button)findViewById(R.id.button_alog);
        // Opens FirstMainReg on top of this screen. This activity is not finished, so Back returns
        // here.
        button_alog.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), FirstMainReg.class);
                startActivity(i);
            }
        });

        login_email = (EditText)findViewById(R.id.sign_email);
        login_pass = (EditText)findViewById(R.id.sign_pass);

        Button button_reg = (Button)findViewById(R.id.button_reg);
        button_reg.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no network the else branch runs and no request is sent.
                if (isNetworkConnected()) {
                    if(Variables.allow) {
                        // Closing the guard before the request means repeated taps are ignored
                        // until a callback reopens it.
                        Variables.allow = false;

                        // Location lookup with no result check. Its callback writes
                        // Data.user_city only while no city is known, so the city of the login
                        // response is the one that updateShops sends.
                        updateLocation();

                        // Sends the raw field text as typed; empty fields are not checked here.
                        service.apiLogin(
                                login_email.getText().toString(),
                                login_pass.getText().toString(),
                                new Callback<data>() {
                                    @Override
                                    public void success(data body, Response response) {

                                        Log.d("#", "Code: " + body.message);

                                        // Success needs both code 200 and the exact message
                                        // "Successfully". Any other pair reopens the guard and
                                        // shows the server's message as a toast.
                                        if(body.code == 200){
                                            if(body.message.equals("Successfully")){

                                                progressBar2.setVisibility(View.VISIBLE);

                                                // Later steps read these static fields: user_city is
                                                // sent to apiShops and user_email to apiOrders.
                                                Data.user_email = body.users.user_email;
                                                Data.user_name = body.users.user_nick;
                                                Data.user_city = body.users.city;
                                                Data.user_facebook = body.users.facebook;

                                                savePreference("user_email", Data.user_email);
                                                savePreference("user_name", Data.user_name);
                                                savePreference("user_facebook", Data.user_facebook);
                                                savePreference("user_city", Data.user_city);

                                                // The guard stays closed here, because the shop and
                                                // order chain is still to run.
                                                updateShops();

                                            } else {
                                                Variables.allow = true;
                                                Toast.makeText(getApplicationContext(), body.message, Toast.LENGTH_SHORT).show();
                                            }

                                        } else {
                                            Variables.allow = true;
                                            Toast.makeText(getApplicationContext(), body.message, Toast.LENGTH_SHORT).show();
                                        }

                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        // A transport failure only reopens the guard and logs; the
                                        // user sees no message.
                                        Variables.allow = true;
                                        Log.d("#", "Code: (E) " + error.getMessage());
                                    }
                                }
                        );
                    }

                } else {
                    // Without a network the user goes back to FirstMain, with the activities above
                    // it cleared, and this screen finishes.
                    Toast.makeText(getApplicationContext(), "Turn on your internet", Toast.LENGTH_SHORT).show();

                    Intent i = new Intent(getApplicationContext(), FirstMain.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    finish();
                }

            }
        });

        show_pass = (CheckBox)findViewById(R.id.show_pass);
        // A null transformation shows the password as plain text, and a new
        // PasswordTransformationMethod masks it again. The label always names what the next tap
        // will do.
        show_pass.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            public void onClick(View v) {
                if (show_pass.isChecked()) {
                    login_pass.setTransformationMethod(null);
                    show_pass.setText("Hide password");
                } else {
                    login_pass.setTransformationMethod(new PasswordTransformationMethod());
                    show_pass.setText("Show password");
                }
            }
        });

        callbackManager = CallbackManager.Factory.create();

        loginButton = (LoginButton) findViewById(R.id.login_button);
        // Only the public_profile permission is requested for this login.
        loginButton.setReadPermissions(Arrays.asList("public_profile"));
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                // The spinner shows at once while the profile request below runs.
                progressBar2.setVisibility(View.VISIBLE);

                // Asks the Graph API for the logged-in user's own profile with the new token; the
                // reply arrives in onCompleted.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {

                                // On a Graph error the progress bar hides and the guard is
                                // re-enabled, so the user can log in again.
                                if(response.getError() != null){
                                    Log.d("#", "Code: Facebook onComplete error " + response.getError().getErrorMessage());
                                    progressBar2.setVisibility(View.INVISIBLE);
                                    Variables.allow = true;
                                } else  {
                                    Log.d("#", "Code: Facebook onComplete");

                                    // optString gives an empty string for any key missing from the
                                    // reply, so these values are never null.
                                    String name = object.optString("name");
                                    String email = object.optString("email");
                                    Data.facebook_id = object.optString("id");
                                    Data.facebook_name = name;
                                    Data.facebook_email = email;

                                    savePreference("facebook_id", Data.facebook_id);
                                    savePreference("facebook_name", Data.facebook_name);
                                    savePreference("facebook_email", Data.facebook_email);

                                    // user_facebook gets the same id that was stored as
                                    // facebook_id, but only in Data, not in preferences.
                                    Data.user_facebook = object.optString("id");

                                    // The guard reopens before leaving for TabHost, which clears
                                    // the activities above it and starts a new task if needed.
                                    Variables.allow = true;

                                    Intent i = new Intent(getApplicationContext(), TabHost.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(i);
                                    finish();
                                }
                            }
                        });

                // The fields list decides which keys the reply holds. executeAsync returns at
                // once, so this method ends before the profile arrives.
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id, name, email ,gender, birthday");
                request.setParameters(parameters);
                request.executeAsync();
                Log.d("#", "Code: Facebook onSuccess");
            }

            @Override
            public void onCancel() {
                // Cancel and error both come before onSuccess, so the spinner was never shown and
                // only the guard needs reopening.
                Log.d("#", "Code: Facebook onCancel");
                Variables.allow = true;
            }

            @Override
            public void onError(FacebookException exception) {
                Log.d("#", "Code: Facebook onError" + exception.getMessage());
                Variables.allow = true;
            }
        });

    }

    /**
     * Returns true whenever the system reports an active default network, whatever its connection
     * state; it does not check that a server can be reached.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Second step of the password login. After 100 ms it loads the shops for Data.user_city, then
     * always moves on to updateOrders, whether the reply was "Done", carried another message, or
     * failed.
     */
    private void updateShops(){
        Handler myHandler = new Handler();
        myHandler.postDelayed(new Runnable() {
            @SuppressLint("SetTextI18n")
            @Override
            public void run() {

                // The guard is closed again for the whole shop and order load.
                Variables.allow = false;

                loading_text.setText("Updating shops...");
                // Data.user_city is read when the runnable runs, not when it is posted, so a
                // location reply that arrived in the meantime can already have filled an empty
                // city.
                service.apiShops(
                        Data.user_city,
                        new Callback<data>() {
                            @Override
                            public void success(data body, Response response) {

                                Log.d("#", "Code: " + body.message);

                                // Called on every reply before the code is checked, so whatever it
                                // resets is reset even when no shops are then added.
                                Variables.clear();
                                if(body.code == 200){
                                    if(body.message.equals("Done")){

                                        // The six shop lists are parallel: index i in each
                                        // describes the same shop, so entries must be added or
                                        // removed together. shop_address joins address and city, e.g.
                                        // "Street 1 (City)".
                                        for(int i=0; i<body.shops.size(); i++){
                                            // Numeric IDs are stored as strings, so every list
                                            // holds String values.
                                            Variables.shop_ID.add(String.valueOf(body.shops.get(i).ID));
                                            Variables.shop_img.add(body.shops.get(i).image);
                                            Variables.shop_mac.add(body.shops.get(i).mac);
                                            Variables.shop.add(body.shops.get(i).name);
                                            Variables.shop_address.add(body.shops.get(i).adress +" ("+ body.shops.get(i).city +")");
                                            Variables.shop_city.add(body.shops.get(i).city);
                                        }
                                    }
                                }

                                updateOrders();
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                Variables.allow = true;
                                Log.d("#", "Code: " + error.getMessage());
                                // Orders load as they do after a reply other than "Done".
                                updateOrders();
                            }
                        }
                );
            }
        }, 100);
    }

    /**
     * Last loading step. After 100 ms it fetches the orders for Data.user_email and then opens the
     * Facebook prompt, whatever the outcome.
     */
    private void updateOrders(){
        Handler myHandler = new Handler();
        myHandler.postDelayed(new Runnable() {
            @SuppressLint("SetTextI18n")
            @Override
            public void run() {
                loading_text.setText("Updating orders...");
                service.apiOrders(
                        Data.user_email,
                        new Callback<data>() {
                            @Override
                            public void success(data body, Response response) {

                                // The order lists are parallel per order and are cleared before
                                // the check, so any reply other than 200/"Done" leaves them empty.
                                Variables.clear_orders();
                                if(body.code == 200){
                                    if (body.message.equals("Done")) {

                                       for(int i=0; i<body.orders.size(); i++){
                                           // ID and payment are turned into strings; cost, shop,
                                           // date, products and prices are stored as received.
                                           Variables.order_ID.add(String.valueOf(body.orders.get(i).ID));
                                           Variables.order_name.add(body.orders.get(i).name);
                                           Variables.order_payment.add(String.valueOf(body.orders.get(i).payment));
                                           Variables.order_cost.add(body.orders.get(i).cost);
                                           Variables.order_shop.add(body.orders.get(i).shop);
                                           Variables.order_date.add(body.orders.get(i).dater);
                                           Variables.order_products.add(body.orders.get(i).products);
                                           Variables.order_prices.add(body.orders.get(i).prices);
                                       }

                                        Log.d("#", "Code: " + body.message);

                                    } else {
                                        Log.d("#", "Code: " + body.message);
                                    }

                                } else {
                                    Log.d("#", "Code: " + body.message);
                                }

                                // Shown for any reply that arrived, including error codes, and
                                // after a transport failure too.
                                showDialog(FirstMainLogin.this);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // Unlike a successful reply, a failure reopens the guard before
                                // the dialog appears.
                                Variables.allow = true;
                                Log.d("#", "Code: " + error.getMessage());
                                showDialog(FirstMainLogin.this);
                            }
                        }
                );
            }
        }, 100);
    }

    /**
     * Asks service2 for a location with the fixed argument "API". Its reply can arrive before or
     * after the login reply, and a failure is ignored, which leaves Data unchanged.
     */
    private void updateLocation(){
        service2.apiLoc(
                "API",
                new Callback<dataLoc>() {
                    @Override
                    public void success(dataLoc body, Response response) {
                        Data.lat_data = body.lat;
                        Data.lng_data = body.lon;
                        // city_data, and the user_city fallback below, take the reply's country
                        // field.
                        Data.city_data = body.country;
                        // Only null counts as unknown. If the reply comes before login, this value
                        // is then overwritten by the login city; if login stored "", the check
                        // fails and "" stays.
                        if (Data.user_city == null) Data.user_city = body.country;
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                }
        );
    }

    /**
     * Forwarding to callbackManager is what makes the LoginButton's FacebookCallback fire after
     * its login screen returns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shown at the end of the password chain. Yes runs the Facebook login, and its onSuccess opens
     * TabHost. Not now opens TabHost with the activities above it cleared and finishes this
     * screen.
     */
    public void showDialog(Context activity){

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle("Facebook");

        builder.setMessage("Connect your Facebook in Pocket Money?");

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Starts the same flow as tapping the Facebook button; the result returns through
                // onActivityResult.
                loginButton.performClick();
            }
        });

        builder.setNegativeButton("Not now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent i = new Intent(getApplicationContext(), TabHost.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();

                dialog.dismiss();
            }
        });

        builder.show();

    }

    /**
     * Writes one string to the shared "PocketMoney" file in private mode. apply persists
     * asynchronously, so the call returns before the disk write.
     */
    private void savePreference(String KEY, String DATA){
        // By the SharedPreferences contract, putting a null value removes the key instead of
        // storing text. For example, a null user_facebook from the login reply erases any earlier
        // saved value.
        SharedPreferences settings = getApplicationContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor saveDATA = settings.edit();
        saveDATA.putString(KEY, DATA);
        saveDATA.apply();
    }

}
