package me.lanvonor.staffportal;

public class TeacherAttendanceActivity extends LearningActivity {
}
