/*
 * Shared constants and nothing more: BLE service and characteristic UUID strings, intent extra
 * keys and broadcast actions, advertised-name prefixes, file and folder names, content authorities
 * and two enums. FuncUtil builds its storage directories from the *_PATH values. A few ARG_GW_*
 * display names are not final, so an assignment anywhere changes them for every reader.
 */
package com.bratelix.android.common;

public final class Values {

    public static final String UNBLOCKED = "Unblocked";
    public static final String BLOCKED = "Blocked";

    /**
     * Standard descriptor UUIDs in the Bluetooth base form 0000xxxx-0000-1000-8000-00805f9b34fb,
     * the same form FuncUtil.parseUuids builds for 16-bit UUIDs.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIGURATION = "00002902-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC_USER_DESCRIPTION = "00002901-0000-1000-8000-00805f9b34fb";

    /**
     * Keys for intent extras or arguments. A value is found only when the sender and receiver use
     * the same key string.
     */
    public static final String ARG_SRC_TYPE = "arg_src_type";
    public static final String ARG_BLE_ADDRESS = "ble_address";
    public static final String ARG_BLE_DEVICE = "ble_device";

    /**
     * A boxed Double, so == between two Double objects tests identity. Compare with equals or with
     * the unboxed value.
     */
    public static final Double UNDEF_DOUBLE = -123456.789;

    // user visible names for sensor IDs
    static public String ARG_GW_EA_MV_ID = "GWEA in mV mode";
    /**
     * Not final, unlike most fields here, so assigning it changes the text for all later readers.
     */
    static public String ARG_GW_EA_PH_ID = "GWEA in pH mode";
    static public final String ARG_GW_TEMP_ID = "GWTEMP";
    static public final String ARG_GW_DEVICE_TYPE = "go_wireless_device_type";
    static public String ARG_GW_LINK_ID = "GW link with no attached sensor";
    static public String ARG_GW_LINK_AUTO_ID = "GW link with sensor attached";
    static public final String ARG_GW_ADVERT_VALUE = "gwt_advert_temp";
    static public final String ARG_GW_ADVERT_TIMESTAMP = "gwt_advert_tmestamp";
    static public final String ARG_GW_EMPTY_LINK = "arg_empty_link";
    static public final String ARG_GW_FIRMWARE_VERSION = "GW_FIRMWARE_VERSION";
    static public final String ARG_GW_FIRMWARE_1_80 = "1.80";
    static public final String ARG_GW_FIRMWARE_1_90_or_1_91 = "1.89";
    public static final String ARG_HOSTNAME = "arg_ip_addr";
    public static final String ARG_MULTICAST_LISTENER_TYPE = "multicast_listener_type";
    public static final String ARG_GTM_PAUSE = "arg_gtm_paused";
    public static final String ARG_SAVE_DB_AS = "arg_save_db_file_to_disk_as";
    public static final String ARG_POLAR_HRM_ID = "006b";



    /**
     * Written in the base 16-bit form, while the Firefly and Go Wireless UUIDs that follow share
     * one 128-bit form that differs only in its first group.
     */
    public static final String VST_FIREFLY_NICKNAME_DATA_UUID = "00002a00-0000-1000-8000-00805f9b34fb";

    public static final String VST_FIREFLY_TEMPERATURE_SERVICE_UUID = "1a97c2f0-da04-11e2-b53a-00264aa53efc";
    /**
     * Holds the same string as FLASH_LED, so both names match the same characteristic.
     */
    public static final String VST_FIREFLY_FLASH_RED_LED_UUID = "1a97c300-da04-11e2-b53a-00264aa53efc";
    public static final String VST_FIREFLY_FLASH_GREEN_LED_UUID = "1a97c301-da04-11e2-b53a-00264aa53efc";
    public static final String VST_FIREFLY_CONNECTION_PARAMETERS_UPDATE_UUID = "1a97c309-da04-11e2-b53a-00264aa53efc";

    /**
     * Despite its prefix, this uses the same 128-bit form as the Firefly UUIDs, not the base form
     * of the three lines after it.
     */
    public static final String ORG_BLUETOOTH_CHARACTERISTIC_SERIAL_NUMBER_STRING = "1a97c304-da04-11e2-b53a-00264aa53efc";
    public static final String ORG_BLUETOOTH_CHARACTERISTIC_MODEL_NUMBER_STRING = "00002a24-0000-1000-8000-00805f9b34fb";
    public static final String ORG_BLUETOOTH_CHARACTERISTIC_HARDWARE_REVISION_STRING = "00002a27-0000-1000-8000-00805f9b34fb";
    public static final String ORG_BLUETOOTH_CHARACTERISTIC_FIRMWARE_REVISION_STRING = "00002a26-0000-1000-8000-00805f9b34fb";

    public static final String GATT_STD_BATTERY_LEVEL_SERVICE_UUID = "0000180f-0000-1000-8000-00805f9b34fb";
    public static final String ORG_BLUETOOTH_CHARACTERISTIC_BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";

