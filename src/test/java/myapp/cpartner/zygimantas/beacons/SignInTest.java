/*
 * Tests the signed-out screens against the replacement server. It covers log-in and registration
 * with their checks and server errors, the dialog after either that offers to link Facebook, the
 * Facebook button, and a location answer that comes late. A Facebook profile is faked through the
 * facebook.id, facebook.name and facebook.email properties, which the base class clears between
 * tests. Each test checks what the app saved in PocketMoney, in Data and in Variables, and what
 * the server stored.
 */
package myapp.cpartner.zygimantas.beacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import myapp.cpartner.zygimantas.beacons.activity.FirstMain;
import myapp.cpartner.zygimantas.beacons.activity.FirstMainLogin;
import myapp.cpartner.zygimantas.beacons.activity.FirstMainReg;
import myapp.cpartner.zygimantas.beacons.activity.Loading;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

public class SignInTest extends AppTestBase {

    private static void signInWithFacebook() {
        // Sets all three parts of the fake profile; a test may clear one afterwards so that the
        // sign-in is refused.
        System.setProperty("facebook.id", "fb-42");
        System.setProperty("facebook.name", "Carl");
        System.setProperty("facebook.email", "carl@example.com");
    }

    /**
     * Finds a user by e-mail; null means the server holds no such user, which shows that nothing
     * was registered.
     */
    private AppServer.User serverUser(String email) {
        for (AppServer.User user : server.state.users) {
            if (user.user_email.equals(email)) {
                return user;
            }
        }
        return null;
    }

    private static void logIn(FirstMainLogin login, String pass) {
        type(login, R.id.sign_email, "anna@example.com");
        type(login, R.id.sign_pass, pass);
        // The log-in screen's submit button has the same id, button_reg, as the registration
        // screen's.
        click(login, R.id.button_reg);
    }

    private static void register(FirstMainReg reg, String nick, String email, String pass) {
        type(reg, R.id.sign_nick, nick);
        type(reg, R.id.sign_email, email);
        type(reg, R.id.sign_pass, pass);
        click(reg, R.id.button_reg);
    }

