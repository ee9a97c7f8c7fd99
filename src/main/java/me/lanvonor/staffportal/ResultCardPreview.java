/*
 * Builds a printable A4 HTML page of exam result cards from JSON and sends it to Android printing.
 * show lets the user pick one of four layouts, preselecting the one named in the first card's
 * policy, and then calls render. render builds the HTML and loads it into a WebView inside a
 * dialog. It enables printing only after an in-page script confirms that no card's content
 * overflows its box. Printing passes the WebView's print adapter to PrintManager with A4 paper and
 * no margins.
 */
package me.lanvonor.staffportal;

import android.app.Activity;
import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

final class ResultCardPreview {
    /**
     * A null value becomes an empty string. Ampersands are replaced first so the entities added by
     * later replacements are not escaped again; for example "<b>" becomes "&lt;b&gt;" rather than
     * "&amp;lt;b&amp;gt;".
     */
    private static String escape(Object value) {
        return String.valueOf(value == null ? "" : value)
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;");
    }

    /**
     * isNull is true for a missing key as well as a JSON null, so absent objects and absent fields
     * both print an em dash instead of "null".
     */
    private static String field(JSONObject item, String key) {
        return item == null || item.isNull(key) ? "—" : escape(item.opt(key));
    }

    /**
     * A null or empty array skips the chooser and goes straight to render, which shows the "no
     * cards" message.
     */
    static void show(Activity activity, JSONArray cards) {
        if (cards == null || cards.length() == 0) {
            render(activity, cards, "two");
            return;
        }
        String[] keys = {"two", "two_components", "one", "full"};
        String[] labels = {"Two per A4 · summary", "Two per A4 · components", "One per A4 · summary", "Detailed components"};
        // Only the first card's policy decides the preselected layout. A missing policy, a missing
        // structure or a missing layout all fall back to "two".
        JSONObject policy = cards.optJSONObject(0).optJSONObject("policy");
        JSONObject structure = policy == null ? null : policy.optJSONObject("office_structure");
        String recommended = structure == null ? "two" : structure.optString("layout", "two");
        // An unrecognised layout string matches no key, so the first option stays selected.
        int selectedIndex = 0;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals(recommended)) selectedIndex = i;
        }
        // A one-element array lets the choice listener record the selection, because a lambda can
        // only capture an effectively final local. Index and key stay aligned because keys and
        // labels share the same order.
        final int[] selected = {selectedIndex};
        new MaterialAlertDialogBuilder(activity)
            .setTitle("Result-card print layout")
            .setSingleChoiceItems(labels, selectedIndex, (dialog, index) -> selected[0] = index)
            .setPositiveButton("Preview", (dialog, button) -> render(activity, cards, keys[selected[0]]))
            .setNegativeButton("Cancel", null)
            .show();
    }

    private static void render(Activity activity, JSONArray cards, String layout) {
        if (cards == null || cards.length() == 0) {
            new MaterialAlertDialogBuilder(activity).setMessage("No result cards available.").setPositiveButton("Close", null).show();
            return;
        }
        StringBuilder html = new StringBuilder("<!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1'>")
            .append("<style>@page{size:A4 portrait;margin:0}*{box-sizing:border-box}body{font:11px sans-serif;margin:0;color:#173b2a}.page{width:210mm;min-height:297mm;break-after:page}.page:last-child{break-after:auto}.card{height:148.5mm;padding:7mm 9mm;border-bottom:1px dashed #777;overflow:hidden}h1{font-size:19px;margin:0}h2{font-size:14px;margin:5px 0}p{margin:4px 0}table{border-collapse:collapse;width:100%;font-size:11px}td,th{padding:4px;border:1px solid #888;text-align:left}.sign{display:flex;justify-content:space-between;margin-top:16px}.identity{display:grid;grid-template-columns:1fr 1fr;gap:4px;margin:8px 0}.notice{padding:8px;background:#fff3cd}@media print{.notice{display:none}}</style></head><body><p class='notice'>Check the selected layout and print preview before printing. Draft cards are not published results.</p>");
        // "two" and "two_components" put two half-height (148.5mm) cards on a page.
        // "two_components" and "full" add component rows. "one" and "full" give each card a whole
        // page.
        boolean twoPerPage = layout.startsWith("two");
        boolean components = layout.equals("two_components") || layout.equals("full");
        int cardsPerPage = twoPerPage ? 2 : 1;
        // These style blocks come after the main stylesheet and use the same selector, so their
        // .card rules override the 148.5mm height.
        if (!twoPerPage) html.append("<style>.card{height:297mm;border:0}</style>");
        if (layout.equals("full")) html.append("<style>.card{height:auto;min-height:297mm;overflow:visible}</style>");
        for (int cardIndex = 0; cardIndex < cards.length(); cardIndex++) {
            JSONObject card = cards.optJSONObject(cardIndex);
            if (card == null) continue;
            // Pages are grouped by array position. With two per page and five cards, indices 0–1
            // and 2–3 each form a page, and index 4 opens a page that the last-index check closes.
            if (cardIndex % cardsPerPage == 0) html.append("<section class='page'>");
            JSONObject school = card.optJSONObject("school");
            JSONObject student = card.optJSONObject("student");
            html.append("<article class='card'>")
                .append("<h1>").append(field(school, "name")).append("</h1><p>").append(field(school, "address")).append("</p>")
                .append("<h2>").append(field(card, "exam")).append(" — Result Card</h2><p>").append(field(card, "session")).append(" · ").append(field(card, "board")).append("</p>")
                .append("<div class='identity'><span>Student: ").append(field(student, "full_name")).append("</span><span>Class: ").append(field(card, "class")).append(" / ").append(field(card, "section")).append("</span><span>Admission: ").append(field(student, "admission_no")).append("</span><span>Roll: ").append(field(card, "roll_no")).append("</span><span>Father: ").append(field(student, "father_name")).append("</span><span>Mother: ").append(field(student, "mother_name")).append("</span></div>")
                .append("<table><tr><th>Subject</th><th>Marks</th><th>Maximum</th><th>Grade</th></tr>");
            JSONArray rows = card.optJSONArray("rows");
            if (rows != null) {
                for (int rowIndex = 0; rowIndex < rows.length(); rowIndex++) {
                    JSONObject row = rows.optJSONObject(rowIndex);
                    if (row == null) continue;
                    boolean gradeOnly = row.optBoolean("grade_only");
                    // The grade column falls back to "result" when "grade" is empty or JSON null.
                    // Grade-only rows hide their marks and skip their components.
                    html.append("<tr><td>").append(field(row, "name")).append("</td><td>").append(gradeOnly ? "—" : field(row, "total")).append("</td><td>").append(gradeOnly ? "—" : field(row, "maximum")).append("</td><td>").append(field(row, row.isNull("grade") || row.optString("grade").isEmpty() ? "result" : "grade")).append("</td></tr>");
                    // Component rows are indented under their subject and use the same four
                    // columns: the label, the raw mark, the maximum, and the status in place of
                    // the grade.
                    if (components && !gradeOnly) {
                        JSONArray parts = row.optJSONArray("components");
                        if (parts != null) for (int partIndex = 0; partIndex < parts.length(); partIndex++) {
                            JSONObject part = parts.optJSONObject(partIndex);
                            if (part != null) html.append("<tr><td> &nbsp; ").append(field(part, "label")).append("</td><td>").append(field(part, "raw")).append("</td><td>").append(field(part, "maximum")).append("</td><td>").append(field(part, "status")).append("</td></tr>");
                        }
                    }
                }
            }
            // A card with any "version" key is labelled as published. Without one it is marked as
            // a draft.
            html.append("</table><p>Total (marks subjects): ").append(field(card, "total")).append(" / ").append(field(card, "maximum")).append(" · ").append(field(card, "percentage")).append("%</p><p>").append(field(card, "status")).append("</p>")
                .append("<div class='sign'><span>Class Teacher</span><span>Principal</span><span>Parent / Guardian</span></div><p>")
                .append(card.has("version") ? "Published version " + field(card,"version") : "DRAFT — not published")
                .append("</p></article>");
            // The section closes either when the page is full or at the last card, so an unfilled
            // final page is still closed.
            if ((cardIndex % cardsPerPage) == cardsPerPage - 1 || cardIndex == cards.length() - 1) html.append("</section>");
        }
        html.append("</body></html>");
        // The settings block network loads and file or content access. JavaScript stays on because
        // the overflow check runs in the page.
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBlockNetworkLoads(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowContentAccess(false);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        // The preview is 70% of the screen height; a 2000-pixel-tall display gives 1400 pixels.
        panel.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.7)));
        // The positive button gets a null listener here. Its real click handler is set on the
        // button itself once the dialog is shown, so pressing it prints without dismissing the
        // dialog.
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity).setTitle("Result cards · A4").setView(panel).setPositiveButton("Print / Save PDF", null).setNegativeButton("Close", null).create();
        // Dismissing the dialog destroys the WebView.
        dialog.setOnDismissListener(closed -> webView.destroy());
        dialog.setOnShowListener(shown -> {
            // Printing stays disabled until the page has been checked for overflowing cards.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignored -> {
                // If no print service is returned, the click does nothing. Zero margins match the
                // stylesheet's @page margin of 0, so the mm sizes line up with the sheet.
                PrintManager manager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                if (manager != null) manager.print("SSM Term Result Cards", webView.createPrintDocumentAdapter("SSM Result Cards"),
                    new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build());
            });
            // The client is attached before the page loads so that onPageFinished fires for this
            // content.
            webView.setWebViewClient(new WebViewClient() {
                @Override public void onPageFinished(WebView view, String url) {
                    // A card overflows when its scrollHeight exceeds its clientHeight. The extra
                    // pixel allows for rounding. The script result comes back as a JSON string, so
                    // success is exactly "true".
                    view.evaluateJavascript("Array.from(document.querySelectorAll('.card')).every(e=>e.scrollHeight<=e.clientHeight+1)", value -> {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled("true".equals(value));
                        // While overflow remains, the button stays disabled and the title tells
                        // the user to use the website's detailed print instead.
                        if (!"true".equals(value)) dialog.setTitle("Too much content — use website detailed print");
                    });
                }
            });
            // A null base URL gives the page no origin to resolve relative links against.
            webView.loadDataWithBaseURL(null, html.toString(), "text/html", "UTF-8", null);
        });
        dialog.show();
    }
}
