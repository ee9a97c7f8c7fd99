/*
 * Builds an input screen for a FormCatalog form named by an intent extra, then validates the
 * entries and sends them through ApiClient. onCreate checks for a session and resolves the form;
 * buildFields then creates one widget per field and records it in bindings, keyed by field key in
 * form order. validateAndSubmit reads every binding back as a string, marks empty required fields,
 * adds an optional fixed key and value from the intent and, after an optional confirmation dialog,
 * calls submit. submit posts the map either form-encoded or as JSON; success returns RESULT_OK and
 * closes, and an expired session leads to the login screen.
 */
package me.lanvonor.staffportal;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Renders one FormCatalog form and submits it through ApiClient. */
public class FormActivity extends AppCompatActivity {
    /**
     * Intent extra names: callers pass the form key and may pass one fixed key and value pair that
     * is sent without being shown.
     */
    static final String EXTRA_FORM_KEY = "form_key";
    static final String EXTRA_FIXED_KEY = "fixed_key";
    static final String EXTRA_FIXED_VALUE = "fixed_value";

    /**
     * Insertion order keeps validation and the submitted values in form field order; a repeated
     * field key replaces the earlier binding, leaving that widget on screen but unread.
     */
    private final Map<String, Binding> bindings = new LinkedHashMap<>();
    private ApiClient api;
    private FormCatalog.Form form;
    private LinearLayout fieldsContainer;
    private MaterialButton submitButton;
    private View progress;
    private TextView errorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = ((SSMApplication) getApplication()).api();
        // Without a session, the login screen opens before any layout is inflated.
        if (!api.session().hasSession()) {
            openLogin();
            return;
        }

        form = FormCatalog.find(getIntent().getStringExtra(EXTRA_FORM_KEY));
        // An unknown or missing form key closes the screen.
        if (form == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_form);
        MaterialToolbar toolbar = findViewById(R.id.form_toolbar);
        fieldsContainer = findViewById(R.id.form_fields);
        submitButton = findViewById(R.id.form_submit);
        progress = findViewById(R.id.form_progress);
        errorView = findViewById(R.id.form_error);

