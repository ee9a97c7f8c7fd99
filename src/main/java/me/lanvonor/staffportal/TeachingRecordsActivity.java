/*
 * Shows one of three school-record screens picked by the "feature" intent extra: a teacher's
 * weekly timetable, an exam calendar, or result cards. onCreate checks a permission and fetches
 * the feature's reference data into refs, then load builds either a teacher picker or a record
 * list. Each record opens details, and result cards also lead to totals and publishCards. Every
 * screen clears body and rebuilds it, and later steps read refs, so they depend on the first fetch
 * having finished.
 */
package me.lanvonor.staffportal;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeachingRecordsActivity extends LearningActivity {
    private String feature;
    private JSONObject refs;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        feature = getIntent().getStringExtra("feature");
        if (feature == null) feature = "timetable";
        // Any feature other than timetable or exam_calendar is shown as Result Cards and checked
        // against result_cards.view below.
        String title = feature.equals("timetable") ? "My Timetable" : feature.equals("exam_calendar") ? "Exam Calendar" : "Result Cards";
        screen(title);
        // Nothing is fetched when no body was set up by screen.
        if (body == null) return;
        String perm = feature.equals("timetable") ? "" : feature.equals("exam_calendar") ? "attendance.view" : "result_cards.view";
        // refs is stored before load runs because load and details read it.
        if (staff(perm)) get(feature, "refs", params(), j -> { refs = j; load(); });
    }

    private void load() {
        body.removeAllViews();
        LinearLayout c = card(toolbar.getTitle().toString(), "Only records permitted for your school account are available.");
        if (feature.equals("timetable")) {
            Select staff = select(c, "Teacher", refs.optJSONArray("staff"), "id", "full_name", "name");
            if (staff.rows.length() == 1) staff.view.setSelection(1);
            LinearLayout result = column();
            card("Weekly Lessons", "").addView(result);
            // The grid is only requested once a teacher is chosen, and its rows go into the Weekly
            // Lessons column.
            button(c, "Load Timetable", () -> { if (staff.id().isEmpty()) { show("Choose a teacher."); return; } get(feature, "teacher_grid", params("staff_id", staff.id()), j -> timetable(result, j.optJSONArray("rows"))); });
            return;
        }
        get(feature, "list", params(), j -> {
            // Both "rows" and "exams" are accepted as the list key, and shown counts only the rows
            // actually rendered.
            JSONArray rows = j.optJSONArray("rows"); if (rows == null) rows = j.optJSONArray("exams"); int shown = 0;
            // A class_id extra filters result cards only. If it is null or empty, every row is
            // shown: with "7", a row whose class_id is "8" is skipped.
            String selectedClass = getIntent().getStringExtra("class_id");
            if (rows != null) for (int i = 0; i < rows.length(); i++) { JSONObject row = rows.optJSONObject(i); if (row == null) continue; if (feature.equals("result_cards") && selectedClass != null && !selectedClass.isEmpty() && !selectedClass.equals(str(row, "class_id"))) continue; shown++; LinearLayout item = card(join(row, "title", "name", "exam_name"), join(row, "class_name", "section_name", "start_date", "end_date", "status")); button(item, "View Details", () -> details(str(row, "id"))); if (feature.equals("result_cards")) button(item, "View Totals & Grades", () -> totals(str(row, "id"))); }
            // This message also appears when every row was filtered out or the list was missing,
            // whatever the feature.
            if (shown == 0) text(c, "No result structure found for this selection. The office must create and release its examination structure first.", 15, false);
        });
    }

    private void details(String id) {
        get(feature, "show", params("id", id), j -> {
            // The top card is built first so that the buttons added further down attach to it.
            body.removeAllViews(); LinearLayout top = card("Details", ""); button(top, "Back to List", this::load);
            // The record is drawn generically from the whole show response.
            NativeJsonRenderer.render(this, card("School Record", ""), j, null);
            if (feature.equals("result_cards")) {
                button(top, "Published Card History", () -> get(feature, "history", params("id", id), history -> NativeJsonRenderer.render(this, card("Published Versions", ""), history, null)));
            }
            if (feature.equals("result_cards")) {
                button(top, "View Totals & Grades", () -> totals(id)); button(top, "Preview / Print · Choose Layout", () -> get(feature, "preview", params("id", id), preview -> ResultCardPreview.show(this, preview.optJSONArray("cards"))));
                // Approval and publication buttons need both the can_publish flag from refs and an
                // exam object in this response.
                JSONObject exam = j.optJSONObject("exam"); if (refs.optBoolean("can_publish") && exam != null) {
                    // The exam's revision is sent with the approval, and success reloads this
                    // record.
                    button(top, "Approve School Result Policy", () -> confirm("Approve this result policy?", "Confirm the office structure, grade settings and policy reference. Marks still require their separate principal review.", () -> api.modulePost(feature, "approve", json("id", id, "revision", exam.optInt("revision")), callback(r -> { details(id); saved("Result policy approved. Publishing remains a separate action."); }))));
                    button(top, "Review Cards for Parent Publication", () -> get(feature, "preview", params("id", id), cards -> publishCards(id, cards)));
                }
            }
            // The reschedule form appears only for exam calendars the user may mark, and only
            // while revoked_at reads as empty.
            if (feature.equals("exam_calendar") && refs.optBoolean("can_mark") && str(j, "revoked_at").isEmpty()) {
                // Without a plan, the form is skipped but the details already drawn stay.
                JSONObject plan = j.optJSONObject("plan"); if (plan == null) return; JSONArray students = plan.optJSONArray("pupils"); JSONArray papers = plan.optJSONArray("papers");
                LinearLayout c = card("Reschedule a Pupil's Exam", "Choose the pupil and an assigned paper. The server checks attendance and dates.");
                // Papers are offered by their position in the plan; the index is sent back as paper_index.
                Select student = select(c, "Pupil", students, "student_id", "full_name", "student_name", "name"); JSONArray paperChoices = new JSONArray(); if (papers != null) for (int i = 0; i < papers.length(); i++) { JSONObject p = papers.optJSONObject(i); if (p != null) paperChoices.put(json("id", i, "name", join(p, "subject_name", "subject", "date", "title"))); }
                Select paper = select(c, "Paper", paperChoices, "id", "name"); EditText newDate = date(c, "New sitting date", today()); EditText reason = field(c, "Reason", ""); Select originalStatus = select(c, "Original date attendance (if correction needed)", choices("absent", "Absent", "leave", "Leave", "holiday", "Holiday"), "id", "name"); CheckBox confirmed = new CheckBox(this); confirmed.setText("Confirm pupil was present at the new sitting (past/today only)"); c.addView(confirmed);
                // paper.id() is the index stored in paperChoices, so it parses as an int once the
                // empty check passes.
                button(c, "Save Rescheduled Sitting", () -> { if (student.id().isEmpty() || paper.id().isEmpty()) { show("Select pupil and paper."); return; } confirm("Save exam change?", "This updates the exam sitting and any specified attendance correction.", () -> api.modulePost(feature, "reschedule", json("id", id, "student_id", student.id(), "paper_index", Integer.parseInt(paper.id()), "sitting_date", value(newDate), "reason", value(reason), "original_status", originalStatus.id(), "confirm_present", confirmed.isChecked()), callback(r -> details(id)))); });
            }
        });
    }

    private void totals(String id) {
        get(feature, "preview", params("id", id), data -> {
            // The totals and grades come from the same preview request that is used for printing.
            body.removeAllViews(); LinearLayout top = card("Class Results · Totals & Grades", "Calculated from the components linked to the office's result structure. Approval and publication to parents are separate steps."); button(top, "Back to Result Details", () -> details(id));
            // Issues mark the preview as provisional, but the cards are still listed below.
            JSONArray blockers = data.optJSONArray("issues"); if (blockers != null && blockers.length() > 0) { text(top, "Provisional preview — not ready for publication", 16, true); for (int i = 0; i < blockers.length(); i++) text(top, blockers.optString(i), 14, false); }
            JSONArray cards = data.optJSONArray("cards"); if (cards == null || cards.length() == 0) { text(top, "No student results are available for this structure.", 14, false); return; }
            button(top, "Preview / Print Result Cards", () -> ResultCardPreview.show(this, cards));
            // A subject with a null total shows "Pending", and grade_only hides the total. For
            // example, total 42, maximum 50 and grade B give "Maths · 42 / 50 · Grade: B".
            for (int i = 0; i < cards.length(); i++) { JSONObject pupil = cards.optJSONObject(i); if (pupil == null) continue; LinearLayout card = card(str(pupil.optJSONObject("student"), "full_name"), join(pupil, "class", "section", "exam")); JSONArray rows = pupil.optJSONArray("rows"); if (rows != null) for (int j = 0; j < rows.length(); j++) { JSONObject subject = rows.optJSONObject(j); if (subject == null) continue; String total = subject.isNull("total") ? "Pending" : str(subject, "total") + " / " + str(subject, "maximum"); String grade = str(subject, "grade"); text(card, str(subject, "name") + " · " + (subject.optBoolean("grade_only") ? "Grade only" : total) + " · Grade: " + (grade.isEmpty() ? "Pending / not configured" : grade), 15, true); text(card, str(subject, "result"), 13, false); } text(card, "Overall: " + (pupil.isNull("total") ? "Pending — incomplete components" : str(pupil, "total") + " / " + str(pupil, "maximum")), 16, true); JSONArray missing = pupil.optJSONArray("issues"); if (missing != null) for (int j = 0; j < missing.length(); j++) text(card, missing.optString(j), 13, false); }
        });
    }

    /**
     * data is a preview response, and its token is sent back with the publish request.
     */
    private void publishCards(String id, JSONObject data) {
        JSONArray blockers=data.optJSONArray("issues"); JSONArray cards=data.optJSONArray("cards");
        // Any top-level issue blocks publishing completely.
        if(blockers!=null&&blockers.length()>0){ show("Resolve these checks first: "+blockers.toString()); return; }
        LinearLayout c=card("Publish selected result cards", "Preview first. Only selected, complete cards are issued to parents. Published versions are retained.");
        button(c,"Preview / Print",()->ResultCardPreview.show(this,cards));
        List<CheckBox> boxes=new ArrayList<>(); List<Long> ids=new ArrayList<>();
        // boxes and ids are parallel lists with one entry per non-null card. A card with its own
        // issues gets a disabled box and a "pending marks" label.
        if(cards!=null)for(int i=0;i<cards.length();i++){JSONObject p=cards.optJSONObject(i);if(p==null)continue;JSONArray issues=p.optJSONArray("issues");boolean ready=issues==null||issues.length()==0;CheckBox b=new CheckBox(this);b.setText(str(p.optJSONObject("student"),"full_name")+(ready?"":" · pending marks"));b.setEnabled(ready);c.addView(b);boxes.add(b);ids.add(p.optLong("student_id"));}
        EditText reason=field(c,"Publication / correction reason","");
        // Publishing needs at least one checked card and a non-empty reason.
        button(c,"Publish Selected Cards to Parents",()->{JSONArray selected=new JSONArray();for(int i=0;i<boxes.size();i++)if(boxes.get(i).isChecked())selected.put(ids.get(i));if(selected.length()==0||value(reason).isEmpty()){show("Select completed cards and give a publication reason.");return;}
            // After a successful publish, the record's details are reloaded.
            confirm("Publish "+selected.length()+" result cards?","Parents will be able to view these school-issued results. Confirm that you have reviewed the cards.",()->api.modulePost(feature,"publish",json("id",id,"token",str(data,"token"),"student_ids",selected,"reason",value(reason)),callback(r->{details(id);saved("Selected result cards published.");})));});
    }
}
