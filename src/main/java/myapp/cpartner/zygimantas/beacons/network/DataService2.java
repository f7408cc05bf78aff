/*
 * Builds Retrofit clients for a separate location lookup service, whose base URL comes from the
 * location.url system property with a fixed fallback. It mirrors DataService: createClient adds
 * the Basic Authorization and JSON Accept headers through an interceptor, and createClient2 adds
 * no headers. Both return a proxy for the single location call, whose result arrives as dataLoc
 * through a Callback.
 */
package myapp.cpartner.zygimantas.beacons.network;

import android.util.Base64;

import com.squareup.okhttp.OkHttpClient;

import myapp.cpartner.zygimantas.beacons.data.dataLoc;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class DataService2 {
    public static RequestsClient createClient() {
        final String username = "USERNAME";              //Username
        final String password = "PASSWORD";              //Password
        final String credentials = username + ":" + password;
        // The header string is computed once per client and captured by the interceptor below, so
        // it stays the same for every request.
        final String basic = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        RestAdapter adapter = new RestAdapter.Builder()
                //Client
                .setClient(new OkClient(new OkHttpClient()))
                //Service Address
                .setEndpoint(System.getProperty("location.url", "http://ip-api.com"))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        request.addHeader("Authorization", basic);
                        request.addHeader("Accept", "application/json");
                    }
                })
                .build();
        return adapter.create(RequestsClient.class);
    }

    public static RequestsClient createClient2() {
        RestAdapter adapter = new RestAdapter.Builder()
                .setClient(new OkClient(new OkHttpClient()))
                .setEndpoint(System.getProperty("location.url", "http://ip-api.com"))
                .build();
        return adapter.create(RequestsClient.class);
    }

    public interface RequestsClient {
        /**
         * Posts one form field named field to /json on the location endpoint, asynchronously.
         */
        @FormUrlEncoded
        @POST("/json")
        void apiLoc(@Field("field") String field,
                      Callback<dataLoc> callback);
    }
}
