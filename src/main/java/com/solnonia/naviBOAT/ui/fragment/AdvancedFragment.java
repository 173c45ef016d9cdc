/*
 * Shows the boat controller's advanced settings and keeps them in sync with the device over the
 * serial/BLE link provided by the host activity. When the screen is resumed without a loaded
 * config, or shown again after being hidden, it sends a get_config request. The device answers
 * through SettingsAdvancedViewModel with a head record, then numbered data chunks. The chunks are
 * joined, checked against the head's SHA-1, parsed as JSON and pushed into the widgets. Each
 * widget change sends a "!CONFIG_SET;" JSON command. lockedSendParamConfig stops those commands
 * while parsed values are being applied, and for 3 seconds afterwards.
 */
package com.solnonia.naviBOAT.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.bluetooth.SerialListener;
import com.solnonia.naviBOAT.interfaces.TabBarListener;
import com.solnonia.naviBOAT.model.ItemsVal;
import com.solnonia.naviBOAT.ui.view.NumberPicker;
import com.solnonia.naviBOAT.utils.Global;
import com.solnonia.naviBOAT.utils.IonAlert;
import com.solnonia.naviBOAT.viewmodel.SettingsAdvancedViewModel;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

public class AdvancedFragment extends Fragment {

    /**
     * Set from the host activity in onAttach. Every outgoing command in this class goes through
     * its writeBleTelemetry, so it must be attached before any click or lifecycle callback runs.
     */
    private SerialListener serialListener;
    /**
     * Also the host activity, used only by backToSettings to switch the visible tab.
     */
    private TabBarListener tabBarListener;
    private Context context;
    private ScrollView scrollView;

    private NumberPicker numberPickerApPower;
    private NumberPicker numberPickerApSensitivityCtrl;
    private NumberPicker numberPickerApPidKp;
    private NumberPicker numberPickerXtrim;
    private NumberPicker compass_rotation;

    /**
     * Starts hidden in initView and is shown only when the loaded config contains
     * autopilot.soft_start.
     */
    private LinearLayout apStartSoftLayout;

    private SegmentedButtonGroup segmentedButtonGroupEngineTest;
    private SegmentedButtonGroup segmentedEscSoftbreak;
    private SegmentedButtonGroup segmentedEscReverse;
    private SegmentedButtonGroup segmentedServoNum;
    private SegmentedButtonGroup segmentedApSoftStart;
    private Button btnGpsReset;


    private Button battMaxVal;
    private Button battMinVal;
    private TextView battMaxRval;
    private TextView battMinRVal;

    private Spinner spinnerBattType;
    private Spinner spinnerPwmFreq;
    private Spinner spinnerSatMode;
    private Spinner spinnerMixerType;

    /**
     * Holds the decoded text of every chunk received so far. parseFileHead resets it to "" and
     * parseFileData appends each chunk in arrival order.
     */
    private String fileDataContent;
    /**
     * Expected SHA-1 as lowercase hex, taken from the fifth comma-separated field of the file
     * head.
     */
    private String fileHashSum;
    /**
     * SHA-1 computed over fileDataContent once the last chunk arrives, then compared with
     * fileHashSum.
     */
    private String shaChecksum;
    /**
     * Total chunk count from the fourth head field. parseFileData divides by it for progress and
     * compares against it to detect the final chunk.
     */
    private Integer filePartsNum;

    /**
     * Scoped to the activity, so the same instance is shared with whatever code delivers the head
     * and chunk data.
     */
    public SettingsAdvancedViewModel settingsAdvancedViewModel;
    /**
     * Progress dialog for the download. It is created lazily by changeProgressHud and set back to
     * null whenever it is dismissed, so null means no dialog is showing.
     */
    private KProgressHUD hud;
    /**
     * While true, the segmented, battery, mixer and PWM listeners return without writing. This
     * keeps values applied from the loaded config from being sent back to the device as changes.
     */
    private Boolean lockedSendParamConfig = false;
    /**
     * Set once a config has been parsed without error. onResume then stops requesting the config
     * again.
     */
    private Boolean configLoaded = false;
    private Button setEscScalesBtn;
    private Button setFlapsScalesBtn;
    private Button setLightsScaleBtn;
    private Button setFuncButtonScalesBtn;
    /**
     * Parsed config tree from the last successful load. The scale and echosounder buttons read
     * their sections from it, so it is null until a config has loaded.
     */
    private JsonNode configJsonNode;
    private Button echoSounderManageBtn;
    Global global;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is kept as the context for dialogs, adapters, the progress HUD and Global.
        context = getActivity();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Clearing the view model before observing discards head and chunk values left from a
        // previous transfer.
        settingsAdvancedViewModel = new ViewModelProvider(requireActivity()).get(SettingsAdvancedViewModel.class);
        settingsAdvancedViewModel.cleanData();

