/*
 * Robolectric tests of the account flows against a local backend started before each test by
 * App.start: password login, registration, Facebook login, logout, and a login stored before
 * launch. Each test drives the real screens through Host, with drawer clicks and followed intents.
 * It waits with Host.until for the asynchronous service work instead of sleeping. The label of
 * drawer position 7 shows whether the user is logged in.
 */
package it.rockit.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.facebook.login.LoginManager;
import com.google.firebase.iid.FirebaseInstanceId;

import backend.Backend;
import host.Host;
import it.rockit.android.helper.utility;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 9-13 and 22: login, registration, Facebook login, logout, a stored login, the device token. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Before
    public void setUp() throws Exception {
        // Starts the backend and host before every test; App.backend is read later for recorded
        // requests and registered devices.
        App.start();
    }

    /** The drawer's login row opens Login. */
    private static Login login(MainApp main) throws Exception {
        // Position 7 is a drawer list position, not a showrow row; the activity that the click
        // started is followed and cast to Login.
        Host.drawer(main, 7);
        return (Login) Host.follow(main);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String menuName(MainApp main) {
        return Host.texts(Host.row(main.mNavigationDrawerFragment.list, 7)).get(0);
    }

    @Test
    public void loginWithUserAndPassword() throws Exception {
        MainApp main = App.main();
        // The label "Accedi" means logged out.
        assertEquals("Accedi", menuName(main));
        Login login = login(main);
        type(login, R.id.user, Backend.USER);
        // A wrong password must bring up the error alert; the same Login screen is reused for the
        // second try.
        type(login, R.id.password, "sbagliata");
        login.findViewById(R.id.accedi).performClick();
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Username o password errati", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        type(login, R.id.password, Backend.PASSWORD);
        login.findViewById(R.id.accedi).performClick();
        Host.until(login::isFinishing);
        // Closing alone is not enough: the drawer label changes only after okauth has redrawn the
        // drawer.
        Host.until(() -> main.rockitService.isAuth() && "Mario Rossi".equals(menuName(main)));
        // Position 8 is enabled only when logged in, as the logout test checks from the other
        // side.
        assertTrue(main.mNavigationDrawerFragment.adapter.isEnabled(8));
    }

    @Test
    public void registrationThenLogin() throws Exception {
        Login login = login(App.main());
        type(login, R.id.user, "luigi");
        type(login, R.id.email, "luigi@example.org");
        type(login, R.id.password, "verde");
        login.findViewById(R.id.registrati).performClick();
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Registrazione completata: ora puoi accedere", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // The fields still hold the registered user, so a plain login click signs the new account
        // in.
        login.findViewById(R.id.accedi).performClick();
        Host.until(() -> login.rockitService.isAuth());
        assertEquals("luigi", login.rockitService.get_display_name());
        // The recorded requests must not contain a "pass=" parameter.
        assertFalse(App.backend.requests().toString().contains("pass="));
    }

    @Test
    public void facebookLogin() throws Exception {
        Login login = login(App.main());
        login.findViewById(R.id.facebook).performClick();
        // The Facebook button starts an activity for a result; the test answers that request
        // itself.
        Intent request = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(LoginManager.ACTION_LOGIN, request.getAction());
        Intent granted = new Intent().putExtra("access_token", "fb-token").putExtra("id", "777")
                .putExtra("name", "Anna Verdi").putExtra("email", "anna@example.org");
        // Delivering the result reaches Login.onActivityResult, which hands it to the callback
        // manager.
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, granted);
        Host.until(() -> login.rockitService.isAuth());
        assertEquals("Anna Verdi", login.rockitService.get_display_name());
        assertTrue(login.isFinishing());
    }

    @Test
    public void storedLoginRestoredAtStartAndDeviceRegistered() throws Exception {
        // The login is stored before launch, as it would be after an earlier session.
        String id = App.signIn();
        MainApp main = App.main();
        Host.until(() -> main.rockitService.isAuth() && "Mario Rossi".equals(menuName(main)));
        // Position 11 is enabled with a stored login, and the device token must appear in the
        // backend's device list for that user id.
        assertTrue(main.mNavigationDrawerFragment.adapter.isEnabled(11));
        Host.until(() -> App.backend.devices(id).contains(FirebaseInstanceId.getInstance().getToken()));
    }

    @Test
    public void storedLoginOutlivesAnUnreachableSite() throws Exception {
        App.signIn();
        String site = utility.baseurl_ssl;
        // Binding port 0 picks a free port, and closing the socket right after leaves an address
        // with nothing listening.
        try (ServerSocket closed = new ServerSocket(0)) {
            utility.baseurl_ssl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        try {
            Host.launch(MainApp.class, new Intent(RuntimeEnvironment.getApplication(), MainApp.class));
            // Submitting an empty task and waiting on it holds the test until the service's
            // executor reaches that task.
            service.tpe.submit(() -> { }).get();
        } finally {
            // Restored in finally, so a failure does not leave the unreachable address for later
            // tests.
            utility.baseurl_ssl = site;
        }
        // Failing to reach the site must not drop the stored login.
        assertNotNull(utility.getAuth(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void logoutAfterConfirming() throws Exception {
        String id = App.signIn();
        MainApp main = App.main();
        Host.until(() -> main.rockitService.isAuth() && !App.backend.devices(id).isEmpty());
        // Position 11 asks for confirmation first, with the logout string as its message.
        Host.drawer(main, 11);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.logout), shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.until(() -> "Accedi".equals(menuName(main)));
        assertNull(utility.getAuth(RuntimeEnvironment.getApplication()));
        assertFalse(main.mNavigationDrawerFragment.adapter.isEnabled(8));
        // Logging out must also remove the device from the backend for that user.
        Host.until(() -> App.backend.devices(id).isEmpty());
    }
}
