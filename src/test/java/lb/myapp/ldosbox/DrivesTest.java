/*
 * Drives the drive-mounting dialogs and the file chooser through the activity's UI and checks
 * three results of each action: the commands the engine receives, recorded in
 * SDLActivity.engineCalls; the autoexec lines written to the configuration; and the state of the
 * app's drive objects. The open and click helpers share the field drive, so each click targets
 * whichever drive dialog was opened last. The parse helper writes a one-line autoexec section and
 * reads it back through loadDriveConfig, which tests the mount-line parser without the dialogs.
 */
package lb.myapp.ldosbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;

import org.junit.Test;
import org.libsdl.app.SDLActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import app.myapp.FileChooser;

public class DrivesTest extends AppTest {
    /**
     * Dialog last opened by open and used by click, so open must run before any click.
     */
    Dialog drive;

    void open(String item) {
        pick(item);
        // getLatestDialog returns whichever dialog was shown last, so it must be read right after
        // pick, before another dialog appears.
        drive = ShadowDialog.getLatestDialog();
    }

    void click(int id) {
        drive.findViewById(id).performClick();
        // Runs queued main-looper work so the click's effects are visible to the next assertion.
        idle();
    }

    @Test
    public void drivesMountInTheEngineAndTheConf() throws Exception {
        start(launcher());
        File ext = app.getExternalFilesDir(null);
        new File(ext, "a.img").createNewFile();
        new File(ext, "b.img").createNewFile();
        // Drops the calls made during startup so that index 0 below is the first drive command.
        SDLActivity.engineCalls.clear();

        menu("Settings", "Drives");
        open("Floppy");
        click(R.id.diagDriveSelectPath);
        // A second pick adds a second image, and the expected command lists both paths in pick
        // order: a.img, then b.img.
        pick("a.img");
        click(R.id.diagDriveSelectPath);
        pick("b.img");
        click(R.id.diagDriveSetConfig);
        click(R.id.diagDriveExecute);
        assertEquals("imgmount A " + ext + "/a.img " + ext + "/b.img -t floppy", SDLActivity.engineCalls.get(0));
        assertTrue(conf().contains("@echo off\nimgmount A " + ext + "/a.img " + ext + "/b.img -t floppy\n"));
        assertTrue(rows().contains("Floppy Swap"));

        open("Hard Disk D");
        ((EditText) drive.findViewById(R.id.diagDrivePaths)).setText(ext + "/d.img");
        click(R.id.diagDriveExecute);
        assertEquals("Geometry must be specified if not FAT", shadowOf(latest()).getMessage());
        latest().dismiss();
        click(R.id.diagDriveGeometry);
        // Each geometry row is chosen by its "label = " prefix and given a value, and the four
        // values reach the command in this order as -size 512,63,16,100.
        for (String[] value : new String[][] {{"Sect. Byte Size", "512"}, {"Sect. Per Head", "63"},
                {"Heads", "16"}, {"Cylinders", "100"}}) {
            pick(value[0] + " = ");
            type(value[1]);
        }
        press(AlertDialog.BUTTON_POSITIVE);
        click(R.id.diagDriveSetConfig);
        click(R.id.diagDriveExecute);
        String mount = "imgmount 3 " + ext + "/d.img -t hdd -fs none -size 512,63,16,100";
        assertEquals(mount, SDLActivity.engineCalls.get(1));
        // The mount must come after the c: line at the end of the conf.
        assertTrue(conf().endsWith("c:\n" + mount + "\n"));
        assertTrue(app.hardDiskD.mounted);

        open("Hard Disk C");
        // Clearing the path and applying the change unmounts C in the engine and removes both its
        // mount line and the c: line from the conf.
        click(R.id.diagDriveClearPath);
        click(R.id.diagDriveSetConfig);
        click(R.id.diagDriveExecute);
        assertEquals("mount -u C", SDLActivity.engineCalls.get(2));
        assertFalse(conf().contains("mount c "));
        assertFalse(conf().contains("c:"));

        // The engine message sent here must come back as a toast saying drive E is read only.
        SDLActivity.sendMessage(103, 4);
        idle();
        assertTrue(toasts().contains("Drive E mounted read only"));
    }