    /**
     * The dialog comes only after the log-in answer. By then the user is saved and the shops and
     * orders are loaded, so everything is checked once it shows. Not now is the negative button,
     * and it leads to TabHost.
     */
    @Test
    public void logInSavesUserLoadsShopsAndOrdersThenNotNowOpensTabHost() {
        FirstMain first = Robolectric.buildActivity(FirstMain.class).setup().get();
        click(first, R.id.button_login);
        FirstMainLogin login = opened(FirstMainLogin.class);
        logIn(login, "anna1234");

        AlertDialog dialog = dialog();
        assertEquals("anna@example.com", prefs().getString("user_email", null));
        assertEquals("Anna", prefs().getString("user_name", null));
        assertEquals("Sweden", prefs().getString("user_city", null));
        // Each address entry joins the address and the city as "address (city)".
        assertEquals(Arrays.asList("Coffee House", "Book Corner"), Variables.shop);
        assertEquals(Arrays.asList("Drottninggatan 12 (Stockholm)", "Kungsgatan 4 (Gothenburg)"), Variables.shop_address);
        assertEquals(Arrays.asList("1", "2"), Variables.order_ID);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        opened(TabHost.class);
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndLetsTheUserTryAgain() {
        FirstMainLogin login = Robolectric.buildActivity(FirstMainLogin.class).setup().get();
        // A wrong password leaves allow true, so the button works again, and saves no user; a
        // second try with the right password then reaches the dialog.
        logIn(login, "guess");

        idleUntil("the server's message", () -> "Wrong email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Variables.allow);
        assertNull(prefs().getString("user_email", null));
        logIn(login, "anna1234");
        dialog();
    }

    @Test
    public void aLateLocationAnswerKeepsTheCityTheLoginGave() throws Exception {
        // A second replacement server stands in for the location look-up and answers Lithuania;
        // location.url points the app at it.
        AppServer location = new AppServer(0, "stubs/server-data.json");
        location.state.location.country = "Lithuania";
        System.setProperty("location.url", location.url());
        FirstMainLogin login = Robolectric.buildActivity(FirstMainLogin.class).setup().get();
        // Holding the location server's state lock until the login has set Data.user_email makes
        // the location answer arrive after the login.
        synchronized (location.state) {
            logIn(login, "anna1234");
            idleUntil("the login", () -> Data.user_email != null);
        }

        dialog();
        // The late answer changes only city_data: user_city keeps Sweden from the login, and the
        // loaded shops stay as they were.
        idleUntil("the location", () -> "Lithuania".equals(Data.city_data));
        assertEquals("Sweden", Data.user_city);
        assertEquals(Arrays.asList("Coffee House", "Book Corner"), Variables.shop);
        location.stop();
    }

    @Test
    public void passwordCanBeShownAndTheScreensLinkEachOther() {
        FirstMainLogin login = Robolectric.buildActivity(FirstMainLogin.class).setup().get();
        // show_pass toggles: the first tap removes the transformation so the password shows and
        // relabels the button, and the second tap puts the label back.
        click(login, R.id.show_pass);
        assertEquals("Hide password", text(login, R.id.show_pass));
        assertNull(((EditText) login.findViewById(R.id.sign_pass)).getTransformationMethod());
        click(login, R.id.show_pass);
        assertEquals("Show password", text(login, R.id.show_pass));

        click(login, R.id.button_alog);
        FirstMainReg reg = opened(FirstMainReg.class);
        click(reg, R.id.show_pass);
        assertEquals("Hide password", text(reg, R.id.show_pass));
        // button_areg finishes the registration screen and opens log-in, so the screens don't
        // stack up.
        click(reg, R.id.button_areg);
        assertTrue(reg.isFinishing());
        opened(FirstMainLogin.class);
    }

    @Test
    public void registerStoresTheUserThenYesLinksFacebook() {
        FirstMain first = Robolectric.buildActivity(FirstMain.class).setup().get();
        // The server stores the password and the city Sweden for the new user. The new user has no
        // orders, so order_ID stays empty while both shops load.
        click(first, R.id.button_reg);
        FirstMainReg reg = opened(FirstMainReg.class);
        register(reg, "Bertil", "bertil@example.com", "bert1234");

        AlertDialog dialog = dialog();
        assertEquals("bert1234", serverUser("bertil@example.com").pass);
        assertEquals("Sweden", serverUser("bertil@example.com").city);
        assertEquals("bertil@example.com", prefs().getString("user_email", null));
        assertEquals("Bertil", prefs().getString("user_name", null));
        assertEquals(2, Variables.shop.size());
        assertTrue(Variables.order_ID.isEmpty());
        // The profile is faked only now, just before Yes, which links it and opens TabHost.
        signInWithFacebook();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        opened(TabHost.class);
        assertEquals("fb-42", prefs().getString("facebook_id", null));
        assertEquals("carl@example.com", prefs().getString("facebook_email", null));
    }

    @Test
    public void registrationChecksItsFieldsBeforeAsking() {
        FirstMainReg reg = Robolectric.buildActivity(FirstMainReg.class).setup().get();
        // "abc" has three characters and is refused, so a nick needs more than three. The empty
        // e-mail then fails its own check and gets the hint. These checks run before any request:
        // after half a second allow is still true and the server has no such user.
        register(reg, "abc", "bertil@example.com", "bert1234");
        assertEquals("Nick length must be more then 3 letters or numbers", text(reg, R.id.text_error));

        register(reg, "Bertil", "", "bert1234");
        assertEquals("Email length must be more then 5 letters or numbers", text(reg, R.id.text_error));
        assertEquals("This field is required", ((EditText) reg.findViewById(R.id.sign_email)).getHint().toString());

        idleFor(500);
        assertTrue(Variables.allow);
        assertNull(serverUser("bertil@example.com"));
    }

    @Test
    public void takenEmailShowsTheServersMessage() {
        FirstMainReg reg = Robolectric.buildActivity(FirstMainReg.class).setup().get();
        // The server refuses the taken e-mail and its message shows in text_error, while the
        // stored user keeps its password.
        register(reg, "Annie", "anna@example.com", "other123");

        idleUntil("the server's message", () -> text(reg, R.id.text_error).equals("This email is already registered"));
        assertTrue(Variables.allow);
        assertEquals("anna1234", serverUser("anna@example.com").pass);
    }

    @Test
    public void facebookButtonSignsInAndOpensTabHost() {
        // With the full profile set before the tap, the button registers the Facebook user on the
        // server with nick Carl and city Sweden and opens TabHost, with no dialog.
        signInWithFacebook();
        FirstMain first = Robolectric.buildActivity(FirstMain.class).setup().get();
        click(first, R.id.login_button);

        opened(TabHost.class);
        assertEquals("Carl", serverUser("carl@example.com").user_nick);
        assertEquals("Sweden", serverUser("carl@example.com").city);
        assertEquals("carl@example.com", prefs().getString("user_email", null));
        assertEquals("fb-42", prefs().getString("facebook_id", null));
        assertEquals(2, Variables.shop.size());
    }

    @Test
    public void refusedFacebookSignInKeepsTheButtonsAndATapWithTheProfileOnlyGoesToLoading() {
        signInWithFacebook();
        // With no e-mail the sign-in is refused. The refusal is awaited as Data.facebook_email
        // being set and allow true again, the server has no new user, and the log-in button still
        // works.
        System.clearProperty("facebook.email");
        FirstMain first = Robolectric.buildActivity(FirstMain.class).setup().get();
        click(first, R.id.login_button);

        idleUntil("the refusal", () -> Data.facebook_email != null && Variables.allow);
        assertNull(serverUser(""));
        click(first, R.id.button_login);
        opened(FirstMainLogin.class);

        // Puts the e-mail back for a second tap. The loop empties the queue, so every activity
        // started within the 5 s is counted, not just the first.
        System.setProperty("facebook.email", "carl@example.com");
        click(first, R.id.login_button);
        idleFor(5000);
        List<String> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started.add(next.getComponent().getClassName());
        }
        assertEquals(Arrays.asList(Loading.class.getName(), Loading.class.getName()), started);
    }

    @Test
    public void facebookButtonWithASavedProfileGoesToLoading() {
        // A saved Facebook profile but no user_email: the tap fills Data.user_email from the saved
        // facebook_email and opens Loading.
        prefs().edit().putString("facebook_email", "carl@example.com").putString("facebook_name", "Carl")
                .putString("user_city", "Sweden").commit();
        FirstMain first = Robolectric.buildActivity(FirstMain.class).setup().get();
        click(first, R.id.login_button);

        opened(Loading.class);
        assertEquals("carl@example.com", Data.user_email);
    }

    @Test
    public void yesInTheLoginDialogLinksFacebook() {
        FirstMainLogin login = Robolectric.buildActivity(FirstMainLogin.class).setup().get();
        logIn(login, "anna1234");
        // The profile is set after the log-in but before Yes; linking saves the name in the
        // preferences and puts the id in Data.user_facebook.
        signInWithFacebook();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        opened(TabHost.class);
        assertEquals("Carl", prefs().getString("facebook_name", null));
        assertEquals("fb-42", Data.user_facebook);
    }
}
