/*
 * Keeps at most one SerialSocket and connects it to the activity's SerialListener. SerialSocket
 * calls the package-private on* methods from Bluetooth threads. Each of them updates connected
 * where needed and posts an Event to the main looper. There the Event goes to the listener, or
 * waits in pending until attach() drains the queue in arrival order. Writes from the activity go
 * through writeCtrl and writeTele, which throw until onSerialConnect has set connected.
 */
package com.solnonia.naviBOAT.bluetooth;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.utils.Constants;

import java.io.IOException;
import java.util.ArrayDeque;

/**
 * Keeps the BLE link to the transmitter alive while the activity comes and goes: bound for the
 * calls, started and in the foreground for its lifetime. Socket events are handed to the attached
 * listener on the main thread; while none is attached they wait and are delivered on attach.
 */
public class SerialService extends Service {

    private static final String TAG = "SerialService";

    /**
     * onBind returns this, so a bound client can cast the IBinder and call getService to reach
     * this instance.
     */
    public class SerialBinder extends Binder {
        public SerialService getService() {
            return SerialService.this;
        }
    }

    /**
     * One listener call held as a lambda, so post can queue it unchanged while no listener is
     * attached.
     */
    private interface Event {
        void deliver(SerialListener listener);
    }

    private final IBinder binder = new SerialBinder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Touched only inside main-thread runnables and in attach, which must also run on the main
     * thread, so it takes no lock.
     */
    private final ArrayDeque<Event> pending = new ArrayDeque<>();
    /**
     * Set only by attach; events posted while it is null go to pending.
     */
    private SerialListener listener;
    private SerialSocket socket;
    /**
     * Written from Bluetooth threads and read by writes from the main thread, hence volatile.
     */
    public volatile boolean connected;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
     * service.
     */
    private final BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The notification's Disconnect button: the listener decides, MainActivity calls
            // disconnect().
            post(SerialListener::onDisconnect);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Constants.INTENT_ACTION_DISCONNECT);
        // On Android 13 and later the receiver is registered as not exported, so only broadcasts
        // aimed at this package, such as the notification's PendingIntent, reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(disconnectReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(disconnectReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            startForeground(Constants.NOTIFY_MANAGER_START_FOREGROUND_SERVICE, buildNotification());
        } catch (RuntimeException e) {
            // Android 14 refuses a connectedDevice foreground service before the Bluetooth
            // permission is granted; the link still works while the app is in front.
            Log.w(TAG, "startForeground refused: " + e);
        }
        // START_STICKY lets the system recreate the service after killing it. The new instance
        // starts with no socket and waits for a fresh connect.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Closes the GATT link first. disconnect posts no listener event.
        disconnect();
        unregisterReceiver(disconnectReceiver);
        super.onDestroy();
    }

    private android.app.Notification buildNotification() {
        // Notification channels exist from Android 8 on. Creating a channel whose id already
        // exists keeps the user's settings, so doing it on every start is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(Constants.NOTIFICATION_CHANNEL,
                    getString(R.string.serial_channel_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // setPackage makes the broadcast explicit, so it reaches the not-exported receiver
        // registered in onCreate.
        Intent disconnect = new Intent(Constants.INTENT_ACTION_DISCONNECT).setPackage(getPackageName());
        PendingIntent disconnectIntent = PendingIntent.getBroadcast(this, 0, disconnect,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // The launch intent is null when the package has no launcher activity, and the
        // notification then opens nothing.
        PendingIntent openIntent = open == null ? null
                : PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, Constants.NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(getString(R.string.serial_channel_name))
                .setContentText(getString(R.string.serial_notification_text))
                .setContentIntent(openIntent)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                        getString(R.string.serial_notification_disconnect), disconnectIntent)
                .setOngoing(true)
                .build();
    }

    /**
     * Must be called on the main thread; events that arrived meanwhile are delivered now.
     */
    public void attach(SerialListener listener) {
        this.listener = listener;
        // Delivered synchronously in FIFO order before any later posted runnable, since both run
        // on the main thread.
        while (!pending.isEmpty()) {
            pending.poll().deliver(listener);
        }
    }

    public void connect(SerialSocket socket) {
        // SerialSocket.disconnect drops its service reference first, so the replaced link reports
        // nothing afterwards.
        if (this.socket != null) {
            disconnect();
        }
        this.socket = socket;
        // An IllegalStateException from SerialSocket.connect reaches the caller.
        socket.connect(this);
    }

    public void disconnect() {
        // Cleared before the socket is dropped, so writes fail at once with "not connected".
        connected = false;
        if (socket != null) {
            socket.disconnect();
            socket = null;
        }
    }

    public void writeCtrl(byte[] data) throws IOException {
        if (!connected) {
            throw new IOException("not connected");
        }
        socket.writeCtrl(data);
    }

    /**
     * channel: 1 telemetry, 2 DFU request, 3 PIN.
     */
    public void writeTele(byte[] data, int channel) throws IOException {
        if (!connected) {
            throw new IOException("not connected");
        }
        // The socket adds the channel byte, so data holds only the text.
        socket.writeTele(data, channel);
    }

    private void post(Event event) {
        mainHandler.post(() -> {
            // The null check and the queueing run inside the same main-thread runnable, so no
            // event is lost between a null listener and attach.
            if (listener != null) {
                event.deliver(listener);
            } else {
                pending.add(event);
            }
        });
    }

    // Called by SerialSocket from Bluetooth threads.

    void onSerialConnect() {
        // Set before posting, so a write the listener issues in its onSerialConnect already passes
        // the connected check.
        connected = true;
        post(SerialListener::onSerialConnect);
    }

    void onSerialConnectError(Exception e) {
        connected = false;
        post(l -> l.onSerialConnectError(e));
    }

    void onSerialRead(byte[] data) {
        post(l -> l.onSerialRead(data));
    }

    void onSerialIoError(Exception e) {
        connected = false;
        post(l -> l.onSerialIoError(e));
    }

    /**
     * connected is left as it is: a failed write does not end the link.
     */
    void onWriteFailed(Exception e) {
        post(l -> l.onWriteFailed(e));
    }
}
