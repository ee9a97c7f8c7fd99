/*
 * Drives the sign-in form, dashboard and password screens the way a user would, then checks both
 * what is shown and the session held by the app's ApiClient. With no session, launching
 * MainActivity must lead to LoginActivity. After each action, follow() reaches the next screen, so
 * routing for staff, parent, demo and forced-reset accounts can be asserted. Sign-out and password
 * change are also confirmed against the server itself: a raw HTTP request replays the old
 * credentials, and fresh ApiClient logins try the old and new passwords.
 */
package me.lanvonor.staffportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputLayout;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

/** Sign in as staff, parent or Demo; refusals; sign-out; password change. */
public class LoginTest extends PortalTest {
    private static Activity loginScreen() {
        // Fails right away if the dashboard does not send an unsigned user to the login screen.
        Activity login = follow(launch(MainActivity.class));
        assertTrue(login instanceof LoginActivity);
        return login;
    }

    private static Activity submit(Activity login, String username, String password) {
        ((TextView) login.findViewById(R.id.username_input)).setText(username);
        ((TextView) login.findViewById(R.id.password_input)).setText(password);
        // Both fields are filled before the tap. settle() lets the asynchronous login answer reach
        // the screen before the caller asserts. The same activity is returned so calls can be
        // chained.
        login.findViewById(R.id.login_button).performClick();
        settle();
        return login;
    }

    @Test
    public void staffSignInOpensDashboard() {
        Activity login = submit(loginScreen(), "office", "Office@2026");
        Activity main = follow(login);
        assertTrue(main instanceof MainActivity);
        assertTrue(screen(main).contains("Rohan"));
        // The session line joins role and session label with two spaces around a bullet, while the
        // toolbar subtitle carries only the role.
        assertEquals("Office Staff  •  Session 2026-27", ((TextView) main.findViewById(R.id.session_text)).getText().toString());
        assertEquals("Office Staff", ((MaterialToolbar) main.findViewById(R.id.main_toolbar)).getSubtitle().toString());
    }

    @Test
    public void parentSignInOpensParentScreen() {
        Activity login = loginScreen();
        // Choosing the family tab before submitting makes this a parent sign-in. The dashboard
        // then forwards once more, so follow is applied a second time.
        byText(login.findViewById(android.R.id.content), "Parent / Family").performClick();
        Activity main = follow(submit(login, "parent", "Parent@2026"));
        assertTrue(api().session().isFamily());
        assertTrue(follow(main) instanceof ParentActivity);
    }

    @Test
    public void demoModeUsesItsOwnStoreAndRecords() {
        Activity login = loginScreen();
        ((CompoundButton) login.findViewById(R.id.login_demo_mode)).setChecked(true);
        Activity main = follow(submit(login, "office", "Office@2026"));
        assertTrue(api().session().isDemo());
        assertTrue(((MaterialToolbar) main.findViewById(R.id.main_toolbar)).getSubtitle().toString().startsWith("DEMO · "));
        assertTrue(screen(main).contains("Active Students\n") && byText(main.findViewById(R.id.metrics_grid), "1") != null);
        // A demo sign-in writes its cookie to a separate preferences file and leaves the regular
        // file's cookie empty, so the two sessions stay apart.
        assertFalse(app().getSharedPreferences("ssm_native_session_demo", Context.MODE_PRIVATE).getString("session_cookie", "").isEmpty());
        assertEquals("", app().getSharedPreferences("ssm_native_session", Context.MODE_PRIVATE).getString("session_cookie", ""));
    }

    @Test
    public void refusalsShowOnTheForm() {
        // Empty input is refused on the form itself, with one error per field.
        Activity login = submit(loginScreen(), "", "");
        assertEquals("Enter your username", ((TextInputLayout) login.findViewById(R.id.username_layout)).getError().toString());
        assertEquals("Enter your password", ((TextInputLayout) login.findViewById(R.id.password_layout)).getError().toString());

        submit(login, "office", "wrong-password");
        TextView error = login.findViewById(R.id.login_error);
        // A wrong password shows the server's message in the banner, leaves no session behind and
        // keeps the button usable for another try.
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("The username or password is not correct.", error.getText().toString());
        assertFalse(api().session().hasSession());
        assertTrue(login.findViewById(R.id.login_button).isEnabled());
    }

    @Test
    public void signOutEndsTheServerSession() throws Exception {
        signIn("staff", "office", "Office@2026");
        // Cookie and token are captured now, because sign-out clears them from the session.
        String cookie = api().session().cookie();
        String token = api().session().token();
        Activity main = launch(MainActivity.class);
        ((MaterialToolbar) main.findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(1002, 0);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(follow(main) instanceof LoginActivity);
        assertFalse(api().session().hasSession());
        // Replaying the old cookie and token straight against the bootstrap endpoint must return
        // 401. This proves the server ended the session, not just the app.
        HttpURLConnection old = (HttpURLConnection) new URL(portal.url() + "/admin/mobile/v1/bootstrap.php").openConnection();
        old.setRequestProperty("Cookie", cookie);
        old.setRequestProperty("X-SSM-Mobile-Token", token);
        assertEquals(401, old.getResponseCode());
    }

    @Test
    public void forcedResetChangesThePassword() {
        signIn("staff", "newstaff", "Welcome@2026");
        // This account must change its password first, so the dashboard forwards to the change
        // screen.
        Activity change = follow(launch(MainActivity.class));
        assertTrue(change instanceof ChangePasswordActivity);
        ((TextView) change.findViewById(R.id.current_password)).setText("Welcome@2026");
        ((TextView) change.findViewById(R.id.new_password)).setText("short");
        ((TextView) change.findViewById(R.id.confirm_password)).setText("different");
        // One tap reports both local errors at once: a new password under 8 characters, and a
        // confirmation that does not match.
        change.findViewById(R.id.change_password_button).performClick();
        assertEquals("Use at least 8 characters", ((TextInputLayout) change.findViewById(R.id.new_password_layout)).getError().toString());
        assertEquals("The passwords do not match", ((TextInputLayout) change.findViewById(R.id.confirm_password_layout)).getError().toString());

        ((TextView) change.findViewById(R.id.new_password)).setText("Changed@2026");
        ((TextView) change.findViewById(R.id.confirm_password)).setText("Changed@2026");
        change.findViewById(R.id.change_password_button).performClick();
        settle();
        assertEquals("", ((TextView) change.findViewById(R.id.change_password_error)).getText().toString());
        assertTrue(follow(change) instanceof MainActivity);

        // Clearing the local session lets loginError sign in from scratch with each password.
        api().session().clear();
        assertEquals("The username or password is not correct.", loginError("newstaff", "Welcome@2026"));
        assertNull(loginError("newstaff", "Changed@2026"));
    }

    /** The refusal message of a sign-in through the app's ApiClient, or null when it succeeds. */
    static String loginError(String username, String password) {
        // A one-slot array lets the anonymous callback write its answer. "pending" means no answer
        // yet, so a null (success) also ends the wait.
        String[] result = {"pending"};
        api().login("staff", username, password, new ApiClient.Callback() {
            @Override public void onSuccess(Object data) { result[0] = null; }
            @Override public void onError(ApiClient.ApiError error) { result[0] = error.message; }
        });
        // Polls until either callback has run.
        waitUntil(() -> !"pending".equals(result[0]));
        return result[0];
    }
}
