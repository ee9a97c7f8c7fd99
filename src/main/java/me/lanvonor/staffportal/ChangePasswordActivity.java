/*
 * Lets a signed-in user change their password, and sends anyone without a session straight to the
 * login screen. The three fields are checked on the device first, and only valid input is sent
 * through ApiClient.changePassword. While the request runs, setLoading locks the form. On success
 * the task is cleared and MainActivity opens; an expired session leads back to login, and any
 * other error message appears in errorView.
 */
package me.lanvonor.staffportal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/** Screen for changing the signed-in user's password. */
public class ChangePasswordActivity extends AppCompatActivity {
    private ApiClient api;
    private TextInputLayout currentLayout;
    private TextInputLayout newLayout;
    private TextInputLayout confirmLayout;
    private TextInputEditText currentPassword;
    private TextInputEditText newPassword;
    private TextInputEditText confirmation;
    private TextView errorView;
    private MaterialButton button;
    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = ((SSMApplication) getApplication()).api();
        // Returning here right after openLogin skips setContentView, so no view fields are bound
        // and no listeners exist that could call submit.
        if (!api.session().hasSession()) { openLogin(); return; }
        setContentView(R.layout.activity_change_password);
        currentLayout = findViewById(R.id.current_password_layout);
        newLayout = findViewById(R.id.new_password_layout);
        confirmLayout = findViewById(R.id.confirm_password_layout);
        currentPassword = findViewById(R.id.current_password);
        newPassword = findViewById(R.id.new_password);
        confirmation = findViewById(R.id.confirm_password);
        errorView = findViewById(R.id.change_password_error);
        button = findViewById(R.id.change_password_button);
        progress = findViewById(R.id.change_password_progress);
        button.setOnClickListener(view -> submit());
        // Pressing the keyboard's Done key on the confirmation field submits exactly like the
        // button; returning true consumes that action.
        confirmation.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) { submit(); return true; }
            return false;
        });
    }

    private void submit() {
        String current = text(currentPassword);
        String next = text(newPassword);
        String confirm = text(confirmation);
        // Errors from the previous attempt are cleared first, so only the current input's problems
        // stay visible.
        currentLayout.setError(null);
        newLayout.setError(null);
        confirmLayout.setError(null);
        errorView.setVisibility(android.view.View.GONE);
        // All three checks run before returning, so every bad field shows its error at once rather
        // than one per attempt.
        boolean valid = true;
        if (current.isEmpty()) { currentLayout.setError("Enter your current password"); valid = false; }
        // The minimum length depends on the session: 10 when enhanced() is true, otherwise 8, so a
        // 9-character password passes only in the second case.
        final int minimum = api.session().enhanced() ? 10 : 8;
        if (next.length() < minimum) { newLayout.setError("Use at least " + minimum + " characters"); valid = false; }
        // Two empty fields count as matching here, but the length check above still rejects them.
        if (!next.equals(confirm)) { confirmLayout.setError("The passwords do not match"); valid = false; }
        if (!valid) return;

        setLoading(true);
        api.changePassword(current, next, confirm, new ApiClient.Callback() {
            @Override public void onSuccess(Object result) {
                setLoading(false);
                Intent intent = new Intent(ChangePasswordActivity.this, MainActivity.class);
                // NEW_TASK with CLEAR_TASK empties the back stack, so pressing Back from
                // MainActivity cannot return to this form.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent); finish();
            }
            @Override public void onError(ApiClient.ApiError error) {
                setLoading(false);
                // Both callbacks call setLoading(false) first, so the form is usable again after
                // any outcome except leaving the screen.
                if (error.sessionExpired) openLogin();
                else { errorView.setText(error.message); errorView.setVisibility(android.view.View.VISIBLE); }
            }
        });
    }

    /**
     * Disabling the fields and button together stops a second submit while a request is pending;
     * the label and spinner show that state.
     */
    private void setLoading(boolean loading) {
        currentPassword.setEnabled(!loading);
        newPassword.setEnabled(!loading);
        confirmation.setEnabled(!loading);
        button.setEnabled(!loading);
        button.setText(loading ? "Changing password…" : "Change password");
        progress.setVisibility(loading ? android.view.View.VISIBLE : android.view.View.GONE);
    }
    /**
     * A null Editable is read as an empty string, so isEmpty, length and equals never get null.
     */
    private String text(TextInputEditText input) { return input.getText() == null ? "" : input.getText().toString(); }
    private void openLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent); finish();
    }
}
