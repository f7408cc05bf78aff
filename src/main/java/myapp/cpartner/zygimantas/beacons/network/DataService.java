/*
 * Builds Retrofit REST clients for the backend and declares its form-encoded POST calls. Each
 * factory call creates a new OkHttp-backed adapter and returns a proxy that implements
 * RequestsClient. The base URL comes from the service.url system property and falls back to the
 * built-in address. createClient adds a Basic Authorization header and a JSON Accept header to
 * every request through an interceptor, while createClient2 sends neither. Every call is
 * asynchronous and reports its parsed data result, or a RetrofitError, through the supplied
 * Callback.
 */
package myapp.cpartner.zygimantas.beacons.network;

import android.util.Base64;

import com.squareup.okhttp.OkHttpClient;

import myapp.cpartner.zygimantas.beacons.data.data;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class DataService {
    public static RequestsClient createClient() {
        final String username = "USERNAME";              //Username
        final String password = "PASSWORD";              //Password
        final String credentials = username + ":" + password;
        // NO_WRAP keeps the Base64 text on one line, since a trailing newline would corrupt the
        // header value; for example, credentials a:b become Basic YTpi.
        final String basic = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        RestAdapter adapter = new RestAdapter.Builder()
                //Client
                .setClient(new OkClient(new OkHttpClient()))
                //Service Address
                .setEndpoint(System.getProperty("service.url", "https://service-host.example/service"))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        // Runs for each request made through this client, so every call carries
                        // the same header string built once above.
                        request.addHeader("Authorization", basic);
                        request.addHeader("Accept", "application/json");
                    }
                })
                .build();
        return adapter.create(RequestsClient.class);
    }

    /**
     * Uses the same endpoint as createClient but has no interceptor, so its requests go out
     * without the Authorization and Accept headers.
     */
    public static RequestsClient createClient2() {
        RestAdapter adapter = new RestAdapter.Builder()
                .setClient(new OkClient(new OkHttpClient()))
                .setEndpoint(System.getProperty("service.url", "https://service-host.example/service"))
                .build();
        return adapter.create(RequestsClient.class);
    }

    public interface RequestsClient {
        @FormUrlEncoded
        @POST("/registration.php")
        void apiRegistration(@Field("name") String name,
                             @Field("email") String email,
                             @Field("pass") String pass,
                             @Field("country") String country,
                             Callback<data> callback);

        @FormUrlEncoded
        @POST("/login.php")
        void apiLogin(@Field("email") String email,
                      @Field("pass") String pass,
                      Callback<data> callback);

        @FormUrlEncoded
        @POST("/loginFB.php")
        void apiLoginFB(@Field("email") String email,
                        @Field("name") String name,
                        @Field("country") String country,
                        Callback<data> callback);

        @FormUrlEncoded
        @POST("/updateUser.php")
        void apiUpdateUser(@Field("email") String email,
                           @Field("facebook") String fb,
                           Callback<data> callback);

        @FormUrlEncoded
        @POST("/orders.php")
        void apiOrders(@Field("email") String email,
                       Callback<data> callback);

        @FormUrlEncoded
        @POST("/lastOrder.php")
        void apiOrder(@Field("email") String email,
                      Callback<data> callback);

        @FormUrlEncoded
        @POST("/shops.php")
        void apiShops(@Field("city") String city,
                      Callback<data> callback);

        /**
         * Unlike the other calls, this one is keyed by order status and order ID rather than by
         * user email.
         */
        @FormUrlEncoded
        @POST("/payment.php")
        void apiPayment(@Field("order_status") String order_status,
                        @Field("order_ID") String order_ID,
                        Callback<data> callback);

        @FormUrlEncoded
        @POST("/updateStatus.php")
        void apiUpdateStatus(@Field("email") String email,
                             Callback<data> callback);

        @FormUrlEncoded
        @POST("/notification.php")
        void apiNotification(@Field("email") String email,
                             Callback<data> callback);
    }
}
