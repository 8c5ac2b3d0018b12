/*
 * Stand-in for the phone's own Nokia UI API class, which no registry serves: a Canvas that the
 * phone shows full screen. Only what the game uses is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