    /**
     * Overwrites the whole config file with one autoexec line, so each call sees only that line,
     * then loads the named drive's settings into a new DriveConfig.
     */
    Ldosbox.DriveConfig parse(String letter, String line) throws Exception {
        Files.write(new File(app.configFilePath).toPath(), ("[autoexec]\n" + line + "\n").getBytes());
        Ldosbox.DriveConfig drive = new Ldosbox.DriveConfig();
        app.loadDriveConfig(letter, drive);
        return drive;
    }

    @Test
    public void mountLinesAreReadBack() throws Exception {
        start(launcher());
        String dir = app.getExternalFilesDir(null).getPath();
        Ldosbox.DriveConfig drive = parse("D", "MOUNT d " + dir);
        assertTrue(drive.mounted && drive.isDirectory);
        assertEquals(dir, drive.path);

        // Drive C appears here as index 2, and fat plus four geometry values give a mounted FAT
        // image whose geometry reads back unchanged.
        drive = parse("C", "imgmount 2 /sd/c.img -t hdd -fs fat -size 512,63,16,142");
        assertTrue(drive.mounted && drive.isFat && !drive.isDirectory);
        assertEquals("512,63,16,142", drive.getGeometry());

        // The paths are not quoted, so everything between the drive and -t is kept as one path
        // string and hasSpaces is set.
        drive = parse("E", "imgmount e /sd/my cd.iso /sd/cd 2.iso -t cdrom");
        assertTrue(drive.mounted && drive.hasSpaces);
        assertEquals("/sd/my cd.iso /sd/cd 2.iso", drive.path);

        // An hdd image with -fs iso is still read as mounted, but its type becomes CDROM.
        drive = parse("E", "imgmount e /sd/disk.img -t hdd -fs iso");
        assertTrue(drive.mounted);
        assertEquals(Ldosbox.DriveConfig.DriveType.CDROM, drive.type);

        // A line typed as cdrom does not count as a mount for floppy drive A, which keeps its
        // FLOPPY type.
        drive = parse("A", "mount a /sd/floppy -t cdrom");
        assertFalse(drive.mounted);
        assertEquals(Ldosbox.DriveConfig.DriveType.FLOPPY, drive.type);

        // With only two of the four geometry values, the drive still counts as mounted but the
        // geometry stays empty and an error dialog is shown.
        drive = parse("C", "imgmount 2 /sd/c.img -t hdd -size 512,63");
        assertTrue(drive.mounted);
        assertTrue(drive.geometry.isEmpty());
        assertEquals("Geometry Wrong: 512,63", shadowOf(latest()).getMessage());
    }

    @Test
    public void fileChooserListsFoldersFirstAndFiltersByExtension() throws Exception {
        start(launcher());
        File dir = new File(app.getExternalFilesDir(null), "pick");
        for (String name : new String[] {"b", "A"}) {
            new File(dir, name).mkdirs();
        }
        for (String name : new String[] {"z.IMG", "c.img", "notes.txt"}) {
            new File(dir, name).createNewFile();
        }
        // Given a file rather than a folder, the chooser lists that file's folder.
        FileChooser chooser = new FileChooser(app, new File(dir, "c.img"), null);
        // The filter ".Img" matches both c.img and z.IMG, so extensions are compared without
        // regard to case, and notes.txt is hidden; folders come first and ../ always leads.
        chooser.setExtensionFilters(new String[] {".Img"});
        chooser.show();
        idle();
        assertEquals(Arrays.asList("../", "A/", "b/", "c.img", "z.IMG"), rows());

        chooser = new FileChooser(app, dir, null);
        // In directories-only mode the files are hidden and only ../ and the folders remain.
        chooser.enableDirectoriesOnly();
        chooser.show();
        idle();
        assertEquals(Arrays.asList("../", "A/", "b/"), rows());
        // A one-element array lets the anonymous listener store a result that the test can read
        // afterwards.
        final File[] chosen = new File[1];
        chooser.setFileSelectedListener(new FileChooser.FileSelectedListener() {
            @Override
            public void onFileSelected(File file) {
                chosen[0] = file;
            }
        });
        pick("b/");
        // The positive button returns the folder picked just before it.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(new File(dir, "b"), chosen[0]);
    }
}
