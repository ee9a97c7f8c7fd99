/*
 * Robolectric tests of the monthly teaching-plan screen: a teacher starts, edits and submits a
 * plan and reads its history, a principal reviews a month's lessons, and the teacher records
 * class-wise progress. plan() loads a month and opens its plan, and lesson() adds one lesson; both
 * build on home() and open() from TeachingDayTest. The last test holds two screens on the same
 * plan to show that a screen which is out of date is refused.
 */
package me.lanvonor.staffportal;

import static me.lanvonor.staffportal.TeachingDayTest.home;
import static me.lanvonor.staffportal.TeachingDayTest.open;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import org.junit.Test;

/** Monthly teaching plans: lessons, submission, review, history and the class-wise progress register. */
public class TeachingPlansTest extends PortalTest {
    /**
     * Loads the given month and clicks "Open Plan", which the card offers only once that month's
     * plan has been started ("Start Plan" shows before that), so the month must already have a
     * plan.
     */
    private static Activity plan(Activity home, String month) {
        Activity plans = open(home, "Teaching Plans");
        field(plans, "Month · YYYY-MM").setText(month);
        click(plans, "Load Month");
        click(plans, "Open Plan");
        return plans;
    }

    /**
     * The change reason is filled on every save so the same helper works both on a draft and on a
     * plan that has already been submitted.
     */
    private static void lesson(Activity plans, String topic, String work) {
        click(plans, "Add Lesson");
        field(plans, "Topic").setText(topic);
        field(plans, "Planned work").setText(work);
        field(plans, "Reason for changing a submitted plan").setText("Planned with the class");
        click(plans, "Save Lesson");
    }

    /**
     * The current month starts as "not started" and becomes a draft. After submission it shows the
     * teacher as submitter, and the lesson's "In progress" status reads as "Partially completed".
     */
    @Test
    public void planIsStartedEditedAndSubmittedWithHistory() {
        Activity plans = open(home("teacher", "Teacher@2026"), "Teaching Plans");
        assertTrue(screen(plans).contains("Class 5 · A · English\nMeera Kaur · not started\nCompleted: 0 / 0 · Overdue: 0\nStart Plan"));
        click(plans, "Start Plan");
        assertTrue(screen(plans).contains("Class 5 · A · English\nMeera Kaur · draft\nCompleted: 0 / 0 · Overdue: 0\nOpen Plan"));
        click(plans, "Open Plan");
        lesson(plans, "Grammar · Nouns", "Common and proper nouns");
        lesson(plans, "Poem · The Brook", "Recitation and meaning");
        // "Remove Lesson" hits the first lesson's button, Grammar · Nouns, so the edit that
        // follows applies to the remaining poem lesson.
        click(plans, "Remove Lesson");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(screen(plans).contains("Grammar · Nouns"));
        click(plans, "Edit Lesson");
        field(plans, "Topic").setText("Poem · The Brook, part 1");
        choose(plans, "In progress");
        click(plans, "Save Lesson");
        assertTrue(screen(plans).contains("Lesson saved successfully."));
        click(plans, "Submit for Review");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        String shown = screen(plans);
        assertTrue(shown, shown.contains("· submitted · Meera Kaur") && shown.contains("Poem · The Brook, part 1\nTeacher completion: Partially completed"));
        assertFalse(shown.contains("Submit for Review") || shown.contains("Save Review"));
        click(plans, "View History");
        shown = screen(plans);
        // History is listed newest first: the submission appears above the lesson save, and the
        // removal above the plan's start.
        assertTrue(shown, shown.indexOf("Plan submitted for review") < shown.indexOf("Lesson saved · Poem · The Brook, part 1 · in_progress")
                && shown.indexOf("Lesson removed · Grammar · Nouns") < shown.indexOf("Plan started"));
    }

    /**
     * A principal's "Changes requested" review with a note shows on the lesson row as "Correction
     * requested". After reloading, the teacher's progress register shows both her completion
     * status and that note.
     */
    @Test
    public void reviewedRowsAndProgressRegister() {
        Activity plans = plan(home("principal", "Principal@2026"), "2026-05");
        choose(plans, "Changes requested");
        field(plans, "Review note").setText("Add the new words list");
        click(plans, "Save Review");
        assertTrue(screen(plans).contains("Chapter 4 · The Monsoon\nTeacher completion: Completed · 2026-05-05 · 2026-05-05\nPrincipal check: Correction requested"));

        plans = plan(home("teacher", "Teacher@2026"), "2026-05");
        click(plans, "Class-wise Lesson Progress");
        click(plans, "Load Class Progress");
        choose(plans, "Partially completed");
        click(plans, "Save Progress");
        assertTrue(screen(plans).contains("Lesson completion saved as Partially completed."));
        click(plans, "Load Class Progress");
        String shown = screen(plans);
        assertTrue(shown, shown.contains("Chapter 4 · The Monsoon · 2026-05-05\nReading, new words, questions 1-5")
                && shown.contains("Teacher completion: Partially completed\nPrincipal check: Correction requested · Add the new words list"));
    }

    @Test
    public void staleRevisionAndMissingReasonAreRefused() {
        // first opens the plan, then a second screen on the same plan saves a lesson, which leaves
        // first out of date. Its removal is refused for the missing reason before any revision
        // check is reached. With a reason given it is refused as changed by someone else, and
        // Chapter 4 · The Monsoon stays in place.
        Activity home = home("teacher", "Teacher@2026");
        Activity first = plan(home, "2026-05");
        lesson(plan(home, "2026-05"), "Reading · Chapter 5", "Silent reading");
        click(first, "Remove Lesson");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen(first).contains("Enter a reason for removing a lesson from a submitted plan."));
        field(first, "Reason if removing").setText("Moved to June");
        click(first, "Remove Lesson");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen(first).contains("Someone else changed this record. Reload it and try again."));
        assertTrue(screen(first).contains("Chapter 4 · The Monsoon"));
    }
}
