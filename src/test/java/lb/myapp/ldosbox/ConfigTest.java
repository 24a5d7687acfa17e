/*
 * End-to-end checks that the Settings menus write the right keys to the configuration file. Each
 * test starts from the launcher, walks the menus by row title and reads the config text back
 * through conf, looking for whole lines between newlines. Other tests cover the multi-choice
 * dialog on its own, the manual editor with a failing write, switching config files, and the
 * working directory that a launching app sets.
 */
package lb.myapp.ldosbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import app.myapp.MultiChoiceDialog;

public class ConfigTest extends AppTest {

    @Test
    public void systemSettingsWriteTheirKeys() throws Exception {
        start(launcher());
        menu("Settings", "Configuration", "Config. System", "CPU Cycles", "~i486dx 33mhz");
        // Picking the preset "~i486dx 33mhz" writes cycles=12000 at once, before the System
        // dialog's Ok.
        assertTrue(conf().contains("\ncycles=12000\n"));
        // The System dialog is showing again once each sub-dialog is done, so its rows can be
        // picked one after another.
        pick("CPU Cycles");
        pick("Custom Value");
        type("20000");
        pick("Machine Type");
        pick("vgaonly");
        pick("Core Type");
        pick("dynamic");
        pick("CPU Type");
        pick("486_slow");
        pick("RAM Size");
        // One step right on the RAM Size slider ends as memsize=19 in the file.
        slide(KeyEvent.KEYCODE_DPAD_RIGHT, 1);
        pick("Memory Type");
        // Only EMS is toggled in Memory Type. The file then holds ems=false, while xms=true and
        // umb=true are left as they were.
        pick("EMS");
        press(AlertDialog.BUTTON_POSITIVE);
        String conf = conf();
        for (String line : new String[] {"cycles=20000", "machine=vgaonly", "core=dynamic", "cputype=486_slow",
                "memsize=19", "xms=true", "ems=false", "umb=true"}) {
            // Each expected line is wrapped in newlines, so it matches a whole line and not part
            // of a longer key or value.
            assertTrue(line, conf.contains("\n" + line + "\n"));
        }
        // With memsize removed from the file, RAM Size still opens its dialog, checked by its
        // title.
        Files.write(new File(app.configFilePath).toPath(), conf.replace("\nmemsize=19\n", "\n").getBytes());
        pick("RAM Size");
        assertEquals("Ldosbox - Memory Size", shadowOf(latest()).getTitle());
    }

    @Test
    public void customCyclesMustBeAutoMaxOrAtLeastOneHundred() throws Exception {
        start(launcher());
        menu("Settings", "Configuration", "Config. System", "CPU Cycles", "Custom Value");
        for (String wrong : new String[] {"99", "fast", "1000x"}) {
            // "99" is below 100, "fast" is no keyword and "1000x" is no number. Each shows the
            // toast, leaves the input dialog open and keeps cycles=auto in the file.
            type(wrong);
            assertEquals("Invalid data format, must be: auto, max or a number>=100",
                    toasts().get(toasts().size() - 1));
            assertTrue(latest().isShowing());
        }
        assertTrue(conf().contains("\ncycles=auto\n"));
        // "max" is accepted by the same dialog that stayed open and is written at once.
        type("max");
        assertTrue(conf().contains("\ncycles=max\n"));
    }

