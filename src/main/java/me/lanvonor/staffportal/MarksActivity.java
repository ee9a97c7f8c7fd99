/*
 * Android screen for creating assessments and for entering, saving, reviewing and publishing pupil
 * marks through "marks" module requests. onCreate loads reference data into refs, then list()
 * fetches the assessments and routes them to one of several views: the exam subject and component
 * drill-down on the results screen, weekly-test slots, or plain assessment cards filtered by mode.
 * Opening a sheet goes through load() and renderSheet(), which keep the current assessment and one
 * Entry per pupil. Save, CSV preview, review, publish, delete and detail edits send that
 * assessment's id and revision, and most reload the sheet afterwards; the dirty flag guards
 * unsaved edits.
 */
package me.lanvonor.staffportal;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarksActivity extends LearningActivity {
    /**
     * True on the twice-monthly observation screen; when it is set, results is forced false in
     * onCreate.
     */
    private boolean monthly;
    /**
     * Examination screen flag; it switches list() to the subject/component drill-down unless the
     * review inbox or report mode is active.
     */
    private boolean results;
    /**
     * Class report mode: list() waits for a class choice and then shows only that class's
     * assessments, with the create button hidden.
     */
    private boolean reportMode;
    /**
     * When true, list() keeps only assessments whose principal review state is "pending"; the
     * inbox button flips it and reloads.
     */
    private boolean reviewInbox;
    /**
     * Reference data from the marks "refs" request: permission flags, classes, sections, subject
     * scopes, feature-ready flags and today's date.
     */
    private JSONObject refs = new JSONObject();
    /**
     * The assessment currently shown by renderSheet; its id and revision go with every write made
     * from the sheet.
     */
    private JSONObject assessment = new JSONObject();
    /**
     * One Entry per pupil row, in the order renderSheet drew them; save() and CSV apply walk this
     * list.
     */
    private final List<Entry> entries = new ArrayList<>();
    /**
     * Either "", "class_test" or "weekly_test"; onCreate turns any other extra, including a
     * missing one, into "".
     */
    private String categoryFilter = "";
    /**
     * Class id chosen in report mode; while it is empty, list() stops after the class picker.
     */
    private String reportClass = "";
    /**
     * Exam-component rows kept for the results drill-down, filled by list() and sorted in place by
     * showExamSubjects.
     */
    private final List<JSONObject> examRows = new ArrayList<>();
    /**
     * Subject key (class:section:subject) of the open subject, so Back from a sheet returns to the
     * same component list.
     */
    private String selectedSubject = "";
    /**
     * Depth in the results drill-down: 0 subjects, 1 components, 2 an open sheet; onBackPressed
     * uses it to step back one level.
     */
    private int examLevel = 0;

    /**
     * Widgets and state for one pupil's row; status and note are null on numeric-only sheets, and
     * selected holds the current status id.
     */
    private class Entry {
        JSONObject pupil;
        Select status;
        EditText marks;
        EditText note;
        String selected;
    }

    /**
     * Reads the mode extras, sets the title, and loads refs before listing; on the results screen
     * an account without can_view_examinations is told so and the activity finishes.
     */
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        monthly = getIntent().getBooleanExtra("monthly", false);
        // Monthly takes precedence, so a request that sets both monthly and results opens the
        // monthly screen.
        results = !monthly && getIntent().getBooleanExtra("results", false);
        categoryFilter = getIntent().getStringExtra("category");
        // Normalises the filter: a null or unknown category extra becomes "", so later equals
        // checks never see null.
        if (!"class_test".equals(categoryFilter)
                && !"weekly_test".equals(categoryFilter)) categoryFilter = "";
        screen(monthly ? "Monthly Assessments"
                : results ? "Examinations & Results"
                : "weekly_test".equals(categoryFilter) ? "Weekly Tests"
                : "class_test".equals(categoryFilter) ? "Class Tests" : "Class & Weekly Tests");
        // Stops before any request when there is no body container or the marks.view staff check
        // fails.
        if (body == null || !staff("marks.view")) return;
        reviewInbox = getIntent().getBooleanExtra("review_inbox", false);
        reportMode = getIntent().getBooleanExtra("class_report", false);
        // The inbox title replaces the one chosen above only after the permission check has
        // passed.
        if (reviewInbox) screen("Principal Review · Submitted Marks");
        get("marks", "refs", null, ref -> {
            refs = ref;
            if (results && !refs.optBoolean("can_view_examinations")) {
                show("Examinations & Results access has not been allowed for this account.");
                finish();
                return;
            }
            list();
        });
    }

    /**
     * Fetches all assessments, rebuilds the screen, and picks one view by mode: report class
     * picker, exam subjects, weekly slots, or filtered cards.
     */
    private void list() {
        get("marks", "list", null, data -> {
            body.removeAllViews();
            // Redrawing the list discards any sheet state, so unsaved edits are no longer tracked
            // once this runs.
            dirty = false;
            LinearLayout box = card(monthly ? "Twice-monthly observations" : "Assessments",
                    "Save marks, then send the completed sheet to the principal for final review.");
            // Create needs can_manage; on the results screen it also needs can_manage_examinations
            // and, when the office exam structure is on, can_create_examinations. It is hidden in
            // report, inbox and weekly-test modes, since weekly tests are created from their
            // slots.
            if (refs.optBoolean("can_manage")
                    && (!results
                        || (refs.optBoolean("can_manage_examinations")
                            && (!refs.optBoolean("office_exam_structure")
                                || refs.optBoolean("can_create_examinations"))))
                    && !reportMode && !reviewInbox && !"weekly_test".equals(categoryFilter)) {
                    button(box, "Create Assessment", this::createForm);
            }
            // In report mode the class picker is drawn first; choosing a class stores it and runs
            // list() again, which then passes the empty check below.
            if (reportMode) {
                text(box, "Class-wise Result Reports · All saved assessments", 18, true);
                Select cls = select(box, "Class", refs.optJSONArray("classes"), "id", "name", "board");
                cls.choose(reportClass);
                button(box, "View Class Results", () -> {
                    reportClass = cls.id();
                    list();
                });
                // With no class chosen, the method returns before the Refresh button and before
                // any rows are drawn.
                if (reportClass.isEmpty()) {
                    text(box, "Choose a class to see subject-wise sheets, review status and every saved pupil score/status.", 14, false);
                    return;
                }
            }
            button(box, "Refresh", this::list);
            // The toggle flips reviewInbox and reloads, so the same button switches between the
            // inbox and the full list.
            if (refs.optBoolean("can_review_marks"))
                button(box, reviewInbox ? "Show All Assessments" : "Principal Review Inbox",
                        () -> { reviewInbox = !reviewInbox; list(); });
            JSONArray rows = data.optJSONArray("assessments");
            int visible = 0;
            // Results view: keep only exam-component rows, and for in-charge accounts only classes
            // listed in refs, then hand off to the subject list instead of drawing cards here.
            if (results && !reviewInbox && !reportMode) {
                examRows.clear();
                if (rows != null) for (int i = 0; i < rows.length(); i++) {
                    JSONObject one = rows.optJSONObject(i);
                    if (one == null || !exam(one)) continue;
                    // In-charge entry accounts see only rows whose class_id matches one of the
                    // classes in refs; the same check is repeated for the plain card list below.
                    if (refs.optBoolean("incharge_entry")) {
                        boolean assigned = false;
                        JSONArray classes = refs.optJSONArray("classes");
                        if (classes != null) for (int c = 0; c < classes.length(); c++)
                            if (str(one, "class_id").equals(str(classes.optJSONObject(c), "id")))
                                assigned = true;
                        if (!assigned) continue;
                    }
                    examRows.add(one);
                }
                showExamSubjects();
                return;
            }
            // Weekly tests outside the inbox are shown as one slot per subject scope for a chosen
            // week rather than as a flat list.
            if ("weekly_test".equals(categoryFilter) && !reviewInbox) {
                weeklySlots(box, rows);
                return;
            }
            if (rows != null) for (int i = 0; i < rows.length(); i++) {
                JSONObject one = rows.optJSONObject(i);
                if (one == null) continue;
                if (refs.optBoolean("incharge_entry")) {
                    boolean assigned = false;
                    JSONArray classes = refs.optJSONArray("classes");
                    if (classes != null) for (int c = 0; c < classes.length(); c++)
                        if (str(one, "class_id").equals(str(classes.optJSONObject(c), "id")))
                            assigned = true;
                    if (!assigned) continue;
                }
                // The inbox shows only sheets whose principal review state is exactly "pending".
                if (reviewInbox && !"pending".equals(str(one.optJSONObject("principal_review"), "state")))
                    continue;
                // Outside the inbox and report mode, TrialFeedbackRules decides whether the
                // category belongs on this screen (monthly, results or tests) and in the chosen
                // test section.
                if (!reviewInbox && !reportMode
                        && (!TrialFeedbackRules.matchesAssessment(str(one, "category"),
                            monthly, results)
                            || !TrialFeedbackRules.matchesTestSection(str(one, "category"), categoryFilter)))
                    continue;
                if (reportMode && !reportClass.equals(str(one, "class_id"))) continue;
                // Counts drawn cards so the empty-state card appears only when every row was
                // filtered out.
                visible++;
                // Exam components have no single date worth showing, so assessment_date is left
                // out of their subtitle.
                LinearLayout c = card(str(one, "exam_name"), exam(one)
                        ? join(one, "class_name", "section_name", "subject_name")
                        : join(one, "class_name", "section_name", "subject_name", "assessment_date"));
                text(c, "Saved pupil entries: " + str(one, "entered_count"), 13, false);
                text(c, join(one, "category_label", "status")
                        + " · Maximum " + str(one, "max_marks"), 14, true);
                text(c, "Principal review: " + str(one.optJSONObject("principal_review"), "state"), 13, false);
                button(c, "Open Marks", () -> load(str(one, "id")));
            }
            // The empty message depends on the screen: the results screen waits for the office to
            // release an exam structure, while other screens suggest creating one.
            if (visible == 0) card("No assessments yet", results
                    ? "The office must release an Exam Structure for your class before you can fill its components."
                    : "Create an assessment for one of your assigned classes.");
        });
    }

    /**
     * Groups exam rows per subject; for example class 3, section 7, subject 12 gives "3:7:12", and
     * rows for IA 1 and Theory of that subject share the key.
     */
    private String subjectKey(JSONObject one) {
        return str(one, "class_id") + ":" + str(one, "section_id") + ":"
                + str(one, "subject_id");
    }

    /**
     * Looks up the subject's sort_order in refs.subject_scopes by class and subject id, also
     * matching the section when the row has one. Unmatched rows, or scopes without sort_order, get
     * Integer.MAX_VALUE and sort after configured subjects.
     */
    private int subjectOrder(JSONObject one) {
        JSONArray scopes = refs.optJSONArray("subject_scopes");
        if (scopes != null) for (int i = 0; i < scopes.length(); i++) {
            JSONObject scope = scopes.optJSONObject(i);
            if (scope != null && str(one, "class_id").equals(str(scope, "class_id"))
                && str(one, "subject_id").equals(str(scope, "id"))
                && (str(one, "section_id").isEmpty()
                    || str(one, "section_id").equals(str(scope, "section_id"))))
                return scope.optInt("sort_order", Integer.MAX_VALUE);
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Adds a shortcut to the result-card screen for non-teacher accounts holding
     * result_cards.view; teachers and accounts without that permission get no button.
     */
    private void resultLink(LinearLayout box, String classId) {
        if (api.session().isTeacher()
                || !api.session().hasPermission("result_cards.view")) return;
        button(box, "Result Cards · Totals & Grades", () -> startActivity(new Intent(this,
                TeachingRecordsActivity.class)
                .putExtra("feature", "result_cards").putExtra("class_id", classId)));
    }

    /**
     * Top level of the results drill-down: sorts exam rows and draws one numbered card per
     * distinct class/section/subject.
     */
    private void showExamSubjects() {
        body.removeAllViews();
        dirty = false;
        // Resetting the level and subject makes Back from here leave the activity through the
        // default handler.
        examLevel = 0;
        selectedSubject = "";
        LinearLayout box = card("Examination Subjects",
                "Open a subject, then select the component released by the office. "
                + "Saved marks remain unchanged.");
        button(box, "Refresh", this::list);
        resultLink(box, "");
        // Sort order is class name, then section name, then configured subject order, then subject
        // name, so the numbering below follows the timetable order within each class.
        examRows.sort(Comparator.comparing((JSONObject one) -> str(one, "class_name"))
                .thenComparing(one -> str(one, "section_name"))
                .thenComparingInt(this::subjectOrder)
                .thenComparing(one -> str(one, "subject_name")));
        // LinkedHashMap with putIfAbsent keeps only the first row of each subject key, in sorted
        // order, as the card's representative; the component rows stay in examRows.
        LinkedHashMap<String, JSONObject> subjects = new LinkedHashMap<>();
        for (JSONObject one : examRows) subjects.putIfAbsent(subjectKey(one), one);
        int number = 0;
        for (Map.Entry<String, JSONObject> entry : subjects.entrySet()) {
            JSONObject one = entry.getValue();
            String key = entry.getKey();
            number++;
            LinearLayout c = card(number + ". " + str(one, "subject_name"),
                    join(one, "class_name", "section_name"));
            // The key is captured per card, so each button opens its own subject's components.
            button(c, "Open Subject", () -> showExamComponents(key));
        }
        if (subjects.isEmpty())
            text(box, "No examination components are available. Ask the office to release your class's Exam Structure.", 14, false);
    }

    /**
     * Second level: lists every exam row sharing the subject key, ordered IA 1, IA 2, Theory,
     * Practical, Examination.
     */
    private void showExamComponents(String key) {
        body.removeAllViews();
        dirty = false;
        examLevel = 1;
        selectedSubject = key;
        LinearLayout box = card("Subject Components",
                "Choose IA 1, IA 2, Theory or Practical from the components configured by "
                + "the office. Approval does not automatically publish results to parents.");
        button(box, "Back to Subjects", this::showExamSubjects);
        List<JSONObject> components = new ArrayList<>();
        for (JSONObject one : examRows) {
            if (key.equals(subjectKey(one))) components.add(one);
        }
        // Unknown categories get 99 and sort last; List.sort is stable, so rows of the same
        // category keep their earlier order.
        components.sort(java.util.Comparator.comparingInt(one -> {
            int order = java.util.Arrays.asList("ia1", "ia2", "theory", "practical",
                    "examination").indexOf(str(one, "category"));
            return order < 0 ? 99 : order;
        }));
        // The first component's class_id scopes the result-card link; with no components no link
        // is drawn.
        if (!components.isEmpty()) resultLink(box, str(components.get(0), "class_id"));
        for (JSONObject one : components) {
            LinearLayout c = card(str(one, "category_label"), join(one, "exam_name",
                    "class_name", "section_name", "subject_name"));
            text(c, "Maximum " + str(one, "max_marks")
                    + " · Saved pupil entries: " + str(one, "entered_count"), 14, false);
            text(c, "Principal review: "
                + str(one.optJSONObject("principal_review"), "state"), 14, true);
            button(c, "Open " + str(one, "category_label") + " Marks",
                    () -> load(str(one, "id")));
        }
    }

    /**
     * On the results screen, Back climbs the drill-down one level (sheet to components, components
     * to subjects), asking first if marks are unsaved; elsewhere the default handler runs.
     */
    @Override public void onBackPressed() {
        if (results && !reviewInbox && !reportMode && examLevel > 0) {
            Runnable go = examLevel == 2 ? () -> showExamComponents(selectedSubject)
                    : this::showExamSubjects;
            if (dirty) confirm("Discard unsaved marks?", "Saved marks remain on the server.", go);
            else go.run();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Submits, approves or returns the saved sheet; unsaved edits block it, because the server
     * reviews the saved version named by revision. After the post the sheet is reloaded and the
     * server's message is shown.
     */
    private void reviewAction(String operation, String note) {
        if (dirty) { show("Save your edited marks first, then send or review the saved sheet."); return; }
        confirm("submit_review".equals(operation)
                ? "Send saved marks to the principal?" : "Confirm principal review?",
                "The saved sheet is reviewed as a whole. This does not publish results to parents.",
                () -> post("marks", operation, params("id", str(assessment, "id"),
                        "revision", str(assessment, "revision"), "review_note", note), result -> {
            load(str(assessment, "id"));
            saved(str(result, "message"));
        }));
    }

    /**
     * Returns the Monday of the week containing a yyyy-MM-dd date, in the same format, or "" when
     * parsing fails.
     */
    private String weekOf(String isoDate) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Strict parsing rejects out-of-range parts such as month 13 instead of rolling them
            // into the next year.
            sdf.setLenient(false);
            Calendar c = Calendar.getInstance();
            c.setTime(sdf.parse(isoDate));
            // Step back to the Monday of the date's week
            int offset = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            c.add(Calendar.DATE, -offset);
            return sdf.format(c.getTime());
        } catch (Exception e) { return ""; }
    }

    /**
     * Weekly-test view: for a chosen week, shows each subject scope with either an entry button or
     * the existing sheets for that week.
     */
    private void weeklySlots(LinearLayout box, JSONArray rows) {
        // Servers without weekly_slots_ready get only a notice, and no slots are drawn.
        if (!refs.optBoolean("weekly_slots_ready")) {
            text(box, "The school server needs the weekly-test update. Existing test records are unchanged.", 15, false);
            return;
        }
        EditText chosenDate = date(box, "Choose a date in the week", str(refs, "today"));
        LinearLayout slots = column();
        box.addView(slots);
        // The redraw reads the date field each time it runs, so Load Week rebuilds the slots for
        // whatever week the field now falls in.
        Runnable draw = () -> {
            slots.removeAllViews();
            String week = weekOf(value(chosenDate));
            text(slots, "Week starting " + week + " · One test per class/section and subject · 10 marks", 15, true);
            JSONArray scopes = refs.optJSONArray("subject_scopes");
            if (scopes == null) return;
            for (int i = 0; i < scopes.length(); i++) {
                JSONObject scope = scopes.optJSONObject(i);
                if (scope == null) continue;
                String className = "", sectionName = "";
                JSONArray classes = refs.optJSONArray("classes");
                JSONArray sections = refs.optJSONArray("sections");
                // Resolves display names by id; if several entries match, the last one wins.
                if (classes != null) for (int j=0;j<classes.length();j++) if (str(scope,"class_id").equals(str(classes.optJSONObject(j),"id"))) className = join(classes.optJSONObject(j), "name", "board");
                if (sections != null) for (int j=0;j<sections.length();j++) if (str(scope,"section_id").equals(str(sections.optJSONObject(j),"id"))) sectionName = str(sections.optJSONObject(j),"name");
                LinearLayout row = column();
                slots.addView(row);
                text(row, className + " · " + sectionName + " · " + str(scope,"name"), 16, true);
                List<JSONObject> matches = new ArrayList<>();
                if (rows != null) for (int j=0;j<rows.length();j++) {
                    JSONObject one = rows.optJSONObject(j);
                    // A sheet fills a slot when it is a weekly test for the same class and
                    // subject, its section is blank or equal, and its date falls in the same
                    // Monday-based week.
                    if (one != null && "weekly_test".equals(str(one,"category"))
                            && str(scope,"class_id").equals(str(one,"class_id"))
                            && (str(one,"section_id").isEmpty() || str(scope,"section_id").equals(str(one,"section_id")))
                            && str(scope,"id").equals(str(one,"subject_id"))
                            && week.equals(weekOf(str(one,"assessment_date")))) matches.add(one);
                }
                if (matches.isEmpty()) {
                    text(row, "Ready to enter · Not yet saved", 13, false);
                    // The slot's week is fixed when the slots are drawn, while the suggested date
                    // is read on click; weeklyForm then checks the date against that fixed week.
                    if (refs.optBoolean("can_manage")) button(row, "Enter Topic, Date & Marks",
                            () -> weeklyForm(scope, week, value(chosenDate)));
                } else {
                    // With two or more sheets in one slot, no create button is offered; each sheet
                    // still gets its own Open button.
                    if (matches.size() > 1) text(row, "Older duplicate sheets exist; no new test can be added. Ask the office to review them.", 13, true);
                    for (JSONObject one : matches) button(row, "Open · " + str(one,"exam_name"), () -> load(str(one,"id")));
                }
            }
        };
        // Draws once right away so the current week appears without pressing Load Week.
        button(box, "Load Week", draw); draw.run();
    }

    /**
     * Creates a weekly test for one scope: the topic doubles as exam name, marks are fixed at
     * maximum 10 and pass 0, and the new id opens its sheet.
     */
    private void weeklyForm(JSONObject scope, String week, String suggestedDate) {
        body.removeAllViews(); dirty = false;
        LinearLayout box = card(str(scope,"name") + " · Weekly Test",
                "Week starting " + week + " · Maximum 10 marks. Save this topic to open its marks sheet.");
        EditText topic = field(box, "Topic", "", InputType.TYPE_CLASS_TEXT, 120);
        EditText day = date(box, "Test date", suggestedDate);
        // Only typing in the topic marks the form dirty; changing the date alone does not.
        watch(topic, () -> dirty = true);
        button(box, "Save Topic & Open Marks", () -> {
            // Rejects an empty topic or a date outside the slot's week; an unparseable date gives
            // "" from weekOf and fails the check.
            if (value(topic).isEmpty() || !week.equals(weekOf(value(day)))) {
                show("Enter the topic and choose a date within this week."); return; }
            post("marks", "create", params("class_id", str(scope,"class_id"),
                "section_id", str(scope,"section_id"), "subject_id", str(scope,"id"),
                "category", "weekly_test", "exam_name", value(topic), "topic", value(topic),
                "assessment_date", value(day), "max_marks", "10", "pass_marks", "0"),
                r -> load(str(r,"id")));
        });
        button(box, "Back to Weekly Tests", () -> {
            // Leaving with a typed topic asks first, because nothing has been saved yet.
            if (dirty) confirm("Discard unsaved topic?", "No marks sheet has been saved yet.", this::list);
            else list();
        });
    }

    /**
     * Form for a new draft assessment with cascading class, section and subject pickers,
     * categories set by screen mode, and mark limits checked before posting.
     */
    private void createForm() {
        body.removeAllViews();
        // Marked dirty before anything is typed, so any check of the flag treats the open form as
        // holding unsaved input.
        dirty = true;
        LinearLayout f = card("New " + (monthly ? "monthly observation" : "assessment"),
            "Select the assigned class, section and subject.");
        Select classes = select(f, "Class", refs.optJSONArray("classes"), "id", "name", "board");
        LinearLayout sectionBox = column();
        f.addView(sectionBox);
        // One-element holders let the listeners below swap in a rebuilt Select while the Create
        // button still reads the current one.
        final Select[] sections = new Select[1];
        sections[0] = select(sectionBox, "Section", new JSONArray(), "id", "name");
        LinearLayout subjectBox = column();
        f.addView(subjectBox);
        final Select[] subjects = new Select[]{ select(subjectBox, "Subject",
                new JSONArray(), "id", "name") };
        // Picking a class rebuilds the section list filtered by class_id and clears subjects, so
        // no stale subject from another class can be submitted.
        classes.view.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onNothingSelected(android.widget.AdapterView<?> parent) { }
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int index, long id) {
                JSONArray all = refs.optJSONArray("sections"); JSONArray filtered = new JSONArray();
                if (all != null) for (int i=0;i<all.length();i++) if (classes.id().equals(str(all.optJSONObject(i),"class_id"))) filtered.put(all.optJSONObject(i));
                sectionBox.removeAllViews(); sections[0] = select(sectionBox, "Section", filtered, "id", "name");
                subjectBox.removeAllViews(); subjects[0] = select(subjectBox,"Subject",new JSONArray(),"id","name");
                sections[0].view.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                    public void onNothingSelected(android.widget.AdapterView<?> parent) { }
                    // Subjects come from subject_scopes matching class and section; refs.subjects
                    // is used only when subject_scopes is missing entirely.
                    public void onItemSelected(android.widget.AdapterView<?> parent, View view, int index, long id) {
                        JSONArray scoped = new JSONArray();
                        JSONArray scopes = refs.optJSONArray("subject_scopes");
                        if (scopes != null) for (int i=0;i<scopes.length();i++) {
                            JSONObject scope = scopes.optJSONObject(i);
                            if (scope != null && classes.id().equals(str(scope,"class_id"))
                                && sections[0].id().equals(str(scope,"section_id")))
                                scoped.put(scope);
                        } else scoped = refs.optJSONArray("subjects");
                        subjectBox.removeAllViews();
                        subjects[0] = select(subjectBox, "Subject",
                            scoped, "id", "name");
                    }
                });
                // A class with exactly one section has it chosen and locked, which saves a step.
                if (filtered.length() == 1) {
                    sections[0].choose(str(filtered.optJSONObject(0), "id"));
                    sections[0].view.setEnabled(false);
                }
            }
        });
        // Likewise, a single assigned class is chosen and locked up front.
        if (classes.rows.length() == 1) {
            classes.choose(str(classes.rows.optJSONObject(0), "id"));
            classes.view.setEnabled(false);
        }
        // Monthly screens offer observations; results offer exam components only when
        // exam_components_ready is set, otherwise a single paper; test screens follow the section
        // filter.
        JSONArray categories = monthly
                ? choices("notebook", "Notebook Completion", "classroom", "Participation & Conduct")
                : results ? (refs.optBoolean("exam_components_ready")
                    ? choices("ia1","IA 1","theory","Theory","ia2","IA 2",
                        "practical","Practical","examination","Other Examination Paper")
                    : choices("examination","Examination Paper"))
                : "weekly_test".equals(categoryFilter) ? choices("weekly_test", "Weekly Test")
                : "class_test".equals(categoryFilter) ? choices("class_test", "Class Test")
                : choices("class_test", "Class Test", "weekly_test", "Weekly Test");
        Select kind = select(f, "Assessment type", categories, "id", "name");
        // On a filtered test screen the type is preselected to the filter's category.
        if (!categoryFilter.isEmpty() && !monthly && !results) kind.choose(categoryFilter);
        // Monthly and results sheets need their own name; class and weekly tests use the topic as
        // the name. Fields that do not apply stay null and are never read, because the checks
        // below test the same mode flags first.
        EditText name = monthly || results ? field(f, "Assessment name", "", InputType.TYPE_CLASS_TEXT, 120) : null;
        EditText topic = results ? null : field(f, "Topic / focus", "", InputType.TYPE_CLASS_TEXT, 120);
        EditText date = results ? null : date(f, "Assessment date",
                str(refs, "today").isEmpty() ? today() : str(refs, "today"));
        // Defaults are 10/0 for monthly observations and 100/33 for other assessments.
        EditText max = field(f, "Maximum marks", monthly ? "10" : "100",
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 8);
        EditText pass = field(f, "Pass marks (0 for no pass/fail)", monthly ? "0" : "33",
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 8);
        EditText monthInput = monthly ? field(f, "Month (YYYY-MM)", month()) : null;
        Select half = monthly ? select(f, "Observation", choices("1", "1st–15th",
                "2", "16th–last day"), "id", "name") : null;
        button(f, "Create Draft", () -> {
            // Every picker must have an id, and the name or topic required by the mode must be
            // filled; the message names what is missing for that mode.
            if (classes.id().isEmpty() || sections[0].id().isEmpty() || subjects[0].id().isEmpty()
                    || kind.id().isEmpty()
                    || ((monthly || results) && value(name).isEmpty()) || (!results && value(topic).isEmpty())) {
                show(results
                    ? "Complete the class, section, subject, type and assessment name."
                    : "Complete the class, section, subject, type and topic"
                        + (monthly ? ", and assessment name." : ".")); return; }
            // Limit rules live in TrialFeedbackRules.validMarksLimits; on failure the message
            // states positive maximum and pass marks between 0 and maximum with up to two
            // decimals.
            if (!TrialFeedbackRules.validMarksLimits(value(max), value(pass))) {
                show("Maximum marks must be positive. Pass marks must be between 0 and maximum marks (up to two decimals)."); return;
            }
            Map<String,String> p = params("class_id", classes.id(),
                    "section_id", sections[0].id(), "subject_id", subjects[0].id(),
                    "category", kind.id(), "exam_name", monthly || results ? value(name) : value(topic),
                    "topic", results ? "" : value(topic), "assessment_date", results ? "" : value(date),
                    "max_marks", value(max), "pass_marks", value(pass));
            // Monthly drafts also carry the month and the half-month observation id.
            if (monthly) { p.put("month", value(monthInput)); p.put("half", half.id()); }
            post("marks", "create", p, result -> load(str(result, "id")));
        });
    }

    /**
     * Fetches one assessment with its roster and draws it as an editable or read-only sheet.
     */
    private void load(String id) {
        get("marks", "show", params("id", id), this::renderSheet);
    }

    /**
     * Rebuilds the marks sheet from a "show" reply: header, one Entry per pupil, and action
     * buttons chosen by the reply's permission flags and the sheet status.
     */
    private void renderSheet(JSONObject data) {
        assessment = data.optJSONObject("assessment");
        // Without an assessment the current screen stays as it is and only a message appears.
        if (assessment == null) { show("Assessment was not returned."); return; }
        body.removeAllViews();
        entries.clear();
        dirty = false;
        // On the results screen an open sheet is level 2, so Back returns to its subject's
        // components.
        if (results && !reviewInbox && !reportMode) examLevel = 2;
        // Inputs are enabled only for managers while the sheet is still a draft; published or
        // submitted sheets are shown read-only.
        boolean editable = data.optBoolean("can_manage") && "draft".equals(str(assessment, "status"));
        LinearLayout top = card(str(assessment,"exam_name"), exam(assessment)
                ? join(assessment, "class_name", "section_name", "subject_name")
                : join(assessment, "class_name", "section_name", "subject_name", "assessment_date"));
        text(top, join(assessment, "category_label", "status") +
                " · Maximum " + str(assessment, "max_marks"), 15, true);
        // Exam components and monthly observations are numeric rosters: marks only, with no status
        // picker or remark field.
        boolean numericRoster = numericSheet();
        text(top, numericRoster
                ? "Year-round assessment · enter marks only. Blank = pending; 0 = zero marks."
                : "Present + blank = pending · 0 = zero marks. "
                  + "Other statuses are recorded without a score.", 13, false);
        text(top, "Principal review: "
                + join(data.optJSONObject("principal_review"), "state", "review_note"), 14, true);
        // Back goes to the component list on the results screen and to the assessment list
        // elsewhere, confirming first when edits are unsaved.
        Runnable back = results && !reviewInbox && !reportMode
                ? () -> showExamComponents(selectedSubject) : this::list;
        button(top, results && !reviewInbox && !reportMode
                ? "Back to Subject Components" : "Back to Assessments", () -> {
            if (dirty) confirm("Discard unsaved marks?", "Your saved draft remains on the server.", back);
            else back.run();
        });
        JSONArray rows = data.optJSONArray("rows");
        if (rows != null) for (int i = 0; i < rows.length(); i++) {
            JSONObject pupil = rows.optJSONObject(i);
            if (pupil == null) continue;
            Entry entry = new Entry();
            entry.pupil = pupil;
            LinearLayout c = card(str(pupil, "full_name"),
                    "Roll " + str(pupil, "roll_no") + " · Admission " + str(pupil, "admission_no"));
            // Six statuses are offered once mark_statuses_ready is set; older servers get only
            // present and absent.
            entry.status = numericRoster ? null
                    : select(c, "Status", refs.optBoolean("mark_statuses_ready")
                        ? choices("present","Present / Enter Marks","absent","Absent",
                            "leave","Leave","os","OS","tng","TNG","game","Game")
                        : choices("present","Present / Enter Marks","absent","Absent"),
                        "id", "name");
            entry.selected = str(pupil, "mark_status");
            // Without a mark_status, the legacy is_absent flag decides; for example is_absent 1
            // gives "absent" and anything else "present".
            if (entry.selected.isEmpty()) entry.selected = pupil.optInt("is_absent") == 1 ? "absent" : "present";
            if (!numericRoster) text(c, "Saved status: " + ("tng".equals(entry.selected)
                    ? "TNG · Test Not Given" : "os".equals(entry.selected) ? "O.S."
                    : entry.selected.toUpperCase(Locale.US)), 14, true);
            if (entry.status != null) {
                entry.status.choose(entry.selected);
                entry.status.view.setEnabled(editable);
            } else if (!"present".equals(entry.selected)) text(c, "An older attendance status exists. Enter a score to replace it; existing records are not changed until you save.", 13, false);
            entry.marks = field(c, "Marks obtained", str(pupil, "marks_obtained"),
                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 8);
            entry.note = numericRoster ? null
                    : field(c, "Teacher remark", str(pupil, "remarks"), InputType.TYPE_CLASS_TEXT, 255);
            // Marks can be typed only on an editable sheet and, where statuses exist, only while
            // the pupil is present.
            entry.marks.setEnabled(editable && (numericRoster || "present".equals(entry.selected)));
            if (entry.note != null) entry.note.setEnabled(editable);
            // One watcher is shared by the marks and remark fields, since any text change only
            // needs to set dirty.
            android.text.TextWatcher watcher = new android.text.TextWatcher() {
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) { }
                public void onTextChanged(CharSequence sequence, int start, int before, int count) { dirty = true; }
                public void afterTextChanged(android.text.Editable editable) { }
            };
            entry.marks.addTextChangedListener(watcher);
            if (entry.note != null) entry.note.addTextChangedListener(watcher);
            if (entry.status != null) {
                entry.status.view.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                    public void onNothingSelected(android.widget.AdapterView<?> parent) { }
                    public void onItemSelected(android.widget.AdapterView<?> parent, View view, int index, long id) {
                        String value = entry.status.id();
                        // Only a real change of status sets dirty, so the listener firing while
                        // the spinner first settles on the saved value does not flag the sheet.
                        if (!value.equals(entry.selected)) {
                            dirty = true; entry.selected = value;
                        }
                        // Switching away from present disables the marks field; save() then sends
                        // an empty score for that pupil.
                        entry.marks.setEnabled(editable && "present".equals(value));
                    }
                });
            }
            entries.add(entry);
        }
        LinearLayout actions = card("Assessment actions", "");
        // Detail edits need a draft, the can_edit_details flag and no unsaved marks, since
        // editDetails replaces the sheet on screen.
        if (editable && data.optBoolean("can_edit_details")) button(actions, "Edit Assessment Details", () -> {
            if (dirty) { show("Save or reload your marks before editing details."); return; }
            editDetails();
        });
        // Deletion opens an inline card for a reason, then a confirmation dialog; the post carries
        // the revision and returns to the list with the server's message.
        if (data.optBoolean("can_delete")) button(actions, "Delete Test (Archive)", () -> {
            if (dirty) { show("Save or reload your marks first."); return; }
            LinearLayout confirm = card("Delete · " + str(assessment,"exam_name"),
                    join(assessment, "class_name", "section_name", "subject_name"));
            EditText reason = field(confirm, "Reason for deletion", "");
            button(confirm, "Confirm Deletion", () -> confirm("Delete this test?",
                str(assessment,"exam_name") + " · "
                + join(assessment,"class_name","section_name")
                + ". It will be hidden from reports and parents. "
                + "Saved marks will be retained for recovery.", () -> post("marks","delete",
                    params("id", str(assessment,"id"), "revision", str(assessment,"revision"),
                        "reason", value(reason)), r -> { list(); saved(str(r,"message")); })));
        });
        if (editable) button(actions, "Save Draft", this::save);
        // The document picker result comes back to onActivityResult under request code 802.
        if (editable) button(actions, "Import CSV for Review", () -> {
            Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                    .addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(open, 802);
        });
        // Buttons for sending to the principal and for approving or returning appear only when the
        // reply's flags allow them; approval also needs a pending review state.
        if (data.optBoolean("can_submit_review"))
            button(actions, "Send to Principal", () -> reviewAction("submit_review", ""));
        if (data.optBoolean("can_review_marks")
                && "pending".equals(str(data.optJSONObject("principal_review"), "state"))) {
            EditText note = field(actions, "Principal review note (required when returning)", "", InputType.TYPE_CLASS_TEXT, 1000);
            button(actions, "Approve Saved Marks", () -> reviewAction("approve_review", value(note)));
            button(actions, "Disapprove / Return to Teacher", () -> reviewAction("return_review", value(note)));
        }
        if (data.optBoolean("can_manage") && data.optBoolean("can_publish")) {
            // On a draft the button publishes; on any other status it reopens. Both need
            // can_manage and can_publish, refuse unsaved edits, and reload the sheet after the
            // post.
            String operation = editable ? "publish" : "reopen";
            button(actions, editable ? "Publish Results to Parents" : "Reopen for Correction", () -> {
                if (dirty) { show("Save the draft before publishing."); return; }
                confirm(editable ? "Publish these results?" : "Reopen this assessment?",
                    editable ? "Parents will be able to see the saved marks. Incomplete sheets cannot be published."
                        : "Results will be hidden from parents until you publish again.",
                    () -> post("marks", operation, params("id", str(assessment,"id"),
                        "revision", str(assessment,"revision")),
                        result -> load(str(assessment,"id"))));
            });
        }
        // The CSV template is fetched for this assessment and saved as marks.csv.
        button(actions, "Download CSV Template", () ->
                download(false, "marks", "template", params("id", str(assessment,"id")), "marks.csv"));
    }

    /**
     * Numeric-roster categories: the five exam components plus the two monthly observation kinds.
     */
    private boolean numericSheet() {
        return java.util.Arrays.asList("ia1", "ia2", "theory", "practical",
                "examination", "notebook", "classroom").contains(str(assessment, "category"));
    }

    /**
     * True for the five examination component categories; these drive the results drill-down and
     * hide dates and topics.
     */
    private boolean exam(JSONObject one) {
        return java.util.Arrays.asList("ia1", "ia2", "theory", "practical", "examination")
                .contains(str(one, "category"));
    }

    /**
     * Edits only the name, topic (for non-exam sheets), maximum and pass marks; Cancel and success
     * both reload the sheet, discarding the form.
     */
    private void editDetails() {
        body.removeAllViews();
        LinearLayout f = card("Correct Assessment Details",
                "Class, subject and roster date remain unchanged to protect saved marks. "
                + "To correct the wrong class/subject, ask an administrator to archive "
                + "the test and create the correct one.");
        EditText name = field(f, "Assessment name", str(assessment,"exam_name"));
        EditText topic = exam(assessment) ? null : field(f, "Topic", str(assessment,"topic"));
        EditText max = field(f, "Maximum marks", str(assessment,"max_marks"));
        EditText pass = field(f, "Pass marks", str(assessment,"pass_marks"));
        button(f, "Save Corrected Details", () -> post("marks", "edit_details",
                params("id", str(assessment,"id"), "revision", str(assessment,"revision"),
                    "exam_name", value(name), "topic", topic == null ? "" : value(topic),
                    "max_marks", value(max), "pass_marks", value(pass)), result -> {
                    load(str(assessment,"id"));
                    saved(str(result, "message"));
                }));
        button(f, "Cancel", () -> load(str(assessment,"id")));
    }

    /**
     * Checks every entry, builds one JSON row per pupil, posts them with the revision, then
     * refetches and redraws the sheet so the view matches what was stored.
     */
    private void save() {
        JSONArray payload = new JSONArray();
        double maximum = assessment.optDouble("max_marks");
        for (Entry entry : entries) {
            // Numeric rosters have no picker, so every pupil is sent as present.
            String status = entry.status == null ? "present" : entry.status.id();
            if (status.isEmpty()) { show("Choose a status for " + str(entry.pupil, "full_name")); return; }
            // Blocks a numeric-roster save that would drop an older non-present status without a
            // score to replace it.
            if (entry.status == null && !"present".equals(entry.selected)
                    && value(entry.marks).isEmpty()) {
                show("Enter marks for " + str(entry.pupil, "full_name")
                        + " before replacing the older attendance status."); return; }
            String mark = value(entry.marks);
            // Blank marks for a present pupil are allowed and stay pending; a filled value must
            // parse, lie in 0 to maximum and match digits with at most two decimals. For example,
            // "7.25" passes while "7.255", ".5" and "1e2" fail.
            if ("present".equals(status) && !mark.isEmpty()) try {
                double n = Double.parseDouble(mark);
                if (!Double.isFinite(n) || n < 0 || n > maximum || !mark.matches("[0-9]+(\\.[0-9]{1,2})?"))
                    throw new NumberFormatException();
            } catch (NumberFormatException ignored) {
                show("Check the marks for " + str(entry.pupil, "full_name")
                        + ". Use 0 to " + maximum + " with up to two decimals."); return;
            }
            // Marks go only with present pupils, is_absent is 1 only for absent, and numeric
            // rosters resend the pupil's stored remark since they have no remark field.
            payload.put(json("student_id", entry.pupil.optLong("student_id"),
                    "marks_obtained", "present".equals(status) ? mark : "",
                    "is_absent", "absent".equals(status) ? 1 : 0,
                    "mark_status", status,
                    "remarks", entry.note == null ? str(entry.pupil, "remarks") : value(entry.note)));
        }
        // An empty roster posts nothing.
        if (payload.length() == 0) { show("There are no pupils to save."); return; }
        post("marks", "save", params("id", str(assessment,"id"),
                "revision", str(assessment,"revision"), "entries", payload.toString()),
                result -> get("marks", "show", params("id", str(assessment,"id")), fresh -> {
                    renderSheet(fresh);
                    saved("Marks saved successfully.");
                }));
    }

    /**
     * Handles the CSV picked from the sheet: copies it off the UI thread into a cache file, sends
     * it for server preview, and applies the checked rows to the screen only after confirmation.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 802 && result == RESULT_OK && data != null && data.getData() != null) {
            loading(true);
            new Thread(() -> {
                try {
                    File cache = new File(getCacheDir(), "image_uploads");
                    // The cache folder is created if needed; failure to create it ends in the
                    // error branch below.
                    if (!cache.exists() && !cache.mkdirs()) throw new IOException("Storage unavailable");
                    File upload = File.createTempFile("marks_", ".csv", cache);
                    try (java.io.InputStream input = getContentResolver().openInputStream(data.getData());
                         java.io.OutputStream output = new java.io.FileOutputStream(upload)) {
                        if (input == null) throw new IOException("Cannot read CSV");
                        byte[] buffer = new byte[8192];
                        int length; long total = 0;
                        // Copies in 8 KB chunks and stops once the running total passes 2,097,152
                        // bytes (2 MB), so an oversized file is never fully copied.
                        while ((length = input.read(buffer)) != -1) {
                            total += length;
                            if (total > 2_097_152) throw new IOException("CSV must be no larger than 2 MB");
                            output.write(buffer, 0, length);
                        }
                    }
                    runOnUiThread(() -> {
                        // The activity may be gone by the time the copy ends, so both UI branches
                        // return early when it is destroyed.
                        if (isDestroyed()) return;
                        loading(false);
                        // The preview request carries the current id and revision; the reply's
                        // entries are the rows the server accepted.
                        api.modulePostMultipart("marks", "preview_csv",
                                params("id", str(assessment, "id"), "revision", str(assessment, "revision")),
                                "csv", upload, "marks.csv", callback(outcome -> {
                            JSONArray rows = outcome.optJSONArray("entries");
                            if (rows == null) return;
                            // Numeric sheets refuse the whole file if any row has a status other
                            // than present, with is_absent 1 counting as absent when mark_status
                            // is missing.
                            if (numericSheet()) for (int i=0;i<rows.length();i++) {
                                JSONObject row = rows.optJSONObject(i);
                                if (row != null && !"present".equals(row.optString("mark_status", row.optInt("is_absent") == 1 ? "absent" : "present"))) { show("Year-round assessment CSV must contain marks only, not attendance statuses."); return; }
                            }
                            confirm("Apply checked CSV to this draft?",
                                    rows.length() + " rows passed server validation. Review the marks on screen, then Save Draft. This does not publish results.",
                                    () -> {
                                // Rows are matched to pupils by student_id; rows with no matching
                                // pupil are ignored and pupils without a row keep their values.
                                for (int i = 0; i < rows.length(); i++) {
                                    JSONObject row = rows.optJSONObject(i);
                                    if (row == null) continue;
                                    for (Entry entry : entries) {
                                        if (entry.pupil.optLong("student_id") == row.optLong("student_id")) {
                                            if (entry.status != null) entry.status.choose(row.optString("mark_status", row.optInt("is_absent") == 1 ? "absent" : "present"));
                                            entry.marks.setText(str(row, "marks_obtained"));
                                            if (entry.note != null) entry.note.setText(str(row, "remarks"));
                                        }
                                    }
                                }
                                // Nothing is stored yet; dirty stays set until the user saves the
                                // draft, and navigation asks before discarding.
                                dirty = true;
                                show("CSV applied to the screen. Review and Save Draft.");
                            });
                        }));
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> {
                        if (isDestroyed()) return;
                        loading(false);
                        // IOException messages such as the size limit reach the user directly; an
                        // exception without a message gets a generic text.
                        show(e.getMessage() == null ? "Unable to read CSV" : e.getMessage());
                    });
                }
            }).start();
        }
    }
}
