/*
 * Drives the teaching screens under Robolectric against the test portal. It finds buttons by their
 * text and fields by their hints, and it reads whole screens as text. The tests cover class-test
 * marks with a CSV export and re-import, principal approval and publication, mark limits and
 * refusal of stale saves, weekly and monthly sheets, timetable and a rescheduled exam sitting,
 * result-card totals and publication, an A4 print preview, and the release of an exam structure.
 * Most tests chain several signed-in users, each through the home helper. A shadow PrintManager
 * records print jobs in a static list that the print test clears before it runs.
 */
package me.lanvonor.staffportal;

import static me.lanvonor.staffportal.TeachingDayTest.chooseIn;
import static me.lanvonor.staffportal.TeachingDayTest.clickNth;
import static me.lanvonor.staffportal.TeachingDayTest.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Marks, result cards, their preview and print, exam structures, timetable and exam calendar. */
public class AssessmentTest extends PortalTest {
    /** Stands in for the system print service: remembers each job the app hands over. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static and shared by every test that installs the shadow, so the print test clears it
         * first.
         */
        static final List<String> JOBS = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            // Each entry is the job name and the media size id, for example "SSM Term Result Cards
            // · ISO_A4".
            JOBS.add(name + " · " + attributes.getMediaSize().getId());
            // No PrintJob is produced; the recorded name and size are all the test checks.
            return null;
        }
    }

    @Test
    public void classTestIsMarkedImportedReviewedAndPublished() throws Exception {
        // open clicks the home button and follows the activity it starts.
        Activity marks = open(home("teacher", "Teacher@2026"), "Class Tests");
        click(marks, "Create Assessment");
        choose(marks, "English");
        field(marks, "Topic / focus").setText("Verbs");
        click(marks, "Create Draft");
        fieldIn(marks, "Aarav Singh", "Marks obtained").setText("45");
        // Only fields that are still empty get 30, so Aarav's 45 stays and every pupil has a mark
        // before saving.
        for (EditText other : fields(marks, "Marks obtained")) if (value(other).isEmpty()) other.setText("30");
        click(marks, "Save Draft");
        assertTrue(screen(marks).contains("Marks saved successfully."));

        click(marks, "Download CSV Template");
        // The template download opens a view intent; its file lives under the cache downloads
        // folder, named by the Uri's last path segment.
        Intent view = shadowOf(marks).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/csv", view.getType());
        File template = new File(marks.getCacheDir(), "downloads/" + view.getData().getLastPathSegment());
        String csv = new String(Files.readAllBytes(template.toPath()), StandardCharsets.UTF_8);
        // Rows end in CRLF; Aarav's row has id 1, status present, mark 45 and empty remarks.
        assertTrue(csv, csv.startsWith("student_id,admission_no,full_name,mark_status,marks_obtained,remarks\r\n")
                && csv.contains("\r\n1,GV-1001,Aarav Singh,present,45,\r\n"));

        File picked = new File(marks.getCacheDir(), "picked.csv");
        // The edited copy changes Aarav's mark from 45 to 41 and adds the remark "Re-checked".
        Files.write(picked.toPath(), csv.replace("present,45,", "present,41,Re-checked").getBytes(StandardCharsets.UTF_8));
        click(marks, "Import CSV for Review");
        pick(marks, picked);
        confirm();
        // The import only fills the screen, so 41 shows in the field before anything is saved.
        assertEquals("41", value(fieldIn(marks, "Aarav Singh", "Marks obtained")));
        assertTrue(screen(marks).contains("CSV applied to the screen. Review and Save Draft."));
        click(marks, "Send to Principal");
        // Sending with unsaved edits is refused, which is why the draft is saved again before
        // sending.
        assertTrue(screen(marks).contains("Save your edited marks first"));
        click(marks, "Save Draft");
        click(marks, "Send to Principal");
        confirm();
        assertTrue(screen(marks).contains("Principal review: pending"));

        // A second user opens the submitted marks and sees the imported 41, which shows the saved
        // draft reached the review.
        Activity inbox = open(home("vprincipal", "Examhead@2026"), "Principal / Admin Review · Submitted Marks");
        clickIn(inbox, "Verbs", "Open Marks");
        assertEquals("41", value(fieldIn(inbox, "Aarav Singh", "Marks obtained")));
        field(inbox, "Principal review note (required when returning)").setText("Checked against the papers");
        click(inbox, "Approve Saved Marks");
        confirm();
        assertTrue(screen(inbox).contains("Principal review: approved · Checked against the papers"));
        Activity report = open(home("vprincipal", "Examhead@2026"), "Class-wise Result Reports");
        choose(report, "Class 5");
        click(report, "View Class Results");
        // The class report lists the assessment by its topic, followed by its class, section and
        // subject line.
        assertTrue(screen(report).contains("Verbs\nClass 5 · A · English · "));

        // Back as the teacher, the approved sheet can now be published to parents.
        marks = open(home("teacher", "Teacher@2026"), "Class Tests");
        clickIn(marks, "Verbs", "Open Marks");
        click(marks, "Publish Results to Parents");
        confirm();
        assertTrue(screen(marks).contains("Class Test · published · Maximum 100"));
        // A published sheet offers reopening for correction.
        assertTrue(screen(marks).contains("Reopen for Correction"));
    }

    @Test
    public void marksLimitsRangesAndStaleSheetsAreRefused() {
        Activity marks = open(home("teacher", "Teacher@2026"), "Class Tests");
        click(marks, "Create Assessment");
        choose(marks, "Mathematics");
        field(marks, "Topic / focus").setText("Fractions");
        String limits = "Maximum marks must be positive. Pass marks must be between 0 and maximum marks (up to two decimals).";
        // Each pair is a maximum and a pass mark: a maximum of 0, a pass of 25 over a maximum of
        // 20, and a pass with three decimals; each gets the same refusal.
        for (String[] wrong : new String[][]{{"0", "0"}, {"20", "25"}, {"20", "7.125"}}) {
            field(marks, "Maximum marks").setText(wrong[0]);
            field(marks, "Pass marks (0 for no pass/fail)").setText(wrong[1]);
            click(marks, "Create Draft");
            assertTrue(screen(marks).contains(limits));
        }
        // The maximum is left at 20 from the last pair, and a pass of 8 is valid, so the draft is
        // created.
        field(marks, "Pass marks (0 for no pass/fail)").setText("8");
        click(marks, "Create Draft");
        // 21 is above the maximum of 20, 7.125 has three decimals, and 1e1 uses exponent form;
        // each is refused for Aarav.
        for (String wrong : new String[]{"21", "7.125", "1e1"}) {
            fieldIn(marks, "Aarav Singh", "Marks obtained").setText(wrong);
            click(marks, "Save Draft");
            assertTrue(screen(marks).contains("Check the marks for Aarav Singh. Use 0 to 20.0 with up to two decimals."));
        }
        // A valid mark is typed but not yet saved, so this sheet still holds the record as it was
        // loaded.
        fieldIn(marks, "Aarav Singh", "Marks obtained").setText("19.5");

        // A second screen corrects the details after the first one loaded the record, so the first
        // sheet's save is refused.
        Activity other = open(home("teacher", "Teacher@2026"), "Class Tests");
        clickIn(other, "Fractions", "Open Marks");
        click(other, "Edit Assessment Details");
        field(other, "Assessment name").setText("Fractions and decimals");
        click(other, "Save Corrected Details");
        assertTrue(screen(other).contains("Assessment details corrected."));
        click(marks, "Save Draft");
        assertTrue(screen(marks).contains("Someone else changed this record. Reload it and try again."));

        // Archiving removes the test from the list while the portal keeps its marks.
        click(other, "Delete Test (Archive)");
        field(other, "Reason for deletion").setText("Entered twice");
        click(other, "Confirm Deletion");
        confirm();
        assertTrue(screen(other).contains("Test archived. Saved marks are retained."));
        assertFalse(screen(other).contains("Fractions"));
    }

    @Test
    public void weeklySlotAndMonthlyObservationOpenTheirSheets() {
        Activity home = home("teacher", "Teacher@2026");
        Activity weekly = open(home, "Weekly Tests");
        // The slot is found by its card title, which joins class, board, section and subject.
        clickIn(weekly, "Class 5 · CBSE · A · English", "Enter Topic, Date & Marks");
        field(weekly, "Topic").setText("Tenses");
        click(weekly, "Save Topic & Open Marks");
        assertTrue(screen(weekly).contains("Tenses\nClass 5 · A · English · "));
        click(weekly, "Back to Assessments");
        // Back on the list, the slot shows as open with its new topic.
        assertTrue(screen(weekly).contains("Open · Tenses"));

        Activity monthly = open(home, "Monthly Assessments");
        click(monthly, "Create Assessment");
        choose(monthly, "English");
        choose(monthly, "Notebook Completion");
        choose(monthly, "16th–last day");
        field(monthly, "Assessment name").setText("Notebook check");
        field(monthly, "Topic / focus").setText("Handwriting");
        click(monthly, "Create Draft");
        String sheet = screen(monthly);
        // The sheet's text is passed as the message, so a failure shows what was drawn.
        assertTrue(sheet, sheet.contains("Notebook Completion · draft · Maximum 10"));
        assertTrue(sheet.contains("Year-round assessment · enter marks only."));
    }

    @Test
    public void timetableAndRescheduledExamSitting() {
        Activity home = home("teacher", "Teacher@2026");
        Activity timetable = open(home, "My Timetable");
        click(timetable, "Load Timetable");
        String week = screen(timetable);
        // The week view lists day, period and subject, then class, section, teacher and room, each
        // on its own line.
        assertTrue(week, week.contains("Weekly Lessons\nMonday\nPeriod 1 · English\nClass 5 · A · Meera Kaur · Room 5A\nPeriod 2 · Mathematics"));
        assertTrue(week.contains("Sunday\nPeriod 1 · Mathematics\nClass 5 · A · Meera Kaur · Room 5A\nRevision lesson"));

        Activity calendar = open(home, "Exam Calendar");
        click(calendar, "View Details");
        choose(calendar, "Diya Sharma");
        choose(calendar, "Mathematics · 2026-09-16 · Paper I");
        choose(calendar, "Absent");
        // This date is before the paper's date of 2026-09-16, so the save must be refused.
        field(calendar, "New sitting date").setText("2026-09-10");
        field(calendar, "Reason").setText("Unwell on the day");
        click(calendar, "Save Rescheduled Sitting");
        confirm();
        assertTrue(screen(calendar).contains("The new sitting cannot be before the original paper date."));
        // A later date, with the presence box ticked, is the attempt expected to succeed.
        field(calendar, "New sitting date").setText("2026-09-21");
        ((CheckBox) byText(calendar.findViewById(android.R.id.content), "Confirm pupil was present")).setChecked(true);
        click(calendar, "Save Rescheduled Sitting");
        confirm();
        String details = screen(calendar);
        assertTrue(details, details.contains("Diya Sharma") && details.contains("2026-09-21") && details.contains("Unwell on the day"));
        // The daily register should carry the sitting as a correction to present, dated on the new
        // day and with the given reason.
        Activity attendance = open(home, "Mark Attendance");
        chooseIn(attendance.findViewById(android.R.id.content), "A");
        click(attendance, "Open Daily Register");
        clickNth(attendance, "Correction History", 1);
        String history = text(dialog());
        assertTrue(history, history.contains("Title: 2026-09-21 · unmarked → present\nReason: Unwell on the day")
                && history.contains("Date: 2026-09-21\nStatus: present"));
    }

    @Test
    public void resultCardTotalsPolicyApprovalAndPublication() {
        Activity cards = open(home("vprincipal", "Examhead@2026"), "Result Cards");
        clickIn(cards, "Term 1", "View Totals & Grades");
        String totals = screen(cards);
        // Before the result policy is approved, totals show only as a provisional preview.
        assertTrue(totals, totals.contains("Provisional preview — not ready for publication\nApprove the school result policy before publishing."));
        assertTrue(totals.contains("Aarav Singh\nClass 5 · A · Term 1\nEnglish · 88 / 100 · Grade: A2\nPass\nMathematics · 88 / 100 · Grade: A2\nPass\nOverall: 176 / 200"));
        // Diya's Mathematics mark is missing, so her grade and overall stay pending and the
        // missing component is named.
        assertTrue(totals.contains("Diya Sharma\nClass 5 · A · Term 1\nEnglish · 67 / 100 · Grade: B2\nPass\nMathematics · Pending · Grade: Pending / not configured\nPending\n"
                + "Overall: Pending — incomplete components\nMathematics: marks pending"));
        click(cards, "Back to Result Details");
        click(cards, "Review Cards for Parent Publication");
        // Publication review is blocked while the policy is unapproved.
        assertTrue(screen(cards).contains("Resolve these checks first"));
        click(cards, "Approve School Result Policy");
        confirm();
        assertTrue(screen(cards).contains("Result policy approved. Publishing remains a separate action."));
        click(cards, "Review Cards for Parent Publication");
        // A pupil with pending marks cannot be selected for publication.
        assertFalse(((CheckBox) byText(cards.findViewById(android.R.id.content), "Diya Sharma · pending marks")).isEnabled());
        ((CheckBox) byText(cards.findViewById(android.R.id.content), "Aarav Singh")).setChecked(true);
        field(cards, "Publication / correction reason").setText("Term 1 results");
        click(cards, "Publish Selected Cards to Parents");
        confirm();
        assertTrue(screen(cards).contains("Selected result cards published."));
        click(cards, "Published Card History");
        String history = screen(cards);
        assertTrue(history, history.contains("Aarav Singh") && history.contains("Term 1 results"));
    }

    @Test
    @Config(shadows = RecordingPrintManager.class)
    public void resultCardPreviewPrintsTheChosenA4Layout() {
        // The job list is static, so it is cleared before this run records into it.
        RecordingPrintManager.JOBS.clear();
        Activity cards = open(home("vprincipal", "Examhead@2026"), "Result Cards");
        clickIn(cards, "Term 1", "View Details");
        click(cards, "Preview / Print · Choose Layout");
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first layout is preselected; the click then picks position 2.
        assertEquals(0, chooser.getListView().getCheckedItemPosition());
        chooser.getListView().performItemClick(null, 2, 2);
        confirm();
        Dialog a4 = ShadowDialog.getLatestDialog();
        List<WebView> found = new ArrayList<>();
        views(a4.getWindow().getDecorView(), WebView.class, found);
        WebView page = found.get(0);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        // The chosen layout sets each card to a full 297mm page, and an unpublished card carries
        // the draft notice.
        assertTrue(html, html.contains("<style>.card{height:297mm;border:0}</style>")
                && html.contains("Student: Aarav Singh") && html.contains("<td>English</td><td>88</td><td>100</td><td>A2</td>")
                && html.contains("DRAFT — not published"));
        // Printing stays disabled until the page has loaded.
        assertFalse(((AlertDialog) a4).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // Simulates the page finishing and its script answering "true", after which the print
        // button can be pressed.
        shadowOf(page).getWebViewClient().onPageFinished(page, null);
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        confirm();
        // Exactly one job must be sent, under this name and with A4 media.
        assertEquals("[SSM Term Result Cards · ISO_A4]", RecordingPrintManager.JOBS.toString());
    }

    @Test
    public void releasedExamStructureReachesTheExaminationsScreen() {
        Activity home = home("vprincipal", "Examhead@2026");
        Activity office = open(home, "Exam Structure · Office Setup");
        click(office, "New Exam Structure");
        choose(office, "Class 6");
        choose(office, "A");
        field(office, "Examination name").setText("Term 2");
        click(office, "Choose Subject Components");
        // Punjabi is included with IA 1 given a maximum, but Theory is ticked without one, so the
        // first save is refused.
        checkIn(office, "Punjabi", "Include this subject");
        checkIn(office, "Punjabi", "IA 1");
        fieldIn(office, "Punjabi", "IA 1 maximum").setText("20");
        checkIn(office, "Punjabi", "Theory");
        checkIn(office, "Punjabi", "Grade (automatic)");
        click(office, "Save Draft Structure");
        assertTrue(screen(office).contains("Give every ticked component a maximum above 0."));
        fieldIn(office, "Punjabi", "Theory maximum").setText("80");
        click(office, "Save Draft Structure");
        // With the Theory maximum filled in, the draft saves and the result is shown as a toast.
        assertEquals("Exam structure saved as a draft.", ShadowToast.getTextOfLatestToast());
        click(office, "Release to Teachers");
        confirm();
        assertEquals("Structure released to teachers.", ShadowToast.getTextOfLatestToast());
        // After release, the structure screen shows these two actions in this order.
        assertTrue(screen(office).contains("Save Draft Structure\nReview / Print Result Cards"));

        Activity exams = open(home, "Examinations & Results");
        clickIn(exams, "Punjabi", "Open Subject");
        String components = screen(exams);
        assertTrue(components, components.contains("IA 1\nTerm 2 · Class 6 · A · Punjabi\nMaximum 20 · Saved pupil entries: 0")
                && components.contains("Theory\nTerm 2 · Class 6 · A · Punjabi\nMaximum 80"));
        clickIn(exams, "IA 1", "Open IA 1 Marks");
        // The principal can open IA 1 marks but gets no Save Draft button.
        assertFalse(screen(exams).contains("Save Draft"));

        Activity teacher = open(home("teacher", "Teacher@2026"), "Examinations & Results");
        clickIn(teacher, "Mathematics", "Open Subject");
        clickIn(teacher, "Theory", "Open Theory Marks");
        // 101 is above Theory's maximum of 100 and is refused; 72 is then saved.
        fieldIn(teacher, "Diya Sharma", "Marks obtained").setText("101");
        click(teacher, "Save Draft");
        assertTrue(screen(teacher).contains("Check the marks for Diya Sharma. Use 0 to 100.0 with up to two decimals."));
        fieldIn(teacher, "Diya Sharma", "Marks obtained").setText("72");
        click(teacher, "Save Draft");
        assertTrue(screen(teacher).contains("Marks saved successfully."));
        Activity cards = open(home("vprincipal", "Examhead@2026"), "Result Cards");
        clickIn(cards, "Term 1", "View Totals & Grades");
        String totals = screen(cards);
        // The saved 72 now shows in Diya's totals in place of the pending Mathematics mark.
        assertTrue(totals, totals.contains("Diya Sharma\nClass 5 · A · Term 1\nEnglish · 67 / 100 · Grade: B2\nPass\nMathematics · 72 / 100"));
    }

    /** Signs in and opens the teaching home. */
    private static Activity home(String user, String password) {
        // Every helper-driven test signs in through this, so each call starts a session for that
        // user.
        signIn("staff", user, password);
        return launch(LearningHomeActivity.class);
    }

    private static Activity open(Activity from, String button) {
        click(from, button);
        // follow returns the activity that the click started.
        return follow(from);
    }

    private static void confirm() {
        // Every confirmation in these tests is the positive dialog button.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** Feeds a real file back as the document picker's content Uri and waits for the server's check. */
    private static void pick(Activity activity, File file) throws Exception {
        // The import must have launched the document picker.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The Uri is built from the file's name, and the content resolver shadow serves the file's
        // bytes for it.
        Uri uri = Uri.parse("content://com.android.providers.downloads.documents/document/" + file.getName());
        shadowOf(app().getContentResolver()).registerInputStream(uri, new FileInputStream(file));
        // The wait ends only when the import shows a new dialog, which marks the server's check as
        // done.
        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        waitUntil(() -> ShadowDialog.getLatestDialog() != before);
        settle();
    }

    /** The card (title and its column) that shows the given title. */
    private static ViewGroup card(Activity activity, String title) {
        // The title's parent is the card column, so lookups stay inside one card even when other
        // cards use the same button text or hint.
        return (ViewGroup) byText(activity.findViewById(android.R.id.content), title).getParent();
    }

    private static void clickIn(Activity activity, String title, String button) {
        byText(card(activity, title), button).performClick();
        settle();
    }

    private static void checkIn(Activity activity, String title, String box) {
        ((CheckBox) byText(card(activity, title), box)).setChecked(true);
    }

    private static EditText fieldIn(Activity activity, String title, String hint) {
        // The first matching field in the card is returned; a card without one fails the test.
        for (EditText field : fields(card(activity, title), hint)) return field;
        throw new AssertionError("no field " + hint + " under " + title);
    }

    private static List<EditText> fields(Activity activity, String hint) {
        return fields(activity.findViewById(android.R.id.content), hint);
    }

    private static List<EditText> fields(View root, String hint) {
        List<TextInputLayout> all = new ArrayList<>();
        List<EditText> out = new ArrayList<>();
        views(root, TextInputLayout.class, all);
        // Matches on the exact hint text; layouts without a hint are skipped.
        for (TextInputLayout layout : all) if (layout.getHint() != null && hint.equals(layout.getHint().toString())) out.add(layout.getEditText());
        return out;
    }

    private static String value(TextView view) {
        return view.getText().toString();
    }
}
