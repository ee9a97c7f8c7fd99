/*
 * Runs the staff dashboard: at startup it sends the user elsewhere if there is no session, a
 * password reset is pending, or the account is a family or enhanced-staff one, and only otherwise
 * builds this screen. Loading is a chain: the bootstrap request fills the header and the module
 * list, and only on success does it request dashboard metrics. If bootstrap fails, the full module
 * catalog is shown instead. The fields `bootstrap` and `allowedModules` hold the loaded state,
 * which the search box re-filters on every keystroke. All metric and module cards are built in
 * code inside grids whose column counts follow the screen width.
 */
package me.lanvonor.staffportal;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Ids for the menu items added at runtime; the toolbar listener tells items apart by comparing
     * against these values.
     */
    private static final int MENU_CHANGE_PASSWORD = 1001;
    private static final int MENU_LOGOUT = 1002;

    private ApiClient api;
    /**
     * Last bootstrap payload. After a successful load it is never null, because a non-object
     * payload is replaced with an empty JSONObject; bindBootstrap reads it.
     */
    private JSONObject bootstrap;
    /**
     * Modules that the search box filters. It starts empty, so a render before bootstrap finishes
     * shows the no-records message; bindBootstrap or bindFallback replaces it.
     */
    private List<ModuleCatalog.Module> allowedModules = new ArrayList<>();

    private MaterialToolbar toolbar;
    private SwipeRefreshLayout refreshLayout;
    private GridLayout metricsGrid;
    private LinearLayout modulesContainer;
    private TextView welcomeText;
    private TextView sessionText;
    private TextView staffInitials;
    private TextView dashboardDate;
    private TextInputEditText searchInput;
    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client comes from the application object, so this screen reads the same session as
        // the other activities.
        api = ((SSMApplication) getApplication()).api();
        // The session check comes first because every later routing check reads fields of that
        // session.
        if (!api.session().hasSession()) {
            openLogin();
            return;
        }
        if (api.session().requiresPasswordReset()) {
            Intent intent = new Intent(this, ChangePasswordActivity.class);
            // Clearing the task keeps Back from returning to this dashboard before the password
            // has been changed.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        // Family accounts go to the parent home; enhanced staff reach this screen
        // only when launched with the "staff_tools" extra.
        if (api.session().isFamily()
                || (api.session().enhanced() && !getIntent().getBooleanExtra("staff_tools", false))) {
            // isFamily is checked again to pick the target, so enhanced staff who are not family
            // land on the learning home.
            startActivity(new Intent(this, api.session().isFamily()
                    ? ParentActivity.class
                    : LearningHomeActivity.class));
            finish();
            return;
        }

        // The layout is inflated only after routing; the early-return paths call finish() without
        // ever looking up the view fields.
        setContentView(R.layout.activity_main_native);
        toolbar = findViewById(R.id.main_toolbar);
        refreshLayout = findViewById(R.id.main_refresh);
        metricsGrid = findViewById(R.id.metrics_grid);
        modulesContainer = findViewById(R.id.modules_container);
        welcomeText = findViewById(R.id.welcome_text);
        sessionText = findViewById(R.id.session_text);
        staffInitials = findViewById(R.id.staff_initials);
        dashboardDate = findViewById(R.id.dashboard_date);
        progress = findViewById(R.id.main_progress);
        searchInput = findViewById(R.id.module_search);

        // The column count follows the screen width, for example 700dp gives 3 metric columns.
        metricsGrid.setColumnCount(metricColumns());
        // The date is formatted with the device locale, so day and month names follow the system
        // language.
        dashboardDate.setText(new SimpleDateFormat("EEEE, d MMMM yyyy", Locale.getDefault()).format(new Date()));
        toolbar.setTitle(R.string.app_name);

        Menu menu = toolbar.getMenu();
        // This item's own click listener returns true, so the event is consumed there and the
        // toolbar listener below is not reached for it.
        menu.add("Privacy and data requests").setOnMenuItemClickListener(item -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://school-portal.example/app-privacy.html")));
            } catch (ActivityNotFoundException exception) {
                Toast.makeText(this, "Privacy help: privacy@school-portal.example", Toast.LENGTH_LONG).show();
            }
            return true;
        });
        // Password change is offered only for sessions that use the mobile API.
        if (api.session().usesMobileApi()) {
            menu.add(Menu.NONE, MENU_CHANGE_PASSWORD, Menu.NONE, "Change Password")
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        // Order 1 places logout after the items added with Menu.NONE order, and it is always shown
        // on the bar.
        menu.add(Menu.NONE, MENU_LOGOUT, 1, R.string.logout)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == MENU_CHANGE_PASSWORD) {
                startActivity(new Intent(this, ChangePasswordActivity.class));
                return true;
            }
            if (item.getItemId() == MENU_LOGOUT) {
                confirmLogout();
                return true;
            }
            // Any other item id is still reported as handled.
            return true;
        });

        refreshLayout.setColorSchemeResources(R.color.ssm_green, R.color.ssm_gold);
        // Pull-to-refresh reruns the whole bootstrap-then-dashboard chain; the spinner is cleared
        // by the dashboard callbacks or by a bootstrap error.
        refreshLayout.setOnRefreshListener(this::refreshAll);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            // The module list is rebuilt on every text change, using the full current text as the
            // query.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                renderModules(s == null ? "" : s.toString());
            }

            @Override public void afterTextChanged(Editable s) { }
        });
        loadBootstrap();
    }

    /**
     * The progress view covers only the bootstrap request. Dashboard metrics are requested only
     * after bootstrap succeeds, so a failed bootstrap leaves the metrics grid unfilled.
     */
    private void loadBootstrap() {
        progress.setVisibility(View.VISIBLE);
        api.bootstrap(new ApiClient.Callback() {
            @Override public void onSuccess(Object data) {
                progress.setVisibility(View.GONE);
                // A payload that is not an object becomes an empty object, so binding falls back
                // to the values stored in the session.
                bootstrap = data instanceof JSONObject ? (JSONObject) data : new JSONObject();
                bindBootstrap();
                loadDashboard();
            }

            @Override public void onError(ApiClient.ApiError error) {
                progress.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                // An expired session goes straight to login. Other errors show a snackbar and fall
                // back to the full catalog so the screen stays usable.
                if (error.sessionExpired) openLogin();
                else {
                    showError(error.message);
                    bindFallback();
                }
            }
        });
    }

    /**
     * Name falls back from full_name to username to "Staff", and role from role_name to role_code
     * to empty. When the payload has no user object, both come from the stored session instead.
     */
    private void bindBootstrap() {
        JSONObject user = bootstrap.optJSONObject("user");
        String name = user == null ? api.session().userName() : user.optString("full_name", user.optString("username", "Staff"));
        String role = user == null ? api.session().roleName() : user.optString("role_name", user.optString("role_code", ""));
        welcomeText.setText(greeting() + ", " + firstName(name));
        staffInitials.setText(initials(name));
        JSONObject school = bootstrap.optJSONObject("school");
        JSONObject currentSession = school == null ? null : school.optJSONObject("current_session");
        String session = currentSession == null ? "" : currentSession.optString("name", "");
        String subtitle = role;
        // The bullet separator is added only when both parts are non-empty, for example role ""
        // with session "S1" gives just "S1".
        if (!session.isEmpty()) subtitle += (subtitle.isEmpty() ? "" : "  •  ") + session;
        sessionText.setText(subtitle);
        // Demo sessions get a prefixed subtitle so fictional records are marked on screen.
        toolbar.setSubtitle(api.session().isDemo() ? "DEMO · Fictional records · " + role : role);
        // The visible modules are chosen by ModuleCatalog from the bootstrap payload. The list is
        // then re-rendered with the current search text, so a query typed while loading still
        // applies.
        allowedModules = ModuleCatalog.allowed(bootstrap);
        renderModules(text(searchInput));
    }

    /**
     * Used when bootstrap fails: header text comes from the stored session, and every catalog
     * module is offered.
     */
    private void bindFallback() {
        String name = api.session().userName();
        welcomeText.setText(greeting() + ", " + firstName(name));
        staffInitials.setText(initials(name));
        sessionText.setText(api.session().roleName());
        allowedModules = ModuleCatalog.all();
        renderModules(text(searchInput));
    }

    private void refreshAll() {
        loadBootstrap();
    }

    /**
     * Both outcomes clear the refresh spinner, which is what ends a pull-to-refresh started by
     * refreshAll.
     */
    private void loadDashboard() {
        api.dashboard(new ApiClient.Callback() {
            @Override public void onSuccess(Object data) {
                refreshLayout.setRefreshing(false);
                renderMetrics(data instanceof JSONObject ? (JSONObject) data : new JSONObject());
            }

            @Override public void onError(ApiClient.ApiError error) {
                refreshLayout.setRefreshing(false);
                if (error.sessionExpired) openLogin();
                else showError(error.message);
            }
        });
    }

    /**
     * The grid is cleared first so a refresh does not stack duplicate cards. Top-level keys are
     * added in this fixed order. The nested student_stats and fee_stats objects then add further
     * cards in addition to any top-level ones.
     */
    private void renderMetrics(JSONObject data) {
        metricsGrid.removeAllViews();
        addMetricIfPresent(data, "students_active", "Active Students", false);
        addMetricIfPresent(data, "today_collection", "Today Collection", true);
        addMetricIfPresent(data, "month_collection", "Month Collection", true);
        addMetricIfPresent(data, "today_receipts", "Today Receipts", false);
        addMetricIfPresent(data, "office_open_tasks", "Open Tasks", false);
        addMetricIfPresent(data, "weak_active", "Weak Tracker", false);
        addMetricIfPresent(data, "classes", "Classes", false);
        addMetricIfPresent(data, "staff", "Staff", false);
        JSONObject studentStats = data.optJSONObject("student_stats");
        if (studentStats != null) addFirstNumericMetric(studentStats, "Active Students");
        JSONObject feeStats = data.optJSONObject("fee_stats");
        if (feeStats != null) addNamedFallbackMetrics(feeStats);
    }

    /**
     * Missing or JSON-null keys add no card. Money values use Indian digit grouping, for example
     * 1234567 becomes "Rs 12,34,567". A money value that is not numeric falls back to 0 and shows
     * "Rs 0". Other values show their raw string form.
     */
    private void addMetricIfPresent(JSONObject object, String key, String label, boolean money) {
        if (!object.has(key) || object.isNull(key)) return;
        Object value = object.opt(key);
        String display = String.valueOf(value);
        if (money) {
            double amount = object.optDouble(key, 0);
            display = "Rs " + NumberFormat.getNumberInstance(new Locale("en", "IN")).format(amount);
        }
        addMetric(label, display);
    }

    private void addFirstNumericMetric(JSONObject object, String label) {
        // The first present key in this order wins, for example {"total":50,"active":42} shows 42.
        String[] keys = {"active", "total", "students_active", "count"};
        for (String key : keys) {
            if (object.has(key) && !object.isNull(key)) {
                addMetric(label, object.optString(key));
                return;
            }
        }
    }

    /**
     * Every present key adds its own card. A key counts as money when its name contains
     * "collection" or "collected", so today_receipts stays a plain count.
     */
    private void addNamedFallbackMetrics(JSONObject object) {
        String[][] candidates = {
                {"today_collection", "Today Collection"},
                {"month_collection", "Month Collection"},
                {"today_receipts", "Today Receipts"},
                {"total_collected", "Collected"}
        };
        for (String[] candidate : candidates) {
            if (object.has(candidate[0]) && !object.isNull(candidate[0])) {
                boolean money = candidate[0].contains("collection") || candidate[0].contains("collected");
                String value = money
                        ? "Rs " + NumberFormat.getNumberInstance(new Locale("en", "IN")).format(object.optDouble(candidate[0], 0))
                        : object.optString(candidate[0]);
                addMetric(candidate[1], value);
            }
        }
    }

    /**
     * The card holds a badge and a right-aligned number in the top row, with the label below. The
     * number has weight 1, so it takes whatever width the 36dp badge leaves.
     */
    private void addMetric(String label, String value) {
        MaterialCardView card = createCard();
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(14), dp(14), dp(14), dp(13));

        LinearLayout topRow = new LinearLayout(this);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView badge = badge(metricSymbol(label), metricBackground(label), metricForeground(label));
        topRow.addView(badge, new LinearLayout.LayoutParams(dp(36), dp(36)));
        TextView number = new TextView(this);
        number.setText(value);
        number.setTextColor(getColor(R.color.ssm_text));
        // Text is smaller at 4 columns because each card is narrower there.
        number.setTextSize(metricColumns() >= 4 ? 18 : 20);
        number.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        number.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        number.setMaxLines(1);
        LinearLayout.LayoutParams numberParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        numberParams.setMarginStart(dp(10));
        topRow.addView(number, numberParams);
        body.addView(topRow);

        TextView labelView = new TextView(this);
        labelView.setText(label);
        labelView.setTextColor(getColor(R.color.ssm_muted));
        labelView.setTextSize(12);
        labelView.setPadding(0, dp(10), 0, 0);
        body.addView(labelView);
        card.addView(body);
        // Zero width with a column weight of 1 makes the cards share equal column widths in the
        // grid.
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = 0;
        params.height = GridLayout.LayoutParams.WRAP_CONTENT;
        params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        params.setMargins(dp(4), dp(4), dp(4), dp(4));
        card.setLayoutParams(params);
        metricsGrid.addView(card);
    }

    /**
     * The query is trimmed and lowercased with Locale.ROOT, then matched against title,
     * description and group together, for example "fee" matches the group "FEES". An empty query
     * keeps every module. LinkedHashMap keeps the groups in the order they first appear in
     * allowedModules.
     */
    private void renderModules(String query) {
        modulesContainer.removeAllViews();
        String normalized = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        Map<String, List<ModuleCatalog.Module>> grouped = new LinkedHashMap<>();
        for (ModuleCatalog.Module module : allowedModules) {
            String haystack = (module.title + " " + module.description + " " + module.group).toLowerCase(Locale.ROOT);
            if (!normalized.isEmpty() && !haystack.contains(normalized)) continue;
            grouped.computeIfAbsent(module.group, ignored -> new ArrayList<>()).add(module);
        }
        for (Map.Entry<String, List<ModuleCatalog.Module>> entry : grouped.entrySet()) {
            TextView heading = new TextView(this);
            heading.setText(entry.getKey());
            heading.setTextColor(getColor(R.color.ssm_green_dark));
            heading.setTextSize(13);
            heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            heading.setLetterSpacing(0.08f);
            heading.setPadding(dp(4), dp(18), dp(4), dp(8));
            modulesContainer.addView(heading);

            GridLayout grid = new GridLayout(this);
            grid.setColumnCount(moduleColumns());
            grid.setAlignmentMode(GridLayout.ALIGN_MARGINS);
            for (ModuleCatalog.Module module : entry.getValue()) {
                grid.addView(moduleCard(module));
            }
            modulesContainer.addView(grid);
        }
        // When nothing matches, or nothing is allowed, a centered no-records message replaces the
        // empty list.
        if (grouped.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(R.string.no_records);
            empty.setGravity(Gravity.CENTER);
            empty.setTextColor(getColor(R.color.ssm_muted));
            empty.setPadding(dp(20), dp(40), dp(20), dp(40));
            modulesContainer.addView(empty);
        }
    }

    /**
     * Two module keys open their own screens. Every other key opens the generic module screen and
     * passes its key as the "module" extra.
     */
    private View moduleCard(ModuleCatalog.Module module) {
        MaterialCardView card = createCard();
        card.setClickable(true);
        card.setFocusable(true);
        card.setOnClickListener(v -> {
            Intent intent;
            if ("gate_pass".equals(module.key)) {
                intent = new Intent(this, GatePassActivity.class);
            } else if ("staff_attendance".equals(module.key)) {
                intent = new Intent(this, StaffAttendanceActivity.class);
            } else {
                intent = new Intent(this, ModuleActivity.class);
                intent.putExtra("module", module.key);
            }
            startActivity(intent);
        });

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(15), dp(14), dp(15), dp(15));
        LinearLayout topRow = new LinearLayout(this);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        topRow.addView(badge(groupSymbol(module.group), groupBackground(module.group), groupForeground(module.group)),
                new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView arrow = new TextView(this);
        arrow.setText("→");
        arrow.setTextColor(getColor(R.color.ssm_muted));
        arrow.setTextSize(20);
        arrow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        topRow.addView(arrow, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        body.addView(topRow);

        TextView title = new TextView(this);
        title.setText(module.title);
        title.setTextColor(getColor(R.color.ssm_text));
        title.setTextSize(15);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setPadding(0, dp(11), 0, 0);
        body.addView(title);
        TextView description = new TextView(this);
        description.setText(module.description);
        description.setTextColor(getColor(R.color.ssm_muted));
        description.setTextSize(12);
        description.setMaxLines(2);
        description.setPadding(0, dp(6), 0, 0);
        body.addView(description);
        card.addView(body);
        // The same equal-weight column sizing as the metric cards, using the column count from
        // moduleColumns.
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = 0;
        params.height = GridLayout.LayoutParams.WRAP_CONTENT;
        params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        params.setMargins(dp(4), dp(4), dp(4), dp(4));
        card.setLayoutParams(params);
        return card;
    }

    /**
     * Shared flat card style: rounded corners, a 1dp outline, no elevation, and a white
     * background.
     */
    private MaterialCardView createCard() {
        MaterialCardView card = new MaterialCardView(this);
        card.setRadius(dp(18));
        card.setCardElevation(0f);
        card.setStrokeColor(getColor(R.color.ssm_surface_variant));
        card.setStrokeWidth(dp(1));
        card.setCardBackgroundColor(getColor(R.color.white));
        card.setRippleColor(ColorStateList.valueOf(0x1E176B4D));
        return card;
    }

    /**
     * Multi-character symbols get smaller text so they fit the badge, for example "SYS" is drawn
     * at 11 and "S" at 16.
     */
    private TextView badge(String symbol, int backgroundColor, int foregroundColor) {
        TextView badge = new TextView(this);
        badge.setText(symbol);
        badge.setGravity(Gravity.CENTER);
        badge.setTextColor(getColor(foregroundColor));
        badge.setTextSize(symbol.length() > 1 ? 11 : 16);
        badge.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(getColor(backgroundColor));
        shape.setCornerRadius(dp(12));
        badge.setBackground(shape);
        return badge;
    }

    /**
     * Width breakpoints: at least 900dp gives 4 columns, at least 600dp gives 3, anything narrower
     * gives 2.
     */
    private int metricColumns() {
        int width = getResources().getConfiguration().screenWidthDp;
        if (width >= 900) return 4;
        if (width >= 600) return 3;
        return 2;
    }

    private int moduleColumns() {
        return getResources().getConfiguration().screenWidthDp >= 720 ? 3 : 2;
    }

    /**
     * The first matching substring wins. For example, "Active Students" gives "S", while
     * "Collected" and "Staff" match nothing and get "T".
     */
    private String metricSymbol(String label) {
        if (label.contains("Collection")) return "₹";
        if (label.contains("Student")) return "S";
        if (label.contains("Receipt")) return "R";
        if (label.contains("Task")) return "✓";
        if (label.contains("Weak")) return "!";
        if (label.contains("Class")) return "C";
        return "T";
    }

    /**
     * Labels that match neither pair fall through to the green pair; metricForeground uses the
     * same tests, so badge colours stay paired.
     */
    private int metricBackground(String label) {
        if (label.contains("Collection") || label.contains("Receipt")) return R.color.ssm_gold_light;
        if (label.contains("Weak") || label.contains("Task")) return R.color.ssm_blue_light;
        return R.color.ssm_green_light;
    }

    private int metricForeground(String label) {
        if (label.contains("Collection") || label.contains("Receipt")) return R.color.ssm_gold;
        if (label.contains("Weak") || label.contains("Task")) return R.color.ssm_blue;
        return R.color.ssm_green;
    }

    /**
     * "STUDENT WATCH" must be tested before "STUDENT", or watch groups would get the plain student
     * symbol.
     */
    private String groupSymbol(String group) {
        if (group.contains("STUDENT WATCH")) return "!";
        if (group.contains("STUDENT")) return "S";
        if (group.contains("FEES")) return "₹";
        if (group.contains("ACADEMIC")) return "A";
        if (group.contains("SYSTEM")) return "SYS";
        return "TOD";
    }

    /**
     * These tests mirror groupForeground, so the background and text of a badge always come from
     * the same colour family.
     */
    private int groupBackground(String group) {
        if (group.contains("FEES")) return R.color.ssm_gold_light;
        if (group.contains("WATCH") || group.contains("ACADEMIC")) return R.color.ssm_blue_light;
        return R.color.ssm_green_light;
    }

    private int groupForeground(String group) {
        if (group.contains("FEES")) return R.color.ssm_gold;
        if (group.contains("WATCH") || group.contains("ACADEMIC")) return R.color.ssm_blue;
        return R.color.ssm_green;
    }

    /**
     * Uses the device's local hour: before 12 is morning, 12 to 16 is afternoon, and 17 onward is
     * evening.
     */
    private String greeting() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (hour < 12) return "Good morning";
        if (hour < 17) return "Good afternoon";
        return "Good evening";
    }

    /**
     * A null or blank name gives "Staff"; otherwise the text before the first space is returned,
     * or the whole trimmed name if it has no space.
     */
    private String firstName(String name) {
        String trimmed = name == null ? "Staff" : name.trim();
        if (trimmed.isEmpty()) return "Staff";
        int space = trimmed.indexOf(' ');
        return space > 0 ? trimmed.substring(0, space) : trimmed;
    }

    /**
     * Takes the first letters of the first and last words, for example "ana de silva" gives "AS".
     * A single word gives one letter, and a blank name gives "SS".
     */
    private String initials(String name) {
        String trimmed = name == null ? "" : name.trim();
        if (trimmed.isEmpty()) return "SS";
        String[] parts = trimmed.split("\\s+");
        StringBuilder result = new StringBuilder();
        result.append(Character.toUpperCase(parts[0].charAt(0)));
        if (parts.length > 1) result.append(Character.toUpperCase(parts[parts.length - 1].charAt(0)));
        return result.toString();
    }

    /**
     * The spinner shows while the logout request runs. Both outcomes open login, so signing out
     * locally does not depend on the server answering.
     */
    private void confirmLogout() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Sign out?")
                .setMessage("You will need your staff username and password to sign in again.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton(R.string.logout, (dialog, which) -> {
                    refreshLayout.setRefreshing(true);
                    api.logout(new ApiClient.Callback() {
                        @Override public void onSuccess(Object data) { openLogin(); }
                        @Override public void onError(ApiClient.ApiError error) { openLogin(); }
                    });
                })
                .show();
    }

    /**
     * The snackbar is anchored to the modules container, which exists once the layout has been
     * inflated.
     */
    private void showError(String message) {
        Snackbar.make(modulesContainer, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Clears the task so Back cannot return to any screen that needs a session.
     */
    private void openLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Null-safe read of the search text, giving "" when the field or its text is missing.
     */
    private String text(TextInputEditText input) {
        return input == null || input.getText() == null ? "" : input.getText().toString();
    }

    /**
     * Rounds to the nearest pixel, for example 14dp at density 2.75 is 38.5, which becomes 39.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
