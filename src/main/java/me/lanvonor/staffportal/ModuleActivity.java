/*
 * Shows one portal module as a row of action chips, an optional search box and a content area that
 * NativeJsonRenderer fills from an API response. onCreate checks the session and the module named
 * in the intent, sends teachers opening the students module to StudentRecordsActivity, then wires
 * the toolbar, chips and search before the first load. Each load builds its request from the
 * selected chip's action and defaults, switches to the search action when a query is typed, and
 * renders either the result or an error snackbar. Tapping a rendered record opens DetailActivity.
 * The export module makes no listing request and instead shows CSV downloads handed to the system
 * DownloadManager, and a form saved through FormActivity triggers a reload.
 */
package me.lanvonor.staffportal;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class ModuleActivity extends AppCompatActivity {

    static final String EXTRA_MODULE = "module";
    /**
     * Request code for FormActivity, matched in onActivityResult so that a saved form reloads the
     * list.
     */
    private static final int FORM_REQUEST = 601;

    /**
     * Holds the action key sent by the latest load, which is the module's search action rather
     * than the chip's action when a query was entered.
     */
    private String loadedAction = "";
    private ApiClient api;
    private ModuleCatalog.Module module;
    private MaterialToolbar toolbar;
    private ChipGroup actionChips;
    private TextInputLayout searchLayout;
    private TextInputEditText searchInput;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout content;
    private View progress;
    /**
     * Set to the first visible chip by configureActions and replaced on each chip tap; load falls
     * back to module.defaultAction() while it is still null.
     */
    private ModuleCatalog.Action selectedAction;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        api = ((SSMApplication) getApplication()).api();
        // Returning before setContentView leaves every view field null, so nothing after this
        // point may run without a session.
        if (!api.session().hasSession()) {
            openLogin();
            return;
        }
        // A missing or unknown module key yields null here and closes the screen.
        module = ModuleCatalog.find(getIntent().getStringExtra(EXTRA_MODULE));
        if (module == null) {
            finish();
            return;
        }
        // Teachers get a dedicated screen for students; finish() keeps this one off the back
        // stack.
        if (api.session().isTeacher() && "students".equals(module.key)) {
            startActivity(new Intent(this, StudentRecordsActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_module);
        toolbar = findViewById(R.id.module_toolbar);
        actionChips = findViewById(R.id.action_chips);
        searchLayout = findViewById(R.id.record_search_layout);
        searchInput = findViewById(R.id.record_search);
        refreshLayout = findViewById(R.id.module_refresh);
        content = findViewById(R.id.module_content);
        progress = findViewById(R.id.module_progress);
        constrainWideContent(content);
        toolbar.setTitle(module.title);
        toolbar.setNavigationOnClickListener(view -> finish());
        // configureCreateMenu runs after the toolbar is found, and configureActions runs after
        // setTitle because it may replace the title for teacher fee reports.
        configureCreateMenu();
        refreshLayout.setColorSchemeResources(R.color.ssm_green, R.color.ssm_gold);
        // Pull-to-refresh repeats the request with the current chip and query.
        refreshLayout.setOnRefreshListener(this::load);
        configureActions();
        configureSearch();
        // The first load runs after configureActions so that selectedAction is already the first
        // visible chip.
        load();
    }

    private void configureCreateMenu() {
        List<FormCatalog.Form> forms = FormCatalog.forModule(module.endpoint);
        // The Add item only appears for sessions on the mobile API.
        if (!api.session().usesMobileApi()) return;
        forms.removeIf(form -> "student_remark".equals(form.key));
        // Drops student remarks and any form whose required permission the session lacks; the
        // click listener below captures this filtered list.
        forms.removeIf(form -> !api.session().hasPermission(FormCatalog.requiredPermission(form)));
        if (forms.isEmpty()) return;
        toolbar.getMenu().add("Add").setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
        toolbar.setOnMenuItemClickListener(item -> {
            // A single form opens directly; several forms open a chooser whose item indexes match
            // the list because the labels are built in the same order.
            if (forms.size() == 1) {
                openForm(forms.get(0));
            } else {
                String[] labels = new String[forms.size()];
                for (int i = 0; i < forms.size(); i++) labels[i] = forms.get(i).title;
                new MaterialAlertDialogBuilder(this)
                    .setTitle("Add to " + module.title)
                    .setItems(labels, (dialog, which) -> openForm(forms.get(which)))
                    .show();
            }
            return true;
        });
    }

    private void openForm(FormCatalog.Form form) {
        Intent intent = new Intent(this, FormActivity.class);
        intent.putExtra("form_key", form.key);
        // Started for a result so that RESULT_OK under FORM_REQUEST reloads this screen.
        startActivityForResult(intent, FORM_REQUEST);
    }

    private void configureActions() {
        actionChips.removeAllViews();
        // A teacher on the fees endpoint sees a report retitled as their own class's, with the
        // stats, daily report and heads list actions hidden.
        final boolean ownFees = api.session().isTeacher() && "fees".equals(module.endpoint);
        if (ownFees) toolbar.setTitle("My Class Fee Report");
        for (int i = 0; i < module.actions.size(); i++) {
            ModuleCatalog.Action action = module.actions.get(i);
            if (ownFees && ("stats".equals(action.key) || "report_daily".equals(action.key)
                    || "heads_list".equals(action.key))) continue;
            Chip chip = new Chip(this);
            chip.setId(View.generateViewId());
            chip.setText(action.label);
            chip.setCheckable(true);
            chip.setCheckedIconVisible(true);
            // The action rides on the chip's tag so the shared click handler can read it back from
            // the tapped view.
            chip.setTag(action);
            chip.setOnClickListener(view -> {
                selectedAction = (ModuleCatalog.Action) view.getTag();
                load();
            });
            actionChips.addView(chip);
            // Only chips actually added count, so when skipped actions come first the first
            // remaining action becomes the checked default.
            if (actionChips.getChildCount() == 1) {
                selectedAction = action;
                chip.setChecked(true);
            }
        }
    }

    private void configureSearch() {
        // The box is shown only when both the search action and its parameter are defined; the
        // listeners are attached either way.
        boolean searchable = module.searchAction != null && module.searchParameter != null;
        searchLayout.setVisibility(searchable ? View.VISIBLE : View.GONE);
        searchLayout.setEndIconOnClickListener(view -> load());
        searchInput.setOnEditorActionListener((view, action, event) -> {
            // Only the keyboard's search key triggers a load; returning false lets other editor
            // actions keep their default handling.
            if (action == EditorInfo.IME_ACTION_SEARCH) {
                load();
                return true;
            }
            return false;
        });
    }

    private void load() {
        // The export module renders static download cards and sends no request.
        if ("export".equals(module.key)) {
            renderExports();
            return;
        }
        // Covers the case where no chip was added, so selectedAction is never left null before its
        // key is read.
        if (selectedAction == null) selectedAction = module.defaultAction();
        String query = text(searchInput).trim();
        String action = selectedAction.key;
        // Copies the defaults so the extra parameters never change the action's own map, and keeps
        // insertion order.
        Map<String, String> parameters = new LinkedHashMap<>(selectedAction.defaults);
        // Teachers request the payment status report for every amount from zero up.
        if (api.session().isTeacher() && "fees".equals(module.endpoint)
                && "report_payment_status".equals(action)) {
            parameters.put("mode", "amount");
            parameters.put("operator", "gte");
            parameters.put("value", "0");
        }
        // A non-blank query swaps in the search action and adds the query, while the chip's
        // defaults are still sent; for example, defaults {page=1} with query "ravi" send the
        // search action with page=1 plus the search parameter set to "ravi".
        if (!query.isEmpty() && module.searchAction != null) {
            action = module.searchAction;
            parameters.put(module.searchParameter, query);
        }
        loadedAction = action;
        setLoading(true);
        api.moduleGet(module.endpoint, action, parameters, new ApiClient.Callback() {
            @Override
            public void onSuccess(Object data) {
                setLoading(false);
                // openRecord becomes the tap handler for records drawn by the renderer.
                NativeJsonRenderer.render(ModuleActivity.this, content, data,
                        ModuleActivity.this::openRecord);
            }

            @Override
            public void onError(ApiClient.ApiError error) {
                setLoading(false);
                // An expired session goes to login, which clears the task.
                if (error.sessionExpired) {
                    openLogin();
                } else {
                    // Rendering an empty object clears stale results, and the snackbar's retry
                    // runs the same load again.
                    NativeJsonRenderer.render(ModuleActivity.this, content, new JSONObject(), null);
                    Snackbar.make(content, error.message, Snackbar.LENGTH_LONG)
                            .setAction(R.string.retry, view -> load())
                            .show();
                }
            }
        });
    }

    private void openRecord(JSONObject record) {
        String detailAction = module.detailAction;
        // Without a detail action, tapping a record does nothing.
        if (detailAction == null || detailAction.isEmpty()) return;
        long id = record.optLong("id", 0);
        // An id of 0 means absent, so fee rows fall back to student_id; for example,
        // {"student_id": 42} opens id 42, and a record with neither field is ignored.
        if (id == 0 && "fees".equals(module.key)) id = record.optLong("student_id", 0);
        if (id == 0) return;
        String parameter = "id";
        // The ledger detail is keyed by student_id; every other detail action uses id.
        if ("student_ledger".equals(detailAction)) parameter = "student_id";
        if ("student_assignment".equals(detailAction)) parameter = "id";
        Intent intent = new Intent(this, DetailActivity.class);
        intent.putExtra("module", module.endpoint);
        intent.putExtra("action", detailAction);
        intent.putExtra("parameter", parameter);
        intent.putExtra("id", id);
        intent.putExtra("title", recordTitle(record));
        startActivity(intent);
    }

    private void renderExports() {
        setLoading(false);
        content.removeAllViews();
        // Each row holds the export type sent to the server and used in the file name, then the
        // card title and its description.
        String[][] types = {
            {"students", "Students", "All current students"},
            {"fee_payments", "Fee Payments", "Fee payment register"},
            {"past_student_fees", "Past Student Fees", "Past-student payment register"},
            {"defaulters", "Defaulters", "Outstanding fee report"},
            {"student_fee_summary", "Student Fee Summary", "Student-wise fee summary"},
            {"enquiries", "Enquiries", "Admission enquiries"},
            {"vehicles", "Vehicles", "Vehicle register"},
            {"van_students", "Van Students", "Students using school transport"},
            {"transport_assignments", "Transport Assignments", "Transport assignment history"}
        };
        // Cards still show for unauthorized sessions, but their buttons are disabled and labelled
        // with the reason.
        boolean authorized = api.session().usesMobileApi()
            && api.session().hasPermission("export.view");
        for (String[] type : types) {
            boolean sensitiveFeeExport = Arrays.asList("fee_payments", "past_student_fees",
                    "defaulters", "student_fee_summary").contains(type[0]);
            // Teachers never see the four fee exports.
            if (api.session().isTeacher() && sensitiveFeeExport) continue;
            MaterialCardView card = new MaterialCardView(this);
            card.setRadius(dp(16));
            card.setCardElevation(dp(1));
            card.setStrokeColor(getColor(R.color.ssm_surface_variant));
            card.setStrokeWidth(dp(1));
            card.setCardBackgroundColor(getColor(R.color.white));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = dp(10);
            card.setLayoutParams(params);
            LinearLayout body = new LinearLayout(this);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(dp(16), dp(14), dp(16), dp(14));
            TextView title = new TextView(this);
            title.setText(type[1]);
            title.setTextColor(getColor(R.color.ssm_green_dark));
            title.setTextSize(17);
            title.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
            body.addView(title);
            TextView description = new TextView(this);
            description.setText(type[2]);
            description.setTextColor(getColor(R.color.ssm_muted));
            description.setTextSize(14);
            description.setPadding(0, dp(4), 0, dp(10));
            body.addView(description);
            MaterialButton download = new MaterialButton(this);
            download.setText(authorized ? "Download CSV" : "Secure mobile API required");
            download.setEnabled(authorized);
            download.setOnClickListener(view -> downloadExport(type[0]));
            body.addView(download);
            card.addView(body);
            content.addView(card);
        }
    }

    private void downloadExport(String type) {
        try {
            // The type is URL-encoded into the query, and the path goes through api.serverUrl
            // before parsing.
            String path = "https://portal.example/admin/mobile/v1/export.php?type="
                + Uri.encode(type);
            DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(api.serverUrl(path)));
            // DownloadManager sends its own request, so the session cookie and mobile token are
            // attached as headers to authenticate it.
            request.addRequestHeader("Cookie", api.session().cookie());
            request.addRequestHeader("X-SSM-Mobile-Token", api.session().token());
            request.setMimeType("text/csv");
            // Underscores become spaces in the notification title, so fee_payments shows as "SSM
            // fee payments".
            request.setTitle("SSM " + type.replace('_', ' '));
            request.setDescription("Downloading school report");
            request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Locale.US keeps the date digits ASCII, giving names like
            // SSM_defaulters_<yyyy-MM-dd>.csv.
            String date = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(new java.util.Date());
            String fileName = "SSM_" + type + "_" + date + ".csv";
            // From Android 10 the file goes to the public Downloads folder; older versions use the
            // app's external Downloads folder.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                request.setDestinationInExternalPublicDir(
                    android.os.Environment.DIRECTORY_DOWNLOADS, fileName);
            } else {
                request.setDestinationInExternalFilesDir(this,
                    android.os.Environment.DIRECTORY_DOWNLOADS, fileName);
            }
            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            if (manager == null) throw new IllegalStateException("Download service unavailable");
            manager.enqueue(request);
            Snackbar.make(content, "Report download started.", Snackbar.LENGTH_LONG).show();
        } catch (Exception e) {
            Snackbar.make(content, "Unable to start this report download.",
                Snackbar.LENGTH_LONG).show();
        }
    }

    private String recordTitle(JSONObject record) {
        // Returns the first non-blank value in this key order, so {"name":" ","title":"Term 1"}
        // gives "Term 1"; with none found, the module title is used.
        for (String key : new String[]{"full_name", "student_name", "name", "title",
                "username", "receipt_no"}) {
            String value = record.optString(key, "").trim();
            if (!value.isEmpty()) return value;
        }
        return module.title;
    }

    private void setLoading(boolean loading) {
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        // The swipe spinner is always stopped, so that during a load only the screen's own
        // progress view is shown.
        refreshLayout.setRefreshing(false);
    }

    private String text(TextInputEditText input) {
        return input.getText() == null ? "" : input.getText().toString();
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding, for example 16 dp at density 2.75 gives 44 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void constrainWideContent(View view) {
        int width = getResources().getConfiguration().screenWidthDp;
        // Below 720 dp the layout is left alone; otherwise the content is centered with a width of
        // min(960, screen width minus 32) dp, so 800 dp gives 768 dp and 1280 dp gives 960 dp.
        // These are FrameLayout params, so they only apply when the content view's parent is a
        // FrameLayout.
        if(width < 720) return;
        int max = Math.min(960, width - 32);
        android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(dp(max), ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL;
        view.setLayoutParams(params);
    }

    private void openLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // Clearing the task empties the back stack, so Back cannot return to module screens after
        // a lost session.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only a successful form reloads the list; a cancelled form leaves the current content as
        // it is.
        if (request == FORM_REQUEST && result == RESULT_OK) load();
    }
}
