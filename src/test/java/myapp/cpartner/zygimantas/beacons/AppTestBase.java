/*
 * Gives each screen test a new replacement server and resets every piece of static state the app
 * keeps: Variables, Data, MapList's beacons and flag, and the notification service's manager. This
 * stops one test's leftovers from steering the next. The helpers drive the main looper in 100 ms
 * steps of its clock, with a short real sleep after each step so answers coming from other threads
 * can post back. They also wrap the usual checks for started activities, dialogs, texts and
 * clicks.
 */
package myapp.cpartner.zygimantas.beacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import myapp.cpartner.zygimantas.beacons.fragments.MapList;
import myapp.cpartner.zygimantas.beacons.service.notifications;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.AppServer;

/**
 * Runs the app's screens against a fresh replacement server (stubs/) on this machine, with the
 * app's shared state as a newly started process has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * A new instance before each test, so edits one test makes to server.state are gone in the
     * next.
     */
    protected AppServer server;

    @Before
    public void startServer() throws Exception {
        server = new AppServer(0, "stubs/server-data.json");
        server.pointAppHere();
        // Clears the system properties that tests set to fake beacons and a Facebook profile, so a
        // value set by an earlier test can't reach this one.
        for (String key : new String[] {"beacons", "facebook.id", "facebook.name", "facebook.email"}) {
            System.clearProperty(key);
        }
        Variables.allow = true;
        Variables.logout = false;
        Variables.notification_on = false;
        Variables.ranging = false;
        Variables.clear();
        Variables.clear_orders();
        // Sets each public static field of Data by reflection, doubles to 0.0 and everything else
        // to null; only double and reference fields are handled, so Data must keep to those types.
        for (Field field : Data.class.getFields()) {
            field.set(null, field.getType() == double.class ? (Object) 0.0 : null);
        }
        MapList.listas = null;
        notifications.notificationManager = null;
        // updated_user is private, so it is reached by reflection and set back to false; renaming
        // it in MapList makes every test fail here.
        Field updated = MapList.class.getDeclaredField("updated_user");
        updated.setAccessible(true);
        updated.set(null, false);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The same file the app uses; mode 0 is MODE_PRIVATE.
     */
    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("PocketMoney", 0);
    }

    /** Saves the sample user as a earlier sign-in left it. */
    protected static void saveSampleUser() {
        // Uses commit, which writes at once, so the values are stored before the app's first
        // screen reads them.
        prefs().edit().putString("user_email", "anna@example.com").putString("user_name", "Anna")
                .putString("user_city", "Sweden").putString("user_facebook", "fb-anna").commit();
    }

    /** Runs the main looper, its clock going on 100 ms a step, until done, within 20 s. */
    protected static void idleUntil(String what, BooleanSupplier done) {
        // Bounded by 20 s of real time, not looper time, so a condition that never comes fails
        // with its name instead of hanging.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
            step();
        }
    }

    /** Runs the main looper for the given time of its clock. */
    protected static void idleFor(long millis) {
        // Rounds up to whole steps: 250 ms runs three steps, which is 300 ms of clock.
        for (long passed = 0; passed < millis; passed += 100) {
            step();
        }
    }

    private static void step() {
        // Runs every post that falls due in the next 100 ms of clock, then sleeps 5 ms so threads
        // such as HTTP answers can post their results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the app to start its next activity, checks that it is screen, and shows it. */
    protected static <T extends Activity> T opened(Class<T> screen) {
        // A one-element array lets the lambda hand out the intent it pulled;
        // getNextStartedActivity removes each intent from the queue, so each is seen only once.
        Intent[] started = new Intent[1];
        idleUntil(screen.getSimpleName(), () ->
                (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // Fails if the app started a different activity first.
        assertEquals(screen.getName(), started[0].getComponent().getClassName());
        // setup takes the activity through create, start and resume, with the intent the app
        // started it with.
        return Robolectric.buildActivity(screen, started[0]).setup().get();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static void type(Activity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    /** Waits for the app's latest dialog to show. */
    protected static AlertDialog dialog() {
        // Waits until the latest dialog is showing, not just until one has been created.
        idleUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void click(Activity screen, int id) {
        // performClick gives false when the view has no click listener, so a button left unwired
        // fails here.
        assertTrue(screen.findViewById(id).performClick());
    }

    protected static boolean shown(View view) {
        // Checks only the view's own visibility, not its parents'.
        return view.getVisibility() == View.VISIBLE;
    }
}
