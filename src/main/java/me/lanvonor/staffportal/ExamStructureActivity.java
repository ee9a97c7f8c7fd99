/*
 * Lets staff define, for one class and section, which assessment components each subject uses and
 * their maximum marks, then save and release that structure through the exam_structure module.
 * onCreate loads reference data into refs once, and list, create and edit all read it, so they can
 * only run after that response has arrived. Screens flow from list to create or load and then to
 * edit. edit rebuilds its form from the exam's saved rules_json merged with the section's current
 * subject list. The inherited dirty flag is set by the checkbox and text listeners and cleared
 * after each rebuild or save; it gates leaving the editor, releasing and opening result cards.
 */
package me.lanvonor.staffportal;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExamStructureActivity extends LearningActivity {
    /**
     * KEYS and LABELS are parallel arrays read together by index k from 0 to 3, and the Subject
     * arrays are sized 4 to match, so a new component has to be added to all of them in step.
     */
    private static final String[] KEYS = {"ia1", "ia2", "theory", "practical"};
    private static final String[] LABELS = {"IA 1", "IA 2", "Theory", "Practical"};
    /**
     * Response of the "refs" call, holding can_manage, classes, sections and session; it stays
     * null until that callback runs.
     */
    private JSONObject refs;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        screen("Office · Exam Structure");
        // When there is no body container or the staff permission check fails, nothing is
        // requested, refs stays null and no other screen here is built.
        if (body == null || !staff("result_cards.view")) {
            return;
        }
        get("exam_structure", "refs", params(), response -> {
            refs = response;
            list();
        });
    }

    /**
     * The listener is attached after setChecked, so the initial checked state does not mark the
     * screen dirty; only later taps do.
     */
    private CheckBox check(LinearLayout c, String label, boolean checked) {
        CheckBox b = new CheckBox(this);
        b.setText(label);
        b.setChecked(checked);
        c.addView(b);
        b.setOnCheckedChangeListener((buttonView, isChecked) -> dirty = true);
        return b;
    }

    private void list() {
        // Clearing the body discards any editor views, so the unsaved-edits flag is reset along
        // with them.
        body.removeAllViews();
        dirty = false;
        LinearLayout c = card("Exam Structure", "Choose each subject's components and maximum marks, then release the structure to teachers. Grades are calculated automatically.");
        // optBoolean yields false when can_manage is missing, which hides the create button.
        if (refs.optBoolean("can_manage")) {
            button(c, "New Exam Structure", this::create);
        }
        get("exam_structure", "list", params(), response -> {
            JSONArray rows = response.optJSONArray("exams");
            // A missing or empty exams array shows a note and adds no rows.
            if (rows == null || rows.length() == 0) {
                text(c, "No office structures yet. Older records remain in Result Cards.", 14, false);
                return;
            }
            for (int i = 0; i < rows.length(); i++) {
                JSONObject item = rows.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                LinearLayout row = card(str(item, "name"), join(item, "class_name", "section_name", "status"));
                // Each lambda captures its own item, so every button opens its own exam id.
                button(row, "Open Structure", () -> load(str(item, "id")));
            }
        });
    }

    /**
     * If the response has no "exam" object, edit receives null and shows "Structure unavailable."
     */
    private void load(String id) {
        get("exam_structure", "show", params("id", id), response -> edit(response.optJSONObject("exam")));
    }

    /**
     * Collects the header for an exam that does not exist yet; nothing is sent to the server here,
     * and the values are handed straight to edit.
     */
    private void create() {
        body.removeAllViews();
        LinearLayout c = card("New examination / term", "The reporting end date fixes the pupil roster. Configure subjects on the next screen.");
        Select classSelect = select(c, "Class", refs.optJSONArray("classes"), "id", "name", "board");
        LinearLayout sectionBox = column();
        c.addView(sectionBox);
        // A one-element array lets the listener below swap in a new section Select while the
        // button lambda still reads the current one.
        Select[] sectionRef = new Select[1];
        // Starts with no sections until a class selection fills the list.
        sectionRef[0] = select(sectionBox, "Section", new JSONArray(), "id", "name");
        classSelect.view.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                JSONArray all = refs.optJSONArray("sections");
                JSONArray choices = new JSONArray();
                if (all != null) {
                    for (int i = 0; i < all.length(); i++) {
                        JSONObject row = all.optJSONObject(i);
                        // Keeps only sections whose class_id equals the chosen class id.
                        if (row != null && classSelect.id().equals(str(row, "class_id"))) {
                            choices.put(row);
                        }
                    }
                }
                // Removing the old section control first keeps exactly one section selector in the
                // box.
                sectionBox.removeAllViews();
                sectionRef[0] = select(sectionBox, "Section", choices, "id", "name");
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });
        EditText name = field(c, "Examination name", "Term 1");
        EditText start = date(c, "Reporting starts", str(refs.optJSONObject("session"), "start_date"));
        EditText end = date(c, "Reporting ends / roster date", today());
        button(c, "Choose Subject Components", () -> {
            JSONObject selectedSection = sectionRef[0].row();
            // Rechecks the section's class_id against the chosen class, so a section left over
            // from an earlier class is refused; for example, class 5 selected with a section whose
            // class_id is 4 shows the message.
            if (classSelect.id().isEmpty() || sectionRef[0].id().isEmpty() || !classSelect.id().equals(str(selectedSection, "class_id")) || value(name).isEmpty()) {
                show("Choose a class and a section belonging to that class, and enter a name.");
                return;
            }
            // id 0 and revision 0 mark an unsaved exam, and "{}" rules give edit no
            // office_structure, so no subject starts included and the Release button is not
            // offered because id is not above 0.
            edit(json("id", 0, "revision", 0, "class_id", classSelect.id(), "section_id", sectionRef[0].id(),
                    "session_id", str(refs.optJSONObject("session"), "id"), "name", value(name),
                    "period_start", value(start), "period_end", value(end), "rules_json", "{}"));
        });
        button(c, "Back", this::list);
    }

    /**
     * Asks for the subjects of the exam's class and section as of period_end, then lays out one
     * card per subject, prefilled from the matching saved entry.
     */
    private void edit(JSONObject exam) {
        if (exam == null) {
            show("Structure unavailable.");
            return;
        }
        get("exam_structure", "subjects", params("class_id", str(exam, "class_id"),
                "section_id", str(exam, "section_id"), "period_end", str(exam, "period_end")), data -> {
            JSONObject rules;
            try {
                // The parse happens before the body is cleared, so a bad rules_json leaves the
                // current screen in place and only shows a message.
                rules = new JSONObject(exam.optString("rules_json", "{}"));
            } catch (JSONException ex) {
                show("Saved settings could not be read.");
                return;
            }
            JSONObject structure = rules.optJSONObject("office_structure");
            // existing can still be null when office_structure lacks a subjects array; the loop
            // below checks for that.
            JSONArray existing = structure == null ? new JSONArray() : structure.optJSONArray("subjects");
            // released is true only for state "released"; it decides the revise prompt, the
            // acknowledge_review value and whether Release is offered.
            boolean released = structure != null && "released".equals(structure.optString("state"));
            body.removeAllViews();
            dirty = false;
            LinearLayout top = card(str(exam, "name"), "Save Draft → Release to Teachers → teachers enter marks → principal reviews → result cards. PSEB automatic grading awaits the school criteria.");
            button(top, "Back to Structures", () -> {
                // Unsaved edits need confirmation before returning to the list; a clean editor
                // returns at once.
                if (dirty) confirm("Discard unsaved edits?", "Saved marks will not change.", this::list); else list();
            });
            EditText name = field(top, "Examination name", str(exam, "name"));
            Select layout = select(top, "Print layout", choices("two", "Two per A4 · summary", "two_components", "Two per A4 · components", "one", "One per A4 · summary", "full", "Detailed components"), "id", "name");
            // Falls back to "two" when there is no saved structure or it has no layout key.
            layout.choose(structure == null ? "two" : structure.optString("layout", "two"));
            EditText source = field(top, "School assessment policy / reference", rules.optString("source_note", "School-approved term assessment structure"));
            // The revision reason always starts empty and is only sent with the next save.
            EditText reason = field(top, "Reason for revising a released structure", "");
            List<Subject> controls = new ArrayList<>();
            JSONArray subjects = data.optJSONArray("subjects");
            if (subjects != null) {
                for (int i = 0; i < subjects.length(); i++) {
                    JSONObject subject = subjects.optJSONObject(i);
                    if (subject == null) {
                        continue;
                    }
                    JSONObject old = null;
                    if (existing != null) {
                        // Subjects match by numeric id; the loop does not stop early, so with
                        // duplicate entries the last one wins.
                        for (int j = 0; j < existing.length(); j++) {
                            JSONObject item = existing.optJSONObject(j);
                            if (item != null && item.optLong("subject_id") == subject.optLong("id")) {
                                old = item;
                            }
                        }
                    }
                    Subject row = new Subject();
                    row.id = subject.optLong("id");
                    LinearLayout box = card(str(subject, "name"), "Tick the required components. Grade-only hides numeric scores on the printed card, not in office records.");
                    // A subject starts ticked only when the saved structure already contains it.
                    row.include = check(box, "Include this subject", old != null);
                    JSONObject saved = old == null ? new JSONObject() : old.optJSONObject("components");
                    if (saved == null) saved = new JSONObject();
                    for (int k = 0; k < 4; k++) {
                        // A component is ticked when its key exists in the saved components, and
                        // its maximum is prefilled with the saved text or left empty.
                        row.enabled[k] = check(box, LABELS[k], saved.has(KEYS[k]));
                        row.maximum[k] = field(box, LABELS[k] + " maximum", saved.optString(KEYS[k], ""), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 8);
                        watch(row.maximum[k], () -> dirty = true);
                    }
                    row.grade = check(box, "Grade (automatic)", old != null && old.optBoolean("grade"));
                    row.gradeOnly = check(box, "Show grade only on the result card", old != null && old.optBoolean("grade_only"));
                    // Prefills from the "examination" key, which saving writes only for grade-only
                    // subjects with no components; otherwise it shows 100.
                    row.basis = field(box, "Internal maximum for Grade alone", saved.optString("examination", "100"), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 8);
                    watch(row.basis, () -> dirty = true);
                    controls.add(row);
                }
            }
            LinearLayout save = card("Save & release", "Revising a released structure pauses entry and requires fresh submission/review. Saved marks and published result cards are retained.");
            if (refs.optBoolean("can_manage")) {
                button(save, "Save Draft Structure", () -> {
                    JSONArray payloadSubjects = new JSONArray();
                    for (Subject row : controls) {
                        // Unticked subjects are left out of the payload entirely, which is how a
                        // subject is removed.
                        if (!row.include.isChecked()) continue;
                        JSONObject components = new JSONObject();
                        try {
                            // Maximums are sent as the raw field text without parsing, so a ticked
                            // component with an empty box is sent as an empty string.
                            for (int k = 0; k < 4; k++) if (row.enabled[k].isChecked()) components.put(KEYS[k], value(row.maximum[k]));
                            // The grade basis is stored only when no component is ticked and both
                            // grade boxes are on; for example, basis 50 with nothing else ticked
                            // gives components {"examination":"50"}.
                            if (components.length() == 0 && row.grade.isChecked() && row.gradeOnly.isChecked()) components.put("examination", value(row.basis));
                        } catch (JSONException ex) {
                            show("Check component values.");
                            return;
                        }
                        payloadSubjects.put(json("subject_id", row.id, "components", components,
                                "grade", row.grade.isChecked(), "grade_only", row.gradeOnly.isChecked()));
                    }
                    // Keeps id and revision from the loaded exam; acknowledge_review is true
                    // exactly when an already released structure is being revised.
                    JSONObject payload = json("id", exam.optLong("id"), "revision", exam.optInt("revision"),
                            "class_id", str(exam, "class_id"), "section_id", str(exam, "section_id"), "session_id", str(exam, "session_id"),
                            "period_start", str(exam, "period_start"), "period_end", str(exam, "period_end"),
                            "name", value(name), "source_note", value(source), "acknowledge_review", released,
                            "change_reason", value(reason), "structure", json("subjects", payloadSubjects, "layout", layout.id()));
                    Runnable action = () -> api.modulePost("exam_structure", "save", payload, callback(response -> {
                        dirty = false;
                        // Reloads by the id in the response, which for a new exam (id 0) is the id
                        // the server assigned.
                        load(str(response, "id"));
                        saved(str(response, "message"));
                    }));
                    // Revising a released structure asks for confirmation first; a draft saves
                    // straight away.
                    if (released) confirm("Revise released structure?", "Teacher entry pauses. Marks stay intact and must be reviewed again.", action);
                    else action.run();
                });
                // Release is offered only for a saved exam (id above 0) that is not yet released.
                if (exam.optLong("id") > 0 && !released) {
                    button(save, "Release to Teachers", () -> {
                        // Releasing requires a clean editor, so what is released matches what is
                        // on screen.
                        if (dirty) { show("Save the draft before releasing."); return; }
                        confirm("Release this structure?", "Teachers will receive ready-made sheets for the selected components.", () ->
                                api.modulePost("exam_structure", "release", json("id", exam.optLong("id"), "revision", exam.optInt("revision")), callback(response -> {
                                    load(str(exam, "id"));
                                    saved(str(response, "message"));
                                })));
                    });
                }
            } else {
                // Without manage rights, every input below is disabled and no save or release
                // button exists.
                text(save, "Read-only. Office permissions are required to make changes.", 14, false);
                for (Subject row : controls) {
                    row.include.setEnabled(false); row.grade.setEnabled(false); row.gradeOnly.setEnabled(false); row.basis.setEnabled(false);
                    for (int k = 0; k < 4; k++) { row.enabled[k].setEnabled(false); row.maximum[k].setEnabled(false); }
                }
                name.setEnabled(false); source.setEnabled(false); reason.setEnabled(false); layout.view.setEnabled(false);
            }
            button(save, "Review / Print Result Cards", () -> {
                if (dirty) {
                    show("Save or discard structure edits before opening result cards.");
                    return;
                }
                startActivity(new Intent(this, TeachingRecordsActivity.class).putExtra("feature", "result_cards"));
            });
            // Watchers are attached after the fields are filled, so prefilling does not count as
            // an edit.
            watch(name, () -> dirty = true); watch(source, () -> dirty = true); watch(reason, () -> dirty = true);
            watchLayout(layout);
            // Reset last so the freshly built screen starts clean, whatever fired during
            // construction.
            dirty = false;
        });
    }

    private void watchLayout(Select select) {
        // Captures the selection at attach time; a selection callback for that same value does not
        // mark the screen dirty, and only a different choice does.
        String original = select.id();
        select.view.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) { if (!original.equals(select.id())) dirty = true; }
            @Override public void onNothingSelected(android.widget.AdapterView<?> parent) { }
        });
    }

    /**
     * Widgets for one subject card; the enabled and maximum arrays are indexed like KEYS.
     */
    private static class Subject {
        long id;
        CheckBox include;
        CheckBox[] enabled = new CheckBox[4];
        EditText[] maximum = new EditText[4];
        CheckBox grade;
        CheckBox gradeOnly;
        EditText basis;
    }
}
