/*
 * Drives sign-up as a chain of asynchronous calls: a valid form starts the location look-up, whose
 * callback runs register(), whose success runs updateShops(), then updateOrders(), and finally
 * showDialog(). Each step starts only from the previous step's callback, so the order holds
 * without any waiting. Steps pass state to one another through static fields of Data and
 * Variables, which other screens also read. Variables.allow acts as a busy flag: while it is false
 * the register button does nothing beyond its network check. Facebook sign-in goes through the
 * same LoginButton callback whether the user taps the button or accepts the dialog after
 * registering.
 */
package myapp.cpartner.zygimantas.beacons.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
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
 * Sign-up screen. It registers with nick, email and password, or signs in through Facebook. It
 * looks up the location before registering; after a successful registration it loads shops and
 * orders, then offers to connect Facebook before opening TabHost.
 */
public class FirstMainReg extends Activity {

    /**
     * Count of failed length checks from the latest register tap; it is static, so all instances
     * share it, and each tap resets it to zero before checking.
     */
    private static int errors = 0;
    /**
     * Receives Facebook login results for loginButton; it is created in onCreate before the
     * callback is registered with it.
     */
    CallbackManager callbackManager;
    /**
     * REST client for registration, shops and orders; service2 below is used only for the location
     * look-up.
     */
    DataService.RequestsClient service = DataService.createClient();
    DataService2.RequestsClient service2 = DataService2.createClient();
    /**
     * This screen's views, looked up in onCreate.
     */
    private TextView loading_text;
    private CheckBox show_pass;
    private EditText sign_nick;
    private EditText sign_email;
    private EditText sign_pass;
    private TextView text_error;
    private ProgressBar progressBar4;
    private LoginButton loginButton;
    /**
     * Preferences file name, the same string Loading uses, so both screens read and write the same
     * stored keys.
     */
    public static final String PREFS_NAME = "PocketMoney";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialized before setContentView inflates the layout that holds the Facebook
        // LoginButton.
        FacebookSdk.sdkInitialize(getApplicationContext());
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.new_signup);

        // Re-enables the busy flag so that a false value left by another screen does not block the
        // register button.
        Variables.allow = true;
        sign_nick = (EditText)findViewById(R.id.sign_nick);
        sign_email = (EditText)findViewById(R.id.sign_email);
        sign_pass = (EditText)findViewById(R.id.sign_pass);
        text_error = (TextView)findViewById(R.id.text_error);
        loading_text = (TextView)findViewById(R.id.loading_text);
        progressBar4 = (ProgressBar)findViewById(R.id.progressBar4);
        show_pass = (CheckBox)findViewById(R.id.show_pass);
        // Toggles masking on each tap and relabels the checkbox with the action the next tap will
        // take.
        show_pass.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View v) {
                if (show_pass.isChecked()){
                    // A null transformation shows the password as plain text; the else branch
                    // masks it again.
                    sign_pass.setTransformationMethod(null);
                    show_pass.setText("Hide password");
                }
                else {
                    sign_pass.setTransformationMethod(new PasswordTransformationMethod());
                    show_pass.setText("Show password");
                }
            }
        });
        callbackManager = CallbackManager.Factory.create();
        loginButton = (LoginButton) findViewById(R.id.login_button);
        loginButton.setReadPermissions(Arrays.asList("public_profile"));
        loginButton.registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The progress bar hides again if the Graph request fails.
                        progressBar4.setVisibility(View.VISIBLE);
                        // Asks the Graph API for the logged-in user's profile with the new access
                        // token; the callback runs once the request sent by executeAsync
                        // completes.
                        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        // On error the user stays on this screen and
                                        // Variables.allow is re-enabled.
                                        if (response.getError() != null) {
                                            Log.d("#", "Code: Facebook onComplete error " + response.getError().getErrorMessage());
                                            progressBar4.setVisibility(View.INVISIBLE);
                                            Variables.allow = true;
                                        } else {
                                            Log.d("#", "Code: Facebook onComplete");
                                                // optString does not throw on an absent field, so a
                                                // profile without a name or an email still goes on
                                                // to TabHost.
                                                String name = object.optString("name");
                                                String email = object.optString("email");
                                                Data.facebook_id = object.optString("id");
                                                Data.facebook_name = name;
                                                Data.facebook_email = email;
                                                savePreference("facebook_id", Data.facebook_id);
                                                savePreference("facebook_name", Data.facebook_name);
                                                savePreference("facebook_email", Data.facebook_email);
                                                // user_facebook gets the same Facebook id;
                                                // register() and Loading also store this field under
                                                // user_facebook.
                                                Data.user_facebook = object.optString("id");
                                                Variables.allow = true;
                                                Intent intent = new Intent(getApplicationContext(), TabHost.class);
                                                // NEW_TASK with CLEAR_TOP, followed by finish(),
                                                // removes this screen from the stack, so Back does
                                                // not return here.
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                                finish();
                                        }
                                    }
                                });
                        Bundle parameters = new Bundle();
                        // Graph field list; the callback reads only id, name and email.
                        parameters.putString("fields", "id, name, email ,gender, birthday");
                        request.setParameters(parameters);
                        request.executeAsync();
                        Log.d("#", "Code: Facebook onSuccess");
                    }

                    @Override
                    public void onCancel() {
                        Log.d("#", "Code: Facebook onCancel");
                        // A cancelled or failed login leaves the user on this screen with the
                        // register button usable again.
                        Variables.allow = true;
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.d("#", "Code: Facebook onError" + exception.getMessage());
                        Variables.allow = true;
                    }
                });
        Button button_reg = (Button) findViewById(R.id.button_reg);
        button_reg.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View v) {
                // The busy flag is checked after the network test, so taps made while a
                // registration is running are ignored without any message.
                if (isNetworkConnected()){
                    if (Variables.allow) {
                        errors = 0;
                        text_error.setText("");
                        // Minimum lengths are 4 for nick and password and 6 for email. Each
                        // failing check overwrites text_error, so only the last message shows; for
                        // example, a 3-letter nick and a 2-letter password give errors = 2 and the
                        // password message.
                        if (sign_nick.getText().toString().length()<4 || sign_email.getText().toString().length()<6 || sign_pass.getText().toString().length()<4){
                            if (sign_nick.getText().toString().length()<4){
                                sign_nick.setHint("Nick length must be more then 3 letters or numbers");
                                sign_nick.setHintTextColor(Color.RED);

                                text_error.setText("Nick length must be more then 3 letters or numbers");
                                text_error.setTextColor(Color.RED);
                                errors++;
                            }
                            if (sign_email.getText().toString().length()<6){
                                sign_email.setHint("Email length must be more then 5 letters or numbers");
                                sign_email.setHintTextColor(Color.RED);

                                text_error.setText("Email length must be more then 5 letters or numbers");
                                text_error.setTextColor(Color.RED);
                                errors++;
                            }
                            if (sign_pass.getText().toString().length()<4){
                                sign_pass.setHint("Password length must be more then 3 letters or numbers");
                                sign_pass.setHintTextColor(Color.RED);

                                text_error.setText("Password length must be more then 3 letters or numbers");
                                text_error.setTextColor(Color.RED);
                                errors++;
                            }
                        }
                        // With errors at zero every field already holds at least four characters,
                        // so the empty checks pass too and the chain starts.
                        if (errors==0 && !sign_nick.getText().toString().isEmpty() && !sign_email.getText().toString().isEmpty() && !sign_pass.getText().toString().isEmpty()){
                            // The network is checked again right before the chain begins.
                            if (isNetworkConnected()){
                                // The busy flag goes false here. It returns to true only on a
                                // registration rejection or failure, a shops or orders failure,
                                // the dialog's Not now, or a Facebook result.
                                Variables.allow = false;
                                // The registration waits for the location, so it sends its
                                // country (or the earlier one if the look-up fails).
                                updateLocation(new Runnable() {
                                    @Override
                                    public void run() {
                                        register();
                                    }
                                });
                            }
                            else
                                Toast.makeText(getApplicationContext(), "No internet connection", Toast.LENGTH_SHORT).show();
                        }
                        else {
                            // Runs whenever any length check failed; an empty field's hint is
                            // replaced by the required message, while text_error keeps the last
                            // length message.
                            if (sign_nick.getText().toString().isEmpty()) {
                                sign_nick.setHint("This field is required");
                                sign_nick.setHintTextColor(Color.RED);
                            }
                            if (sign_email.getText().toString().isEmpty()) {
                                sign_email.setHint("This field is required");
                                sign_email.setHintTextColor(Color.RED);
                            }
                            if (sign_pass.getText().toString().isEmpty()) {
                                sign_pass.setHint("This field is required");
                                sign_pass.setHintTextColor(Color.RED);
                            }
                        }
                    }
                }
                else
                    Toast.makeText(getApplicationContext(), "Turn on your internet", Toast.LENGTH_SHORT).show();
            }
        });
        Button button_areg = (Button) findViewById(R.id.button_areg);
        button_areg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to FirstMainLogin and closes this screen.
                Intent intent = new Intent(getApplicationContext(), FirstMainLogin.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 1);
                finish();
            }
        });
    }
    /**
     * Counts the device as connected when any active network exists; it does not test whether the
     * server can be reached.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }
    @SuppressLint("SetTextI18n")
    private void register() {
        // Sends the current field text and Data.user_city, which updateLocation sets on success
        // just before this runs.
        service.apiRegistration(sign_nick.getText().toString(), sign_email.getText().toString(), sign_pass.getText().toString(), Data.user_city,new Callback<data>() {
            @Override
            public void success(data result, Response response) {
                // Only code 200 together with message Done counts as success; for example, code
                // 200 with any other message shows that message in text_error and re-enables the
                // button.
                if (result.code == 200 && result.message.equals("Done")) {
                    text_error.setText("Please wait..");
                    text_error.setTextColor(Color.WHITE);
                    // The fields are read again at reply time, so any edit made while waiting is
                    // what gets stored.
                    Data.user_email = sign_email.getText().toString();
                    Data.user_name = sign_nick.getText().toString();
                    // Data.city_data holds the look-up's result, or the earlier one if it failed.
                    Data.user_city = Data.city_data;
                    // Each savePreference call writes one key with its own apply(); Loading stores
                    // these same keys.
                    savePreference("user_email", Data.user_email);
                    savePreference("user_name", Data.user_name);
                    savePreference("user_facebook", Data.user_facebook);
                    savePreference("user_city", Data.user_city);
                    progressBar4.setVisibility(View.VISIBLE);
                    // Shops load next for the user_city just saved.
                    updateShops();
                }
                else{
                    text_error.setText(result.message);
                    text_error.setTextColor(Color.WHITE);
                    Variables.allow = true;
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Variables.allow = true;
            }
        });
    }

    private void updateShops() {
        // new Handler() binds to the calling thread's looper, so the status text and the shops
        // request run on that thread 100 ms later.
        Handler myHandler = new Handler();
        myHandler.postDelayed(new Runnable() {
            @SuppressLint("SetTextI18n")
            public void run() {
                loading_text.setText("Updating shops...");
                service.apiShops(Data.user_city, new Callback<data>() {
                    @Override
                    public void success(data result, Response response) {
                        Log.d("#", "Code: " + result.message);
                        // Variables.clear() runs on every reply, Done or not, before any shop is
                        // added.
                        Variables.clear();
                        if (result.code == 200 && result.message.equals("Done")) {
                            // Each shop adds one entry to all six lists, keeping their indexes
                            // aligned; for example, address Street 5 in Town is stored as Street 5
                            // (Town).
                            for (int i = 0; i < result.shops.size(); i++) {
                                Variables.shop_ID.add(String.valueOf(result.shops.get(i).ID));
                                Variables.shop_img.add(result.shops.get(i).image);
                                Variables.shop_mac.add(result.shops.get(i).mac);
                                Variables.shop.add(result.shops.get(i).name);
                                Variables.shop_address.add(result.shops.get(i).adress +" ("+result.shops.get(i).city+")");
                                Variables.shop_city.add(result.shops.get(i).city);

                            }
                        }
                        // Orders load after any success reply, even one that is not Done, in which
                        // case no shops are added.
                        updateOrders();
                    }
                    @Override
                    public void failure(RetrofitError error) {
                        Log.d("#", "Code: " + error.getMessage());
                        // On failure orders load as they do after a reply other than "Done".
                        Variables.allow = true;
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
                // Orders are looked up by the email saved in register().
                service.apiOrders(Data.user_email, new Callback<data>() {
                    @Override
                    public void success(data result, Response response) {
                        // Same parallel layout: the order lists at index i describe one order.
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
                        // The dialog is shown whether or not the orders came back as "Done",
                        // and after a failure too.
                        showDialog(FirstMainReg.this);
                    }
                    @Override
                    public void failure(RetrofitError error) {
                        Log.d("#", "Code: " + error.getMessage());
                        Variables.allow = true;
                        showDialog(FirstMainReg.this);
                    }
                });
            }
        }, 100L);
    }

    private void updateLocation(final Runnable then) {
        // A failure only logs, so the Data location fields keep their earlier values. Either way
        // then runs afterwards.
        service2.apiLoc("API", new Callback<dataLoc>() {
            @Override
            public void success(dataLoc location, Response response) {
                Data.lat_data = location.lat;
                Data.lng_data = location.lon;
                // city_data and user_city both take the country value, which register() then sends
                // as the city.
                Data.city_data = location.country;
                Data.user_city = location.country;
                Log.d("#", "Code: " + location.country);
                // then runs inside the callback, so register() starts only after the look-up
                // replies.
                then.run();
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d("#", "Code: " + error.getMessage());
                then.run();
            }
        });
    }
    /**
     * Offers Facebook linking once the sign-up loading ends. Yes reuses the LoginButton, so its
     * registered callback handles the result; Not now goes straight to TabHost.
     */
    public void showDialog(Context activity){
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle("Facebook");
        builder.setMessage("Connect your Facebook in Pocket Money?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // performClick starts the same Facebook login as tapping the button; onSuccess
                // then fetches the profile and opens TabHost.
                loginButton.performClick();
            }
        });
        builder.setNegativeButton("Not now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clears the busy flag before leaving, since it has stayed false since the
                // register tap.
                Variables.allow = true;
                Intent intent = new Intent(getApplicationContext(), TabHost.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                dialog.dismiss();
            }
        });
        builder.show();
    }
    /**
     * Stores one string under tag in the shared preferences file; apply() queues the write to disk
     * without blocking the caller.
     */
    private void savePreference(String tag, String text){
        SharedPreferences pref = getApplicationContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor saveDATA = pref.edit();
        saveDATA.putString(tag, text); // Storing string
        saveDATA.apply();
    }
}
