package me.lanvonor.staffportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;

public class LoginTest extends PortalTest {
    @Test
    public void staffSignInOpensDashboard() {
        Activity start = launch(MainActivity.class);
        Activity login = follow(start);
        assertTrue(login instanceof LoginActivity);
        ((TextView) login.findViewById(R.id.username_input)).setText("office");
        ((TextView) login.findViewById(R.id.password_input)).setText("Office@2026");
        login.findViewById(R.id.login_button).performClick();
        waitUntil(login::isFinishing);
        Activity main = follow(login);
        assertTrue(main.getClass() + " " + api().session().hasSession() + api().session().cookie(), main instanceof MainActivity);
        String text = screen(main);
        assertTrue(text, text.contains("Rohan"));
        assertEquals("Office Staff  •  Session 2026-27", ((TextView) main.findViewById(R.id.session_text)).getText().toString());
    }
}
