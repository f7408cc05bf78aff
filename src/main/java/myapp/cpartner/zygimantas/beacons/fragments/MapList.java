/*
 * Lists the shops for the user's city, ranges nearby beacons, and polls the server for a pending
 * order that the user can accept and pay, or decline. onCreateView wires the views, starts the
 * notification service once, registers the beacon ranging listener through AsyncTaskRunner and
 * starts the order poll, which onPause, onStop and onDestroy cancel and onResume restarts.
 * Accepting runs btn_acc, take_payment, braintree, the payment screen, onActivityResult and
 * postNonceToServer, then reports the result with apiPayment; declining calls apiPayment at once.
 * SharedPreferences under PREFS_NAME carry the amount, order id and decision across the payment
 * screen round trip, while the parallel Variables lists feed the list adapter.
 */
package myapp.cpartner.zygimantas.beacons.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.braintreepayments.api.PaymentRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.List;

import myapp.cpartner.zygimantas.beacons.Data;
import myapp.cpartner.zygimantas.beacons.R;
import myapp.cpartner.zygimantas.beacons.Variables;
import myapp.cpartner.zygimantas.beacons.activity.AboutShop;
import myapp.cpartner.zygimantas.beacons.adapters.Customlistadapter;
import myapp.cpartner.zygimantas.beacons.data.data;
import myapp.cpartner.zygimantas.beacons.network.DataService;
import myapp.cpartner.zygimantas.beacons.service.notifications;

