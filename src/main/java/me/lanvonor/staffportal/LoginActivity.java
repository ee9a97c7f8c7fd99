/*
 * Shows the sign-in form unless SessionStore already holds a session, in which case it goes
 * straight to MainActivity. submit checks that both fields are filled, reads the account type from
 * the checked radio button's tag and calls ApiClient.login, with setLoading disabling every input
 * while the call is pending. Success opens MainActivity as a fresh task; an error shows the
 * message from ApiError. Toggling demo mode writes the "demo" preference and rebuilds the client
 * through SSMApplication. That is why the api field is read again after each toggle.
 */
package me.lanvonor.staffportal;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/** Sign-in for staff and family accounts, with the switch between Production and Demo data. */
public class LoginActivity extends AppCompatActivity {
    private ApiClient api;
    private RadioGroup accountType;
    private TextInputLayout usernameLayout;
    private TextInputLayout passwordLayout;
    private TextInputEditText usernameInput;
    private TextInputEditText passwordInput;
    private CompoundButton showPassword;
    private CompoundButton demoMode;
    private MaterialButton loginButton;
    private View progress;
    private TextView errorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client comes from the application, so this screen shares its SessionStore with the
        // rest of the app.
        api = ((SSMApplication) getApplication()).api();
        // A stored session goes straight on; MainActivity routes it by account type.
        if (api.session().hasSession()) {
            openMain();
            return;
        }
        setContentView(R.layout.activity_login);
        accountType = findViewById(R.id.login_account_type);
        usernameLayout = findViewById(R.id.username_layout);
        passwordLayout = findViewById(R.id.password_layout);
        usernameInput = findViewById(R.id.username_input);
        passwordInput = findViewById(R.id.password_input);
        showPassword = findViewById(R.id.show_password);
        demoMode = findViewById(R.id.login_demo_mode);
        loginButton = findViewById(R.id.login_button);
        progress = findViewById(R.id.login_progress);
        errorView = findViewById(R.id.login_error);

        showPassword.setOnCheckedChangeListener((button, checked) -> {
            passwordInput.setTransformationMethod(checked
                    ? HideReturnsTransformationMethod.getInstance()
                    : PasswordTransformationMethod.getInstance());
            // Changing the transformation method moves the cursor, so it is put back at the end of
            // the text.
            passwordInput.setSelection(passwordInput.length());
        });
        // The stored flag is applied before the listener is attached, so setting it here does not
        // write the preference or rebuild the client.
        demoMode.setChecked(api.session().isDemo());
        demoMode.setOnCheckedChangeListener((button, checked) -> {
            // apply() updates the in-memory preferences at once, so code that reads them right
            // after sees the new flag.
            getSharedPreferences("ssm_environment", Context.MODE_PRIVATE).edit()
                    .putBoolean("demo", checked).apply();
            ((SSMApplication) getApplication()).rebuildApi();
            // The field is fetched again so that later submits use the client SSMApplication now
            // returns.
            api = ((SSMApplication) getApplication()).api();
            errorView.setVisibility(View.GONE);
        });
        loginButton.setOnClickListener(view -> submit());
        passwordInput.setOnEditorActionListener((view, actionId, event) -> {
            // Only the Done action submits and is consumed; any other action falls through to the
            // default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) { submit(); return true; }
            return false;
        });
        findViewById(R.id.privacy_button).setOnClickListener(view -> {
            try {
                // When no app can open the page, a toast with a contact address is shown instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://school-portal.example/app-privacy.html")));
            } catch (ActivityNotFoundException exception) {
                Toast.makeText(this, "Privacy help: privacy@school-portal.example", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void submit() {
        // The username is trimmed but the password is not, so spaces typed in a password are sent
        // as entered.
        String username = text(usernameInput).trim();
        String password = text(passwordInput);
        // Earlier errors are cleared first, so only the problems with the current input are shown.
        usernameLayout.setError(null);
        passwordLayout.setError(null);
        errorView.setVisibility(View.GONE);
        boolean valid = true;
        if (username.isEmpty()) { usernameLayout.setError("Enter your username"); valid = false; }
        if (password.isEmpty()) { passwordLayout.setError("Enter your password"); valid = false; }
        // Both fields are checked before returning, so both errors can show at once.
        if (!valid) return;

        // With no button checked the id is -1, findViewById returns null, and the type falls back
        // to "staff".
        View checked = accountType.findViewById(accountType.getCheckedRadioButtonId());
        String type = checked == null ? "staff" : String.valueOf(checked.getTag());
        setLoading(true);
        // Both callbacks arrive on the main thread, so they update the views directly.
        api.login(type, username, password, new ApiClient.Callback() {
            @Override public void onSuccess(Object data) {
                setLoading(false);
                openMain();
            }

            @Override public void onError(ApiClient.ApiError error) {
                setLoading(false);
                errorView.setText(error.message);
                errorView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void setLoading(boolean loading) {
        usernameInput.setEnabled(!loading);
        passwordInput.setEnabled(!loading);
        loginButton.setEnabled(!loading);
        demoMode.setEnabled(!loading);
        for (int i = 0; i < accountType.getChildCount(); i++) accountType.getChildAt(i).setEnabled(!loading);
        loginButton.setText(loading ? R.string.signing_in : R.string.sign_in);
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private void openMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK removes this screen and everything below it, so Back from
        // MainActivity does not return to the sign-in form.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private String text(TextInputEditText input) {
        // getText() can return null, which is read as an empty string.
        return input.getText() == null ? "" : input.getText().toString();
    }
}
