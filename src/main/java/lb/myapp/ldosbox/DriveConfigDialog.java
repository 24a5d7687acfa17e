/*
 * Builds and shows the settings dialog for one emulated drive. The constructor picks the folder
 * the file chooser starts in and works out whether this drive is the current boot drive. It then
 * creates an ActionDialog whose initContent binds the widgets and sets their checked and enabled
 * states from the config. DriveDialogActions handles the events, reading these fields back through
 * this object and editing the same config instance.
 */
package lb.myapp.ldosbox;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import app.myapp.ActionDialog;

public class DriveConfigDialog {


    Ldosbox host = null;
    RadioGroup pathTypeGroup;
    EditText pathEdit;
    CheckBox fatCheck;
    CheckBox bootCheck;
    CheckBox setConfigCheck;
    Button geometryButton;

    /**
     * Folder handed to the file chooser. FilePickListener overwrites it with the absolute path of
     * each picked file, and the next chooser is given that value.
     */
    String path;

    ActionDialog dialog;
    /**
     * True only when the drive letter equals the boot option read from the host. It stays false
     * for CDROM drives.
     */
    boolean isBootDrive = false;



    DriveConfigDialog(Activity activity, String title,
                      final Ldosbox.DriveConfig config) {
        host = (Ldosbox) activity;
        if (host.isShortcutLaunch)
            path = host.configDir;
        else
            path = host.readWorkingDir();

        int ids[] = {
                R.id.diagDriveExecute,
                R.id.diagDriveSelectPath,
                R.id.diagDrivePathType,
                R.id.diagDriveFat,
                R.id.diagDriveBoot,
                R.id.diagDriveDir,
                R.id.diagDriveImage,
                R.id.diagDriveClearPath,
                R.id.diagDriveGeometry,
        };

        Drawable icon = iconFor(config.type);

        // A CDROM is never treated as the boot drive.
        if (config.type != Ldosbox.DriveConfig.DriveType.CDROM) {
            // readBootOption fills the buffer with the boot letter. The match is exact, so a drive
            // lettered "C" is the boot drive only if the buffer reads "C".
            StringBuffer bootDrive = new StringBuffer();
            host.readBootOption(bootDrive);
            isBootDrive = config.letter.equals(bootDrive.toString());
        }

        dialog = new ActionDialog(activity, R.layout.drive, title, icon, ids) {
            @Override
            protected void initContent() {
                pathTypeGroup = findViewById(R.id.diagDrivePathType);
                pathEdit = findViewById(R.id.diagDrivePaths);
                fatCheck = findViewById(R.id.diagDriveFat);
                bootCheck = findViewById(R.id.diagDriveBoot);
                setConfigCheck = findViewById(R.id.diagDriveSetConfig);
                geometryButton = findViewById(R.id.diagDriveGeometry);
                if (config.path != null)
                    pathEdit.setText(config.path);
                if (config.isDirectory) {
                    pathTypeGroup.check(R.id.diagDriveDir);
                    fatCheck.setEnabled(false);
                    bootCheck.setEnabled(false);
                    geometryButton.setEnabled(false);
                } else {
                    pathTypeGroup.check(R.id.diagDriveImage);
                    // For the boot drive FAT is left unchecked and disabled, the same pairing that
                    // the Boot handler in DriveDialogActions enforces.
                    if (isBootDrive) {
                        bootCheck.setChecked(true);
                        fatCheck.setEnabled(false);
                    } else {
                        fatCheck.setChecked(config.isFat);
                    }
                    if (config.type == Ldosbox.DriveConfig.DriveType.HD)
                        geometryButton.setEnabled(true);
                    else
                        geometryButton.setEnabled(false);
                }

                // Runs after the path-type branch, so CDROM images end up with Boot and FAT
                // disabled whatever that branch set.
                if (config.type == Ldosbox.DriveConfig.DriveType.CDROM) {
                    bootCheck.setEnabled(false);
                    fatCheck.setEnabled(false);
                }

                if (config.type == Ldosbox.DriveConfig.DriveType.FLOPPY) {
                    fatCheck.setEnabled(false);
                }

                // When the host already has a boot option, saving to the config is forced on and
                // locked.
                if (host.hasBootOption) {
                    setConfigCheck.setChecked(true);
                    setConfigCheck.setEnabled(false);
                }

            }
        };
        // The listener shares this dialog and the caller's config object, so its edits change the
        // caller's config.
        dialog.showWithListener(new DriveDialogActions(this, config));
    }

    /**
     * Maps the drive type to its icon, or to null for any other type. The file chooser uses the
     * same icon.
     */
    Drawable iconFor(Ldosbox.DriveConfig.DriveType driveType) {
        Drawable icon = null;
        switch (driveType) {
            case HD:
                icon = host.getResources().getDrawable(R.drawable.disk);
                break;
            case FLOPPY:
                icon = host.getResources().getDrawable(R.drawable.floppy);
                break;
            case CDROM:
                icon = host.getResources().getDrawable(R.drawable.cdrom);
                break;
            default:
                break;
        }
        return icon;
    }
}
