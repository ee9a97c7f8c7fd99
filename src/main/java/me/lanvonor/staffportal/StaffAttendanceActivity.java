package me.lanvonor.staffportal;

import androidx.appcompat.app.AppCompatActivity;

public class StaffAttendanceActivity extends AppCompatActivity {
}
