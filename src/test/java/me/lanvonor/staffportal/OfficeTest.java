/*
 * Covers the staff dashboard and the module screens described by ModuleCatalog and FormCatalog.
 * This includes metrics, module search, pull-to-refresh, role-based module lists, every action
 * chip, record search and details, CSV export, student profile tabs, every add form, form
 * validation, and a repeated support flag. The loops walk the catalogues, so each module and form
 * declared there is opened, filled and checked in turn, except the two module keys skipped. Small
 * helpers open a module by key, tap the clickable card around a text, run toolbar items and hand
 * child results back with receiveResult. Changes made through ApiClient or forms are checked by
 * re-reading lists.
 */
package me.lanvonor.staffportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Pair;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/** Staff dashboard, module screens, record details and catalogue forms against the stand-in. */
public class OfficeTest extends PortalTest {

    @Test
    public void dashboardShowsMetricsAndModulesFiltersRefreshesAndOffersPrivacy() throws Exception {
        signIn("staff", "office", "Office@2026");
        MainActivity main = launch(MainActivity.class);
        assertTrue(screen(main).contains("Rohan"));
        assertEquals("Office Staff  •  Session 2026-27", text(main, R.id.session_text));
        // metric reads the value shown in the card that holds the given label.
        assertEquals("2", metric(main, "Open Tasks"));
        assertEquals("1", metric(main, "Weak Tracker"));
        String modules = text(main.findViewById(R.id.modules_container));
        assertTrue(modules, modules.contains("Admissions") && modules.contains("Fees Collection"));
        // The office role is not offered the user-management module.
        assertFalse(modules, modules.contains("Users & Logins"));

        ((EditText) main.findViewById(R.id.module_search)).setText("fee");
        modules = text(main.findViewById(R.id.modules_container));
        assertTrue(modules, modules.contains("Fees Collection") && modules.contains("Expenditure"));
        assertFalse(modules, modules.contains("Admissions"));

        // A new pending work log created through the API should raise Open Tasks from 2 to 3 after
        // a refresh. ignore() fails the test if the post is refused.
        api().modulePost("office_work", "work_log_create", new JSONObject().put("work_date", "2026-06-01")
                .put("title", "Pending call").put("work_status", "pending_followup"), ignore());
        settle();
        // The refresh listener is read from SwipeRefreshLayout's private mListener field by
        // reflection and called directly, in place of a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.main_refresh))).onRefresh();
        settle();
        assertEquals("3", metric(main, "Open Tasks"));

        tap(byText(main.findViewById(R.id.modules_container), "Expenditure"));
        Intent module = shadowOf(main).getNextStartedActivity();
        // Tapping a module card starts ModuleActivity with that module's key as an extra.
        assertEquals("expenditure", module.getStringExtra("module"));
        menu(main.findViewById(R.id.main_toolbar), "Privacy and data requests");
        Intent privacy = shadowOf(main).getNextStartedActivity();
        // The privacy item starts an activity whose data is the privacy page address.
        assertEquals("https://school-portal.example/app-privacy.html", privacy.getDataString());
    }

    @Test
    public void teacherToolsHideFeeAdjustmentModulesAndLimitFeesToTheirClass() {
        signIn("staff", "teacher", "Teacher@2026");
        // A teacher normally lands on LearningHomeActivity. The staff_tools extra keeps
        // MainActivity showing its module list instead.
        assertTrue(follow(launch(MainActivity.class)) instanceof LearningHomeActivity);
        MainActivity main = launch(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("staff_tools", true));
        String modules = text(main.findViewById(R.id.modules_container));
        assertTrue(modules, modules.contains("Fees Collection") && modules.contains("Fee Payment Status"));
        assertFalse(modules, modules.contains("Van Fee Adjust") || modules.contains("Concessions"));

        tap(byText(main.findViewById(R.id.modules_container), "Fees Collection"));
        Activity fees = follow(main);
        // text() ends each chip label with a newline, so exactly two chips are present, in this
        // order.
        assertEquals("Defaulters\nClasses\n", text(fees.findViewById(R.id.action_chips)));
        click(fees, "Classes");
        String shown = text(fees.findViewById(R.id.module_content));
        // The class list holds only the teacher's own class.
        assertTrue(shown, shown.contains("Class 5"));
        assertFalse(shown, shown.contains("Class 6"));
    }

