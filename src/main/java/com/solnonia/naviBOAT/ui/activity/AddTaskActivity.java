package com.solnonia.naviBOAT.ui.activity;

import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.solnonia.naviBOAT.MyApplication;
import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.model.PlaneItem;

/**
 * Edits the task of one plan item: which flap opens at the point (PlaneItem.flapsOpen, sent to
 * the boat as "fp": 0 none, 1 flap 1, 2 both). The item is MyApplication's planeItemsList at the
 * int extra PLANE_INDEX and is changed in place; Save returns RESULT_OK, back leaves it unchanged.
 */
public class AddTaskActivity extends BaseActivity {

    private PlaneItem planeItem;
    private RadioGroup radioFlaps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_task);

        int index = getIntent().getIntExtra("PLANE_INDEX", -1);
        // The index was taken when the row was bound; the plan may have shrunk since.
        if (index < 0 || index >= MyApplication.getInstance().planeItemsList.size()) {
            finish();
            return;
        }
        planeItem = MyApplication.getInstance().planeItemsList.get(index);

        ((TextView) findViewById(R.id.txt_task_point)).setText(planeItem.getName());
        radioFlaps = findViewById(R.id.radio_task_flaps);
        // The radio buttons are in flapsOpen order: position 0 is no flap.
        ((RadioButton) radioFlaps.getChildAt(planeItem.getFlapsOpen())).setChecked(true);

        findViewById(R.id.btn_task_save).setOnClickListener(v -> {
            planeItem.setFlapsOpen(radioFlaps.indexOfChild(findViewById(radioFlaps.getCheckedRadioButtonId())));
            setResult(RESULT_OK);
            finish();
        });
    }
}
