/*
 * Drives the staff attendance screen end to end against the portal that PortalTest starts for each
 * test. Each test signs in as a particular staff account, opens the screen, and acts through
 * clicks, the camera or picker handoff and dialogs. It then waits on rendered text or image views,
 * because results arrive from requests on worker threads. directory() and october() bring the
 * screen to a tab or month, and images() collects photo views by the start of their content
 * description. Native graphics mode is needed because jpeg() compresses a real bitmap and several
 * checks read the width of the decoded image.
 */
package me.lanvonor.staffportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Staff attendance: live-photo marks, the directory form, the monthly register and photo clean-up. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StaffAttendanceTest extends PortalTest {

    @Test
    public void markingPresentWithLivePhotoChangesTheDay() throws Exception {
        signIn("staff", "office", "Office@2026");
        Activity main = launch(MainActivity.class);
        // byText returns the label itself, so the loop climbs through its parents until it reaches
        // the clickable tile that holds the listener.
        View tile = byText(main.findViewById(android.R.id.content), "Staff Attendance");
        while (!tile.isClickable()) tile = (View) tile.getParent();
        tile.performClick();
        Activity screen = follow(main);
        assertTrue(screen instanceof StaffAttendanceActivity);
        View day = screen.findViewById(R.id.staff_att_daily_summary);
        // The summary renders each count on one line and its label on the next, so this reads as
        // zero present and four not marked; one mark should move it to one and three.
        assertTrue(text(day), text(day).contains("0\nPresent\n4\nNot marked"));

        // Granting the camera permission lets the button start the capture intent that takePhoto
        // then answers.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        click(screen, "Mark present with live photo");
        takePhoto(screen, jpeg(320, 240));
        waitUntil(() -> text(day).contains("1\nPresent\n3\nNot marked"));
        assertTrue(text(screen.findViewById(R.id.staff_att_daily_list)).startsWith("Harish Kumar\nPRESENT\n"));
        ImageView photo = images(screen, "Attendance photo for Harish Kumar").get(0);
        // A width of 320 matches the JPEG written by takePhoto, so the view is showing the photo
        // just captured.
        waitUntil(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 320);
    }

    @Test
    public void addedStaffMemberIsInTheDirectoryAndCanBeEdited() throws Exception {
        Activity screen = directory();
        field(screen, "Full name *").setText("Pooja Nair");
        field(screen, "Designation").setText("Patrol Guard");
        screen.findViewById(R.id.staff_att_form_types).findViewWithTag("security").performClick();
        screen.findViewById(R.id.staff_att_profile_gallery).performClick();
        // peek leaves the intent queued, so pickImage can still take it with
        // getNextStartedActivityForResult.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(screen).peekNextStartedActivityForResult().intent.getAction());
        pickImage(screen, jpeg(320, 240));
        // Saving only after the info line reports compression means the form sends the processed
        // image.
        waitUntil(() -> text(screen.findViewById(R.id.staff_att_profile_info)).startsWith("Compressed to"));
        click(screen, "Save staff");
        View list = screen.findViewById(R.id.staff_att_directory_list);
        waitUntil(() -> text(list).contains("Pooja Nair\nSECURITY\nDesignation:  Patrol Guard"));
        assertEquals(1, images(screen, "Profile photo for Pooja Nair").size());

        // Searching inside the name view's parent finds the Edit button of that row and not
        // another member's.
        byText((View) byText(list, "Pooja Nair").getParent(), "Edit").performClick();
        assertEquals("Edit staff member", text(screen.findViewById(R.id.staff_att_form_title)).trim());
        field(screen, "Designation").setText("Gate Supervisor");
        click(screen, "Save staff");
        waitUntil(() -> text(list).contains("Pooja Nair\nSECURITY\nDesignation:  Gate Supervisor"));
        // Still one profile photo after the edit shows that editing replaces the entry rather than
        // adding a second; five rows are the four seeded members plus the new one.
        assertEquals(1, images(screen, "Profile photo for Pooja Nair").size());
        assertEquals(5, ((android.view.ViewGroup) list).getChildCount());
    }

    @Test
    public void missingNameIsRefusedOnItsLayout() {
        Activity screen = directory();
        field(screen, "Designation").setText("Sweeper");
        click(screen, "Save staff");
        assertEquals("Enter the staff member's name.",
                String.valueOf(((TextInputLayout) screen.findViewById(R.id.staff_att_name_layout)).getError()));
        // Four rows is the directory's starting size, so the refused save added nothing.
        assertEquals(4, ((android.view.ViewGroup) screen.findViewById(R.id.staff_att_directory_list)).getChildCount());
    }

    @Test
    public void registerOnlyUserLoadsOneStaffMembersMonth() {
        signIn("staff", "caretaker", "Caretaker@2026");
        Activity screen = launch(StaffAttendanceActivity.class);
        // This account sees only the monthly register: the daily and directory tabs and the
        // clean-up action stay hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.staff_att_daily_tab).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.staff_att_directory_tab).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.staff_att_cleanup).getVisibility());
        october(screen);
        choose(screen, "Sunita Rao");
        click(screen, "Load register");
        String register = text(screen.findViewById(R.id.staff_att_history_list));
        // The register is limited to the chosen member, with two present days and no rows for
        // anyone else.
        assertTrue(text(screen.findViewById(R.id.staff_att_history_summary)).contains("2\nPresent days"));
        assertTrue(register, register.startsWith("6 Oct 2026 - Sunita Rao\nPRESENT\n")
                && register.contains("5 Oct 2026 - Sunita Rao") && !register.contains("Harish"));
    }

    @Test
    public void cleanupRemovesPhotosOlderThanTheRetentionButKeepsTheMarks() {
        signIn("staff", "office", "Office@2026");
        Activity screen = launch(StaffAttendanceActivity.class);
        click(screen, "Monthly Register");
        assertTrue(screen(screen).contains("Attendance photos are kept for 30 days."));
        october(screen);
        click(screen, "Load register");
        View list = screen.findViewById(R.id.staff_att_history_list);
        // Four photos are shown before the clean-up, and each must finish loading at width 6
        // before the clean-up runs.
        assertEquals(4, images(screen, "Attendance photo for").size());
        waitUntil(() -> images(screen, "Attendance photo for").stream().allMatch(photo -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 6));
        click(screen, "Clean up old photos");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // The rows stay but their photo line changes, and the summary still counts four present
        // days, so only the images are deleted.
        waitUntil(() -> text(list).contains("Photo:  Removed after the retention period"));
        assertEquals(0, images(screen, "Attendance photo for").size());
        assertTrue(screen(screen).contains("Removed 4 photos taken before "));
        assertTrue(text(screen.findViewById(R.id.staff_att_history_summary)).contains("4\nPresent days"));
    }

    private static Activity directory() {
        signIn("staff", "office", "Office@2026");
        Activity screen = launch(StaffAttendanceActivity.class);
        click(screen, "Staff Directory");
        return screen;
    }

    private static void october(Activity screen) {
        screen.findViewById(R.id.staff_att_history_month).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 9 selects the tenth month.
        picker.updateDate(2026, 9, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static List<ImageView> images(Activity screen, String description) {
        List<ImageView> all = new ArrayList<>(), out = new ArrayList<>();
        views(screen.findViewById(android.R.id.content), ImageView.class, all);
        for (ImageView image : all) {
            // String.valueOf turns a missing description into the text "null". Matching by prefix
            // lets "Attendance photo for" catch every member's photo.
            if (String.valueOf(image.getContentDescription()).startsWith(description)) out.add(image);
        }
        return out;
    }
}
