/*
 * Shows one server record for a module and action, with extra toolbar actions for three cases: a
 * student record, a student's fee ledger and a single fee receipt. onCreate checks the session and
 * the intent extras, builds the toolbar menu from the module, action and permissions, then makes
 * the first load call. load fetches data through ApiClient and hands it to NativeJsonRenderer. It
 * also keeps the student profile and receipt JSON, which the remark, share and cancel actions read
 * later. Results from the child activities reload the matching panel, and a sequence counter drops
 * replies that a newer load has overtaken.
 */
package me.lanvonor.staffportal;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends AppCompatActivity {
    /**
     * Intent extra keys. Module, action, parameter and a positive id are required, or the activity
     * finishes at once; the title only sets the toolbar text.
     */
    static final String EXTRA_MODULE = "module";
    static final String EXTRA_ACTION = "action";
    static final String EXTRA_PARAMETER = "parameter";
    static final String EXTRA_ID = "id";
    static final String EXTRA_TITLE = "title";
    /**
     * Request codes tell the child activities apart in onActivityResult, which acts on each only
     * when the result is RESULT_OK.
     */
    private static final int FORM_REQUEST = 602;
    private static final int FEE_PAYMENT_REQUEST = 603;
    private static final int REMARK_REQUEST = 604;
    /**
     * Menu item ids for the receipt screen, which the click listener uses to tell Share from
     * Cancel Receipt.
     */
    private static final int MENU_SHARE_RECEIPT = 2001;
    private static final int MENU_CANCEL_RECEIPT = 2002;

    private ApiClient api;
    private String module, action, parameter;
    private long recordId;
    private MaterialToolbar toolbar;
    private View progress;
    private LinearLayout content;
    private ChipGroup studentTabs;
    /**
     * Set only by a successful students "show" reply, so it stays null until the Profile panel has
     * loaded once. It feeds the header on other tabs and the name sent to the remark screen.
     */
    private JSONObject studentProfile;
    /**
     * The "payment" object of the latest payment_show reply, read by share and cancel; null until
     * that reply arrives or when the reply has no such object.
     */
    private JSONObject currentReceipt;
    /**
     * Exists only for mobile-API sessions with fees.collect, and is shown only while the loaded
     * receipt is confirmed.
     */
    private MenuItem cancelReceiptItem;
    /** Counts load calls, so a reply that a later load has overtaken is dropped. */
    private int loadSequence;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        api = ((SSMApplication) getApplication()).api();
        // Without a session, the activity goes to login before reading extras or inflating a
        // layout; the return skips the rest of setup.
        if (!api.session().hasSession()) { openLogin(); return; }
        module = getIntent().getStringExtra(EXTRA_MODULE);
        action = getIntent().getStringExtra(EXTRA_ACTION);
        parameter = getIntent().getStringExtra(EXTRA_PARAMETER);
        // A missing id defaults to 0, which the guard below rejects along with negatives.
        recordId = getIntent().getLongExtra(EXTRA_ID, 0);
        if (module == null || action == null || parameter == null || recordId <= 0) { finish(); return; }

        setContentView(R.layout.activity_detail);
        toolbar = findViewById(R.id.detail_toolbar);
        progress = findViewById(R.id.detail_progress);
        content = findViewById(R.id.detail_content);
        constrainWideContent(content);
        toolbar.setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        toolbar.setNavigationOnClickListener(view -> finish());
        // The Actions item is added for either write permission; showStudentActions checks both
        // again to decide which choices to offer.
        if ("students".equals(module)) {
            if (api.session().usesMobileApi() && (api.session().hasPermission("students.edit")
                    || api.session().hasPermission("weak.flag"))) {
                toolbar.getMenu().add("Actions").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                toolbar.setOnMenuItemClickListener(item -> { showStudentActions(); return true; });
            }
            // The tab strip goes in before any load, so it is the first child of content, which
            // load relies on when it clears the panels below it.
            addStudentTabs();
        } else if ("fees".equals(module) && "student_ledger".equals(action)
                && api.session().usesMobileApi() && api.session().hasPermission("fees.collect")) {
            toolbar.getMenu().add("Collect Fee").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            toolbar.setOnMenuItemClickListener(item -> {
                Intent payment = new Intent(this, FeePaymentActivity.class);
                // In a student ledger the record id is the student's id, so it is passed on as
                // such to the payment screen.
                payment.putExtra("student_id", recordId);
                startActivityForResult(payment, FEE_PAYMENT_REQUEST);
                return true;
            });
        } else if ("fees".equals(module) && "payment_show".equals(action)) {
            toolbar.getMenu().add(Menu.NONE, MENU_SHARE_RECEIPT, Menu.NONE, "Share")
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            if (api.session().usesMobileApi() && api.session().hasPermission("fees.collect")) {
                // Order 1 puts this item after Share, which uses the default order 0.
                cancelReceiptItem = toolbar.getMenu().add(Menu.NONE, MENU_CANCEL_RECEIPT,
                        1, "Cancel Receipt");
                cancelReceiptItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                // Hidden until a payment_show reply reports the status "confirmed".
                cancelReceiptItem.setVisible(false);
            }
            toolbar.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == MENU_SHARE_RECEIPT) shareReceipt();
                else if (item.getItemId() == MENU_CANCEL_RECEIPT) askToCancelReceipt();
                return true;
            });
        }
        load(action, parameter);
    }

    /**
     * Builds labels and action keys as parallel lists, so the dialog's index `which` picks the
     * matching key.
     */
    private void showStudentActions() {
        List<String> labels = new ArrayList<>();
        List<String> actions = new ArrayList<>();
        if (api.session().usesMobileApi() && api.session().hasPermission("students.edit")) {
            labels.add("Add Remark / Application"); actions.add("student_remark");
        }
        if (api.session().usesMobileApi() && api.session().hasPermission("weak.flag")) {
            labels.add("Flag for Support"); actions.add("weak_flag");
        }
        // With neither permission the dialog would be empty, so a message is shown instead.
        if (labels.isEmpty()) {
            Snackbar.make(content, "No student write actions are available for this account.", Snackbar.LENGTH_LONG).show();
            return;
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle("Student Actions")
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    String actionName = actions.get(which);
                    // Remarks open their own screen. The name comes from the cached profile, then
                    // the toolbar title, then "Student".
                    if ("student_remark".equals(actionName)) {
                        Intent remark = new Intent(this, StudentRemarkActivity.class);
                        remark.putExtra("student_id", recordId);
                        String fallback = toolbar.getTitle() == null ? "Student" : toolbar.getTitle().toString();
                        remark.putExtra("student_name", studentProfile == null ? fallback : studentProfile.optString("full_name", fallback));
                        startActivityForResult(remark, REMARK_REQUEST);
                        return;
                    }
                    // Only "weak_flag" reaches this point, so the form gets "student_id" fixed to
                    // the record id.
                    Intent form = new Intent(this, FormActivity.class);
                    form.putExtra("form_key", actionName);
                    form.putExtra("fixed_key", "student_remark".equals(actionName) ? "id" : "student_id");
                    form.putExtra("fixed_value", String.valueOf(recordId));
                    startActivityForResult(form, FORM_REQUEST);
                })
                .show();
    }

    /**
     * Each chip's tag is the server action for its panel, and a click loads that action with the
     * parameter name "id". Single selection with selection required keeps exactly one chip
     * checked, starting with Profile.
     */
    private void addStudentTabs() {
        studentTabs = new ChipGroup(this);
        studentTabs.setSingleSelection(true);
        studentTabs.setSelectionRequired(true);
        studentTabs.setPadding(0, dp(2), dp(8), dp(10));
        String[][] tabs = {
                {"Profile", "show"}, {"Summary", "profile_summary"}, {"Fee Balance", "profile_fees"},
                {"Marks", "profile_marks"}, {"Trackers", "profile_trackers"},
                {"Transport", "profile_transport"}, {"Activity", "profile_activity"}
        };
        for (int index = 0; index < tabs.length; index++) {
            Chip chip = new Chip(this);
            chip.setText(tabs[index][0]);
            chip.setCheckable(true);
            chip.setCheckedIconVisible(false);
            chip.setMinHeight(dp(42));
            chip.setTag(tabs[index][1]);
            chip.setOnClickListener(view -> load((String) view.getTag(), "id"));
            studentTabs.addView(chip);
            if (index == 0) chip.setChecked(true);
        }
        // The strip sits in a horizontal scroller so seven chips can be wider than the screen.
        android.widget.HorizontalScrollView scroller = new android.widget.HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.setFillViewport(false);
        scroller.addView(studentTabs);
        content.addView(scroller);
    }

    /**
     * Checks the chip of the given action so the selected tab matches the panel being loaded.
     * setChecked does not fire the chip's click listener, so the caller still loads the panel.
     */
    private void checkTab(String tabAction) {
        if (studentTabs != null) for (int i = 0; i < studentTabs.getChildCount(); i++) {
            View child = studentTabs.getChildAt(i);
            if (child instanceof Chip && tabAction.equals(child.getTag())) {
                ((Chip) child).setChecked(true); break;
            }
        }
    }

    /**
     * Sends a single query parameter named targetParameter that holds the record id; for example,
     * load("profile_marks", "id") asks students/profile_marks for id=recordId. Each call takes the
     * next sequence number. If Marks is tapped (request 3) and then Trackers (request 4), a late
     * reply for 3 is ignored and the spinner stays until 4 answers.
     */
    private void load(String targetAction, String targetParameter) {
        progress.setVisibility(View.VISIBLE);
        Map<String, String> params = new LinkedHashMap<>();
        params.put(targetParameter, String.valueOf(recordId));
        int request = ++loadSequence;
        api.moduleGet(module, targetAction, params, new ApiClient.Callback() {
            @Override public void onSuccess(Object data) {
                // A stale reply is dropped before it touches the views or the cached JSON.
                if (request != loadSequence) return;
                progress.setVisibility(View.GONE);
                if ("students".equals(module) && "show".equals(targetAction)
                        && data instanceof JSONObject) {
                    studentProfile = ((JSONObject) data).optJSONObject("student");
                }
                if ("fees".equals(module) && "payment_show".equals(targetAction)
                        && data instanceof JSONObject) {
                    currentReceipt = ((JSONObject) data).optJSONObject("payment");
                    // The status match ignores case; a receipt with any other status, or none,
                    // hides the cancel item.
                    if (cancelReceiptItem != null) {
                        cancelReceiptItem.setVisible(currentReceipt != null
                                && "confirmed".equalsIgnoreCase(currentReceipt.optString("status")));
                    }
                }
                if (studentTabs != null) {
                    // Keep the tab strip (first child) and replace everything below it
                    content.removeViews(1, Math.max(0, content.getChildCount() - 1));
                    LinearLayout panel = new LinearLayout(DetailActivity.this);
                    panel.setOrientation(LinearLayout.VERTICAL); content.addView(panel);
                    // Other tabs get a student header drawn from the cached profile; the Profile
                    // tab already shows the full record, and the header is skipped until the
                    // profile has loaded.
                    if (!"show".equals(targetAction) && studentProfile != null) {
                        NativeJsonRenderer.renderStudentHeader(DetailActivity.this, panel, studentProfile);
                    }
                    LinearLayout tabContent = new LinearLayout(DetailActivity.this);
                    tabContent.setOrientation(LinearLayout.VERTICAL);
                    panel.addView(tabContent);
                    NativeJsonRenderer.render(DetailActivity.this, tabContent, data, null);
                    // The fee card prefers balance_amount and falls back to outstanding when that
                    // is missing or JSON null. The value is parsed as a BigDecimal from its string
                    // form and formatted as en-IN currency. A value that is not numeric leaves the
                    // "unavailable" text.
                    if ("profile_fees".equals(targetAction) && data instanceof JSONObject) {
                        JSONObject fees = ((JSONObject) data).optJSONObject("summary");
                        Object balance = fees == null ? null : fees.opt("balance_amount");
                        if (balance == null || balance == JSONObject.NULL) {
                            balance = fees == null ? null : fees.opt("outstanding");
                        }
                        TextView card = new TextView(DetailActivity.this);
                        card.setTextSize(22); card.setPadding(dp(12), dp(12), dp(12), dp(12));
                        String balanceText = "Fee balance unavailable — the server has not returned a balance.";
                        if (balance != null && balance != JSONObject.NULL) {
                            try {
                                BigDecimal amount = new BigDecimal(balance.toString());
                                balanceText = "Fee balance: "
                                        + NumberFormat.getCurrencyInstance(new Locale("en", "IN")).format(amount);
                            } catch (NumberFormatException ignored) { }
                        }
                        card.setText(balanceText);
                        // Index 0 puts the balance card above the header and the tab content.
                        panel.addView(card, 0);
                    }
                } else NativeJsonRenderer.render(DetailActivity.this, content, data, null);
            }
            @Override public void onError(ApiClient.ApiError error) {
                if (request != loadSequence) return;
                progress.setVisibility(View.GONE);
                // An expired session leads to login; any other error offers a retry of the same
                // action and parameter.
                if (error.sessionExpired) openLogin();
                else Snackbar.make(content, error.message, Snackbar.LENGTH_LONG)
                        .setAction(R.string.retry, view -> load(targetAction, targetParameter)).show();
            }
        });
    }

    /**
     * Builds a plain-text receipt from the cached payment JSON. Optional lines such as the main
     * receipt, section and reference appear only when they are non-empty. The text goes out
     * through a share chooser.
     */
    private void shareReceipt() {
        if (currentReceipt == null) {
            Snackbar.make(content, "Receipt details are still loading.", Snackbar.LENGTH_LONG).show();
            return;
        }
        StringBuilder text = new StringBuilder();
        JSONObject identity = currentReceipt.optJSONObject("school_identity");
        // Falls back to "SSM School" when there is no school identity or it has no name.
        text.append(identity == null ? "SSM School" : identity.optString("name", "SSM School")).append('\n');
        text.append("Fee Receipt: ").append(currentReceipt.optString("receipt_no", "")).append('\n');
        String mainReceipt = currentReceipt.optString("external_receipt_no", "");
        if (!mainReceipt.isEmpty()) text.append("Main Receipt: ").append(mainReceipt).append('\n');
        text.append("Date: ").append(currentReceipt.optString("payment_date", "")).append('\n');
        text.append("Student: ").append(currentReceipt.optString("student_name", "")).append('\n');
        text.append("Admission: ").append(currentReceipt.optString("admission_no", "")).append('\n');
        text.append("Class: ").append(currentReceipt.optString("class_name", ""));
        String section = currentReceipt.optString("section_name", "");
        if (!section.isEmpty()) text.append(" - ").append(section);
        text.append('\n').append("Fee heads:");
        JSONArray heads = currentReceipt.optJSONArray("heads");
        // Heads that are not JSON objects are skipped, and a receipt without a heads array lists
        // none.
        if (heads != null) for (int index = 0; index < heads.length(); index++) {
            JSONObject head = heads.optJSONObject(index);
            if (head != null) text.append("\n• ")
                    .append(head.optString("head_name", "Fee"))
                    .append(": Rs ").append(head.optString("amount", "0"));
        }
        text.append("\nTotal: Rs ").append(currentReceipt.optString("amount", "0"));
        text.append("\nMode: ").append(currentReceipt.optString("payment_mode", ""));
        String reference = currentReceipt.optString("reference_no", "");
        if (!reference.isEmpty()) text.append("\nReference: ").append(reference);
        text.append("\nStatus: ").append(currentReceipt.optString("status", ""));

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT,
                "Fee Receipt " + currentReceipt.optString("receipt_no", ""));
        share.putExtra(Intent.EXTRA_TEXT, text.toString());
        startActivity(Intent.createChooser(share, "Share fee receipt"));
    }

    /**
     * Acts only on a loaded, confirmed receipt. The dialog requires a reason that is not blank
     * after trimming before it sends anything.
     */
    private void askToCancelReceipt() {
        if (currentReceipt == null || !"confirmed".equalsIgnoreCase(
                currentReceipt.optString("status"))) return;
        final EditText reason = new EditText(this);
        reason.setHint("Reason for cancellation");
        reason.setMinLines(2);
        reason.setPadding(dp(20), dp(12), dp(20), dp(12));
        new MaterialAlertDialogBuilder(this)
                .setTitle("Cancel this receipt?")
                .setMessage("This changes the receipt status and reverses it from confirmed totals. The action is audited.")
                .setView(reason)
                .setNegativeButton("Keep receipt", null)
                .setPositiveButton("Cancel receipt", (dialog, which) -> {
                    String value = reason.getText() == null ? "" : reason.getText().toString().trim();
                    if (value.isEmpty()) Snackbar.make(content, "A cancellation reason is required.", Snackbar.LENGTH_LONG).show();
                    else cancelReceipt(value);
                })
                .show();
    }

    /**
     * Posts the record id and reason. On success it reloads payment_show, which refreshes
     * currentReceipt and hides the cancel item once the status is no longer confirmed. The spinner
     * stays on here because that load hides it.
     */
    private void cancelReceipt(String reason) {
        JSONObject body = new JSONObject();
        try { body.put("id", recordId); body.put("reason", reason); }
        catch (JSONException ignored) { return; }
        progress.setVisibility(View.VISIBLE);
        api.modulePost("fees", "payment_cancel", body, new ApiClient.Callback() {
            @Override public void onSuccess(Object response) {
                Snackbar.make(content, "Receipt cancelled.", Snackbar.LENGTH_LONG).show();
                load("payment_show", "id");
            }
            @Override public void onError(ApiClient.ApiError error) {
                progress.setVisibility(View.GONE);
                if (error.sessionExpired) openLogin();
                else Snackbar.make(content, error.message, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    private void openLogin() {
        Intent login = new Intent(this, LoginActivity.class);
        // Clearing the task means Back cannot return to screens that need the old session.
        login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(login); finish();
    }
    /**
     * Converts dp to pixels, rounding to nearest: at density 2.75, dp(42) = round(115.5) = 116.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Only screens at least 720 dp wide are constrained, to a width of min(960, width − 32) dp,
     * centred at the top. An 800 dp screen gets 768 dp and a 1280 dp screen gets 960 dp. The
     * FrameLayout params assume a FrameLayout parent.
     */
    private void constrainWideContent(View view) {
        int sw = getResources().getConfiguration().screenWidthDp;
        if (sw < 720) return;
        int maxDp = Math.min(960, sw - 32);
        android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(
                dp(maxDp), ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL;
        view.setLayoutParams(params);
    }

    /**
     * Each result checks the matching tab before loading it, since checking a chip does not
     * trigger its own load. A saved form returns to Profile, a remark to Activity, and a payment
     * reloads the ledger with the "student_id" parameter.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == FORM_REQUEST && result == RESULT_OK) {
            checkTab("show");
            load("show", "id");
        } else if (request == REMARK_REQUEST && result == RESULT_OK) {
            checkTab("profile_activity");
            load("profile_activity", "id");
        } else if (request == FEE_PAYMENT_REQUEST && result == RESULT_OK) {
            load("student_ledger", "student_id");
        }
    }
}
