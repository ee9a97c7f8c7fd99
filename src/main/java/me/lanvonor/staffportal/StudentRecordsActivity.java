/*
 * Lets staff browse the students of their allotted classes. It fetches class options, shows one
 * card per class, loads up to 200 students of a chosen class, and opens a student's detail screen.
 * Each step clears body and rebuilds it, and "Choose Another Class" redraws from the class options
 * already held without fetching them again.
 */
package me.lanvonor.staffportal;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentRecordsActivity extends LearningActivity {
    /**
     * Starts as an empty object, so showing classes before any response arrives gives the "no
     * allotted class" message rather than failing.
     */
    private JSONObject references = new JSONObject();

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        screen("Student Records");
        if (body == null || !staff("students.view")) return;
        loadClasses();
    }

    private void loadClasses() {
        get("students", "class_options", params(), data -> { references = data; showClasses(); });
    }

    private void showClasses() {
        body.removeAllViews();
        LinearLayout summary = card("Your allotted classes", "Choose a class first. Student records from different classes are never mixed.");
        button(summary, "Refresh Classes", this::loadClasses);
        JSONArray classes = references.optJSONArray("classes");
        if (classes == null || classes.length() == 0) {
            text(summary, "No allotted class is available. Ask the office to check Teaching Assignments.", 15, false);
            return;
        }
        for (int index = 0; index < classes.length(); index++) {
            JSONObject item = classes.optJSONObject(index);
            if (item == null) continue;
            // Each class card's button captures its own item, so it opens that class's students.
            LinearLayout classCard = card(join(item, "name", "board"), sectionSummary(item));
            button(classCard, "Open Class Students", () -> loadStudents(item));
        }
    }

    private String sectionSummary(JSONObject item) {
        JSONArray sections = item.optJSONArray("sections");
        // With no sections, or none that has a name, the text is "All allotted sections". Names
        // "A" and "B" give "Sections: A, B".
        if (sections == null || sections.length() == 0) return "All allotted sections";
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int index = 0; index < sections.length(); index++) {
            String name = str(sections.optJSONObject(index), "name");
            if (!name.isEmpty()) names.add(name);
        }
        return names.isEmpty() ? "All allotted sections" : "Sections: " + String.join(", ", names);
    }

    private void loadStudents(JSONObject item) {
        get("students", "list", params("class_id", str(item, "id"), "limit", "200", "sort", "class"), data -> {
            body.removeAllViews();
            LinearLayout header = card(join(item, "name", "board"), "Only students from this selected class are shown.");
            button(header, "Choose Another Class", this::showClasses);
            JSONArray students = data.optJSONArray("rows");
            if (students == null || students.length() == 0) {
                text(header, "No accessible students are enrolled in this class.", 15, false);
                return;
            }
            text(header, students.length() + " students", 14, true);
            NativeJsonRenderer.render(this, body, students, this::openStudent);
        });
    }

    private void openStudent(JSONObject student) {
        long id = student.optLong("id");
        // A missing id reads as 0 through optLong, so such a row opens nothing.
        if (id <= 0) return;
        Intent intent = new Intent(this, DetailActivity.class);
        // The extras tell DetailActivity to run the students "show" action with the id passed
        // under the "id" key.
        intent.putExtra("module", "students");
        intent.putExtra("action", "show");
        intent.putExtra("parameter", "id");
        intent.putExtra("id", id);
        intent.putExtra("title", str(student, "full_name"));
        startActivity(intent);
    }
}
