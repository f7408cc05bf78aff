package myapp.cpartner.zygimantas.beacons;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import myapp.cpartner.zygimantas.beacons.fragments.MapList;

/**
 * The signed-in user's home: it holds the app's one tab, the shop list.
 */
public class TabHost extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_host);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.tab_content, new MapList()).commit();
        }
    }
}
