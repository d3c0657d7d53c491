/*
 * Tests AssignedNumbers, which converts between 4-hex-digit Bluetooth assigned numbers and full
 * 128-bit UUIDs, and checks how DeviceDiscoverer.BleProtocolVersion splits two bytes into major,
 * minor and patch numbers.
 */
package com.bratelix.android.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bratelix.android.common.Values;

import org.junit.Test;

public class AssignedNumbersTest {

    @Test
    public void convertsBothWays() {
        // The short form is accepted in uppercase, but the reverse conversion must return
        // lowercase, as "2a37" shows.
        assertTrue(AssignedNumbers.ShouldUseFullUUID("180D"));
        assertEquals(Values.POLAR_HEART_RATE_SERVICE, AssignedNumbers.FullUUIDFromAssignedNumber("180D"));
        assertTrue(AssignedNumbers.ShouldUseAssignedNumber(Values.POLAR_HEART_RATE_MEASUREMENT));
        assertEquals("2a37", AssignedNumbers.AssignedNumberFromUUID(Values.POLAR_HEART_RATE_MEASUREMENT));
    }

    @Test
    public void leavesCustomUuidsAlone() {
        assertFalse(AssignedNumbers.ShouldUseFullUUID(Values.GO_DIRECT_SERVICE));
        // "18g0" holds a non-hex character, so it is not a short number.
        assertFalse(AssignedNumbers.ShouldUseFullUUID("18g0"));
        assertFalse(AssignedNumbers.ShouldUseAssignedNumber(Values.GO_DIRECT_SERVICE));
        // This differs from the Bluetooth base UUID only in its last digit, so it must not shrink
        // to "180d".
        assertFalse(AssignedNumbers.ShouldUseAssignedNumber("0000180d-0000-1000-8000-00805f9b34fc"));
    }

    @Test
    public void readsProtocolVersionFromTwoBytes() {
        DeviceDiscoverer.BleProtocolVersion version =
                new DeviceDiscoverer.BleProtocolVersion(new byte[]{(byte) 0x82, (byte) 0xF8});
        assertEquals(31, version.getMajorVersion());
        assertEquals(2, version.getMinorVersion());
        assertEquals(2, version.getPatchVersion());
    }
}
