/*
 * Static checks for filtering assessment categories, validating mark limits and detecting changed
 * attendance entries.
 */
package me.lanvonor.staffportal;

final class TrialFeedbackRules {
    /**
     * A null or empty selection matches every category.
     */
    static boolean matchesTestSection(String category, String selectedTestCategory) {
        return selectedTestCategory == null || selectedTestCategory.isEmpty() || selectedTestCategory.equals(category);
    }

    /**
     * Monthly picks only notebook and classroom. Otherwise those two are excluded, results=true
     * keeps every category except class_test and weekly_test, and results=false keeps only those
     * two.
     */
    static boolean matchesAssessment(String category, boolean monthly, boolean results) {
        boolean continuous = "notebook".equals(category) || "classroom".equals(category);
        if (monthly) return continuous;
        if (continuous) return false;
        boolean structured = "class_test".equals(category) || "weekly_test".equals(category);
        return results != structured;
    }

    static boolean validMarksLimits(String maximum, String pass) {
        // Each value allows up to five digits and one or two decimals. ("100", "40") passes, while
        // ("0", "0") and ("50", "60") fail.
        if (maximum == null || pass == null || !maximum.matches("[0-9]{1,5}(\\.[0-9]{1,2})?") || !pass.matches("[0-9]{1,5}(\\.[0-9]{1,2})?")) return false;
        double max = Double.parseDouble(maximum);
        double passMark = Double.parseDouble(pass);
        return max > 0 && passMark <= max;
    }

    static boolean attendanceChanged(String original, String selected, String originalReason, String selectedReason) {
        // Null and "unmarked" both count as no prior status. originalReason must not be null.
        String baseline = original == null || "unmarked".equals(original) ? "" : original;
        return !baseline.equals(selected) || !originalReason.equals(selectedReason);
    }
}