    @Test
    public void multiChoiceHandsOnOnlyTheChangedOptions() {
        start(launcher());
        final Map<String, Boolean> confirmed = new LinkedHashMap<String, Boolean>();
        // onConfirm must receive only the options whose final state differs from their starting
        // one.
        MultiChoiceDialog dialog = new MultiChoiceDialog(app) {
            @Override
            protected void onItemChecked(String label, boolean checked) {
            }

            @Override
            protected void onConfirm(Map<String, Boolean> selection) {
                confirmed.putAll(selection);
            }
        };
        Map<String, Boolean> options = new LinkedHashMap<String, Boolean>();
        options.put("XMS", true);
        options.put("EMS", false);
        options.put("UMB", true);
        dialog.setOptions(options);
        dialog.show();
        // XMS is toggled twice and ends as it began, while EMS goes from false to true, so only
        // EMS=true is handed on.
        pick("XMS");
        pick("EMS");
        pick("XMS");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Collections.singletonMap("EMS", true), confirmed);
    }

    @Test
    public void screenSettingsWriteTheirKeys() throws Exception {
        start(launcher());
        menu("Settings", "Configuration", "Config. Screen", "Mouse Sensitivity");
        // One step left on Mouse Sensitivity gives 95, which is both sent to the engine as
        // "setMouseSensitivity 95" and written as sensitivity=95.
        slide(KeyEvent.KEYCODE_DPAD_LEFT, 1);
        pick("Scaler");
        pick("hq2x");
        pick("Frameskip");
        // One step right on Frameskip writes frameskip=1.
        slide(KeyEvent.KEYCODE_DPAD_RIGHT, 1);
        pick("Aspect");
        pick("true");
        assertTrue(SDLActivity.engineCalls.contains("setMouseSensitivity 95"));
        String conf = conf();
        for (String line : new String[] {"sensitivity=95", "scaler=hq2x", "frameskip=1", "aspect=true"}) {
            assertTrue(line, conf.contains("\n" + line + "\n"));
        }
    }

    @Test
    public void manualConfigEditsChangesAndExplainsTheConf() throws Exception {
        start(launcher());
        menu("Settings", "Configuration", "Manual Config.", "Edit Config.");
        // Edit Config. starts the EditConfig activity, and the test builds that activity from the
        // intent it was started with.
        Intent intent = shadowOf(app).getNextStartedActivity();
        EditConfig editor = Robolectric.buildActivity(EditConfig.class, intent).setup().get();
        EditText text = editor.findViewById(R.id.editCfgContent);
        // The editor shows the config file's text exactly, and Save replaces the whole file with
        // the field's text.
        assertEquals(conf(), text.getText().toString());
        text.setText("[cpu]\ncycles=max\n");
        editor.findViewById(R.id.editCfgSave).performClick();
        assertEquals("[cpu]\ncycles=max\n", conf());
        File full = new File(app.getFilesDir(), "full.conf");
        Files.write(full.toPath(), "[cpu]\n".getBytes());
        // A second editor is opened on full.conf through the cfgFilePath extra. The file is then
        // swapped for a link to /dev/full, so Save fails with no space left on the device.
        editor = Robolectric.buildActivity(EditConfig.class, intent.putExtra("cfgFilePath", full.getPath())).setup().get();
        full.delete();
        Files.createSymbolicLink(full.toPath(), new File("/dev/full").toPath());
        int saved = Collections.frequency(toasts(), "File Saved");
        editor.findViewById(R.id.editCfgSave).performClick();
        // A failed save shows no "File Saved" toast, only an alert with the system's message,
        // which is closed with its Ok.
        assertEquals(saved, Collections.frequency(toasts(), "File Saved"));
        assertEquals("No space left on device", shadowOf(latest()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        full.delete();

        // Help opens EditConfig showing README.txt from the files directory in helpCfgContent.
        pick("Help");
        intent = shadowOf(app).getNextStartedActivity();
        EditConfig help = Robolectric.buildActivity(EditConfig.class, intent).setup().get();
        assertEquals(read(new File(app.getFilesDir(), "README.txt")),
                ((TextView) help.findViewById(R.id.helpCfgContent)).getText().toString());

        File other = new File(app.getFilesDir(), "other.conf");
        Files.write(other.toPath(), "[autoexec]\n".getBytes());
        // Change Config. lists files from the files directory, among them other.conf written just
        // above.
        pick("Change Config.");
        pick("other.conf");
        closeDialogs();
        // The new choice takes effect only at the next start: the toast asks for a restart, and
        // that start passes "-conf" with other.conf's path to the engine.
        assertTrue(toasts().contains("Config. param changed. Please restart app"));
        start(launcher());
        assertArrayEquals(new String[] {"-conf", other.getPath()}, SDLActivity.engineArguments);
    }

    @Test
    public void anotherAppSetsItsWorkingDirectory() throws Exception {
        start(launcher());
        File games = new File(app.getExternalFilesDir(null), "GAMES");
        games.mkdir();
        // The launched extra, together with an app name, a config path and a working directory,
        // makes this intent stand for another app starting this one.
        Intent launched = new Intent(Intent.ACTION_MAIN).putExtra("launched", true).putExtra("appName", "Game")
                .putExtra("cfgFilePath", app.getFilesDir() + "/ldosbox.conf")
                .putExtra("workingDirPath", games.getParent());
        start(launched);
        menu("Settings", "Configuration");
        // When started this way, the Configuration menu has no Manual Config. row.
        assertFalse(rows().contains("Manual Config."));
        pick("Set Working Directory");
        // The directory picker lists GAMES/ under the intent's working directory. After Ok, the
        // next start has workingDir set to that path with a trailing slash and sends setAppWorkDir
        // with it to the engine.
        pick("GAMES/");
        press(AlertDialog.BUTTON_POSITIVE);
        start(launched);
        assertEquals(games + "/", app.workingDir);
        assertTrue(SDLActivity.engineCalls.contains("setAppWorkDir " + games + "/"));
    }
}
