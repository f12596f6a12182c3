/*
 * Screens raw device identifiers and derives one hardware-ID string from them. validate first runs
 * the IMEI through a 15-digit checksum test. It then matches the IMEI, the serial and the MAC
 * against a fixed list of rejected values, ignoring case, and any value that fails either check
 * becomes "0". The returned map holds the screened values plus "hid", which prefers the serial,
 * then the MAC, then the Android ID.
 */
package com.fentavo.androidnativecom;

import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

class AndroidHardwareIdValidator {
    /**
     * Rejected identifier values, matched ignoring case; the MAC is compared with its colons
     * removed.
     */
    private static List<String> BAD_VALUES = Arrays.asList(
        "020000000000",
        "unknown",
        "XD000000",
        "XD00000000",
        "0123456789",
        "0123456789012345",
        "01234567890123456789",
        "0123456789012345678901234567890",
        "0123456789ABCDE",
        "0123456789ABCDEF",
        "0123456789ABCDEFG",
        "0123456789ABCDEFGHIJ",
        "11111111",
        "12345678900",
        "1234567890ABCDEF",
        "Android",
        "F",
        "000000000000000", // 15 zeros
        "012345654479745",
        "012345678901234",
        "012345678901237",
        "012345678912345",
        "356591000000222",
        "DIUUG4AOVM",
        "866592020035878",
        "IMEI",
        "null",
        "serial"
    );

    // these are all sorts of checks
    private static Boolean checkValue(String value) {
        Log.d("checkValue", "" + value);

        if (value == null) {   // null value
            return false;
        }

        for (int i = 0; i < BAD_VALUES.size(); i++) { // check against the whole list of invalid values
            if (BAD_VALUES.get(i).toLowerCase().equals(value.toLowerCase())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Example: imei "0" and serial "ABC123" give hid "0+ABC123+0". If the serial is rejected and
     * mac "aa:bb:cc:dd:ee:ff" passes, hid is "0+0+aa:bb:cc:dd:ee:ff" with the colons kept. If both
     * are rejected, hid is "$" plus the Android ID, which is never screened. mac must be non-null,
     * since replace is called on it.
     */
    static HashMap<String, String> validate(String imei, String serial, String mac, String androidId) {
        HashMap<String, String> result = new HashMap<>();
        String hid = "";

        if (!checkIMEI(imei)) {
            imei = "0";
        }

        if (!checkValue(imei)) {
            imei = "0";
        }

        if (!checkValue(serial)) {
            serial = "0";
        }

        if (!checkValue(mac.replace(":", ""))) {
            mac = "0";
        }

        // A serial that is literally "0" passes checkValue but is still treated as missing here.
        if (!serial.equals("0")) {
            hid = imei + "+" + serial + "+" + 0;
        } else {
            if (!mac.equals("0")) {
                hid = "0+0+" + mac;
            } else {
                hid = "$" + androidId;
            }
        }

        result.put("imei", imei);
        result.put("serial", serial);
        result.put("mac", mac);
        result.put("androidId", androidId);
        result.put("hid", hid);

        return result;
    }

    // The remaining functions validate the IMEI number:
    private static int sumDig(int n) {
        // Sums the decimal digits of n, so a doubled digit of 14 counts as 5. Returns 0 for n <=
        // 0.
        int a = 0;
        while(n > 0) {
            a = a + n % 10;
            n = n / 10;
        }
        return a;
    }

    /**
     * Luhn check over exactly 15 digits, which always fit in a long. Walking from the rightmost
     * digit, every second digit is doubled and its digits are summed. Example: "000000000000018"
     * sums 8 + 1*2 = 10 and passes, while fifteen zeros sum to 0 and fail on the sum != 0 guard.
     */
    private static Boolean checkIMEI(String value) {
        Log.d("checkIMEI", "" + value);

        if (value == null || !value.matches("^[0-9]{15}$")) {
            return false;
        }
        long no = Long.parseLong(value);
        int i = 15,sum =0, dig = 0;
        while(i >= 1) {
            dig = (int)(no % 10);
            if (i % 2 == 0) {
                dig = 2 * dig;
            }
            sum = sum + sumDig(dig);
            no = no / 10;
            i--;
        }
        return sum % 10 == 0 && sum != 0;
    }
}
