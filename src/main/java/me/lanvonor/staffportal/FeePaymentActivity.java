/*
 * Records a fee payment for one student. It checks the session and collection permission, loads
 * the student's ledger from the "fees" module, and builds one card per fee head that still has a
 * balance due. Ticking a head enables its amount field, and transport heads also get month chips
 * that fill that field with months times the monthly rate. Every change to an amount runs
 * recalculate, which keeps currentTotal, the submit button and the cash/online split hint in step.
 * The review dialog checks the mode split and builds the JSON payload, and only its confirm button
 * posts it to payment_create, with the submitting flag blocking a second post while one is
 * running.
 */
package me.lanvonor.staffportal;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeePaymentActivity extends AppCompatActivity {
    /**
     * Read in onCreate with getLongExtra, so callers must put a long; a missing or differently
     * typed extra gives 0 and the activity finishes.
     */
    static final String EXTRA_STUDENT_ID = "student_id";
    /**
     * Twelve chip labels in order, starting from Apr. updateVanAmount uses only how many chips are
     * checked, not which months they are.
     */
    private static final String[] VAN_MONTHS = {"Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec", "Jan", "Feb", "Mar"};
    /**
     * Each pair is a display label, then the key sent as payment_mode. Labels must stay unique
     * because modeKeys is keyed by label.
     */
    private static final String[][] MODES = {{"Cash", "cash"}, {"Cash + Online", "split"}, {"Cheque", "cheque"},
            {"Online", "online"}, {"UPI", "upi"}, {"Bank Transfer", "bank_transfer"}, {"Card", "card"}, {"Demand Draft", "dd"}};

    private ApiClient api;
    private long studentId;
    /**
     * Set only by a successful ledger load; renderLedger reads it and derives student from it.
     */
    private JSONObject ledgerData;
    /**
     * Never null once renderLedger has run, because it falls back to an empty object;
     * reviewPayment reads the name from it.
     */
    private JSONObject student;
    /**
     * One entry per rendered card, cleared and rebuilt on each renderLedger call.
     */
    private final List<HeadInput> headInputs = new ArrayList<>();
    private final DecimalFormat money = new DecimalFormat("#,##0.00");
    private final Map<String, String> modeKeys = new LinkedHashMap<>();
    /**
     * Rounded sum of checked head amounts, written only by recalculate and read by updateSplitHint
     * for the split comparison.
     */
    private double currentTotal;
    /**
     * True from the confirm tap until the post's callback runs; it keeps submit disabled and stops
     * reviewPayment and submitPayment from running again.
     */
    private boolean submitting;

    private LinearProgressIndicator progress;
    private LinearLayout content;
    private LinearLayout headsContainer;
    private TextView studentName;
    private TextView studentMeta;
    private TextView balanceView;
    private TextView totalView;
    private TextView splitHint;
    private AutoCompleteTextView modeView;
    private TextInputEditText paymentDate;
    private TextInputEditText cashAmount;
    private TextInputEditText onlineAmount;
    private TextInputEditText reference;
    private TextInputEditText bank;
    private TextInputEditText chequeDate;
    private TextInputEditText externalReceipt;
    private TextInputEditText remarks;
    private TextInputLayout referenceLayout;
    private TextInputLayout bankLayout;
    private TextInputLayout chequeDateLayout;
    private LinearLayout splitFields;
    private MaterialButton submit;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = ((SSMApplication) getApplication()).api();
        // 0 stands for a missing id and is rejected below, after the session checks.
        studentId = getIntent().getLongExtra(EXTRA_STUDENT_ID, 0L);

        // Checked before any layout is set. openLogin finishes this activity, so nothing below
        // runs.
        if (!api.session().hasSession()) { openLogin(); return; }
        // The dialog is shown with no content view set, and both its button and a cancel finish
        // the activity, so without the mobile API or the "fees.collect" permission the form is
        // never reached.
        if (!api.session().usesMobileApi() || !api.session().hasPermission("fees.collect")) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle("Secure setup required")
                    .setMessage("Fee collection is enabled only after the secure mobile API is installed and your account has collection permission.")
                    .setPositiveButton("Close", (dialog, which) -> finish())
                    .setOnCancelListener(dialog -> finish())
                    .show();
            return;
        }
        if (studentId <= 0L) { finish(); return; }
        // setContentView must come before bindViews, or findViewById finds nothing. configureForm
        // uses the bound views, and loadLedger comes last because its callbacks write to them.
        setContentView(R.layout.activity_fee_payment);
        bindViews();
        configureForm();
        loadLedger();
    }

    private void bindViews() {
        MaterialToolbar toolbar = findViewById(R.id.fee_payment_toolbar);
        toolbar.setNavigationOnClickListener(view -> finish());

        progress = findViewById(R.id.fee_payment_progress);
        content = findViewById(R.id.fee_payment_content);
        headsContainer = findViewById(R.id.fee_heads_container);
        studentName = findViewById(R.id.fee_student_name);
        studentMeta = findViewById(R.id.fee_student_meta);
        balanceView = findViewById(R.id.fee_balance);
        totalView = findViewById(R.id.fee_payment_total);
        splitHint = findViewById(R.id.split_hint);
        modeView = findViewById(R.id.payment_mode);
        paymentDate = findViewById(R.id.payment_date);
        cashAmount = findViewById(R.id.payment_cash_amount);
        onlineAmount = findViewById(R.id.payment_online_amount);
        reference = findViewById(R.id.payment_reference);
        bank = findViewById(R.id.payment_bank);
        chequeDate = findViewById(R.id.payment_cheque_date);
        externalReceipt = findViewById(R.id.payment_external_receipt);
        remarks = findViewById(R.id.payment_remarks);
        referenceLayout = findViewById(R.id.payment_reference_layout);
        bankLayout = findViewById(R.id.payment_bank_layout);
        chequeDateLayout = findViewById(R.id.payment_cheque_date_layout);
        splitFields = findViewById(R.id.split_fields);
        submit = findViewById(R.id.payment_submit);
    }

    private void configureForm() {
        List<String> labels = new ArrayList<>();
        // modeKeys is filled here once per onCreate, in MODES order, so selectedMode can map the
        // shown label back to its key.
        for (String[] mode : MODES) { labels.add(mode[0]); modeKeys.put(mode[0], mode[1]); }
        modeView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, labels));
        // Passing false sets the text without filtering the dropdown, so all modes stay listed.
        // Cash is the starting mode.
        modeView.setText(labels.get(0), false);
        // Only a pick from the dropdown updates the mode-specific fields.
        modeView.setOnItemClickListener((parent, view, position, id) -> updateModeFields());
        // Locale.US keeps ASCII digits, so the date matches the pattern chooseDate parses and the
        // format sent as payment_date.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
        paymentDate.setText(today);
        paymentDate.setOnClickListener(view -> chooseDate(paymentDate));
        chequeDate.setOnClickListener(view -> chooseDate(chequeDate));
        // One watcher serves both split fields, so editing either refreshes the hint against
        // currentTotal.
        TextWatcher splitWatcher = new SimpleTextWatcher() {
            @Override public void afterTextChanged(Editable editable) { updateSplitHint(); }
        };
        cashAmount.addTextChangedListener(splitWatcher);
        onlineAmount.addTextChangedListener(splitWatcher);
        submit.setOnClickListener(view -> reviewPayment());
        // Sets the starting visibility for Cash, which hides the split, reference, bank and
        // cheque-date fields.
        updateModeFields();
    }

    private void loadLedger() {
        progress.setVisibility(View.VISIBLE);
        // Submit stays disabled until renderLedger's recalculate finds a positive total.
        submit.setEnabled(false);
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("student_id", String.valueOf(studentId));
        api.moduleGet("fees", "student_ledger", parameters, new ApiClient.Callback() {
            @Override public void onSuccess(Object data) {
                progress.setVisibility(View.GONE);
                // Any payload that is not a JSON object is treated as a failure, and the form
                // stays empty with submit disabled.
                if (!(data instanceof JSONObject)) { showError("The server returned an invalid fee ledger."); return; }
                ledgerData = (JSONObject) data;
                renderLedger();
            }
            @Override public void onError(ApiClient.ApiError error) {
                progress.setVisibility(View.GONE);
                // An expired session goes to login. Other errors show an indefinite snackbar whose
                // Retry calls loadLedger again.
                if (error.sessionExpired) { openLogin(); return; }
                Snackbar.make(content, error.message, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.retry, view -> loadLedger())
                        .show();
            }
        });
    }

    private void renderLedger() {
        // Falls back to an empty object so the optString lookups below and in reviewPayment work
        // without null checks.
        student = ledgerData.optJSONObject("student"); if (student == null) student = new JSONObject();
        JSONObject summary = ledgerData.optJSONObject("summary");
        studentName.setText(student.optString("full_name", "Student"));
        StringBuilder meta = new StringBuilder();
        appendMeta(meta, student.optString("admission_no"), "Admission ");
        appendMeta(meta, student.optString("class_name"), "");
        appendMeta(meta, student.optString("section_name"), "Section ");
        studentMeta.setText(meta.length() == 0 ? "Student fee ledger" : meta.toString());
        // With no summary object, the outstanding amount is shown as zero.
        double overallBalance = summary == null ? 0.0 : summary.optDouble("balance_amount", 0.0);
        balanceView.setText("Outstanding: " + currency(overallBalance));

        headsContainer.removeAllViews();
        headInputs.clear();
        JSONArray rows = ledgerData.optJSONArray("ledger");
        JSONObject transport = student.optJSONObject("transport");
        // Uses monthly_effective if it is present, then monthly_charge, then 0. A zero rate means
        // no transport head gets month chips.
        double monthlyVanRate = transport == null ? 0.0
                : transport.optDouble("monthly_effective", transport.optDouble("monthly_charge", 0.0));
        if (rows != null) for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i); if (row == null) continue;
            // Heads with a balance at or below half a paisa are skipped, and so are negative
            // balances, so only heads with something due get a card.
            double balance = row.optDouble("balance", 0.0); if (balance <= 0.005) continue;
            addHeadCard(row, balance, monthlyVanRate);
        }
        // Shows a placeholder when no head has anything due; headInputs is then empty and the
        // total stays zero.
        if (headInputs.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("No outstanding fee heads were found.");
            empty.setTextColor(getColor(R.color.ssm_muted));
            empty.setTextSize(15);
            empty.setPadding(0, dp(16), 0, dp(16));
            headsContainer.addView(empty);
        }
        // Recomputes the total, which disables submit again after a reload because all new
        // checkboxes start unticked.
        recalculate();
    }

    /**
     * Builds one card with a checkbox and an amount field, plus month chips for a transport head
     * with a positive rate, then registers a HeadInput so recalculate and reviewPayment can read
     * the selection.
     */
    private void addHeadCard(JSONObject row, double outstanding, double monthlyVanRate) {
        MaterialCardView card = new MaterialCardView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8);
        card.setLayoutParams(params);
        card.setRadius(dp(14));
        card.setCardElevation(dp(1));
        card.setStrokeWidth(dp(1));
        card.setStrokeColor(getColor(R.color.ssm_surface_variant));
        card.setCardBackgroundColor(getColor(R.color.white));
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(12), dp(10), dp(12), dp(12));
        card.addView(box);

        // optInt gives 0 if the row has no fee_head_id, and that 0 is what would be sent for the
        // head.
        int headId = row.optInt("fee_head_id");
        String headName = row.optString("head_name", "Fee");
        String headCode = row.optString("head_code");
        MaterialCheckBox checkBox = new MaterialCheckBox(this);
        checkBox.setText(headName + "  ·  Due " + currency(outstanding));
        checkBox.setTextColor(getColor(R.color.ssm_text));
        checkBox.setTextSize(15);
        box.addView(checkBox);

        TextInputLayout amountLayout = new TextInputLayout(this, null,
                com.google.android.material.R.attr.textInputOutlinedStyle);
        amountLayout.setHint("Amount received");
        LinearLayout.LayoutParams amountParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        amountParams.topMargin = dp(6);
        amountLayout.setLayoutParams(amountParams);
        TextInputEditText amount = new TextInputEditText(amountLayout.getContext());
        amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Stays disabled until the checkbox is ticked, so amounts can be typed only for selected
        // heads.
        amount.setEnabled(false);
        amountLayout.addView(amount);
        box.addView(amountLayout);

        HeadInput head = new HeadInput(headId, headName, headCode, outstanding, checkBox, amount);
        headInputs.add(head);

        // A head counts as transport if its code is "van" in any case, or if its name contains
        // the word "van".
        boolean transportHead = "van".equalsIgnoreCase(headCode)
                || headName.toLowerCase(Locale.ROOT).matches(".*\\bvan\\b.*");
        // Month chips are added only when the head is transport and the student has a positive van
        // rate. Otherwise the amount is typed by hand.
        if (transportHead && monthlyVanRate > 0.0) {
            head.monthlyRate = monthlyVanRate;
            TextView rateText = new TextView(this);
            rateText.setText("Choose van months at " + currency(monthlyVanRate) + " per month");
            rateText.setTextColor(getColor(R.color.ssm_muted));
            rateText.setTextSize(13);
            rateText.setPadding(0, dp(8), 0, dp(4));
            box.addView(rateText);
            ChipGroup months = new ChipGroup(this);
            months.setSingleLine(false);
            head.monthChips = months;
            // Chips start disabled and are enabled together with the amount field when the head is
            // ticked.
            for (String month : VAN_MONTHS) {
                Chip chip = new Chip(this);
                chip.setText(month);
                chip.setCheckable(true);
                chip.setEnabled(false);
                // Each toggle rewrites the amount text, and the amount's watcher then runs
                // recalculate, so the total follows the chips.
                chip.setOnCheckedChangeListener((button, checked) -> updateVanAmount(head));
                months.addView(chip);
            }
            box.addView(months);
        }

        checkBox.setOnCheckedChangeListener((button, checked) -> {
            amount.setEnabled(checked);
            if (head.monthChips != null) for (int i = 0; i < head.monthChips.getChildCount(); i++)
                head.monthChips.getChildAt(i).setEnabled(checked);
            // The amount is cleared before the chips. Unchecking a chip runs updateVanAmount,
            // which with zero chips checked also leaves the text empty.
            if (!checked) { amount.setText(""); clearMonthChips(head); }
            else amount.requestFocus();
            recalculate();
        });
        // Typed edits and chip-driven edits both reach recalculate through this watcher.
        amount.addTextChangedListener(new SimpleTextWatcher() {
            @Override public void afterTextChanged(Editable editable) { recalculate(); }
        });
        headsContainer.addView(card);
    }

    /**
     * Sets the amount to checked chips times the monthly rate. For example, 3 chips at 1200.00
     * gives 3600.0, written as "3600"; no chips gives an empty field.
     */
    private void updateVanAmount(HeadInput head) {
        if (head.monthChips == null || head.monthlyRate <= 0.0) return;
        int months = head.monthChips.getCheckedChipIds().size();
        double amount = roundMoney(months * head.monthlyRate);
        head.amount.setText(amount <= 0.0 ? "" : plainAmount(amount));
    }

    /**
     * Unchecks every chip, and each uncheck fires that chip's listener.
     */
    private void clearMonthChips(HeadInput head) {
        if (head.monthChips == null) return;
        for (int i = 0; i < head.monthChips.getChildCount(); i++) {
            View child = head.monthChips.getChildAt(i);
            if (child instanceof Chip) ((Chip) child).setChecked(false);
        }
    }

    /**
     * Sums only ticked heads; an empty or unparseable amount counts as 0. Submit is enabled only
     * when the rounded total is positive and no post is running.
     */
    private void recalculate() {
        double total = 0.0;
        for (HeadInput head : headInputs) {
            if (head.selected.isChecked()) total += parseAmount(head.amount);
        }
        currentTotal = roundMoney(total);
        totalView.setText("Total: " + currency(currentTotal));
        submit.setEnabled(!submitting && currentTotal > 0.0);
        updateSplitHint();
    }

    /**
     * Maps the chosen mode to fields. Split shows cash/online fields and the reference; cheque and
     * dd show the reference, bank and cheque date; the online-type modes show only the reference;
     * cash shows none of them.
     */
    private void updateModeFields() {
        String mode = selectedMode();
        boolean split = "split".equals(mode);
        boolean cheque = "cheque".equals(mode) || "dd".equals(mode);
        boolean reference = split || cheque || "online".equals(mode) || "upi".equals(mode)
                || "bank_transfer".equals(mode) || "card".equals(mode);
        splitFields.setVisibility(split ? View.VISIBLE : View.GONE);
        referenceLayout.setVisibility(reference ? View.VISIBLE : View.GONE);
        bankLayout.setVisibility(cheque ? View.VISIBLE : View.GONE);
        chequeDateLayout.setVisibility(cheque ? View.VISIBLE : View.GONE);
        // The reference hint is worded for cheque and dd; every other mode that shows the field
        // uses the UTR wording.
        referenceLayout.setHint(cheque ? "Cheque / DD reference number" : "UTR / transaction number (optional)");
        updateSplitHint();
    }

    private void updateSplitHint() {
        // Returns early while splitHint is null, as it is before bindViews has run.
        if (splitHint == null) return;
        double cash = parseAmount(cashAmount);
        double online = parseAmount(onlineAmount);
        // difference is the total minus cash minus online. With a total of 5000, cash of 3000 and
        // online of 1500 it is 500, so the hint asks for ₹500.00 more. A difference within 0.01
        // counts as matched only when the total is positive.
        double difference = roundMoney(currentTotal - cash - online);
        if (Math.abs(difference) <= 0.01 && currentTotal > 0.0) {
            splitHint.setText("Matched: " + currency(cash) + " + " + currency(online)
                    + " = " + currency(currentTotal));
            splitHint.setTextColor(getColor(R.color.ssm_green));
        } else if (difference > 0.0) {
            splitHint.setText("Enter " + currency(difference) + " more so cash plus online matches the total.");
            splitHint.setTextColor(getColor(R.color.ssm_error));
        } else if (difference < 0.0) {
            splitHint.setText("Entered " + currency(Math.abs(difference)) + " more than the total.");
            splitHint.setTextColor(getColor(R.color.ssm_error));
        } else {
            splitHint.setText("Cash plus online must equal the payment total.");
            splitHint.setTextColor(getColor(R.color.ssm_muted));
        }
    }

    /**
     * Gathers ticked heads with positive rounded amounts and works out cash and online for the
     * mode. It checks the split and the date, builds the payload, and opens a confirm dialog.
     * Nothing is posted until that dialog's positive button is pressed.
     */
    private void reviewPayment() {
        if (submitting) return;
        JSONArray heads = new JSONArray();
        StringBuilder lines = new StringBuilder();
        List<String> overpaid = new ArrayList<>();
        double total = 0.0;
        for (HeadInput head : headInputs) {
            if (!head.selected.isChecked()) continue;
            double amount = roundMoney(parseAmount(head.amount));
            // A ticked head with an empty or zero amount is left out instead of being sent as
            // zero.
            if (amount <= 0.0) continue;
            JSONObject item = new JSONObject();
            try { item.put("fee_head_id", head.id); item.put("amount", amount); } catch (JSONException ignored) {}
            heads.put(item);
            total += amount;
            lines.append("\n").append(head.name).append(": ").append(currency(amount));
            // Paying more than a head's recorded balance only adds a warning line. It does not
            // block the payment.
            if (amount - head.balance > 0.01)
                overpaid.add(head.name + " by " + currency(amount - head.balance));
        }
        total = roundMoney(total);
        if (heads.length() == 0 || total <= 0.0) {
            showError("Select at least one fee head and enter a positive amount.");
            return;
        }
        String mode = selectedMode();
        // Cash mode sends the whole total as cash, and online-type modes send it as online. Split
        // sends the two entered amounts. Cheque and dd send 0 for both.
        double cash = "split".equals(mode) ? parseAmount(cashAmount) : ("cash".equals(mode) ? total : 0.0);
        boolean onlineMode = "online".equals(mode) || "upi".equals(mode)
                || "bank_transfer".equals(mode) || "card".equals(mode);
        double online = "split".equals(mode) ? parseAmount(onlineAmount) : (onlineMode ? total : 0.0);
        // Split needs both parts positive and their rounded sum within 0.01 of the total. For
        // example, 2500 plus 2499.99 against 5000 passes, but 2500 plus 2499 does not.
        if ("split".equals(mode) && (cash <= 0.0 || online <= 0.0
                || Math.abs(roundMoney(cash + online - total)) > 0.01)) {
            showError("For Cash + Online, enter both amounts and make sure they equal " + currency(total) + ".");
            return;
        }
        // Only checks that the date is not empty. Its format comes from configureForm or
        // chooseDate.
        if (text(paymentDate).isEmpty()) { showError("Choose a payment date."); return; }

        // Built before the dialog opens, so edits made while the dialog is showing do not change
        // what is posted.
        JSONObject payload = new JSONObject();
        try {
            payload.put("student_id", studentId);
            payload.put("amount", total);
            payload.put("payment_mode", mode);
            payload.put("cash_amount", roundMoney(cash));
            payload.put("online_amount", roundMoney(online));
            payload.put("heads", heads);
            payload.put("payment_date", text(paymentDate));
            // Empty optional fields are sent as JSON null, including fields hidden by the current
            // mode.
            putNullable(payload, "reference_no", text(reference));
            putNullable(payload, "bank_name", text(bank));
            putNullable(payload, "cheque_date", text(chequeDate));
            putNullable(payload, "external_receipt_no", text(externalReceipt));
            putNullable(payload, "remarks", text(remarks));
        } catch (JSONException exception) { showError("Unable to prepare this payment."); return; }

        StringBuilder message = new StringBuilder();
        message.append(student.optString("full_name", "Student")).append(lines)
                .append("\n\nTotal: ").append(currency(total))
                .append("\nMode: ").append(modeView.getText())
                .append("\nDate: ").append(text(paymentDate));
        if (!overpaid.isEmpty()) {
            message.append("\n\nWarning: this is above the recorded balance for ");
            for (int i = 0; i < overpaid.size(); i++) {
                if (i > 0) message.append(", ");
                message.append(overpaid.get(i));
            }
            message.append(". Check carefully before confirming.");
        }
        // "Go back" only closes the dialog, which leaves the form as it was.
        new MaterialAlertDialogBuilder(this)
                .setTitle("Confirm fee receipt")
                .setMessage(message.toString())
                .setNegativeButton("Go back", null)
                .setPositiveButton("Confirm & receive", (dialog, which) -> submitPayment(payload))
                .show();
    }

    /**
     * Disables submit and shows progress, then posts the payload. Both callbacks clear submitting;
     * only the error path runs recalculate to enable submit again.
     */
    private void submitPayment(JSONObject payload) {
        // A second confirm dialog, opened by a quick double tap, must not post the payment again.
        if (submitting) return;
        submitting = true;
        submit.setEnabled(false);
        submit.setText("Recording payment…");
        progress.setVisibility(View.VISIBLE);
        api.modulePost("fees", "payment_create", payload, new ApiClient.Callback() {
            @Override public void onSuccess(Object data) {
                submitting = false;
                progress.setVisibility(View.GONE);
                submit.setText("Review payment");
                // A success callback means the server accepted the payment. The form stays
                // disabled-free, but the user must not resubmit blindly. The result is set first,
                // so the caller sees the recorded payment even when the receipt response is
                // incomplete, and whichever dialog button is pressed.
                setResult(RESULT_OK);
                // With a payload that is not an object, RESULT_OK is still set, but no receipt
                // dialog is shown and the activity stays open.
                if (!(data instanceof JSONObject)) { showError("Payment was recorded, but the receipt response was incomplete."); return; }
                JSONObject result = (JSONObject) data;
                // optLong gives 0 if the server omits payment_id, and that 0 is passed as the
                // receipt id.
                long paymentId = result.optLong("payment_id");
                String receiptNo = result.optString("receipt_no", "Created");
                new MaterialAlertDialogBuilder(FeePaymentActivity.this)
                        .setTitle("Payment recorded")
                        .setMessage("Receipt " + receiptNo + " was created successfully.")
                        .setCancelable(false)
                        .setNegativeButton("Done", (dialog, which) -> finish())
                        .setPositiveButton("View receipt", (dialog, which) -> {
                            // DetailActivity is told to load fees/payment_show with an "id"
                            // parameter taken from the "id" extra.
                            Intent intent = new Intent(FeePaymentActivity.this, DetailActivity.class);
                            intent.putExtra("module", "fees");
                            intent.putExtra("action", "payment_show");
                            intent.putExtra("parameter", "id");
                            intent.putExtra("id", paymentId);
                            intent.putExtra("title", "Receipt " + receiptNo);
                            startActivity(intent);
                            // Finishing after startActivity means going back from the receipt
                            // skips this finished form.
                            finish();
                        })
                        .show();
            }
            @Override public void onError(ApiClient.ApiError error) {
                submitting = false;
                progress.setVisibility(View.GONE);
                submit.setText("Review payment");
                // Enables submit again based on the current total, so the same selection can be
                // retried.
                recalculate();
                if (error.sessionExpired) openLogin();
                else Snackbar.make(content, error.message, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Opens a date picker seeded from the field's current value, and writes the picked date back
     * as yyyy-MM-dd.
     */
    private void chooseDate(TextInputEditText target) {
        Calendar calendar = Calendar.getInstance();
        String existing = text(target);
        // Only text that matches yyyy-MM-dd seeds the picker; anything else starts from today. The
        // month is 1-based in the text and 0-based in Calendar, hence the minus one here and the
        // plus one in the callback.
        if (existing.matches("\\d{4}-\\d{2}-\\d{2}")) {
            String[] parts = existing.split("-");
            calendar.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
        }
        DatePickerDialog picker = new DatePickerDialog(this, (view, year, month, day) ->
                target.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day)),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        picker.show();
    }

    /**
     * Text that matches no known label maps to "cash", so the payload always carries one of the
     * MODES keys.
     */
    private String selectedMode() {
        String key = modeKeys.get(modeView.getText().toString());
        return key == null ? "cash" : key;
    }

    /**
     * Skips blank values, trims the rest, and joins parts with a centred dot, so the prefix only
     * appears when a value exists.
     */
    private void appendMeta(StringBuilder target, String value, String prefix) {
        if (value == null || value.trim().isEmpty()) return;
        if (target.length() > 0) target.append("  ·  ");
        target.append(prefix).append(value.trim());
    }

    /**
     * Returns trimmed text, or an empty string when the field has no Editable.
     */
    private String text(TextInputEditText input) {
        return input.getText() == null ? "" : input.getText().toString().trim();
    }

    /**
     * A null field, empty text or non-numeric text all give 0.0, so bad input lowers the total
     * instead of throwing.
     */
    private double parseAmount(TextInputEditText input) {
        if (input == null) return 0.0;
        try { return Double.parseDouble(text(input)); }
        catch (NumberFormatException exception) { return 0.0; }
    }

    /**
     * Rounds to two decimals through whole paise. For example, 1200.456 becomes 120045.6, then
     * 120046, then 1200.46.
     */
    private double roundMoney(double value) {
        return Math.round(value * 100.0) / 100.0;
    }

    /**
     * Rounds first, then formats with two decimals and grouping under the default locale's
     * symbols, prefixed with the rupee sign.
     */
    private String currency(double value) {
        return "₹" + money.format(roundMoney(value));
    }

    /**
     * Whole values lose their decimals and others keep two, in Locale.US so Double.parseDouble can
     * read them back. For example, 3600.0 gives "3600" and 1800.5 gives "1800.50".
     */
    private String plainAmount(double value) {
        if (Math.abs(value - Math.rint(value)) < 0.001) return String.valueOf((long) Math.rint(value));
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Keeps the key present in the payload, with JSON null in place of an empty string.
     */
    private void putNullable(JSONObject target, String key, String value) throws JSONException {
        target.put(key, value.isEmpty() ? JSONObject.NULL : value);
    }

    private void showError(String message) { Snackbar.make(content, message, Snackbar.LENGTH_LONG).show(); }

    private void openLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // Clearing the task means going back from login cannot return to this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel. For example, 14 dp at a density of
     * 2.75 is 38.5, which rounds to 39 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Links one ledger row to its widgets. balance is the outstanding amount used for the overpay
     * warning, and the widgets hold the live selection and amount.
     */
    private static final class HeadInput {
        final int id;
        final String name;
        final String code;
        final double balance;
        final MaterialCheckBox selected;
        final TextInputEditText amount;
        /**
         * Set only for transport heads that get chips; null and 0 otherwise, and updateVanAmount
         * returns early in that case.
         */
        ChipGroup monthChips;
        double monthlyRate;
        HeadInput(int id, String name, String code, double balance,
                  MaterialCheckBox selected, TextInputEditText amount) {
            this.id = id; this.name = name; this.code = code; this.balance = balance;
            this.selected = selected; this.amount = amount;
        }
    }

    /**
     * Leaves afterTextChanged abstract, so each watcher above writes only that method.
     */
    private abstract static class SimpleTextWatcher implements TextWatcher {
        @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
    }
}
