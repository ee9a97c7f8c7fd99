/*
 * Runs class attendance. It loads reference data, builds class, section and date filters, and then
 * shows either a daily roster to mark or a monthly register to read and correct. The roster keeps
 * one Row per pupil. Each status change and note edit recomputes the inherited dirty flag against
 * the values first loaded, and that flag decides whether loading something else must be confirmed.
 * The parameters of whatever is on screen are kept in loaded, so saving and reloading target that
 * roster or register. A save posts every pupil's entry and then re-fetches the same roster, which
 * resets the baseline.
 */
package me.lanvonor.staffportal;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentAttendanceActivity extends LearningActivity {
    /**
     * initial and initialNote are the status and note as loaded, kept so updateDirty can compare
     * the current values against them.
     */
    private static class Row {
        JSONObject student;
        Select status;
        TextView statusLabel;
        EditText note;
        String initial;
        String initialNote;
    }

    private final List<Row> rows = new ArrayList<>();
    private JSONObject refs;
    private Select classes;
    private Select sections;
    private EditText day;
    private LinearLayout list;
    private EditText reason;

    /**
     * Holds the parameters of the roster or monthly register on screen. Save, correction and
     * reload use these, not the current filters, so changing the filters after loading cannot
     * redirect a save.
     */
    private Map<String, String> loaded;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        screen("Class Attendance");
        // Stops without requesting anything when the base screen built no body or the user lacks
        // attendance.view.
        if (body == null || !staff("attendance.view")) return;
        get("attendance", "refs", null, response -> { refs = response; filters(); });
    }

    private void filters() {
        body.removeAllViews();
        LinearLayout controls = card("Your attendance register", "Every pupil starts as Present. Open the register and change only Absent or Leave pupils.");
        // Each change of class rebuilds the Section selector from only the sections whose class_id
        // matches. It reassigns the sections field, so valid() and the load buttons always read
        // the current selector.
        classes = select(controls, "Class", refs.optJSONArray("classes"), "id", "name", "board");
        LinearLayout section = column();
        controls.addView(section);
        sections = select(section, "Section", new JSONArray(), "id", "name");
        classes.view.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override public void onNothingSelected(android.widget.AdapterView<?> parent) {}
            @Override public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                JSONArray all = refs.optJSONArray("sections");
                JSONArray allowed = new JSONArray();
                if (all != null) for (int i = 0; i < all.length(); i++) if (classes.id().equals(str(all.optJSONObject(i), "class_id"))) allowed.put(all.optJSONObject(i));
                section.removeAllViews();
                sections = select(section, "Section", allowed, "id", "name");
                // With exactly one allowed section it is chosen and locked, so the user cannot
                // leave it empty.
                if (allowed.length() == 1) { sections.choose(str(allowed.optJSONObject(0), "id")); sections.view.setEnabled(false); }
            }
        });
        if (classes.rows.length() == 1) {
            classes.choose(str(classes.rows.optJSONObject(0), "id"));
            classes.view.setEnabled(false);
        }
        // Falls back to the device date when the reference data has no "today". The date stays
        // editable only with office_attendance; otherwise it is fixed to that default.
        day = date(controls, "Attendance date", str(refs, "today").isEmpty()?today():str(refs, "today"));
        day.setEnabled(refs.optBoolean("office_attendance"));
        text(controls, "Class in-charges mark today only. Use Holiday planning for the next two days. Other teachers cannot mark attendance.", 13, false);
        button(controls, "Open Daily Register", () -> { if(valid()) discardThen(() -> load(params("class_id", classes.id(), "section_id", sections.id(), "date", value(day)))); });
        EditText holidayDate = date(controls, "Holiday planning date", str(refs, "today"));
        EditText holidayNote = field(controls, "Holiday reason", "");
        // Opens the roster for the holiday planning date, not the attendance date, so pupils can
        // be picked one by one for a holiday.
        button(controls, "Holiday for Selected Students", () -> { if(valid()) discardThen(() -> load(params("class_id", classes.id(), "section_id", sections.id(), "date", value(holidayDate)))); });
        button(controls, "Holiday for Whole Class / Section", () -> { if(valid()) holiday(value(holidayDate), value(holidayNote), false); });
        if (refs.optBoolean("office_attendance")) {
            // The whole-school button skips valid(), because holiday() sends class and section as
            // "0" for the school scope.
            button(controls, "Holiday for Whole School", () -> holiday(value(holidayDate), value(holidayNote), true));
        }
        if (refs.optBoolean("office_attendance")) {
            EditText month = field(controls, "Register month (YYYY-MM)", str(refs, "month"));
            // loaded is set only after the monthly response arrives, so a failed request leaves
            // the previous register's parameters in place.
            button(controls, "View Monthly Register", () -> { if(valid()) discardThen(() -> { Map<String,String> shown = params("class_id", classes.id(), "section_id", sections.id(), "month", value(month)); get("attendance", "monthly", shown, response -> { loaded = shown; monthly(response); }); }); });
        }
        list = column(); body.addView(list);
    }

    private boolean valid() {
        if (classes.id().isEmpty() || sections.id().isEmpty()) { show("Choose a class and section."); return false; }
        return true;
    }

    private void discardThen(Runnable action) {
        // A clean draft runs the action at once; a dirty one runs it only if the user confirms.
        if (dirty) confirm("Replace the current draft?", "Unsaved attendance selections will be lost.", action);
        else action.run();
    }

    private void load(Map<String,String> parameters) {
        get("attendance", "roster", parameters, response -> { loaded = new LinkedHashMap<>(parameters); render(response); });
    }

    private LinearLayout rowCard(String title, String subtitle) {
        // Points body at list for a moment so the card built by card lands in the results list and
        // not in the filter area, then restores it.
        LinearLayout old = body; body = list; LinearLayout result = card(title, subtitle); body = old; return result;
    }

    private void render(JSONObject data) {
        list.removeAllViews(); rows.clear(); dirty = false;
        // Marking needs both the server's can_mark and the local attendance.mark permission;
        // without them, notes are disabled and no action or save controls appear.
        boolean markable = data.optBoolean("can_mark") && api.session().hasPermission("attendance.mark");
        rowCard("Attendance · " + loaded.get("date"), data.optInt("count") + " pupils · corrections keep their history.");
        JSONArray students = data.optJSONArray("rows");
        if (students != null) for (int i=0;i<students.length();i++) {
            JSONObject student = students.optJSONObject(i); if (student==null) continue;
            Row row = new Row(); row.student = student; row.initial = str(student,"attendance_status");
            LinearLayout card = rowCard(str(student,"full_name"), "Roll " + str(student,"roll_no") + " · " + str(student,"admission_no"));
            if (student.has("exam_expected")) text(card, student.optBoolean("exam_expected") ? "Expected for examination" : "Follow the examination calendar for this date.", 13, false);
            row.status = select(card, "Status", data.optBoolean("holiday_only") ? choices("holiday", "Holiday") : choices("present", "Present", "absent", "Absent", "leave", "Leave", "holiday", "Holiday"), "id", "name");
            // An unsaved pupil on a normal roster defaults to Present. On a holiday-only roster an
            // empty status stays unchosen, so such a pupil is left out unless picked.
            if (row.initial.isEmpty() && !data.optBoolean("holiday_only")) row.status.choose("present");
            else row.status.choose(row.initial);
            // Status is changed through the action buttons; the spinner stays
            // hidden as internal form state. Holiday-only rosters have no action buttons, so there
            // the spinner stays visible to pick the pupils who get the holiday.
            if (!data.optBoolean("holiday_only")) row.status.view.setVisibility(View.GONE);
            row.statusLabel = text(card, "Status: " + attendanceLabel(row.status.id()), 16, true);
            // Rows already saved as holiday get no action buttons, so their status can't be
            // changed from this roster.
            if (markable && !data.optBoolean("holiday_only") && !"holiday".equals(row.initial)) {
                LinearLayout actions = column(); card.addView(actions);
                button(actions, "Mark Absent", () -> setAttendanceStatus(row, "absent"));
                button(actions, "Mark Leave", () -> setAttendanceStatus(row, "leave"));
                button(actions, "Restore Present", () -> setAttendanceStatus(row, "present"));
            }
            // Shows attendance_note when it has text and otherwise falls back to the student's
            // "note" field.
            row.note = field(card, "Note", str(student, str(student,"attendance_note").isEmpty()?"note":"attendance_note"));
            row.note.setEnabled(markable);
            // The baseline note is read back from the field after it is filled, so the comparison
            // starts from exactly what is displayed.
            row.initialNote = value(row.note);
            row.status.view.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                @Override public void onNothingSelected(android.widget.AdapterView<?> parent) { updateDirty(); }
                @Override public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) { updateDirty(); }
            });
            watch(row.note, this::updateDirty); rows.add(row);
            button(card, "Correction History", () -> get("attendance", "history", params("student_id", str(student,"student_id")), history -> { LinearLayout b=column(); NativeJsonRenderer.render(this,b,history,null); new com.google.android.material.dialog.MaterialAlertDialogBuilder(this).setTitle("Attendance history").setView(b).setPositiveButton("Close", null).show(); }));
        }
        if (markable) {
            LinearLayout save = rowCard("Save attendance", "Every pupil is already Present. Change only the Absent or Leave exceptions, then save once. A reason is required when changing a previously saved record.");
            reason = field(save, "Correction reason (if changing saved attendance)", "");
            button(save, "Save Selected Attendance", this::save);
        }
        // Runs after the rows are built, because choosing statuses above happens before the
        // listeners and the rows list are fully set up.
        updateDirty();
    }

    private String attendanceLabel(String status) {
        if ("absent".equals(status)) return "Absent";
        if ("leave".equals(status)) return "Leave";
        if ("holiday".equals(status)) return "Holiday";
        // Empty or unknown statuses display as Present, the same default a fresh roster row gets.
        return "Present";
    }

    private void setAttendanceStatus(Row row, String status) {
        // The hidden spinner holds the value that save() sends; the label only mirrors it.
        row.status.choose(status);
        row.statusLabel.setText("Status: " + attendanceLabel(status));
        updateDirty();
    }

    private void updateDirty() {
        dirty = false;
        // Stops at the first changed row, since one change is enough to mark the draft dirty.
        for (Row row : rows) if (TrialFeedbackRules.attendanceChanged(row.initial, row.status.id(), row.initialNote, value(row.note))) { dirty = true; return; }
    }

    private void holiday(String date, String note, boolean school) {
        if (school && !refs.optBoolean("office_attendance")) { show("Only Principal, Admin or Super Admin can declare a whole-school holiday."); return; }
        // The reason must have at least 3 characters after trimming, so "ab" or "  x  " is
        // rejected before the confirm dialog.
        if (note.trim().length() < 3) { show("Enter a holiday reason."); return; }
        confirm(school ? "Apply whole-school holiday?" : "Apply class/section holiday?", "Date: " + date + ". Existing saved attendance will not be overwritten. Unsaved selections will be discarded.",
            () -> post("attendance", "holiday", params("scope", school ? "school" : "class", "class_id", school ? "0" : classes.id(), "section_id", school ? "0" : sections.id(), "date", date, "note", note), response -> { dirty=false; filters(); saved(str(response,"message")); }));
    }

    private void save() {
        JSONArray entries = new JSONArray();
        // Every row with a chosen status is sent, not only changed ones; on a normal roster that
        // is every pupil.
        for (Row row : rows) if (!row.status.id().isEmpty()) entries.put(json("student_id", row.student.optLong("student_id"), "status", row.status.id(), "note", value(row.note)));
        if (entries.length()==0) { show("Select attendance for at least one pupil."); return; }
        // Date, class and section come from loaded, and reason and entries are added on top. The
        // follow-up reload with loaded re-renders the roster, which resets the baselines and the
        // dirty flag.
        Map<String,String> parameters = new LinkedHashMap<>(loaded); parameters.put("reason", value(reason)); parameters.put("entries", entries.toString());
        post("attendance", "save", parameters, response -> get("attendance", "roster", loaded, latest -> { render(latest); saved("Attendance saved successfully."); }));
    }

    private void monthly(JSONObject data) {
        // Empties the roster rows so updateDirty sees nothing to compare; the local rows declared
        // below only shadows the field after this line.
        list.removeAllViews(); dirty=false; rows.clear();
        LinearLayout box = rowCard("Monthly register", "P = Present · A = Absent · L = Leave · H = Holiday · ? = Unmarked · — = Not enrolled");
        JSONArray rows = data.optJSONArray("rows"), days = data.optJSONArray("days");
        if (rows == null || rows.length() == 0) { text(box,"No attendance found.",14,false); return; }
        for (int i=0;i<rows.length();i++) {
            JSONObject row=rows.optJSONObject(i); if(row==null) continue;
            LinearLayout card=rowCard(str(row,"full_name"), str(row,"admission_no"));
            JSONObject values=row.optJSONObject("days"); StringBuilder line=new StringBuilder();
            int present=0, absent=0, leave=0, holiday=0;
            // Each day's code maps as follows: empty becomes "—", "unmarked" becomes "?", "os"
            // becomes "O.S.", "tng" becomes "TNG", and anything else becomes its first letter in
            // upper case, so "leave" shows as "L". The day is labelled by the last two characters
            // of its date, with a line break after every fourth day. Only present, absent, leave
            // and holiday are counted in the totals.
            if(days!=null) for(int j=0;j<days.length();j++){ String date=days.optString(j); String raw=str(values,date); String status=raw.isEmpty()?"—":"unmarked".equals(raw)?"?":"os".equals(raw)?"O.S.":"tng".equals(raw)?"TNG":raw.substring(0,1).toUpperCase(Locale.ROOT); if("present".equals(raw)) present++; else if("absent".equals(raw)) absent++; else if("leave".equals(raw)) leave++; else if("holiday".equals(raw)) holiday++; line.append(date.substring(Math.max(0,date.length()-2))).append(": ").append(status).append("    "); if((j+1)%4==0) line.append('\n'); }
            text(card,line.toString(),15,false); text(card,"Total: "+present+" present · "+absent+" absent · "+leave+" leave · "+holiday+" holiday",14,true);
            if(refs.optBoolean("office_attendance")) button(card,"Correct Monthly Attendance",() -> monthlyCorrection(row,days));
        }
    }

    private void monthlyCorrection(JSONObject row, JSONArray days) {
        LinearLayout form=column(); JSONArray dates=new JSONArray(); if(days!=null) for(int i=0;i<days.length();i++) dates.put(json("id",days.optString(i),"name",days.optString(i)));
        Select date=select(form,"Attendance date",dates,"id","name");
        Select status=select(form,"Correct status",choices("present","Present","absent","Absent","leave","Leave","holiday","Holiday"),"id","name");
        EditText note=field(form,"Note (optional)",""); EditText correctionReason=field(form,"Reason for correction","");
        // Picking a date with a saved status preselects that status. Unmarked or empty days keep
        // whatever was chosen before.
        date.view.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener(){public void onNothingSelected(android.widget.AdapterView<?> p){} public void onItemSelected(android.widget.AdapterView<?> p,View v,int pos,long id){String existing=str(row.optJSONObject("days"),date.id()); if(!existing.isEmpty()&&!"unmarked".equals(existing)) status.choose(existing);}});
        androidx.appcompat.app.AlertDialog dialog=new com.google.android.material.dialog.MaterialAlertDialogBuilder(this).setTitle("Correct · "+str(row,"full_name")).setView(form).setNegativeButton("Cancel",null).setPositiveButton("Save",null).create();
        // The Save listener is attached after the dialog is shown, replacing the default
        // dismiss-on-click, so the dialog stays open when validation fails. It is dismissed only
        // after a successful post.
        dialog.setOnShowListener(shown -> dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if(date.id().isEmpty()||status.id().isEmpty()||value(correctionReason).trim().length()<3){show("Choose the date and status, and enter a correction reason.");return;}
            JSONArray entry=new JSONArray().put(json("student_id",row.optLong("student_id"),"status",status.id(),"note",value(note)));
            // Class and section come from the register on screen. The month to reload is the first
            // 7 characters of the date (YYYY-MM).
            post("attendance","save",params("class_id",loaded.get("class_id"),"section_id",loaded.get("section_id"),"date",date.id(),"reason",value(correctionReason),"entries",entry.toString()),response -> { dialog.dismiss(); get("attendance","monthly",params("class_id",loaded.get("class_id"),"section_id",loaded.get("section_id"),"month",date.id().substring(0,7)),this::monthly); saved("Attendance corrected and recorded in history."); });
        })); dialog.show();
    }
}
