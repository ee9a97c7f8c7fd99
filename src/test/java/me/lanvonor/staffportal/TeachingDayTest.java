/*
 * Robolectric tests that sign in as a teacher or principal and drive the teaching screens by their
 * visible text: the home screen that changes with the role, subject-by-subject homework with
 * withdrawal, the all-class daily review and class-wise student records. Each test starts from
 * home(), which signs in and follows MainActivity on to the teaching home. open() then clicks a
 * labelled button and follows to the screen that click started. The static helpers are shared, and
 * TeachingPlansTest imports home() and open() from here.
 */
package me.lanvonor.staffportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Teaching home, homework, daily class review and class-wise student records. */
public class TeachingDayTest extends PortalTest {
    /** Signs in through the app's start and returns the teaching home it opens. */
    static Activity home(String user, String password) {
        // Signing in comes first so that launching MainActivity routes onward to the teaching
        // home; the assertion fails the test at once if the launch lands on any other activity.
        signIn("staff", user, password);
        Activity home = follow(launch(MainActivity.class));
        assertTrue(home instanceof LearningHomeActivity);
        return home;
    }

    /**
     * Returns the activity started by clicking the button with this label, so the label must match
     * the text the screen shows.
     */
    static Activity open(Activity from, String button) {
        click(from, button);
        return follow(from);
    }

    /**
     * Clicks the index-th (zero-based) TextView whose text equals label exactly, in the order
     * views() collects them, for screens where several cards carry the same button text; an index
     * past the last match throws IndexOutOfBoundsException.
     */
    static void clickNth(Activity activity, String label, int index) {
        List<TextView> all = new ArrayList<>(), hits = new ArrayList<>();
        views(activity.findViewById(android.R.id.content), TextView.class, all);
        for (TextView view : all) if (view.getText().toString().equals(label)) hits.add(view);
        hits.get(index).performClick();
        settle();
    }

