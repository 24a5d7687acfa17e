/*
 * Bridges the keyboard view to the SDL engine. onKey is the only callback that acts: it turns each
 * key code into onNativeKeyDown/onNativeKeyUp calls and updates the modifier latch flags. The
 * constructor needs an activity whose layout holds the sdlview group, since it adds the hidden
 * view there, while show and hide only toggle visibility. The lock setters and onKey all end with
 * invalidateAllKeys, so every key is redrawn after a change of state.
 */
package lb.myapp.pckeyboard;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.libsdl.app.SDLActivity;

import lb.myapp.ldosbox.R;

/**
 * The on-screen PC keyboard: owns the PcKeyboardView at the bottom of the activity's layout and
 * the state it draws. Keys go to the engine as a press and a release. Shift, Ctrl and Alt latch
 * while a sticky mode is on: TRANS holds them for the next key, PERM until they are pressed again.
 */
public class KeyboardState implements KeyboardView.OnKeyboardActionListener {

    public enum StickyMode {OFF, TRANS, PERM}

    /**
     * Key code that onKey treats as the sticky-mode toggle. It is checked before anything else, so
     * it is never forwarded to the engine.
     */
    static final int STICKY_KEY = 555002;

    final Context context;
    final PcKeyboardView view;

    /**
     * Lock states set only from outside through the setters below; nothing in this class changes
     * them by itself.
     */
    boolean capsLock, numLock, scrollLock;
    /**
     * Latch flags for each modifier. They are set only while a sticky mode is on and are cleared
     * by releaseModifiers.
     */
    boolean shiftLeft, shiftRight, altLeft, altRight, ctrlLeft, ctrlRight;
    public boolean pointerVisible = true;
    StickyMode stickyMode = StickyMode.OFF;

    public KeyboardState(Activity activity) {
        context = activity;
        view = new PcKeyboardView(activity, null);
        // The view gets this object both as its keyboard state and as its action listener, so its
        // key taps come back to onKey.
        view.setPcKeyboard(this);
        view.setPreviewEnabled(false);
        view.setOnKeyboardActionListener(this);
        view.setVisibility(View.GONE);
        // The view starts hidden and gets its keyboard before it is added at the bottom of
        // sdlview, full width and wrap-content high.
        refreshLayout();
        ((ViewGroup) activity.findViewById(R.id.sdlview)).addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void show() {
        view.setVisibility(View.VISIBLE);
    }

    public void hide() {
        view.setVisibility(View.GONE);
    }

    public boolean isShowing() {
        return view.getVisibility() == View.VISIBLE;
    }

    // Loads the keyboard again for the current window size.
    public void refreshLayout() {
        // A new Keyboard is built from the XML on every call, and the text size is reset after it
        // so the text fits the new key sizes.
        view.setKeyboard(new Keyboard(context, R.xml.pc_keyboard));
        view.resetTextSize();
    }

    public void setFullScreen(boolean fullScreen) {
        view.requestLayout();
    }

    public void setCapsLock(boolean on) {
        capsLock = on;
        view.invalidateAllKeys();
    }

    public void setNumLock(boolean on) {
        numLock = on;
        view.invalidateAllKeys();
    }

    public void setScrollLock(boolean on) {
        scrollLock = on;
        view.invalidateAllKeys();
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        if (primaryCode == STICKY_KEY) {
            // Cycles OFF, TRANS, PERM, then back to OFF by ordinal. For example, from PERM
            // (ordinal 2) the step is (2+1)%3 = 0, which gives OFF. Reordering the enum changes
            // this cycle.
            stickyMode = StickyMode.values()[(stickyMode.ordinal() + 1) % StickyMode.values().length];
            if (stickyMode == StickyMode.OFF) {
                // Leaving sticky mode sends a key-up for every latched modifier, so the engine is
                // not left holding one down.
                releaseModifiers();
            }
        } else if (isModifier(primaryCode) && stickyMode != StickyMode.OFF) {
            // A modifier tap toggles its latch: the first tap sends only a key-down and the second
            // only a key-up, so the engine sees the key held in between.
            boolean held = !isHeld(primaryCode);
            setHeld(primaryCode, held);
            if (held) {
                SDLActivity.onNativeKeyDown(primaryCode);
            } else {
                SDLActivity.onNativeKeyUp(primaryCode);
            }
        } else {
            // Any other key, or a modifier while the mode is OFF, is sent as a press and an
            // immediate release.
            SDLActivity.onNativeKeyDown(primaryCode);
            SDLActivity.onNativeKeyUp(primaryCode);
            // In TRANS, latched modifiers last for one key and are released after it is sent. In
            // PERM they stay until tapped again or until the mode returns to OFF.
            if (stickyMode == StickyMode.TRANS) {
                releaseModifiers();
            }
        }
        view.invalidateAllKeys();
    }

    /**
     * The six codes that can latch. isHeld and setHeld map any other code to altRight, so they are
     * called only with codes from this list.
     */
    private static final int[] MODIFIERS = {KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_SHIFT_RIGHT,
            KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_CTRL_RIGHT, KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.KEYCODE_ALT_RIGHT};

    private boolean isModifier(int code) {
        for (int modifier : MODIFIERS) {
            if (modifier == code) {
                return true;
            }
        }
        return false;
    }

    private boolean isHeld(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_SHIFT_LEFT: return shiftLeft;
            case KeyEvent.KEYCODE_SHIFT_RIGHT: return shiftRight;
            case KeyEvent.KEYCODE_CTRL_LEFT: return ctrlLeft;
            case KeyEvent.KEYCODE_CTRL_RIGHT: return ctrlRight;
            case KeyEvent.KEYCODE_ALT_LEFT: return altLeft;
            default: return altRight;
        }
    }

    private void setHeld(int code, boolean held) {
        switch (code) {
            case KeyEvent.KEYCODE_SHIFT_LEFT: shiftLeft = held; break;
            case KeyEvent.KEYCODE_SHIFT_RIGHT: shiftRight = held; break;
            case KeyEvent.KEYCODE_CTRL_LEFT: ctrlLeft = held; break;
            case KeyEvent.KEYCODE_CTRL_RIGHT: ctrlRight = held; break;
            case KeyEvent.KEYCODE_ALT_LEFT: altLeft = held; break;
            default: altRight = held; break;
        }
    }

    /**
     * Goes through MODIFIERS in order and sends a key-up only for those that are latched, so with
     * nothing held it sends nothing.
     */
    private void releaseModifiers() {
        for (int modifier : MODIFIERS) {
            if (isHeld(modifier)) {
                setHeld(modifier, false);
                SDLActivity.onNativeKeyUp(modifier);
            }
        }
    }

    /**
     * The remaining listener callbacks are left empty; all key handling happens in onKey.
     */
    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void onText(CharSequence text) {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }
}
