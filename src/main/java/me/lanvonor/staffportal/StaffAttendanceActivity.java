/*
 * Runs a staff attendance screen with three panels (daily marks, staff directory, monthly
 * register), all served by the "staff_attendance" module through ApiClient. onCreate checks the
 * session, binds views and calls loadReferences, whose staff_list reply sets the manage right, the
 * server's date and the retention days before applyPermissionMode and loadVisiblePanel choose and
 * load a panel. Each request goes through get or callback, which set and clear the shared busy
 * flag, and every panel load returns early while it is set. A photo goes from requestCamera to the
 * camera or a permission prompt, then onActivityResult, compress on one background thread, and
 * finally uploadMark or acceptProfilePhoto on the main thread. File paths and the pending camera
 * request survive recreation through onSaveInstanceState.
 */
package me.lanvonor.staffportal;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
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
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native Staff Attendance screen for Cleaning and Security staff.
 *
 * Daily attendance is marked only with a new camera photo, compressed locally and uploaded at
 * once. The directory form takes an optional profile photo from the camera or the gallery.
 */
public class StaffAttendanceActivity extends AppCompatActivity {

    /**
     * Camera request codes; each is stored in cameraRequest and passed to startActivityForResult,
     * so onActivityResult tells a mark capture from a profile capture.
     */
    private static final int TAKE_MARK_PHOTO = 730;
    private static final int TAKE_PROFILE_PHOTO = 731;
    /**
     * The gallery pick's request code, checked together with RESULT_OK and a non-null Uri.
     */
    private static final int PICK_PROFILE_PHOTO = 732;
    /**
     * Matched in onRequestPermissionsResult before openCamera is retried.
     */
    private static final int CAMERA_PERMISSION = 733;
    /**
     * 450 × 1024 = 460,800 bytes, the size target passed to ImageCompressor for both photo kinds.
     */
    private static final long TARGET_BYTES = 450L * 1024L;

    /** The form's text fields and the keys they are sent under, in the same order. */
    private static final int[] FORM_IDS = {R.id.staff_att_name, R.id.staff_att_phone,
            R.id.staff_att_designation, R.id.staff_att_area, R.id.staff_att_code};
    /**
     * Index i pairs with FORM_IDS[i] and formFields[i]; index 0 is the name, the only field
     * saveStaffMember requires.
     */
    private static final String[] FORM_KEYS = {"full_name", "phone", "designation", "area", "staff_code"};

