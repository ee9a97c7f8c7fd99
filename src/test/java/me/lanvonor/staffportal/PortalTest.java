package me.lanvonor.staffportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import portal.PortalServer;

/** Starts the stand-in portal on a free loopback port and points the app's server setting at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTest {
    protected PortalServer portal;

    @Before
    public void startPortal() throws Exception {
        // FileProvider caches its roots statically; an earlier test's data folder would stay in it.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        portal = PortalServer.start(0);
        app().getSharedPreferences("ssm_environment", Context.MODE_PRIVATE).edit()
                .putString("server_url", portal.url()).commit();
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    protected static SSMApplication app() {
        return (SSMApplication) RuntimeEnvironment.getApplication();
    }

    protected static ApiClient api() {
        return app().api();
    }

    /** Signs in through the app's own ApiClient and waits for the stored session. */
    protected static void signIn(String accountType, String username, String password) {
        api().session().clear();
        api().login(accountType, username, password, new ApiClient.Callback() {
            @Override public void onSuccess(Object data) { }
            @Override public void onError(ApiClient.ApiError error) { throw new AssertionError(error.message); }
        });
        waitUntil(() -> api().session().hasSession());
    }

    /** Runs the main looper until the condition holds (requests finish on worker threads). */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(5);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
        throw new AssertionError("timed out waiting");
    }

    /** Waits until no request is running or queued and the main looper is idle. */
    protected static void settle() {
        do {
            waitUntil(PortalTest::requestsDone);
            shadowOf(Looper.getMainLooper()).idle();
        } while (!requestsDone());
    }

    private static boolean requestsDone() {
        return ApiClient.EXECUTOR.getCompletedTaskCount() == ApiClient.EXECUTOR.getTaskCount();
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    protected static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(app(), type));
    }

    /** Follows the activity's last started intent, as Android would. */
    protected static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity was started", next != null);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return launch(type, next);
        } catch (ClassNotFoundException exception) {
            throw new AssertionError(exception);
        }
    }

    /** All visible text under the view, one piece per line. */
    protected static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The first visible view whose text equals the given text, else the first that contains it. */
    protected static TextView byText(View root, String value) {
        List<TextView> all = new ArrayList<>();
        views(root, TextView.class, all);
        for (TextView view : all) if (view.getText().toString().equals(value)) return view;
        for (TextView view : all) if (view.getText().toString().contains(value)) return view;
        throw new AssertionError("no view shows \"" + value + "\" in:\n" + text(root));
    }

    protected static void click(Activity activity, String value) {
        byText(activity.findViewById(android.R.id.content), value).performClick();
        settle();
    }

    /** The text field whose hint is the given label (LearningActivity.field and layout fields). */
    protected static EditText field(Activity activity, String hint) {
        List<TextInputLayout> all = new ArrayList<>();
        views(activity.findViewById(android.R.id.content), TextInputLayout.class, all);
        for (TextInputLayout layout : all) {
            if (layout.getHint() != null && layout.getHint().toString().equals(hint)) return layout.getEditText();
        }
        throw new AssertionError("no field " + hint);
    }

    /** Selects the spinner entry that shows the given text, in the first spinner that has it. */
    protected static void choose(Activity activity, String item) {
        List<Spinner> all = new ArrayList<>();
        views(activity.findViewById(android.R.id.content), Spinner.class, all);
        for (Spinner spinner : all) {
            for (int i = 0; i < spinner.getCount(); i++) {
                if (String.valueOf(spinner.getItemAtPosition(i)).contains(item)) {
                    spinner.setSelection(i);
                    settle();
                    return;
                }
            }
        }
        throw new AssertionError("no spinner offers " + item);
    }

    /** A real JPEG of one colour, as a camera or gallery hands it over (needs native graphics). */
    protected static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 90));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Plays the camera app's part: writes the photo where the activity asked for it and answers. */
    protected static void takePhoto(Activity activity, byte[] photo) throws IOException {
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The FileProvider uri's last segment names the file in the cache's image_uploads folder.
        try (FileOutputStream out = new FileOutputStream(
                new File(new File(app().getCacheDir(), "image_uploads"), output.getLastPathSegment()))) {
            out.write(photo);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
    }

    /** Plays the picker's part: hands the activity a content Uri that reads the image. */
    protected static void pickImage(Activity activity, byte[] image) {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/external/images/media/" + image.length);
        shadowOf(app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(image));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE etc.) of the dialog shown last. */
    protected static void dialogButton(int which) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        settle();
    }

    protected static <T extends View> void views(View view, Class<T> type, List<T> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), type, out);
        }
    }

    protected static String screen(Activity activity) {
        return text(activity.findViewById(android.R.id.content));
    }
}
