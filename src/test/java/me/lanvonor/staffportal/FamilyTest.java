/*
 * Tests the family side of the portal under Robolectric with native graphics, so drawn bitmaps can
 * be compared pixel by pixel. Staff data is prepared through send, which calls the app's ApiClient
 * directly and waits for the reply, and through as, which swaps the signed-in staff user. The
 * family screens are then driven by clicks and choices. section picks an entry in the View list
 * and returns the drawn text, and photo finds the child's picture by its content description.
 */
package me.lanvonor.staffportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The family view of a child: sections, worksheet, published marks and result cards, fees, paging, profile switch. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FamilyTest extends PortalTest {
    /** FileProvider keeps its roots in a static cache; other tests in this sandbox have other data folders. */
    @Test
    public void parentFollowsAChildThroughEverySection() throws Exception {
        // The class teacher and the principal publish Term 1's IA 1 marks and Aarav's result card.
        signIn("staff", "teacher", "Teacher@2026");
        // Staff setup runs through the app's own API. The teacher saves IA 1 marks for students 1,
        // 3 and 150, and Aarav's 18 is the mark the parent later sees.
        send("marks", "save", "id", 1, "entries", "[{\"student_id\":1,\"marks_obtained\":\"18\"},"
                + "{\"student_id\":3,\"marks_obtained\":\"15\"},{\"student_id\":150,\"marks_obtained\":\"12\"}]");
        // The marks go to review, and the exam head approves both them and result card 1 before
        // anything is published.
        send("marks", "submit_review", "id", 1);
        as("vprincipal", "Examhead@2026");
        send("marks", "approve_review", "id", 1);
        send("result_cards", "approve", "id", 1);
        // Publishing needs the token returned by a fresh preview, and it limits the card to
        // student 1.
        send("result_cards", "publish", "id", 1, "token", send("result_cards", "preview", "id", 1).getString("token"),
                "student_ids", new JSONArray().put(1), "reason", "Term 1 results");
        as("teacher", "Teacher@2026");
        // Back as the teacher, the approved marks are published.
        send("marks", "publish", "id", 1);
        // Clearing the session makes MainActivity open the login screen instead of a signed-in
        // home.
        api().session().clear();

        Activity login = follow(launch(MainActivity.class));
        // This switches the form to family sign-in before the fields are filled.
        byText(login.findViewById(android.R.id.content), "Parent / Family").performClick();
        ((TextView) login.findViewById(R.id.username_input)).setText("parent");
        ((TextView) login.findViewById(R.id.password_input)).setText("Parent@2026");
        login.findViewById(R.id.login_button).performClick();
        settle();
        // The family home is reached by following two started activities from the login screen.
        Activity parent = follow(follow(login));
        assertTrue(screen(parent).contains("Family account\nGurpreet Singh\nChoose your child"));
        // With no child chosen, the dashboard opens for Aarav, admission GV-1001.
        click(parent, "Open Child Dashboard");
        String shown = screen(parent);
        assertTrue(shown, shown.contains("Admission number: GV-1001") && shown.contains("Board: CBSE")
                && shown.contains("English\nName: English\nCode: ENG\nTeacher Name: Meera Kaur"));
        Bitmap photo = ((BitmapDrawable) photo(parent).getDrawable()).getBitmap();
        // A 4 by 5 bitmap with the expected pixel shows the child's stored photo was decoded,
        // rather than the placeholder.
        assertTrue(photo.getWidth() == 4 && photo.getHeight() == 5 && photo.getPixel(1, 1) == Color.rgb(46, 125, 50));

        choose(parent, "Homework");
        assertTrue(screen(parent).contains("Mathematics homework"));
        click(parent, "Open Worksheet");
        // Robolectric records the view intent instead of starting a viewer, so its action, type
        // and content authority can be checked.
        Intent view = shadowOf(parent).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("me.lanvonor.staffportal.fileprovider", view.getData().getAuthority());
        // The worksheet is written under the cache's downloads folder, named by the URI's last
        // segment, and its first bytes must be a PDF header.
        File sheet = new File(parent.getCacheDir(), "downloads/" + view.getData().getLastPathSegment());
        assertTrue(new String(Files.readAllBytes(sheet.toPath()), StandardCharsets.UTF_8).startsWith("%PDF"));

        assertTrue(section(parent, "Class Tests").contains("Comprehension\nTitle: Comprehension"));
        assertTrue(section(parent, "Weekly Tests").contains("Mark Status: absent\nRemarks: Away for a family wedding"));
        assertTrue(section(parent, "Monthly Assessments").contains("July reading circle"));
        shown = section(parent, "Examinations & Results");
        // Only the IA 1 component was saved above, so no Theory heading may appear.
        assertTrue(shown, shown.contains("Term 1\nTitle: Term 1") && shown.contains("Category Label: IA 1")
                && shown.contains("Marks Obtained: 18") && !shown.contains("Theory"));
        assertTrue(shown.contains("Published Result Cards\nTerm 1\nVersion 1 · "));
        click(parent, "View Result");
        // The positive button of the dialog that View Result brings up opens a dialog holding the
        // rendered card.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        List<WebView> pages = new ArrayList<>();
        views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class, pages);
        // The card's HTML is read from the WebView's last loadDataWithBaseURL call rather than
        // from rendered output.
        String html = shadowOf(pages.get(0)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Student: Aarav Singh") && html.contains("<td>English</td><td>88</td><td>100</td>")
                && html.contains("Published version 1"));
        // The dialog is dismissed so later dialog lookups don't find the result card.
        ShadowDialog.getLatestDialog().dismiss();

        // The balance is 12000 due less 4500 paid, which is 7500, shown as ₹7,500.00 above the
        // summary.
        assertTrue(section(parent, "Fee Balance").contains("₹7,500.00\nFee Summary\nTotal Due: 12000\nTotal Paid: 4500\nBalance Amount: 7500"));
        assertTrue(section(parent, "Attendance").contains("Date: 2026-05-05\nStatus: present"));
        assertTrue(section(parent, "Timetable").contains("Personal Timetable\nMonday\nPeriod 1 · English\nClass 5 · A · Meera Kaur · Room 5A"));
    }

    @Test
    public void familyAccountWithoutChildrenIsToldToContactTheOffice() {
        // This family account has no linked children, so the home shows only the notice and Change
        // Password.
        signIn("parent", "newparent", "Family@2026");
        String shown = screen(follow(launch(MainActivity.class)));
        assertTrue(shown, shown.contains("Ritu Malhotra\nNo children are linked. Please contact the school office.\nChange Password"));
        assertFalse(shown.contains("Open Child Dashboard"));
    }

    @Test
    public void childWithoutFeeAccountOrPhotoKeepsTheNotices() {
        signIn("parent", "parent", "Parent@2026");
        Activity parent = follow(launch(MainActivity.class));
        // Simran is chosen instead of the default child; per this test's name she has neither a
        // fee account nor a photo.
        choose(parent, "Simran Singh");
        click(parent, "Open Child Dashboard");
        Bitmap placeholder = ((BitmapDrawable) parent.getDrawable(R.drawable.ic_image_placeholder)).getBitmap();
        // sameAs compares pixels, so the photo must match the placeholder drawable exactly.
        assertTrue(((BitmapDrawable) photo(parent).getDrawable()).getBitmap().sameAs(placeholder));
        String shown = section(parent, "Fee Balance");
        assertTrue(shown, shown.contains("Simran Singh") && shown.contains("Read-only information for this child.\n"
                + "Fee details for this child are not available yet. Please contact the school office."));
        assertFalse(shown.contains("₹"));
    }

    @Test
    public void marksPageOnAndSectionChangeStartsAgainAtPageOne() {
        signIn("parent", "parent", "Parent@2026");
        Activity parent = follow(launch(MainActivity.class));
        click(parent, "Open Child Dashboard");
        String shown = section(parent, "Class Tests");
        // Page 1 of Class Tests runs from Comprehension to Multiplication tables, Story sequencing
        // starts page 2, and the first page has no Previous Marks button.
        assertTrue(shown, shown.contains("Published Marks · Page 1\nComprehension") && shown.contains("Multiplication tables")
                && !shown.contains("Story sequencing") && !shown.contains("Previous Marks"));
        click(parent, "More Marks");
        shown = screen(parent);
        // Page 2 is the last page for Class Tests, so More Marks disappears.
        assertTrue(shown, shown.contains("Published Marks · Page 2\nStory sequencing") && !shown.contains("Comprehension")
                && shown.contains("Previous Marks") && !shown.contains("More Marks"));
        // Switching to Weekly Tests starts again at page 1, although Class Tests was on page 2.
        shown = section(parent, "Weekly Tests");
        assertTrue(shown, shown.contains("Published Marks · Page 1\nMeasurement") && shown.contains("More Marks"));
        click(parent, "More Marks");
        // Weekly Tests offers More Marks, but its page 2 is empty and shows this notice instead.
        assertTrue(screen(parent).contains("No published marks in this category on this page. Drafts stay private."));
        click(parent, "Previous Marks");
        assertTrue(screen(parent).contains("Published Marks · Page 1\nMeasurement"));
    }

    @Test
    public void teacherOpensTheFamilyProfileAndReturnsToTeaching() {
        signIn("staff", "teacher", "Teacher@2026");
        Activity home = follow(launch(MainActivity.class));
        click(home, "My Children · Student Profile");
        Activity parent = follow(home);
        // The profile switch changes the session's account type to family, and Change Password
        // stays hidden for this account.
        assertEquals("family", api().session().accountType());
        String shown = screen(parent);
        assertTrue(shown, shown.contains("Meera Kaur") && shown.contains("Return to Teaching") && !shown.contains("Change Password"));
        click(parent, "Open Child Dashboard");
        assertTrue(screen(parent).contains("Ishaan Kaur\nGV-1004 · Class 5 · B · 1"));
        // Going back to the chooser gives access to Return to Teaching.
        click(parent, "Choose Another Child / Account");
        click(parent, "Return to Teaching");
        Activity back = follow(parent);
        assertTrue(back instanceof LearningHomeActivity);
        // Returning restores the staff session and opens the teaching home.
        assertEquals("staff", api().session().accountType());
        assertTrue(screen(back).contains("Welcome, Meera Kaur"));
    }

    /** Chooses a section in the View list and gives the screen it draws. */
    private static String section(Activity parent, String name) {
        choose(parent, name);
        return screen(parent);
    }

    private static ImageView photo(Activity parent) {
        List<ImageView> found = new ArrayList<>();
        views(parent.findViewById(android.R.id.content), ImageView.class, found);
        // The photo is picked by its content description from every ImageView on screen, and the
        // test fails if none matches.
        for (ImageView view : found) if ("Student profile photograph".equals(String.valueOf(view.getContentDescription()))) return view;
        throw new AssertionError("no student photo");
    }

    private static void as(String user, String password) {
        // Clearing first drops the current user's session before signing in as another staff user.
        api().session().clear();
        signIn("staff", user, password);
    }

    /** A staff action through the app's ApiClient: a JSON post, or a GET for a preview. */
    private static JSONObject send(String module, String action, Object... pairs) {
        // A one-slot array lets the callback hand back its result, since an inner class can only
        // read effectively final locals.
        JSONObject[] reply = new JSONObject[1];
        ApiClient.Callback callback = new ApiClient.Callback() {
            @Override public void onSuccess(Object data) { reply[0] = (JSONObject) data; }
            // An API error fails the test with the error's message.
            @Override public void onError(ApiClient.ApiError error) { throw new AssertionError(error.message); }
        };
        // A preview is sent as a GET that carries only the id, read from pairs[1], so callers must
        // pass "id" and its value first. Every other action posts all the pairs as JSON.
        if (action.equals("preview")) api().moduleGet(module, action, LearningActivity.params("id", String.valueOf(pairs[1])), callback);
        else api().modulePost(module, action, LearningActivity.json(pairs), callback);
        // This blocks until the callback fills the slot, so each staff action finishes before the
        // next one starts.
        waitUntil(() -> reply[0] != null);
        return reply[0];
    }
}
