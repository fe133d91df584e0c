/*
 * Stand-in for the Nokia UI full-screen canvas, which no registry serves. It is a plain MIDP
 * Canvas that switches itself to full-screen mode and, like the phone's keypad, also reports the
 * digit keys 2, 4, 6 and 8 as the UP, LEFT, RIGHT and DOWN game actions (MicroEmulator's default
 * device gives them only to the arrow keys).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's FullCanvas throws IllegalStateException from addCommand; this class inherits Canvas's,
 * which accepts commands.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }

    public int getGameAction(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2:
                return UP;
            case KEY_NUM4:
                return LEFT;
            case KEY_NUM6:
                return RIGHT;
            case KEY_NUM8:
                return DOWN;
            default:
                return super.getGameAction(keyCode);
        }
    }
}
