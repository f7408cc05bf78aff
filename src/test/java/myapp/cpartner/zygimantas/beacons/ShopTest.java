/*
 * Tests the signed-in path against the replacement server, from a saved user through Loading to
 * the shop list and its background service. It covers the rows and their near mark from faked
 * beacons, pull to refresh, a shop's page, and an order awaiting payment. That order pops up,
 * notifies, and is declined or paid through the Braintree drop-in. Each test starts from shopList,
 * moves the looper clock and checks both the screens and the server's recorded state. Beacons in
 * range are given through the beacons system property, which the base class clears between tests.
 */
package myapp.cpartner.zygimantas.beacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Process;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.braintreepayments.api.models.PaymentMethodNonce;
import com.estimote.sdk.Beacon;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import myapp.cpartner.zygimantas.beacons.activity.AboutShop;
import myapp.cpartner.zygimantas.beacons.activity.FirstMain;
import myapp.cpartner.zygimantas.beacons.activity.Loading;
import myapp.cpartner.zygimantas.beacons.fragments.MapList;
import myapp.cpartner.zygimantas.beacons.service.notifications;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

public class ShopTest extends AppTestBase {
    /**
     * The extra under which the drop-in hands back its nonce; acceptAndPay puts a
     * PaymentMethodNonce under it in the result it fakes.
     */
    private static final String NONCE_KEY = "com.braintreepayments.api.dropin.EXTRA_PAYMENT_METHOD_NONCE";

