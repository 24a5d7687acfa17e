/*
 * Drives the application menu with key events and picks and checks its structure, the Quit
 * confirmation, how BACK and an outside touch close submenus, the key sequences that run options
 * send to the engine, and the tutorial and About dialogs.
 */
package lb.myapp.ldosbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.libsdl.app.SDLActivity;

import java.util.Arrays;

import stubs.ShadowValidityItf;

public class MenuTest extends AppTest {

    @Test
    public void menuKeyOpensTheMenuAndQuitAsksFirst() {
        start(launcher());
        // Both the down and the up event are sent, so the menu opens on a complete press.
        app.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        app.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        idle();
        assertEquals(Arrays.asList("Quit", "Run Options", "Settings", "Misc. Settings", "Keyboard"), rows());
        pick("Settings");
        assertEquals(Arrays.asList("Drives", "Options", "Configuration", "Create Shortcut", "About"), rows());
        closeDialogs();
        menu("Quit");
        assertEquals("Quit?", shadowOf(latest()).getTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(app.isFinishing());
    }

    @Test
    public void submenusReopenAtTheirParentOnBackButNotOnAnOutsideTouch() {
        start(launcher());
        menu("Settings", "Configuration", "Config. System");
        // BACK on a submenu reopens its parent, Configuration, whose rows include Config. System;
        // cancel, as from an outside touch, closes the menu entirely.
        latest().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        latest().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(rows().contains("Config. System"));
        latest().cancel();
        idle();
        assertNull(latest());
    }

    @Test
    public void runOptionsSendTheEngineItsKeys() {
        start(launcher());
        SDLActivity.engineCalls.clear();
        menu("Run Options", "Cycles +", "Cycles -", "Frameskip +", "Frameskip -", "Screenshot");
        // Five keys at four calls each make 20 expected calls: each key's press and release is
        // wrapped inside a press and release of code 113.
        String[] expected = new String[20];
        int[] keys = {KeyEvent.KEYCODE_F12, KeyEvent.KEYCODE_F11, KeyEvent.KEYCODE_F8, KeyEvent.KEYCODE_F7,
                KeyEvent.KEYCODE_F5};
        for (int i = 0; i < keys.length; i++) {
            expected[4 * i] = "keyDown 113";
            expected[4 * i + 1] = "keyDown " + keys[i];
            expected[4 * i + 2] = "keyUp " + keys[i];
            expected[4 * i + 3] = "keyUp 113";
        }
        assertEquals(Arrays.asList(expected), SDLActivity.engineCalls);
        // Running these options leaves no dialog open.
        assertNull(latest());
        // The engine message sent here is expected to produce the Screenshot saved toast.
        SDLActivity.sendMessage(102, null);
        idle();
        assertTrue(toasts().contains("Screenshot saved"));
    }

    @Test
    public void tutorialOpensItsPage() {
        start(launcher());
        menu("Settings", "Configuration", "Dosbox Tutorial");
        WebView page = (WebView) shadowOf(latest()).getView();
        assertEquals("https://www.dosbox.com/wiki/Basic_Setup_and_Installation_of_DosBox",
                shadowOf(page).getLastLoadedUrl());
        // Filling the history lets the page go back, so BACK must call goBack once and leave the
        // dialog open.
        for (String followed : new String[] {shadowOf(page).getLastLoadedUrl(), "https://a.example/", "https://b.example/"}) {
            shadowOf(page).pushEntryToHistory(followed);
        }
        latest().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        latest().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertTrue(latest().isShowing());
    }

    @Test
    public void aboutShowsTheVersionAndTheHostCpu() {
        start(launcher());
        menu("Settings", "About");
        assertEquals("Ldosbox 1.0 (Beta)", shadowOf(latest()).getTitle());
        // getMessage returns a CharSequence, so it is turned into a String before the prefix
        // check.
        assertTrue(shadowOf(latest()).getMessage().toString()
                .startsWith("Host CPU type: " + ShadowValidityItf.getCurrentABI() + "\n"));
    }
}