    @Test
    public void everyModuleChipRendersRecordsFromTheStandIn() {
        signIn("staff", "admin", "Admin@2026");
        for (ModuleCatalog.Module module : ModuleCatalog.all()) {
            if (module.key.equals("gate_pass") || module.key.equals("staff_attendance")) continue;
            ModuleActivity activity = open(module.key);
            android.view.ViewGroup chips = activity.findViewById(R.id.action_chips);
            // The number of chips must equal the number of actions in the catalogue, with the
            // module key as the failure message.
            assertEquals(module.key, module.actions.size(), chips.getChildCount());
            for (int i = 0; i < chips.getChildCount(); i++) {
                // Chips are clicked in order, and chip i's label is taken from action i in the
                // failure message.
                chips.getChildAt(i).performClick();
                settle();
                String shown = text(activity.findViewById(R.id.module_content));
                // A chip passes if its content shows label: value rows, or the export button.
                assertTrue(module.key + " " + module.actions.get(i).label + ":\n" + shown,
                        shown.contains(": ") || shown.contains("Download CSV"));
            }
        }
    }

    @Test
    public void searchSendsTheQueryAndRecordsOpenTheirDetail() {
        signIn("staff", "office", "Office@2026");
        ModuleActivity admissions = open("admissions");
        click(admissions, "Enquiries");
        EditText search = admissions.findViewById(R.id.record_search);
        search.setText("noor");
        // The keyboard's search action sends the query, as the search key on a real keyboard
        // would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        String shown = text(admissions.findViewById(R.id.module_content));
        assertTrue(shown, shown.contains("Noor Kaur"));
        assertFalse(shown, shown.contains("Kabir Malhotra"));
        tap(byText(admissions.findViewById(R.id.module_content), "Noor Kaur"));
        Activity detail = follow(admissions);
        assertTrue(detail instanceof DetailActivity);
        assertTrue(screen(detail), screen(detail).contains("Source: Referral"));

        // Fee report rows carry only the student, so a defaulter opens that student's ledger.
        ModuleActivity fees = open("fees");
        click(fees, "Defaulters");
        tap(byText(fees.findViewById(R.id.module_content), "Diya Sharma"));
        Intent ledger = shadowOf(fees).getNextStartedActivity();
        // The tapped row opens the ledger through the student_id parameter and id 3. Defaulting
        // getLongExtra to 0 would expose a missing id.
        assertEquals("student_ledger", ledger.getStringExtra("action"));
        assertEquals("student_id", ledger.getStringExtra("parameter"));
        assertEquals(3, ledger.getLongExtra("id", 0));
    }

