package myapp.cpartner.zygimantas.beacons;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import myapp.cpartner.zygimantas.beacons.activity.FirstMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import server.AppServer;

/**
 * Not a test: starts the app as Android would, with Robolectric as the host and the replacement
 * server of stubs/ on this machine. It shows FirstMain, then each activity (and service) that the
 * shown screen starts, printing each screen's class and visible texts, until no new screen comes
 * for 3 s. Run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        AppServer server = new AppServer(0, "stubs/server-data.json");
        server.pointAppHere();
        show(Robolectric.buildActivity(FirstMain.class).setup().get());
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (long quiet = 0; quiet < 3000; quiet += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            Intent service = app.getNextStartedService();
            if (service != null) {
                System.out.println("== service " + service.getComponent().getClassName());
                Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                        .create().startCommand(0, 1);
            }
            Intent next = app.getNextStartedActivity();
            if (next != null) {
                show(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get());
                quiet = 0;
            }
        }
        server.stop();
    }

    private static void show(Activity screen) {
        List<String> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + String.join(" | ", texts));
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
