/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no package registry serves.
 * A Canvas that covers the whole screen. In full-screen mode the host hands the soft keys to
 * keyPressed as raw key codes: -6 for the left one and -7 for the right one.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{

    protected FullCanvas()
    {
        setFullScreenMode(true);
    }

}
