/*
 * Checks the static validator that turns an IMEI, a serial, a MAC and an Android ID into a map of
 * accepted values plus a combined "hid", with refused values set to "0". Each case varies one
 * argument, keeps the others fixed and reads one key.
 */
package com.fentavo.androidnativecom;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidHardwareIdValidatorTest {
    private static final String IMEI = "490154203237518"; // passes the Luhn check
    private static final String MAC = "aa:bb:cc:dd:ee:01";

    @Test
    public void imeiMustPassLuhnAndTheList() {
        assertEquals(IMEI, AndroidHardwareIdValidator.validate(IMEI, "0", MAC, "a").get("imei"));
        // Same digits as IMEI except the last, so the check digit no longer matches and the value
        // becomes "0".
        assertEquals("0", AndroidHardwareIdValidator.validate("490154203237517", "0", MAC, "a").get("imei"));
        // One digit shorter than IMEI, and refused too.
        assertEquals("0", AndroidHardwareIdValidator.validate("49015420323751", "0", MAC, "a").get("imei"));
        // Listed, though it passes the Luhn check.
        assertEquals("0", AndroidHardwareIdValidator.validate("356591000000222", "0", MAC, "a").get("imei"));
    }

    @Test
    public void listedValuesAreRefusedWhateverTheirCaseAndOnlyWhole() {
        // Refusal ignores case: "UNKNOWN" and "android" both give "0", and a null serial also
        // becomes "0" rather than failing.
        assertEquals("0", AndroidHardwareIdValidator.validate(IMEI, "UNKNOWN", MAC, "a").get("serial"));
        assertEquals("0", AndroidHardwareIdValidator.validate(IMEI, "android", MAC, "a").get("serial"));
        assertEquals("0", AndroidHardwareIdValidator.validate(IMEI, null, MAC, "a").get("serial"));
        // Only a whole match is refused, so "unknown1" is kept.
        assertEquals("unknown1", AndroidHardwareIdValidator.validate(IMEI, "unknown1", MAC, "a").get("serial"));
    }

    @Test
    public void macIsCheckedWithoutColonsButKeptWithThem() {
        // The MAC is compared without colons, but an accepted MAC comes back with its colons,
        // exactly as MAC.
        assertEquals("0", AndroidHardwareIdValidator.validate(IMEI, "0", "02:00:00:00:00:00", "a").get("mac"));
        assertEquals(MAC, AndroidHardwareIdValidator.validate(IMEI, "0", MAC, "a").get("mac"));
    }

    @Test
    public void hidFallsBackFromSerialToMacToAndroidId() {
        HashMap<String, String> withSerial = AndroidHardwareIdValidator.validate(IMEI, "R58M12", MAC, "a");
        // With a valid serial, hid is imei+serial+"0". The IMEI slot becomes "0" when the IMEI
        // fails, as "1" does.
        assertEquals(IMEI + "+R58M12+0", withSerial.get("hid"));
        assertEquals("0+R58M12+0", AndroidHardwareIdValidator.validate("1", "R58M12", MAC, "a").get("hid"));
        // With the serial "serial" refused, hid falls back to "0+0+" and the MAC. With the MAC
        // refused as well, it becomes "$" followed by the Android ID.
        assertEquals("0+0+" + MAC, AndroidHardwareIdValidator.validate(IMEI, "serial", MAC, "a").get("hid"));
        assertEquals("$a1b2", AndroidHardwareIdValidator.validate(IMEI, "0", "02:00:00:00:00:00", "a1b2").get("hid"));
    }
}