    public static final String GATT_STD_DEVICE_INFO_SERVICE_UUID = "0000180a-0000-1000-8000-00805f9b34fb";

    public static final String VST_GO_WIRELESS_MEASUREMENT_SERVICE = "1a97c2f2-da04-11e2-b53a-00264aa53efc";
    public static final String VST_GO_WIRELESS_SENSOR_ID_CHAR_UUID = "1a97c30d-da04-11e2-b53a-00264aa53efc";

    public static final String VST_GW_CONTROL_SERVICE_UUID = "1a97c2f3-da04-11e2-b53a-00264aa53efc";
    public static final String VST_GW_MEASUREMENT_CHAR = "1a97c2f8-da04-11e2-b53a-00264aa53efc";
    public static final String VST_GW_MEASUREMENT_ENABLE_UUID = "1a97c2f9-da04-11e2-b53a-00264aa53efc";
    public static final String VST_GW_CONNECTED_SAMPLING_PERIOD_UUID = "1a97c2fa-da04-11e2-b53a-00264aa53efc";
    public static final String VST_GW_DEVICE_STATUS_UUID = "1a97c307-da04-11e2-b53a-00264aa53efc";
    public static final String VST_GW_PH_CALIBRATION_UUID = "1a97c30b-da04-11e2-b53a-00264aa53efc";
    public static final String VST_GW_DDS_SEEK_REC_UUID = "1a97c30e-da04-11e2-b53a-00264aa53efc";
    public static final String VST_GW_DDS_DATA_UUID = "1a97c30f-da04-11e2-b53a-00264aa53efc";

    /**
     * Same value as VST_GO_WIRELESS_MEASUREMENT_SERVICE, so either constant matches the same
     * service.
     */
    public static final String VST_GW_MEASUREMENT_SERVICE = "1a97c2f2-da04-11e2-b53a-00264aa53efc";

    // device status bit masks
    public static final char VST_GW_LO_STATUS_MASK_UNCALIBRATED = 0x01;
    /**
     * Each mask is a single bit, so one status byte can carry several flags, each tested with
     * (status & mask) != 0.
     */
    public static final char VST_GW_LO_STATUS_MASK_NO_SERIAL_NUMBER = 0x02;
    public static final char VST_GW_LO_STATUS_MASK_ADV_MEASUREMENTS = 0x04;

    public static final String FLASH_LED = "1a97c300-da04-11e2-b53a-00264aa53efc";

    /**
     * The numbered comments match ordinal(). Inserting or reordering members shifts the ordinals
     * of the members after the change, so any stored ordinal would then name a different type.
     */
    static public enum SourceType {
        UNSET, // 0
        BUILT_IN_SENSORS, // 1
        SPECIFY, // 2
        CONNECTED_SCIENCE, // 3
        MANUAL, // 4
        PREDICTION_X, // 5
        PREDICTION_Y, // 6
        GWT, // 7
        GWEA_MV, // 8
        GWEA_PH, // 9
        GW_LINK, // 10
        DUMB_SENSOR, // 11
        HRM, //12
        CANNED, // 13
        EVENT, // 14
        LQSTREAM, // 15
        EMPTY_INTERFACE // 16
    }

    //=============================================================================================
    // common constants
    //

    static public final String MANUAL_DATASET_ID = "100"; // ID number for manually entered data set

    // These are used to match device's advertised names
    public static final String GDX_NAME_PREFIX_TO_MATCH = "GDX";
    /**
     * None of the Spec prefixes begins with another of them, so a name that starts with one cannot
     * also start with a different one.
     */
    public static final String SPEC_SP6_NAME_PREFIX_TO_MATCH = "Spec VIS";
    public static final String SPEC_SP22_NAME_PREFIX_TO_MATCH = "SpectroVis Plus";
    public static final String SPEC_SP3_NAME_PREFIX_TO_MATCH = "Spec UV-VIS";
    public static final String SPEC_SP4_NAME_PREFIX_TO_MATCH = "Spec EM";
    public static final String SPEC_SP5_NAME_PREFIX_TO_MATCH = "Spec F/UV-VIS";
    public static final String POLAR_NAME_PREFIX_TO_MATCH = "Polar"; // just Polar to match all Polar HR devices


    //=============================================================================================
    // data persistence constants
    //

    // autosave and recovery file names
    public static final String AUTOSAVE_FILENAME = "BratelixGraphicalAnalysis-autosave.ambl";
    /**
     * Shares the .ambl extension with AUTOSAVE_FILENAME, so the two differ only by name.
     */
    public static final String RECOVERY_FILENAME = "recovery-ga.ambl";

    /**
     * Receivers match the exact string value, spelling included, so a change must be made on the
     * sending and receiving side together.
     */
    static public final String EXP_DELETED_BROADCAST = "experiemnt_deleted";
    static public final String GW_DEVICE_DISCOVERED = "gwt_device_discovered";

