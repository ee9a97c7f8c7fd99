/*
 * Exercises view rendering and image downscaling through the real screens rather than by calling
 * helpers directly. One test renders a module's content twice and checks that the second render
 * swaps out only that container's rows. The other feeds a large synthetic camera JPEG into the
 * remark screen's picker, then checks the prepared upload file's byte size and pixel dimensions.
 * Native graphics mode is required so that Bitmap encoding and decoding produce real JPEG bytes
 * and real sizes.
 */
package me.lanvonor.staffportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Random;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** NativeJsonRenderer and ImageCompressor as the screens use them. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpersTest extends PortalTest {
    @Test
    public void secondRenderReplacesOnlyItsOwnViews() {
        signIn("staff", "teacher", "Teacher@2026");
        Activity records = launch(StudentRecordsActivity.class);
        click(records, "Open Class Students");
        // The teacher's class view keeps the class picker button next to the list, which holds one
        // known student but not another.
        String shown = screen(records);
        assertTrue(shown, shown.contains("Choose Another Class") && shown.contains("Aarav Singh"));
        assertFalse(shown.contains("Simran Singh"));

        signIn("staff", "admin", "Admin@2026");
        Activity module = launch(ModuleActivity.class, new Intent(app(), ModuleActivity.class).putExtra("module", "students"));
        shown = text(module.findViewById(R.id.module_content));
        // The first students render must hold records and no Has More text. Tapping Classes
        // re-renders the same container, which must then show classes and no student rows.
        assertTrue(shown, shown.contains("Aarav Singh") && !shown.contains("Has More"));
        click(module, "Classes");
        shown = text(module.findViewById(R.id.module_content));
        assertTrue(shown, shown.contains("Class 6") && !shown.contains("Aarav Singh"));
    }

    @Test
    public void largePickedPhotoComesBackScaledUnderTarget() throws Exception {
        signIn("staff", "office", "Office@2026");
        Activity remark = launch(StudentRemarkActivity.class, new Intent(app(), StudentRemarkActivity.class)
                .putExtra("student_id", 1L).putExtra("student_name", "Aarav Singh"));
        remark.findViewById(R.id.remark_choose_image).performClick();
        // A 4000x3000 source is expected to come back as 1600x1200. The scale factor is 4000/1600
        // = 2.5, and 3000/2.5 = 1200, so the 4:3 aspect is kept.
        byte[] jpeg = photo(4000, 3000);
        pickImage(remark, jpeg);
        TextView info = remark.findViewById(R.id.remark_image_info);
        waitUntil(() -> info.getText().toString().startsWith("Reduced"));
        assertTrue(info.getText().toString().endsWith(" - 1600x1200"));
        // Prepared uploads are matched by file-name prefix in the cache folder. Exactly one match
        // means the pick produced a single file.
        File[] prepared = new File(app().getCacheDir(), "image_uploads").listFiles((dir, name) -> name.startsWith("student_application_"));
        assertEquals(1, prepared.length);
        // Confirms the source really exceeds the 600 KiB limit, so the size check below proves
        // that compression happened.
        assertTrue(jpeg.length > 600 * 1024);
        assertTrue(prepared[0].length() + " bytes", prepared[0].length() <= 600 * 1024);
        // inJustDecodeBounds reads only the header dimensions and allocates no pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(prepared[0].getPath(), bounds);
        assertEquals(1600, bounds.outWidth);
        assertEquals(1200, bounds.outHeight);
    }

    /** A camera-like JPEG: smooth light with sensor noise, so quality has to come down to fit. */
    static byte[] photo(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The fixed seed makes the noise, and so the JPEG size, the same on every run.
        Random random = new Random(7);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // base is a diagonal gradient from 0 at the top-left to 254 at the bottom-right.
                // For example, the centre of a 4000x3000 image gives (127 + 127) / 2 = 127.
                int base = (x * 255 / width + y * 255 / height) / 2;
                // Red rises with base, green falls by base/2 and blue stays near 90. Each channel
                // gets 0 to 59 of noise, and the result is packed as opaque ARGB.
                row[x] = 0xFF000000 | (clamp(base + random.nextInt(60)) << 16)
                        | (clamp(180 - base / 2 + random.nextInt(60)) << 8) | clamp(90 + random.nextInt(60));
            }
            // Pixels are written one row at a time, so a single row buffer serves the whole image.
            bitmap.setPixels(row, 0, width, 0, y, width, 1);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 95 keeps the noise, which makes the output large enough to need reduction.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    private static int clamp(int value) {
        // Caps channel sums to 0..255. For example, red at base 254 plus noise 59 is 313 and is
        // stored as 255.
        return Math.max(0, Math.min(255, value));
    }
}
