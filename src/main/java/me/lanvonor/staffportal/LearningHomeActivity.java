/*
 * Opens the staff home screen: it checks the session, sends family accounts to their own screen,
 * then loads bootstrap data and builds cards of buttons. The buttons shown depend on session
 * permissions, the teacher role, the bootstrap flags and the allowed module list. Each button
 * either opens another screen, often with an extra choosing its mode, or runs an account request
 * through the shared callback.
 */
package me.lanvonor.staffportal;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import org.json.JSONObject;

/** Staff home screen with teaching, attendance and account tools. */
public class LearningHomeActivity extends LearningActivity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        screen(getString(R.string.app_name) + " · Teaching");
        // Stops here when no session exists; screen() has already started login and finished this
        // screen.
        if (body == null) return; // screen() has started a forced login.
        // Family accounts never see the staff home; they are sent to the parent screen and this
        // one closes.
        if (api.session().isFamily()) { open(ParentActivity.class); finish(); return; }
        api.bootstrap(callback(this::render));
    }

    private void render(JSONObject data) {
        // Clears the previous render so Refresh rebuilds every card from the new data.
        body.removeAllViews();
        JSONObject user = data.optJSONObject("user");
        LinearLayout welcome = card("Welcome, " + str(user, "full_name"),
                "Your classes, daily work and assessments in one place.");
        // Refresh reuses the same render path, and the new buttons are created enabled.
        button(welcome, "Refresh", () -> api.bootstrap(callback(this::render)));

        // The attendance shortcut depends on the role code in the bootstrap data, not on a
        // permission.
        if ("teacher".equals(str(user, "role_code"))) {
            button(welcome, "My Attendance · School Gate & Live Photo",
                    () -> open(TeacherAttendanceActivity.class));
        }
        if (api.session().hasPermission("marks.view")) {
            LinearLayout work = card("Teaching & assessment", "Work with the classes and pupils assigned to your account.");
            // The review inbox needs both a non-teacher account and the review permission;
            // teachers go straight to their own mark entry modes.
            if (!api.session().isTeacher() && api.session().hasPermission("marks.review")) {
                button(work, "Principal / Admin Review · Submitted Marks", () -> startActivity(
                        new Intent(this, MarksActivity.class).putExtra("review_inbox", true)));
            }
            if (!api.session().isTeacher()) {
                button(work, "Class-wise Result Reports", () -> startActivity(
                        new Intent(this, MarksActivity.class).putExtra("class_report", true)));
            }
            button(work, "Class Tests", () -> startActivity(
                    new Intent(this, MarksActivity.class).putExtra("category", "class_test")));
            button(work, "Weekly Tests", () -> startActivity(
                    new Intent(this, MarksActivity.class).putExtra("category", "weekly_test")));
            if (api.session().hasPermission("examination_results.view")) {
                button(work, "Examinations & Results", () -> startActivity(
                        new Intent(this, MarksActivity.class).putExtra("results", true)));
            }
            button(work, "Monthly Assessments", () -> startActivity(
                    new Intent(this, MarksActivity.class).putExtra("monthly", true)));
            button(work, "Homework", () -> open(HomeworkActivity.class));
            button(work, "Teaching Plans", () -> open(TeachingPlansActivity.class));
        }
        if (api.session().hasPermission("attendance.view")) {
            LinearLayout work = card("Class attendance", "Daily register, corrections and examination dates.");
            button(work, "Mark Attendance", () -> open(StudentAttendanceActivity.class));
            button(work, "Exam Calendar", () -> startActivity(new Intent(this, TeachingRecordsActivity.class)
                    .putExtra("feature", "exam_calendar")));
        }
        LinearLayout timetable = card("Your school day", "Weekly timetable includes shared lessons and split subject groups.");
        if (api.session().hasPermission("teacher_records.manage")
                && api.session().hasPermission("attendance.view")) {
            button(timetable, "Daily Class Review · Homework & Attendance",
                    () -> open(DailyReviewActivity.class));
        }
        button(timetable, "My Timetable", () -> startActivity(new Intent(this, TeachingRecordsActivity.class)
                .putExtra("feature", "timetable")));
        if (api.session().hasPermission("result_cards.view")) {
            button(timetable, "Result Cards", () -> startActivity(new Intent(this, TeachingRecordsActivity.class)
                    .putExtra("feature", "result_cards")));
            // Exam setup is gated by a bootstrap flag on top of the result-card permission.
            if (data.optBoolean("can_manage_exam_structure")) {
                button(timetable, "Exam Structure · Office Setup",
                        () -> open(ExamStructureActivity.class));
            }
        }

        LinearLayout account = card("School tools & account", "");
        if (api.session().isTeacher() && api.session().hasPermission("fees.view")) {
            button(account, "My Class Fee Report", () -> startActivity(
                    new Intent(this, ModuleActivity.class)
                            .putExtra("module", "fee_payment_status")));
        }
        // Module shortcuts are only considered when the bootstrap data carries a modules array;
        // each recognised key adds at most one button.
        if (data.optJSONArray("modules") != null) {
            for (ModuleCatalog.Module module : ModuleCatalog.allowed(data)) {
                if ("students".equals(module.key)) {
                    button(account, "Student Records · Class-wise", () -> open(StudentRecordsActivity.class));
                }
                if ("gate_pass".equals(module.key)) {
                    button(account, "Gate Pass", () -> open(GatePassActivity.class));
                }
                if ("staff_attendance".equals(module.key)) {
                    button(account, "Staff Attendance", () -> open(StaffAttendanceActivity.class));
                }
            }
        }
        // Always shown, whatever the permissions, as the entry to the remaining staff tools.
        button(account, "Student Records, Remarks & Other School Tools",
                () -> startActivity(new Intent(this, MainActivity.class)
                        .putExtra("staff_tools", true)));
        if (api.session().familyAvailable()) {
            button(account, "My Children · Student Profile",
                    () -> api.switchProfile("student", callback(r -> { open(ParentActivity.class); finish(); })));
        }
        button(account, "Change Password", () -> open(ChangePasswordActivity.class));
        // Sign-out asks for confirmation, then logs out and returns to login once the server
        // confirms.
        button(account, "Sign Out", () -> confirm("Sign out?", "You will need your school login to return.",
                () -> api.logout(callback(r -> login()))));
    }
}