    /**
     * One thread, so compressions run one after another; it is shut down in onDestroy.
     */
    private final ExecutorService imageExecutor = Executors.newSingleThreadExecutor();
    /**
     * Compression results are posted through this handler so views are touched only on the main
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /** API formats use Locale.US so dates keep ASCII digits; display formats follow the device. */
    private final SimpleDateFormat apiDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private final SimpleDateFormat apiMonth = new SimpleDateFormat("yyyy-MM", Locale.US);
    /**
     * Display formats turn the stored API strings back into labels through calendarOf.
     */
    private final SimpleDateFormat displayDate = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
    private final SimpleDateFormat displayMonth = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());

    private ApiClient api;
    private View progress;
    private Chip dailyTab, directoryTab, historyTab;
    private ScrollView dailyPanel, directoryPanel, historyPanel;
    private ChipGroup dailyTypes, directoryTypes, formTypes, historyTypes;
    private LinearLayout dailySummary, dailyList, directoryList, historySummary, historyList;
    private MaterialCardView formCard;
    private TextView formTitle, profileInfo, retentionNote;
    private TextInputLayout nameLayout;
    private final TextInputEditText[] formFields = new TextInputEditText[FORM_IDS.length];
    private ShapeableImageView profilePreview;
    private MaterialButton dateButton, profileCamera, profileGallery, saveStaff, monthButton, loadHistory, cleanup;
    private Spinner historyStaff;

    /**
     * The raw capture file while the camera app runs; null once onActivityResult hands it on or
     * discards it.
     */
    private File cameraFile;
    /**
     * The compressed profile photo waiting for the next save; clearForm and a new photo delete the
     * old one.
     */
    private File profilePhoto;
    /** Which camera request (mark or profile) runs once the camera permission is granted. */
    private int cameraRequest;
    /** The staff member whose attendance photo the camera is taking. */
    private long markStaffId;
    /** 0 while the form adds a new staff member. */
    private long editingId;
    /**
     * Starts from the device clock and is replaced by the server's "today" when staff_list
     * returns.
     */
    private String today;
    private String dailyDate;
    private String historyMonth;
    /**
     * 0 when the server sends none, which switches the retention texts to their generic wording.
     */
    private int retentionDays;
    /** Staff ids in the order of the register's staff choices, after "All staff". */
    private final List<Long> staffIds = new ArrayList<>();
    /**
     * Set while a request or compression runs; loads, camera requests and back presses check it.
     */
    private boolean busy;
    private boolean canManage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = ((SSMApplication) getApplication()).api();
        // Without a session this returns before setContentView, so no view field is ever bound.
        if (!api.session().hasSession()) {
            openLogin();
            return;
        }
        setContentView(R.layout.activity_staff_attendance);
        bindViews();
        configureInteractions();

        // The device's date is a first guess until loadReferences brings the server's.
        today = apiDate.format(new Date());
        dailyDate = today;
        historyMonth = apiMonth.format(new Date());
        // The camera app may run while this process is killed; the saved state finds the capture.
        if (savedInstanceState != null) {
            // existingFile drops saved paths whose file no longer exists.
            cameraFile = existingFile(savedInstanceState.getString("camera_file"));
            profilePhoto = existingFile(savedInstanceState.getString("profile_photo"));
            cameraRequest = savedInstanceState.getInt("camera_request");
            markStaffId = savedInstanceState.getLong("mark_staff_id");
            // Shows a restored prepared photo; it must run after bindViews has set profilePreview.
            if (profilePhoto != null) showProfilePhoto();
        }
        // Needs dailyDate and historyMonth set, so it follows their assignment.
        updateDateLabels();

        // The session's permission applies until the staff list brings the server's can_manage.
        canManage = api.session().hasPermission("staff_attendance.manage");
        // Runs before any reply so users without the manage right see only the register from the
        // start.
        applyPermissionMode();
        loadReferences();
    }

    /**
     * Must run before configureInteractions and any setBusy call, which use these fields.
     */
    private void bindViews() {
        ((MaterialToolbar) findViewById(R.id.staff_att_toolbar)).setNavigationOnClickListener(view -> finish());
        progress = findViewById(R.id.staff_att_progress);
        dailyTab = findViewById(R.id.staff_att_daily_tab);
        directoryTab = findViewById(R.id.staff_att_directory_tab);
        historyTab = findViewById(R.id.staff_att_history_tab);
        dailyPanel = findViewById(R.id.staff_att_daily_panel);
        directoryPanel = findViewById(R.id.staff_att_directory_panel);
        historyPanel = findViewById(R.id.staff_att_history_panel);
        dateButton = findViewById(R.id.staff_att_date);
        dailyTypes = findViewById(R.id.staff_att_daily_types);
        dailySummary = findViewById(R.id.staff_att_daily_summary);
        dailyList = findViewById(R.id.staff_att_daily_list);
        directoryTypes = findViewById(R.id.staff_att_directory_types);
        directoryList = findViewById(R.id.staff_att_directory_list);
        formCard = findViewById(R.id.staff_att_form_card);
        formTitle = findViewById(R.id.staff_att_form_title);
        nameLayout = findViewById(R.id.staff_att_name_layout);
        // Fills formFields in FORM_IDS order so index i matches FORM_KEYS[i].
        for (int i = 0; i < FORM_IDS.length; i++) formFields[i] = findViewById(FORM_IDS[i]);
        formTypes = findViewById(R.id.staff_att_form_types);
        profilePreview = findViewById(R.id.staff_att_profile_preview);
        profileInfo = findViewById(R.id.staff_att_profile_info);
        profileCamera = findViewById(R.id.staff_att_profile_camera);
        profileGallery = findViewById(R.id.staff_att_profile_gallery);
        saveStaff = findViewById(R.id.staff_att_save_staff);
        monthButton = findViewById(R.id.staff_att_history_month);
        historyStaff = findViewById(R.id.staff_att_history_staff);
        historyTypes = findViewById(R.id.staff_att_history_types);
        loadHistory = findViewById(R.id.staff_att_load_history);
        historySummary = findViewById(R.id.staff_att_history_summary);
        historyList = findViewById(R.id.staff_att_history_list);
        retentionNote = findViewById(R.id.staff_att_retention_note);
        cleanup = findViewById(R.id.staff_att_cleanup);
    }

    private void configureInteractions() {
        dailyTab.setOnClickListener(view -> showPanel(dailyPanel));
        directoryTab.setOnClickListener(view -> showPanel(directoryPanel));
        historyTab.setOnClickListener(view -> showPanel(historyPanel));

        dateButton.setOnClickListener(view -> chooseDailyDate());
        // Each chip tap reloads with the chip now checked; loadDaily and loadDirectory ignore taps
        // on hidden panels.
        onChipTap(dailyTypes, this::loadDaily);
        onChipTap(directoryTypes, this::loadDirectory);

        // The profile capture reuses the mark capture path with its own request code.
        profileCamera.setOnClickListener(view -> requestCamera(TAKE_PROFILE_PHOTO));
        profileGallery.setOnClickListener(view -> pickProfilePhoto());
        saveStaff.setOnClickListener(view -> saveStaffMember());
        findViewById(R.id.staff_att_form_clear).setOnClickListener(view -> clearForm());

        // The register's filters take effect when Load register is pressed.
        monthButton.setOnClickListener(view -> chooseHistoryMonth());
        loadHistory.setOnClickListener(view -> loadHistory());
        cleanup.setOnClickListener(view -> confirmCleanup());
    }

    /**
     * Attaches the action to the Chip children present now and replaces any click listener they
     * had.
     */
    private static void onChipTap(ChipGroup group, Runnable action) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Chip) child.setOnClickListener(view -> action.run());
        }
    }

    /** staff_list also brings the manage right, the server's date and the photo retention rule. */
    private void loadReferences() {
        get("staff_list", null, data -> {
            if (data instanceof JSONObject) {
                JSONObject refs = (JSONObject) data;
                // A reply without can_manage keeps the session's value.
                canManage = refs.optBoolean("can_manage", canManage);
                String serverToday = refs.optString("today", "");
                if (!serverToday.isEmpty()) {
                    // A date the user chose is kept; only the device's today follows the server.
                    if (dailyDate.equals(today)) dailyDate = serverToday;
                    today = serverToday;
                }
                // A missing value gives 0, which selects the generic retention texts below.
                retentionDays = refs.optInt("retention_days", 0);
                fillStaffChoices(refs.optJSONArray("rows"));
            }
            // Runs even when the reply is not a JSONObject, so the note and panel are always
            // refreshed.
            retentionNote.setText(retentionDays > 0
                    ? "Attendance photos are kept for " + retentionDays + " days. Older photos can be cleaned up."
                    : "Photo retention is set on the website.");
            updateDateLabels();
            applyPermissionMode();
            // Loads whichever panel applyPermissionMode has just left visible.
            loadVisiblePanel();
        });
    }

    /** Without manage rights only the register is shown, with no clean-up. */
    private void applyPermissionMode() {
        dailyTab.setVisibility(canManage ? View.VISIBLE : View.GONE);
        directoryTab.setVisibility(canManage ? View.VISIBLE : View.GONE);
        cleanup.setVisibility(canManage ? View.VISIBLE : View.GONE);
        // Forces the register; switchPanel would refuse the other panels anyway.
        if (!canManage) {
            historyTab.setChecked(true);
            switchPanel(historyPanel);
        } else if (historyPanel.getVisibility() != View.VISIBLE
                && directoryPanel.getVisibility() != View.VISIBLE) {
            dailyTab.setChecked(true);
            switchPanel(dailyPanel);
        }
    }

    /**
     * Tab clicks use this; switchPanel alone only changes visibility.
     */
    private void showPanel(ScrollView panel) {
        switchPanel(panel);
        loadVisiblePanel();
    }

    private void switchPanel(ScrollView panel) {
        // Users without manage rights can never reach the daily or directory panels.
        if (!canManage && panel != historyPanel) return;
        dailyPanel.setVisibility(panel == dailyPanel ? View.VISIBLE : View.GONE);
        directoryPanel.setVisibility(panel == directoryPanel ? View.VISIBLE : View.GONE);
        historyPanel.setVisibility(panel == historyPanel ? View.VISIBLE : View.GONE);
    }

    private void loadVisiblePanel() {
        // When neither daily nor directory is visible this falls to loadHistory, which checks
        // visibility again itself.
        if (dailyPanel.getVisibility() == View.VISIBLE) loadDaily();
        else if (directoryPanel.getVisibility() == View.VISIBLE) loadDirectory();
        else loadHistory();
    }

    private void chooseDailyDate() {
        Calendar calendar = calendarOf(dailyDate, apiDate);
        // The dialog opens on the current daily date; a pick stores it as yyyy-MM-dd and reloads.
        new DatePickerDialog(this, (view, year, month, day) -> {
            calendar.set(year, month, day);
            dailyDate = apiDate.format(calendar.getTime());
            updateDateLabels();
            loadDaily();
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void loadDaily() {
        // A load while another request runs is dropped, not queued.
        if (dailyPanel.getVisibility() != View.VISIBLE || busy) return;
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("date", dailyDate);
        // "" means every type; render then maps the summary keys total, present and not_marked to
        // the chips Staff, Present and Not marked.
        parameters.put("type", selectedType(dailyTypes));
        get("daily", parameters, data -> render(data, dailySummary, dailyList, "No staff found for this day.",
                this::dailyCard, "Staff", "total", "Present", "present", "Not marked", "not_marked"));
    }

    private View dailyCard(JSONObject staff) {
        LinearLayout content = new LinearLayout(this);
        String staffName = staff.optString("full_name", "Staff member");
        // A present "mark" object means the staff member is marked for dailyDate; without it the
        // card shows NOT MARKED in the error colour.
        JSONObject mark = staff.optJSONObject("mark");
        addTitle(content, staffName);
        addState(content, mark == null ? "NOT MARKED" : mark.optString("status", "").toUpperCase(Locale.ROOT),
                mark == null);
        addDetail(content, "Type", typeLabel(staff.optString("staff_type", "")));
        addDetail(content, "Designation", staff.optString("designation", ""));
        addDetail(content, "Area", staff.optString("area", ""));
        if (mark != null) {
            // Attendance photos are 190 dp tall here; addPhoto adds nothing for a blank URL.
            addPhoto(content, mark.optString("photo_url", ""), "Attendance photo for " + staffName, 190);
            addDetail(content, "Marked at", mark.optString("marked_at", ""));
            addDetail(content, "Marked by", mark.optString("marked_by", ""));
        }
        // A live photo shows the present moment, so marking is offered only for today.
        if (canManage && mark == null && today.equals(dailyDate)) {
            addButton(content, "Mark present with live photo", view -> {
                // Stored before the camera opens, because uploadMark reads it after the capture;
                // it is saved across recreation too.
                markStaffId = staff.optLong("id");
                requestCamera(TAKE_MARK_PHOTO);
            });
        }
        return card(content);
    }

    private void uploadMark(ImageCompressor.Result result) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("staff_id", String.valueOf(markStaffId));
        setBusy(true);
        // Sends staff_id and the compressed file as the multipart part "photo".
        api.modulePostMultipart("staff_attendance", "mark", fields, "photo", result.file,
                "staff_attendance_live_photo.jpg", new ApiClient.Callback() {
                    @Override public void onSuccess(Object data) {
                        // Busy is cleared first because loadDaily below returns early while it is
                        // set.
                        setBusy(false);
                        // The compressed file is deleted after a successful upload as well.
                        ImageCompressor.deleteQuietly(result.file);
                        // Resets the target so a later stray upload cannot reuse it.
                        markStaffId = 0;
                        showMessage(message(data, "Attendance marked."));
                        loadDaily();
                    }

                    @Override public void onError(ApiClient.ApiError error) {
                        // The photo is not kept: a new attendance needs a new live photo.
                        setBusy(false);
                        ImageCompressor.deleteQuietly(result.file);
                        handleError(error);
                    }
                });
    }

    private void loadDirectory() {
        // The directory passes no summary holder and no pairs, so no chips are drawn.
        if (directoryPanel.getVisibility() != View.VISIBLE || busy) return;
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("type", selectedType(directoryTypes));
        get("staff_list", parameters, data -> render(data, null, directoryList,
                "No staff in the directory yet.", this::staffCard));
    }

    private View staffCard(JSONObject staff) {
        LinearLayout content = new LinearLayout(this);
        String staffName = staff.optString("full_name", "Staff member");
        addPhoto(content, staff.optString("photo_url", ""), "Profile photo for " + staffName, 150);
        addTitle(content, staffName);
        // The staff type is shown as the badge in the normal colour, never the warning colour.
        addState(content, typeLabel(staff.optString("staff_type", "")).toUpperCase(Locale.ROOT), false);
        addDetail(content, "Designation", staff.optString("designation", ""));
        addDetail(content, "Area", staff.optString("area", ""));
        addDetail(content, "Staff code", staff.optString("staff_code", ""));
        addDetail(content, "Phone", staff.optString("phone", ""));
        // Edit appears only for managers; it fills the form on this same panel.
        if (canManage) addButton(content, "Edit", view -> editStaff(staff));
        return card(content);
    }

    private void editStaff(JSONObject staff) {
        // clearForm zeroes editingId and deletes any prepared photo, so it must come before
        // editingId is set.
        clearForm();
        editingId = staff.optLong("id");
        formTitle.setText("Edit staff member");
        // plain turns JSON null, which optString gives as "null", into an empty field.
        for (int i = 0; i < FORM_KEYS.length; i++) formFields[i].setText(plain(staff, FORM_KEYS[i]));
        // Type chips carry the type string as their tag; an unknown type leaves the Cleaning chip
        // that clearForm checked.
        Chip type = formTypes.findViewWithTag(staff.optString("staff_type", ""));
        if (type != null) type.setChecked(true);
        // The current photo stays on the server unless a new one is prepared.
        String photo = plain(staff, "photo_url");
        if (!photo.isEmpty()) {
            // Removes the placeholder padding so the photo fills the preview.
            profilePreview.setPadding(0, 0, 0, 0);
            SchoolImageLoader.load(this, profilePreview, photo, R.drawable.ic_image_placeholder);
            profileInfo.setText("Current profile photo");
        }
        // Scrolls the directory panel to the form so editing starts in view.
        directoryPanel.smoothScrollTo(0, formCard.getTop());
        formFields[0].requestFocus();
    }

    private void pickProfilePhoto() {
        // The picked image's Uri arrives in onActivityResult under PICK_PROFILE_PHOTO.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        try {
            startActivityForResult(intent, PICK_PROFILE_PHOTO);
        } catch (ActivityNotFoundException exception) {
            showMessage("No image picker is available on this device.");
        }
    }

    private void acceptProfilePhoto(ImageCompressor.Result result) {
        // A screen destroyed meanwhile (rotation or close) cannot show it, so the file goes.
        if (isDestroyed()) { ImageCompressor.deleteQuietly(result.file); return; }
        // Only one prepared profile photo is kept at a time.
        ImageCompressor.deleteQuietly(profilePhoto);
        profilePhoto = result.file;
        showProfilePhoto();
        // Size in whole KB, e.g. 300,000 bytes / 1024 = 292 KB; anything under 1024 bytes shows as
        // 1 KB.
        profileInfo.setText("Compressed to " + Math.max(1, result.outputBytes / 1024) + " KB - "
                + result.width + "x" + result.height);
    }

    private void showProfilePhoto() {
        // Used on restore and after compression; editStaff loads a server photo instead.
        profilePreview.setPadding(0, 0, 0, 0);
        profilePreview.setImageURI(Uri.fromFile(profilePhoto));
        profileInfo.setText("Compressed profile photo ready");
    }

    private void saveStaffMember() {
        // Only the name is required; the other fields may go blank.
        if (text(formFields[0]).isEmpty()) {
            nameLayout.setError("Enter the staff member's name.");
            return;
        }
        nameLayout.setError(null);
        Map<String, String> fields = new LinkedHashMap<>();
        // The id is sent only when editing, which also picks update_staff over add_staff.
        if (editingId > 0) fields.put("id", String.valueOf(editingId));
        // All five fields go trimmed, blank ones as "".
        for (int i = 0; i < FORM_KEYS.length; i++) fields.put(FORM_KEYS[i], text(formFields[i]));
        fields.put("staff_type", selectedType(formTypes));
        // The photo is optional; without a new one the file part is left out.
        File photo = profilePhoto != null && profilePhoto.isFile() ? profilePhoto : null;
        String fallback = editingId > 0 ? "Staff details saved." : "Staff member added.";
        setBusy(true);
        // On success the form is cleared, deleting the sent photo, and loadReferences refreshes
        // the staff choices and the visible panel; on error the form keeps its contents.
        api.modulePostMultipart("staff_attendance", editingId > 0 ? "update_staff" : "add_staff", fields,
                "photo", photo, "staff_profile_photo.jpg", callback(data -> {
                    showMessage(message(data, fallback));
                    clearForm();
                    loadReferences();
                }));
    }

    private void clearForm() {
        editingId = 0;
        formTitle.setText("Add staff member");
        for (TextInputEditText field : formFields) field.setText("");
        nameLayout.setError(null);
        ((Chip) findViewById(R.id.staff_att_form_cleaning)).setChecked(true);
        ImageCompressor.deleteQuietly(profilePhoto);
        profilePhoto = null;
        // The 48 dp padding shrinks the placeholder icon inside the preview.
        profilePreview.setPadding(dp(48), dp(48), dp(48), dp(48));
        profilePreview.setImageResource(R.drawable.ic_image_placeholder);
        profileInfo.setText("No profile photo");
    }

    private void fillStaffChoices(@Nullable JSONArray rows) {
        // The chosen staff member stays chosen when the list is refreshed.
        int position = historyStaff.getSelectedItemPosition();
        // Position 0 is "All staff", so position p maps to staffIds[p - 1]; the id, not the
        // position, is remembered.
        long selected = position > 0 && position <= staffIds.size() ? staffIds.get(position - 1) : 0;
        List<String> labels = new ArrayList<>();
        labels.add("All staff");
        staffIds.clear();
        // A null rows array leaves only "All staff".
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            // Non-object rows are skipped in both lists, keeping staffIds aligned with the labels
            // after index 0.
            if (row == null) continue;
            staffIds.add(row.optLong("id"));
            labels.add(row.optString("full_name", "Staff member") + " · " + typeLabel(row.optString("staff_type", "")));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        historyStaff.setAdapter(adapter);
        // A remembered id found at i selects position i + 1; a missing id gives indexOf -1, so
        // max(0, 0) selects "All staff".
        historyStaff.setSelection(Math.max(0, staffIds.indexOf(selected) + 1));
    }

    private void chooseHistoryMonth() {
        Calendar calendar = calendarOf(historyMonth, apiMonth);
        new DatePickerDialog(this, (view, year, month, day) -> {
            // The day is forced to 1; only the month is kept, and nothing reloads until Load
            // register is pressed.
            calendar.set(year, month, 1);
            historyMonth = apiMonth.format(calendar.getTime());
            updateDateLabels();
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1).show();
    }

    private void loadHistory() {
        // Also reached from loadVisiblePanel and after clean-up, and does nothing while the
        // register is hidden.
        if (historyPanel.getVisibility() != View.VISIBLE || busy) return;
        int position = historyStaff.getSelectedItemPosition();
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("month", historyMonth);
        // An empty staff_id lists every staff member of the month.
        parameters.put("staff_id", position > 0 && position <= staffIds.size()
                ? String.valueOf(staffIds.get(position - 1)) : "");
        // "" sends every type; render maps present, cleaning and security to the summary chips.
        parameters.put("type", selectedType(historyTypes));
        get("history", parameters, data -> render(data, historySummary, historyList,
                "No attendance marked in this month.", this::historyCard,
                "Present days", "present", "Cleaning", "cleaning", "Security", "security"));
    }

    private View historyCard(JSONObject mark) {
        LinearLayout content = new LinearLayout(this);
        String staffName = mark.optString("staff_name", "Staff member");
        // An unparseable or missing date shows the device's current date, since calendarOf falls
        // back to it.
        addTitle(content, displayDate.format(calendarOf(mark.optString("date", ""), apiDate).getTime())
                + " - " + staffName);
        addState(content, mark.optString("status", "").toUpperCase(Locale.ROOT), false);
        addPhoto(content, mark.optString("photo_url", ""), "Attendance photo for " + staffName, 170);
        // The note stands in for the image when the server has removed the photo.
        if (mark.optBoolean("photo_cleared")) addDetail(content, "Photo", "Removed after the retention period");
        addDetail(content, "Type", typeLabel(mark.optString("staff_type", "")));
        addDetail(content, "Marked at", mark.optString("marked_at", ""));
        addDetail(content, "Marked by", mark.optString("marked_by", ""));
        return card(content);
    }

    private void confirmCleanup() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Clean up old photos?")
                .setMessage(retentionDays > 0
                        ? "Attendance photos older than " + retentionDays + " days will be removed. The attendance marks stay."
                        : "Attendance photos older than the retention period will be removed. The attendance marks stay.")
                .setNegativeButton("Keep photos", null)
                .setPositiveButton("Clean up", (dialog, which) -> {
                    // The clean-up sends an empty JSON body; the server applies its own retention
                    // rule.
                    setBusy(true);
                    api.modulePost("staff_attendance", "cleanup", new JSONObject(), callback(data -> {
                        showMessage(message(data, "Old photos cleaned up."));
                        // Refreshes the register; loadHistory does nothing if another panel is
                        // showing.
                        loadHistory();
                    }));
                })
                .show();
    }

    private void requestCamera(int request) {
        // A camera request while busy is dropped silently.
        if (busy) return;
        // Stored before any permission prompt so the retry in onRequestPermissionsResult opens the
        // right capture.
        cameraRequest = request;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
            return;
        }
        openCamera();
    }

    private void openCamera() {
        try {
            // At most one raw capture is on disk at a time.
            ImageCompressor.deleteQuietly(cameraFile);
            // A new file per capture; the previous one was deleted just above.
            cameraFile = ImageCompressor.newCameraFile(this, "staff_attendance");
            // The authority must match the app's FileProvider entry in the manifest, or
            // getUriForFile throws and the catch below reports it.
            Uri output = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", cameraFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            // The grant flags reach only the intent's data and ClipData URIs, not EXTRA_OUTPUT.
            intent.setClipData(ClipData.newRawUri("live staff photo", output));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The stored request code tells onActivityResult which capture this was.
            startActivityForResult(intent, cameraRequest);
        } catch (Exception exception) {
            // safeMessage supplies a default text when the exception carries none.
            showMessage("The camera could not be opened. " + safeMessage(exception));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TAKE_MARK_PHOTO || requestCode == TAKE_PROFILE_PHOTO) {
            // A cancelled capture can leave an empty or partial file, so it is discarded.
            if (resultCode != RESULT_OK || cameraFile == null) {
                ImageCompressor.deleteQuietly(cameraFile);
                cameraFile = null;
                return;
            }
            // The compression task owns the raw capture from here on.
            File raw = cameraFile;
            cameraFile = null;
            // TAKE_MARK_PHOTO sends the result to uploadMark, the profile code to
            // acceptProfilePhoto.
            compress(raw, null, requestCode == TAKE_MARK_PHOTO);
        } else if (requestCode == PICK_PROFILE_PHOTO && resultCode == RESULT_OK
                && data != null && data.getData() != null) {
            // A cancelled or empty pick is ignored; the picked file is read through its Uri and
            // never deleted.
            compress(null, data.getData(), false);
        }
    }

    /** A picked Uri belongs to its provider and is never deleted; a raw capture always is. */
    private void compress(@Nullable File raw, @Nullable Uri picked, boolean forMark) {
        // Busy during compression blocks panel loads, camera requests and back presses until the
        // main-thread post clears it.
        setBusy(true);
        if (!forMark) profileInfo.setText("Compressing profile photo...");
        String prefix = forMark ? "staff_attendance" : "staff_profile";
        // Decoding and compressing run on imageExecutor, away from the main thread.
        imageExecutor.execute(() -> {
            try {
                ImageCompressor.Result result = raw != null
                        ? ImageCompressor.compress(this, raw, prefix, 1280, 75, TARGET_BYTES)
                        : ImageCompressor.compress(this, picked, prefix, 1280, 75, TARGET_BYTES);
                // The raw capture is removed once the compressed copy exists.
                ImageCompressor.deleteQuietly(raw);
                main.post(() -> {
                    setBusy(false);
                    // uploadMark sets busy again right away for the upload.
                    if (forMark) uploadMark(result);
                    else acceptProfilePhoto(result);
                });
            } catch (Exception exception) {
                ImageCompressor.deleteQuietly(raw);
                main.post(() -> {
                    setBusy(false);
                    // Restores the profile text that compress replaced with "Compressing...".
                    if (!forMark) profileInfo.setText(profilePhoto == null ? "No profile photo" : "Compressed profile photo ready");
                    showMessage(safeMessage(exception));
                });
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != CAMERA_PERMISSION) return;
        // The stored cameraRequest decides which capture opens.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            // A denied permission cancels the capture; nothing is retried.
            showMessage("Camera permission is required for a live staff photo.");
        }
    }

    private void get(String action, @Nullable Map<String, String> parameters, Consumer<Object> done) {
        // Every GET goes to the staff_attendance module and marks the screen busy until callback
        // clears it.
        setBusy(true);
        api.moduleGet("staff_attendance", action, parameters, callback(done));
    }

    private ApiClient.Callback callback(Consumer<Object> done) {
        return new ApiClient.Callback() {
            @Override public void onSuccess(Object data) {
                // Busy is cleared before done runs so done can start a follow-up load.
                setBusy(false);
                done.accept(data);
            }

            @Override public void onError(ApiClient.ApiError error) {
                setBusy(false);
                handleError(error);
            }
        };
    }

    /** The filter comes from the checked chip's tag; "All" has no tag and sends "". */
    private String selectedType(ChipGroup group) {
        int checked = group.getCheckedChipId();
        // The checked id is looked up across the whole activity, not only inside the group.
        Chip chip = checked == View.NO_ID ? null : findViewById(checked);
        Object tag = chip == null ? null : chip.getTag();
        return tag == null ? "" : String.valueOf(tag);
    }

    private void updateDateLabels() {
        // Both labels are rebuilt from the stored API strings.
        dateButton.setText("Date: " + displayDate.format(calendarOf(dailyDate, apiDate).getTime()));
        monthButton.setText("Month: " + displayMonth.format(calendarOf(historyMonth, apiMonth).getTime()));
    }

    /** Text that cannot be parsed gives the device's current date. */
    private static Calendar calendarOf(String value, SimpleDateFormat format) {
        Calendar calendar = Calendar.getInstance();
        try {
            // A failed parse keeps the current date and time already in calendar.
            Date parsed = format.parse(value);
            if (parsed != null) calendar.setTime(parsed);
        } catch (Exception ignored) {
        }
        return calendar;
    }

    /** Fills the summary from label and key pairs, then the list with one card per row. */
    private void render(Object data, @Nullable LinearLayout summaryHolder, LinearLayout list, String empty,
                        Function<JSONObject, View> card, String... summaryItems) {
        // A non-object reply acts as {}, which clears both holders and shows the empty text.
        JSONObject root = data instanceof JSONObject ? (JSONObject) data : new JSONObject();
        JSONObject summary = root.optJSONObject("summary");
        if (summaryHolder != null) summaryHolder.removeAllViews();
        // Items are label and key pairs, e.g. ("Staff", "total") with total 12 adds a chip
        // "12\nStaff"; a missing key gives 0, and a trailing odd label is ignored.
        for (int i = 0; summary != null && i + 1 < summaryItems.length; i += 2) {
            addSummary(summaryHolder, summaryItems[i], summary.optInt(summaryItems[i + 1]));
        }
        list.removeAllViews();
        JSONArray rows = root.optJSONArray("rows");
        // The empty text is added only when rows is missing or empty; non-object rows are skipped
        // without it.
        if (rows == null || rows.length() == 0) addEmpty(list, empty);
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null) list.addView(card.apply(row));
        }
    }

    private View card(LinearLayout content) {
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
        // Callers create content as a plain LinearLayout; the vertical orientation and padding are
        // set here.
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(15), dp(16), dp(16));
        card.addView(content);
        return card;
    }

    /**
     * Returns the view so callers can adjust padding or layout afterwards.
     */
    private TextView addText(LinearLayout parent, String value, int color, int size, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(getColor(color));
        view.setTextSize(size);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        parent.addView(view);
        return view;
    }

    private void addTitle(LinearLayout parent, String value) {
        addText(parent, value, R.color.ssm_text, 17, true);
    }

    private void addState(LinearLayout parent, String value, boolean warning) {
        // Warnings use the error colour, other badges dark green.
        addText(parent, value, warning ? R.color.ssm_error : R.color.ssm_green_dark, 12, true)
                .setPadding(0, dp(5), 0, dp(8));
    }

    /** No image view is added for a blank photo. */
    private void addPhoto(LinearLayout parent, String photo, String description, int height) {
        // optString gives "null" for JSON null, so that text is treated as blank too.
        if (photo.trim().isEmpty() || "null".equalsIgnoreCase(photo)) return;
        ShapeableImageView image = new ShapeableImageView(this);
        image.setContentDescription(description);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setShapeAppearanceModel(ShapeAppearanceModel.builder()
                .setAllCorners(CornerFamily.ROUNDED, dp(14)).build());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(height));
        params.bottomMargin = dp(6);
        parent.addView(image, params);
        // Loads through the signed-in session with the same placeholder as the profile preview.
        SchoolImageLoader.load(this, image, photo.trim(), R.drawable.ic_image_placeholder);
    }

    private void addDetail(LinearLayout parent, String label, String value) {
        // optString turns a JSON null into "null", which is skipped with blank values.
        if (value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value)) return;
        addText(parent, label + ":  " + value, R.color.ssm_muted, 13, false).setPadding(0, dp(6), 0, 0);
    }

    private void addButton(LinearLayout parent, String label, View.OnClickListener listener) {
        // The outlined style is passed at construction because it comes from the Material theme
        // attribute.
        MaterialButton button = new MaterialButton(this, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
        params.topMargin = dp(12);
        parent.addView(button, params);
    }

    private void addSummary(LinearLayout holder, String label, int value) {
        TextView chip = addText(holder, value + "\n" + label, R.color.ssm_green_dark, 12, true);
        chip.setGravity(Gravity.CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setColor(getColor(R.color.ssm_green_light));
        background.setCornerRadius(dp(12));
        chip.setBackground(background);
        chip.setPadding(dp(4), dp(10), dp(4), dp(10));
        // Width 0 with weight 1 lets the chips share the holder's width equally when it lays them
        // out horizontally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        params.setMargins(dp(3), 0, dp(3), 0);
        chip.setLayoutParams(params);
    }

    private void addEmpty(LinearLayout parent, String message) {
        TextView empty = addText(parent, message, R.color.ssm_muted, 14, false);
        // Centred with wide padding so the empty message fills the list area.
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(dp(20), dp(36), dp(20), dp(36));
    }

    /** The busy flag also blocks the panel loads and the back button. */
    private void setBusy(boolean value) {
        busy = value;
        // Tabs and type chips stay enabled; the loads they trigger check busy instead.
        progress.setVisibility(value ? View.VISIBLE : View.GONE);
        dateButton.setEnabled(!value);
        profileCamera.setEnabled(!value);
        profileGallery.setEnabled(!value);
        saveStaff.setEnabled(!value);
        monthButton.setEnabled(!value);
        loadHistory.setEnabled(!value);
        cleanup.setEnabled(!value);
    }

    private void handleError(ApiClient.ApiError error) {
        // An expired session goes to login, which clears the task; other errors show their
        // message.
        if (error.sessionExpired) openLogin();
        else showMessage(error.message);
    }

    private void showMessage(String message) {
        // The Snackbar is attached to the activity's content root, so it shows on any panel.
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show();
    }

    private static String message(Object data, String fallback) {
        // The server's "message" is preferred; a non-object reply or a missing key gives the
        // fallback.
        return data instanceof JSONObject ? ((JSONObject) data).optString("message", fallback) : fallback;
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paths are saved only when set, so onCreate's existingFile sees null for the others.
        if (cameraFile != null) outState.putString("camera_file", cameraFile.getAbsolutePath());
        if (profilePhoto != null) outState.putString("profile_photo", profilePhoto.getAbsolutePath());
        // The request and target id are always saved so a capture finishing after recreation still
        // reaches the right upload.
        outState.putInt("camera_request", cameraRequest);
        outState.putLong("mark_staff_id", markStaffId);
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored while a request or compression runs.
        if (busy) return;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // During a recreation the saved paths must still point to real files.
        if (isFinishing() && !isChangingConfigurations()) {
            ImageCompressor.deleteQuietly(cameraFile);
            ImageCompressor.deleteQuietly(profilePhoto);
        }
        // shutdown lets a running compression finish; acceptProfilePhoto then finds the screen
        // destroyed and deletes its file.
        imageExecutor.shutdown();
    }

    private void openLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK replaces the whole back stack with the login screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Nullable
    private static File existingFile(@Nullable String path) {
        if (path == null || path.isEmpty()) return null;
        File file = new File(path);
        // A path to a missing file or a directory gives null.
        return file.isFile() ? file : null;
    }

    private static String text(TextInputEditText input) {
        // Trims the input; a null Editable gives "".
        return input.getText() == null ? "" : input.getText().toString().trim();
    }

    private static String plain(JSONObject object, String key) {
        String value = object.optString(key, "");
        // optString gives "null" for JSON null; that text becomes "".
        return "null".equals(value) ? "" : value;
    }

    private static String typeLabel(String type) {
        if ("cleaning".equals(type)) return "Cleaning";
        if ("security".equals(type)) return "Security";
        // Types other than cleaning and security are shown as they are.
        return type;
    }

    private static String safeMessage(Exception exception) {
        String message = exception.getMessage();
        // A null or blank message gives the generic photo text.
        return message == null || message.trim().isEmpty()
                ? "The photo could not be processed." : message;
    }

    private int dp(int value) {
        // Converts dp to pixels, e.g. 12 at density 3.0 gives 36.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
