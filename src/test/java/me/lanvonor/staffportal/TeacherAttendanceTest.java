/*
 * Exercises a teacher marking their own arrival and departure with a live photo. Tests sign in and
 * open TeacherAttendanceActivity, either from the learning home or directly. They then use photo()
 * to grant the camera, press a mark button, supply a JPEG through takePhoto and wait for the
 * server's message. today() formats the device date as the register rows show it, so the checks
 * look at the current day's entries. A further test confirms that a non-teacher account gets no
 * attendance button.
 */
package me.lanvonor.staffportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TeacherAttendanceTest extends PortalTest {
    @Test
    public void teacherMarksArrivalWithLivePhoto() throws Exception {
        signIn("staff", "teacher", "Teacher@2026");
        Activity home = launch(LearningHomeActivity.class);
        click(home, "My Attendance · School Gate & Live Photo");
        Activity screen = follow(home);
        assertTrue(screen instanceof TeacherAttendanceActivity);
        assertTrue(screen(screen), screen(screen).contains("Arrival: not marked"));
        assertTrue(screen(screen), screen(screen).contains("2026-12-15 07:58:03"));

        photo(screen, "Mark Arrival · Live Photo", "Your arrival is marked at");
        String text = screen(screen);
        assertFalse(text, text.contains("Arrival: not marked"));
        assertTrue(text, text.contains("Departure: not marked"));
        assertTrue(text, text.contains(today() + " · Arrival") && text.contains("with photo"));
    }

    @Test
    public void gateRefusalsShowTheServersMessage() throws Exception {
        signIn("staff", "teacher", "Teacher@2026");
        Activity screen = launch(TeacherAttendanceActivity.class);
        // The order matters: a departure before any arrival and a second arrival are both refused,
        // while the first arrival and the later departure are accepted.
        photo(screen, "Mark Departure · Live Photo", "Mark your arrival before your departure.");
        photo(screen, "Mark Arrival · Live Photo", "Your arrival is marked at");
        photo(screen, "Mark Arrival · Live Photo", "Your arrival is already marked for today.");
        photo(screen, "Mark Departure · Live Photo", "Your departure is marked at");
        // Only the two accepted marks are in today's register.
        assertEquals(screen(screen), 3, screen(screen).split("\n" + today() + " · ", -1).length);
    }

    @Test
    public void nonTeacherHasNoAttendanceButton() {
        signIn("staff", "coordinator", "Coordinator@2026");
        settle(); // the session's other values are stored just after its cookie
        // MainActivity is followed to the home screen it starts for this account.
        Activity home = follow(launch(MainActivity.class));
        assertTrue(home instanceof LearningHomeActivity);
        assertTrue(screen(home), screen(home).contains("Welcome, Nisha Rao"));
        assertFalse(screen(home).contains("My Attendance"));
    }

    /** Clicks the mark button, plays the camera app's part and waits for the message line. */
    private static void photo(Activity screen, String button, String message) throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        click(screen, button);
        takePhoto(screen, jpeg(320, 240));
        try {
            // On timeout the screen text becomes the failure message, so a failing run shows what
            // was displayed instead.
            waitUntil(() -> screen(screen).contains(message));
        } catch (AssertionError timeout) {
            throw new AssertionError(screen(screen), timeout);
        }
        // This lets any request still running finish before the next button press.
        settle();
    }

    private static String today() {
        // Locale.US keeps the digits ASCII whatever the default locale is, matching the date in
        // the register rows.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
