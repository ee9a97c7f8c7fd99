/*
 * Drives the app under Robolectric the way a launcher would. It stores a portal address in the
 * "ssm_environment" preferences, builds the launcher activity, then follows each activity that one
 * starts until an activity starts nothing more. After draining the main looper it lays that last
 * window out at 1080 by 1920 pixels. It prints the text of every visible TextView under the
 * content view and renders the same window into a PNG. When no -Dportal property is given, a local
 * PortalServer supplies the address and is stopped at the end.
 */
package me.lanvonor.staffportal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import portal.PortalServer;

/**
 * Starts the app as a device would, from its launcher activity, against the stand-in portal
 * (or the portal given with -Dportal=URL), then prints the visible screen's text and writes
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        String given = System.getProperty("portal", "");
        // An empty property means no address was given, so a local server is started and its url()
        // stored instead. With an address given, server stays null, and the stop call at the end
        // is skipped.
        PortalServer server = given.isEmpty() ? PortalServer.start(0) : null;
        Context app = RuntimeEnvironment.getApplication();
        // commit() finishes the write before any activity is built, so the first server() read in
        // ApiClient already sees the address.
        app.getSharedPreferences("ssm_environment", Context.MODE_PRIVATE).edit()
                .putString("server_url", server == null ? given : server.url()).commit();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // MainActivity hands on to the screen that fits the stored session (login when there is none).
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Each started activity is built and set up in turn. The loop ends at the first activity
        // whose setup starts no other, and that activity is the screen reported below.
        while (next != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
            next = shadowOf(activity).getNextStartedActivity();
        }
        // Runs tasks already posted to the main thread, such as ApiClient callbacks delivered
        // through its main Handler, before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force a 1080 by 1920 size whatever the views request. layout must follow
        // measure so every view has a position before draw.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        StringBuilder text = new StringBuilder();
        // Text is gathered only below android.R.id.content, so window decoration outside it is
        // left out, while the bitmap drawn from the decor view below includes it.
        collect(activity.findViewById(android.R.id.content), text);
        System.out.println("Screen: " + activity.getClass().getSimpleName() + "\n" + text);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory. The target folder must already
        // exist, or FileOutputStream throws.
        File png = new File("target/start-screen.png");
        try (FileOutputStream output = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        if (server != null) server.stop();
    }

    /**
     * Walks the tree depth-first, parent before children. A view that is not VISIBLE cuts off its
     * whole subtree, and empty texts are skipped. For example, a visible layout holding a TextView
     * "Sign in" and a GONE TextView "Error" appends only "Sign in\n".
     */
    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
