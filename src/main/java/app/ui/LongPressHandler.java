package app.ui;

import android.view.KeyEvent;

/**
 * Detects long presses of a single key from its key-down and key-up events.
 */
public class LongPressHandler {

    /**
     * A key counts as held once it has been down for more than this many milliseconds.
     */
    private static final long MIN_FOR_LONG_PRESS_MS = 650;
    public final int keyCode;

    public long pressStartTime = 0;
    public boolean longPressed = false;

    public LongPressHandler(int keyCode) {
        this.keyCode = keyCode;
    }

    public boolean matchesKey(int pressedKeyCode) {
        return pressedKeyCode == keyCode;
    }

    /**
     * Records key-down / detects long-press / records key-up.
     * Returns null when the key has been held long enough for a long-press,
     * true when a long-press completed on key-up,
     * false for a short (non-long) press on key-up,
     * and true for any other event.
     */
    public Boolean onKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Key repeats during a hold must not move the start time, so only the first down event
            // records it.
            if (pressStartTime == 0) {
                pressStartTime = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - pressStartTime > MIN_FOR_LONG_PRESS_MS) {
                longPressed = true;
                // The timer is cleared after the long press fires. The next repeat restarts it, so
                // a continued hold signals again after another 650 ms.
                pressStartTime = 0;
                return null;
            }
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (longPressed) {
                // Both paths reset state, so each key-up begins a fresh press.
                reset();
                return true;
            }
            reset();
            return false;
        }
        return true;
    }

    public void reset() {
        pressStartTime = 0;
        longPressed = false;
    }
}