    /**
     * Gives the yyyy-MM-dd date that many whole 24-hour spans from now, so 0 is today and -1
     * yesterday; the long constant keeps offset * 86400000 from overflowing int, which would
     * happen beyond about 24 days.
     */
    static String day(int offset) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + offset * 86400000L));
    }

    /**
     * Root view of the most recent dialog Robolectric has recorded, so callers can search the
     * dialog's own views rather than the activity's content.
     */
    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Selects the first entry whose string form equals item, in the first spinner that offers it,
     * then settles so selection listeners have run before the caller goes on; if no spinner offers
     * the entry, the test fails.
     */
    static void chooseIn(View root, String item) {
        List<Spinner> all = new ArrayList<>();
        views(root, Spinner.class, all);
        for (Spinner spinner : all) for (int i = 0; i < spinner.getCount(); i++) {
            if (String.valueOf(spinner.getItemAtPosition(i)).equals(item)) { spinner.setSelection(i); settle(); return; }
        }
        throw new AssertionError("no spinner offers " + item);
    }

    /**
     * Finds a Material text field by its exact hint and returns its EditText, failing the test
     * when no layout under root has that hint.
     */
    static EditText fieldIn(View root, String hint) {
        List<TextInputLayout> all = new ArrayList<>();
        views(root, TextInputLayout.class, all);
        for (TextInputLayout layout : all) if (hint.equals(String.valueOf(layout.getHint()))) return layout.getEditText();
        throw new AssertionError("no field " + hint);
    }

    /**
     * A teacher sees her own tools but none of the principal's review items, and each button
     * starts its expected screen. Switching to the family profile leaves the teaching home. A
     * principal sees the review items but not the teacher's personal ones.
     */
    @Test
    public void teachingHomeFollowsRoleAndPermissions() {
        Activity home = home("teacher", "Teacher@2026");
        String shown = screen(home);
        assertTrue(shown, shown.contains("Welcome, Meera Kaur") && shown.contains("My Class Fee Report"));
        for (String hidden : new String[]{"Principal / Admin Review", "Class-wise Result Reports",
                "Daily Class Review", "Result Cards", "Exam Structure"}) assertFalse(hidden, shown.contains(hidden));
        Object[][] buttons = {{"My Attendance · School Gate & Live Photo", TeacherAttendanceActivity.class},
                {"Class Tests", MarksActivity.class}, {"Weekly Tests", MarksActivity.class}, {"Examinations & Results", MarksActivity.class},
                {"Monthly Assessments", MarksActivity.class},
                {"Homework", HomeworkActivity.class}, {"Teaching Plans", TeachingPlansActivity.class},
                {"Mark Attendance", StudentAttendanceActivity.class}, {"Exam Calendar", TeachingRecordsActivity.class},
                {"My Timetable", TeachingRecordsActivity.class}, {"My Class Fee Report", ModuleActivity.class},
                {"Student Records · Class-wise", StudentRecordsActivity.class},
                {"Student Records, Remarks & Other School Tools", MainActivity.class}, {"Change Password", ChangePasswordActivity.class}};
        for (Object[] button : buttons) {
            click(home, (String) button[0]);
            // getNextStartedActivity removes the intent it returns, so each pass reads the intent
            // started by its own click even though every click is made on the same home.
            assertEquals((String) button[0], ((Class<?>) button[1]).getName(),
                    shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        // Moving to the family profile finishes the teaching home, starts ParentActivity and
        // leaves the session's account type as "family".
        click(home, "My Children · Student Profile");
        assertTrue(home.isFinishing());
        assertTrue(follow(home) instanceof ParentActivity);
        assertEquals("family", api().session().accountType());

        Activity principal = home("principal", "Principal@2026");
        shown = screen(principal);
        assertTrue(shown, shown.contains("Principal / Admin Review · Submitted Marks") && shown.contains("Class-wise Result Reports"));
        assertFalse(shown.contains("My Attendance") || shown.contains("My Children") || shown.contains("My Class Fee Report"));
        assertTrue(open(principal, "Daily Class Review · Homework & Attendance") instanceof DailyReviewActivity);
    }

    /**
     * Homework is written for the class's subjects in turn, English first and then Mathematics ("1
     * of 2", "2 of 2"), and the English step is saved with Diya Sharma's box unticked.
     */
    @Test
    public void homeworkIsWrittenSubjectBySubjectAndWithdrawnWithAReason() {
        Activity homework = open(home("teacher", "Teacher@2026"), "Homework");
        assertTrue(screen(homework).contains("No homework saved yet."));
        click(homework, "Write Homework · Subject by Subject");
        click(homework, "Start Subjects");
        assertTrue(screen(homework).contains("1 of 2 · English"));
        field(homework, "Homework").setText("Read chapter 5 aloud.");
        ((CheckBox) byText(homework.findViewById(android.R.id.content), "Diya Sharma")).setChecked(false);
        click(homework, "Save & Next Subject");
        assertTrue(screen(homework).contains("English homework saved and sent.\n"));
        assertTrue(screen(homework).contains("2 of 2 · Mathematics"));
        field(homework, "Homework").setText("Exercise 4.1, questions 1 to 5.");
        click(homework, "Save & Finish");
        click(homework, "View Saved Homework");
        String list = screen(homework);
        // Both entries carry today's date from day(0), because homework is saved under the day it
        // was written, followed by the teacher's name and the homework text.
        assertTrue(list, list.contains("English · " + day(0) + "\nMeera Kaur\nRead chapter 5 aloud.")
                && list.contains("Mathematics · " + day(0) + "\nMeera Kaur\nExercise 4.1, questions 1 to 5."));

        // The first withdrawal is confirmed with no reason and is refused with a message; the
        // second types a reason into the dialog's first text field before confirming.
        click(homework, "Withdraw Homework");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen(homework).contains("Enter a reason for withdrawing this homework."));
        click(homework, "Withdraw Homework");
        List<EditText> reason = new ArrayList<>();
        // The dialog's decor view is searched rather than the activity's content because the
        // reason field lives in the dialog window.
        views(dialog(), EditText.class, reason);
        reason.get(0).setText("Exercise not yet taught");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // click() hits the first "Withdraw Homework" button, which these assertions show belongs
        // to the Mathematics entry: that entry is marked Withdrawn while the English entry still
        // offers its button.
        assertTrue(screen(homework).contains("Mathematics · " + day(0) + "\nMeera Kaur\nExercise 4.1, questions 1 to 5.\nWithdrawn"));
        assertTrue(screen(homework).contains("Read chapter 5 aloud.\nWithdraw Homework"));
    }

    /**
     * For a chosen date the review lists every class with its unmarked-attendance count and
     * homework totals. For example, Class 5 A has 1 of 3 pupils unmarked and 2 assignments over 2
     * subjects with 4 recipients, while Class 5 B has none sent. On 2026-05-01 Class 5 A shows no
     * unmarked pupils and gives 3 calendar holidays instead.
     */
    @Test
    public void dailyReviewCountsEachClassFromTheRecords() {
        Activity review = open(home("principal", "Principal@2026"), "Daily Class Review · Homework & Attendance");
        field(review, "Date").setText("2026-05-05");
        click(review, "Check All Classes");
        String shown = screen(review);
        assertTrue(shown, shown.contains("Report date: 2026-05-05"));
        assertTrue(shown.contains("Class 5 · A · CBSE\nAttendance: 1 of 3 not marked.\nHomework: 2 assignments, 2 subjects, 4 recipients."));
        assertTrue(shown.contains("Class 5 · B · CBSE\nAttendance: 2 of 2 not marked.\nHomework: none sent for this date."));
        assertTrue(shown.contains("Class 6 · A · PSEB\nAttendance: 1 of 2 not marked.\nHomework: 1 assignments, 1 subjects, 1 recipients."));
        field(review, "Date").setText("2026-05-01");
        click(review, "Check All Classes");
        assertTrue(screen(review).contains("Class 5 · A · CBSE\nAttendance: no unmarked pupils (3 calendar holidays).\nHomework: none"));
    }

    /**
     * The teacher's records list her class as Class 5 CBSE with sections A and B. Opening it shows
     * Class 5 pupils (Aarav Singh, Ishaan Kaur) but not Simran Singh, and tapping a pupil's card
     * opens DetailActivity titled with that pupil's name.
     */
    @Test
    public void studentRecordsListOneClassAndOpenAProfile() {
        Activity records = open(home("teacher", "Teacher@2026"), "Student Records · Class-wise");
        assertTrue(screen(records).contains("Class 5 · CBSE\nSections: A, B\nOpen Class Students"));
        click(records, "Open Class Students");
        String shown = screen(records);
        assertTrue(shown, shown.contains("Aarav Singh") && shown.contains("Ishaan Kaur") && !shown.contains("Simran Singh"));
        // The name is a TextView inside the card, so the walk up the parents reaches the enclosing
        // MaterialCardView, whose click opens the profile.
        View card = byText(records.findViewById(android.R.id.content), "Aarav Singh");
        while (!(card instanceof MaterialCardView)) card = (View) card.getParent();
        card.performClick();
        Activity detail = follow(records);
        // The detail screen must stay open rather than finish straight away, and its toolbar
        // carries the pupil's name.
        assertTrue(detail instanceof DetailActivity && !detail.isFinishing());
        assertEquals("Aarav Singh", ((MaterialToolbar) detail.findViewById(R.id.detail_toolbar)).getTitle().toString());
    }
}
