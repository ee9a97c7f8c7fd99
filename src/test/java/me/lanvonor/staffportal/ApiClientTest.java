/*
 * Exercises ApiClient against a local test portal. It checks that sign-in stores every session
 * field, that login sends nothing without a server setting, that a refused cookie ends the session
 * locally, that a module post is visible in the next read, and that a stopped portal reports the
 * offline message.
 */
package me.lanvonor.staffportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;

/** ApiClient against the stand-in portal: session, server setting, expiry. */
public class ApiClientTest extends PortalTest {
    @Test
    public void signInStoresTheWholeSession() throws Exception {
        // Signs in as a teacher, so the assertions below expect teacher flags and a teacher's
        // permission set.
        signIn("staff", "teacher", "Teacher@2026");
        SessionStore session = api().session();
        assertTrue(session.cookie().startsWith("SSMSESSID="));
        assertFalse(session.token().isEmpty());
        assertTrue(session.usesMobileApi());
        assertTrue(session.enhanced());
        assertTrue(session.isTeacher());
        assertTrue(session.familyAvailable());
        assertTrue(session.hasPermission("marks.view"));
        // The teacher has marks.view but not fees.collect, so hasPermission is checked both ways.
        assertFalse(session.hasPermission("fees.collect"));
        assertEquals("Meera Kaur", session.userName());
        assertEquals("Session 2026-27", new JSONObject(session.bootstrap()).getJSONObject("school")
                .getJSONObject("current_session").getString("name"));
    }

    @Test
    public void noServerSettingSendsNothing() {
        // commit is synchronous, so the setting is already gone when the login below runs.
        app().getSharedPreferences("ssm_environment", Context.MODE_PRIVATE).edit().remove("server_url").commit();
        assertEquals(app().getString(R.string.server_setup_required), LoginTest.loginError("office", "Office@2026"));
    }

    @Test
    public void refusedSessionEndsLocally() {
        signIn("staff", "office", "Office@2026");
        // A cookie the portal will not accept, which should produce a session-expired error and a
        // cleared local session.
        api().session().setCookie("SSMSESSID=stale");
        // A one-element array lets the anonymous callback write its result, because captured
        // locals must be effectively final.
        ApiClient.ApiError[] error = {null};
        api().dashboard(new ApiClient.Callback() {
            @Override public void onSuccess(Object data) { }
            @Override public void onError(ApiClient.ApiError failure) { error[0] = failure; }
        });
        // Callbacks arrive asynchronously, so the test polls until one has fired.
        waitUntil(() -> error[0] != null);
        assertTrue(error[0].sessionExpired);
        assertEquals(app().getString(R.string.session_expired), error[0].message);
        assertFalse(api().session().hasSession());
    }

    @Test
    public void postIsVisibleInTheNextRead() throws Exception {
        signIn("staff", "office", "Office@2026");
        Object[] result = {null};
        ApiClient.Callback keep = new ApiClient.Callback() {
            @Override public void onSuccess(Object data) { result[0] = data; }
            // The error path also fills result, so the wait ends and the assertion below prints
            // the message.
            @Override public void onError(ApiClient.ApiError error) { result[0] = error.message; }
        };
        api().modulePost("office_work", "work_log_create", new JSONObject().put("work_date", "2026-12-01")
                .put("title", "Library shelves labelled").put("work_status", "done"), keep);
        waitUntil(() -> result[0] != null);
        // The message argument shows what came back when the post did not return a JSONObject.
        assertTrue(String.valueOf(result[0]), result[0] instanceof JSONObject);
        // The slot is reset so that the next wait wait is for the read and not for the earlier
        // post.
        result[0] = null;
        api().moduleGet("office_work", "work_logs", null, keep);
        waitUntil(() -> result[0] != null);
        assertTrue(result[0].toString().contains("Library shelves labelled"));
    }

    @Test
    public void unreachableServerReportsOffline() {
        // With the portal stopped, the login must report the offline message rather than a login
        // failure.
        portal.stop();
        assertEquals(app().getString(R.string.offline_message), LoginTest.loginError("office", "Office@2026"));
    }
}
