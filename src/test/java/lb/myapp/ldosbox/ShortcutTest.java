/*
 * Creates a shortcut for the program the engine reports as running. It sends the engine a key
 * sequence, waits for an engine message, then fills the shortcut dialog from the program path and
 * screenshot. It copies the conf under a new name and broadcasts an install intent whose payload
 * carries that copy and the program path. A second attempt with the same conf name must stop
 * before broadcasting.
 */
package lb.myapp.ldosbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.libsdl.app.SDLActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import stubs.ShadowJavaInterface;

public class ShortcutTest extends AppTest {

    @Test
    public void shortcutOfTheRunningProgramIsBroadcast() throws Exception {
        start(launcher());
        File shot = new File(app.getExternalFilesDir(null), "shot.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Sets the program path and screenshot file that the engine calls will report.
        ShadowJavaInterface.runningProgram = "C:\\GAMES\\PLAY.EXE";
        ShadowJavaInterface.screenshotPath = shot.getPath();
        SDLActivity.engineCalls.clear();
        menu("Settings", "Create Shortcut");
        // The menu entry only sends a key sequence to the engine; the dialog opens after the
        // engine message below.
        assertEquals(Arrays.asList("keyDown 113", "keyDown 135", "keyUp 135", "keyUp 113"), SDLActivity.engineCalls);

        SDLActivity.sendMessage(102, null);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The name is the program file name without its folder and extension.
        assertEquals("PLAY", ((TextView) dialog.findViewById(R.id.diagScName)).getText().toString());
        // The screenshot file is deleted once it has been read for the icon.
        assertFalse(shot.exists());
        ((EditText) dialog.findViewById(R.id.diagScConfigFile)).setText("play.conf");
        dialog.findViewById(R.id.diagScCheckCopy).performClick();
        dialog.findViewById(R.id.diagScButCreateSC).performClick();
        idle();

        // With copy checked, the current conf is copied into the files folder under the typed
        // name, and the shortcut refers to the copy.
        File copy = new File(app.getFilesDir(), "play.conf");
        assertEquals(conf(), read(copy));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent install = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("PLAY", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertNotNull(install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertTrue(shortcut.getBooleanExtra("shortcut", false));
        assertEquals(copy.getPath(), shortcut.getStringExtra("cfgFilePath"));
        assertEquals("C:\\GAMES\\PLAY.EXE", shortcut.getStringExtra("programPath"));

        // No running program is reported on the second attempt, and the test reads the dialog
        // without sending an engine message first.
        ShadowJavaInterface.runningProgram = null;
        pick("Create Shortcut");
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.diagScConfigFile)).setText("play.conf");
        dialog.findViewById(R.id.diagScCheckCopy).performClick();
        dialog.findViewById(R.id.diagScButCreateSC).performClick();
        idle();
        // The copy target already exists, so creation stops with a dialog and no further broadcast
        // is sent.
        assertEquals("File already exists!\nCopy Aborted", shadowOf(latest()).getMessage());
        assertEquals(sent.size(), shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
    }
}