    /** The saved sample user starts the app, Bluetooth on: FirstMain, Loading, TabHost, its service. */
    private TabHost shopList() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        saveSampleUser();
        Robolectric.buildActivity(FirstMain.class).setup();
        opened(Loading.class);
        TabHost tab = opened(TabHost.class);
        // Robolectric does not run services that the app starts, so the test builds the queued
        // service and delivers one start command itself. Without this step no notification or
        // polling would happen.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(notifications.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(notifications.class, service).create().startCommand(0, 1);
        return tab;
    }

    private static View row(Activity tab, int position) {
        ListView list = tab.findViewById(R.id.listView);
        // Rows appear only once the list has loaded and laid out, so this waits for the child;
        // getChildAt counts the rows on screen, which here match positions because the list is at
        // its top.
        idleUntil("row " + position, () -> list.getChildCount() > position);
        return list.getChildAt(position);
    }

    private static boolean near(Activity tab, int position) {
        return shown(row(tab, position).findViewById(R.id.row_near));
    }

    private AppServer.Order unpaidOrder() {
        // The order whose ID acceptAndPay sees saved as ORD_ID "2"; tests change its payment or
        // cost before shopList to change what the app finds.
        return server.state.orders.get(1);
    }

    private List<Notification> notificationsShown() {
        NotificationManager manager = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Gives only the notifications still posted, so a cancelled one drops out, which
        // acceptedOrderIsPaidThroughTheMerchant relies on.
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void shopListShowsTheShopsAndTellsTheServerOnce() {
        // Two rows come from the stub data, and the address cell joins address and city as
        // "address (city)". The saved user's Facebook value showing up on the server user shows
        // that the list told the server who is signed in.
        TabHost tab = shopList();

        View first = row(tab, 0);
        assertEquals("Coffee House", ((TextView) first.findViewById(R.id.row_name)).getText().toString());
        assertEquals("Drottninggatan 12 (Stockholm)", ((TextView) first.findViewById(R.id.row_address)).getText().toString());
        ImageView image = first.findViewById(R.id.row_image);
        // The picture comes asynchronously, and until then the row shows the placeholder, so this
        // waits for a decoded bitmap.
        idleUntil("the shop's image", () -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(2, ((ListView) tab.findViewById(R.id.listView)).getCount());
        assertEquals("fb-anna", server.state.users.get(0).facebook);
        // No beacons property is set in this test, so no MAC matches and the mark stays hidden.
        assertFalse(near(tab, 0));
    }

    @Test
    public void shopWhoseBeaconIsInRangeIsMarkedNear() {
        // This is the first shop's MAC, so only row 0 can match.
        System.setProperty("beacons", "D3:A1:5C:77:10:01");
        TabHost tab = shopList();

        idleUntil("the near mark", () -> near(tab, 0));
        assertFalse(near(tab, 1));
        idleUntil("updateStatus.php", () -> server.state.users.get(0).seen);

        // recreate destroys the activity and builds it again in the same process, as a rotation
        // does. A new listas object shows that ranging started again, and the process must not
        // have been killed along the way.
        tab.recreate();
        List<Beacon> before = MapList.listas;
        idleUntil("ranging after the rotation", () -> MapList.listas != before);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // With Bluetooth off, listas must become empty rather than null, because isEmpty is called
        // on it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        idleUntil("the beacons cleared", () -> MapList.listas.isEmpty());
    }

    @Test
    public void noRowIsMarkedWhenNoBeaconMatches() {
        // A MAC that matches no shop: ranging still reports a beacon, yet neither row may be
        // marked.
        System.setProperty("beacons", "AA:BB:CC:DD:EE:FF");
        TabHost tab = shopList();

        idleUntil("a beacon", () -> MapList.listas != null);
        // One more second of clock gives a late redraw the time to show a wrong mark.
        idleFor(1000);
        assertFalse(near(tab, 0));
        assertFalse(near(tab, 1));
    }

    @Test
    public void pullingTheListReloadsTheShops() throws Exception {
        TabHost tab = shopList();
        // ID 4 is a shop that the list does not yet have, added to the server after the first
        // load.
        AppServer.Shop shop = new AppServer.Shop();
        shop.ID = 4;
        shop.image = "/shop.png";
        shop.name = "Bakery";
        shop.adress = "Storgatan 1";
        shop.city = "Uppsala";
        shop.country = "Sweden";
        server.state.shops.add(shop);

        SwipeRefreshLayout swipe = tab.findViewById(R.id.activity_main_swipe_refresh_layout);
        // SwipeRefreshLayout keeps its listener in the private field mListener; calling onRefresh
        // on it directly runs the handler a pull gesture would, without faking touches.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();

        // Variables.shop is refilled in place, so a name appearing in it shows the reload has
        // finished; the new shop comes third, at row 2.
        idleUntil("the new shop", () -> Variables.shop.contains("Bakery"));
        assertEquals("Bakery", ((TextView) row(tab, 2).findViewById(R.id.row_name)).getText().toString());
    }

    @Test
    public void tappingAShopOpensItsPage() {
        TabHost tab = shopList();
        ListView list = tab.findViewById(R.id.listView);
        // Taps the second row, Book Corner; before the page opens, the list has saved its ID and
        // MAC under selected-ID and selected-mac.
        list.performItemClick(row(tab, 1), 1, 1);

        assertEquals("2", prefs().getString("selected-ID", null));
        assertEquals("D3:A1:5C:77:10:02", prefs().getString("selected-mac", null));
        AboutShop page = opened(AboutShop.class);
        assertEquals("Book Corner", text(page, R.id.shop_name));
        assertEquals("Gothenburg", text(page, R.id.shop_city));
        ImageView image = page.findViewById(R.id.shop_image);
        idleUntil("the shop's image", () -> image.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void orderAwaitingPaymentPopsUpAndCloses() {
        TabHost tab = shopList();

        // The popup shows with no tap once the app finds the unpaid order; its texts are
        // "Products: Notebook, Pen" and "89.50 SEK.".
        idleUntil("the order popup", () -> shown(tab.findViewById(R.id.pop_order)));
        assertEquals("Products: Notebook, Pen", text(tab, R.id.txt_order));
        assertEquals("89.50 SEK.", text(tab, R.id.txt_cost));
        assertTrue(shown(tab.findViewById(R.id.btn_acc)));
        // Closing hides the popup and the accept button at once, and the decline then reaches the
        // server as payment 2.
        click(tab, R.id.btn_close2);
        assertFalse(shown(tab.findViewById(R.id.pop_order)));
        assertFalse(shown(tab.findViewById(R.id.btn_acc)));
        idleUntil("the decline", () -> unpaidOrder().payment == 2);
        // Four more seconds of clock check that the declined order does not pop up again.
        idleFor(4000);
        assertFalse(shown(tab.findViewById(R.id.pop_order)));
    }

    @Test
    public void withoutAnOrderAwaitingPaymentNothingPopsUpOrNotifies() {
        // Marking the order paid before the app starts means the 11 s, which pass the service's 10
        // s poll, must end with no popup, no notification and no notification.php call.
        unpaidOrder().payment = 1;
        TabHost tab = shopList();

        idleFor(11000);
        assertFalse(shown(tab.findViewById(R.id.pop_order)));
        assertTrue(notificationsShown().isEmpty());
        assertEquals(0, server.state.users.get(0).notified);
    }

    /** Accepts the popup's order and answers the drop-in with a nonce, as a paying user would. */
    private static void acceptAndPay(TabHost tab) {
        idleUntil("the order popup", () -> shown(tab.findViewById(R.id.pop_order)));
        // The accept tap shows the toast and saves YES under NO and the order's ID under ORD_ID
        // before it starts the drop-in.
        click(tab, R.id.btn_acc);
        assertEquals("Payment in process", ShadowToast.getTextOfLatestToast());
        assertEquals("YES", prefs().getString("NO", null));
        assertEquals("2", prefs().getString("ORD_ID", null));

        Intent[] dropIn = new Intent[1];
        // Robolectric does not run the drop-in activity, so its answer is faked: receiveResult
        // hands RESULT_OK and a nonce to the tab's onActivityResult for the request that started
        // it.
        idleUntil("the drop-in", () ->
                (dropIn[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals("com.braintreepayments.api.dropin.DropInActivity", dropIn[0].getComponent().getClassName());
        shadowOf(tab).receiveResult(dropIn[0], Activity.RESULT_OK,
                new Intent().putExtra(NONCE_KEY, new PaymentMethodNonce("nonce-1")));
    }

    @Test
    public void acceptedOrderIsPaidThroughTheMerchant() {
        TabHost tab = shopList();
        // The notification is awaited first, so the test can then check that it goes away once the
        // order is paid.
        idleUntil("the notification", () -> !notificationsShown().isEmpty());
        acceptAndPay(tab);

        idleUntil("the payment", () -> "Payment completed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, unpaidOrder().payment);
        // The replacement merchant records a single charge, nonce-1 for the order's 89.50.
        assertEquals("[nonce-1 89.50]", server.state.charges.toString());
        assertTrue(notificationsShown().isEmpty());
    }

    @Test
    public void merchantRefusalSaysPaymentFailure() {
        // A cost of 0.00 makes the replacement merchant refuse, so the order keeps payment 0 and
        // no charge is recorded.
        unpaidOrder().cost = "0.00";
        acceptAndPay(shopList());

        idleUntil("the refusal", () -> "Payment failure".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, unpaidOrder().payment);
        assertTrue(server.state.charges.isEmpty());
    }

    @Test
    public void serviceNotifiesOfAnOrderAwaitingPayment() {
        shopList();

        idleUntil("the notification", () -> !notificationsShown().isEmpty());
        Notification notification = notificationsShown().get(0);
        // Checks the title, the text, the icon and that the content intent targets Loading.
        assertEquals("New order", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A shop sent you an order to pay", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_launcher2, notification.getSmallIcon().getResId());
        assertEquals(Loading.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        idleUntil("notification.php", () -> server.state.users.get(0).notified > 0);
    }

    /**
     * Moves the main looper's clock on by the service's 10 s and waits, the clock standing still,
     * for notification.php and 200 ms more; gives how often it was called.
     */
    private int notifiedInOnePoll() throws InterruptedException {
        // Counts calls from here on, so calls made before this poll are left out.
        int before = server.state.users.get(0).notified;
        // One jump of 10000 ms fires the poll set 10 s ahead; after that, idle() runs only the
        // posts already due and does not move the clock, so no later poll can fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        long end = System.nanoTime() + 20_000_000_000L;
        int stepsSinceCalled = 0;
        // Steps are counted only once the first call has arrived: 40 steps of at least 5 ms each
        // leave at least 200 ms in which a second call would still show.
        while (stepsSinceCalled < 40) {
            assertTrue("timed out waiting for notification.php", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
            stepsSinceCalled += server.state.users.get(0).notified > before ? 1 : 0;
        }
        return server.state.users.get(0).notified - before;
    }

    /**
     * Only a Facebook profile is saved, with no user_email, and the service must still poll. A
     * second start command must not add a second poll loop, so the next 10 s still bring exactly
     * one call.
     */
    @Test
    public void serviceWithOnlyAFacebookProfileNotifiesAndPollsOnceWhenStartedAgain() throws Exception {
        prefs().edit().putString("facebook_email", "anna@example.com").putString("facebook_name", "Anna").commit();
        ServiceController<notifications> service = Robolectric.buildService(notifications.class).create();
        service.startCommand(0, 1);
        assertEquals(1, notifiedInOnePoll());

        service.startCommand(0, 2);
        assertEquals(1, notifiedInOnePoll());
    }
}
