/*
 * Draws parsed JSON as native views inside a caller's LinearLayout. render first removes the views
 * it tagged on an earlier call, adds a fresh tagged column and passes the data to value. value
 * recurses: object keys become "Label: value" lines, or headings followed by their nested content;
 * objects inside arrays become cards through record; nested arrays flatten into the same parent;
 * scalars become bulleted lines. renderStudentHeader adds one untagged summary card, which a later
 * render leaves in place. Every size goes through dp, so it scales with screen density.
 */
package me.lanvonor.staffportal;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Draws any JSON the portal returns with native views: objects as labelled values, arrays of
 * records as cards, nested objects and arrays as sections.
 */
final class NativeJsonRenderer {
    /**
     * Receives the JSONObject behind a tapped card; only cards built directly from render's arrays
     * get it, because record renders its own fields with a null listener.
     */
    interface RecordListener {
        void onRecord(JSONObject record);
    }

    /** Marks the views this renderer adds, so the next render replaces only them. */
    private static final String RENDERED = "native_json_rendered";

    /** Keys tried in order for a record card's title. */
    private static final String[] TITLE_KEYS = {"full_name", "student_name", "name", "title", "username", "receipt_no"};

    static void render(Activity activity, LinearLayout target, Object data, RecordListener listener) {
        // Counts down so removeViewAt does not shift the children still to be checked; only tagged
        // children go, so other views in target survive.
        for (int index = target.getChildCount() - 1; index >= 0; index--) {
            if (RENDERED.equals(target.getChildAt(index).getTag())) target.removeViewAt(index);
        }
        LinearLayout holder = column(activity);
        holder.setTag(RENDERED);
        target.addView(holder);
        // Null, JSON null, {} and [] all count as empty and show the no_records text instead of
        // any fields.
        if (isEmpty(data)) {
            TextView empty = text(activity, activity.getString(R.string.no_records), 15, false);
            empty.setPadding(0, dp(activity, 24), 0, dp(activity, 24));
            holder.addView(empty);
            return;
        }
        value(activity, holder, data, listener);
    }

    /**
     * The name falls back from full_name to student_name, and a bold line is added even if both
     * are blank. Class and section combine only when a class exists, e.g. class "5" and section
     * "B" give "Class: 5 - B".
     */
    static void renderStudentHeader(Activity activity, LinearLayout target, JSONObject student) {
        MaterialCardView card = card(activity);
        LinearLayout box = column(activity);
        box.setPadding(dp(activity, 16), dp(activity, 12), dp(activity, 16), dp(activity, 12));
        card.addView(box);
        String name = plain(student, "full_name");
        if (name.isEmpty()) name = plain(student, "student_name");
        box.addView(text(activity, name, 18, true));
        String admission = plain(student, "admission_no");
        if (!admission.isEmpty()) box.addView(text(activity, "Admission: " + admission, 14, false));
        String className = plain(student, "class_name");
        String section = plain(student, "section_name");
        if (!className.isEmpty()) {
            box.addView(text(activity, "Class: " + className + (section.isEmpty() ? "" : " - " + section), 14, false));
        }
        target.addView(card);
    }

