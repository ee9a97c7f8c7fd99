/*
 * Builds the shared screen frame for the teaching screens and the helpers they use to draw cards,
 * buttons, inputs, pickers and timetables from JSON rows. A subclass calls screen() first; it
 * fills api, body, message and progress, or it sends the user to login and leaves body null.
 * Requests go through callback(), which sets the busy state and disables inputs until the response
 * arrives. It then restores the inputs and either hands the JSON object on, shows the error, or
 * forces a fresh login. The busy and dirty flags are shared with the button handlers and the back
 * action, so both are blocked while a request is in flight or a draft is unsaved.
 */
package me.lanvonor.staffportal;

import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Shared Android layout helpers for teaching workflows. */
public abstract class LearningActivity extends AppCompatActivity {
    /**
     * Set by screen(); every request helper relies on it, so screen() must run before get, post or
     * download.
     */
    protected ApiClient api;
    /**
     * Stays null when screen() redirects to login, which subclasses check before drawing anything.
     */
    protected LinearLayout body;
    protected TextView message;
    protected ProgressBar progress;
    protected MaterialToolbar toolbar;
    /**
     * True from loading(true) until the response arrives; while set, button clicks, post() and
     * back presses are ignored or refused.
     */
    protected boolean busy;
    // Remembers each control's enabled state while a request runs.
    private final java.util.Map<View, Boolean> enabledBeforeRequest = new java.util.IdentityHashMap<>();
    /**
     * Set by subclasses when a form is edited; cleared by saved(), a successful post(), or
     * confirming the leave dialog.
     */
    protected boolean dirty;