        // Every head emission restarts assembly. Every chunk emission is appended by
        // parseFileData, which therefore relies on the head arriving first.
        settingsAdvancedViewModel.getFileHead().observe(getViewLifecycleOwner(), fileHead -> {
            parseFileHead(fileHead);
        });
        settingsAdvancedViewModel.getFileData().observe(getViewLifecycleOwner(), fileData -> {
            parseFileData(fileData);
        });


        View root = inflater.inflate(R.layout.fragment_advanced, container, false);
        initView(root);
        return root;
    }

    private void initView(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToSettings();
            }
        });

        // Sends the save command before the neutral command, then leaves the screen through
        // backToSettings.
        view.findViewById(R.id.btn_save_advanced).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serialListener.writeBleTelemetry("{\"config_save\": 2}");
                serialListener.writeBleTelemetry("!SET_NEUTRAL");
                backToSettings();
            }
        });

        scrollView = view.findViewById(R.id.advanced_settings);
        numberPickerApPower = view.findViewById(R.id.numberpicker_ap_power);
        numberPickerApSensitivityCtrl = view.findViewById(R.id.numberpicker_ap_sensitivity_ctrl);
        numberPickerApPidKp = view.findViewById(R.id.numberpicker_ap_pid_kp);
        numberPickerXtrim = view.findViewById(R.id.numberpicker_xtrim);
        compass_rotation = view.findViewById(R.id.compass_rotation);
        segmentedButtonGroupEngineTest = view.findViewById(R.id.segmented_engineTest);
        segmentedEscSoftbreak = view.findViewById(R.id.segmented_esc_softbreak);
        segmentedEscReverse = view.findViewById(R.id.segmented_esc_reverse);
        segmentedServoNum = view.findViewById(R.id.segmented_servo_num);
        segmentedApSoftStart = view.findViewById(R.id.segmented_ap_soft_start);
        btnGpsReset = view.findViewById(R.id.btn_gps_reset);
        battMaxVal = view.findViewById(R.id.batt_max_val);
        battMinVal = view.findViewById(R.id.batt_min_val);
        battMaxRval = view.findViewById(R.id.batt_max_r_value);
        battMinRVal = view.findViewById(R.id.batt_min_r_value);
        apStartSoftLayout = view.findViewById(R.id.ap_soft_start_layout);
        // Hidden until parseFileData finds a soft_start value in the config.
        apStartSoftLayout.setVisibility(View.GONE);

        battMaxVal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The battery-maximum command is sent only after the user confirms the warning
                // dialog. Cancel sends nothing.
                IonAlert ionAlert = new IonAlert(context, IonAlert.WARNING_TYPE);
                ionAlert.setTitleText(getString(R.string.advanced_title));
                ionAlert.setContentText(getString(R.string.advanced_batt_max));
                ionAlert.setConfirmText(getString(R.string.settings_confirm_action));
                ionAlert.setCancelText(getString(R.string.general_abort));
                ionAlert.setConfirmClickListener(new IonAlert.ClickListener() {
                    @Override
                    public void onClick(IonAlert dialog) {
                        serialListener.writeBleTelemetry("!SET_BATT_VMAX");
                        ionAlert.dismiss();
                    }
                });
                ionAlert.show();
            }
        });

        battMinVal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IonAlert ionAlert = new IonAlert(context, IonAlert.WARNING_TYPE);
                ionAlert.setTitleText(getString(R.string.advanced_title));
                ionAlert.setContentText(getString(R.string.advanced_batt_min));
                ionAlert.setConfirmText(getString(R.string.settings_confirm_action));
                ionAlert.setCancelText(getString(R.string.general_abort));
                ionAlert.setConfirmClickListener(new IonAlert.ClickListener() {
                    @Override
                    public void onClick(IonAlert dialog) {
                        serialListener.writeBleTelemetry("!SET_BATT_VMIN");
                        ionAlert.dismiss();
                    }
                });
                ionAlert.show();
            }
        });

        // Used only to choose the tab index in backToSettings.
        global = new Global(context.getApplicationContext());

        setEscScalesBtn = view.findViewById(R.id.esc_set_scales_btn);
        setEscScalesBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                ScalesFragment scalesFragment = new ScalesFragment();
                Bundle arguments = new Bundle();
                // Only the "esc" section is serialized to a JSON string and passed, with its
                // section name, to ScalesFragment as arguments.
                String jsonString = configJsonNode.get("esc").toString();
                arguments.putString("sectionName", "esc");
                arguments.putString("sectionJsonString", jsonString);
                scalesFragment.setArguments(arguments);
                showScalesFragment(scalesFragment);
            }
        });

        echoSounderManageBtn = view.findViewById(R.id.echosounder_manage_btn);
        echoSounderManageBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Any exception opens the incompatibility alert. This includes a config without an
                // echosounder section, where get returns null and toString throws.
                try {
                        EchoParamFragment echoParamFragment = new EchoParamFragment();
                        Bundle arguments = new Bundle();
                        String jsonString = configJsonNode.get("echosounder").toString();
                        arguments.putString("sectionName", "echosounder");
                        arguments.putString("sectionJsonString", jsonString);
                        echoParamFragment.setArguments(arguments);
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        // The child fragment is added into the same container that holds this
                        // fragment's view, and is put on the back stack so Back removes it.
                        fragmentTransaction.add(((ViewGroup)(getView().getParent())).getId(), echoParamFragment, "ECHO_PARAM_FRAGMENT");
                        fragmentTransaction.addToBackStack("ECHO_PARAM_FRAGMENT");
                        fragmentTransaction.commit();

                } catch (Exception e) {
                    IonAlert ionAlert = new IonAlert(context, IonAlert.WARNING_TYPE);
                    ionAlert.setTitleText("Error");
                    ionAlert.setContentText(getString(R.string.echosounder_manage_version_rx_not_compatible));
                    ionAlert.show();
                }
            }
        });

        //setFlapsScales
        setFlapsScalesBtn = view.findViewById(R.id.flaps_set_scales_btn);
        setFlapsScalesBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                ScalesFragment scalesFragment = new ScalesFragment();
                Bundle arguments = new Bundle();
                String jsonString = configJsonNode.get("servo_flaps").toString();
                arguments.putString("sectionName", "servo_flaps");
                arguments.putString("sectionJsonString", jsonString);
                scalesFragment.setArguments(arguments);
                showScalesFragment(scalesFragment);
            }
        });

        setLightsScaleBtn = view.findViewById(R.id.light_set_scales_btn);
        setLightsScaleBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                ScalesFragment scalesFragment = new ScalesFragment();
                Bundle arguments = new Bundle();
                String jsonString = configJsonNode.get("lights").toString();
                arguments.putString("sectionName", "lights");
                arguments.putString("sectionJsonString", jsonString);
                scalesFragment.setArguments(arguments);
                showScalesFragment(scalesFragment);
            }
        });

        setFuncButtonScalesBtn = view.findViewById(R.id.func_button_set_scales_btn);
        setFuncButtonScalesBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                ScalesFragment scalesFragment = new ScalesFragment();
                Bundle arguments = new Bundle();
                String jsonString = configJsonNode.get("func_button").toString();
                arguments.putString("sectionName", "func_button");
                arguments.putString("sectionJsonString", jsonString);
                scalesFragment.setArguments(arguments);
                showScalesFragment(scalesFragment);
            }
        });


        btnGpsReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serialListener.writeBleTelemetry("!GPS_RESET");
            }
        });

        // The picker value is sent unchanged as autopilot.power.
        numberPickerApPower.setListener(new NumberPicker.Listener() {
            @Override
            public void onNumberChange(int number) {
                serialListener.writeBleTelemetry("!CONFIG_SET;{\"t\": \"system\", \"s\": {\"autopilot\": [{\"power\": " + number + "}]}}");
            }
        });

        numberPickerApSensitivityCtrl.setListener(new NumberPicker.Listener() {
            @Override
            public void onNumberChange(int number) {
                serialListener.writeBleTelemetry("!CONFIG_SET;{\"t\": \"system\", \"s\": {\"autopilot\": [{\"ap_sensitivity_ctrl\": " + number + "}]}}");
            }
        });

        numberPickerApPidKp.setListener(new NumberPicker.Listener() {
            @Override
            public void onNumberChange(int number) {
                // The picker holds the gain in tenths, so the value is divided by 10 before
                // sending; a picker value of 25 is sent as 2.5. parseFileData multiplies by 10 to
                // go the other way.
                Double numVal = (double) number;
                serialListener.writeBleTelemetry("!CONFIG_SET;{\"t\": \"system\", \"s\": {\"autopilot\": [{\"pid_kp\": " + numVal/10 + "}]}}");
            }
        });

        // Position 1 sends test_engine 1 and every other position sends 0. This handler does not
        // check lockedSendParamConfig.
        segmentedButtonGroupEngineTest.setOnPositionChangedListener(position -> {
            if(position == 1){
                serialListener.writeBleTelemetry("{\"test_engine\": 1}");
            }else{
                serialListener.writeBleTelemetry("{\"test_engine\": 0}");
            }
        });

        // Both branches send the position itself as soft_break, so position 0 sends 0 and position
        // 1 sends 1.
        segmentedEscSoftbreak.setOnPositionChangedListener(position -> {
            if (lockedSendParamConfig) {
                return;
            }
            if(position == 1){
                serialListener.writeBleTelemetry("!CONFIG_SET;{\"t\": \"system\", \"s\": {\"esc\": [{\"soft_break\": " + position + "}]}}");
            }else{
                serialListener.writeBleTelemetry("!CONFIG_SET;{\"t\": \"system\", \"s\": {\"esc\": [{\"soft_break\": " + position + "}]}}");
            }
        });

        segmentedEscReverse.setOnPositionChangedListener(position -> {
            if (lockedSendParamConfig) {
                return;
            }
            if(position == 1){
                serialListener.writeBleTelemetry("!CONFIG_SET;{\"t\": \"system\", \"s\": {\"esc\": [{\"reverse\": " + position + "}]}}");
            }else{
                serialListener.writeBleTelemetry("!CONFIG_SET;{\"t\": \"system\", \"s\": {\"esc\": [{\"reverse\": " + position + "}]}}");
            }
        });

        segmentedServoNum.setOnPositionChangedListener(position -> {
            if (lockedSendParamConfig) {
                return;
            }
            // Position 0 means one servo and any other position means two, matching the load
            // mapping in parseFileData.
            if(position == 0){
                serialListener.writeBleTelemetry("!CONFIG_SET;{\"t\": \"system\", \"s\": {\"flaps\": [{\"num_servos\": 1}]}}");
            }else{
                serialListener.writeBleTelemetry("!CONFIG_SET;{\"t\": \"system\", \"s\": {\"flaps\": [{\"num_servos\": 2}]}}");
            }
        });

        // The mapping is inverted: position 0 sends soft_start 1 and any other position sends 0.
        // This matches parseFileData, which selects position 0 when soft_start is 1.
        segmentedApSoftStart.setOnPositionChangedListener(position -> {
            if (lockedSendParamConfig) {
                return;
            }
            if(position == 0){
                serialListener.writeBleTelemetry("!CONFIG_SET;{\"t\": \"system\", \"s\": {\"autopilot\": [{\"soft_start\": 1}]}}");
            }else{
                serialListener.writeBleTelemetry("!CONFIG_SET;{\"t\": \"system\", \"s\": {\"autopilot\": [{\"soft_start\": 0}]}}");
            }
        });

        numberPickerXtrim.setListener(new NumberPicker.Listener() {
            @Override
            public void onNumberChange(int number) {
                serialListener.writeBleTelemetry("!CONFIG_SET;{\"t\": \"system\", \"s\": {\"control\": [{\"xtrim\": " + number + "}]}}");
            }
        });

        compass_rotation.setListener(new NumberPicker.Listener() {
            @Override
            public void onNumberChange(int number) {
                serialListener.writeBleTelemetry("!CONFIG_SET;{\"t\": \"system\", \"s\": {\"autopilot\": [{\"compass_rotate\": " + number + "}]}}");
            }
        });

        spinnerBattType = view.findViewById(R.id.spinner_batt_type);
        spinnerSatMode = view.findViewById(R.id.spinner_sat_mode);
        spinnerMixerType = view.findViewById(R.id.spinner_mixer_type);
        // Sends the selected ItemsVal id rather than the list position. For example, the third
        // entry sends battery_type 4.
        spinnerBattType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ItemsVal selected = (ItemsVal) adapterView.getSelectedItem();
                if (lockedSendParamConfig) {
                    return;
                }
                serialListener.writeBleTelemetry("!CONFIG_SET;{\"t\": \"system\", \"s\": {\"power\": [{\"battery_type\": " + selected.getId() + "}]}}");
            }
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        spinnerSatMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Index 0 is the "Wybierz" placeholder, so nothing is sent for it. Indexes 1 to 15
                // equal their item ids and are sent as a quoted string.
                if(i > 0){
                    serialListener.writeBleTelemetry("{\"gps_sat_mode\": \"" + i + "\"}");
                }
            }
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        spinnerMixerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // List positions 1 to 3 map to the same mixer_type number, and every other
                // position maps to 0. The value is worked out before the lock check, but it is
                // sent only when unlocked.
                Integer mixerType = 0;
                switch (i){
                    case 1: mixerType = 1;    break;
                    case 2: mixerType = 2;    break;
                    case 3: mixerType = 3;    break;
                }
                if (lockedSendParamConfig) {
                    return;
                }
                serialListener.writeBleTelemetry("!CONFIG_SET;{\"t\": \"system\", \"s\": {\"control\": [{\"mixer_type\": " + mixerType + "}]}}");
            }
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Fills the mixer list with "---" selected until a loaded config supplies mixer_type.
        setDataModeMixerType(0);

        spinnerPwmFreq = view.findViewById(R.id.spinner_pwm_freq);
        spinnerPwmFreq.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ItemsVal selected = (ItemsVal) adapterView.getSelectedItem();
                if (lockedSendParamConfig) {
                    return;
                }
                serialListener.writeBleTelemetry("!CONFIG_SET;{\"t\": \"system\", \"s\": {\"pwm\": [{\"frequency\": " + selected.getId() + "}]}}");
            }
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Fills the satellite-mode list. setId is not used there, so the placeholder stays the
        // initial item.
        setDataSatModeSpinner(0);

    }

    /**
     * Adds the scales screen on top of this fragment in the same parent container, under the
     * "SCALES_FRAGMENT" tag, and puts it on the back stack.
     */
    private void showScalesFragment(ScalesFragment scalesFragment) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(((ViewGroup)(getView().getParent())).getId(), scalesFragment, "SCALES_FRAGMENT");
        fragmentTransaction.addToBackStack("SCALES_FRAGMENT");
        fragmentTransaction.commit();
    }

    /**
     * Builds a new adapter on every call and then selects the entry whose id equals setId. If no
     * id matches, no explicit selection is made.
     */
    private void setDataBattTypeSpinner(Integer setId) {
        ArrayList<ItemsVal> items = new ArrayList<>();
        items.add(new ItemsVal(2, "Li-ion 2S ( 7.4V )"));
        items.add(new ItemsVal(3, "Li-ion 3S ( 11.1V )"));
        items.add(new ItemsVal(4, "LI-FEPO4 2S ( 6.6V )"));
        items.add(new ItemsVal(5, "LI-FEPO4 3S ( 9.9V )"));
        items.add(new ItemsVal(6, "PB 12 ( 12.0V )"));

        ArrayAdapter<ItemsVal> adapter = new ArrayAdapter<ItemsVal>(context, android.R.layout.simple_spinner_dropdown_item, items);
        spinnerBattType.setAdapter(adapter);
        for (ItemsVal itemVal: items) {
            // Integer.equals compares values, so a boxed id from the JSON matches a list id of the
            // same number.
            if(itemVal.getId().equals(setId)) {
                int spinnerPosition = adapter.getPosition(itemVal);
                spinnerBattType.setSelection(spinnerPosition);
            }
        }
    }

    /**
     * Same id-based selection as the battery list. A config frequency of 150 selects the second
     * entry.
     */
    private void setDataPwmFrequencySpinner(Integer setId) {
        ArrayList<ItemsVal> items = new ArrayList<>();
        items.add(new ItemsVal(50, "50Hz"));
        items.add(new ItemsVal(150, "150Hz"));
        items.add(new ItemsVal(300, "300Hz"));

        ArrayAdapter<ItemsVal> adapter = new ArrayAdapter<ItemsVal>(context, android.R.layout.simple_spinner_dropdown_item, items);
        spinnerPwmFreq.setAdapter(adapter);
        for (ItemsVal itemVal: items) {
            if(itemVal.getId().equals(setId)) {
                int spinnerPosition = adapter.getPosition(itemVal);
                spinnerPwmFreq.setSelection(spinnerPosition);
            }
        }
    }

    /**
     * Index and id are the same for every entry, which lets the listener send the raw index as the
     * mode.
     */
    private void setDataSatModeSpinner(Integer setId) {
        ArrayList<ItemsVal> items = new ArrayList<>();
        items.add(new ItemsVal(0, "Wybierz"));
        items.add(new ItemsVal(1, "1"));
        items.add(new ItemsVal(2, "2"));
        items.add(new ItemsVal(3, "3"));
        items.add(new ItemsVal(4, "4"));
        items.add(new ItemsVal(5, "5"));
        items.add(new ItemsVal(6, "6"));
        items.add(new ItemsVal(7, "7"));
        items.add(new ItemsVal(8, "8"));
        items.add(new ItemsVal(9, "9"));
        items.add(new ItemsVal(10, "10"));
        items.add(new ItemsVal(11, "11"));
        items.add(new ItemsVal(12, "12"));
        items.add(new ItemsVal(13, "13"));
        items.add(new ItemsVal(14, "14"));
        items.add(new ItemsVal(15, "15"));

        ArrayAdapter<ItemsVal> adapter = new ArrayAdapter<ItemsVal>(context, android.R.layout.simple_spinner_dropdown_item, items);
        spinnerSatMode.setAdapter(adapter);
    }

    /**
     * Called once with 0 from initView. parseFileData calls it again with the loaded mixer_type to
     * rebuild the list and select that value.
     */
    private void setDataModeMixerType(Integer setId) {
        ArrayList<ItemsVal> items = new ArrayList<>();
        items.add(new ItemsVal(0, "---"));
        items.add(new ItemsVal(1, "1"));
        items.add(new ItemsVal(2, "2"));
        items.add(new ItemsVal(3, "3"));

        ArrayAdapter<ItemsVal> adapter = new ArrayAdapter<ItemsVal>(context, android.R.layout.simple_spinner_dropdown_item, items);
        spinnerMixerType.setAdapter(adapter);
        for (ItemsVal itemVal: items) {
            if(itemVal.getId().equals(setId)) {
                int spinnerPosition = adapter.getPosition(itemVal);
                spinnerMixerType.setSelection(spinnerPosition);
            }
        }
    }

    /**
     * Both listeners are cast from the host context. If the host does not implement them, the
     * exception is only printed and the fields stay null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            serialListener = (SerialListener) context;
            tabBarListener = (TabBarListener) context;
        } catch (ClassCastException e) {
            System.out.println("Exception: " + e);
        }
    }

    /**
     * Dismisses any open progress dialog, sends the neutral command, then switches tab. The tab
     * index depends on whether Global reports a tablet.
     */
    private void backToSettings() {
        if (hud != null) {
            hud.dismiss();
            hud = null;
        }
        serialListener.writeBleTelemetry("!SET_NEUTRAL");
        if(global.isTablet()){
            tabBarListener.onChangeTab(3);
        }else{
            tabBarListener.onChangeTab(4);
        }
    }

    /**
     * The head is comma-separated text. For "a,b,c,4,h", filePartsNum becomes 4 and fileHashSum
     * becomes "h". Clearing fileDataContent here is what starts a fresh assembly.
     */
    private void parseFileHead(String fileHead) {
        changeProgressHud("Pobieranie pliku konfiguracyjnego....", 10);
        String[] items = fileHead.split(",");
        filePartsNum = new Integer(items[3]);
        fileHashSum = items[4];
        fileDataContent = "";
    }

    /**
     * Each chunk carries its part number in byte 2 and its payload from byte 3 onward.
     */
    private void parseFileData(byte[] fileData) {
        changeProgressHud("Pobieranie pliku konfiguracyjnego....", 15);
        System.out.println(fileData[2]);
        Integer currPartNum = new Integer(fileData[2]);
        // Progress is the fraction of parts received plus 15. For part 2 of 4 this is 2*100/4 + 15
        // = 65, using integer division.
        changeProgressHud("Pobieranie pliku konfiguracyjnego....", (currPartNum * 100)/filePartsNum + 15);
        // Each chunk is decoded as UTF-8 on its own, then appended.
        String dataContent = new String(Arrays.copyOfRange(fileData, 3, fileData.length), StandardCharsets.UTF_8);
        fileDataContent = fileDataContent + dataContent;
        // The part whose number reaches filePartsNum is treated as the last one, so chunks must
        // arrive in order for the joined text to be complete.
        if(currPartNum >= filePartsNum) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                byte[] messageDigest = md.digest(fileDataContent.getBytes());
                BigInteger no = new BigInteger(1, messageDigest);
                // %040X zero-pads to 40 hex digits, so leading zero bytes of the digest survive
                // the BigInteger conversion. The lowercase result can then be compared with the
                // head's hash.
                String hashtext = String.format("%040X", no);
                shaChecksum = hashtext.toLowerCase();

            } catch (Exception ignored) {

            }
            if(shaChecksum.equals(fileHashSum)) {
                System.out.println("=========== File checksum OK !");

                // The view model is cleared and the lock is raised before any widget is set, so
                // the listeners fired by these updates do not send commands.
                settingsAdvancedViewModel.cleanData();
                lockedSendParamConfig = true;
                try{
                    ObjectMapper mapper = new ObjectMapper();
                    // Lets the config contain trailing commas before closing brackets without
                    // failing the parse.
                    mapper.configure(JsonParser.Feature.ALLOW_TRAILING_COMMA, true);
                    JsonNode jsonNode = mapper.readTree(fileDataContent);
                    configJsonNode = jsonNode;
                    numberPickerApPower.setCurrentValue(jsonNode.get("autopilot").get("power").intValue());
                    numberPickerApSensitivityCtrl.setCurrentValue(jsonNode.get("autopilot").get("ap_sensitivity_ctrl").intValue());
                    // pid_kp is scaled to tenths and truncated for the picker, so 2.5 becomes 25.
                    // The catch retries with the integer value times 10.
                    try {
                        double doubleNum = jsonNode.get("autopilot").get("pid_kp").doubleValue();
                        doubleNum = doubleNum*10;
                        numberPickerApPidKp.setCurrentValue((int) doubleNum);
                    } catch (Exception e) {
                            numberPickerApPidKp.setCurrentValue(jsonNode.get("autopilot").get("pid_kp").intValue()*10);
                    }

                    compass_rotation.setCurrentValue(jsonNode.get("autopilot").get("compass_rotate").intValue());

                    segmentedEscSoftbreak.setPosition(jsonNode.get("esc").get("soft_break").intValue(), false);
                    segmentedEscReverse.setPosition(jsonNode.get("esc").get("reverse").intValue(), false);
                    // If soft_start is absent, get returns null and intValue throws. The catch
                    // then hides the soft-start row instead of failing the whole load.
                    try {
                        int softStartStatus = jsonNode.get("autopilot").get("soft_start").intValue();
                        apStartSoftLayout.setVisibility(View.VISIBLE);
                        System.out.println("A-A: check");
                        if(softStartStatus == 1) {
                            segmentedApSoftStart.setPosition(0, false);
                        }else{
                            segmentedApSoftStart.setPosition(1, false);
                        }
                    }catch (Exception e) {
                        apStartSoftLayout.setVisibility(View.GONE);
                    }


                    // Only 1 and 2 move the selector, to positions 0 and 1. Any other count leaves
                    // it where it was.
                    Integer  numServos = jsonNode.get("flaps").get("num_servos").intValue();
                    System.out.println(numServos);
                    if(numServos == 1) {
                        segmentedServoNum.setPosition(0, false);
                    }
                    if(numServos == 2) {
                        segmentedServoNum.setPosition(1, false);
                    }

                    setDataBattTypeSpinner(jsonNode.get("power").get("battery_type").intValue());
                    setDataPwmFrequencySpinner(jsonNode.get("pwm").get("frequency").intValue());

                    // mixer_type is optional. A missing value leaves the mixer list as it was.
                    try{
                        setDataModeMixerType(jsonNode.get("control").get("mixer_type").intValue());
                    } catch (Exception e) {
                    }

                    // The settings appear only after every required field has been applied.
                    // configLoaded stops onResume from requesting the config again.
                    scrollView.setVisibility(View.VISIBLE);
                    configLoaded = true;
                }catch (Exception e) {
                    Log.d("AdvancedFragment", "Error: problem in parse config: " + e);
                    IonAlert ionAlert = new IonAlert(context, 1);
                    ionAlert.setTitleText( "Bład");
                    ionAlert.setContentText("Wystapił błąd podczas przetwarzania pliku konfiguracyjnego !");
                    ionAlert.show();
                }
                // hud is non-null here because changeProgressHud ran at the top of this call.
                hud.dismiss();
                hud = null;
            } else {
                if (hud != null) {
                    hud.dismiss();
                    hud = null;
                }
                // On a checksum mismatch the user is told and the screen returns to settings.
                onErrorInGetConfig("Błędna suma kontrolna pliku !");
                backToSettings();
            }
            // On both the match and mismatch paths, a background thread clears the lock after 3000
            // ms. Widget changes made during that window are not sent.
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(3000);
                        lockedSendParamConfig = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();

        }
    }

    /**
     * Clears the view model so a stale head or chunk is not processed again, dismisses any
     * progress dialog, then shows the error text.
     */
    public void onErrorInGetConfig(String errorText) {
        settingsAdvancedViewModel.cleanData();
        IonAlert ionAlert = new IonAlert(context, 1);
        ionAlert.setTitleText( "Plik konfiguracyjny");
        ionAlert.setContentText(errorText);
        if (hud != null) {
            hud.dismiss();
            hud = null;
        }
        ionAlert.show();
    }

    /**
     * Each time the fragment becomes visible it clears old data, observes again, hides the
     * settings and asks the device for the config. This happens whether or not a config was
     * already loaded.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden){
            settingsAdvancedViewModel = new ViewModelProvider(requireActivity()).get(SettingsAdvancedViewModel.class);
            settingsAdvancedViewModel.cleanData();

            settingsAdvancedViewModel.getFileHead().observe(getViewLifecycleOwner(), fileHead -> {
                parseFileHead(fileHead);
            });
            settingsAdvancedViewModel.getFileData().observe(getViewLifecycleOwner(), fileData -> {
                parseFileData(fileData);
            });
            scrollView.setVisibility(View.GONE);
            serialListener.writeBleTelemetry("{\"get_config\": \"system\"}");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // This request is made only until a config has loaded. Later refreshes come through
        // onHiddenChanged.
        if(!configLoaded) {
            scrollView.setVisibility(View.GONE);
            serialListener.writeBleTelemetry("{\"get_config\": \"system\"}");
        }
    }

    /**
     * The dialog is created on first use with a maximum of 100. Later calls only change the label
     * and progress, so status is expected to be a percentage from 0 to 100.
     */
    public void changeProgressHud(String text, Integer status) {
        if (hud == null) {
            hud = KProgressHUD.create(context)
                    .setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE)
                    .setLabel(text)
                    .setMaxProgress(100)
                    .show();
        }
        hud.setLabel(text);
        hud.setProgress(status);
    }
}
