/*
 * Runs from one button through validation, a network call and the handling of its answer: register
 * checks the four fields, disables the button and queues the Retrofit call, and its callback
 * re-enables the button and shows the outcome. Three outcomes are told apart: an HTTP error or
 * empty body, a body whose success flag is true, and any other body. Only success closes the
 * screen.
 */
package com.solnonia.naviBOAT.ui.activity;

import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.model.RegisterResponse;
import com.solnonia.naviBOAT.utils.Global;
import com.solnonia.naviBOAT.utils.RetrofitClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Creates an account with e-mail, password, first and last name (Api.registerUser; the e-mail is
 * also the login, the display name is "first last"). The server's answer is shown; on success the
 * screen closes back to the login screen, where the new account can log in.
 */
public class RegisterActivity extends BaseActivity {

    private static final String TAG = "RegisterActivity";

    private EditText edtEmail;
    private EditText edtPassword;
    private EditText edtFirstName;
    private EditText edtLastName;
    private Button btnRegister;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        edtEmail = findViewById(R.id.edt_register_email);
        edtPassword = findViewById(R.id.edt_register_password);
        edtFirstName = findViewById(R.id.edt_register_first_name);
        edtLastName = findViewById(R.id.edt_register_last_name);
        btnRegister = findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(v -> register());
    }

    private void register() {
        String email = edtEmail.getText().toString().trim();
        // Not trimmed, unlike the other fields, so spaces belong to the password and a password of
        // only spaces passes the empty check.
        String password = edtPassword.getText().toString();
        String firstName = edtFirstName.getText().toString().trim();
        String lastName = edtLastName.getText().toString().trim();
        // Only emptiness is checked here; the server's answer covers anything else.
        if (email.isEmpty() || password.isEmpty() || firstName.isEmpty() || lastName.isEmpty()) {
            showMessage(getString(R.string.act_fill_all_fields));
            return;
        }

        // Stays disabled until one of the callbacks runs, so a second tap cannot send a second
        // request.
        btnRegister.setEnabled(false);
        // A new client is built for each attempt with the Global.apiUrl current at that moment.
        new RetrofitClient(Global.apiUrl).getService()
                .registerUser(email, password, email, firstName, lastName, firstName + " " + lastName)
                .enqueue(new Callback<RegisterResponse>() {
                    @Override
                    public void onResponse(Call<RegisterResponse> call, Response<RegisterResponse> response) {
                        btnRegister.setEnabled(true);
                        RegisterResponse resp = response.body();
                        // Covers non-2xx answers and an empty 2xx body; the status code is
                        // appended, e.g. "(409)".
                        if (!response.isSuccessful() || resp == null) {
                            showMessage(getString(R.string.act_register_failed) + " (" + response.code() + ")");
                        } else if (Boolean.TRUE.equals(resp.isSuccess())) {
                            showMessage(resp.getMessage() != null ? resp.getMessage() : getString(R.string.act_register_success));
                            finish();
                        } else {
                            showMessage(resp.getMessage() != null ? resp.getMessage() : getString(R.string.act_register_failed));
                        }
                    }

                    @Override
                    public void onFailure(Call<RegisterResponse> call, Throwable t) {
                        // Reached when no HTTP response arrived, e.g. on a network or conversion
                        // error.
                        Log.e(TAG, "registerUser failed", t);
                        btnRegister.setEnabled(true);
                        showMessage(getString(R.string.act_register_failed));
                    }
                });
    }

    private void showMessage(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
