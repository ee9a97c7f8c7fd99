/*
 * Describes every staff-portal module as a fixed, ordered list, grouped under headings such as
 * TODAY, STUDENTS and SYSTEM, and filters that list for the signed-in user. A Module carries the
 * endpoint it calls, an optional search action, parameter and detail action, and one or more
 * Actions, which are tabs that may carry preset request parameters. all() rebuilds the list on
 * every call, so date and weekday presets reflect the moment of the call. find(), allowed() and
 * toJson() all walk all(), so the catalogue order is the order callers receive. allowed() combines
 * the server's bootstrap module list, a permission check and a teacher exclusion rule.
 */
package me.lanvonor.staffportal;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ModuleCatalog {
    /**
     * One tab of a module: an action key sent to the endpoint, a display label and extra request
     * parameters. Several Actions in one module may share a key and differ only in their defaults.
     */
    static final class Action {
        final String key;
        final String label;
        /**
         * Either an empty map or a one-entry LinkedHashMap built by the four-argument action()
         * helper.
         */
        final Map<String, String> defaults;
        Action(String key, String label) { this(key, label, Collections.<String, String>emptyMap()); }
        Action(String key, String label, Map<String, String> defaults) { this.key = key; this.label = label; this.defaults = defaults; }
    }

    /**
     * Immutable description of one module; key identifies it in the catalogue, while endpoint
     * names what it calls and need not equal key.
     */
    static final class Module {
        final String key;
        final String endpoint;
        final String group;
        final String title;
        final String description;
        final String searchAction;
        /**
         * searchAction and searchParameter are both null for modules without search, and both set,
         * with the parameter "q", for searchable ones.
         */
        final String searchParameter;
        /**
         * Null when the module has no detail view, even for some searchable modules such as
         * left_students or analytics.
         */
        final String detailAction;
        final List<Action> actions;
        Module(String key, String endpoint, String group, String title, String description, String searchAction, String searchParameter, String detailAction, Action... actions) {
            this.key = key; this.endpoint = endpoint; this.group = group; this.title = title; this.description = description;
            this.searchAction = searchAction; this.searchParameter = searchParameter; this.detailAction = detailAction; this.actions = Arrays.asList(actions);
        }
        /**
         * Falls back to a synthetic "list" action only when no actions were given; every module
         * built in all() passes at least one, so there the first listed action is the one
         * returned.
         */
        Action defaultAction() { return actions.isEmpty() ? new Action("list", "List") : actions.get(0); }
    }

    private static Action action(String key, String label) { return new Action(key, label); }

    /**
     * Builds an action with exactly one preset request parameter, such as date or weekday.
     */
    private static Action action(String key, String label, String parameter, String value) {
        Map<String, String> defaults = new LinkedHashMap<String, String>();
        defaults.put(parameter, value);
        return new Action(key, label, defaults);
    }

    /**
     * Locale.US keeps the digits ASCII for the server; the date comes from the device clock and
     * default time zone, for example 2024-03-05 style output.
     */
    private static String today() { return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()); }

    // Monday-based day number (Monday = 1 ... Sunday = 7)
    private static String weekday() {
        Calendar calendar = Calendar.getInstance();
        // Calendar numbers Sunday as 1 and Monday as 2, so Monday gives 2 - 1 = 1, Saturday gives
        // 7 - 1 = 6, and Sunday is mapped to 7 explicitly.
        int javaDay = calendar.get(Calendar.DAY_OF_WEEK);
        return String.valueOf(javaDay == Calendar.SUNDAY ? 7 : javaDay - 1);
    }

    /**
     * Returns a new mutable list on each call, in display order; today() and weekday() are
     * evaluated here, so the expenditure, substitutions and timetable presets are fixed when the
     * list is built.
     */
    static List<Module> all() {
        List<Module> modules = new ArrayList<Module>();
        modules.add(new Module("principal", "principal", "TODAY", "Chairman Dashboard", "School-wide summary and operating status.", null, null, null, action("summary", "Summary")));
        modules.add(new Module("office_work", "office_work", "TODAY", "Office Work", "Work logs, instructions and Chairman availability.", null, null, null, action("bootstrap", "Overview"), action("work_logs", "Work Logs"), action("instructions", "Instructions"), action("availability_current", "Availability")));
        modules.add(new Module("staff_attendance", "staff_attendance", "TODAY", "Staff Attendance", "Photographed Cleaning and Security staff attendance.", null, null, null, action("daily", "Daily Attendance"), action("staff_list", "Staff Directory"), action("history", "Monthly Register")));

        modules.add(new Module("students", "students", "STUDENTS", "Student Records", "Search students and open complete native profiles.", "list", "q", "show", action("list", "Students"), action("stats", "Statistics"), action("class_options", "Classes")));
        modules.add(new Module("gate_pass", "gate_pass", "STUDENTS", "Gate Pass", "Issue photographed passes and track student returns.", null, null, null, action("list", "Daily Register")));
        modules.add(new Module("left_students", "left_students", "STUDENTS", "Left Students", "Withdrawn and transferred student reporting.", "report", "q", null, action("report", "Report")));
        modules.add(new Module("admission_profiles", "admission_profiles", "STUDENTS", "Admission Profiles", "Admission types and student fee profiles.", "list", "q", null, action("list", "Profiles")));
        modules.add(new Module("admissions", "admissions", "STUDENTS", "Admissions", "Enquiries, admissions and monthly intake.", "enquiry_list", "q", "enquiry_show", action("stats", "Statistics"), action("enquiry_list", "Enquiries"), action("month_admissions", "This Month"), action("class_options", "Classes")));
        modules.add(new Module("roll_assign", "roll_assign", "STUDENTS", "Roll Numbers", "Class rosters and roll-number assignment.", null, null, null, action("refs", "Classes")));

        modules.add(new Module("weak", "weak", "STUDENT WATCH", "Weak Tracker", "Flagged students, severity and follow-up.", "list", "q", "show", action("list", "Students"), action("class_options", "Classes")));
        modules.add(new Module("revision", "revision", "STUDENT WATCH", "Daily Revision", "Daily revision status and compliance.", null, null, null, action("summary", "Summary"), action("class_options", "Classes")));
        modules.add(new Module("copy_check", "copy_check", "STUDENT WATCH", "Copy Checking", "Copy-check sessions and student history.", null, null, null, action("summary", "Summary"), action("session_log", "Sessions"), action("class_options", "Classes"), action("subject_options", "Subjects")));
        modules.add(new Module("tests", "tests", "STUDENT WATCH", "Tests & Marks", "Tests, marks, finalization and results.", "list", "q", "show", action("list", "Tests"), action("class_subject_options", "Classes & Subjects")));
        modules.add(new Module("analytics", "analytics", "STUDENT WATCH", "Performance Graphs", "Class performance, student analytics and thresholds.", "student_search", "q", null, action("thresholds", "Thresholds"), action("class_options", "Classes"), action("auto_flag_candidates", "Auto Flag")));
        // Four tabs all use the "list" action; the "module" parameter alone tells the server which
        // shortlist to return.
        modules.add(new Module("shortlists", "shortlists", "STUDENT WATCH", "Shortlists", "Action lists across tests, revision, copies and fees.", "student_search", "q", null, action("list", "Tests", "module", "tests"), action("list", "Revision", "module", "revision"), action("list", "Copy Check", "module", "copy_check"), action("list", "Fees", "module", "fees")));

        modules.add(new Module("van_fee_adjust", "van_fee_adjust", "FEES & VAN", "Van Fee Adjust", "Student-specific transport fee rates.", "list", "q", null, action("list", "Rates")));
        modules.add(new Module("ac_charges", "ac_charges", "FEES & VAN", "Class AC Charges", "Class and student AC charges.", null, null, null, action("classes", "Classes")));
        modules.add(new Module("concession_types", "concession_types", "FEES & VAN", "Concession Types", "Fee concession rules and percentages.", null, null, null, action("list", "Types")));
        modules.add(new Module("fees", "fees", "FEES & VAN", "Fees Collection", "Student ledgers, receipts, collections and reports.", "student_search", "q", "student_ledger", action("stats", "Overview"), action("report_daily", "Daily Report"), action("report_defaulters", "Defaulters"), action("heads_list", "Fee Heads"), action("class_options", "Classes")));
        modules.add(new Module("expenditure", "expenditure", "FEES & VAN", "Expenditure", "Daily expenses and office settlement.", null, null, null, action("report", "Report", "date", today())));
        modules.add(new Module("past_student_fees", "past_student_fees", "FEES & VAN", "Past Student Fees", "Balances and receipts for past students.", "accounts_list", "q", null, action("accounts_list", "Accounts"), action("list", "Payments")));
        // Shares the fees endpoint under its own key, so permission filtering by key treats it
        // separately from the fees module.
        modules.add(new Module("fee_payment_status", "fees", "FEES & VAN", "Fee Payment Status", "Class and student payment-status reporting.", null, null, null, action("report_payment_status", "Status")));
        modules.add(new Module("previous_year_balance", "previous_year_balance", "FEES & VAN", "Previous Year Balance", "Outstanding balances carried from prior sessions.", "report", "q", null, action("report", "Balances")));
        modules.add(new Module("concessions", "concessions", "FEES & VAN", "Concessions", "Student concessions, summaries and detail.", "list", "q", "detail", action("summary", "Summary"), action("list", "Students")));
        modules.add(new Module("transport", "transport", "FEES & VAN", "Van & Transport", "Assignments, vehicles, routes, stops and drivers.", "student_search", "q", "student_assignment", action("assignment_list", "Assignments"), action("vehicles_list", "Vehicles"), action("routes_list", "Routes"), action("drivers_list", "Drivers")));
        modules.add(new Module("transport_bulk", "transport_bulk", "FEES & VAN", "Bulk Assign Van", "Class transport assignment and village rates.", null, null, null, action("village_rates", "Village Rates"), action("drivers", "Drivers"), action("vehicles", "Vehicles"), action("class_options", "Classes")));

        modules.add(new Module("sessions", "sessions", "ACADEMIC SETUP", "Academic Sessions", "Academic years, current session and locking.", null, null, null, action("list", "Sessions")));
        modules.add(new Module("classes", "classes", "ACADEMIC SETUP", "Classes & Sections", "CBSE and PSEB classes and sections.", null, null, null, action("list", "Classes")));
        modules.add(new Module("classes_overview", "classes_overview", "ACADEMIC SETUP", "Classes Overview", "Class strength, rosters and open tests.", null, null, null, action("overview", "Overview")));
        modules.add(new Module("subjects", "subjects", "ACADEMIC SETUP", "Subjects", "Subject master list.", "list", "q", null, action("list", "Subjects")));
        modules.add(new Module("timetable", "timetable", "ACADEMIC SETUP", "Timetable", "Class, teacher and daily timetable views.", null, null, null, action("today_grid", "Today", "weekday", weekday()), action("refs", "References")));
        modules.add(new Module("substitutions", "substitutions", "ACADEMIC SETUP", "Substitutions", "Teacher absences and substitute coverage.", null, null, null, action("day_view", "Today", "date", today())));
        modules.add(new Module("staff_cleanup", "staff_cleanup", "ACADEMIC SETUP", "Staff Cleanup", "Duplicate and incomplete staff record checks.", null, null, null, action("scan", "Scan")));

        modules.add(new Module("users", "users", "SYSTEM", "Users & Logins", "Users, roles, permissions and account status.", "list", "q", "show", action("list", "Users"), action("roles", "Roles")));
        modules.add(new Module("settings", "settings", "SYSTEM", "Settings", "School configuration and concession settings.", null, null, null, action("concession_types_list", "Concessions")));
        modules.add(new Module("backups", "backups", "SYSTEM", "Backups", "Database backup status and restore points.", null, null, null, action("status", "Status"), action("list", "Backups")));
        modules.add(new Module("audit", "audit", "SYSTEM", "Audit Log", "Security and record-change history.", "list", "q", null, action("list", "Events"), action("distinct_actions", "Actions"), action("distinct_entities", "Entities")));
        modules.add(new Module("export", "export", "SYSTEM", "Export Reports", "Download school, fee and transport reports.", null, null, null, action("types", "Exports")));
        return modules;
    }

    /**
     * Linear search over a freshly built catalogue; returns null for an unknown or null key.
     */
    static Module find(String key) {
        for (Module module : all()) if (module.key.equals(key)) return module;
        return null;
    }

    /**
     * Result keeps catalogue order, not the server's order, and repeated server keys cannot add a
     * module twice.
     */
    static List<Module> allowed(JSONObject bootstrap) {
        JSONArray allowed = bootstrap == null ? null : bootstrap.optJSONArray("modules");
        // With no bootstrap or no "modules" array, every module is shown; an empty array instead
        // leads to an empty result apart from staff attendance when permitted.
        if (allowed == null) return all();
        List<String> keys = new ArrayList<String>();
        for (int i = 0; i < allowed.length(); i++) {
            JSONObject item = allowed.optJSONObject(i);
            if (item != null) keys.add(item.optString("key"));
        }
        List<Module> result = new ArrayList<Module>();
        // Staff attendance can appear through permission alone, even when the server's module list
        // omits it.
        boolean staffAttendanceAllowed = hasPermission(bootstrap, "staff_attendance.view");
        for (Module module : all()) {
            JSONObject currentUser = bootstrap.optJSONObject("user");
            // Teachers never see the fee adjustment modules, even if the server lists them
            if (currentUser != null && "teacher".equals(currentUser.optString("role_code")) && Arrays.asList("past_student_fees", "previous_year_balance", "concessions", "van_fee_adjust", "ac_charges").contains(module.key)) continue;
            // A server item with no "key" yields an empty string, which matches no catalogue key.
            if (keys.contains(module.key) || ("staff_attendance".equals(module.key) && staffAttendanceAllowed)) result.add(module);
        }
        return result;
    }

    /**
     * Returns true for super_admin regardless of the permission list; otherwise it needs an exact
     * string match in the bootstrap "permissions" array, and a missing array means false.
     */
    private static boolean hasPermission(JSONObject bootstrap, String code) {
        if (bootstrap == null) return false;
        JSONObject user = bootstrap.optJSONObject("user");
        if (user != null && "super_admin".equals(user.optString("role_code"))) return true;
        JSONArray permissions = bootstrap.optJSONArray("permissions");
        if (permissions == null) return false;
        for (int i = 0; i < permissions.length(); i++) if (code.equals(permissions.optString(i))) return true;
        return false;
    }

    /**
     * Exports only key, group and title for each module, in catalogue order.
     */
    static JSONArray toJson() {
        JSONArray result = new JSONArray();
        for (Module module : all()) {
            JSONObject item = new JSONObject();
            try {
                item.put("key", module.key);
                item.put("group", module.group);
                item.put("title", module.title);
            } catch (JSONException ignored) {}
            result.put(item);
        }
        return result;
    }

    private ModuleCatalog() {}
}
