package com.solnonia.naviBOAT.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.utils.Constants;

/**
 * Asks for the boat's PIN after the device refused the stored one. The PIN goes back to
 * MainActivity as result 10007 (Constants.PIN_CODE) in the extra pin_code; MainActivity stores
 * it and sends it as "!PIN:<pin>". Back leaves without a result.
 */
public class PinActivity extends BaseActivity {

    private EditText edtPinCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);
        edtPinCode = findViewById(R.id.edt_pin_code);
        findViewById(R.id.btn_pin_confirm).setOnClickListener(v -> confirmPin());
    }

    private void confirmPin() {
        String pinCode = edtPinCode.getText().toString().trim();
        if (pinCode.isEmpty()) {
            Toast.makeText(context, R.string.act_fill_all_fields, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent data = new Intent();
        data.putExtra("pin_code", pinCode);
        setResult(Constants.PIN_CODE, data);
        finish();
    }
}
