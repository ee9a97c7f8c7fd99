/*
 * Screen for writing today's homework one subject at a time and for viewing or withdrawing what is
 * already saved. onCreate loads reference data into refs, then list() shows today's saved entries;
 * chooseClass() builds the ordered subject list for the picked class and section, and
 * openSubject() walks that list by position, posting each subject and advancing only on success.
 * The flags composing, dirty and uncertain steer back navigation and retries: dirty asks before
 * discarding typed text, and uncertain blocks resaving a subject whose last save got no conclusive
 * answer.
 */
package me.lanvonor.staffportal;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeworkActivity extends LearningActivity {
    /**
     * Reference data from the refs request; list() and chooseClass() dereference it, and both are
     * first reached only from that request's callback.
     */
    private JSONObject refs;
    /**
     * Subject scopes for the chosen class and section, deduplicated by id and sorted; position
     * indexes into this list.
     */
    private final List<JSONObject> subjects = new ArrayList<>();
    /**
     * Chosen class id, section id, display label, and the homework date taken from refs rather
     * than the device clock.
     */
    private String cls = "", sec = "", label = "", day = "";
    private int position;
    /**
     * composing is true while choosing a class or writing subjects; uncertain marks a failed save
     * that may still have reached the server.
     */
    private boolean composing, uncertain;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved); screen("Homework");
        // Nothing loads unless the body exists and staff("marks.view") holds.
        if (body != null && staff("marks.view")) get("homework", "refs", params(), r -> { refs = r; list(); });
    }

    private void list() {
        // Returning to the list leaves the compose flow, so back navigation behaves normally
        // again.
        composing = false;
        dirty = false;
        get("homework", "list", params(), o -> {
            body.removeAllViews(); LinearLayout c = card("Today's Saved Homework", "Only today's homework is shown. Saved work is shared with pupils and linked parent accounts.");
            if (refs.optBoolean("can_manage")) button(c, "Write Homework · Subject by Subject", this::chooseClass);
            button(c, "Refresh", this::list);
            JSONArray rows = o.optJSONArray("rows");
            if (rows == null || rows.length() == 0) text(c, "No homework saved yet.", 15, false);
            if (rows != null) for (int i = 0; i < rows.length(); i++) {
                JSONObject h = rows.optJSONObject(i); if (h == null) continue;
                LinearLayout item = card(join(h, "subject_name", "assigned_date"), str(h, "teacher_name"));
                // Shows the instructions, falling back to the title when instructions are empty.
                text(item, str(h, str(h, "instructions").isEmpty() ? "title" : "instructions"), 16, false);
                // Withdrawn rows get a label and no button; other rows get a button only when
                // can_withdraw is true.
                if (!str(h, "withdrawn_at").isEmpty()) text(item, "Withdrawn", 14, true);
                else if (h.optBoolean("can_withdraw")) button(item, "Withdraw Homework", () -> {
                    EditText reason = new EditText(this); reason.setHint("Reason");
                    new MaterialAlertDialogBuilder(this).setTitle("Withdraw homework").setView(reason).setNegativeButton("Cancel", null)
                        .setPositiveButton("Withdraw", (dialog, buttonId) -> post("homework", "withdraw",
                            params("data", json("id", h.optInt("id"), "reason", value(reason)).toString()), r -> list())).show();
                });
            }
        });
    }

    private void chooseClass() {
        body.removeAllViews(); dirty = false; composing = true;
        LinearLayout c = card("Choose Class", "Save sends this subject's homework and opens the next allocated subject. Already saved subjects are kept if you leave.");
        if (!refs.has("subject_scopes")) { text(c, "The school server needs the class-subject update.", 15, false); button(c, "Back", this::list); return; }
        Select classes = select(c, "Class", refs.optJSONArray("classes"), "id", "name", "board");
        // Held in a one-element array so the listener can swap in a new Select while the Start
        // button's lambda still reads the current one.
        LinearLayout box = column(); c.addView(box); Select[] sections = {select(box, "Section", new JSONArray(), "id", "name")};
        classes.view.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int i, long id) {
                // Rebuilds the section picker with only rows whose class_id matches the selected
                // class, choosing the section itself when there is exactly one.
                JSONArray all = refs.optJSONArray("sections");
                JSONArray rows = new JSONArray();
                if (all != null) for (int x = 0; x < all.length(); x++) {
                    JSONObject row = all.optJSONObject(x); if (row != null && classes.id().equals(str(row, "class_id"))) rows.put(row);
                }
                box.removeAllViews(); sections[0] = select(box, "Section", rows, "id", "name");
                if (rows.length() == 1) sections[0].choose(str(rows.optJSONObject(0), "id"));
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        // A single class is picked automatically, the same way as a single section above.
        if (classes.rows.length() == 1) classes.choose(str(classes.rows.optJSONObject(0), "id"));
        // The same day is later sent as both assigned_date and due_date.
        day = str(refs, "today"); text(c, "Homework date · " + day, 14, true);
        button(c, "Start Subjects", () -> {
            if (classes.id().isEmpty() || sections[0].id().isEmpty()) { show("Choose a class and section."); return; }
            cls = classes.id(); sec = sections[0].id(); label = join(classes.row(), "name", "board") + " · " + str(sections[0].row(), "name");
            subjects.clear(); Set<String> seen = new HashSet<>(); JSONArray all = refs.optJSONArray("subject_scopes");
            for (int i = 0; i < all.length(); i++) { JSONObject s = all.optJSONObject(i);
                // seen.add() returns false for an id already taken, so a subject listed twice for
                // this class and section is added once.
                if (s != null && cls.equals(str(s, "class_id")) && sec.equals(str(s, "section_id")) && seen.add(str(s, "id"))) subjects.add(s); }
            // Sorts by sort_order, then by name ignoring case; with Maths at 5 and English and
            // science both at 10, the order is Maths, English, science. A missing sort_order
            // counts as 0.
            subjects.sort((a, b) -> { int so = Integer.compare(a.optInt("sort_order"), b.optInt("sort_order")); return so != 0 ? so : str(a, "name").compareToIgnoreCase(str(b, "name")); });
            if (subjects.isEmpty()) { show("No subjects are allocated to this class/section. Ask the office to check subject setup."); return; }
            position = 0; openSubject();
        });
        button(c, "Back to Saved Homework", this::list);
    }

    private void openSubject() {
        dirty = false; uncertain = false; body.removeAllViews();
        // Once position passes the last subject, the flow ends on a summary card.
        if (position >= subjects.size()) { composing = false; LinearLayout done = card("All Subjects Saved", subjects.size() + " subjects completed · " + label); button(done, "View Saved Homework", this::list); return; }
        JSONObject subject = subjects.get(position);
        LinearLayout c = card((position + 1) + " of " + subjects.size() + " · " + str(subject, "name"), label + " · " + day);
        EditText text = field(c, "Homework", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 10000);
        watch(text, () -> dirty = true);
        // boxes fills only when the roster request answers; until then it is empty and Save
        // reports that no pupil is selected.
        TextView note = text(c, "Loading eligible pupils…", 14, false); List<CheckBox> boxes = new ArrayList<>();
        button(c, position + 1 == subjects.size() ? "Save & Finish" : "Save & Next Subject", () -> {
            if (uncertain) { show("Check Saved Homework before trying this subject again; the previous save was not confirmed."); return; }
            String instructions = value(text);
            if (instructions.isEmpty()) { show("Write the homework first."); return; }
            // Each box's tag holds the pupil's id as set from the roster row.
            JSONArray ids = new JSONArray(); for (CheckBox b : boxes) if (b.isChecked()) ids.put(b.getTag());
            if (ids.length() == 0) { show("Select at least one eligible pupil."); return; }
            String subjectName = str(subject, "name");
            // The title is at most the first 120 characters of the subject name plus " homework",
            // e.g. "Maths" gives "Maths homework".
            JSONObject data = json("class_id", cls, "section_id", sec, "subject_id", str(subject, "id"),
                "assigned_date", day, "due_date", day, "title", subjectName.substring(0, Math.min(120, subjectName.length())) + " homework",
                "instructions", instructions, "student_ids", ids);
            // Calls the API directly with its own callback so a failed save can set uncertain
            // instead of just showing a message.
            loading(true); api.modulePostForm("homework", "create", params("data", data.toString()), new ApiClient.Callback() {
                // Callbacks after the activity is closing are dropped, and an expired session goes
                // to login without changing uncertain. Status 0 or 503 sets uncertain, while 400
                // leaves it false so the same subject can be resaved at once.
                @Override public void onError(ApiClient.ApiError error) { if (isDestroyed() || isFinishing()) return; loading(false); if (error.sessionExpired) { login(); return; }
                    // No response or a server error: the save may still have gone through.
                    uncertain = error.status <= 0 || error.status >= 500; show(error.message + (uncertain ? " Save not confirmed. Check Saved Homework before retrying to avoid a duplicate." : " Nothing advanced; correct the form and try again.")); }
                // Advancing clears dirty and uncertain in openSubject() and renders the next
                // subject or the summary card.
                @Override public void onSuccess(Object result) { if (isDestroyed() || isFinishing()) return; loading(false); dirty = false; position++; openSubject(); saved(subjectName + " homework saved and sent."); }
            });
        });
        button(c, "Back to Saved Homework", () -> leave(this::list));
        LinearLayout box = column(); c.addView(box);
        get("homework", "roster", params("class_id", cls, "section_id", sec, "subject_id", str(subject, "id"), "date", day), r -> {
            // Each roster row becomes a pre-checked box tagged with student_id, or id when
            // student_id is absent.
            JSONArray rows = r.optJSONArray("rows"); if (rows != null) for (int i = 0; i < rows.length(); i++) { JSONObject o = rows.optJSONObject(i); if (o == null) continue;
                CheckBox cb = new CheckBox(this); cb.setText(join(o, "full_name", "admission_no")); cb.setTag(o.optInt("student_id", o.optInt("id"))); cb.setChecked(true); box.addView(cb); boxes.add(cb); }
            note.setText(boxes.size() + " eligible pupils selected. Uncheck anyone who should not receive this homework.");
        });
    }

    /**
     * Asks for confirmation only when the homework text changed since this subject opened;
     * otherwise runs the action at once.
     */
    private void leave(Runnable action) { if (dirty) confirm("Leave this subject?", "Unsaved text will be lost. Already saved subjects remain sent.", action); else action.run(); }
    /**
     * While a request is running, back is refused; during the compose flow it returns to the list
     * instead of closing the screen.
     */
    @Override public void onBackPressed() { if (busy) show("Please wait for the current request."); else if (composing) leave(this::list); else super.onBackPressed(); }
}