    private static void value(Activity activity, LinearLayout parent, Object data, RecordListener listener) {
        if (data instanceof JSONObject) {
            JSONObject object = (JSONObject) data;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object item = object.opt(key);
                // A nested object or array gets a heading, then its content goes into the same
                // parent, so nesting shows as a flat run of headed sections.
                if (item instanceof JSONObject || item instanceof JSONArray) {
                    parent.addView(heading(activity, label(key)));
                    if (isEmpty(item)) parent.addView(text(activity, activity.getString(R.string.no_records), 14, false));
                    else value(activity, parent, item, listener);
                } else {
                    // Scalars, JSON null included, become one "Label: value" line; null shows as
                    // an empty value.
                    parent.addView(field(activity, label(key), item));
                }
            }
        } else if (data instanceof JSONArray) {
            JSONArray array = (JSONArray) data;
            for (int index = 0; index < array.length(); index++) {
                Object item = array.opt(index);
                // Array objects become cards, nested arrays recurse into this parent without a
                // heading, and anything else gets a bullet.
                if (item instanceof JSONObject) parent.addView(record(activity, (JSONObject) item, listener));
                else if (item instanceof JSONArray) value(activity, parent, item, listener);
                else parent.addView(text(activity, "• " + display(item), 15, false));
            }
        } else {
            // Reached only for a scalar passed as the top-level data.
            parent.addView(text(activity, display(data), 15, false));
        }
    }

    private static View record(Activity activity, JSONObject record, RecordListener listener) {
        MaterialCardView card = card(activity);
        LinearLayout box = column(activity);
        box.setPadding(dp(activity, 16), dp(activity, 12), dp(activity, 16), dp(activity, 12));
        card.addView(box);
        String title = "";
        // The first key with a non-blank value wins, e.g. a record with no full_name or
        // student_name but name "Gate A" is titled "Gate A".
        for (String key : TITLE_KEYS) {
            title = plain(record, key);
            if (!title.isEmpty()) break;
        }
        if (!title.isEmpty()) box.addView(text(activity, title, 17, true));
        // The title key is rendered again among the fields; a null listener keeps records nested
        // in this one from being clickable.
        value(activity, box, record, null);
        if (listener != null) {
            card.setClickable(true);
            card.setFocusable(true);
            card.setOnClickListener(view -> listener.onRecord(record));
        }
        return card;
    }

    /**
     * Anything that is not JSON-empty, scalars included, counts as content.
     */
    private static boolean isEmpty(Object data) {
        return data == null || data == JSONObject.NULL
                || (data instanceof JSONObject && ((JSONObject) data).length() == 0)
                || (data instanceof JSONArray && ((JSONArray) data).length() == 0);
    }

    private static View field(Activity activity, String label, Object value) {
        return text(activity, label + ": " + display(value), 14, false);
    }

    /** JSON null shows as blank; booleans as Yes or No. */
    private static String display(Object value) {
        if (value == null || value == JSONObject.NULL) return "";
        if (value instanceof Boolean) return (Boolean) value ? "Yes" : "No";
        return String.valueOf(value);
    }

    private static String plain(JSONObject object, String key) {
        // isNull is true both for a missing key and for JSON null, so either gives ""; other
        // values are turned to text and trimmed.
        return object == null || object.isNull(key) ? "" : object.optString(key, "").trim();
    }

    /** "admission_no" becomes "Admission No". */
    private static String label(String key) {
        StringBuilder out = new StringBuilder();
        // Splits on runs of underscores or whitespace; a leading separator yields an empty part,
        // which is skipped. Only the first letter changes, so "receipt_NO" becomes "Receipt NO".
        for (String part : key.split("[_\\s]+")) {
            if (part.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(part.substring(0, 1).toUpperCase(Locale.ROOT)).append(part.substring(1));
        }
        return out.toString();
    }

    private static TextView heading(Activity activity, String value) {
        // Built as bold text, then given the heading colour and more top padding than ordinary
        // lines.
        TextView view = text(activity, value, 15, true);
        view.setTextColor(activity.getColor(R.color.ssm_green_dark));
        view.setPadding(0, dp(activity, 12), 0, dp(activity, 4));
        return view;
    }

    private static TextView text(Activity activity, String value, int size, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        // Bold text uses the main text colour and plain text the muted colour.
        view.setTextColor(activity.getColor(bold ? R.color.ssm_text : R.color.ssm_muted));
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setPadding(0, dp(activity, 3), 0, dp(activity, 3));
        return view;
    }

    private static LinearLayout column(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private static MaterialCardView card(Activity activity) {
        MaterialCardView card = new MaterialCardView(activity);
        card.setRadius(dp(activity, 16));
        card.setCardElevation(0f);
        card.setStrokeColor(activity.getColor(R.color.ssm_surface_variant));
        card.setStrokeWidth(dp(activity, 1));
        card.setCardBackgroundColor(activity.getColor(R.color.white));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(activity, 10);
        card.setLayoutParams(params);
        return card;
    }

    private static int dp(Activity activity, int value) {
        // Converts dp to pixels, e.g. 16 at density 2.0 gives 32.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Only the static methods are used; no instances can be made.
     */
    private NativeJsonRenderer() {}
}
