/*
 * Shows monthly lesson plans to staff and lets them create plans, edit lessons, review them and
 * record classroom completion, all through get and post calls on the "lesson_plans" endpoint
 * group. Each screen clears the inherited body and rebuilds it from a fresh server response, and
 * every successful post ends by re-fetching a screen rather than patching views in place. load
 * fetches refs first and only then the month list, so list can rely on refs being set.
 * detailScreen and the inherited dirty flag let onBackPressed return to the monthly list and warn
 * before discarding an open lesson edit.
 */
package me.lanvonor.staffportal;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeachingPlansActivity extends LearningActivity {
    /**
     * Month in four-digit, dash, two-digit form; used as the "month" parameter for refs, list and
     * plan creation, and as the prefix for default lesson target dates.
     */
    private String selectedMonth;
    /**
     * Reference data from the "refs" call; list reads its can_manage flag to decide whether
     * unstarted allocations get a Start Plan button.
     */
    private JSONObject refs;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state); screen("Teaching Plans"); selectedMonth = month();
        // Content loads only when body exists and staff("marks.view") is true; otherwise the
        // screen keeps just its title.
        if (body != null && staff("marks.view")) load();
    }

    /**
     * True while a plan, history, lesson editor or progress register is showing, so the back key
     * returns to the monthly list instead of leaving the activity.
     */
    private boolean detailScreen;
    /**
     * The list request is made inside the refs callback, so refs is always assigned by the time
     * list runs.
     */
    private void load() {
        detailScreen = false; dirty = false;
        get("lesson_plans", "refs", params("month", selectedMonth), r -> { refs = r; get("lesson_plans", "list", params("month", selectedMonth), this::list); });
    }

    private void list(JSONObject data) {
        body.removeAllViews(); LinearLayout c = card("Monthly Teaching Plans", "Plan lessons, track completion and submit for review.");
        EditText month = field(c, "Month · YYYY-MM", selectedMonth);
        // Only the shape is checked; a mismatch shows a hint and keeps the current month, while a
        // match replaces selectedMonth and reloads both refs and list.
        button(c, "Load Month", () -> { if (!value(month).matches("\\d{4}-\\d{2}")) show("Use YYYY-MM."); else { selectedMonth = value(month); load(); } });
        // Reads the entries under "plans" and falls back to "rows" when that key is absent.
        JSONArray rows = data.optJSONArray("plans"); if (rows == null) rows = data.optJSONArray("rows");
        // A null array and an empty array both show the message; the loop below is skipped for
        // null.
        if (rows == null || rows.length() == 0) text(c, "No teaching allocations for this month.", 15, false);
        // An entry with a positive id already has a plan and opens it; one without is an
        // allocation that can be started only when refs allows management, posting its teacher,
        // class, section and subject ids and reloading the list. Null entries are skipped.
        if (rows != null) for (int i = 0; i < rows.length(); i++) { JSONObject p = rows.optJSONObject(i); if (p == null) continue; LinearLayout r = card(join(p, "class_name", "section_name", "subject_name"), join(p, "teacher_name", "status")); text(r, "Completed: " + str(p, "done") + " / " + str(p, "total") + " · Overdue: " + str(p, "overdue"), 14, false); if (p.optInt("id") > 0) button(r, "Open Plan", () -> openPlan(str(p, "id"))); else if (refs.optBoolean("can_manage")) button(r, "Start Plan", () -> post("lesson_plans", "create", params("month", selectedMonth, "teacher_id", str(p, "teacher_id"), "class_id", str(p, "class_id"), "section_id", str(p, "section_id"), "subject_id", str(p, "subject_id")), rr -> load())); }
    }

    private void openPlan(String id) {
        // Set before the request, so back navigation already treats this as a detail screen while
        // the plan loads.
        detailScreen = true;
        get("lesson_plans", "show", params("id", id), data -> {
            dirty = false; body.removeAllViews(); JSONObject plan = data.optJSONObject("plan");
            LinearLayout c = card(join(plan, "class_name", "section_name", "subject_name"), join(plan, "month", "status", "teacher_name"));
            button(c, "Class-wise Lesson Progress", this::progressRegister);
            // History replaces the plan view; its only way back is the button that re-fetches the
            // plan.
            button(c, "View History", () -> get("lesson_plans", "history", params("id", id), h -> { body.removeAllViews(); button(card("Plan History", ""), "Back to Plan", () -> openPlan(id)); NativeJsonRenderer.render(this, card("Changes", ""), h, null); }));
            if (data.optBoolean("can_edit")) {
                button(c, "Add Lesson", () -> edit(plan, new JSONObject()));
                // Submission is offered only for a draft plan and carries the plan's revision as
                // last loaded.
                if ("draft".equals(str(plan, "status"))) button(c, "Submit for Review", () -> confirm("Submit plan?", "Submitted changes require a reason.", () -> post("lesson_plans", "submit", params("id", id, "revision", str(plan, "revision")), rr -> openPlan(id))));
            }
            JSONArray rows = data.optJSONArray("rows");
            // Rows flagged as removed are hidden. Every edit, removal or review posts the plan id,
            // the revision from this response and the row id, then re-fetches the plan so later
            // actions use the new revision. The removal reason is read from its field only once
            // the confirmation is accepted.
            if (rows != null) for (int i = 0; i < rows.length(); i++) { JSONObject it = rows.optJSONObject(i); if (it == null || it.optInt("is_removed") != 0) continue; LinearLayout r = card(str(it, "topic"), "Teacher completion: " + completionLabel(str(it, "status")) + " · " + join(it, "target_date", "completed_date")); text(r, "Principal check: " + reviewLabel(str(it, "review_status")), 14, false); text(r, str(it, "work"), 15, false); text(r, join(it, "note", "review_note"), 14, false); if (data.optBoolean("can_edit")) { button(r, "Edit Lesson", () -> edit(plan, it)); EditText reason = field(r, "Reason if removing", ""); button(r, "Remove Lesson", () -> confirm("Remove this lesson?", "The change is recorded in history.", () -> post("lesson_plans", "remove_row", params("id", id, "revision", str(plan, "revision"), "row_id", str(it, "id"), "reason", value(reason)), rr -> openPlan(id)))); } if (data.optBoolean("can_review")) { LearningActivity.Select review = select(r, "Review", choices("checked", "Checked", "changes_requested", "Changes requested"), "id", "name"); EditText reviewNote = field(r, "Review note", ""); button(r, "Save Review", () -> post("lesson_plans", "review_row", params("id", id, "revision", str(plan, "revision"), "row_id", str(it, "id"), "review_status", review.id(), "review_note", value(reviewNote)), rr -> openPlan(id))); } }
        });
    }

    /**
     * row is an empty object for a new lesson; a positive id marks an existing lesson and adds the
     * progress and completion-date inputs.
     */
    private void edit(JSONObject plan, JSONObject row) {
        // Marked dirty at once, so back asks before discarding the form even if nothing was typed.
        dirty = true; body.removeAllViews(); LinearLayout c = card("Lesson Details", "Save to update this plan. Conflicting changes are rejected by the server."); EditText topic = field(c, "Topic", str(row, "topic"), InputType.TYPE_CLASS_TEXT, 160);
        // With no saved target date the default is the first day of the selected month, built by
        // appending "-01" to selectedMonth.
        EditText work = field(c, "Planned work", str(row, "work"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 2000); boolean existing = row.optLong("id") > 0; EditText target = date(c, "Target date", str(row, "target_date").isEmpty() ? selectedMonth + "-01" : str(row, "target_date"));
        // A saved status is preselected and an empty one falls back to pending; the completion
        // date defaults to today. statusRef and completedRef are effectively final copies so the
        // save lambda can read them.
        LearningActivity.Select status = null; if (existing) status = select(c, "Progress", choices("pending", "Pending", "in_progress", "In progress", "done", "Done"), "id", "name"); if (status != null) status.choose(!str(row, "status").isEmpty() ? str(row, "status") : "pending"); EditText completed = null; if (existing) completed = date(c, "Completion date (used when done)", str(row, "completed_date").isEmpty() ? today() : str(row, "completed_date")); EditText note = field(c, existing ? "Completion / progress note" : "Lesson note (optional)", str(row, "note")); EditText reason = field(c, "Reason for changing a submitted plan", ""); LearningActivity.Select statusRef = status; EditText completedRef = completed;
        button(c, "Save Lesson", () -> {
            // statusRef is null for a new row, so it is read only when existing is true; new
            // lessons are always posted as pending.
            String progress = existing ? statusRef.id() : "pending";
            // Validation stops before any request, so nothing is posted with an empty topic or
            // planned work.
            if (value(topic).isEmpty() || value(work).isEmpty()) { show("Enter the lesson topic and planned work."); return; }
            if (progress.isEmpty()) { show("Choose the lesson progress."); return; }
            // The completion date is sent only when progress is "done"; any other status posts an
            // empty string even if the date field is filled. row_id is whatever the row holds,
            // empty for a new lesson.
            post("lesson_plans", "save_row", params("id", str(plan, "id"), "revision", str(plan, "revision"), "row_id", str(row, "id"), "topic", value(topic), "work", value(work), "target_date", value(target), "status", progress, "completed_date", "done".equals(progress) ? value(completedRef) : "", "note", value(note), "reason", value(reason)), r -> {
                openPlan(str(plan, "id")); saved("Lesson saved successfully.");
            });
        });
        // Always asks before re-fetching the plan, since the form is already marked dirty.
        button(c, "Cancel", () -> confirm("Discard changes?", "This lesson draft will not be saved.", () -> openPlan(str(plan, "id"))));
    }

    private void progressRegister() {
        // Requests every plan of the session with no month parameter.
        detailScreen = true; dirty = false;
        get("lesson_plans", "progress", params(), r -> {
            // plans keeps whole packets (plan plus rows); classes gets one select entry per
            // class-section key, and seen makes the first plan for a key supply its name while
            // later duplicates are skipped.
            JSONArray arr = r.optJSONArray("plans"); List<JSONObject> plans = new ArrayList<>(); JSONArray classes = new JSONArray(); Set<String> seen = new HashSet<>();
            // Packets with no plan object or a non-positive plan id are dropped, so they neither
            // appear nor add a class choice.
            if (arr != null) for (int i = 0; i < arr.length(); i++) { JSONObject packet = arr.optJSONObject(i); JSONObject p = packet == null ? null : packet.optJSONObject("plan"); if (p == null || p.optInt("id") <= 0) continue; plans.add(packet); String key = join(p, "class_id", "section_id"); if (seen.add(key)) classes.put(json("id", key, "name", join(p, "class_name", "section_name"))); }
            body.removeAllViews(); LinearLayout c = card("Class-wise Lesson Progress", str(r, "session") + " · All saved months, including future planned lessons. Save each row before changing another.");
            button(c, "Back to Monthly Plans", this::load);
            if (plans.isEmpty()) { text(c, "No saved lessons in this academic session.", 15, false); return; }
            // A single class is preselected so it can be loaded directly.
            LearningActivity.Select target = select(c, "Class / Section", classes, "id", "name"); if (classes.length() == 1) target.choose(str(classes.optJSONObject(0), "id"));
            button(c, "Load Class Progress", () -> {
                if (target.id().isEmpty()) { show("Choose a class and section."); return; }
                // wanted is the same joined class and section key used when building classes, so
                // plans below are matched by that exact key.
                String wanted = target.id(); body.removeAllViews(); LinearLayout h = card("Class-wise Lesson Progress", str(target.row(), "name")); button(h, "Choose Another Class", this::progressRegister); button(h, "Back to Monthly Plans", this::load);
                // Each plan of the chosen class and section gets its own card, in server order.
                for (JSONObject packet : plans) if (wanted.equals(join(packet.optJSONObject("plan"), "class_id", "section_id"))) progressPlan(packet);
            });
        });
    }

    private void progressPlan(JSONObject data) {
        // The heading includes the month because plans from several months of one class appear
        // together.
        JSONObject plan = data.optJSONObject("plan"); JSONArray rows = data.optJSONArray("rows"); LinearLayout c = card(join(plan, "class_name", "section_name", "subject_name", "month"), str(plan, "teacher_name"));
        if (rows != null) for (int i = 0; i < rows.length(); i++) { JSONObject row = rows.optJSONObject(i); if (row == null || row.optInt("is_removed") != 0) continue;
            text(c, str(row, "topic") + " · " + str(row, "target_date"), 16, true); text(c, str(row, "work"), 14, false);
            // The completion select is shown to everyone but enabled only when this packet allows
            // editing.
            LearningActivity.Select completion = select(c, "Completion", choices("pending", "Not completed", "in_progress", "Partially completed", "done", "Completed"), "id", "name"); completion.choose(str(row, "status")); completion.view.setEnabled(data.optBoolean("can_edit"));
            EditText note = null, done = null;
            // Saving requires a status, plus a note when marking done. It reposts the row's
            // existing topic, work and target date unchanged with a fixed reason, so only status,
            // completion date and note change. The register is rebuilt after each save, discarding
            // unsaved choices on other rows.
            if (data.optBoolean("can_edit")) { note = field(c, "Progress note", str(row, "note")); done = date(c, "Completion date (for Completed)", str(row, "completed_date").isEmpty() ? today() : str(row, "completed_date")); EditText noteRef = note, doneRef = done; button(c, "Save Progress", () -> { if (completion.id().isEmpty()) { show("Choose a completion status."); return; } if ("done".equals(completion.id()) && value(noteRef).isEmpty()) { show("Add a short completion note."); return; } String key=join(plan, "class_id", "section_id"); post("lesson_plans", "save_row", params("id", str(plan, "id"), "revision", str(plan, "revision"), "row_id", str(row, "id"), "topic", str(row, "topic"), "work", str(row, "work"), "target_date", str(row, "target_date"), "status", completion.id(), "completed_date", "done".equals(completion.id()) ? value(doneRef) : "", "note", value(noteRef), "reason", "Classroom progress updated from the completion register"), rr -> {
                progressRegister(key); saved("Lesson completion saved as "+completionLabel(completion.id())+".");
            }); }); }
            // Both labels come from the row as loaded, not from the select, so they show the
            // server's values.
            text(c, "Teacher completion: " + completionLabel(str(row, "status")), 14, true); text(c, "Principal check: " + reviewLabel(str(row, "review_status")) + " · " + str(row, "review_note"), 13, false);
            // Reviewers switch to the full plan screen, where the review controls are built.
            if (data.optBoolean("can_review")) button(c, "Open Principal Review", () -> openPlan(str(plan, "id")));
        }
    }

    /**
     * Anything other than "done" or "in_progress", including an empty or unknown status, reads as
     * Not completed.
     */
    private String completionLabel(String status) { return "done".equals(status) ? "Completed" : "in_progress".equals(status) ? "Partially completed" : "Not completed"; }
    // Reloads the whole register; the class key does not preselect anything.
    private void progressRegister(String selectedClass) { progressRegister(); }
    /**
     * Any value besides the two known review statuses, including empty, shows the not-reviewed
     * text.
     */
    private String reviewLabel(String status) { return "checked".equals(status) ? "Checked" : "changes_requested".equals(status) ? "Correction requested" : "Not yet reviewed — teacher completion remains saved"; }
    /**
     * Back is ignored while the inherited busy flag is set. On a detail screen it returns to the
     * monthly list, asking first only when dirty is true; from the list it leaves normally.
     */
    @Override public void onBackPressed() { if (busy) { show("Please wait for the current request."); return; } if (detailScreen) { if (dirty) confirm("Back to monthly teaching plans?", "Unsaved lesson edits will be lost.", this::load); else load(); } else super.onBackPressed(); }
}
