/*
 * Checks how the activity turns its start intent into engine arguments, read from
 * SDLActivity.engineArguments after each start. A viewed or edited file runs directly, followed by
 * -conf and -exit. A shortcut runs its program through a chain of -c commands and keeps its own
 * settings file. A launch from another app gets an options menu whose choice is written to a file.
 */
package lb.myapp.ldosbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class LaunchTest extends AppTest {

    @Test
    public void fileManagerOpensTheProgram() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/GAMES/PLAY.EXE")));
        String conf = "-conf " + app.getFilesDir() + "/ldosbox.conf";
        assertArrayEquals(new String[] {"/sdcard/GAMES/PLAY.EXE", conf, "-exit"}, SDLActivity.engineArguments);
        assertTrue(SDLActivity.engineCalls.contains("setExecCmd true"));
        // Percent escapes in the file URI are decoded, so %20 becomes a space in the program path.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Dos%20Games/GO.EXE")));
        assertEquals("/sdcard/Dos Games/GO.EXE", SDLActivity.engineArguments[0]);

        File program = new File(Environment.getExternalStorageDirectory(), "GAMES/EDIT.COM");
        program.getParentFile().mkdirs();
        program.createNewFile();
        // The path after the provider's root segment is resolved against external storage, giving
        // the file created above.
        start(new Intent(Intent.ACTION_EDIT, Uri.parse("content://files.provider/root/GAMES/EDIT.COM")));
        assertArrayEquals(new String[] {program.getPath(), conf, "-exit"}, SDLActivity.engineArguments);
    }

    /**
     * Builds the intent a home-screen shortcut carries, always pointing at the default conf.
     */
    Intent shortcut(String name, String program) {
        return new Intent(Intent.ACTION_MAIN).putExtra("shortcut", true).putExtra("appName", name)
                .putExtra("cfgFilePath", app.getFilesDir() + "/ldosbox.conf").putExtra("programPath", program);
    }

    @Test
    public void shortcutRunsItsProgramWithItsOwnSettings() throws Exception {
        start(launcher());
        String conf = app.getFilesDir() + "/ldosbox.conf";
        Intent play = shortcut("Play", "C:\\GAMES\\PLAY.BAT").putExtra("cdromPath", "/sdcard/my cd.iso");
        // The cdrom image is first unmounted from E and then mounted with its path quoted because
        // it contains a space; then come the drive change, the cd into the folder, CALL for the
        // .BAT file, and exit.
        String[] arguments = {"-conf", conf, "-c", "imgmount -u E -q", "-c",
                "imgmount E \"/sdcard/my cd.iso\" -t cdrom", "-c", "C:", "-c", "cd GAMES", "-c", "CALL PLAY.BAT",
                "-c", "exit"};
        ActivityController<Ldosbox> controller = Robolectric.buildActivity(Ldosbox.class, play).setup();
        assertArrayEquals(arguments, SDLActivity.engineArguments);
        // Clearing the arguments shows that recreate computes them again rather than leaving the
        // earlier array in place.
        SDLActivity.engineArguments = null;
        app = controller.recreate().get();
        assertArrayEquals(arguments, SDLActivity.engineArguments);
        menu("Settings", "Options", "Fast Keyb. Open");
        // A shortcut's settings go to settings_<appName>.dat, and the shared settings.dat is never
        // created.
        assertTrue(read(new File(app.getFilesDir(), "settings_Play.dat")).contains("fastKeybLand=true"));
        assertFalse(new File(app.getFilesDir(), "settings.dat").exists());
    }

    @Test
    public void programPathsSplitIntoDriveFolderAndProgram() {
        start(launcher());
        start(shortcut("Play", "D:\\A\\B\\RUN.EXE"));
        assertArrayEquals(new String[] {"-c", "D:", "-c", "cd A\\B", "-c", "RUN.EXE", "-c", "exit"}, commands());
        // Each row is an input path followed by its expected commands: a path ending in a
        // backslash gives no program and no exit, a bare drive gives only the drive change, and no
        // drive or an empty path gives no commands.
        String[][] cases = {
            {"C:\\RUN.EXE", "-c", "C:", "-c", "RUN.EXE", "-c", "exit"},
            {"C:\\GAMES\\", "-c", "C:", "-c", "cd GAMES"},
            {"D:", "-c", "D:"},
            {"RUN.EXE"},
            {""},
        };
        for (String[] c : cases) {
            app.setIntent(shortcut("Play", c[0]));
            // Calls getArguments directly for the new intent instead of restarting the activity.
            SDLActivity.engineArguments = app.getArguments();
            assertArrayEquals(c[0], Arrays.copyOfRange(c, 1, c.length), commands());
        }
    }

    /**
     * Drops the leading -conf and its path, leaving only the -c commands.
     */
    String[] commands() {
        String[] args = SDLActivity.engineArguments;
        return Arrays.copyOfRange(args, 2, args.length);
    }

    @Test
    public void anotherAppsOptionsMenuWritesThePickedOption() throws Exception {
        start(launcher());
        File settings = new File(app.getFilesDir(), "settings_Game.dat");
        // The stored fastKeybLand=true must be ignored because the intent asks for resetConfig.
        Files.write(settings.toPath(), "fastKeybLand=true\n".getBytes());
        File option = new File(app.getExternalFilesDir(null), "option.txt");
        ByteArrayOutputStream icon = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, icon);
        start(new Intent(Intent.ACTION_MAIN).putExtra("launched", true).putExtra("appName", "Game")
                .putExtra("cfgFilePath", app.getFilesDir() + "/ldosbox.conf")
                .putExtra("workingDirPath", app.getExternalFilesDir(null).getPath())
                .putExtra("programIcon", icon.toByteArray()).putExtra("menuOption0", "Setup")
                .putExtra("menuOption1", "Play").putExtra("startupOptionFilePath", option.getPath())
                .putExtra("resetConfig", true));
        assertFalse(app.fastKeybLand);
        // No program path is given, so only the conf reaches the engine.
        assertArrayEquals(new String[] {"-conf", app.getFilesDir() + "/ldosbox.conf"}, SDLActivity.engineArguments);
        menu("Game - Options");
        assertEquals(Arrays.asList("Setup", "Play"), rows());
        pick("Play");
        // The picked option's text, and nothing else, is written to startupOptionFilePath, and the
        // user is told to restart.
        assertEquals("Play", read(option));
        assertTrue(toasts().contains("Please exit and restart the application"));
    }
}
