/*
 * Stand-in for Nokia's com.nokia.mid.ui.FullCanvas (Nokia UI API), which no registry serves:
 * a Canvas that takes the whole screen, nothing more.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * This stub declares no key constants, unlike Nokia's FullCanvas, which defines soft-key codes
 * such as KEY_SOFTKEY1.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        this.setFullScreenMode(true);
    }
}
