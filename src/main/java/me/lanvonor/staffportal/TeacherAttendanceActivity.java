/*
 * Shows the signed-in teacher's arrival and departure for today plus a list of recent marks, and
 * records a new mark with a camera photo. A mark button first asks for camera permission and then
 * opens the camera app, which writes to a FileProvider Uri. The result is compressed on a single
 * background thread, handed back to the main thread, uploaded as multipart, and then the screen
 * reloads with the server's message. `kind` carries the chosen mark from the button to the upload,
 * and `cameraFile` carries the pending capture; both survive process death through the saved
 * state. `preparedPhoto` holds the last compressed upload until the next one replaces it or the
 * activity finishes.
 */
package me.lanvonor.staffportal;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** The signed-in teacher's own arrival and departure at the school gate, each with a live photo. */
public class TeacherAttendanceActivity extends LearningActivity {
    /**
     * Request codes that keep the camera result apart from the permission result; each callback
     * ignores codes that are not its own.
     */
    private static final int TAKE_PHOTO = 730;
    private static final int CAMERA_PERMISSION = 731;
    /**
     * 450 KiB, that is 460800 bytes, passed to the compressor as its size target.
     */
    private static final long TARGET_BYTES = 450L * 1024L;

    /**
     * A single thread, so compressions run one at a time in the order the captures came back; it
     * is shut down in onDestroy.
     */
    private final ExecutorService imageExecutor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The file handed to the camera app; null while no capture is pending.
     */
    private File cameraFile;
    /**
     * The compressed file most recently handed to the upload; it is deleted when the next upload
     * replaces it or when the activity finishes.
     */
    private File preparedPhoto;
    /** "arrival" or "departure": the mark the camera was opened for. */
    private String kind = "";

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        screen("My Attendance");
        if (body == null) return; // screen() has started a forced login.
        // The camera app may run while this process is killed, so the capture file and the mark
        // it is for are restored.
        if (state != null) {
            String path = state.getString("camera_file");
            // A path is kept only if the file still exists; otherwise cameraFile stays null and
            // onActivityResult discards the result.
            cameraFile = path == null || !new File(path).isFile() ? null : new File(path);
            kind = state.getString("kind", "");
        }
        // An empty note, so nothing is announced on the first draw.
        load("");
    }

    /** Loads today's state and the recent register; a non-empty note is shown once they are drawn. */
    private void load(String note) {
        get("teacher_attendance", "today", null, data -> {
            render(data);
            // After a mark, the note is the server's "message", so it appears over the freshly
            // drawn register.
            if (!note.isEmpty()) saved(note);
        });
    }

    private void render(JSONObject data) {
        // Clears the old cards so that a reload replaces the screen instead of appending to it.
        body.removeAllViews();
        JSONObject arrival = data.optJSONObject("arrival");
        JSONObject departure = data.optJSONObject("departure");
        LinearLayout today = card("Today · " + str(data, "date"), "Mark at the school gate with a new photo from this device.");
        text(today, "Arrival: " + (arrival == null ? "not marked" : str(arrival, "marked_at")), 16, true);
        text(today, "Departure: " + (departure == null ? "not marked" : str(departure, "marked_at")), 16, true);
        button(today, "Mark Arrival · Live Photo", () -> requestCamera("arrival"));
        button(today, "Mark Departure · Live Photo", () -> requestCamera("departure"));

        LinearLayout register = card("Recent days", "");
        JSONArray rows = data.optJSONArray("rows");
        // The early return keeps the Today card and its buttons even when there are no rows.
        if (rows == null || rows.length() == 0) { text(register, "No attendance marked yet.", 14, false); return; }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            // Any kind other than "departure", including a missing one, is shown as Arrival.
            text(register, str(row, "date") + " · " + ("departure".equals(str(row, "kind")) ? "Departure" : "Arrival"), 15, true);
            // "with photo" is added only when the row has a non-empty photo_url.
            text(register, str(row, "marked_at") + (str(row, "photo_url").isEmpty() ? "" : " · with photo"), 13, false);
        }
    }

    private void requestCamera(String mark) {
        // The mark is stored before the permission prompt, so openCamera still knows which mark to
        // make after the permission grant returns.
        kind = mark;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
            return;
        }
        openCamera();
    }

    private void openCamera() {
        try {
            // Deletes any earlier capture file that never came back, so repeated taps leave only
            // one file.
            ImageCompressor.deleteQuietly(cameraFile);
            cameraFile = ImageCompressor.newCameraFile(this, "teacher_attendance");
            Uri output = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", cameraFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            // The grant flags reach only the data and ClipData URIs, so the output is attached as
            // ClipData for the camera app to write it.
            intent.setClipData(ClipData.newRawUri("live attendance photo", output));
            // These grants let the camera app write to the FileProvider Uri; without them the
            // capture cannot reach cameraFile.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, TAKE_PHOTO);
        } catch (Exception exception) {
            // Any failure, from creating the file to resolving the Uri or starting the activity,
            // is reported instead of crashing.
            show("The camera could not be opened. " + exception.getMessage());
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != TAKE_PHOTO) return;
        // A cancelled capture can leave an empty file, which is discarded.
        if (resultCode != RESULT_OK || cameraFile == null) {
            ImageCompressor.deleteQuietly(cameraFile);
            cameraFile = null;
            return;
        }
        // The file and the mark are copied into locals and cameraFile is cleared, so a new capture
        // or onDestroy cannot touch the file being compressed.
        File raw = cameraFile;
        cameraFile = null;
        String mark = kind;
        // The loading state is cleared either in upload or in the error branch below.
        loading(true);
        // Compression runs off the main thread; the result comes back to the main handler.
        imageExecutor.execute(() -> {
            try {
                // The raw capture is deleted after compression on both paths; only the compressed
                // file goes on to upload.
                ImageCompressor.Result result = ImageCompressor.compress(this, raw, "teacher_attendance", 1280, 75, TARGET_BYTES);
                ImageCompressor.deleteQuietly(raw);
                main.post(() -> upload(mark, result.file));
            } catch (Exception exception) {
                ImageCompressor.deleteQuietly(raw);
                main.post(() -> { loading(false); show(exception.getMessage() == null ? "The photo could not be prepared." : exception.getMessage()); });
            }
        });
    }

    private void upload(String mark, File photo) {
        // If the activity is gone by the time compression ends, the compressed file is deleted and
        // nothing is sent.
        if (isFinishing() || isDestroyed()) { ImageCompressor.deleteQuietly(photo); return; }
        loading(false);
        // The previous prepared photo is dropped here, and the new one stays on disk while the
        // asynchronous upload reads it.
        ImageCompressor.deleteQuietly(preparedPhoto);
        preparedPhoto = photo;
        // On success, the register is reloaded with the server's message as the note.
        api.modulePostMultipart("teacher_attendance", "mark", params("kind", mark), "photo", photo,
                "teacher_attendance_live_photo.jpg", callback(data -> load(str(data, "message"))));
    }

    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != CAMERA_PERMISSION) return;
        // Only one permission is requested, so only the first result is checked; an empty array,
        // from an interrupted request, counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) openCamera();
        else show("Camera permission is required for a live attendance photo.");
    }

    @Override protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The restore logic in onCreate reads this path and the mark.
        if (cameraFile != null) outState.putString("camera_file", cameraFile.getAbsolutePath());
        outState.putString("kind", kind);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // On a configuration change the files are kept, because the recreated activity may still
        // receive the camera result.
        if (isFinishing() && !isChangingConfigurations()) {
            ImageCompressor.deleteQuietly(cameraFile);
            ImageCompressor.deleteQuietly(preparedPhoto);
        }
        // shutdown lets a running compression finish; its posted upload then meets the isDestroyed
        // check and deletes its file.
        imageExecutor.shutdown();
    }
}
