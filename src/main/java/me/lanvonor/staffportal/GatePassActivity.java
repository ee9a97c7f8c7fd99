/*
 * Drives a staff screen with two panels. The issue form finds a student, validates the pass
 * details and uploads a photo that was just taken and compressed on the device. The register lists
 * passes for one date and status, and lets managers mark them returned or cancelled. onCreate
 * checks the session, binds views and wires listeners, then fetches reference data that can change
 * the permission mode and the register date. Each network callback clears the busy state first,
 * then renders data or routes errors through handleError. The busy flag disables buttons, blocks
 * back navigation and makes loadRegister ignore calls, so callers clear it before reloading.
 */
package me.lanvonor.staffportal;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native Gate Pass screen.
 *
 * This screen provides no gallery or upload picker: a new camera photo is
 * captured, compressed locally, and sent only when staff issue the pass.
 */
public class GatePassActivity extends AppCompatActivity {

    /**
     * Request code matched in onActivityResult so that only the camera capture result is handled
     * there.
     */
    private static final int TAKE_GATE_PHOTO = 720;
    /**
     * Request code matched in onRequestPermissionsResult for the camera permission prompt.
     */
    private static final int CAMERA_PERMISSION = 721;
    /**
     * Size target passed to ImageCompressor.compress: 450 × 1024 = 460,800 bytes.
     */
    private static final long TARGET_BYTES = 450L * 1024L;