        toolbar.setTitle(form.title);
        toolbar.setNavigationOnClickListener(v -> finish());
        submitButton.setText(form.submitLabel);
        submitButton.setOnClickListener(v -> validateAndSubmit());
        buildFields();
    }

    private void buildFields() {
        for (FormCatalog.Field field : form.fields) {
            if (field.kind == FormCatalog.Kind.BOOLEAN) {
                SwitchMaterial toggle = new SwitchMaterial(this);
                toggle.setText(field.label);
                // Only a default of "1" starts the switch on.
                toggle.setChecked("1".equals(field.defaultValue));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                lp.setMargins(0, dp(6), 0, dp(6));
                toggle.setLayoutParams(lp);
                fieldsContainer.addView(toggle);
                // Switches have no TextInputLayout, so no error can be shown on them; their value
                // is always "1" or "0", so a required check never fails for them.
                bindings.put(field.key, new Binding(field, null, toggle));
                continue;
            }

            TextInputLayout layout = new TextInputLayout(
                    this,
                    null,
                    com.google.android.material.R.attr.textInputStyle
            );
            layout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
            layout.setHint(field.label + (field.required ? " *" : ""));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            layoutParams.setMargins(0, 0, 0, dp(12));
            layout.setLayoutParams(layoutParams);

            View input;
            if (field.kind == FormCatalog.Kind.CHOICE) {
                AutoCompleteTextView spinner = new AutoCompleteTextView(this);
                input = spinner;
                // TYPE_NULL blocks typing, so the text normally comes from the dropdown.
                spinner.setInputType(InputType.TYPE_NULL);
                spinner.setSingleLine(true);
                spinner.setAdapter(new ArrayAdapter<>(
                        this,
                        android.R.layout.simple_dropdown_item_1line,
                        field.choiceLabels
                ));
                // choiceIndex falls back to 0 for an unmatched default; the bound check guards
                // against choices being longer than choiceLabels.
                int defaultIndex = choiceIndex(field, field.defaultValue);
                if (defaultIndex >= 0 && defaultIndex < field.choiceLabels.length) {
                    spinner.setText(field.choiceLabels[defaultIndex], false);
                }
                layout.setEndIconMode(TextInputLayout.END_ICON_DROPDOWN_MENU);
                layout.addView(spinner);
            } else {
                TextInputEditText edit = new TextInputEditText(this);
                input = edit;
                edit.setText(field.defaultValue);
                configureInput(edit, field);
                layout.addView(edit);
                if (field.kind == FormCatalog.Kind.DATE) {
                    // Not focusable, so the date is set only through the picker, reached from the
                    // field or its end icon.
                    edit.setFocusable(false);
                    edit.setOnClickListener(v -> chooseDate(edit));
                    layout.setEndIconDrawable(android.R.drawable.ic_menu_my_calendar);
                    layout.setEndIconOnClickListener(v -> chooseDate(edit));
                }
            }

            fieldsContainer.addView(layout);
            bindings.put(field.key, new Binding(field, layout, input));
        }
    }

    /**
     * Picks the keyboard and line settings from the field kind; any kind not listed, DATE
     * included, gets single-line text with sentence capitals.
     */
    private void configureInput(TextInputEditText edit, FormCatalog.Field field) {
        switch (field.kind) {
            case NUMBER:
                edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        | InputType.TYPE_NUMBER_FLAG_SIGNED);
                break;
            case LONG_TEXT:
                edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                edit.setMinLines(3);
                edit.setMaxLines(7);
                edit.setGravity(Gravity.TOP);
                break;
            case EMAIL:
                edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case PHONE:
                edit.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case PASSWORD:
                edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            default:
                edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                edit.setSingleLine(true);
                break;
        }
    }

    /**
     * Opens the picker at the field's current yyyy-MM-dd date, or today when the text is empty or
     * does not parse.
     */
    private void chooseDate(TextInputEditText field) {
        Calendar calendar = Calendar.getInstance();
        String current = field.getText() == null ? "" : field.getText().toString();
        try {
            Date parsed = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(current);
            if (parsed != null) {
                calendar.setTime(parsed);
            }
        } catch (Exception ignored) {
        }
        // DatePickerDialog months are zero-based, so month index 2 is written as 03.
        new DatePickerDialog(
                this,
                (view, year, month, day) -> field.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day)),
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        ).show();
    }

    private void validateAndSubmit() {
        // Hides any error left from a previous submit attempt.
        errorView.setVisibility(View.GONE);
        boolean valid = true;
        Map<String, String> values = new LinkedHashMap<>();
        for (Binding binding : bindings.values()) {
            String value = value(binding);
            if (binding.layout != null) {
                binding.layout.setError(null);
            }
            // Whitespace-only input counts as empty for a required field.
            if (binding.field.required && value.trim().isEmpty()) {
                if (binding.layout != null) {
                    binding.layout.setError(binding.field.label + " is required");
                }
                valid = false;
            }
            values.put(binding.field.key, value);
        }
        // A fixed value comes from the launching intent, not from an editable field.
        String fixedKey = getIntent().getStringExtra(EXTRA_FIXED_KEY);
        String fixedValue = getIntent().getStringExtra(EXTRA_FIXED_VALUE);
        // A fixed pair overrides any field with the same key, since put replaces the value.
        if (fixedKey != null && fixedValue != null) {
            values.put(fixedKey, fixedValue);
        }
        // Returns only after every field has been checked, so all missing fields show their errors
        // at once.
        if (!valid) {
            return;
        }

        if (form.confirmationRequired) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle("Confirm " + form.title)
                    .setMessage("Please check the information before saving. This will update the live school records.")
                    .setNegativeButton("Review", null)
                    .setPositiveButton(form.submitLabel, (dialog, which) -> submit(values))
                    .show();
        } else {
            submit(values);
        }
    }

    private void submit(Map<String, String> values) {
        // Disabling the button while loading prevents a second submit before the callback runs.
        setLoading(true);
        ApiClient.Callback callback = new ApiClient.Callback() {
            @Override
            public void onSuccess(Object data) {
                setLoading(false);
                Toast.makeText(FormActivity.this, "Saved successfully", Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(ApiClient.ApiError error) {
                setLoading(false);
                // An expired session goes to login; any other error stays on this screen, keeping
                // the entered values.
                if (error.sessionExpired) {
                    openLogin();
                } else {
                    errorView.setText(error.message);
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        };
        // Form-encoded posts send the string map as is; otherwise every value becomes a JSON
        // string, numbers and switches included.
        if (form.formEncoded) {
            api.modulePostForm(form.module, form.action, values, callback);
        } else {
            JSONObject jsonValues = new JSONObject();
            try {
                for (Map.Entry<String, String> entry : values.entrySet()) {
                    jsonValues.put(entry.getKey(), entry.getValue());
                }
            } catch (JSONException e) {
                setLoading(false);
                errorView.setText("Unable to prepare this form.");
                errorView.setVisibility(View.VISIBLE);
                return;
            }
            api.modulePost(form.module, form.action, jsonValues, callback);
        }
    }

    /**
     * Turns a widget back into the string sent to the server: a switch gives "1" or "0", and a
     * dropdown maps its shown label to the choice at the same index; an unmatched label, or a
     * label with no choice at its index, is returned as shown text. For example, labels
     * {"Yes","No"} with choices {"y"} and "No" selected give "No". Text is trimmed, and an unknown
     * widget gives "".
     */
    private String value(Binding binding) {
        if (binding.input instanceof SwitchMaterial) {
            return ((SwitchMaterial) binding.input).isChecked() ? "1" : "0";
        }
        if (binding.input instanceof AutoCompleteTextView) {
            String selectedLabel = ((AutoCompleteTextView) binding.input).getText().toString();
            for (int index = 0; index < binding.field.choiceLabels.length; index++) {
                if (binding.field.choiceLabels[index].equals(selectedLabel)) {
                    return index < binding.field.choices.length ? binding.field.choices[index] : selectedLabel;
                }
            }
            return selectedLabel;
        }
        if (binding.input instanceof TextInputEditText) {
            TextInputEditText edit = (TextInputEditText) binding.input;
            return edit.getText() == null ? "" : edit.getText().toString().trim();
        }
        return "";
    }

    /**
     * Returns -1 only when the field has no choices; an unmatched value selects the first choice.
     */
    private int choiceIndex(FormCatalog.Field field, String value) {
        for (int index = 0; index < field.choices.length; index++) {
            if (field.choices[index].equals(value)) {
                return index;
            }
        }
        return field.choices.length == 0 ? -1 : 0;
    }

    private void setLoading(boolean loading) {
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        submitButton.setEnabled(!loading);
        submitButton.setText(loading ? "Saving…" : form.submitLabel);
    }

    private void openLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // Clearing the task means back does not return to this form after signing in.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding: 12 dp at density 2.0 gives 24 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * layout is null for switches, which is why validation checks it before showing errors.
     */
    private static final class Binding {
        final FormCatalog.Field field;
        final TextInputLayout layout;
        final View input;

        Binding(FormCatalog.Field field, TextInputLayout layout, View input) {
            this.field = field;
            this.layout = layout;
            this.input = input;
        }
    }
}