import org.apache.http.Header;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MapList extends Fragment {

    /**
     * Runs the order poll on the thread that created the fragment; getLastOrder and the lifecycle
     * methods clear all of its callbacks to stop or restart the loop.
     */
    final Handler pollHandler = new Handler();
    /**
     * Milliseconds both before the first poll and between polls.
     */
    final int pollDelay = 3000;
    private static BeaconManager beaconManager;
    /**
     * The Estimote SDK treats null identifiers as wildcards, so this region matches every beacon
     * heard; the same instance is passed to startRanging and stopRanging.
     */
    private static final Region ALL_ESTIMOTE_BEACONS_REGION = new Region("rid", null, null, null);
    private static BluetoothAdapter BluetoothAdapters = BluetoothAdapter.getDefaultAdapter();
    Customlistadapter adapter;
    private static ImageView pop_order;
    private static TextView txt_order;
    private static TextView txt_cost;
    private static Button btn_acc;
    protected static ProgressBar progressBar1;
    /**
     * Order id from the latest successful poll; the accept and decline buttons send it to
     * take_payment.
     */
    int last_ID = 0;
    private static ImageButton btn_close2;
    private static final int REQUEST_CODE = 100;
    /**
     * Static, so once updateStatus succeeds it is not called again for the rest of the process,
     * even if the fragment is recreated.
     */
    private static boolean updated_user = false;
    /**
     * Latest non-empty beacon list from ranging; it is cleared when Bluetooth is found off.
     */
    public static List<Beacon> listas;
    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    DataService.RequestsClient service = DataService.createClient();
    public static final String PREFS_NAME = "PocketMoney";
    /**
     * Cost of the most recently polled order; the accept button stores it as PAY_MONEY so
     * postNonceToServer can charge it after the payment screen returns.
     */
    public static String money = "0";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.shop_list, container, false);


        // The static flag keeps the service from being started again when the view is recreated.
        if (!Variables.notification_on) {
            Intent service = new Intent(getActivity(), notifications.class);
            getActivity().startService(service);
            Variables.notification_on = true;
        }

        ListView listView = (ListView) view.findViewById(R.id.listView);
        pop_order = (ImageView) view.findViewById(R.id.pop_order);
        txt_cost = (TextView) view.findViewById(R.id.txt_cost);
        txt_order = (TextView) view.findViewById(R.id.txt_order);
        btn_close2 = (ImageButton) view.findViewById(R.id.btn_close2);
        btn_close2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetworkConnected()) {
                    pop_order.setVisibility(View.INVISIBLE);
                    txt_order.setVisibility(View.INVISIBLE);
                    txt_cost.setVisibility(View.INVISIBLE);
                    btn_acc.setVisibility(View.INVISIBLE);
                    btn_close2.setVisibility(View.INVISIBLE);
                    // Declining hides the order popup first, so the user cannot press a button
                    // twice while the decline is being sent.
                    take_payment(last_ID, "NO");
                }else{
                    Toast.makeText(getActivity(), "Turn on your internet", Toast.LENGTH_SHORT).show();
                }
            }
        });
        btn_acc = (Button) view.findViewById(R.id.btn_acc);
        btn_acc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetworkConnected()) {
                    pop_order.setVisibility(View.INVISIBLE);
                    txt_order.setVisibility(View.INVISIBLE);
                    txt_cost.setVisibility(View.INVISIBLE);
                    btn_acc.setVisibility(View.INVISIBLE);
                    btn_close2.setVisibility(View.INVISIBLE);
                    // Must be saved before take_payment, because the amount is only read back from
                    // preferences in postNonceToServer.
                    savePreference("PAY_MONEY", money);
                    take_payment(last_ID, "YES");
                    Toast.makeText(getActivity(), "Payment in process", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(getActivity(), "Turn on your internet", Toast.LENGTH_SHORT).show();
                }
            }
        });
        updateUser();
        // Lookup the swipe container view
        final SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.activity_main_swipe_refresh_layout);

        progressBar1 = (ProgressBar) view.findViewById(R.id.progressBar1);
        progressBar1.setVisibility(View.INVISIBLE);

        // Bluetooth is switched on here without asking, because ranging finds no beacons while it
        // is off.
        if (!BluetoothAdapters.isEnabled()) {
            BluetoothAdapters.enable();
        }

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (isNetworkConnected()) {
                    getShops();
                    // The spinner stops right away and does not wait for the apiShops response,
                    // which updates the list later through the adapter.
                    mSwipeRefreshLayout.setRefreshing(false);
                }else{
                    Toast.makeText(getActivity(), "Turn on your internet", Toast.LENGTH_SHORT).show();
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        // The adapter holds the static Variables lists, so getShops refills those same lists and
        // calls notifyDataSetChanged instead of creating a new adapter.
        adapter = new Customlistadapter(getActivity(), Variables.shop_img, Variables.shop, Variables.shop_address, Variables.shop_mac);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                if (isNetworkConnected()) {
                    // The clicked position indexes five parallel lists, which stay the same length
                    // because getShops adds one entry to each per shop; concatenating with ""
                    // turns a null entry into the text "null".
                    String shopID = "" + Variables.shop_ID.get(position);
                    String message = "" + Variables.shop.get(position);
                    String message2 = "" + Variables.shop_city.get(position);
                    String mesimage = "" + Variables.shop_img.get(position);
                    String shop_mac_txt = "" + Variables.shop_mac.get(position);

                    // The keys are written exactly as spelled here, and whatever reads them has to
                    // use the same spelling.
                    savePreference("selected-ID", shopID);
                    savePreference("selected-item", message);
                    savePreference("salected-item2", message2);
                    savePreference("salected-img", mesimage);
                    savePreference("selected-mac", shop_mac_txt);
                    savePreference("selected-tab", "1");

                    Intent myIntent = new Intent(getActivity(), AboutShop.class);
                    startActivity(myIntent);
                }else{
                    Toast.makeText(getActivity(), "Turn on your internet", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The poll only sends its first request after pollDelay, so no order popup can appear
        // sooner.
        getLastOrder();
        beaconManager = new BeaconManager(getActivity());

        // The background task only registers the listener and starts ranging; beacon results come
        // later through the listener callback.
        new AsyncTaskRunner().execute("load_beacons");


        return view;
    }

    private class AsyncTaskRunner extends AsyncTask<String, String, String> {

        private String resp;

        @Override
        protected String doInBackground(String... params) {
            try {
                if (params[0].equals("load_beacons")) {
                    beaconManager.setRangingListener(new BeaconManager.RangingListener() {
                        @Override
                        public void onBeaconsDiscovered(Region region, List<Beacon> list) {
                            // Empty scans are ignored, so listas keeps the last beacons that were
                            // seen.
                            if (!list.isEmpty()) {
                                if (!mBluetoothAdapter.isEnabled()) {
                                    list.clear();
                                    if (listas != null) listas.clear();
                                    adapter.notifyDataSetChanged();
                                    return;
                                }
                                // Every non-empty scan calls updateStatus until the first success
                                // sets the flag, so several calls can be in flight before that
                                // happens.
                                if (!updated_user) {
                                    updateStatus();
                                }
                                listas = list;
                                adapter.notifyDataSetChanged();
                                Log.d("#", "Cods: " + list.get(0).getMacAddress());
                            }
                        }
                    });
                    // The static flag allows a single connect-and-range call until onDestroy
                    // resets it.
                    if (!Variables.ranging) {
                        startRanging();
                    }
                }
                resp = "Loading...";
            } catch (Exception e) {
                e.printStackTrace();
                resp = e.getMessage();
            }
            return resp;
        }


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String result) {
        }


        @Override
        protected void onProgressUpdate(String... text) {
        }
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A non-null active network counts as online; whether the network can actually reach the
        // server is not checked.
        return cm.getActiveNetworkInfo() != null;
    }

    private void startRanging(){
        // The flag is set before connect finishes, so a second check made while the service is
        // still binding also skips startRanging.
        Variables.ranging = true;
        beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
            @Override
            public void onServiceReady() {
                // Ranging can only start inside this callback, once the beacon service is bound.
                beaconManager.startRanging(ALL_ESTIMOTE_BEACONS_REGION);
            }
        });
    }

    // Polls the server for the user's latest order and shows it when one is found, in one loop
    // however often it is called
    private void getLastOrder() {
        // onCreateView and onResume both call this method, and clearing pending callbacks here
        // keeps two loops from running at once.
        pollHandler.removeCallbacksAndMessages(null);
        pollHandler.postDelayed(new Runnable() {
            @SuppressLint("SetTextI18n")
            public void run() {
                service.apiOrder(Data.user_email, new Callback<data>() {
                    @Override
                    public void success(data data, Response response) {
                        Log.d("#", "Code: " + data.message);
                        // The popup is shown only when the server replies with code 200 and the
                        // exact message "Successfully"; for example, a cost of "12" is shown as
                        // "12 SEK." and kept in money.
                        if (data.code == 200 && data.message.equals("Successfully")) {
                            money = data.order.cost;
                            txt_order.setText("Products: " + data.order.message);
                            txt_cost.setText(data.order.cost + " SEK.");
                            last_ID = data.order.ID;
                            pop_order.setVisibility(View.VISIBLE);
                            btn_acc.setVisibility(View.VISIBLE);
                            btn_close2.setVisibility(View.VISIBLE);
                            txt_order.setVisibility(View.VISIBLE);
                            txt_cost.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.d("#", "Code: " + error.getMessage());
                    }
                });
                // The next poll is scheduled as soon as this request is sent and does not wait for
                // the reply, so a request started at 3 s is followed by one at 6 s and one at 9 s.
                pollHandler.postDelayed(this, pollDelay);
            }
        }, pollDelay);
    }

    private void getShops() {
        service.apiShops(Data.user_city, new Callback<data>() {
            @Override
            public void success(data data, Response response) {
                Log.d("#", "Code: " + data.message);
                // Only code 200 with the message "Done" replaces the lists; any other reply or a
                // failure leaves the current shops shown.
                if (data.code == 200 && data.message.equals("Done")) {
                    // The lists are emptied first so that repeated refreshes do not add each shop
                    // twice.
                    Variables.clear();
                    for (int i = 0; i < data.shops.size(); i++) {
                        Variables.shop_ID.add(String.valueOf(data.shops.get(i).ID));
                        Variables.shop_img.add(data.shops.get(i).image);
                        Variables.shop_mac.add(data.shops.get(i).mac);
                        Variables.shop.add(data.shops.get(i).name);
                        // Address and city are combined as "A (B)", with B the city; the city
                        // alone also goes into shop_city for the detail screen.
                        Variables.shop_address.add(data.shops.get(i).adress + " (" + data.shops.get(i).city + ")");
                        Variables.shop_city.add(data.shops.get(i).city);
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d("#", "Code: " + error.getMessage());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        getLastOrder();
    }

    @Override
    public void onPause() {
        super.onPause();
        pollHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onStop() {
        super.onStop();
        pollHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ranging was started on the static manager, so it is stopped here and the flag cleared,
        // which lets the next onCreateView start it again.
        if (beaconManager != null) {
            beaconManager.stopRanging(ALL_ESTIMOTE_BEACONS_REGION);
            Variables.ranging = false;
        }
        pollHandler.removeCallbacksAndMessages(null);
        // When the activity is finishing, the whole process is ended, which also resets every
        // static field and flag in this class.
        if (getActivity().isFinishing()) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    private void updateStatus() {
        service.apiUpdateStatus(Data.user_email, new Callback<data>() {
            @Override
            public void success(data data, Response response) {
                Log.d("#", "Code: " + data.message);
                updated_user = true;
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    private void updateUser() {
        service.apiUpdateUser(Data.user_email, Data.user_facebook, new Callback<data>() {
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

    /**
     * The order id and the decision are saved before branching because the "YES" path only reaches
     * postNonceToServer after another activity returns, and that method reads them from
     * preferences.
     */
    private void take_payment(int ord_id,String no) {
        savePreference("ORD_ID",String.valueOf(ord_id));
        savePreference("NO",no);
        if (no.equals("YES")) {
            braintree();
        } else {
            // Any value other than "YES" is sent to the server immediately and no payment is
            // taken.
            service.apiPayment(no, String.valueOf(ord_id), new Callback<data>() {
                @Override
                public void success(data data, Response response) {
                    Log.d("#", "Code: Payment " + data.message);
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.d("#", "Code: Payment " + error.getMessage());
                }
            });
        }
    }

    public void braintree() {
        AsyncHttpClient client = new AsyncHttpClient();
        // The base URL comes from the system property "shop.url", with the fallback given here;
        // the response body is used as the client token as received.
        client.get(System.getProperty("shop.url", "https://shop-api.example") + "/token.php", new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Toast.makeText(getActivity(), "Payment failure", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String clientToken) {
                PaymentRequest paymentRequest = new PaymentRequest().clientToken(clientToken);
                // Starting the activity from the fragment sends the result back to this fragment's
                // onActivityResult with REQUEST_CODE.
                startActivityForResult(paymentRequest.getIntent(getActivity()), REQUEST_CODE);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled payment screen or any other request code ends the flow without a message,
        // and the saved order id and decision stay in preferences.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                PaymentMethodNonce paymentMethodNonce = (PaymentMethodNonce) data.getParcelableExtra("com.braintreepayments.api.dropin.EXTRA_PAYMENT_METHOD_NONCE");
                String nonce = paymentMethodNonce.getNonce();
                postNonceToServer(nonce);
            }
        }
    }

    void postNonceToServer(String nonce) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("payment_method_nonce", nonce);
        SharedPreferences loadDATA = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // If PAY_MONEY was never saved, the charge falls back to "0.5".
        String pay_amount = loadDATA.getString("PAY_MONEY", "0.5");
        final String load_ord_id = loadDATA.getString("ORD_ID", "");
        final String load_no = loadDATA.getString("NO", "");
        params.put("amount", pay_amount);
        // Only the nonce and the amount are posted; the order id and decision are sent to the
        // server separately, after the charge succeeds.
        client.post(System.getProperty("shop.url", "https://shop-api.example") + "/payment.php", params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Toast.makeText(getActivity(), "Payment failure", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Any 2xx reply counts as a successful charge because the body is not checked; all
                // notifications are then cleared before the payment is reported.
                notifications.notificationManager.cancelAll();
                service.apiPayment(load_no, String.valueOf(load_ord_id), new Callback<data>() {
                    @Override
                    public void success(data data, Response response) {
                        Log.d("#", "Code: Payment " + data.message);
                        // The user sees "Payment completed" only after apiPayment also succeeds;
                        // if it fails, the result is only logged.
                        Toast.makeText(getActivity(), "Payment completed", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.d("#", "Code: Payment " + error.getMessage());
                    }
                });
            }
        });
    }

    private void savePreference(String key, String val) {
        SharedPreferences prefs = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor saveDATA = prefs.edit();
        saveDATA.putString(key, val);
        // apply writes to disk in the background, but the new value can be read at once from the
        // in-memory preferences, which is what postNonceToServer relies on.
        saveDATA.apply();
    }
}
