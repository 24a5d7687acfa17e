/*
 * Runs the app and checks, in order, the key calls logged in SDLActivity.engineCalls as on-screen
 * keys are touched and hardware keys are sent to the SDL surface. startWithKeyboard finds the
 * PcKeyboardView and clears the log, tap and hardKey press keys, and expectEngine checks the log
 * and then clears it. The tests cover showing the keyboard, lock states taken from
 * ShadowJavaInterface, the soft keyboard with automatic key release, and the three sticky-modifier
 * modes.
 */
package lb.myapp.pckeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.libsdl.app.SDLActivity;

import java.time.Duration;
import java.util.Arrays;

import lb.myapp.ldosbox.AppTest;
import lb.myapp.ldosbox.R;
import stubs.ShadowJavaInterface;

public class KeyboardTest extends AppTest {
    PcKeyboardView view;

    void startWithKeyboard() {
        start(launcher());
        ViewGroup layout = app.findViewById(R.id.sdlview);
        for (int i = 0; i < layout.getChildCount(); i++) {
            // If several children are PcKeyboardView, the last one found is kept.
            if (layout.getChildAt(i) instanceof PcKeyboardView) {
                view = (PcKeyboardView) layout.getChildAt(i);
            }
        }
        // Drops the calls made while starting, so each test's first expectEngine sees only its own
        // calls.
        SDLActivity.engineCalls.clear();
    }

    void tap(int... codes) {
        for (int code : codes) {
            for (Keyboard.Key key : view.getKeyboard().getKeys()) {
                // Every key whose first code matches is tapped at its centre: a key at x 10 with
                // width 40 is touched at x 30.
                if (key.codes[0] == code) {
                    float x = key.x + key.width / 2f, y = key.y + key.height / 2f;
                    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
                    view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
                }
            }
        }
        idle();
    }

    void expectEngine(String... calls) {
        // Compares the whole log in order and then clears it, so the next check sees only later
        // calls.
        assertEquals(Arrays.asList(calls), SDLActivity.engineCalls);
        SDLActivity.engineCalls.clear();
    }

    @Test
    public void pcKeyboardShowsTypesAndFollowsTheEngine() {
        startWithKeyboard();
        menu("Keyboard");
        assertTrue(view.keyboardState.isShowing());
        tap(KeyEvent.KEYCODE_A);
        expectEngine("keyDown 29", "keyUp 29");

        // The checks below show that, once command 101 has been handled, the view reads caps lock
        // (set here) and num lock (left false) from these shadow values.
        ShadowJavaInterface.capsLock = true;
        menu("Keyboard");
        assertFalse(view.keyboardState.isShowing());
        // sendMessage only posts to the main looper, so idle must run before the keyboard state is
        // read.
        SDLActivity.sendMessage(101, null);
        idle();
        assertTrue(view.keyboardState.isShowing());
        assertTrue(view.keyboardState.capsLock);
        assertFalse(view.keyboardState.numLock);

        hardKey(KeyEvent.KEYCODE_B);
        expectEngine("keyDown 30", "keyUp 30");
    }

    @Test
    public void withoutThePcKeyboardTheSoftKeyboardTogglesAndKeysAutoRelease() {
        startWithKeyboard();
        menu("Settings", "Options", "PC Keyboard");
        closeDialogs();
        menu("Keyboard");
        assertFalse(view.keyboardState.isShowing());
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());

        menu("Misc. Settings", "Keys Auto-Up");
        closeDialogs();
        // Drops the calls made by the settings changes, so only the key's own calls are checked.
        SDLActivity.engineCalls.clear();
        hardKey(KeyEvent.KEYCODE_B);
        // With Keys Auto-Up the hardware release is not passed on at once; the key-up reaches the
        // engine only after the looper has run for 300 ms.
        expectEngine("keyDown 30");
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(300));
        expectEngine("keyUp 30");

        hardKey(KeyEvent.KEYCODE_F);
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(100));
        // F's key-up is logged before G's key-down, so the second key does not overlap the first
        // key's pending release.
        hardKey(KeyEvent.KEYCODE_G);
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(300));
        expectEngine("keyDown 34", "keyUp 34", "keyDown 35", "keyUp 35");
    }

    void hardKey(int keyCode) {
        app.getSurface().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        app.getSurface().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void modifiersFollowTheStickyMode() {
        startWithKeyboard();
        KeyboardState state = view.keyboardState;
        // With sticky mode off, a modifier tap goes down and up at once like any other key.
        tap(59, 29);
        expectEngine("keyDown 59", "keyUp 59", "keyDown 29", "keyUp 29");

        tap(KeyboardState.STICKY_KEY);
        assertEquals(KeyboardState.StickyMode.TRANS, state.stickyMode);
        // In TRANS, shift is held with no engine call; it wraps only the next key, 29, and is then
        // released, so 30 comes plain.
        tap(59);
        assertTrue(state.shiftLeft);
        tap(29, 30);
        expectEngine("keyDown 59", "keyDown 29", "keyUp 29", "keyUp 59", "keyDown 30", "keyUp 30");
        assertFalse(state.shiftLeft);

        // A second sticky tap gives PERM: ctrl stays held across 29 and 30 until it is tapped
        // again.
        tap(KeyboardState.STICKY_KEY, 113, 29, 30);
        assertEquals(KeyboardState.StickyMode.PERM, state.stickyMode);
        assertTrue(state.ctrlLeft);
        tap(113);
        expectEngine("keyDown 113", "keyDown 29", "keyUp 29", "keyDown 30", "keyUp 30", "keyUp 113");

        // A third sticky tap gives OFF; within these two taps the alt press is both sent and
        // released.
        tap(57, KeyboardState.STICKY_KEY);
        assertEquals(KeyboardState.StickyMode.OFF, state.stickyMode);
        expectEngine("keyDown 57", "keyUp 57");
        assertFalse(state.altLeft);
    }
}
