package com.valbenia.minikeeper.utils;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import java.util.Calendar;
import java.util.List;

/**
 * Settings kept in the preferences (upload switch, temperature unit), location and foreground
 * checks, and the hex and CRC helpers of the BLE protocol.
 */
public class SimpleTools {
    private static final String KEY_UPLOAD = "upload";
    private static final String KEY_TEMP_UNIT = "temp_unit";

    public static boolean getUploadState() {
        // Stored as text; anything but "true", in any case, reads as false.
        return Boolean.parseBoolean(SimpleSharedPreferences.getString(KEY_UPLOAD, "false"));
    }

    public static void saveUploadState(boolean upload) {
        SimpleSharedPreferences.putString(KEY_UPLOAD, String.valueOf(upload));
    }

    /**
     * "C" or "F".
     */
    public static String getTempUnit() {
        return SimpleSharedPreferences.getString(KEY_TEMP_UNIT, "C");
    }

    public static void saveTempUnit(String unit) {
        SimpleSharedPreferences.putString(KEY_TEMP_UNIT, unit);
    }

    public static String getTemperatureUnitString(String unit) {
        // Any unit other than "F", null included, shows the Celsius sign.
        return "F".equals(unit) ? "\u2109" : "\u2103";
    }

    /**
     * The newest last known location of all providers; null without location permission or when no
     * provider has one.
     */
    public static Location getLastKnownLocation(Context context) {
        // Either fine or coarse permission is enough. With neither, null is returned before the
        // location service is touched.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // false includes disabled providers, so an old fix from one of them still counts.
        for (String provider : locationManager.getProviders(false)) {
            Location location = locationManager.getLastKnownLocation(provider);
            // The newest fix by time wins, not the most accurate one.
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    public static boolean isAppForeground(Context context, String packageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // A null process list counts as not in the foreground.
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Exact name match; a process named with a suffix after the package name does not
            // match.
            if (process.processName.equals(packageName)) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * True exactly for the text that Float.parseFloat accepts.
     */
    public static boolean isNumeric(String str) {
        try {
            // Also accepts forms such as "1e3", "NaN", "Infinity", a trailing "f" or "d", and
            // surrounding spaces.
            Float.parseFloat(str);
            return true;
        } catch (NumberFormatException | NullPointerException e) {
            return false;
        }
    }

    public static byte[] hexStringToBytes(String hex) {
        // An odd length drops the last digit, and a non-hex pair throws NumberFormatException.
        // "0AFF" gives {10, -1}.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Upper-case hex, two digits a byte.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking gives 0..255, so the byte -1 prints as "FF".
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * The value as two's complement in the given number of hex digits: -150 in 4 digits is "FF6A".
     */
    public static String intToHex(int value, int digits) {
        // For 4 digits the mask is 0xFFFF, and -150 & 0xFFFF is 65386, which is "FF6A". digits
        // must stay below 16 or the shift wraps.
        long mask = (1L << (4 * digits)) - 1;
        return String.format("%0" + digits + "X", value & mask);
    }

    /**
     * One hex byte as its decimal number: "0A" gives "10".
     */
    public static String hexToStr(String hex) {
        // Not limited to one byte: "FF" gives "255", "100" gives "256".
        return String.valueOf(Integer.parseInt(hex, 16));
    }

    /**
     * CRC-16/MODBUS over the first length bytes: reflected polynomial 0xA001, initial 0xFFFF.
     */
    public static int crc16l(byte[] bytes, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            // The byte is XORed into the low 8 bits and then shifted out one bit at a time.
            crc ^= bytes[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    /**
     * The number of days in the month of the given time.
     */
    public static int getMonthLastDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Uses the default time zone, so a time near midnight may fall in a neighbouring month.
        // February of a leap year gives 29.
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
}
