/*
 * Builds a read-only daily class review for staff who pass the teacher-records check. A "refs"
 * request fills the session picker and the default date. The button then asks for the "daily"
 * report for that session and date and lists each class's attendance and homework summary.
 */
package me.lanvonor.staffportal;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class DailyReviewActivity extends LearningActivity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state); screen("Daily Class Review");
        // Nothing is loaded when the base screen has no body or the staff check fails.
        if (body == null || !staff("teacher_records.manage")) return;
        get("daily_review","refs",params(),r->{
            LinearLayout c=card("Homework & attendance","Choose a date to find classes needing a follow-up. This report does not change school records.");
            // The picker preselects the id from the response's "session" object.
            Select session=select(c,"Session",r.optJSONArray("sessions"),"id","name"); session.choose(str(r.optJSONObject("session"),"id"));
            EditText day=date(c,"Date",r.optString("today",today())); LinearLayout results=column(); body.addView(results);
            // An empty session id shows a message and sends no request; old results are removed
            // before each fetch so reports don't pile up.
            button(c,"Check All Classes",()->{ if(session.id().isEmpty()){show("Choose a session.");return;} results.removeAllViews();
                get("daily_review","daily",params("date",value(day),"session_id",session.id()),d->{
                    text(results,"Report date: "+str(d,"date"),18,true); text(results,str(d,"note"),13,false);
                    JSONArray rows=d.optJSONArray("rows"); if(rows==null||rows.length()==0){text(results,"No classes found.",14,false);return;}
                    // Null rows are skipped, and missing counts read as 0 through optInt.
                    for(int i=0;i<rows.length();i++){JSONObject row=rows.optJSONObject(i);if(row==null)continue;int students=row.optInt("students"),unmarked=row.optInt("attendance_unmarked"),homework=row.optInt("homework_assignments");
                        // With 0 students the row notes an empty register; with students=25 and
                        // unmarked=3 it reads "3 of 25 not marked", highlighted because
                        // unmarked>0; otherwise it shows the holiday count.
                        text(results,join(row,"class_name","section_name","board"),18,true); text(results,students==0?"Attendance: no pupils in this dated register.":unmarked>0?"Attendance: "+unmarked+" of "+students+" not marked.":"Attendance: no unmarked pupils ("+row.optInt("calendar_holidays")+" calendar holidays).",14,unmarked>0);
                        // Homework is highlighted only when none was sent and the class has
                        // pupils.
                        text(results,homework==0?"Homework: none sent for this date.":"Homework: "+homework+" assignments, "+row.optInt("homework_subjects")+" subjects, "+row.optInt("homework_recipients")+" recipients.",14,homework==0&&students>0);}
                });});});}
}