    /**
     * A single worker thread, so photo compressions run one at a time, in the order they were
     * queued, off the main thread.
     */
    private final ExecutorService imageExecutor = Executors.newSingleThreadExecutor();
    /**
     * Posts compression outcomes back to the main thread, where the views may be touched.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Fixed to Locale.US so dates sent to the server always use ASCII digits in the yyyy-MM-dd
     * pattern, whatever the device language.
     */
    private final SimpleDateFormat apiDate =
            new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Used only for the date button label; it follows the device locale, so month names appear in
     * the user's language.
     */
    private final SimpleDateFormat displayDate =
            new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
    /**
     * Produces the expected-return value that is placed in the text field and sent as is: a date
     * and a 24-hour time joined by a literal T.
     */
    private final SimpleDateFormat apiDateTime =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);

    private ApiClient api;
    private View progress;
    private Chip issueChip;
    private Chip registerChip;
    private ScrollView issueScroll;
    private ScrollView registerScroll;

    private TextInputEditText studentSearch;
    private MaterialButton searchButton;
    private LinearLayout searchResults;
    private LinearLayout selectedSection;
    private LinearLayout selectedStudentHolder;
    private TextInputLayout purposeLayout;
    private TextInputLayout phoneLayout;
    private TextInputEditText purpose;
    private TextInputEditText destination;
    private TextInputEditText authorizedPerson;
    private TextInputEditText phone;
    private TextInputEditText expectedReturn;
    private TextInputEditText remarks;
    private ShapeableImageView photoPreview;
    private TextView photoInfo;
    private TextView issueError;
    private MaterialButton takePhoto;
    private MaterialButton issueButton;

    private MaterialButton registerDateButton;
    private ChipGroup statusChips;
    private TextInputEditText registerSearch;
    private MaterialButton refreshRegister;
    private LinearLayout summaryHolder;
    private LinearLayout registerResults;

    /**
     * Destination file handed to the camera app. It is non-null only while a capture is pending,
     * and it is cleared before compression starts, so a file the worker deletes is never saved or
     * deleted again from here.
     */
    private File cameraFile;
    /**
     * Compressed photo waiting to be uploaded; replacing or clearing it deletes the previous file.
     */
    private File preparedPhoto;
    /**
     * Text shown under the preview once a photo is ready; when it is empty, showPreparedPhoto
     * falls back to a generic ready message.
     */
    private String preparedInfo = "";
    /**
     * Register date in the yyyy-MM-dd form sent to the server. It starts as the device's today and
     * may be replaced by a restored value or by the server's today.
     */
    private String registerDate;
    /**
     * The student JSON chosen from the search results; issuePass requires its id to be positive.
     */
    private JSONObject selectedStudent;
    /**
     * True while a request or a compression is in flight; loadRegister and onBackPressed both
     * check it.
     */
    private boolean busy;
    /**
     * Starts true so the form works until the reference call reports otherwise.
     */
    private boolean tableReady = true;
    /**
     * Set first from the session's permission list, then overridden by the server's can_manage
     * value when the reply has one.
     */
    private boolean canManage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = ((SSMApplication) getApplication()).api();
        // Without a session the screen opens login and returns before setContentView, so no view
        // fields are bound on this path.
        if (!api.session().hasSession()) {
            openLogin();
            return;
        }
        setContentView(R.layout.activity_gate_pass);
        bindViews();
        configureInteractions();

        // Today's date is the default register date; the saved state below and the reference call
        // may both replace it.
        registerDate = apiDate.format(new Date());
        updateRegisterDateLabel();

        if (savedInstanceState != null) {
            // Restored paths are kept only if the file still exists. A restored cameraFile lets
            // onActivityResult find the capture target when the activity was recreated while the
            // camera app was open.
            cameraFile = existingFile(savedInstanceState.getString("camera_file"));
            preparedPhoto = existingFile(savedInstanceState.getString("prepared_photo"));
            preparedInfo = savedInstanceState.getString("prepared_info", "");
            registerDate = savedInstanceState.getString("register_date", registerDate);
            updateRegisterDateLabel();
            if (preparedPhoto != null) showPreparedPhoto();
        }

        // The permission mode is applied from the local session first so the right panel shows at
        // once; loadReferences may change it after the server replies.
        canManage = api.session().hasPermission("gate_pass.manage");
        applyPermissionMode();
        loadReferences();
    }

    private void bindViews() {
        MaterialToolbar toolbar = findViewById(R.id.gate_toolbar);
        toolbar.setNavigationOnClickListener(view -> finish());
        issueChip = findViewById(R.id.gate_issue_chip);
        registerChip = findViewById(R.id.gate_register_chip);
        issueScroll = findViewById(R.id.gate_issue_scroll);
        registerScroll = findViewById(R.id.gate_register_scroll);
        progress = findViewById(R.id.gate_progress);
        studentSearch = findViewById(R.id.gate_student_search);
        searchButton = findViewById(R.id.gate_search_button);
        searchResults = findViewById(R.id.gate_search_results);
        selectedSection = findViewById(R.id.gate_selected_section);
        selectedStudentHolder = findViewById(R.id.gate_selected_student);
        purposeLayout = findViewById(R.id.gate_purpose_layout);
        phoneLayout = findViewById(R.id.gate_phone_layout);
        purpose = findViewById(R.id.gate_purpose);
        destination = findViewById(R.id.gate_destination);
        authorizedPerson = findViewById(R.id.gate_authorized_person);
        phone = findViewById(R.id.gate_phone);
        expectedReturn = findViewById(R.id.gate_expected_return);
        remarks = findViewById(R.id.gate_remarks);
        photoPreview = findViewById(R.id.gate_photo_preview);
        photoInfo = findViewById(R.id.gate_photo_info);
        issueError = findViewById(R.id.gate_issue_error);
        takePhoto = findViewById(R.id.gate_take_photo);
        issueButton = findViewById(R.id.gate_submit);
        registerDateButton = findViewById(R.id.gate_register_date);
        statusChips = findViewById(R.id.gate_status_chips);
        registerSearch = findViewById(R.id.gate_register_search);
        refreshRegister = findViewById(R.id.gate_refresh_register);
        summaryHolder = findViewById(R.id.gate_summary);
        registerResults = findViewById(R.id.gate_register_results);
    }

    private void configureInteractions() {
        issueChip.setOnClickListener(view -> showIssueMode());
        registerChip.setOnClickListener(view -> showRegisterMode());
        searchButton.setOnClickListener(view -> searchStudents());
        // The keyboard's search action runs the same search as the button. Returning true consumes
        // that action, and other actions fall through to default handling.
        studentSearch.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchStudents();
                return true;
            }
            return false;
        });

        expectedReturn.setOnClickListener(view -> chooseExpectedReturn());
        takePhoto.setOnClickListener(view -> requestCamera());
        issueButton.setOnClickListener(view -> issuePass());

        registerDateButton.setOnClickListener(view -> chooseRegisterDate());
        // Every Chip already in the status group gets a listener that reloads the register, so
        // tapping a status filter refreshes the list with that chip's tag as the filter.
        for (int i = 0; i < statusChips.getChildCount(); i++) {
            View child = statusChips.getChildAt(i);
            if (child instanceof Chip) child.setOnClickListener(view -> loadRegister());
        }
        refreshRegister.setOnClickListener(view -> loadRegister());
        registerSearch.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                loadRegister();
                return true;
            }
            return false;
        });
    }

    private void loadReferences() {
        setBusy(true);
        // In the reply, table_ready defaults to true, can_manage falls back to the current value,
        // and a non-empty today replaces the register date.
        api.moduleGet("gate_pass", "refs", null, new ApiClient.Callback() {
            @Override public void onSuccess(Object data) {
                setBusy(false);
                if (data instanceof JSONObject) {
                    JSONObject refs = (JSONObject) data;
                    tableReady = refs.optBoolean("table_ready", true);
                    canManage = refs.optBoolean("can_manage", canManage);
                    String today = refs.optString("today", "");
                    if (!today.isEmpty()) registerDate = today;
                }
                // The label and mode are refreshed even when the reply is not a JSON object,
                // keeping the values already set.
                updateRegisterDateLabel();
                applyPermissionMode();
                if (!tableReady) {
                    showMessage("Gate Pass setup is incomplete on the website. Import database migration 067 first.");
                }
                // The register reloads only if it is visible, because the date may have just
                // changed; busy was cleared above, so loadRegister is not skipped.
                if (registerScroll.getVisibility() == View.VISIBLE) loadRegister();
            }

            @Override public void onError(ApiClient.ApiError error) {
                setBusy(false);
                handleError(error);
            }
        });
    }

    /**
     * Non-managers lose the issue chip and are forced onto the register. Managers are moved to the
     * issue panel only when the register is not already showing, so a late reference reply does
     * not pull a manager away from the list.
     */
    private void applyPermissionMode() {
        issueChip.setVisibility(canManage ? View.VISIBLE : View.GONE);
        if (!canManage) {
            registerChip.setChecked(true);
            showRegisterMode();
        } else if (registerScroll.getVisibility() != View.VISIBLE) {
            issueChip.setChecked(true);
            showIssueMode();
        }
    }

    private void showIssueMode() {
        // A non-manager can never reveal the issue panel, even if the chip receives a click.
        if (!canManage) return;
        issueScroll.setVisibility(View.VISIBLE);
        registerScroll.setVisibility(View.GONE);
    }

    private void showRegisterMode() {
        issueScroll.setVisibility(View.GONE);
        registerScroll.setVisibility(View.VISIBLE);
        // Each switch to the register triggers a reload, which is skipped while busy.
        loadRegister();
    }

    private void searchStudents() {
        String query = text(studentSearch);
        // The trimmed query must be at least two characters long; a one-letter query shows an
        // inline error and sends nothing.
        if (query.length() < 2) {
            showIssueError("Type at least 2 characters of the student name or admission number.");
            return;
        }
        clearIssueError();
        setBusy(true);
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("q", query);
        api.moduleGet("gate_pass", "search", parameters, new ApiClient.Callback() {
            @Override public void onSuccess(Object data) {
                setBusy(false);
                // NativeJsonRenderer draws the results into searchResults and is given
                // selectStudent as the callback for a chosen student.
                NativeJsonRenderer.render(GatePassActivity.this, searchResults, data,
                        student -> selectStudent(student));
            }

            @Override public void onError(ApiClient.ApiError error) {
                setBusy(false);
                handleError(error);
            }
        });
    }

    private void selectStudent(JSONObject student) {
        selectedStudent = student;
        // Old header views are removed so only one selected student shows, and the search list is
        // emptied once a choice is made.
        selectedStudentHolder.removeAllViews();
        NativeJsonRenderer.renderStudentHeader(this, selectedStudentHolder, student);
        selectedSection.setVisibility(View.VISIBLE);
        searchResults.removeAllViews();
        clearIssueError();
        selectedSection.requestFocus();
    }

    private void chooseExpectedReturn() {
        // The pickers start at now plus two hours, so a request made at 23:00 defaults to 01:00 on
        // the next day.
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, 2);
        // The date is picked first, and the time picker opens from the date callback. The field is
        // written only after both are set, so cancelling the time picker leaves it unchanged. The
        // time picker is created with is24HourView false, but the stored value still uses 24-hour
        // HH.
        DatePickerDialog datePicker = new DatePickerDialog(this, (view, year, month, day) -> {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            TimePickerDialog timePicker = new TimePickerDialog(this, (timeView, hour, minute) -> {
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                expectedReturn.setText(apiDateTime.format(calendar.getTime()));
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
            timePicker.show();
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePicker.show();
    }

    private void requestCamera() {
        // If the permission is missing, it is requested here, and openCamera runs later from
        // onRequestPermissionsResult only when it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
            return;
        }
        openCamera();
    }

    private void openCamera() {
        try {
            // Any leftover capture target from an earlier attempt is deleted before a new one is
            // created.
            ImageCompressor.deleteQuietly(cameraFile);
            cameraFile = ImageCompressor.newCameraFile(this, "gate_pass");
            // The file is exposed through the FileProvider authority made of the package name plus
            // .fileprovider, so the camera app receives a content URI rather than a file path.
            Uri output = FileProvider.getUriForFile(this,
                    getPackageName() + ".fileprovider", cameraFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            // Putting the URI in ClipData as well as in the extra lets the read and write grant
            // flags apply to it when the intent starts.
            intent.setClipData(ClipData.newRawUri("live gate photo", output));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, TAKE_GATE_PHOTO);
        } catch (Exception exception) {
            showIssueError("The camera could not be opened. " + safeMessage(exception));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != TAKE_GATE_PHOTO) return;
        // A cancelled capture, or one whose target was lost, deletes whatever file exists and
        // stops without compressing anything.
        if (resultCode != RESULT_OK || cameraFile == null) {
            ImageCompressor.deleteQuietly(cameraFile);
            cameraFile = null;
            return;
        }
        // The field is cleared before compression, so onSaveInstanceState and onDestroy no longer
        // see a file the worker is about to delete.
        File raw = cameraFile;
        cameraFile = null;
        compressGatePhoto(raw);
    }

    private void compressGatePhoto(File raw) {
        setBusy(true);
        photoInfo.setText("Compressing live photo...");
        // The raw capture is deleted whether compression succeeds or fails, and each outcome is
        // posted to the main thread because it updates views.
        imageExecutor.execute(() -> {
            try {
                ImageCompressor.Result result = ImageCompressor.compress(this, raw,
                        "gate_pass", 1280, 75, TARGET_BYTES);
                ImageCompressor.deleteQuietly(raw);
                main.post(() -> acceptCompressed(result));
            } catch (Exception exception) {
                ImageCompressor.deleteQuietly(raw);
                // On failure, busy is cleared and the exception text, or the generic fallback from
                // safeMessage, is shown inline.
                main.post(() -> {
                    setBusy(false);
                    showIssueError(safeMessage(exception));
                    photoInfo.setText("Take a new photo with this device");
                });
            }
        });
    }

    /**
     * Takes over the compressed file on the main thread, in place of any earlier prepared photo.
     */
    private void acceptCompressed(ImageCompressor.Result result) {
        // A result that arrives after this screen was destroyed (rotation or close) has no screen
        // to show it, so its file is deleted rather than left on disk.
        if (isDestroyed()) { ImageCompressor.deleteQuietly(result.file); return; }
        // The old prepared file is deleted before the field is replaced, so retakes do not leave
        // orphan files behind.
        ImageCompressor.deleteQuietly(preparedPhoto);
        preparedPhoto = result.file;
        // For example, a 3,145,728-byte source compressed to 460,000 bytes reads "Reduced 3.0 MB
        // to 449 KB", followed by the width and height.
        preparedInfo = "Reduced " + size(result.sourceBytes)
                + " to " + size(result.outputBytes)
                + " - " + result.width + "x" + result.height;
        showPreparedPhoto();
        setBusy(false);
        clearIssueError();
    }

    private void showPreparedPhoto() {
        // Padding is set to zero so the photo fills the frame; clearPreparedPhoto restores the
        // inset used around the placeholder icon.
        photoPreview.setPadding(0, 0, 0, 0);
        photoPreview.setImageURI(Uri.fromFile(preparedPhoto));
        photoInfo.setText(preparedInfo.isEmpty() ? "Compressed live photo ready" : preparedInfo);
    }

    private void clearPreparedPhoto() {
        ImageCompressor.deleteQuietly(preparedPhoto);
        preparedPhoto = null;
        preparedInfo = "";
        // At a density of 2.625, dp(52) is round(136.5) = 137 pixels on each side.
        photoPreview.setPadding(dp(52), dp(52), dp(52), dp(52));
        photoPreview.setImageResource(R.drawable.ic_image_placeholder);
        photoInfo.setText("Take a new photo with this device");
    }

    /**
     * Checks run in a fixed order and stop at the first failure: setup ready, student selected,
     * purpose present, phone valid, photo on disk.
     */
    private void issuePass() {
        if (!tableReady) {
            showIssueError("Gate Pass database setup is incomplete on the website.");
            return;
        }
        // optLong returns 0 when id is missing, so an entry without a positive id counts as no
        // selection.
        if (selectedStudent == null || selectedStudent.optLong("id", 0L) <= 0) {
            showIssueError("Search for and select a student first.");
            return;
        }
        String reason = text(purpose);
        if (reason.isEmpty()) {
            purposeLayout.setError("Enter the reason for leaving.");
            return;
        }
        // Each field error is cleared once that field passes, so a corrected field loses its
        // message on the next attempt.
        purposeLayout.setError(null);
        // The phone is optional. Non-digits are stripped first, so "12345-67890" becomes ten
        // digits and passes, while "+1 2345 678 901" keeps eleven digits and is rejected.
        String cleanedPhone = digits(text(phone));
        if (!cleanedPhone.isEmpty() && cleanedPhone.length() != 10) {
            phoneLayout.setError("Enter exactly 10 digits.");
            return;
        }
        phoneLayout.setError(null);
        // isFile also catches a prepared file that was removed after it was taken.
        if (preparedPhoto == null || !preparedPhoto.isFile()) {
            showIssueError("Take a new live camera photo before issuing the pass.");
            return;
        }

        // A LinkedHashMap keeps the form fields in insertion order; blank optional fields are
        // still sent as empty strings.
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("student_id", String.valueOf(selectedStudent.optLong("id")));
        fields.put("purpose", reason);
        fields.put("destination", text(destination));
        fields.put("authorized_person", text(authorizedPerson));
        fields.put("authorized_phone", cleanedPhone);
        fields.put("expected_return_at", text(expectedReturn));
        fields.put("remarks", text(remarks));

        setBusy(true);
        // The photo info text is overwritten during the upload, and the error path puts
        // preparedInfo back.
        photoInfo.setText("Uploading compressed live photo...");
        // The prepared photo is sent under the part name photo with a fixed file name, alongside
        // the text fields.
        api.modulePostMultipart("gate_pass", "issue", fields, "photo", preparedPhoto,
                "gate_pass_live_photo.jpg", new ApiClient.Callback() {
                    @Override public void onSuccess(Object data) {
                        setBusy(false);
                        String message = "Gate pass issued successfully.";
                        if (data instanceof JSONObject) {
                            // A message from the server replaces the default text when the reply
                            // carries one.
                            message = ((JSONObject) data).optString("message", message);
                        }
                        // Resetting deletes the uploaded photo and empties the form. Busy is
                        // already false, so the switch to the register loads the list, including
                        // the new pass.
                        resetIssueForm();
                        Snackbar.make(findViewById(android.R.id.content), message,
                                Snackbar.LENGTH_SHORT).show();
                        registerChip.setChecked(true);
                        showRegisterMode();
                    }

                    @Override public void onError(ApiClient.ApiError error) {
                        setBusy(false);
                        // On failure the prepared photo is kept, so staff can retry without taking
                        // a new photo.
                        if (preparedPhoto != null) photoInfo.setText(preparedInfo);
                        handleError(error);
                    }
                });
    }

    /**
     * Returns the issue form to its starting state. clearPreparedPhoto deletes the prepared file,
     * so this must run only once the photo is no longer needed.
     */
    private void resetIssueForm() {
        selectedStudent = null;
        selectedSection.setVisibility(View.GONE);
        selectedStudentHolder.removeAllViews();
        searchResults.removeAllViews();
        studentSearch.setText("");
        purpose.setText("");
        destination.setText("");
        authorizedPerson.setText("");
        phone.setText("");
        expectedReturn.setText("");
        remarks.setText("");
        clearPreparedPhoto();
        clearIssueError();
    }

    private void chooseRegisterDate() {
        // The picker opens on the current register date; if parsing fails, the calendar stays on
        // the device's today.
        Calendar calendar = Calendar.getInstance();
        try {
            Date current = apiDate.parse(registerDate);
            if (current != null) calendar.setTime(current);
        } catch (Exception ignored) {
        }
        DatePickerDialog picker = new DatePickerDialog(this, (view, year, month, day) -> {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            // The chosen day is stored back in yyyy-MM-dd form, the label is updated, and the list
            // reloads for the new date.
            registerDate = apiDate.format(calendar.getTime());
            updateRegisterDateLabel();
            loadRegister();
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        picker.show();
    }

    private void updateRegisterDateLabel() {
        try {
            // The label shows the register date in the device's format. If the stored string
            // cannot be parsed, it is shown raw, so the button never goes blank.
            Date parsed = apiDate.parse(registerDate);
            registerDateButton.setText(parsed == null ? "Date: " + registerDate
                    : "Date: " + displayDate.format(parsed));
        } catch (Exception ignored) {
            registerDateButton.setText("Date: " + registerDate);
        }
    }

    private void loadRegister() {
        // The call is skipped when the register panel is hidden or another request is running, so
        // a filter tap during a request is dropped, not queued.
        if (registerScroll.getVisibility() != View.VISIBLE || busy) return;
        setBusy(true);
        Map<String, String> parameters = new LinkedHashMap<>();
        // Date, status and search text are always sent; status and query may be empty strings.
        parameters.put("date", registerDate);
        parameters.put("status", selectedStatus());
        parameters.put("q", text(registerSearch));
        api.moduleGet("gate_pass", "list", parameters, new ApiClient.Callback() {
            @Override public void onSuccess(Object data) {
                setBusy(false);
                renderRegister(data);
            }

            @Override public void onError(ApiClient.ApiError error) {
                setBusy(false);
                // On error the old rows are removed, so a stale list is not shown under a
                // different filter.
                registerResults.removeAllViews();
                handleError(error);
            }
        });
    }

    private String selectedStatus() {
        // The status filter is the checked chip's tag as text; no checked chip, or a chip without
        // a tag, yields an empty string.
        int checked = statusChips.getCheckedChipId();
        Chip chip = checked == View.NO_ID ? null : findViewById(checked);
        Object tag = chip == null ? null : chip.getTag();
        return tag == null ? "" : String.valueOf(tag);
    }

    private void renderRegister(Object data) {
        // Both holders are cleared first, so each load replaces the list rather than appending to
        // it.
        summaryHolder.removeAllViews();
        registerResults.removeAllViews();
        if (!(data instanceof JSONObject)) {
            addEmpty(registerResults, "No gate passes found for this date.");
            return;
        }
        JSONObject root = (JSONObject) data;
        JSONObject summary = root.optJSONObject("summary");
        // Summary tiles appear whenever the summary object is present, even if the row list turns
        // out empty; issued passes are counted under the label Outside.
        if (summary != null) {
            addSummary("Total", summary.optInt("total"));
            addSummary("Outside", summary.optInt("issued"));
            addSummary("Returned", summary.optInt("returned"));
            addSummary("Cancelled", summary.optInt("cancelled"));
        }
        JSONArray rows = root.optJSONArray("rows");
        // A missing or empty rows array shows the same empty message as a reply that is not an
        // object.
        if (rows == null || rows.length() == 0) {
            addEmpty(registerResults, "No gate passes found for this date.");
            return;
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            // Entries that are not objects are skipped without a message.
            if (row != null) registerResults.addView(passCard(row));
        }
    }

    private void addSummary(String label, int value) {
        TextView chip = new TextView(this);
        chip.setText(value + "\n" + label);
        chip.setTextColor(getColor(R.color.ssm_green_dark));
        chip.setTextSize(12);
        chip.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        chip.setGravity(Gravity.CENTER);
        chip.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.ssm_green_light)));
        // A rounded drawable is set as the background right after the tint, so the tile has a 12dp
        // corner radius in the light green color.
        android.graphics.drawable.GradientDrawable background = new android.graphics.drawable.GradientDrawable();
        background.setColor(getColor(R.color.ssm_green_light));
        background.setCornerRadius(dp(12));
        chip.setBackground(background);
        chip.setPadding(dp(4), dp(10), dp(4), dp(10));
        // Width 0 with weight 1 makes the four tiles split the row evenly, with 3dp on each side.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        params.setMargins(dp(3), 0, dp(3), 0);
        summaryHolder.addView(chip, params);
    }

    private View passCard(JSONObject pass) {
        MaterialCardView card = new MaterialCardView(this);
        card.setRadius(dp(18));
        card.setCardElevation(0f);
        card.setStrokeColor(getColor(R.color.ssm_surface_variant));
        card.setStrokeWidth(dp(1));
        card.setCardBackgroundColor(getColor(R.color.white));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(12);
        card.setLayoutParams(params);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(15), dp(16), dp(16));

        TextView title = new TextView(this);
        // A missing pass number or name falls back to a placeholder word, so the title is never
        // blank.
        String passNumber = pass.optString("pass_no", "Gate Pass");
        String studentName = pass.optString("full_name", "Student");
        title.setText(passNumber + " - " + studentName);
        title.setTextColor(getColor(R.color.ssm_text));
        title.setTextSize(17);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        content.addView(title);

        TextView status = new TextView(this);
        String state = pass.optString("status", "");
        status.setText(statusLabel(state));
        // Only cancelled passes use the error color; every other status, unknown ones included,
        // uses the dark green.
        status.setTextColor(state.equals("cancelled")
                ? getColor(R.color.ssm_error) : getColor(R.color.ssm_green_dark));
        status.setTextSize(12);
        status.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        status.setPadding(0, dp(5), 0, dp(8));
        content.addView(status);

        // photo_url is preferred, and photo_path is used only when the URL is blank; no image view
        // is added when both are blank.
        String photo = pass.optString("photo_url", "").trim();
        if (photo.isEmpty()) photo = pass.optString("photo_path", "").trim();
        if (!photo.isEmpty()) {
            ShapeableImageView image = new ShapeableImageView(this);
            image.setContentDescription("Live gate photo for " + studentName);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setShapeAppearanceModel(ShapeAppearanceModel.builder()
                    .setAllCorners(com.google.android.material.shape.CornerFamily.ROUNDED, dp(14)).build());
            content.addView(image, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(190)));
            SchoolImageLoader.load(this, image, photo, R.drawable.ic_image_placeholder);
        }

        // addDetail drops blank values, so only the fields the server filled in appear on the
        // card.
        addDetail(content, "Admission", pass.optString("admission_no", ""));
        addDetail(content, "Class", pass.optString("class_display", ""));
        addDetail(content, "Reason", pass.optString("purpose", ""));
        addDetail(content, "Destination", pass.optString("destination", ""));
        addDetail(content, "Accompanying person", pass.optString("authorized_person", ""));
        addDetail(content, "Issued at", pass.optString("issued_at", ""));
        addDetail(content, "Expected return", pass.optString("expected_return_at", ""));
        addDetail(content, "Returned at", pass.optString("returned_at", ""));
        addDetail(content, "Cancellation reason", pass.optString("cancellation_reason", ""));

        // The return and cancel buttons appear only for managers and only on passes with status
        // issued, which the card labels OUTSIDE.
        if (canManage && "issued".equals(state)) {
            LinearLayout actions = new LinearLayout(this);
            actions.setOrientation(LinearLayout.HORIZONTAL);
            actions.setPadding(0, dp(12), 0, 0);
            MaterialButton returned = new MaterialButton(this, null,
                    com.google.android.material.R.attr.materialButtonOutlinedStyle);
            returned.setText("Mark returned");
            returned.setAllCaps(false);
            returned.setOnClickListener(view -> confirmReturn(pass));
            MaterialButton cancel = new MaterialButton(this, null,
                    com.google.android.material.R.attr.materialButtonOutlinedStyle);
            cancel.setText("Cancel");
            cancel.setAllCaps(false);
            cancel.setTextColor(getColor(R.color.ssm_error));
            cancel.setOnClickListener(view -> askCancel(pass));
            // Both buttons get width 0 and weight 1, so they share the row equally with a 10dp gap
            // made of two 5dp margins.
            LinearLayout.LayoutParams firstButton = new LinearLayout.LayoutParams(
                    0, dp(50), 1f);
            firstButton.setMarginEnd(dp(5));
            LinearLayout.LayoutParams secondButton = new LinearLayout.LayoutParams(
                    0, dp(50), 1f);
            secondButton.setMarginStart(dp(5));
            actions.addView(returned, firstButton);
            actions.addView(cancel, secondButton);
            content.addView(actions);
        }
        card.addView(content);
        return card;
    }

    private void addDetail(LinearLayout parent, String label, String value) {
        // Values that are null, blank, or the text null in any letter case are skipped; a JSON
        // null read through optString can come back as that text.
        if (value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value)) return;
        TextView detail = new TextView(this);
        detail.setText(label + ":  " + value);
        detail.setTextColor(getColor(R.color.ssm_muted));
        detail.setTextSize(13);
        detail.setPadding(0, dp(6), 0, 0);
        parent.addView(detail);
    }

    /**
     * Only the positive button sends the return update, and it sends no reason.
     */
    private void confirmReturn(JSONObject pass) {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Mark student returned?")
                .setMessage(pass.optString("full_name", "This student")
                        + " will be marked back inside the school.")
                .setNegativeButton("Not yet", null)
                .setPositiveButton("Mark returned", (dialog, which) ->
                        updatePass("return", pass.optLong("id"), null))
                .show();
    }

    private void askCancel(JSONObject pass) {
        EditText reason = new EditText(this);
        reason.setHint("Reason for cancellation");
        reason.setMinLines(2);
        reason.setPadding(dp(20), dp(12), dp(20), dp(12));
        new MaterialAlertDialogBuilder(this)
                .setTitle("Cancel this gate pass?")
                .setView(reason)
                .setNegativeButton("Keep pass", null)
                .setPositiveButton("Cancel pass", (dialog, which) -> {
                    // A blank reason shows a message and sends nothing, but the dialog still
                    // closes, so staff must open it again.
                    String value = reason.getText() == null ? "" : reason.getText().toString().trim();
                    if (value.isEmpty()) showMessage("A cancellation reason is required.");
                    else updatePass("cancel", pass.optLong("id"), value);
                })
                .show();
    }

    /**
     * Posts a body with the id, plus the reason for cancels, to the given action; the same action
     * string picks the success message.
     */
    private void updatePass(final String action, long id, String reason) {
        JSONObject body = new JSONObject();
        // If building the JSON fails, the method returns before setting busy, so no request is
        // made and no message is shown.
        try {
            body.put("id", id);
            if (reason != null) body.put("reason", reason);
        } catch (JSONException ignored) {
            return;
        }
        setBusy(true);
        api.modulePost("gate_pass", action, body, new ApiClient.Callback() {
            @Override public void onSuccess(Object data) {
                setBusy(false);
                showMessage("return".equals(action)
                        ? "Student marked as returned." : "Gate pass cancelled.");
                // Busy is cleared before this reload because loadRegister ignores calls while
                // busy.
                loadRegister();
            }

            @Override public void onError(ApiClient.ApiError error) {
                setBusy(false);
                handleError(error);
            }
        });
    }

    private void addEmpty(LinearLayout parent, String message) {
        TextView empty = new TextView(this);
        empty.setText(message);
        empty.setTextColor(getColor(R.color.ssm_muted));
        empty.setTextSize(14);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(dp(20), dp(36), dp(20), dp(36));
        parent.addView(empty);
    }

    /**
     * Besides the progress view and buttons, this flag is what loadRegister and onBackPressed
     * check; the status chips and the search fields stay enabled.
     */
    private void setBusy(boolean value) {
        busy = value;
        progress.setVisibility(value ? View.VISIBLE : View.GONE);
        searchButton.setEnabled(!value);
        takePhoto.setEnabled(!value);
        issueButton.setEnabled(!value);
        refreshRegister.setEnabled(!value);
        registerDateButton.setEnabled(!value);
    }

    private void handleError(ApiClient.ApiError error) {
        // An expired session goes to login. Other errors appear inline if the issue panel is
        // showing, and as a snackbar otherwise.
        if (error.sessionExpired) {
            openLogin();
        } else if (issueScroll.getVisibility() == View.VISIBLE) {
            showIssueError(error.message);
        } else {
            showMessage(error.message);
        }
    }

    private void showIssueError(String message) {
        issueError.setText(message);
        issueError.setVisibility(View.VISIBLE);
    }

    private void clearIssueError() {
        issueError.setText("");
        issueError.setVisibility(View.GONE);
    }

    private void showMessage(String message) {
        Snackbar.make(findViewById(android.R.id.content), message,
                Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION) {
            // An empty grantResults array counts as denied, so the camera opens only on an
            // explicit grant.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                showIssueError("Camera permission is required for a live gate-pass photo.");
            }
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only absolute paths are saved; onCreate restores each one through existingFile, which
        // drops files that no longer exist.
        if (cameraFile != null) outState.putString("camera_file", cameraFile.getAbsolutePath());
        if (preparedPhoto != null) outState.putString("prepared_photo", preparedPhoto.getAbsolutePath());
        outState.putString("prepared_info", preparedInfo);
        outState.putString("register_date", registerDate);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while busy, so the screen is not closed in the middle of a request or a
        // compression.
        if (busy) return;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Temp files are deleted only on a real finish. On a configuration change they stay,
        // because the recreated activity restores their saved paths.
        if (isFinishing() && !isChangingConfigurations()) {
            ImageCompressor.deleteQuietly(cameraFile);
            ImageCompressor.deleteQuietly(preparedPhoto);
        }
        // Shutdown runs on every destroy, and a compression already submitted still finishes;
        // acceptCompressed then deletes its file once it sees this screen destroyed.
        imageExecutor.shutdown();
    }

    private void openLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // The new-task and clear-task flags drop this screen and the rest of the task, so pressing
        // back from login does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Nullable
    private static File existingFile(@Nullable String path) {
        // Null, empty, or a path that is not an existing regular file all give null.
        if (path == null || path.isEmpty()) return null;
        File file = new File(path);
        return file.isFile() ? file : null;
    }

    private static String text(TextInputEditText input) {
        // Returns the trimmed text, or "" when the field has no text.
        return input.getText() == null ? "" : input.getText().toString().trim();
    }

    private static String digits(String value) {
        // Removes every non-digit character; null gives "".
        return value == null ? "" : value.replaceAll("\\D", "");
    }

    private static String statusLabel(String status) {
        // Known statuses map to fixed labels. Anything else is upper-cased with Locale.ROOT, so
        // pending becomes PENDING, and an empty status gives an empty label.
        if ("issued".equals(status)) return "OUTSIDE";
        if ("returned".equals(status)) return "RETURNED";
        if ("cancelled".equals(status)) return "CANCELLED";
        return status.toUpperCase(Locale.ROOT);
    }

    private static String size(long bytes) {
        // From 1,048,576 bytes up, the value is shown in MB with one decimal, so 2,621,440 bytes
        // gives 2.5 MB; the decimal separator follows the device locale.
        if (bytes >= 1024L * 1024L) {
            return String.format(Locale.getDefault(), "%.1f MB", bytes / (1024f * 1024f));
        }
        // Smaller sizes round to whole KB with a minimum of 1, so 300,000 bytes gives 293 KB and
        // 100 bytes gives 1 KB rather than 0.
        return Math.max(1, Math.round(bytes / 1024f)) + " KB";
    }

    private static String safeMessage(Exception exception) {
        String message = exception.getMessage();
        // A null or blank exception message is replaced by a generic photo-processing text.
        return message == null || message.trim().isEmpty()
                ? "The live photo could not be processed." : message;
    }

    private int dp(int value) {
        // Converts density-independent units to pixels with rounding, so at density 3.0, dp(18) is
        // 54.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