    @Test
    public void exportStartsADownloadOfTheCsvTheStandInBuilds() throws Exception {
        signIn("staff", "office", "Office@2026");
        ModuleActivity export = open("export");
        click(export, "Download CSV");
        ShadowDownloadManager downloads = shadowOf((DownloadManager) export.getSystemService(Activity.DOWNLOAD_SERVICE));
        // Exactly one download request is queued by the tap.
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(portal.url() + "/admin/mobile/v1/export.php?type=students", request.getUri().toString());
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
        // The request's headers are replayed on a plain connection, so the server sees what the
        // download would send, and the body can be read.
        for (Pair<String, String> header : request.getRequestHeaders()) connection.setRequestProperty(header.first, header.second);
        assertEquals(200, connection.getResponseCode());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream input = connection.getInputStream()) {
            input.transferTo(body);
        }
        String csv = body.toString(StandardCharsets.UTF_8.name());
        // The CSV starts with its header row, and class and section appear as separate columns.
        assertTrue(csv, csv.startsWith("admission_no,full_name,class_name") && csv.contains("GV-1003,Diya Sharma,Class 5,A"));
        assertFalse(csv, csv.contains("Neha Gill"));
    }

    @Test
    public void studentProfileTabsAndModuleDetailsShowTheirRecords() {
        signIn("staff", "admin", "Admin@2026");
        Activity profile = openRecord("students", "Students", "Diya Sharma");
        // Each pair holds a profile chip and a line that must appear once that chip is selected.
        String[][] tabs = {{"Profile", "Admission No: GV-1003"}, {"Summary", "Average Percent: 30"},
                {"Fee Balance", "Fee balance: ₹"}, {"Marks", "Test Title: Unit Test 1"},
                {"Trackers", "Scored 30% in Unit Test 1"}, {"Transport", "Stop Name: Kheri Gate"}};
        for (String[] tab : tabs) {
            click(profile, tab[0]);
            assertTrue(tab[0] + ":\n" + screen(profile), screen(profile).contains(tab[1]));
        }
        // Each row holds the module key, the chip, the record title to tap, and a line expected on
        // the detail screen.
        String[][] details = {{"admissions", "Enquiries", "Kabir Malhotra", "Source: Walk-in"},
                {"weak", "Students", "Ishaan Kaur", "Reason: Low marks in Mathematics"},
                {"tests", "Tests", "Spelling Test", "Student Name: Aarav Singh"},
                {"concessions", "Students", "Ishaan Kaur", "Display Name: Staff Ward"},
                {"transport", "Assignments", "Diya Sharma", "Route Name: Route 2 - Kheri"},
                {"users", "Users", "Meera Kaur", "Role Code: teacher"}};
        for (String[] detail : details) {
            String shown = screen(openRecord(detail[0], detail[1], detail[2]));
            assertTrue(detail[0] + ":\n" + shown, shown.contains(detail[3]));
        }
    }

    @Test
    public void everyCatalogueFormPostsAndItsRecordIsListed() {
        signIn("staff", "admin", "Admin@2026");
        // Each pair holds a form key and the chip that lists the records of that form.
        String[][] lists = {{"office_work_log", "Work Logs"}, {"admission_enquiry", "Enquiries"}, {"expenditure", "Report"},
                {"van_rate", "Rates"}, {"concession_type", "Types"}, {"vehicle", "Vehicles"}, {"driver", "Drivers"},
                {"session", "Sessions"}, {"class", "Classes"}, {"subject", "Subjects"}, {"user", "Users"}};
        for (String[] list : lists) {
            FormCatalog.Form form = FormCatalog.find(list[0]);
            ModuleActivity module = open(form.module);
            FormActivity activity = addForm(module, form);
            // The mark gives every form a distinct token, so its new record can be found in the
            // list.
            String mark = "Zq" + form.key;
            for (FormCatalog.Field field : form.fields) {
                // Only required fields without a default are filled. Everything else is left as
                // the form built it.
                if (!field.required || !field.defaultValue.isEmpty()) continue;
                // Values are chosen by kind: a number, a ten-digit phone, a password, or the mark
                // for text. Date keys starting with "end" get a later date than other dates, so a
                // range stays in order.
                field(activity, field.label + " *").setText(
                        field.kind == FormCatalog.Kind.NUMBER ? "2"
                        : field.kind == FormCatalog.Kind.DATE ? (field.key.startsWith("end") ? "2028-03-31" : "2027-04-01")
                        : field.kind == FormCatalog.Kind.PHONE ? "9811111111"
                        : field.kind == FormCatalog.Kind.PASSWORD ? "Start@2026" : mark);
            }
            activity.findViewById(R.id.form_submit).performClick();
            // Forms that require confirmation open a dialog, which is accepted here.
            if (form.confirmationRequired) dialogButton(DialogInterface.BUTTON_POSITIVE);
            settle();
            // A finished form means it saved. Otherwise the message shows form_error.
            assertTrue(form.key + ": " + text(activity, R.id.form_error), activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            // The module receives RESULT_OK for the form intent, reloads, and then lists the new
            // record.
            shadowOf(module).receiveResult(activity.getIntent(), Activity.RESULT_OK, null);
            settle();
            click(module, list[1]);
            String shown = text(module.findViewById(R.id.module_content));
            assertTrue(form.key + ":\n" + shown, shown.contains(mark));
        }
    }

    @Test
    public void formsRefuseMissingFieldsWaitForConfirmationAndShowServerRefusals() {
        signIn("staff", "admin", "Admin@2026");
        FormActivity form = addForm(open("expenditure"), FormCatalog.find("expenditure"));
        form.findViewById(R.id.form_submit).performClick();
        settle();
        // An empty submit stops at local validation, before any confirmation dialog.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Category is required", String.valueOf(layout(form, "Category *").getError()));
        field(form, "Category *").setText("Repairs");
        field(form, "Description *").setText("Fan fixed");
        // "0" fills the required field, so local checks pass and the confirmation opens. The
        // refusal then appears in form_error.
        field(form, "Amount (Rs) *").setText("0");
        form.findViewById(R.id.form_submit).performClick();
        // Declining keeps the form open. The Category error is already cleared because the field
        // was filled.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(form.isFinishing());
        assertNull(layout(form, "Category *").getError());
        form.findViewById(R.id.form_submit).performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Enter an amount above zero.", text(form, R.id.form_error));
        assertFalse(form.isFinishing());
        field(form, "Amount (Rs) *").setText("350");
        form.findViewById(R.id.form_submit).performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
    }

    @Test
    public void flagForSupportFromAProfileListsTheStudentOnce() {
        signIn("staff", "office", "Office@2026");
        Activity profile = openRecord("students", "Students", "Diya Sharma");
        click(profile, "Summary");
        // The first round flags the student. The second round must be refused as a duplicate, and
        // break skips handing back a result.
        for (int round = 0; round < 2; round++) {
            menu(profile.findViewById(R.id.detail_toolbar), "Actions");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
            settle();
            FormActivity form = (FormActivity) follow(profile);
            field(form, "Reason").setText("Needs reading help");
            form.findViewById(R.id.form_submit).performClick();
            dialogButton(DialogInterface.BUTTON_POSITIVE);
            if (round == 1) {
                assertEquals("This student is already flagged for support.", text(form, R.id.form_error));
                break;
            }
            assertTrue(form.isFinishing());
            shadowOf(profile).receiveResult(form.getIntent(), Activity.RESULT_OK, null);
            settle();
            // After the result is handed back, the profile shows the Profile chip again, although
            // Summary was selected before.
            assertTrue(((Chip) byText(profile.findViewById(android.R.id.content), "Profile")).isChecked());
        }
        // The weak-tracker list must hold the student with the reason entered in the first round.
        String shown = text(open("weak").findViewById(R.id.module_content));
        assertTrue(shown, shown.contains("Diya Sharma") && shown.contains("Needs reading help"));
    }

    private static ModuleActivity open(String key) {
        // Launches ModuleActivity for the given catalogue key.
        return launch(ModuleActivity.class, new Intent(app(), ModuleActivity.class).putExtra("module", key));
    }

    /** Opens a module, picks a chip and taps the record with the given title. */
    private static Activity openRecord(String key, String chip, String title) {
        ModuleActivity module = open(key);
        click(module, chip);
        tap(byText(module.findViewById(R.id.module_content), title));
        Activity detail = follow(module);
        assertTrue(detail instanceof DetailActivity);
        return detail;
    }

    /** The Add menu of a module, through the chooser when it offers several forms. */
    private static FormActivity addForm(ModuleActivity module, FormCatalog.Form form) {
        // With several forms in one module, the chooser index is found by matching the key in
        // forModule order. The key must be present, or the loop runs past the end.
        menu(module.findViewById(R.id.module_toolbar), "Add");
        java.util.List<FormCatalog.Form> forms = FormCatalog.forModule(form.module);
        if (forms.size() > 1) {
            int index = 0;
            while (!forms.get(index).key.equals(form.key)) index++;
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
            settle();
        }
        return (FormActivity) follow(module);
    }

    private static void menu(Toolbar toolbar, String title) {
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
                settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Clicks the nearest clickable view around the given one (cards hold the texts). */
    private static void tap(View view) {
        while (!view.isClickable()) view = (View) view.getParent();
        // Settles afterwards so the click's loading and screen start are applied.
        view.performClick();
        settle();
    }

    private static String metric(MainActivity main, String label) {
        // The label's parent is the card. The value sits as the second child of the card's first
        // child group.
        android.view.ViewGroup card = (android.view.ViewGroup) byText(main.findViewById(R.id.metrics_grid), label).getParent();
        return ((TextView) ((android.view.ViewGroup) card.getChildAt(0)).getChildAt(1)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static TextInputLayout layout(Activity activity, String hint) {
        // The EditText's parent's parent is its TextInputLayout, the holder of the field's error.
        return (TextInputLayout) field(activity, hint).getParent().getParent();
    }

    /**
     * Successes are ignored, and any error fails the test with the server's message.
     */
    private static ApiClient.Callback ignore() {
        return new ApiClient.Callback() {
            @Override public void onSuccess(Object data) { }
            @Override public void onError(ApiClient.ApiError error) { throw new AssertionError(error.message); }
        };
    }
}
