/*
 * Connects over BLE to a device in DFU mode and sends it text commands picked from a three-item
 * list. onCreate starts the GATT connection and shows a progress HUD. The GATT callback discovers
 * services, takes the write characteristic of whichever DFU service it finds, and dismisses the
 * HUD. A command click does one of two things: it hands the device address to SettingsFragment
 * through shared preferences, or it frames a command with msgToBle, writes it through writeToBle
 * and offers an app restart. GATT callbacks arrive off the main thread, so HUD and dialog changes
 * are posted to the main looper.
 */
package com.solnonia.naviBOAT.ui.fragment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jakewharton.processphoenix.ProcessPhoenix;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.adapter.DfuCmdListAdapter;
import com.solnonia.naviBOAT.interfaces.DfuCmdListener;
import com.solnonia.naviBOAT.model.ItemsVal;
import com.solnonia.naviBOAT.utils.Constants;
import com.solnonia.naviBOAT.utils.Global;
import com.solnonia.naviBOAT.utils.IonAlert;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class DfuFragment extends Fragment {
    private Context context;
    private KProgressHUD hud;
    private String dfuDeviceAddress;
    /**
     * Set by connectToBLE and used for every write and for closing in onDestroy; stays null if the
     * connect permission is missing, since the connection is then never started.
     */
    private BluetoothGatt gatt;
    /**
     * Null until service discovery finds one of the two DFU services; writeToBle refuses to write
     * while it is null.
     */
    private BluetoothGattCharacteristic dfuCmdWriteChar;
    private RecyclerView recycleCmd;
    private SharedPreferences baseSettings;
    Global global;

    public DfuFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();

        // The same preferences file that the id 0 command writes its update request into.
        baseSettings = getContext().getSharedPreferences("BaseSettings", Context.MODE_PRIVATE);

        // The arguments must carry DFU_DEVICE_ADDRESS; an empty address skips connecting, and no
        // HUD is created either.
        dfuDeviceAddress = this.getArguments().getString("DFU_DEVICE_ADDRESS");
        if (!dfuDeviceAddress.equals("")) {
            this.connectToBLE(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(dfuDeviceAddress));
            hud = KProgressHUD.create(context)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Nawiązywanie połączenia z urządzeniem...")
                    .setCancellable(true)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dfu, container, false);

        initViews(view);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing releases the GATT client, which was opened with autoConnect and would otherwise
        // keep trying to reconnect after the fragment is gone.
        if (gatt != null) {
            gatt.close();
        }
    }


    private void initViews(View containerView) {
        global = new Global(getContext());

        recycleCmd = containerView.findViewById(R.id.recycle_cmd);
        recycleCmd.setLayoutManager(new LinearLayoutManager(context));
        // Item ids 0, 1 and 2 are the ids tested in onCmdClick below, so the list and those checks
        // must stay in step.
        ArrayList<ItemsVal> listCmdOpt = new ArrayList();
        listCmdOpt.add(new ItemsVal(0, "Pobierz najnowsze oprogramowanie"));
        listCmdOpt.add(new ItemsVal(1, "Przywróć fabryczne oprogramowanie"));
        listCmdOpt.add(new ItemsVal(2, "Wyjście z trybu DFU"));
        DfuCmdListAdapter cmdListAdapter = new DfuCmdListAdapter(listCmdOpt);
        recycleCmd.setAdapter(cmdListAdapter);

        recycleCmd.setLayoutManager(new LinearLayoutManager(getContext()));


        cmdListAdapter.setOnDfuCmdListener(new DfuCmdListener() {
            @Override
            public void onCmdClick(Integer id) {
                // Id 0 sends nothing to the device; it only records request code 2 and the device
                // address in BaseSettings, then replaces this fragment with SettingsFragment.
                if (id == 0) {
                    SharedPreferences.Editor editor = baseSettings.edit();
                    editor.putInt("updated_device_request", 2);
                    editor.putString("updateActionDeviceAddress", dfuDeviceAddress);
                    editor.apply();

                    // Przejdź do SettingsFragment.
                    Fragment settingsFragment = new SettingsFragment();
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_from_left, R.anim.slide_out_right, R.anim.slide_in_right);
                    // Replaces whatever fills this fragment's parent container; the back stack
                    // entry lets Back return to this screen.
                    transaction.replace(((ViewGroup) getView().getParent()).getId(), settingsFragment, "DEVICES_FRAGMENT");
                    transaction.addToBackStack("DEVICES_FRAGMENT");
                    transaction.commit();
                }


                // Restore asks for confirmation first, and only the confirm button sends !RESTORE;
                // cancelling just closes the dialog.
                if (id == 1) {
                    IonAlert sDialog = new IonAlert(context, IonAlert.WARNING_TYPE);
                    sDialog.setTitleText("Przywracanie");
                    sDialog.setContentText("Czy na pewno chcesz przywrócić ustawienia fabryczne ? Po tej czynności wszystkie ustawienia zostaną wyzerowane.");
                    sDialog.setConfirmText(getString(R.string.settings_confirm_action));
                    sDialog.setCancelText(getString(R.string.general_abort));
                    sDialog.setConfirmClickListener(new IonAlert.ClickListener() {
                        @Override
                        public void onClick(IonAlert ionAlert) {
                            // writeCharacteristic only queues the write, so the restart dialog
                            // appears without waiting for the device to answer.
                            msgToBle("!RESTORE");

                            showDialogAndRestart("Na urządzeniu zostaną przywrócone ustawienia fabryczne. Poczekaj chwilę na ponowne połączenie.");
                        }
                    });
                    sDialog.setCancelClickListener(new IonAlert.ClickListener() {
                        @Override
                        public void onClick(IonAlert clickedDialog) {
                            sDialog.dismiss();
                        }
                    });
                    sDialog.show();

                } else if (id == 2) {
                    // Exit needs no confirmation and is sent at once.
                    msgToBle("!EXIT_DFU");

                    showDialogAndRestart("Wysłano polecenie restartu. Poczekaj chwilę na ponowne połączenie.");
                }
            }
        });
    }

    /**
     * The restart happens only when the user confirms; ProcessPhoenix.triggerRebirth relaunches
     * the app process, which also ends the GATT connection and this fragment.
     */
    public void showDialogAndRestart(String message) {

        new IonAlert(getContext(), IonAlert.SUCCESS_TYPE)
                .setTitleText("DFU")
                .setContentText(message)
                .setConfirmText("Potwierdź")
                .setConfirmClickListener(new IonAlert.ClickListener() {
                    @Override
                    public void onClick(IonAlert sDialog) {
                        ProcessPhoenix.triggerRebirth(getContext());
                    }
                })
                .show();


    }


    public void connectToBLE(BluetoothDevice bluetoothDevice) {

        UUID BLE_DFU_TX_SERVICE = Constants.BLE_DFU_TX_SERVICE;
        UUID BLE_DFU_TX_CHAR_WRITE = Constants.BLE_DFU_TX_CHAR_WRITE;

        UUID BLE_DFU_RX_SERVICE = Constants.BLE_DFU_RX_SERVICE;
        UUID BLE_DFU_RX_CHAR_WRITE = Constants.BLE_DFU_RX_CHAR_WRITE;

        // Without BLUETOOTH_CONNECT it returns quietly and gatt stays null, so later commands are
        // stopped by the null check in writeToBle.
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) !=
                PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // autoConnect is true and the transport is forced to LE; the callbacks below run on a
        // Binder thread, not the main thread.
        gatt = bluetoothDevice.connectGatt(getActivity().getApplicationContext(), true, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);

                //sprawdza pomyślność nawiązania połącznia
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.d("DFU", "connect status " + status + ", discoverServices");
                    changeStatusHud("Sprawdzanie gotowości urządzenia...");
                    // Services are discovered only once connected; onServicesDiscovered carries on
                    // the setup.
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.d("DFU", "Loss BLE connection!");
                    onErrorInUpdate("Błąd. Połączenie z bluetooth zostało przerwane!");
                    new Handler(Looper.getMainLooper()).post(() -> {
                        hud.dismiss();
                        Objects.requireNonNull(getActivity()).getSupportFragmentManager().popBackStack();
                    });

                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                Log.d("DFU", "servicesDiscovered, status " + status);
                // Every service and characteristic is logged; only the two DFU service UUIDs
                // select a write characteristic.
                for (BluetoothGattService service : gatt.getServices()) {
                    Log.d("DFU", "service " + service.getUuid());

                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();

                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                        Log.d("DFU", "characteristic " + characteristic.getUuid());

                    }

                    // If both DFU services are present, the one later in getServices order
                    // overwrites dfuCmdWriteChar. If a service lacks the expected characteristic,
                    // the field is left null and writeToBle reports the error.
                    if (service.getUuid().equals(BLE_DFU_RX_SERVICE)) {
                        System.out.println("Połączono z odbiornikiem w trybie DFU !");
                        changeStatusHud("Połączono z odbiornikiem w trybie DFU !");
                        dfuCmdWriteChar = service.getCharacteristic(BLE_DFU_RX_CHAR_WRITE);
                        hud.dismiss();
                    }
                    if (service.getUuid().equals(BLE_DFU_TX_SERVICE)) {
                        System.out.println("Połączono z nadajnikiem w trybie DFU !");
                        changeStatusHud("Połączono z nadajnikiem w trybie DFU !");
                        dfuCmdWriteChar = service.getCharacteristic(BLE_DFU_TX_CHAR_WRITE);
                        hud.dismiss();

                    }
                }

                Log.d("DFU", "request max MTU");
                // Requested after the scan whether or not a DFU service was found; the results of
                // the MTU and priority requests are not read.
                gatt.requestMtu(100);
                // zmniejsza opóźnienie połączenia.
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

            }
        }, BluetoothDevice.TRANSPORT_LE);

    }


    /**
     * Frames a command as the two bytes 1 and 9 followed by the command text, in a fixed 100-byte
     * buffer. array() returns all 100 bytes, so the tail is zero padding. Example: !EXIT_DFU is 9
     * bytes, giving 11 bytes of content plus 89 zeros. Text longer than 98 bytes makes put throw
     * BufferOverflowException.
     */
    void msgToBle(String msgToBle) {
        ByteBuffer b = ByteBuffer.allocate(100);
        b.put((byte) 1);
        b.put((byte) 9);

        b.put(msgToBle.getBytes());
        writeToBle(b.array(), gatt, dfuCmdWriteChar);
    }

    /**
     * Needs a live gatt and a found characteristic, so it works only after service discovery;
     * before that, or without a DFU service, it reports the error and writes nothing.
     */
    void writeToBle(byte[] byteArray, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (gatt == null || characteristic == null) {
            onErrorInUpdate("Brak połączenia z urządzeniem w trybie DFU!");
            return;
        }

        characteristic.setValue(byteArray);
        gatt.writeCharacteristic(characteristic);
    }

    public void changeStatusHud(String msg) {
        // The GATT callbacks call this from a Binder thread, so the label change is posted to the
        // main looper.
        final Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                hud.setLabel(msg);
            }
        });
    }

    public void onErrorInUpdate(String msg) {
        System.out.println("Error: " + msg);
        final Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                IonAlert sDialog = new IonAlert(context, 1);
                sDialog.setTitleText("Tryb DFU");
                sDialog.setContentText(msg);

                // The HUD exists only when onCreate got a non-empty address, hence the check.
                // Posted to the main looper for the same reason as changeStatusHud.
                if (hud != null) {
                    hud.dismiss();
                }

                sDialog.show();
            }
        });
    }

}
