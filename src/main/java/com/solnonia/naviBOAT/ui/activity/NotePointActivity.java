package com.solnonia.naviBOAT.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.database.AppDatabase;
import com.solnonia.naviBOAT.utils.Constants;

/**
 * Edits the note of a waypoint. The stored note of the point in the long extra waypoint_id is
 * shown (a new, unsaved point has none); the edited text goes back as result 10009
 * (Constants.DETAIL_WP) in WAYPOINT_NOTICE, and AddPointActivity writes it with the point.
 */
public class NotePointActivity extends BaseActivity {

    private EditText edtNote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_point);
        edtNote = findViewById(R.id.edt_point_note);

        long waypointId = getIntent().getLongExtra("waypoint_id", 0);
        if (waypointId > 0) {
            String note = AppDatabase.getInstance(context).waypointDao().getWaypointDetail(waypointId);
            // A missing note may be stored as the text "null".
            if (note != null && !note.equals("null")) {
                edtNote.setText(note);
            }
        }

        findViewById(R.id.btn_note_save).setOnClickListener(v -> {
            Intent data = new Intent();
            data.putExtra("WAYPOINT_NOTICE", edtNote.getText().toString().trim());
            setResult(Constants.DETAIL_WP, data);
            finish();
        });
    }
}
