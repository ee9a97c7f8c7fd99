/*
 * Parent-facing screen that lists a family's linked children and then shows one child's records,
 * one section at a time, all read-only. load() fetches the bootstrap data and draws the account
 * card; choosing a child stores its id and calls profile(), which requests that child's data for
 * the current page. renderProfile() then draws a header and navigation selector, followed by one
 * section chosen by the section field. The fields student, section and page persist across
 * reloads, so Refresh, paging and switching sections each re-request data with that state. Marks
 * sections filter the returned marks by category and add paging; results also lists result cards.
 */
package me.lanvonor.staffportal;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParentActivity extends LearningActivity {
    /**
     * Id of the child currently shown; empty until one is opened.
     */
    private String student = "";
    /**
     * Which section renderProfile draws; reset to overview whenever a child is opened.
     */
    private String section = "overview";
    /**
     * Marks page requested from the server, starting at 1.
     */
    private int page = 1;
    @Override protected void onCreate(Bundle state) {
        // Loading is skipped if the base class did not create body.
        super.onCreate(state); screen(getString(R.string.app_name) + " · My Children"); if (body != null) load();
    }
    /**
     * Rebuilds the whole screen from the bootstrap response, so it also serves as the return path
     * from a child's profile.
     */
    private void load() {
        api.parentGet("bootstrap", params(), callback(data -> {
            body.removeAllViews();
            LinearLayout account = card("Family account", str(data.optJSONObject("user"), "full_name"));
            final JSONArray children = data.optJSONArray("children");
            if (children == null || children.length() == 0) text(account, "No children are linked. Please contact the school office.", 15, false);
            else {
                Select child = select(account, "Choose your child", children, "id", "full_name", "class_name", "section_name");
                // A remembered child is reselected when returning; otherwise the selector is moved
                // to position 1.
                if (!student.isEmpty()) child.choose(student); else child.view.setSelection(1);
                // Opening a child always restarts at the overview, page 1; an empty selection does
                // nothing.
                button(account, "Open Child Dashboard", () -> { student = child.id(); page = 1; section = "overview"; if (!student.isEmpty()) profile(); });
            }
            // Return to Teaching is only for family accounts, and Change Password only for other
            // account types, so exactly one of the two buttons appears.
            if ("family".equals(api.session().accountType())) button(account, "Return to Teaching", () ->
                api.switchProfile("teacher", callback(response -> { open(LearningHomeActivity.class); finish(); })));
            if (!"family".equals(api.session().accountType())) button(account, "Change Password", () -> open(ChangePasswordActivity.class));
            button(account, "Sign Out", () -> api.logout(callback(response -> login())));
        }));
    }
    private void profile() {
        // Every section and marks page comes from this one request; the section is not sent, only
        // student and page.
        api.parentGet("child", params("student_id", student, "page", String.valueOf(page)), callback(this::renderProfile));
    }
    /**
     * Clears body and redraws everything from the child response; sections other than those
     * handled explicitly fall through to the marks logic at the end.
     */
    private void renderProfile(JSONObject data) {
        body.removeAllViews();
        JSONObject studentInfo = data.optJSONObject("student");
        LinearLayout head = card(str(studentInfo, "full_name"), join(studentInfo, "admission_no", "class_name", "section_name", "roll_no"));
        ImageView photo = new ImageView(this);
        head.addView(photo, new LinearLayout.LayoutParams(dp(96), dp(112)));
        photo.setContentDescription("Student profile photograph");
        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Family accounts add a profile=student parameter to the photo request.
        SchoolImageLoader.load(this, photo, "https://portal.example/admin/mobile/v2/parent.php?action=photo&student_id=" + student +
            ("family".equals(api.session().accountType()) ? "&profile=student" : ""));
        button(head, "Choose Another Child / Account", this::load);
        button(head, "Refresh", this::profile);
        final Select navigation = select(head, "View", choices(
            "overview", "Student Overview", "homework", "Homework", "class_test", "Class Tests",
            "weekly_test", "Weekly Tests", "monthly", "Monthly Assessments", "results", "Examinations & Results",
            "fees", "Fee Balance", "attendance", "Attendance", "timetable", "Timetable"), "id", "name");
        // The saved section is selected before the listener is attached.
        navigation.choose(section);
        navigation.view.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onNothingSelected(AdapterView<?> parent) {}
            @Override public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                // Only a real change of section triggers a reload, which stops the selection event
                // from reloading endlessly; a new section starts again at page 1.
                if (!navigation.id().isEmpty() && !section.equals(navigation.id())) { section = navigation.id(); page = 1; profile(); }
            }
        });
        if (section.equals("overview")) {
            LinearLayout info = card("Student Details", "");
            String[][] fields = {{"full_name","Name"},{"admission_no","Admission number"},{"class_name","Class"},
                {"section_name","Section"},{"roll_no","Roll number"},{"board","Board"},{"status","Enrollment status"}};
            for (String[] field : fields) {
                if (!str(studentInfo, field[0]).isEmpty()) text(info, field[1] + ": " + str(studentInfo, field[0]), 15, false);
            }
            text(info, "Choose a section above for homework, fees, attendance and published results.", 14, false);
            records("Assigned Subjects", data.optJSONArray("subjects"));
            return;
        }
        if (section.equals("timetable")) {
            LinearLayout lessons = column();
            card("Personal Timetable", "").addView(lessons);
            timetable(lessons, data.optJSONArray("timetable"));
            return;
        }
        if (section.equals("fees")) {
            JSONObject fees = data.optJSONObject("fees");
            LinearLayout feeCard = card("Fee Balance", "Read-only information for this child.");
            // A missing fees object and one marked unavailable get different messages; the second
            // shows the server's own message.
            if (fees == null || !fees.optBoolean("available")) {
                text(feeCard, fees == null ? "The school server has not supplied fee information yet. Please contact the office."
                    : str(fees, "message"), 15, false);
                return;
            }
            JSONObject summary = fees.optJSONObject("summary");
            Object balance = summary == null ? null : summary.opt("balance_amount");
            // Prefers balance_amount and falls back to outstanding when it is absent or JSON null.
            if (balance == null || balance == JSONObject.NULL) balance = summary == null ? null : summary.opt("outstanding");
            String display = "Balance unavailable";
            // The value is parsed through its string form, so "1250.5" becomes a rupee amount with
            // two decimals; a non-numeric string keeps the "Balance unavailable" text.
            try { if (balance != null && balance != JSONObject.NULL) {
                display = NumberFormat.getCurrencyInstance(new Locale("en", "IN")).format(new BigDecimal(balance.toString())); }
            } catch (NumberFormatException ignored) {}
            text(feeCard, display, 25, true);
            if (summary != null) NativeJsonRenderer.render(this, card("Fee Summary", ""), summary, null);
            return;
        }
        if (section.equals("attendance")) {
            records("Recent Attendance", data.optJSONArray("attendance"));
            return;
        }
        if (section.equals("homework")) {
            JSONArray homework = data.optJSONArray("homework");
            card("Homework", "Only work assigned to this child is shown.");
            // The empty-state card is added, and the loop below still runs safely over an empty
            // array.
            if (homework == null || homework.length() == 0) card("No homework assigned", "Refresh after the teacher assigns homework.");
            if (homework != null) for (int i = 0; i < homework.length(); i++) {
                JSONObject homeworkItem = homework.optJSONObject(i);
                if (homeworkItem == null) continue;
                LinearLayout homeworkCard = card(str(homeworkItem, "title"), join(homeworkItem,
                    "subject_name", "teacher_name", "assigned_date", "due_date"));
                text(homeworkCard, str(homeworkItem, "instructions"), 15, false);
                // The download button appears only when the item names an attachment, and it
                // requests the file using the child id and the homework id.
                if (!str(homeworkItem, "attachment_name").isEmpty()) button(homeworkCard, "Open Worksheet", () ->
                    download(true, "", "homework_download", params("student_id", student, "id", str(homeworkItem, "id")),
                        str(homeworkItem, "attachment_name")));
            }
            return;
        }
        // Reached for class_test, weekly_test, monthly and results, which all share the marks list
        // of the current page.
        JSONArray marks = data.optJSONArray("marks");
        JSONArray filtered = new JSONArray();
        if (marks != null) for (int i = 0; i < marks.length(); i++) {
            JSONObject row = marks.optJSONObject(i);
            if (row == null) continue;
            String category = str(row, "category");
            boolean match;
            // monthly takes notebook and classroom marks; results takes every category outside the
            // four named ones, for example term_exam; class_test and weekly_test match their own
            // name.
            if (section.equals("monthly")) match = category.equals("notebook") || category.equals("classroom");
            else if (section.equals("results")) match = !category.equals("notebook") && !category.equals("classroom")
                && !category.equals("class_test") && !category.equals("weekly_test");
            else match = section.equals(category);
            if (match) filtered.put(row);
        }
        // The empty message depends on whether the server reports assessment_categories support.
        if (filtered.length() == 0) card("Published Assessments", data.optBoolean("assessment_categories")
            ? "No published marks in this category on this page. Drafts stay private."
            : "Category information is not available from the server yet. Existing published marks remain under Examinations & Results.");
        else records("Published Marks · Page " + page, filtered);
        LinearLayout paging = card("Marks pages", "");
        // Paging keeps the current section and only changes page before refetching.
        if (page > 1) button(paging, "Previous Marks", () -> { page--; profile(); });
        if (data.optBoolean("has_more")) button(paging, "More Marks", () -> { page++; profile(); });
        // Result cards are shown only in the results section, below the marks paging.
        if (!section.equals("results")) return;
        JSONArray cards = data.optJSONArray("result_cards");
        card("Published Result Cards", "");
        if (cards == null || cards.length() == 0) card("No result cards published yet",
            "The school will publish results when they are ready.");
        if (cards != null) for (int i = 0; i < cards.length(); i++) {
            JSONObject resultItem = cards.optJSONObject(i);
            if (resultItem == null) continue;
            LinearLayout row = card(str(resultItem, "exam_name"), "Version " + str(resultItem, "version") + " · " + str(resultItem, "published_at"));
            // Each card is fetched on demand and wrapped in a one-element array for the preview.
            button(row, "View Result", () -> api.parentGet("result_card", params("student_id", student, "id", str(resultItem, "id")),
                callback(result -> ResultCardPreview.show(this, new JSONArray().put(result.optJSONObject("card"))))));
        }
    }
    /**
     * Tells apart a field the server did not send (null) from one it sent empty.
     */
    private void records(String title, JSONArray rows) {
        LinearLayout c = card(title, "");
        if (rows == null) text(c, "This information is not available from the school server yet.", 15, false);
        else if (rows.length() == 0) text(c, "No records have been returned for this child.", 15, false);
        else NativeJsonRenderer.render(this, c, rows, null);
    }
}