    /**
     * Formats in the device time zone with a fixed locale so the digits are always ASCII, for
     * example 2-digit month and day padded with zeros.
     */
    protected String today() { return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()); }

    /**
     * Keeps the first seven characters of today(), the year and month part, as in "yyyy-MM".
     */
    protected String month() { return today().substring(0, 7); }

    protected void screen(String title) {
        api = ((SSMApplication) getApplication()).api();
        // Without a stored session the screen is not built at all, so body, message and progress
        // remain null.
        if (!api.session().hasSession()) { login(); return; }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        // Resize mode lets the inset listener below see the keyboard height and move the content
        // above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            int keyboard = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            // Bottom padding takes the larger of the navigation bar and keyboard heights, so a
            // 300px keyboard over a 48px bar pads 300px.
            view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard));
            View focused = getCurrentFocus();
            if (keyboard > 0 && focused instanceof EditText) {
                // Posted so it runs after the new padding is laid out, then asks the focused field
                // plus 24dp below it to be scrolled on screen.
                focused.post(() -> focused.requestRectangleOnScreen(
                        new android.graphics.Rect(
                                0,
                                0,
                                focused.getWidth(),
                                focused.getHeight() + dp(24)),
                        false));
            }
            // Insets are returned unconsumed so child views still receive them.
            return insets;
        });

        root.setBackgroundColor(getColor(R.color.ssm_surface));
        toolbar = new MaterialToolbar(this);
        toolbar.setTitle(title);
        toolbar.setTitleTextColor(getColor(R.color.white));
        if (api.session().isDemo()) toolbar.setSubtitle("DEMO · Fictional records only");
        toolbar.setBackgroundColor(getColor(R.color.ssm_green_dark));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        root.addView(toolbar);
        // If no app can handle the web page, a long toast shows a contact line instead of failing.
        toolbar.getMenu().add("Privacy and data requests").setOnMenuItemClickListener(item -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://school.example/app-privacy.html")));
            } catch (ActivityNotFoundException error) {
                Toast.makeText(this, "Privacy help: privacy@school.example", Toast.LENGTH_LONG).show();
            }
            return true;
        });

        // A thin indeterminate bar, hidden until loading(true) shows it.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true); progress.setVisibility(View.GONE);
        root.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(3)));

        message = new TextView(this);
        message.setPadding(dp(16), dp(8), dp(16), dp(8));
        // Error red is the default; saved() switches the same view to green for success text.
        message.setTextColor(getColor(R.color.ssm_error));
        message.setVisibility(View.GONE);
        root.addView(message);

        ScrollView scroll = new ScrollView(this);
        body = column();
        body.setPadding(dp(16), dp(12), dp(16), dp(24));
        scroll.addView(body);
        // Height 0 with weight 1 makes the scroll area fill whatever space is left below the
        // toolbar, progress bar and message.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    /**
     * Family accounts are always refused; any other account passes when the permission is empty or
     * is held, otherwise the refusal text is shown and false is returned.
     */
    protected boolean staff(String permission) {
        if (!api.session().isFamily() && (permission.isEmpty() || api.session().hasPermission(permission))) return true;
        show("Your account cannot open this staff feature.");
        return false;
    }

    protected void show(String text) {
        if (message != null) {
            message.setTextColor(getColor(R.color.ssm_error));
            message.setText(text);
            message.setVisibility(View.VISIBLE);
        }
    }

    protected void saved(String text) {
        // Saving clears the draft flag so a later back press no longer asks to discard changes.
        dirty = false;
        if (message != null) {
            message.setTextColor(getColor(R.color.ssm_green_dark));
            message.setText(text);
            message.setVisibility(View.VISIBLE);
        }
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    protected void watch(EditText field, Runnable changed) {
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Fires on every text change, including programmatic setText calls made after the
            // watcher is attached.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { changed.run(); }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    protected void loading(boolean value) {
        busy = value;
        if (progress != null) progress.setVisibility(value ? View.VISIBLE : View.GONE);
        // Starting a request hides any earlier error or success text.
        if (value) message.setVisibility(View.GONE);
        enableButtons(body, !value);
    }

    /** Restores a submit button only if it was enabled before the request. */
    private void enableButtons(ViewGroup group, boolean value) {
        // Re-enabling ignores the group and restores every remembered view to its prior state, so
        // controls that were disabled before the request stay disabled.
        if (value) {
            for (java.util.Map.Entry<View, Boolean> entry : enabledBeforeRequest.entrySet()) {
                entry.getKey().setEnabled(entry.getValue());
            }
            enabledBeforeRequest.clear();
            return;
        }
        if (group == null) return;
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof MaterialButton || v instanceof EditText || v instanceof Spinner || v instanceof CompoundButton) {
                // Only the first state seen is stored, so a second loading(true) before the first
                // finishes does not record the already disabled state as false.
                if (!enabledBeforeRequest.containsKey(v)) enabledBeforeRequest.put(v, v.isEnabled());
                v.setEnabled(false);
            }
            else if (v instanceof ViewGroup) enableButtons((ViewGroup) v, value);
        }
    }

    protected ApiClient.Callback callback(Consumer<JSONObject> success) {
        // Creating the callback already starts the busy state, so it must be passed to a request
        // that will answer, or the screen stays locked.
        loading(true);
        return new ApiClient.Callback() {
            @Override public void onSuccess(Object data) {
                // Results that arrive after the activity is finishing or destroyed are dropped
                // without touching views.
                if (isFinishing() || isDestroyed()) return;
                // Non-object data, such as an array or null, reaches the handler as an empty JSON
                // object.
                loading(false); success.accept(data instanceof JSONObject ? (JSONObject) data : new JSONObject());
            }
            @Override public void onError(ApiClient.ApiError error) {
                if (isFinishing() || isDestroyed()) return;
                loading(false);
                // An expired session leaves this screen for login; other errors show their message
                // in red.
                if (error.sessionExpired) login(); else show(error.message);
            }
        };
    }

    protected void get(String module, String action, Map<String, String> params, Consumer<JSONObject> success) {
        api.moduleGet(module, action, params, callback(success));
    }

    protected void post(String module, String action, Map<String, String> params, Consumer<JSONObject> success) {
        // A post while another request runs is dropped silently and no callback is created; get()
        // has no such guard.
        if (busy) return;
        api.modulePostForm(module, action, params, callback(data -> {
            // The draft is marked clean before the caller's handler runs, so the handler may mark
            // it dirty again.
            dirty = false;
            success.accept(data);
        }));
    }

    protected LinearLayout column() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }

    /**
     * The card is added to body immediately, and its inner column is returned so callers can
     * append rows to it; an empty title or detail adds no text line.
     */
    protected LinearLayout card(String title, String detail) {
        MaterialCardView c = new MaterialCardView(this);
        c.setRadius(dp(16)); c.setCardElevation(dp(1));
        LinearLayout box = column(); box.setPadding(dp(16), dp(14), dp(16), dp(14));
        c.addView(box);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.bottomMargin = dp(12); body.addView(c, p);
        if (!title.isEmpty()) text(box, title, 19, true);
        if (!detail.isEmpty()) text(box, detail, 13, false);
        return box;
    }

    protected TextView text(LinearLayout parent, String value, int size, boolean bold) {
        TextView t = new TextView(this); t.setText(value); t.setTextSize(size);
        // Bold lines use the main text color and plain lines the muted color.
        t.setTextColor(getColor(bold ? R.color.ssm_text : R.color.ssm_muted));
        t.setPadding(0, dp(5), 0, dp(5));
        if (bold) t.setTypeface(null, Typeface.BOLD);
        parent.addView(t); return t;
    }

    protected MaterialButton button(LinearLayout parent, String label, Runnable run) {
        MaterialButton b = new MaterialButton(this); b.setText(label); b.setAllCaps(false);
        b.setMinHeight(dp(48)); parent.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Clicks made while busy are ignored rather than queued.
        b.setOnClickListener(v -> { if (!busy) run.run(); }); return b;
    }

    protected EditText field(LinearLayout parent, String label, String value, int type, int max) {
        TextInputLayout wrap = new TextInputLayout(this);
        wrap.setHint(label); wrap.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
        TextInputEditText e = new TextInputEditText(this);
        e.setInputType(type); e.setText(value); e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        // Multi-line input types get at least two visible lines; all others are forced to a single
        // line.
        if ((type & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0) e.setMinLines(2); else e.setSingleLine(true);
        wrap.addView(e);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); p.topMargin = dp(8);
        parent.addView(wrap, p); return e;
    }

    /**
     * Plain text input capped at 255 characters.
     */
    protected EditText field(LinearLayout parent, String label, String value) { return field(parent, label, value, InputType.TYPE_CLASS_TEXT, 255); }

    protected EditText date(LinearLayout parent, String label, String value) {
        // Not focusable, so tapping opens the picker instead of the keyboard.
        EditText e = field(parent, label, value); e.setFocusable(false);
        // An empty or unparseable value leaves the calendar at the current date.
        e.setOnClickListener(x -> { Calendar cal = Calendar.getInstance(); try { cal.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(value(e))); } catch (Exception ignored) {}
            // The picker's month is zero-based, so month index 0 is written as 01.
            new DatePickerDialog(this, (d,y,m,day) -> e.setText(String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, day)), cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show(); });
        return e;
    }

    /**
     * Adds a bold label line above a spinner whose options are built from the rows.
     */
    protected Select select(LinearLayout parent, String label, JSONArray rows, String idKey, String... labels) {
        text(parent, label, 13, true); Select s = new Select(rows, idKey, labels);
        parent.addView(s.view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52))); return s;
    }

    /**
     * Wraps a spinner whose position 0 is a "Choose…" placeholder, so spinner position p maps to
     * row p - 1.
     */
    protected class Select {
        final Spinner view; final JSONArray rows; final String key;
        Select(JSONArray input, String key, String... labels) {
            // A null row array is treated as empty, leaving only the placeholder.
            this.rows = input == null ? new JSONArray() : input; this.key = key; this.view = new Spinner(LearningActivity.this);
            List<String> names = new ArrayList<>(); names.add("Choose…");
            // Each option label joins the given keys of its row with " · ", skipping empty values.
            for (int i = 0; i < rows.length(); i++) names.add(join(rows.optJSONObject(i), labels));
            ArrayAdapter<String> a = new ArrayAdapter<>(LearningActivity.this, android.R.layout.simple_spinner_item, names);
            a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); view.setAdapter(a);
        }
        String id() { return str(row(), key); }
        /**
         * At the placeholder the index is -1, which yields no row, so row() returns an empty
         * object and id() returns an empty string.
         */
        JSONObject row() { JSONObject r = rows.optJSONObject(view.getSelectedItemPosition() - 1); return r == null ? new JSONObject() : r; }
        /**
         * Selects the first row whose key matches; with no match the current selection is left as
         * it is.
         */
        void choose(String id) { for (int i = 0; i < rows.length(); i++) if (id.equals(str(rows.optJSONObject(i), key))) { view.setSelection(i + 1); return; } }
    }

    /**
     * Reads arguments as id, name pairs, so ("A", "Alpha", "B", "Beta") yields two rows; an odd
     * count throws on the last index.
     */
    protected JSONArray choices(String... pairs) {
        JSONArray a = new JSONArray();
        for (int i = 0; i < pairs.length; i += 2) a.put(json("id", pairs[i], "name", pairs[i + 1]));
        return a;
    }

    protected void confirm(String title, String explanation, Runnable action) {
        new MaterialAlertDialogBuilder(this).setTitle(title).setMessage(explanation)
                .setNegativeButton("Cancel", null).setPositiveButton("Continue", (d,w) -> action.run()).show();
    }

    protected void open(Class<?> type) { startActivity(new Intent(this, type)); }

    /** Displays a timetable, including shared-lesson groups. */
    protected void timetable(LinearLayout target, JSONArray rows) {
        // Earlier content in the target is cleared, so this can be called again to redraw.
        target.removeAllViews();
        if (rows == null || rows.length() == 0) { text(target, "No lessons are scheduled.", 15, false); return; }
        // Weekday values 1 to 7 index this array, so 1 shows Monday and 7 shows Sunday; index 0 is
        // not reached by the loop.
        String[] days = {"Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday","Sunday"};
        // The outer loop runs over days and the inner loop over all rows, so lessons are grouped
        // by day while keeping their order within it; rows whose weekday is outside 1 to 7 or
        // missing are never shown.
        for (int day = 1; day <= 7; day++) {
            boolean heading = false;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.optJSONObject(i);
                if (r == null || r.optInt("weekday") != day) continue;
                // A day heading is written once, and only for days that have at least one lesson.
                if (!heading) { text(target, days[day], 19, true); heading = true; }
                text(target, "Period " + str(r, "period") + " · " + str(r, "subject_name"), 16, true);
                text(target, join(r, "class_name", "section_name", "teacher_name", "group_label", "shared_sections", "room", "room_name", "medium"), 14, false);
                if (r.has("shared_lesson")) {
                    LinearLayout detail = column();
                    target.addView(detail);
                    // Shared-lesson details are drawn by the JSON renderer into their own column
                    // under the lesson line.
                    NativeJsonRenderer.render(this, detail, r.opt("shared_lesson"), null);
                }
                if (r.optInt("is_revision") == 1) text(target, "Revision lesson", 13, false);
                if (!str(r, "notes").isEmpty()) text(target, str(r, "notes"), 13, false);
            }
        }
    }

    protected void download(boolean parent, String module, String action, Map<String, String> params, String fallback) {
        loading(true);
        api.download(this, parent, module, action, params, fallback, new ApiClient.Callback() {
            @Override public void onSuccess(Object data) {
                if (isFinishing() || isDestroyed()) return;
                loading(false); File file = (File) data;
                String n = file.getName();
                // The viewer type is chosen by file extension, with any unknown extension opened
                // as a JPEG image.
                String type = n.endsWith(".pdf") ? "application/pdf" : n.endsWith(".csv") ? "text/csv"
                        : n.endsWith(".png") ? "image/png" : n.endsWith(".webp") ? "image/webp" : "image/jpeg";
                // The file is shared through the app's file provider with read permission granted
                // to the viewer.
                Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType(FileProvider.getUriForFile(LearningActivity.this,
                        getPackageName() + ".fileprovider", file), type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Any launch failure, not only a missing viewer, shows the same install hint.
                try { startActivity(i); } catch (Exception e) { show("Install a document viewer to open this file."); }
            }
            @Override public void onError(ApiClient.ApiError error) {
                if (isFinishing() || isDestroyed()) return;
                loading(false); show(error.message);
            }
        });
    }

    protected void login() {
        // Clearing the task removes every earlier screen, so back cannot return to a logged-out
        // page.
        startActivity(new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    /**
     * A missing object, missing key or JSON null all give an empty string rather than the text
     * form of null.
     */
    protected static String str(JSONObject o, String key) { return o == null || o.isNull(key) ? "" : o.optString(key, ""); }

    /**
     * Empty values are skipped, so class_name "7", an empty section_name and room "B2" give "7 ·
     * B2".
     */
    protected static String join(JSONObject o, String... keys) {
        List<String> s = new ArrayList<>();
        for (String k : keys) { String v = str(o, k); if (!v.isEmpty()) s.add(v); }
        return String.join(" · ", s);
    }

    protected static String value(EditText e) { return e.getText() == null ? "" : e.getText().toString().trim(); }

    /**
     * Keys keep their argument order; as with choices(), arguments are key, value pairs and an odd
     * count throws.
     */
    protected static Map<String,String> params(String... pairs) {
        Map<String,String> p = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) p.put(pairs[i], pairs[i + 1]); return p;
    }

    protected static JSONObject json(Object... pairs) {
        JSONObject value = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) value.put(String.valueOf(pairs[i]), pairs[i + 1]);
            return value;
        } catch (JSONException e) {
            // JSON errors, such as a non-finite number value, are rethrown unchecked so callers
            // need no try block.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Rounds to the nearest pixel, so at density 2.5 dp(3) gives 8.
     */
    protected int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override public void onBackPressed() {
        // Back is refused while a request is running, so the callback never finds the screen gone
        // mid-update.
        if (busy) { show("Please wait for the current request to finish."); return; }
        // With unsaved changes the user must confirm; the flag is cleared before leaving.
        if (dirty) confirm("Leave this draft?", "Unsaved changes on this screen will be lost.",
                () -> { dirty = false; super.onBackPressed(); });
        else super.onBackPressed();
    }
}
