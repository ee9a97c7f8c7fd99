/*
 * Drives the attendance screen end to end as the class teacher and as the principal, and checks
 * the register text after each action. Every test starts through register, which signs in from the
 * home screen, opens Mark Attendance, picks Class 5 for the principal only, and then picks a
 * section. The tests rely on the seeded pupils of Class 5 section A and on dates given by day(n).
 */
package me.lanvonor.staffportal;

import static me.lanvonor.staffportal.TeachingDayTest.chooseIn;
import static me.lanvonor.staffportal.TeachingDayTest.clickNth;
import static me.lanvonor.staffportal.TeachingDayTest.day;
import static me.lanvonor.staffportal.TeachingDayTest.dialog;
import static me.lanvonor.staffportal.TeachingDayTest.fieldIn;
import static me.lanvonor.staffportal.TeachingDayTest.home;
import static me.lanvonor.staffportal.TeachingDayTest.open;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import org.junit.Test;

/** Class attendance: daily register, corrections, holidays and the monthly register. */
public class ClassAttendanceTest extends PortalTest {
    /**
     * The principal's screen has a class chooser that must be set before the section, while the
     * teacher's screen goes straight to sections. The section is picked by its label from the
     * activity's content view.
     */
    private static Activity register(String user, String password, String section) {
        Activity attendance = open(home(user, password), "Mark Attendance");
        if (user.equals("principal")) choose(attendance, "Class 5");
        chooseIn(attendance.findViewById(android.R.id.content), section);
        return attendance;
    }

    @Test
    public void dailyRegisterMarksAbsentAndLeaveForTheInCharge() {
        Activity attendance = register("teacher", "Teacher@2026", "A");
        click(attendance, "Open Daily Register");
        assertTrue(screen(attendance).contains("Attendance · " + day(0) + "\n3 pupils"));
        click(attendance, "Mark Absent");
        // clickNth counts from zero, so index 1 marks the second pupil, Diya, as on leave; Kavya
        // is left untouched and is saved as Present.
        clickNth(attendance, "Mark Leave", 1);
        click(attendance, "Save Selected Attendance");
        String shown = screen(attendance);
        assertTrue(shown, shown.contains("Attendance saved successfully."));
        assertTrue(shown.contains("Aarav Singh\nRoll 1 · GV-1001\nStatus\nStatus: Absent") && shown.contains("Diya Sharma\nRoll 2 · GV-1003\nStatus\nStatus: Leave")
                && shown.contains("Kavya Bansal\nRoll 3 · GV-1150\nStatus\nStatus: Present"));

        // Section B lists its pupils read-only for this teacher, with no mark buttons and no save
        // button.
        chooseIn(attendance.findViewById(android.R.id.content), "B");
        click(attendance, "Open Daily Register");
        shown = screen(attendance);
        assertTrue(shown, shown.contains("Ishaan Kaur") && !shown.contains("Mark Absent") && !shown.contains("Save Selected Attendance"));
    }

    @Test
    public void savingKeepsOnlyChangesAndAChangeNeedsAReason() {
        Activity attendance = register("teacher", "Teacher@2026", "A");
        click(attendance, "Open Daily Register");
        // Saving with nothing touched first records everyone as Present, so the next save is a
        // change to saved attendance and needs a reason.
        click(attendance, "Save Selected Attendance");
        clickNth(attendance, "Mark Absent", 1);
        click(attendance, "Save Selected Attendance");
        // With the reason field empty, the save is refused with this prompt.
        assertTrue(screen(attendance).contains("Enter a reason for changing saved attendance."));
        field(attendance, "Correction reason (if changing saved attendance)").setText("Went home ill at 9:30");
        click(attendance, "Save Selected Attendance");
        assertTrue(screen(attendance).contains("Diya Sharma\nRoll 2 · GV-1003\nStatus\nStatus: Absent"));
        // Diya's history, at index 1, lists the present to absent change with its reason, while
        // Aarav's history has no arrow entry because his status never changed.
        clickNth(attendance, "Correction History", 1);
        String history = text(dialog());
        assertTrue(history, history.contains("Title: " + day(0) + " · present → absent\nReason: Went home ill at 9:30"));
        click(attendance, "Correction History");
        assertFalse(text(dialog()).contains("→"));
    }

    @Test
    public void holidaysForChosenPupilsTheClassAndTheSchool() {
        Activity attendance = register("teacher", "Teacher@2026", "A");
        // The teacher has no whole-school option; it shows up for the principal later in this
        // test.
        assertFalse(screen(attendance).contains("Holiday for Whole School"));
        field(attendance, "Holiday planning date").setText(day(1));
        click(attendance, "Holiday for Selected Students");
        // Holiday is chosen as the status for the planned date.
        choose(attendance, "Holiday");
        click(attendance, "Save Selected Attendance");
        assertTrue(screen(attendance).contains("Aarav Singh\nRoll 1 · GV-1001\nStatus\nHoliday\nStatus: Holiday"));
        field(attendance, "Holiday planning date").setText(day(1));
        field(attendance, "Holiday reason").setText("Inter-school sports meet");
        click(attendance, "Holiday for Whole Class / Section");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // Section A has three pupils and Aarav already holds a holiday on day(1), so the
        // class-wide holiday reports 2.
        assertTrue(screen(attendance).contains("Holiday saved for 2 pupils on " + day(1) + "."));

        attendance = register("principal", "Principal@2026", "A");
        field(attendance, "Holiday planning date").setText(day(2));
        field(attendance, "Holiday reason").setText("Founders' Day");
        click(attendance, "Holiday for Whole School");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // The school-wide count depends on every seeded pupil, so only the message is checked.
        assertTrue(screen(attendance).contains("Holiday saved for "));
        // On the same day Class 6 already shows Simran on Holiday and no pupil as Present, so the
        // school holiday reached another class.
        choose(attendance, "Class 6");
        field(attendance, "Holiday planning date").setText(day(2));
        click(attendance, "Holiday for Selected Students");
        String shown = screen(attendance);
        assertTrue(shown, shown.contains("Simran Singh\nRoll 4 · GV-1002\nStatus\nHoliday\nStatus: Holiday") && !shown.contains("Status: Present"));
    }

    @Test
    public void monthlyRegisterIsCorrectedWithHistory() {
        Activity attendance = register("principal", "Principal@2026", "A");
        field(attendance, "Register month (YYYY-MM)").setText("2026-05");
        click(attendance, "View Monthly Register");
        String shown = screen(attendance);
        // Day codes are H for holiday, P for present and ? where nothing is recorded; Kavya's
        // unrecorded days add nothing to her present total.
        assertTrue(shown, shown.contains("Aarav Singh\nGV-1001\n01: H    04: P    05: P    \nTotal: 2 present · 0 absent · 0 leave · 1 holiday"));
        assertTrue(shown.contains("Kavya Bansal\nGV-1150\n01: H    04: ?    05: ?    \nTotal: 0 present"));
        choose(attendance, "Class 6");
        click(attendance, "Correct Monthly Attendance");
        chooseIn(dialog(), "2026-05-05");
        chooseIn(dialog(), "Leave");
        fieldIn(dialog(), "Reason for correction").setText("Leave letter received late");
        // Confirming changes 2026-05-05 from P to L, so Aarav's totals move from 2 present and 0
        // leave to 1 present and 1 leave, with the holiday unchanged.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        shown = screen(attendance);
        assertTrue(shown, shown.contains("Attendance corrected and recorded in history.")
                && shown.contains("Aarav Singh\nGV-1001\n01: H    04: P    05: L    \nTotal: 1 present · 0 absent · 1 leave · 1 holiday"));
    }
}
