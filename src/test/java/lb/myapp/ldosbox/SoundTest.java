/*
 * Changes sound settings through the Config. Sound menus and checks the resulting engine calls and
 * conf sections, including the rate that spreads to every device and the link between oplmode and
 * oplemu.
 */
package lb.myapp.ldosbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;

import org.junit.Test;
import org.libsdl.app.SDLActivity;

public class SoundTest extends AppTest {

    @Test
    public void soundSettingsReachTheEngineAndTheConf() throws Exception {
        start(launcher());
        menu("Settings", "Configuration", "Config. Sound", "Volume Master");
        // One step left from the default gives 95, which is sent to the engine and written as a
        // mixer line in the autoexec.
        slide(KeyEvent.KEYCODE_DPAD_LEFT, 1);
        assertTrue(SDLActivity.engineCalls.contains("setMixerMasterVol 95"));
        assertTrue(conf().contains("@echo off\nmixer master 95:95 /noshow\n"));

        pick("Mixer Params");
        pick("rate = 44100");
        // The new mixer rate is also copied to every device rate key.
        pick("22050");
        press(AlertDialog.BUTTON_POSITIVE);
        String conf = conf();
        assertTrue(conf.contains("[mixer]\nnosound=false\nrate=22050\n"));
        for (String key : new String[] {"oplrate", "gusrate", "pcrate", "tandyrate"}) {
            assertTrue(conf.contains("\n" + key + "=22050\n"));
        }

        pick("Sound Devices");
        pick("Gravis Ultrasound");
        // The gusirq row is edited by typing 7, which replaces 5 in the gus section.
        pick("gusirq = 5");
        type("7");
        press(AlertDialog.BUTTON_POSITIVE);
        pick("Sound Blaster");
        // The second pick opens the device's parameter list, whose first row is sbtype.
        pick("Sound Blaster");
        assertEquals("sbtype = sb16", rows().get(0));
        press(AlertDialog.BUTTON_POSITIVE);
        // The first press closes the parameter list and the second closes the device list; the
        // conf is read after both.
        press(AlertDialog.BUTTON_POSITIVE);
        conf = conf();
        assertTrue(conf.contains("[gus]\ngus=true\ngusrate=22050\ngusbase=240\ngusirq=7\n"));
        assertTrue(conf.contains("[sblaster]\nsbtype=sb16\n"));
        closeDialogs();
        // Closing the dialogs after a change shows the restart toast.
        assertTrue(toasts().contains("Config. param changed. Please restart app"));
    }

    @Test
    public void oplModeNoneTurnsOplEmulationOff() throws Exception {
        start(launcher());
        menu("Settings", "Configuration", "Config. Sound", "Sound Devices", "Sound Blaster", "Sound Blaster");
        pick("oplmode = auto");
        // Choosing oplmode none forces oplemu to none, and switching back to opl3 restores oplemu
        // to default.
        pick("none");
        assertTrue(rows().contains("oplemu = none"));
        pick("oplmode = none");
        pick("opl3");
        assertTrue(rows().contains("oplemu = default"));
        pick("oplmode = opl3");
        pick("none");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(conf().contains("oplmode=none\noplemu=none\n"));
    }
}
