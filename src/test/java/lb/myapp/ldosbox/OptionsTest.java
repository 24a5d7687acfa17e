/*
 * Checks that the Options menu choices take effect at once, reach the engine, and are reloaded on
 * the next start; with Fast Keyb. Open set, a short BACK opens the PC keyboard and a long BACK
 * opens the menu.
 */
package lb.myapp.ldosbox;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.libsdl.app.SDLActivity;
import org.robolectric.annotation.Config;

public class OptionsTest extends AppTest {

    /**
     * Sends a BACK press; a long press adds a repeat at 600 ms flagged FLAG_LONG_PRESS before the
     * up event at 700 ms.
     */
    void back(boolean longPress) {
        KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
        app.dispatchKeyEvent(down);
        if (longPress) {
            app.dispatchKeyEvent(KeyEvent.changeFlags(KeyEvent.changeTimeRepeat(down, 600, 1), KeyEvent.FLAG_LONG_PRESS));
        }
        app.dispatchKeyEvent(new KeyEvent(0, 700, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        idle();
    }

    @Test
    @Config(qualifiers = "land")
    public void optionsArePersistedAndFastKeyboardOpenTakesBack() throws Exception {
        start(launcher());
        menu("Settings", "Options", "Fast Keyb. Open", "Full Keypad");
        assertTrue(toasts().contains("Long Press Back for Menu"));
        assertTrue(SDLActivity.engineCalls.contains("setDefaultKeypad false"));
        closeDialogs();

        // A short BACK now opens the PC keyboard instead of the menu, as the toast announced.
        back(false);
        assertTrue(app.pcKeyboard.isShowing());
        back(true);
        assertTrue(latest().isShowing());
        pick("Settings");
        pick("Options");
        pick("PC Keyboard");
        assertFalse(app.pcKeyboard.isShowing());
        closeDialogs();

        // A new start must load the three options as they were saved.
        start(launcher());
        assertFalse(app.pcKeyboardEnabled);
        assertTrue(app.fastKeybLand);
        assertFalse(app.fullKeypad);
    }
}
