/*
 * Stand-in for the phone's own Nokia UI API class, which no registry serves: the vibrator. A
 * plain stand-in for the device; it keeps when the last request ends.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    private static long vibraUntil;

    public static void startVibra(int frequency, long duration) {
        // Out-of-range values don't throw here, unlike the real class.
        vibraUntil = frequency == 0 ? 0 : System.currentTimeMillis() + duration;
    }
}
