package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's backlight control, a device of the phone. MicroEmulator has no
 * backlight, so the call only keeps the last level asked for.
 */
public class DeviceControl {
    public static int lightLevel;

    public static void setLights(int num, int level) {
        lightLevel = level;
    }
}
