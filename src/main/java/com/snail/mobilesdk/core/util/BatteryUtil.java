/*
 * Keeps the last battery level and temperature in static fields for any caller to read. Both stay
 * 0 until their setter is first called, and no unit conversion is done here.
 */
package com.snail.mobilesdk.core.util;

/**
 * 电池电量与温度，由MobileSDK的电池广播更新
 */
public class BatteryUtil {

    private static int batteryLevel;

    private static float batteryTemp;

    public static int getBatteryLevel() {
        return batteryLevel;
    }

    public static void setBatteryLevel(int level) {
        batteryLevel = level;
    }

    public static float getBatteryTemp() {
        return batteryTemp;
    }

    public static void setBatteryTemp(float temp) {
        batteryTemp = temp;
    }
}
