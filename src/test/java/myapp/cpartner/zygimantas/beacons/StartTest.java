/*
 * Robolectric tests of the start-up path: FirstMain either shows its log-in and sign-up buttons
 * or, with a saved user, finishes and hands over to Loading, which fetches location, shops and
 * orders and then opens TabHost. The network is taken away by clearing the connectivity manager's
 * active network, and single requests are made to fail by pointing the location.url or service.url
 * system property at a local port where nothing listens. Each test builds its own activities and
 * relies on helpers and a server field inherited from AppTestBase.
 */
package myapp.cpartner.zygimantas.beacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;

import myapp.cpartner.zygimantas.beacons.activity.FirstMain;
import myapp.cpartner.zygimantas.beacons.activity.Loading;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestBase {

    private static void noNetwork() {
        // Setting the active network info to null makes the connectivity manager report no
        // connection; each test calls this before building the activity, so the screen sees no
        // network when it starts.
        ConnectivityManager cm = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void withoutSavedUserFirstMainShowsItsButtons() {
        FirstMain screen = Robolectric.buildActivity(FirstMain.class).setup().get();

        assertEquals("Log in", text(screen, R.id.button_login));
        assertEquals("Sign up", text(screen, R.id.button_reg));
        assertTrue(shown(screen.findViewById(R.id.login_button)));
        // The pause gives any delayed start a chance to appear before the check; without a saved
        // user, none may.
        idleFor(500);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void withSavedUserFirstMainGoesOnToLoading() {
        saveSampleUser();
        FirstMain screen = Robolectric.buildActivity(FirstMain.class).setup().get();

        // A saved user makes FirstMain finish at once rather than stay on screen.
        assertTrue(screen.isFinishing());
        opened(Loading.class);
    }

    @Test
    public void withoutNetworkTheButtonsAskForIt() {
        saveSampleUser();
        noNetwork();
        FirstMain screen = Robolectric.buildActivity(FirstMain.class).setup().get();

        // With a saved user but no network, FirstMain stays open, unlike the test above where it
        // finishes.
        assertFalse(screen.isFinishing());
        click(screen, R.id.button_login);
        assertEquals("Turn on your internet", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.button_reg);
        // Two toasts show that the sign-up button warns the same way as log-in, and neither click
        // may start another screen.
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void loadingTakesLocationShopsAndOrdersThenOpensTabHost() {
        saveSampleUser();
        Robolectric.buildActivity(FirstMain.class).setup();
        Loading loading = opened(Loading.class);

        // TabHost opens only after Loading's requests, so the shop names, order IDs and the saved
        // city and email below must already be filled in by then.
        opened(TabHost.class);
        assertTrue(loading.isFinishing());
        assertEquals(Arrays.asList("Coffee House", "Book Corner"), Variables.shop);
        assertEquals(Arrays.asList("1", "2"), Variables.order_ID);
        assertEquals("Sweden", prefs().getString("user_city", null));
        assertEquals("anna@example.com", prefs().getString("user_email", null));
    }

    /** An address on this machine where nothing answers. */
    private static String nothingListening() throws IOException {
        // Port 0 lets the system pick a free port; the socket closes on leaving this block, so
        // that port has no listener and a request to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    @Test
    public void loadingGoesOnToTabHostWhenARequestFails() throws IOException {
        saveSampleUser();
        Robolectric.buildActivity(FirstMain.class).setup();
        // Only the location address is broken here, so reaching TabHost with the shops still
        // loaded shows that a failed location request does not stop Loading.
        System.setProperty("location.url", nothingListening());
        opened(Loading.class);
        opened(TabHost.class);
        assertEquals(Arrays.asList("Coffee House", "Book Corner"), Variables.shop);

        // The app is pointed back at the working server before only the service address is broken,
        // so this second pass fails a different request.
        server.pointAppHere();
        System.setProperty("service.url", nothingListening());
        Robolectric.buildActivity(Loading.class).setup();
        opened(TabHost.class);
    }

    @Test
    public void loadingWithoutNetworkGoesBackToFirstMain() {
        noNetwork();
        Robolectric.buildActivity(Loading.class).setup();

        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        opened(FirstMain.class);
    }
}
