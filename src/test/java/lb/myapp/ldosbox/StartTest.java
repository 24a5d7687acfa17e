/*
 * Checks the app's first start and later starts: files installed, default conf, mounted drives,
 * engine arguments and startup dialogs. It also checks the counter in global_settings.dat, which
 * survives restarts but resets when the stored major version differs.
 */
package lb.myapp.ldosbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import org.junit.Test;
import org.libsdl.app.SDLActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StartTest extends AppTest {

    @Test
    public void firstStartInstallsTheDefaultsAndStartsTheEngine() throws Exception {
        start(launcher());
        File files = app.getFilesDir(), external = app.getExternalFilesDir(null);
        assertTrue(new File(files, "README.txt").isFile());
        String conf = conf();
        assertTrue(conf.contains("scaler=none\n"));
        // The default conf mounts C on the DISK folder in external storage, which is created on
        // first start.
        assertTrue(conf.contains("mount c " + external + "/DISK\n"));
        assertTrue(new File(external, "dosbox_src.tgz").isFile());
        assertTrue(new File(external, "DISK").isDirectory());
        assertArrayEquals(new String[] {"-conf", files + "/ldosbox.conf"}, SDLActivity.engineArguments);
        assertTrue(app.hardDiskC.mounted);
        assertEquals(external + "/DISK", app.hardDiskC.path);
        // Only C is mounted at first; D, the floppy and the cdrom are not.
        assertFalse(app.hardDiskD.mounted || app.floppyDrive.mounted || app.cdromDrive.mounted);
        List<String> messages = new ArrayList<String>();
        // Collects the messages of every dialog shown, in order, so that the second and third can
        // be checked by index.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            messages.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
        }
        assertTrue(messages.get(1).contains("Application expired"));
        assertTrue(messages.get(2).contains("Installation Error"));
        assertTrue(toasts().contains("You can also use BACK button for application menu"));
    }

    @Test
    public void laterStartKeepsSettingsAndAnotherMajorVersionResetsThem() throws Exception {
        start(launcher());
        start(launcher());
        File global = new File(app.getFilesDir(), "global_settings.dat");
        // Each start increases the counter, so two starts give 2.
        assertTrue(read(global).contains("backButtonMessageCount=2"));
        // A marker for a different major version makes the next start reset the global settings,
        // so the counter is back to 1.
        new File(app.getFilesDir(), "app_version_1.0").renameTo(new File(app.getFilesDir(), "app_version_0.9"));
        start(launcher());
        assertTrue(read(global).contains("backButtonMessageCount=1"));
    }
}