    /**
     * Fully qualified action names, unlike the short action names above, so they cannot clash with
     * other packages' actions.
     */
    public static final String MULTICAST_SERVICE_FOUND_BROADCAST = "com.bratelix.android.multicast_service_found";
    public static final String MULTICAST_SERVICE_LOST_BROADCAST = "com.bratelix.android.multicast_service_lost";

    public static final String ARG_NSD_SERVICE = "nsd_service";

    static public final String EXPERIMENT_SAVED = "experiment_saved";
    static public final String ACTION_EXPERIMENT_RENAMED = "experiment_renamed";
    static public final String CONNECTION_SUCCESS = "connection_success";


    static public final String GAA_PREFS_NAME = "shared_preferences_for_gaa";

    /**
     * One content authority per app type, in parallel with the three experiment paths and the app
     * checks in FuncUtil.getExperimentDir.
     */
    static public final String GAAUTHORITY = "com.bratelix.android.data.vstexperiments";
    static public final String SAAUTHORITY = "com.bratelix.android.data.vstsaexperiments";
    static public final String IAAUTHORITY = "com.bratelix.android.data.vstiaexperiments";

    /**
     * The unencoded form of the prefix that FuncUtil.getDocIdForPath builds as "root" plus an
     * encoded colon, so the two strings are not equal.
     */
    static public final String ROOT = "root:";

    // experiment paths under internal and external storage. They have to start with a '/'
    static public final String GAEXP_PATH = "/GAAExperimentsDataModel";
    /**
     * FuncUtil.getThumbsDir joins these by string concatenation, so the leading '/' is what
     * separates them from the parent path.
     */
    static public final String GATHUMBS_PATH = "/GAAThumbs";

    static public final String SAEXP_PATH = "/SAAExperimentsDataModel";
    static public final String SATHUMBS_PATH = "/SAAThumbs";

    static public final String IAEXP_PATH = "/IAAExperimentsDataModel";
    static public final String IATHUMBS_PATH = "/IAAThumbs";

    /**
     * The folder that FuncUtil.getOldExperimentDir creates under the save directory, beside the
     * per-app experiment folders.
     */
    static public final String OLD_EXP_PATH = "/GAAExperiments";

    // connection intent values and status (state)
    public final static String CONNECTION_FULFILLED = "com.bratelix.android.connection_fulfilled";
    /**
     * Extra keys used with the connection broadcasts. The old and new state extras let a receiver
     * see a transition and not just its end state.
     */
    public final static String CONNECTION_STATE = "connection_state";
    public static final String EXTRA_NEW_STATE = "extra_new_state";
    public static final String EXTRA_OLD_STATE = "extra_old_state";
    static public final String CONNECTION_COMPLETED = "connection_finished";

    /**
     * A base-form UUID used for serial-port connections over classic Bluetooth sockets.
     */
    static public final String BLUETOOTH_SERIAL_PORT_UUID = "00001101-0000-1000-8000-00805f9b34fb";

    static public final String COM_BRATELIX_LQ_STREAM_NGIO_UUID = "b88b507b-0ede-41e7-8e3f-d78dad1b32f0";


    // ----- Firefly
    public static final String VST_FIREFLY_CONTROL_SERVICE_UUID = "1a97c2f1-da04-11e2-b53a-00264aa53efc";


    // ----- GO DIRECT

    public static final String GO_DIRECT_SERVICE = "d91714ef-28b9-4f91-ba16-f0d9a604f112";

    // "Send Command"
    public static final String GO_DIRECT_SEND_CMD = "f4bf14a6-c7d5-4b6d-8aa8-df1a7c83adcb";

    // Command response
    public static final String GO_DIRECT_GET_RESPONSE = "b41e6675-a329-40e0-aa01-44d2f444babe";

    // ----- Firmware Upgrade (OAD Over The Air Download)

    public static final String OAD_SERVICE_UUID           = "F000FFC0-0451-4000-B000-000000000000";
    /**
     * Written in upper case. UUID.fromString accepts either case, but plain string equality
     * against the lower-case output of UUID.toString would fail.
     */
    public static final String OAD_IMAGE_NOTIFY_UUID      = "F000FFC1-0451-4000-B000-000000000000";
    public static final String OAD_IMAGE_BLOCK_REQUEST_UUID = "F000FFC2-0451-4000-B000-000000000000";


    // ----- Standard BLE Service and Characteristics

    public static final String POLAR_HEART_RATE_SERVICE = "0000180d-0000-1000-8000-00805f9b34fb";
    /**
     * Standard heart-rate service and measurement UUIDs in the base form, despite the POLAR
     * prefix.
     */
    public static final String POLAR_HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";

    /**
     * Selects the multicast discovery implementation, and is passed under the
     * ARG_MULTICAST_LISTENER_TYPE key.
     */
    public static enum MulticastListenerType {
        TYPE_NATIVE,
        TYPE_JMDNS
    };

}
