/*
 * Holds shared constants: intent and notification names, a database name and thread count, string
 * keys, numeric request codes, and UUIDs for two groups of Bluetooth LE services and
 * characteristics, RX and TX. It has no methods and no state beyond these static fields.
 */
package com.solnonia.naviBOAT.utils;

import java.util.UUID;

public class Constants {

    /**
     * A fully qualified class name, held as a string rather than a Class reference.
     */
    public static final String INTENT_CLASS_MAIN_ACTIVITY = "com.solnonia.naviBOAT.MainActivity";
    public static final String INTENT_ACTION_DISCONNECT = "com.solnonia.naviBOAT.Disconnect";
    public static final String NOTIFICATION_CHANNEL = "com.solnonia.naviBOAT.Channel";
    /**
     * Numeric id used for the foreground-service notification.
     */
    public static final int NOTIFY_MANAGER_START_FOREGROUND_SERVICE = 1001;

    /**
     * Unlike its neighbours this field is not final, so other code can reassign it at run time.
     */
    public static String DATABASE_NAME = "naviboat.db";
    public static final int NUMBER_OF_THREADS = 4;

    /**
     * These four are plain string keys; their values match their lower-cased names.
     */
    public static final String FIRST_LOGIN = "first_login";
    public static final String FIRST_LAUNCH = "first_launch";
    public final static String CURRENT_USER = "current_user";
    public final static String PHONE_EDIT = "phone_edit";

    public final static int DEFAULT_ZOOM = 16;
    public static final int LOCATION_PERMISSION_REQUEST_CODE = 101;

    /**
     * The request and result codes run from 10001 to 10010 with no repeats. Any new code should
     * stay distinct so that result handlers can tell the requests apart.
     */
    public static final int ADD_POINT_REQUEST_CODE = 10001;
    public static final int ADD_PLAN_REQUEST_CODE = 10002;
    public static final int ADD_PLAN_RESULT_CODE = 10003;
    public static final int ADD_TASK_REQUEST_CODE = 10004;

    public static final int SHOW_ON_MAP = 10005;
    public static final int QR_REQUEST_CODE = 10006;
    public static final int PIN_CODE = 10007;
    public static final int TRASHED_SYNC = 10008;
    public static final int DETAIL_WP = 10009;
    public static final int QR_LOGIN_REQUEST_CODE = 10010;


    /**
     * The RX group below pairs a service with a write and a read characteristic, plus a
     * device-info service and two of its characteristics.
     */
    public static final UUID BLE_DFU_RX_SERVICE = UUID.fromString("0000159b-0000-1000-8000-00805f9b34fb");
    public static final UUID BLE_DFU_RX_CHAR_WRITE = UUID.fromString("6e400013-cc40-4f28-a756-c2aecc1eba12");
    public static final UUID BLE_DFU_RX_CHAR_READ = UUID.fromString("6e400014-cc40-4f28-a756-c2aecc1eba12");
    public static final UUID BLE_DFU_RX_SERVICE_DEVINFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID BLE_DFU_RX_CHAR_DEVINFO_FIRMWARE = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID BLE_DFU_RX_CHAR_DEVINFO_BOARD = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");

    public static final UUID BLE_DFU_TX_SERVICE = UUID.fromString("0000159a-0000-1000-8000-00805f9b34fb");
    public static final UUID BLE_DFU_TX_CHAR_WRITE = UUID.fromString("6e400011-cc40-4f28-a756-c2aecc1eba12");
    public static final UUID BLE_DFU_TX_CHAR_READ = UUID.fromString("6e400012-cc40-4f28-a756-c2aecc1eba12");
    /**
     * The three TX device-info UUIDs hold the same values as their RX counterparts, so code that
     * matches on these values cannot tell the two groups apart.
     */
    public static final UUID BLE_DFU_TX_SERVICE_DEVINFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID BLE_DFU_TX_CHAR_DEVINFO_FIRMWARE = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID BLE_DFU_TX_CHAR_DEVINFO_BOARD = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static final String MEMBER_KEY = "MEMBER_KEY";

    /**
     * Equal to the package-name prefix string.
     */
    public static final String GLOBAL_SETTING = "com.solnonia.naviBOAT";
}
