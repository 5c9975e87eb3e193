/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no package registry serves.
 * The emulated device has no backlight to drive, so setLights does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl
{

    public static void setLights(int num, int level)
    {
    }

}
