/*
 * Fills one shop_row per shop from parallel lists. The names are the adapter's own items, and the
 * image, address and MAC are read at the same position. The near mark is worked out again on each
 * getView by scanning MapList.listas as it stands, so it changes only when the list redraws.
 * loadImage, which the shop page uses too, keys each ImageView by its tag, so an answer for a url
 * the view no longer holds is dropped.
 */
package myapp.cpartner.zygimantas.beacons.adapters;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.estimote.sdk.Beacon;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.List;

import myapp.cpartner.zygimantas.beacons.R;
import myapp.cpartner.zygimantas.beacons.fragments.MapList;

import org.apache.http.Header;

/**
 * A row per shop: its image, name and "address (city)", marked as near while a beacon with the
 * shop's MAC address is in range (MapList.listas).
 */
public class Customlistadapter extends ArrayAdapter<String> {

    /**
     * The list references are kept, not copied, so later changes to the caller's lists show on the
     * next redraw; each list must be at least as long as names, or get(position) throws.
     */
    private final Activity context;
    private final List<String> images;
    private final List<String> addresses;
    private final List<String> macs;

    public Customlistadapter(Activity context, List<String> images, List<String> names, List<String> addresses, List<String> macs) {
        super(context, R.layout.shop_row, names);
        this.context = context;
        this.images = images;
        this.addresses = addresses;
        this.macs = macs;
    }

    /**
     * Inflates shop_row only when no view is handed in for reuse. Every field is set on every
     * call, because a reused row still shows its previous shop.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = context.getLayoutInflater().inflate(R.layout.shop_row, parent, false);
        }
        ((TextView) view.findViewById(R.id.row_name)).setText(getItem(position));
        ((TextView) view.findViewById(R.id.row_address)).setText(addresses.get(position));
        loadImage((ImageView) view.findViewById(R.id.row_image), images.get(position));
        view.findViewById(R.id.row_near).setVisibility(isNear(macs.get(position)) ? View.VISIBLE : View.GONE);
        return view;
    }

    /**
     * Compares MACs without regard to case, so D3:A1:5C:77:10:01 matches d3:a1:5c:77:10:01; a null
     * listas, before any ranging result, counts as no beacon in range.
     */
    private static boolean isNear(String mac) {
        List<Beacon> beacons = MapList.listas;
        if (beacons != null) {
            for (Beacon beacon : beacons) {
                if (String.valueOf(beacon.getMacAddress()).equalsIgnoreCase(mac)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Shows the image at url in view; a view that shows or loads that url already is left. */
    public static void loadImage(final ImageView view, final String url) {
        // url must not be null. A tag equal to url means the view already shows or is fetching it,
        // so no second request is made.
        if (url.equals(view.getTag())) {
            return;
        }
        // The tag is set before the request, so a later call for another url overwrites it and
        // this answer is then turned away.
        view.setTag(url);
        // The shop drawable shows until the bytes arrive, or stays if the fetch fails.
        view.setImageResource(R.drawable.shop);
        new AsyncHttpClient().get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                // The view may since have been given another url, for example a reused row; only
                // the url it still holds is shown.
                if (url.equals(view.getTag())) {
                    view.setImageBitmap(BitmapFactory.decodeByteArray(body, 0, body.length));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                // Clearing the tag makes the next call for this url fetch again instead of being
                // skipped by the first check.
                view.setTag(null);
            }
        });
    }
}
