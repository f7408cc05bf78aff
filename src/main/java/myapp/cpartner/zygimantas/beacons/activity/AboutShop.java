/*
 * Builds the shop page only from the PocketMoney preferences, with no request of its own. The
 * image URL read there goes to Customlistadapter.loadImage, which shows the placeholder and
 * fetches the picture.
 */
package myapp.cpartner.zygimantas.beacons.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import myapp.cpartner.zygimantas.beacons.R;
import myapp.cpartner.zygimantas.beacons.adapters.Customlistadapter;

/**
 * The shop page: it shows the shop that the shop list saved under the selected keys.
 */
public class AboutShop extends Activity {
    public static final String PREFS_NAME = "PocketMoney";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_shop);
        // Keys must match exactly the ones the shop list wrote, spellings included; a key that is
        // missing reads as an empty string.
        SharedPreferences loadDATA = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        ((TextView) findViewById(R.id.shop_name)).setText(loadDATA.getString("selected-item", ""));
        ((TextView) findViewById(R.id.shop_city)).setText(loadDATA.getString("salected-item2", ""));
        Customlistadapter.loadImage((ImageView) findViewById(R.id.shop_image), loadDATA.getString("salected-img", ""));
    }
}
