/*
 * Persists the login session for one environment in Android SharedPreferences: the cookie, request
 * token, identity, account type, feature flags and a raw bootstrap JSON string. Answers about
 * family status, teacher role, permissions and forced password reset are derived on each call by
 * re-parsing that stored bootstrap string. A bootstrap that is empty or not valid JSON makes all
 * of them answer false. Setters use apply(), so later getters on the same preferences see the new
 * value at once while the disk write finishes in the background.
 */
package me.lanvonor.staffportal;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SessionStore {
    private static final String PREFS = "ssm_native_session";
    private static final String COOKIE = "session_cookie";
    private static final String TOKEN = "request_token";
    private static final String USER_NAME = "user_name";
    private static final String ROLE_NAME = "role_name";
    private static final String BOOTSTRAP = "bootstrap";

    private static final String MOBILE_API = "mobile_api";

    private final SharedPreferences preferences;

    private final boolean demo;

    SessionStore(Context context) {
        // The environment flag is read once, at construction, and picks the preferences file; a
        // store built before the flag changes keeps reading the old environment's file.
        demo = context.getSharedPreferences("ssm_environment", Context.MODE_PRIVATE).getBoolean("demo", false);
        preferences = context.getSharedPreferences(PREFS + (demo ? "_demo" : ""), Context.MODE_PRIVATE);
    }

    /** Production and Demo keep separate session preferences; neither can reuse the other's session. */
    boolean isDemo() {
        return demo;
    }


    /**
     * A session exists exactly when a non-empty cookie is stored, so setCookie(null) or
     * setCookie("") ends it.
     */
    boolean hasSession() {
        return !cookie().isEmpty();
    }

    String cookie() {
        return preferences.getString(COOKIE, "");
    }

    void setCookie(String value) {
        preferences.edit().putString(COOKIE, value == null ? "" : value).apply();
    }

    String token() {
        return preferences.getString(TOKEN, "");
    }

    void setToken(String value) {
        preferences.edit().putString(TOKEN, value == null ? "" : value).apply();
    }

    boolean usesMobileApi() {
        return preferences.getBoolean(MOBILE_API, false);
    }

    void setUsesMobileApi(boolean value) {
        preferences.edit().putBoolean(MOBILE_API, value).apply();
    }

    boolean enhanced() {
        return preferences.getBoolean("enhanced", false);
    }

    void setEnhanced(boolean value) {
        preferences.edit().putBoolean("enhanced", value).apply();
    }

    /** Login role: staff or a family member. */
    String accountType() {
        return preferences.getString("account_type", "staff");
    }

    void setAccountType(String value) {
        preferences.edit().putString("account_type", value).apply();
    }

    /**
     * Any stored value other than the exact, case-sensitive "staff" counts as family, so "Staff"
     * would be treated as a family account.
     */
    boolean isFamily() {
        return !"staff".equals(accountType());
    }

    String parentToken() {
        return preferences.getString("parent_token", "");
    }

    void setParentToken(String value) {
        preferences.edit().putString("parent_token", value).apply();
    }

    /** Read from the family_available flag in the bootstrap data. */
    boolean familyAvailable() {
        try {
            // An empty bootstrap makes the JSONObject constructor throw, and that lands in the
            // false branch.
            return new JSONObject(bootstrap()).optBoolean("family_available");
        } catch (JSONException exception) {
            return false;
        }
    }

    String userName() {
        return preferences.getString(USER_NAME, "Staff");
    }

    String roleName() {
        return preferences.getString(ROLE_NAME, "");
    }

    /**
     * Only the role_code inside the bootstrap "user" object is checked here, not the stored role
     * name.
     */
    boolean isTeacher() {
        try {
            JSONObject user = new JSONObject(bootstrap()).optJSONObject("user");
            return user != null && "teacher".equals(user.optString("role_code"));
        } catch (JSONException exception) {
            return false;
        }
    }

    /**
     * A null or empty user name falls back to the same "Staff" default that userName() returns
     * when nothing is stored.
     */
    void setIdentity(String userName, String roleName) {
        preferences.edit()
                .putString(USER_NAME, userName == null || userName.isEmpty() ? "Staff" : userName)
                .putString(ROLE_NAME, roleName == null ? "" : roleName)
                .apply();
    }

    String bootstrap() {
        return preferences.getString(BOOTSTRAP, "");
    }

    void setBootstrap(String json) {
        preferences.edit().putString(BOOTSTRAP, json == null ? "" : json).apply();
    }

    /** Family accounts never receive module permissions, regardless of server data. */
    boolean hasPermission(String permission) {
        // The checks run in order: family accounts, then an empty permission name, then
        // super_admin, then the permissions array. For example, with permissions
        // ["attendance.view"], asking for "attendance.mark" returns false.
        if (isFamily()) {
            return false;
        }
        if (permission == null || permission.isEmpty()) {
            return false;
        }
        try {
            JSONObject data = new JSONObject(bootstrap());
            JSONObject user = data.optJSONObject("user");
            // A super_admin role grants every non-empty permission, even when the permissions
            // array is missing.
            if (user != null && "super_admin".equals(user.optString("role_code"))) {
                return true;
            }
            JSONArray permissions = data.optJSONArray("permissions");
            if (permissions == null) {
                return false;
            }
            for (int index = 0; index < permissions.length(); index++) {
                if (permission.equals(permissions.optString(index))) {
                    return true;
                }
            }
        } catch (JSONException ignored) {}
        return false;
    }

    boolean requiresPasswordReset() {
        try {
            JSONObject user = new JSONObject(bootstrap()).optJSONObject("user");
            // optInt also turns the string "1" into 1, so both a number and a numeric string
            // trigger the reset.
            return user != null && user.optInt("force_password_reset", 0) == 1;
        } catch (JSONException exception) {
            return false;
        }
    }

    /**
     * Wipes only this environment's session file; the demo flag lives in a separate file and is
     * kept.
     */
    void clear() {
        preferences.edit().clear().apply();
    }
}
