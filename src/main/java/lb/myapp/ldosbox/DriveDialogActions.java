/*
 * Handles every action from the drive dialog, reading current widget state through the owner
 * dialog on each call. Only the execute button writes the path, FAT and directory flags into the
 * shared config and asks the host to unmount and mount the drive, and only it returns true. Other
 * ids toggle widgets, clear fields, open a FileChooser whose pick returns through
 * FilePickListener, or open a GeometryDialog that saves into config.geometry.
 */
package lb.myapp.ldosbox;

import java.io.File;
import java.util.LinkedHashMap;

import app.myapp.ActionDialog;
import app.myapp.FileChooser;
import app.myapp.KeyValueEditorDialog;

class DriveDialogActions implements ActionDialog.ActionListener {

    final DriveConfigDialog owner;
    final Ldosbox.DriveConfig config;

    DriveDialogActions(DriveConfigDialog ownerDialog,  Ldosbox.DriveConfig driveConfig) {
        owner = ownerDialog;
        config = driveConfig;
    }

    @Override
    public boolean onAction(int id) {

        // Read fresh on every call, so it reflects whichever radio button the user picked since
        // the dialog opened.
        boolean isDirectory = owner.pathTypeGroup.getCheckedRadioButtonId() ==
                R.id.diagDriveDir;
        switch (id) {
            case R.id.diagDriveSelectPath:
                FileChooser fileChooser = new FileChooser(owner.host,
                        new File(owner.path),
                        owner.iconFor(config.type));

                // Stays null for types not listed, and that null is passed to setExtensionFilters
                // as is.
                String filters[] = null;
                switch (config.type) {
                    case HD:
                        filters = new String[]{".img", ".hd"};
                        break;
                    case FLOPPY:
                        filters = new String[]{".ima", ".fd", ".img"};
                        break;
                    case CDROM:
                        filters = new String[]{".iso", ".cue"};
                        break;
                    default:
                        break;
                }
                fileChooser.setExtensionFilters(filters);

                if (isDirectory)
                    fileChooser.enableDirectoriesOnly();

                fileChooser.setFileSelectedListener(new FilePickListener(this, isDirectory));
                fileChooser.show();
                return false;
            // An empty path on a mounted drive means unmount it, skipping validation and mounting.
            case R.id.diagDriveExecute:
                String path = owner.pathEdit.getText().toString();
                if (path.length() == 0 && config.mounted) {
                    owner.host.unmountDrive(config, owner.setConfigCheck.isChecked());
                    owner.host.openDrivesMenu();
                    return true;
                }
                // Holds only the letter and is what unmountDrive receives, because config's path
                // and flags are replaced before the unmount call.
                Ldosbox.DriveConfig oldDrive = new Ldosbox.DriveConfig();
                oldDrive.letter = config.letter;

                switch (config.type) {
                    case HD:
                        // Both checks return before config is touched. For example, an HD image
                        // with FAT unchecked and an empty geometry map shows the error and mounts
                        // nothing.
                        if (!isDirectory && !owner.fatCheck.isChecked() && config.geometry.size() == 0) {
                            owner.host.showErrorDialog("Geometry must be specified if not FAT");
                            return false;
                        }
                        if (owner.bootCheck.isChecked() && config.geometry.size() == 0) {
                            owner.host.showErrorDialog("Geometry must be specified for a boot drive");
                            return false;
                        }

                        config.path = path;
                        config.isFat = owner.fatCheck.isChecked();
                        config.isDirectory = isDirectory;
                        // Any existing mount for the letter is removed before the new one is made.
                        if (config.mounted)
                            owner.host.unmountDrive(oldDrive, owner.setConfigCheck.isChecked());
                        owner.host.mountDrive(config,
                                owner.setConfigCheck.isChecked(),
                                owner.bootCheck.isChecked());
                        break;
                    case FLOPPY:
                        config.path = path;
                        config.isDirectory = isDirectory;
                        if (config.mounted)
                            owner.host.unmountDrive(oldDrive,owner.setConfigCheck.isChecked());
                        owner.host.mountFloppy(config,
                                owner.setConfigCheck.isChecked(),
                                owner.bootCheck.isChecked());
                        break;
                    case CDROM:
                        config.path = path;
                        config.isDirectory = isDirectory;
                        if (config.mounted)
                            owner.host.unmountDrive(oldDrive, owner.setConfigCheck.isChecked());
                        // CDROM mounts take no boot flag.
                        owner.host.mountCdrom(config, owner.setConfigCheck.isChecked());
                        break;
                }
                // Reached for any type, including one no case matches, which mounts nothing but
                // still reopens the menu.
                owner.host.openDrivesMenu();
                return true;

            case R.id.diagDriveClearPath:
                owner.pathEdit.setText("");
                // Clearing the path also drops any geometry entered for the old image.
                config.geometry.clear();
                return false;

            case R.id.diagDriveBoot:
                // Boot and FAT exclude each other. Checking Boot unchecks and disables FAT, and
                // unchecking Boot re-enables FAT only for HD, since floppy and CDROM keep FAT
                // disabled.
                if (owner.bootCheck.isChecked()) {
                    owner.fatCheck.setChecked(false);
                    owner.fatCheck.setEnabled(false);
                } else {
                    if (config.type == Ldosbox.DriveConfig.DriveType.HD)
                        owner.fatCheck.setEnabled(true);
                }
                return false;

            case R.id.diagDriveFat:
                if (owner.fatCheck.isChecked()) {
                    owner.bootCheck.setChecked(false);
                    owner.bootCheck.setEnabled(false);
                } else {
                    // CDROM keeps Boot disabled even when FAT is unchecked.
                    if (config.type != Ldosbox.DriveConfig.DriveType.CDROM)
                        owner.bootCheck.setEnabled(true);
                }
                return false;


            case R.id.diagDriveImage:
                owner.pathEdit.setText("");
                // Switching an HD to image mode re-enables the image options and checks FAT as the
                // default.
                if (config.type == Ldosbox.DriveConfig.DriveType.HD) {
                    owner.bootCheck.setEnabled(true);
                    owner.geometryButton.setEnabled(true);
                    owner.fatCheck.setEnabled(true);
                    owner.fatCheck.setChecked(true);
                } else {
                    owner.geometryButton.setEnabled(false);
                }
                // Floppy images may boot again, while CDROM leaves Boot as it was.
                if (config.type == Ldosbox.DriveConfig.DriveType.FLOPPY) {
                    owner.bootCheck.setEnabled(true);
                }
                return false;

            case R.id.diagDriveDir:
                // Directory mode discards the path and geometry and turns off every image-only
                // option.
                owner.pathEdit.setText("");
                config.geometry.clear();
                owner.geometryButton.setEnabled(false);
                owner.fatCheck.setEnabled(false);
                owner.bootCheck.setChecked(false);
                owner.bootCheck.setEnabled(false);
                return false;

            case R.id.diagDriveGeometry:
                // Copies the four geometry keys in a fixed display order, and keys absent from
                // config.geometry map to null. The editor gets this copy, and config.geometry
                // changes only when GeometryDialog.onSave runs.
                LinkedHashMap map = new LinkedHashMap();
                map.put("Sect. Byte Size", config.geometry.get("Sect. Byte Size"));
                map.put("Sect. Per Head", config.geometry.get("Sect. Per Head"));
                map.put("Heads", config.geometry.get("Heads"));
                map.put("Cylinders", config.geometry.get("Cylinders"));

                KeyValueEditorDialog keyValueEditorDialog = new GeometryDialog(this, owner.host, map);

                keyValueEditorDialog.setEntries(map);
                keyValueEditorDialog.setTitle("Hard Disk Geometry");
                keyValueEditorDialog.setIcon(R.drawable.disk);
                keyValueEditorDialog.show();
                return false;

            default:
                return false;
        }
    }
}
