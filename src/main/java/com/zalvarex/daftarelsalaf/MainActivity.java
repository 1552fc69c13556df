/*
 * The app's start: one screen for the daily reminder. Save hands the typed time to Reminder.set,
 * the test button calls Reminder.test, and each shows the message it returns. The check box marks
 * today done, so the daily notification is skipped for the rest of the day.
 */
package com.zalvarex.daftarelsalaf;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        EditText time = findViewById(R.id.time);
        TextView status = findViewById(R.id.status);
        CheckBox done = findViewById(R.id.done);
        time.setText(Reminder.get(this));
        done.setChecked(Reminder.doneToday(this));
        findViewById(R.id.save).setOnClickListener(v -> status.setText(Reminder.set(this, time.getText().toString())));
        findViewById(R.id.test).setOnClickListener(v -> status.setText(Reminder.test(this)));
        done.setOnCheckedChangeListener((b, on) -> Reminder.setTodayDone(this, on));
    }
}
