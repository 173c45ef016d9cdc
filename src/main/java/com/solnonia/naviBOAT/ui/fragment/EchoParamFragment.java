/*
 * Edits the connection settings of an echosounder and sends them to the device for a test. The
 * saved settings arrive as a JSON string in the arguments and are loaded into a device-type
 * spinner and the SSID and password fields. The test button builds a !EP; command with a JSON
 * payload and passes it to the host activity through SerialListener. A flag stops the spinner's
 * selection callback from wiping the fields that were just loaded.
 */
package com.solnonia.naviBOAT.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.bluetooth.SerialListener;
import com.solnonia.naviBOAT.interfaces.TabBarListener;
import com.solnonia.naviBOAT.model.ItemsVal;
import com.solnonia.naviBOAT.utils.Global;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EchoParamFragment extends Fragment {
    private Context context;
    private SerialListener serialListener;
    private Button testStartBtn;
    private EditText ssidText, pswText;
    private Spinner deviceTypeSpinner;
    private TabBarListener tabBarListener;
    private Global global;
    /**
     * True by default; set false only while saved values are loaded, so the next selection
     * callback keeps the loaded SSID and password.
     */
    private Boolean allowClearParameters = true;

    public EchoParamFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_echo_parameters, container, false);

        try {
            // The host activity must implement SerialListener; otherwise the cast fails, the
            // exception is printed and serialListener stays null.
            serialListener = (SerialListener) context;
        } catch (ClassCastException e) {
            System.out.println("Exception: " + e);
        }

        initViews(view);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    private void initViews(View containerView) {
        global = new Global(getContext());

        Toolbar toolbar = containerView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        deviceTypeSpinner = containerView.findViewById(R.id.device_type_spinner);
        ssidText = containerView.findViewById(R.id.ssid_text);
        pswText = containerView.findViewById(R.id.psw_text);
        testStartBtn = containerView.findViewById(R.id.btn_test_start);

        setDataDeviceTypeSpinner();

        // Obsłudz przycisku "BACK"
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requireActivity().getSupportFragmentManager().popBackStack();
            }
        });

        deviceTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {

                // Picking a device by hand clears both fields; the flag skips this once after the
                // saved values are loaded.
                if (allowClearParameters) {
                    ssidText.setText("");
                    pswText.setText("");
                }
                // Positions 1 and 2 set a sample SSID format for that device as the hint; other
                // positions keep the previous hint.
                if (i == 1) {
                    ssidText.setHint("RM E00000 0000000");
                }
                if (i == 2) {
                    ssidText.setHint("Deeper CHIRP+2 0000");
                }
                // Reset after every callback, so only the first selection after loading is spared.
                allowClearParameters = true;
            }

            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        testStartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Position 0 is the Wybierz placeholder, so nothing is sent until a device is
                // chosen.
                if (deviceTypeSpinner.getSelectedItemPosition() == 0) {
                    global.showAlertWarn("Warning", getResources().getString(R.string.echosounder_manage_select_device_warn));
                    return;
                }
                int connectType = 1;
                int deviceValue = deviceTypeSpinner.getSelectedItemPosition();
                // Position 3 (Brak) is sent as device 0, positions 1 and 2 are sent unchanged, and
                // the connection type is always 1. Example: Deeper with SSID ab and password x
                // gives !EP;{"d":2,"c":1,"s":"ab","p": "x"}.
                int sendDevice = deviceTypeSpinner.getSelectedItemPosition() == 3 ? 0 : deviceValue;
                serialListener.writeBleTelemetry("!EP;" + "{\"d\":" + sendDevice + ",\"c\":" + connectType + ",\"s\":\"" + escapeJson(ssidText.getText()) + "\",\"p\": \"" + escapeJson(pswText.getText()) + "\"}");
                global.showAlertSuccess("Sonar", "Wysłano żądanie sprawdzenia. To może zająć chwilkę...", 2000);

                // Triggers the Done action on both fields after the send, ending their editing.
                ssidText.onEditorAction(EditorInfo.IME_ACTION_DONE);
                pswText.onEditorAction(EditorInfo.IME_ACTION_DONE);
            }
        });


        // Wczytaj zapisane parametry do pól
        Bundle arguments = getArguments();
        arguments.getString("sectionName");
        // The arguments must hold sectionJsonString with device_type, conn_type, ssid and psw. Bad
        // JSON or any missing key becomes a RuntimeException that stops the view from being built.
        String sectionJsonString = arguments.getString("sectionJsonString");

        try {
            JSONObject sectionJsonObject = new JSONObject(sectionJsonString);
            int deviceValue = sectionJsonObject.getInt("device_type");
            sectionJsonObject.getInt("conn_type");
            String ssidValue = sectionJsonObject.getString("ssid");
            String pswValue = sectionJsonObject.getString("psw");

            allowClearParameters = false;
            // device_type is used directly as the spinner position, so stored values must match
            // the list order in setDataDeviceTypeSpinner.
            deviceTypeSpinner.setSelection(deviceValue);
            ssidText.setText(ssidValue);
            pswText.setText(pswValue);

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }


    }

    // Zabezpiecz znaki specjalne w wartości tekstowej JSON
    private String escapeJson(CharSequence text) {
        // Backslashes are escaped before quotes; in the other order the backslashes just added for
        // quotes would be doubled. Example: a"b\ becomes a\"b\\. Only these two characters are
        // escaped, so newlines and other control characters pass through unchanged.
        return text.toString().replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private void setDataDeviceTypeSpinner() {
        ArrayList<ItemsVal> list = new ArrayList<>();

        // Positions double as device codes: 1 and 2 are sent as they are, 3 is sent as 0, and 0 is
        // never sent.
        list.add(new ItemsVal(0, "Wybierz"));
        list.add(new ItemsVal(1, "Raymarine Dragonfly 4/5 PRO"));
        list.add(new ItemsVal(2, "Deeper CHIRP* / PRO+2.0"));
        list.add(new ItemsVal(3, "Brak"));
        ArrayAdapter<ItemsVal> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, list);
        deviceTypeSpinner.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host must also implement TabBarListener; if it does not, the exception is
            // printed and the field stays null.
            tabBarListener = (TabBarListener) context;
        } catch (ClassCastException e) {
            System.out.println("Exception: " + e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
