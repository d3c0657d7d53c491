package com.bratelix.android.ble;

/**
 * Converts between 16-bit Bluetooth assigned numbers, such as "180d", and full UUID strings in the
 * Bluetooth base form 0000xxxx-0000-1000-8000-00805f9b34fb. UUIDs outside the base form are left
 * to their callers unchanged.
 */
public class AssignedNumbers {

    private static final String BASE_PREFIX = "0000";
    private static final String BASE_SUFFIX = "-0000-1000-8000-00805f9b34fb";

    public static boolean ShouldUseFullUUID(String uuid) {
        return uuid.matches("[0-9a-fA-F]{4}");
    }

    public static String FullUUIDFromAssignedNumber(String assignedNumber) {
        return (BASE_PREFIX + assignedNumber + BASE_SUFFIX).toLowerCase();
    }

    public static boolean ShouldUseAssignedNumber(String uuid) {
        return uuid.toLowerCase().matches(BASE_PREFIX + "[0-9a-f]{4}" + BASE_SUFFIX);
    }

    public static String AssignedNumberFromUUID(String uuid) {
        return uuid.substring(BASE_PREFIX.length(), BASE_PREFIX.length() + 4);
    }
}
