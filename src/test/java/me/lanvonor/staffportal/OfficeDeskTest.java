/*
 * Walks through the office desk workflows end to end: fee collection from a student ledger, split
 * cash-plus-online payments, receipts and their cancellation, gate passes with a live photo, and
 * remarks with an attached image. Each test signs in, opens or follows screens, and drives them
 * through clicks, toolbar menus and dialog buttons. It then checks the rendered text, the shared
 * intents or the files left in the upload cache. A child screen's result is handed to its parent
 * with receiveResult before settling, and shows() waits for text that arrives with a later load.
 */
package me.lanvonor.staffportal;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Fee ledger and collection, receipts, gate passes and student remarks (office desk jobs). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfficeDeskTest extends PortalTest {
    @Test
    public void collectingFromTheLedgerCreatesTheReceiptAndLowersTheBalance() {
        signIn("staff", "office", "Office@2026");
        // This ledger starts with a balance of 22200, the baseline for the drop checked at the
        // end.
        Activity ledger = launch(DetailActivity.class, detail("fees", "student_ledger", "student_id", 150));
        assertTrue(screen(ledger).contains("Balance Amount: 22200"));
        menu(ledger, "Collect Fee");
        // The started intent is kept so the payment screen's result can be handed back to the
        // ledger later.
        Intent collect = shadowOf(ledger).peekNextStartedActivity();
        Activity pay = follow(ledger);
        assertFalse(screen(pay).contains("Annual Charges"));
        click(pay, "Tuition Fee");
        // After Tuition Fee is selected, its amount is typed by hand.
        field(pay, "Amount received").setText("3000");
        click(pay, "Van Fee");
        // Van Fee is collected by month. Two months make 1700 here, so the total is 3000 + 1700 =
        // 4700.
        click(pay, "Apr");
        click(pay, "May");
        assertTrue(screen(pay).contains("Total: ₹4,700.00"));
        click(pay, "Review payment");
        // The first review dialog is held while Review is tapped a second time, and only then
        // confirmed. The final balance reflects a single 4700 payment, not two.
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        click(pay, "Review payment");
        first.getButton(BUTTON_POSITIVE).performClick();
        // The two positive buttons answer the dialogs that follow the review confirmation.
        dialogButton(BUTTON_POSITIVE);
        dialogButton(BUTTON_POSITIVE);
        // The ledger only reloads once it receives RESULT_OK for the saved intent, which has to be
        // delivered by hand here.
        shadowOf(ledger).receiveResult(collect, Activity.RESULT_OK, null);
        settle();
        // 22200 - 4700 = 17500.
        assertTrue(screen(ledger).contains("Balance Amount: 17500"));

        // After the payment is saved, the payment screen opens the receipt.
        Activity receipt = follow(pay);
        assertTrue(screen(receipt).contains("Student Name: Kavya Bansal"));
        String shared = share(receipt);
        // Shared text writes amounts as Rs with no decimals, while the screen shows ₹ with two. No
        // empty field may appear as the word null.
        assertTrue(shared, shared.contains("• Tuition Fee: Rs 3000\n• Van Fee: Rs 1700\nTotal: Rs 4700\nMode: cash\nStatus: confirmed"));
        assertFalse(shared, shared.contains("null"));
    }

    @Test
    public void cashPlusOnlineMustAddUpToTheTotal() {
        signIn("staff", "office", "Office@2026");
        Activity pay = launch(FeePaymentActivity.class, new Intent(app(), FeePaymentActivity.class).putExtra("student_id", 151L));
        click(pay, "Tuition Fee");
        field(pay, "Amount received").setText("3000");
        AutoCompleteTextView mode = pay.findViewById(R.id.payment_mode);
        // Passing false to setText stops the dropdown from filtering. The item listener is then
        // called by hand at position 1, because setText alone does not select an item.
        mode.setText("Cash + Online", false);
        mode.getOnItemClickListener().onItemClick(null, null, 1, 1);
        field(pay, "Cash amount").setText("1000");
        field(pay, "Online amount").setText("1500");
        // The total is 3000 but 1000 + 1500 = 2500, so the hint asks for 500 more.
        assertTrue(screen(pay).contains("Enter ₹500.00 more so cash plus online matches the total."));
        click(pay, "Review payment");
        // The mismatch is refused before any dialog opens.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(screen(pay).contains("For Cash + Online, enter both amounts and make sure they equal ₹3,000.00."));

        // 1000 + 2000 now equals the 3000 total, so review goes ahead.
        field(pay, "Online amount").setText("2000");
        click(pay, "Review payment");
        dialogButton(BUTTON_POSITIVE);
        // The success message is read from the latest dialog's window.
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("was created successfully."));
    }

    @Test
    public void aSettledLedgerOrAViewOnlyAccountCollectsNothing() {
        signIn("staff", "office", "Office@2026");
        Activity pay = launch(FeePaymentActivity.class, new Intent(app(), FeePaymentActivity.class).putExtra("student_id", 152L));
        // This ledger has nothing outstanding, so the submit button stays disabled.
        assertTrue(screen(pay).contains("No outstanding fee heads were found."));
        assertFalse(pay.findViewById(R.id.payment_submit).isEnabled());

        signIn("staff", "teacher", "Teacher@2026");
        Activity ledger = launch(DetailActivity.class, detail("fees", "student_ledger", "student_id", 150));
        assertTrue(screen(ledger).contains("Balance Amount: 22200"));
        // The teacher can read the same ledger but gets an empty toolbar menu, so Collect Fee is
        // not offered.
        assertEquals(0, ((MaterialToolbar) ledger.findViewById(R.id.detail_toolbar)).getMenu().size());
    }

    @Test
    public void receiptIsSharedAndCancelledOnlyWithAReason() {
        signIn("staff", "office", "Office@2026");
        Activity receipt = launch(DetailActivity.class, detail("fees", "payment_show", "id", 150));
        // The whole shared text is compared exactly, so line order and labels are fixed.
        assertEquals("Green Valley Public School (fictional)\nFee Receipt: R-0150\nDate: 2026-06-05\nStudent: Arjun Mehra\n"
                + "Admission: GV-1151\nClass: Class 6 - A\nFee heads:\n• Tuition Fee: Rs 2000\nTotal: Rs 2000\nMode: upi\n"
                + "Reference: UTR55120\nStatus: confirmed", share(receipt));

        menu(receipt, "Cancel Receipt");
        // Confirming with no reason is refused, and the receipt stays confirmed.
        dialogButton(BUTTON_POSITIVE);
        assertTrue(screen(receipt).contains("A cancellation reason is required."));
        assertTrue(screen(receipt).contains("Status: confirmed"));
        menu(receipt, "Cancel Receipt");
        // dialogField returns the first text field in the cancel dialog.
        dialogField().setText("Entered twice");
        dialogButton(BUTTON_POSITIVE);
        shows(receipt, "Status: cancelled");
        assertTrue(screen(receipt).contains("Cancellation Reason: Entered twice"));
        // Once cancelled, the receipt hides Cancel Receipt so it cannot be cancelled twice.
        assertFalse(item(receipt, "Cancel Receipt").isVisible());
    }

    @Test
    public void gatePassIsIssuedWithItsLivePhotoThenReturnedAndFiltered() throws Exception {
        signIn("staff", "office", "Office@2026");
        // The camera permission is granted up front so the live-photo step passes the permission
        // check.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        Activity gate = launch(GatePassActivity.class);
        chooseStudent(gate, "Kavya", "Kavya Bansal");
        field(gate, "Reason for leaving *").setText("Dental appointment");
        click(gate, "Take live photo");
        takePhoto(gate, jpeg(1600, 1200));
        TextView info = gate.findViewById(R.id.gate_photo_info);
        // Waits for the info text that appears once the captured photo has been reduced.
        waitUntil(() -> info.getText().toString().startsWith("Reduced"));
        click(gate, "Issue gate pass");
        shows(gate, "Kavya Bansal\nOUTSIDE");
        assertTrue(screen(gate).contains("Class:  Class 5 - A\nReason:  Dental appointment"));
        // The photo is found by a content description that includes the student's name.
        ImageView photo = (ImageView) find(gate.findViewById(android.R.id.content), "Live gate photo for Kavya Bansal");
        // The pass shows a version 1280 pixels wide, loaded after the card appears, so the wait
        // covers that later load.
        waitUntil(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 1280);

        click(gate, "Mark returned");
        dialogButton(BUTTON_POSITIVE);
        shows(gate, "Kavya Bansal\nRETURNED");
        // The Outside filter hides the returned pass, and the Returned filter shows it again.
        click(gate, "Outside");
        assertTrue(screen(gate).contains("No gate passes found for this date."));
        click(gate, "Returned");
        assertTrue(screen(gate).contains("Kavya Bansal\nRETURNED"));
    }

    @Test
    public void gatePassOfAnotherDayIsCancelledOnlyWithAReason() {
        signIn("staff", "office", "Office@2026");
        Activity gate = launch(GatePassActivity.class);
        click(gate, "Register");
        click(gate, "Date: ");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 4 selects the fifth month.
        picker.updateDate(2026, 4, 4);
        picker.getButton(BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(screen(gate).contains("GP-1001 - Simran Singh\nOUTSIDE"));
        click(gate, "Cancel");
        // As with receipts, a cancellation without a reason is refused and the pass keeps its
        // status.
        dialogButton(BUTTON_POSITIVE);
        assertTrue(screen(gate).contains("A cancellation reason is required."));
        assertTrue(screen(gate).contains("Simran Singh\nOUTSIDE"));
        click(gate, "Cancel");
        dialogField().setText("Parent called back");
        dialogButton(BUTTON_POSITIVE);
        shows(gate, "Simran Singh\nCANCELLED");
        assertTrue(screen(gate).contains("Cancellation reason:  Parent called back"));
    }

    @Test
    public void gatePassNeedsAValidPhoneAndALivePhoto() {
        signIn("staff", "office", "Office@2026");
        Activity gate = launch(GatePassActivity.class);
        chooseStudent(gate, "GV-1151", "Arjun Mehra");
        field(gate, "Reason for leaving *").setText("Sports meet");
        // "98765 4321" holds only 9 digits. The next value has 10 digits plus a space and gets
        // past the phone check, so spaces are not counted.
        field(gate, "Phone (10 digits, optional)").setText("98765 4321");
        click(gate, "Issue gate pass");
        assertEquals("Enter exactly 10 digits.", String.valueOf(((TextInputLayout) gate.findViewById(R.id.gate_phone_layout)).getError()));
        field(gate, "Phone (10 digits, optional)").setText("98765 43210");
        click(gate, "Issue gate pass");
        // With a valid phone, the next refusal is the missing live photo.
        assertTrue(screen(gate).contains("Take a new live camera photo before issuing the pass."));
    }

    @Test
    public void remarkWithAPickedImageShowsUnderActivity() throws Exception {
        signIn("staff", "office", "Office@2026");
        Activity student = launch(DetailActivity.class, detail("students", "show", "id", 150));
        menu(student, "Actions");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent open = shadowOf(student).peekNextStartedActivity();
        Activity remark = follow(student);
        click(remark, "Save remark");
        // An empty save is refused: the remark needs either text or an image.
        assertEquals("Enter a remark or attach an application image.",
                String.valueOf(((TextInputLayout) remark.findViewById(R.id.remark_text_layout)).getError()));
        field(remark, "Remark").setText("Leave for two days, letter attached");
        ((AutoCompleteTextView) remark.findViewById(R.id.remark_category)).setText("Student Application", false);
        click(remark, "Choose image");
        // The source is 2400 wide, and the stored attachment comes back 1600 wide. As in the other
        // image tests, the wider side ends at 1600.
        pickImage(remark, jpeg(2400, 1200));
        TextView info = remark.findViewById(R.id.remark_image_info);
        waitUntil(() -> info.getText().toString().startsWith("Reduced"));
        click(remark, "Save remark");
        // Saving finishes the remark screen, and its result code is handed to the student screen
        // so the student screen reloads.
        assertTrue(remark.isFinishing());
        shadowOf(student).receiveResult(open, shadowOf(remark).getResultCode(), null);
        settle();
        String shown = screen(student);
        // The category chosen as Student Application is stored and shown as application.
        assertTrue(shown, shown.contains("Category: application\nText: Leave for two days, letter attached"));
        AtomicReference<Object> image = new AtomicReference<>();
        // The attachment path is cut from the rendered text. (?s) lets .* span lines, and $1 keeps
        // the first run of non-space characters after "Attachment: ". The fetched bytes are
        // decoded into a Bitmap.
        api().fetch(shown.replaceAll("(?s).*Attachment: (\\S+).*", "$1"),
                bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.length), new ApiClient.Callback() {
                    @Override public void onSuccess(Object data) { image.set(data); }
                    @Override public void onError(ApiClient.ApiError error) { image.set(error.message); }
                });
        // The reference holds either the Bitmap or an error message string, and a string would
        // fail the cast below.
        waitUntil(() -> image.get() != null);
        assertEquals(1600, ((Bitmap) image.get()).getWidth());
    }

    @Test
    public void aPhotoStillCompressingWhenItsScreenIsRecreatedLeavesNoFileBehind() throws Exception {
        signIn("staff", "office", "Office@2026");
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // ActivityController is used instead of launch so that recreate() can be called while work
        // is still running.
        ActivityController<GatePassActivity> gate = Robolectric.buildActivity(GatePassActivity.class).setup();
        settle();
        chooseStudent(gate.get(), "Kavya", "Kavya Bansal");
        click(gate.get(), "Take live photo");
        takePhoto(gate.get(), jpeg(1600, 1200));
        // Each screen is recreated right after its photo is taken or picked, while reduction may
        // still be in progress.
        gate.recreate();
        ActivityController<StudentRemarkActivity> remark = Robolectric.buildActivity(StudentRemarkActivity.class,
                new Intent(app(), StudentRemarkActivity.class).putExtra("student_id", 1L)).setup();
        click(remark.get(), "Choose image");
        pickImage(remark.get(), jpeg(2400, 1200));
        remark.recreate();
        ActivityController<StaffAttendanceActivity> staff = Robolectric.buildActivity(StaffAttendanceActivity.class).setup();
        settle();
        click(staff.get(), "Staff Directory");
        staff.get().findViewById(R.id.staff_att_profile_gallery).performClick();
        pickImage(staff.get(), jpeg(320, 240));
        staff.recreate();
        File uploads = new File(app().getCacheDir(), "image_uploads");
        // Polls until the upload cache folder lists no files at all after the three recreations.
        waitUntil(() -> uploads.list().length == 0);
    }

    /** Waits for text that a follow-up load brings. */
    private static void shows(Activity activity, String text) {
        // Polls until the text appears, because it arrives with a later load.
        waitUntil(() -> screen(activity).contains(text));
    }

    private static Intent detail(String module, String action, String parameter, long id) {
        // Builds a DetailActivity intent from a module, an action, the parameter name and the
        // record id, with a fixed title.
        return new Intent(app(), DetailActivity.class).putExtra("module", module).putExtra("action", action)
                .putExtra("parameter", parameter).putExtra("id", id).putExtra("title", "Record");
    }

    private static MenuItem item(Activity activity, String title) {
        MaterialToolbar toolbar = activity.findViewById(R.id.detail_toolbar);
        // Menu items are matched by title. A missing title throws AssertionError naming it.
        for (int i = 0; i < toolbar.getMenu().size(); i++) {
            if (title.contentEquals(toolbar.getMenu().getItem(i).getTitle())) return toolbar.getMenu().getItem(i);
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Taps a toolbar menu item as the user would. */
    private static void menu(Activity activity, String title) {
        MenuItem item = item(activity, title);
        // A hidden item fails here, so only items the user could actually tap are run.
        assertTrue(title, item.isVisible());
        ((MaterialToolbar) activity.findViewById(R.id.detail_toolbar)).getMenu().performIdentifierAction(item.getItemId(), 0);
        settle();
    }

    private static String share(Activity receipt) {
        menu(receipt, "Share");
        // Share starts a chooser that wraps the send intent. getNextStartedActivity consumes that
        // intent, and the inner intent's text extra is returned.
        Intent chooser = shadowOf(receipt).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static EditText dialogField() {
        List<EditText> fields = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        views(dialog.getWindow().getDecorView(), EditText.class, fields);
        // Takes the first EditText in the latest dialog. It throws if the dialog has none.
        return fields.get(0);
    }

    private static void chooseStudent(Activity gate, String query, String name) {
        field(gate, "Student name or admission no.").setText(query);
        click(gate, "Search");
        View card = byText(gate.findViewById(android.R.id.content), name);
        while (!card.isClickable()) card = (View) card.getParent();
        card.performClick();
        settle();
    }

    private static View find(View root, String description) {
        List<View> all = new ArrayList<>();
        views(root, View.class, all);
        // String.valueOf turns a missing description into "null", which never matches a real
        // label.
        for (View view : all) if (description.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        throw new AssertionError("no view described as " + description);
    }
}
