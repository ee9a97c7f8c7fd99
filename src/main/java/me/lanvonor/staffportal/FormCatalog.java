/*
 * Defines a fixed catalog of data-entry forms, each pairing a module and action with a title,
 * submit label, two flags and an ordered list of typed fields. all() builds new Form and Field
 * objects on every call, so find() and forModule() each scan a fresh list and callers never share
 * instances between calls. The private factory helpers supply each field's kind and defaults so
 * the catalog entries stay short. requiredPermission() maps a form's key to a permission string,
 * with an empty string for a null form or an unknown key.
 */
package me.lanvonor.staffportal;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class FormCatalog {
    /**
     * Only TEXT, LONG_TEXT, NUMBER, DATE, CHOICE and BOOLEAN have factory helpers; PHONE, EMAIL
     * and PASSWORD fields are built with the Field constructor directly inside all().
     */
    enum Kind { TEXT, LONG_TEXT, NUMBER, DATE, CHOICE, BOOLEAN, PASSWORD, PHONE, EMAIL }

    /**
     * One input of a form; the constructor replaces null arguments so readers of these fields
     * never need null checks.
     */
    static final class Field {
        final String key, label, defaultValue;
        final Kind kind;
        final boolean required;
        final String[] choices, choiceLabels;
        Field(String key, String label, Kind kind, boolean required, String defaultValue,
                String[] choices, String[] choiceLabels) {
            this.key = key; this.label = label; this.kind = kind; this.required = required;
            // A null default becomes "", so an unset field reads as empty text rather than null.
            this.defaultValue = defaultValue == null ? "" : defaultValue;
            this.choices = choices == null ? new String[0] : choices;
            // Without labels the choice values double as their own labels, e.g. a value "CBSE" is
            // shown as "CBSE"; labels are matched to choices by index and the lengths are not
            // checked.
            this.choiceLabels = choiceLabels == null ? this.choices : choiceLabels;
        }
    }

    static final class Form {
        final String key, module, action, title, submitLabel;
        /**
         * Both flags are stored as given; nothing in this class reads them.
         */
        final boolean formEncoded, confirmationRequired;
        final List<Field> fields;
        Form(String key, String module, String action, String title, String submitLabel,
                boolean formEncoded, boolean confirmationRequired, Field... fields) {
            this.key = key; this.module = module; this.action = action; this.title = title;
            this.submitLabel = submitLabel; this.formEncoded = formEncoded;
            this.confirmationRequired = confirmationRequired;
            // Arrays.asList wraps the varargs array as a fixed-size list, so add or remove throws
            // UnsupportedOperationException; the field order is the order passed in.
            this.fields = Arrays.asList(fields);
        }
    }

    private static Field text(String key, String label, boolean required) {
        return new Field(key, label, Kind.TEXT, required, "", null, null);
    }
    private static Field longText(String key, String label, boolean required) {
        return new Field(key, label, Kind.LONG_TEXT, required, "", null, null);
    }
    /**
     * The default is passed as text, e.g. "0" for the discount percentages, "99" for sort orders
     * or "" for none.
     */
    private static Field number(String key, String label, boolean required, String value) {
        return new Field(key, label, Kind.NUMBER, required, value, null, null);
    }
    private static Field date(String key, String label, boolean required, String value) {
        return new Field(key, label, Kind.DATE, required, value, null, null);
    }
    private static Field choice(String key, String label, boolean required, String value,
            String[] choices, String[] labels) {
        return new Field(key, label, Kind.CHOICE, required, value, choices, labels);
    }
    /**
     * Boolean fields are never required and store their default as "1" or "0".
     */
    private static Field bool(String key, String label, boolean value) {
        return new Field(key, label, Kind.BOOLEAN, false, value ? "1" : "0", null, null);
    }
    /**
     * The Locale.US pattern yields ASCII digits in yyyy-MM-dd form whatever the device locale,
     * using the default time zone; a new SimpleDateFormat per call avoids sharing an instance of a
     * class that is not thread-safe.
     */
    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * today() is evaluated each time the list is built, so date defaults follow the current day
     * rather than the day the class was loaded.
     */
    static List<Form> all() {
        List<Form> forms = new ArrayList<>();
        forms.add(new Form("office_work_log", "office_work", "work_log_create", "Add Work Log",
                "Save Work Log", false, false,
                date("work_date", "Work Date", true, today()), text("category", "Category", false),
                text("title", "Work Title", true), longText("description", "Description", false),
                choice("work_status", "Status", true, "done",
                        new String[]{"done", "partial", "pending_followup"},
                        new String[]{"Done", "Partly Completed", "Follow-up Pending"})));
        // Optional choices begin with an empty value labelled "Not specified" or "Not selected",
        // so leaving them alone submits "".
        forms.add(new Form("admission_enquiry", "admissions", "enquiry_create", "New Admission Enquiry",
                "Create Enquiry", false, false, date("enquiry_date", "Enquiry Date", true, today()),
                text("student_name", "Student Name", true), date("date_of_birth", "Date of Birth", false, ""),
                choice("gender", "Gender", false, "", new String[]{"", "M", "F", "O"},
                        new String[]{"Not specified", "Male", "Female", "Other"}),
                text("father_name", "Father Name", false), text("mother_name", "Mother Name", false),
                new Field("parent_phone", "Parent Phone", Kind.PHONE, false, "", null, null),
                new Field("parent_email", "Parent Email", Kind.EMAIL, false, "", null, null),
                longText("address", "Address", false), text("village", "Village", false),
                choice("interested_board", "Board", false, "", new String[]{"", "CBSE", "PSEB"},
                        new String[]{"Not selected", "CBSE", "PSEB"}), text("source", "Enquiry Source", false),
                text("referred_by", "Referred By", false), date("follow_up_date", "Follow-up Date", false, ""),
                longText("remarks", "Remarks", false)));
        // Payment mode defaults to "cash", the first of its seven choices; the amount has no
        // default and is required.
        forms.add(new Form("expenditure", "expenditure", "create", "Add Expenditure", "Save Expenditure",
                false, true, date("expense_date", "Expense Date", true, today()), text("category", "Category", true),
                text("description", "Description", true), text("paid_to", "Paid To", false),
                number("amount", "Amount (Rs)", true, ""),
                choice("payment_mode", "Payment Mode", true, "cash",
                        new String[]{"cash","bank_transfer","upi","cheque","card","online","other"},
                        new String[]{"Cash","Bank Transfer","UPI","Cheque","Card","Online","Other"}),
                text("reference_no", "Reference / UTR No.", false), longText("remarks", "Remarks", false)));
        forms.add(new Form("van_rate", "van_fee_adjust", "save_rate", "Add Van Rate", "Save Van Rate",
                false, true, text("village_name", "Village / Pickup Name", true),
                number("monthly_charge", "Monthly Fee (Rs)", true, ""), longText("remarks", "Remarks", false)));
        // Every discount percentage defaults to "0" and apply order to "50"; both boolean fields
        // start on.
        forms.add(new Form("concession_type", "concession_types", "save", "Add Concession Type", "Save Concession",
                false, true, text("display_name", "Display Name", true), text("code", "Code", true),
                number("tuition_pct", "Tuition Discount %", false, "0"), number("van_pct", "Van Discount %", false, "0"),
                number("ac_pct", "AC Discount %", false, "0"), number("stationery_pct", "Stationery Discount %", false, "0"),
                number("other_heads_pct", "Other Heads Discount %", false, "0"), number("apply_order", "Apply Order", false, "50"),
                bool("requires_reason", "Reason Required", true), bool("is_active", "Active", true)));
        forms.add(new Form("vehicle", "transport", "vehicle_save", "Add Vehicle", "Save Vehicle",
                false, true, text("vehicle_no", "Vehicle Number", true),
                choice("vehicle_type", "Vehicle Type", true, "bus", new String[]{"bus","van","car","other"},
                        new String[]{"Bus","Van","Car","Other"}), text("make_model", "Make / Model", false),
                number("capacity", "Capacity", true, "30"), number("year_of_make", "Year of Make", false, ""),
                text("rc_number", "RC Number", false), date("rc_expiry", "RC Expiry", false, ""),
                text("insurance_no", "Insurance Number", false), date("insurance_expiry", "Insurance Expiry", false, ""),
                text("permit_no", "Permit Number", false), date("permit_expiry", "Permit Expiry", false, ""),
                date("fitness_expiry", "Fitness Expiry", false, ""), date("puc_expiry", "PUC Expiry", false, ""),
                new Field("vehicle_phone", "Vehicle Phone", Kind.PHONE, false, "", null, null),
                bool("is_active", "Active", true), longText("remarks", "Remarks", false)));
        forms.add(new Form("driver", "transport", "driver_save", "Add Driver / Attendant", "Save Person",
                false, true, text("name", "Name", true), new Field("phone", "Phone", Kind.PHONE, true, "", null, null),
                new Field("alt_phone", "Alternate Phone", Kind.PHONE, false, "", null, null),
                choice("role", "Role", true, "driver", new String[]{"driver","conductor","attendant"},
                        new String[]{"Driver","Conductor","Attendant"}), longText("address", "Address", false),
                text("village", "Village", false), new Field("emergency_contact", "Emergency Contact", Kind.PHONE, false, "", null, null),
                date("date_of_joining", "Date of Joining", false, ""), bool("is_active", "Active", true),
                longText("remarks", "Remarks", false)));
        forms.add(new Form("session", "sessions", "create", "New Academic Session", "Create Session",
                false, true, text("name", "Session Name", true), date("start_date", "Start Date", true, ""),
                date("end_date", "End Date", true, "")));
        forms.add(new Form("class", "classes", "create_class", "Add Class", "Create Class",
                false, true, text("name", "Class Name", true), text("short_name", "Short Name", false),
                choice("board", "Board", true, "CBSE", new String[]{"CBSE","PSEB"}, new String[]{"CBSE","PSEB"}),
                text("stream", "Stream", false), number("numeric_level", "Numeric Level", false, ""),
                number("sort_order", "Sort Order", false, "99"), bool("is_pre_primary", "Pre-primary Class", false)));
        forms.add(new Form("subject", "subjects", "create", "Add Subject", "Create Subject",
                false, true, text("code", "Subject Code", true), text("name", "Subject Name", true),
                text("name_punjabi", "Punjabi Name", false),
                choice("board", "Board", true, "BOTH", new String[]{"CBSE","PSEB","BOTH"}, new String[]{"CBSE","PSEB","Both"}),
                bool("is_language", "Language Subject", false), number("sort_order", "Sort Order", false, "99")));
        // This is the only form with a PASSWORD field, and one of three whose formEncoded flag is
        // true.
        forms.add(new Form("user", "users", "create", "Create Staff Login", "Create Login",
                true, true, text("username", "Username", true), new Field("password", "Initial Password", Kind.PASSWORD, true, "", null, null),
                text("full_name", "Full Name", true), number("role_id", "Role ID", true, ""),
                new Field("email", "Email", Kind.EMAIL, false, "", null, null),
                new Field("phone", "Phone", Kind.PHONE, false, "", null, null),
                text("staff_id", "Staff ID", false), text("designation", "Designation", false)));
        // This form and weak_flag are skipped by forModule(), so they can only be reached through
        // find().
        forms.add(new Form("student_remark", "students", "add_remark", "Add Student Remark", "Save Remark",
                true, false, longText("text", "Remark", true)));
        forms.add(new Form("weak_flag", "weak", "flag", "Flag Student for Support", "Flag Student",
                true, true, longText("reason", "Reason", false),
                choice("severity", "Severity", true, "watch", new String[]{"watch","critical","improving"},
                        new String[]{"Watch","Critical","Improving"})));
        return forms;
    }

    /**
     * Linear scan over a freshly built catalog; keys in the catalog are distinct, so the first
     * match is the only one. A null or unknown key matches nothing and yields null.
     */
    static Form find(String key) {
        for (Form f : all()) if (f.key.equals(key)) return f;
        return null;
    }

    /**
     * Keeps forms whose module equals the argument, in catalog order, e.g. "transport" yields
     * vehicle then driver; "students" and "weak" yield an empty list because their only forms are
     * excluded, and a null module matches nothing.
     */
    static List<Form> forModule(String module) {
        List<Form> out = new ArrayList<>();
        for (Form f : all()) {
            if (!f.module.equals(module)) continue;
            if (f.key.equals("student_remark") || f.key.equals("weak_flag")) continue;
            out.add(f);
        }
        return out;
    }

    /**
     * The permission names do not always follow the module, e.g. expenditure needs "fees.collect"
     * and van_rate needs "transport.village_rates"; a key with no case returns "".
     */
    static String requiredPermission(Form f) {
        if (f == null) return "";
        switch (f.key) {
            case "office_work_log": return "office_work.log";
            case "admission_enquiry": return "admissions.create";
            case "expenditure": return "fees.collect";
            case "van_rate": return "transport.village_rates";
            case "concession_type": return "fees.concession";
            case "vehicle": return "transport.vehicles";
            case "driver": return "transport.drivers";
            case "session": return "sessions.manage";
            case "class": return "classes.manage";
            case "subject": return "subjects.manage";
            case "user": return "users.create";
            case "student_remark": return "students.edit";
            case "weak_flag": return "weak.flag";
            default: return "";
        }
    }

    /**
     * Private constructor: the class exposes only static members and is never instantiated.
     */
    private FormCatalog() {}
}
