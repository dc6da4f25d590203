package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: a MIDP 2.0 Canvas
 * that puts itself in full-screen mode, with nothing more than MainCanvas uses.
 */
public abstract class FullCanvas extends Canvas {
    /**
     * Nokia's FullCanvas also throws IllegalStateException from addCommand; this stub only
     * switches to full-screen mode.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
