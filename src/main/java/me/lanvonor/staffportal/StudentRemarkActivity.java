/*
 * Lets a signed-in user add a remark about one student, with a category, optional text and an
 * optional compressed image, and posts it to the server as a multipart request. An image comes
 * from the camera (after a permission request if needed) or the document picker and arrives in
 * onActivityResult. compress then runs on a single background thread and posts its result back to
 * the main thread, where acceptCompressed makes it the pending attachment. submit sends the fields
 * with that file and, on success, finishes with RESULT_OK. The two temporary files, cameraFile and
 * preparedFile, are kept across recreation through saved state and deleted when the screen
 * finishes for good.
 */
package me.lanvonor.staffportal;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StudentRemarkActivity extends AppCompatActivity {
    static final String EXTRA_STUDENT_ID = "student_id";
    static final String EXTRA_STUDENT_NAME = "student_name";
    /**
     * Request codes must stay distinct so onActivityResult and onRequestPermissionsResult can tell
     * which request is answering.
     */
    private static final int PICK_IMAGE = 710;
    private static final int TAKE_PHOTO = 711;
    private static final int CAMERA_PERMISSION = 712;
    /**
     * Passed to the compressor as the target output size: 600 * 1024 = 614,400 bytes.
     */
    private static final long TARGET_BYTES = 600L * 1024L;
    /**
     * Parallel to CATEGORY_VALUES, so label i is sent as value i; both arrays need the same length
     * and order.
     */
    private static final String[] CATEGORY_LABELS = {
            "General", "Student Application", "Medical", "Discipline", "Fee", "Transport", "Academic", "Other"
    };
    private static final String[] CATEGORY_VALUES = {
            "general", "application", "medical", "discipline", "fee", "transport", "academic", "other"
    };

    private long studentId;
    /**
     * True while a compression or upload runs; onBackPressed checks it.
     */
    private boolean busy;
    /**
     * One thread, so compressions run one at a time in the order they were started.
     */
    private final ExecutorService imageExecutor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private ApiClient api;
    /**
     * Temporary file the camera app writes into; this field owns it until it is handed to
     * compress.
     */
    private File cameraFile;
    /**
     * Compressed file that submit uploads; it is deleted when replaced, removed, uploaded or when
     * the screen finishes for good.
     */
    private File preparedFile;
    private String preparedInfo = "";
    private MaterialAutoCompleteTextView category;
    private TextInputEditText remarkText;
    private TextInputLayout remarkTextLayout;
    private ShapeableImageView preview;
    private TextView imageInfo;
    private TextView errorView;
    private MaterialButton takePhoto;
    private MaterialButton chooseImage;
    private MaterialButton removeImage;
    private MaterialButton submit;
    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = ((SSMApplication) getApplication()).api();
        // The session check comes first; openLogin finishes this screen, so nothing below runs.
        if (!api.session().hasSession()) { openLogin(); return; }
        studentId = getIntent().getLongExtra(EXTRA_STUDENT_ID, 0L);
        // A missing extra reads as 0, so the screen closes before any layout is set.
        if (studentId <= 0) { finish(); return; }
        setContentView(R.layout.activity_student_remark);
        MaterialToolbar toolbar = findViewById(R.id.remark_toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        TextView name = findViewById(R.id.remark_student_name);
        name.setText(getIntent().getStringExtra(EXTRA_STUDENT_NAME));
        category = findViewById(R.id.remark_category);
        remarkText = findViewById(R.id.remark_text);
        remarkTextLayout = findViewById(R.id.remark_text_layout);
        preview = findViewById(R.id.remark_image_preview);
        imageInfo = findViewById(R.id.remark_image_info);
        errorView = findViewById(R.id.remark_error);
        takePhoto = findViewById(R.id.remark_take_photo);
        chooseImage = findViewById(R.id.remark_choose_image);
        removeImage = findViewById(R.id.remark_remove_image);
        submit = findViewById(R.id.remark_submit);
        progress = findViewById(R.id.remark_progress);
        category.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, CATEGORY_LABELS));
        // Passing false keeps the dropdown from filtering its list down to this label.
        category.setText(CATEGORY_LABELS[0], false);
        takePhoto.setOnClickListener(v -> requestCamera());
        chooseImage.setOnClickListener(v -> chooseImage());
        removeImage.setOnClickListener(v -> clearPreparedImage());
        submit.setOnClickListener(v -> submit());
        // After recreation, existingFile turns saved paths into null when the file no longer
        // exists.
        if (savedInstanceState != null) {
            cameraFile = existingFile(savedInstanceState.getString("camera_file"));
            preparedFile = existingFile(savedInstanceState.getString("prepared_file"));
            preparedInfo = savedInstanceState.getString("prepared_info", "");
            if (preparedFile != null) showPreparedImage();
        }
    }

    private void chooseImage() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        try { startActivityForResult(intent, PICK_IMAGE); }
        catch (ActivityNotFoundException exception) { showError("No image picker is available on this device."); }
    }

    private void requestCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
            return;
        }
        openCamera();
    }

    private void openCamera() {
        try {
            // An earlier capture that was never used is removed before a new target file is made.
            ImageCompressor.deleteQuietly(cameraFile);
            cameraFile = ImageCompressor.newCameraFile(this, "student_application");
            // The camera app cannot write to this app's private file directly, so it gets a
            // content URI plus read and write grants.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", cameraFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Putting the URI in ClipData lets the grant flags apply to it.
            intent.setClipData(ClipData.newRawUri("application photo", uri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, TAKE_PHOTO);
        } catch (Exception exception) {
            showError("The camera could not be opened. " + safeMessage(exception));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TAKE_PHOTO) {
            if (resultCode == RESULT_OK && cameraFile != null) {
                File source = cameraFile;
                // Clearing the field hands ownership to compress, so a later openCamera or
                // onDestroy cannot delete the file the background task is reading.
                cameraFile = null;
                compress(source, null);
            } else {
                // A cancelled or failed capture leaves an unused file, which is deleted here.
                ImageCompressor.deleteQuietly(cameraFile);
                cameraFile = null;
            }
            return;
        }
        // Picker results are ignored when cancelled or when no URI came back.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        compress(null, data.getData());
    }

    private void compress(@Nullable File sourceFile, @Nullable Uri sourceUri) {
        setBusy(true, "Compressing image...");
        // Decoding and compressing run off the main thread; views are touched only through the
        // main handler.
        imageExecutor.execute(() -> {
            try {
                // The File and Uri overloads get the same settings, so camera and picker images
                // are treated alike.
                ImageCompressor.Result result = sourceFile != null
                        ? ImageCompressor.compress(this, sourceFile, "student_application", 1600, 78, TARGET_BYTES)
                        : ImageCompressor.compress(this, sourceUri, "student_application", 1600, 78, TARGET_BYTES);
                // Only camera files are deleted after use; a picker URI does not belong to this
                // app.
                if (sourceFile != null) ImageCompressor.deleteQuietly(sourceFile);
                main.post(() -> acceptCompressed(result));
            } catch (Exception exception) {
                if (sourceFile != null) ImageCompressor.deleteQuietly(sourceFile);
                main.post(() -> { setBusy(false, null); showError(safeMessage(exception)); });
            }
        });
    }

    private void acceptCompressed(ImageCompressor.Result result) {
        // A result that arrives after this screen was destroyed (rotation or close) has no screen
        // to show it, so its file is deleted rather than left on disk.
        if (isDestroyed()) { ImageCompressor.deleteQuietly(result.file); return; }
        // The previous compressed file is deleted before being replaced, so at most one prepared
        // file is on disk.
        ImageCompressor.deleteQuietly(preparedFile);
        preparedFile = result.file;
        // For example, a 3,145,728-byte source compressed to 512,000 bytes reads "Reduced 3.0 MB
        // to 500 KB - " followed by the width and height.
        preparedInfo = "Reduced " + size(result.sourceBytes) + " to " + size(result.outputBytes) + " - " + result.width + "x" + result.height;
        showPreparedImage();
        setBusy(false, null);
        clearError();
    }

    private void showPreparedImage() {
        // Zero padding lets the photo fill the view; clearPreparedImage puts back 48 dp of padding
        // around the placeholder.
        preview.setPadding(0, 0, 0, 0);
        preview.setImageURI(Uri.fromFile(preparedFile));
        imageInfo.setText(preparedInfo.isEmpty() ? "Compressed image ready to upload" : preparedInfo);
        removeImage.setVisibility(View.VISIBLE);
    }

    private void clearPreparedImage() {
        ImageCompressor.deleteQuietly(preparedFile);
        preparedFile = null;
        preparedInfo = "";
        preview.setPadding(dp(48), dp(48), dp(48), dp(48));
        preview.setImageResource(R.drawable.ic_image_placeholder);
        imageInfo.setText("No image selected");
        removeImage.setVisibility(View.GONE);
    }

    private void submit() {
        String text = text(remarkText);
        // A remark needs text or an image; text is trimmed, so whitespace alone counts as empty.
        if (text.isEmpty() && preparedFile == null) {
            remarkTextLayout.setError("Enter a remark or attach an application image.");
            return;
        }
        remarkTextLayout.setError(null);
        // LinkedHashMap keeps the fields in insertion order for the request.
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("id", String.valueOf(studentId));
        fields.put("text", text);
        fields.put("category", selectedCategory());
        setBusy(true, "Uploading securely...");
        // preparedFile may be null, which sends a text-only remark.
        api.modulePostMultipart("students", "add_remark", fields, "attachment", preparedFile,
                "student_application.jpg", new ApiClient.Callback() {
                    @Override public void onSuccess(Object data) {
                        setBusy(false, null);
                        // The file is deleted only after a successful upload; on error it stays
                        // attached so the user can retry.
                        ImageCompressor.deleteQuietly(preparedFile);
                        preparedFile = null;
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override public void onError(ApiClient.ApiError error) {
                        setBusy(false, null);
                        // An expired session goes to login instead of showing an error.
                        if (error.sessionExpired) openLogin(); else showError(error.message);
                    }
                });
    }

    private String selectedCategory() {
        // Labels are matched ignoring case, so "fee" maps to "fee"; any text not in the list is
        // sent as "general".
        String selected = category.getText() == null ? "" : category.getText().toString();
        for (int i = 0; i < CATEGORY_LABELS.length; i++) {
            if (CATEGORY_LABELS[i].equalsIgnoreCase(selected)) return CATEGORY_VALUES[i];
        }
        return "general";
    }

    private void setBusy(boolean value, @Nullable String message) {
        // Disabling every action button prevents a second compression or upload from starting
        // while one runs.
        busy = value;
        progress.setVisibility(value ? View.VISIBLE : View.GONE);
        submit.setEnabled(!value);
        takePhoto.setEnabled(!value);
        chooseImage.setEnabled(!value);
        removeImage.setEnabled(!value);
        // A progress message takes priority; without one, the text goes back to whatever matches
        // the prepared image state.
        if (message != null) imageInfo.setText(message);
        else if (preparedFile != null) imageInfo.setText(preparedInfo);
        else imageInfo.setText("No image selected");
    }

    private void showError(String message) { errorView.setText(message); errorView.setVisibility(View.VISIBLE); }
    private void clearError() { errorView.setText(""); errorView.setVisibility(View.GONE); }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != CAMERA_PERMISSION) return;
        // grantResults can be empty when the request was interrupted, which is treated as a
        // refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) openCamera();
        else showError("Camera permission is needed to photograph an application.");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app can cause this activity to be recreated, so the file paths are saved in
        // order to find the files again.
        if (cameraFile != null) outState.putString("camera_file", cameraFile.getAbsolutePath());
        if (preparedFile != null) outState.putString("prepared_file", preparedFile.getAbsolutePath());
        outState.putString("prepared_info", preparedInfo);
    }

    @Override public void onBackPressed() { if (!busy) super.onBackPressed(); }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // During a configuration change the new instance restores these files from saved state, so
        // they are deleted only when leaving for good.
        if (isFinishing() && !isChangingConfigurations()) {
            ImageCompressor.deleteQuietly(cameraFile);
            ImageCompressor.deleteQuietly(preparedFile);
        }
        // Shutdown still lets a queued task finish; its result then reaches acceptCompressed,
        // which sees isDestroyed and deletes the file.
        imageExecutor.shutdown();
    }

    private void openLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // Clearing the task leaves login as the only screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent); finish();
    }

    @Nullable private static File existingFile(@Nullable String path) {
        if (path == null || path.isEmpty()) return null;
        // Only an existing regular file is accepted; directories and missing paths give null.
        File value = new File(path); return value.isFile() ? value : null;
    }

    private static String text(TextInputEditText input) {
        return input.getText() == null ? "" : input.getText().toString().trim();
    }

    private static String size(long bytes) {
        // For example, 1,572,864 bytes gives "1.5 MB", 614,400 gives "600 KB", and 300 bytes
        // rounds to 0 KB and is raised to "1 KB".
        if (bytes >= 1024 * 1024) return String.format(Locale.getDefault(), "%.1f MB", bytes / 1048576f);
        return Math.max(1, Math.round(bytes / 1024f)) + " KB";
    }

    private static String safeMessage(Exception exception) {
        String message = exception.getMessage();
        // A null or blank exception message is replaced with a generic one so the error view never
        // shows empty text.
        return message == null || message.trim().isEmpty() ? "The image could not be processed." : message;
    }

    private int dp(int value) {
        // Converts dp to pixels, for example 48 dp at density 2.0 gives 96 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
