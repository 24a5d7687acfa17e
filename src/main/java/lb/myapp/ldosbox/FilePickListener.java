/*
 * Puts a file chooser pick into the drive dialog's path field and remembers its absolute path for
 * the next browse.
 */
package lb.myapp.ldosbox;

import java.io.File;

import app.myapp.FileChooser;

class FilePickListener implements FileChooser.FileSelectedListener {
    final DriveDialogActions actions;
    final boolean directoryMode;

    FilePickListener(DriveDialogActions actions, boolean directoryMode) {
        this.actions = actions;
        this.directoryMode = directoryMode;
    }

    @Override
    public void onFileSelected(File file) {
        actions.owner.path = file.getAbsolutePath();
        // Strips configDir: with configDir "/sdcard/dos", a pick of "/sdcard/dos/g/a.img" becomes
        // "g/a.img". Paths outside configDir stay absolute.
        String path = actions.owner.path.replace(actions.owner.host.configDir + "/", "");

        if (directoryMode)
            actions.owner.pathEdit.setText(path);
        else {
            // Floppy and CDROM image picks build a list: a field holding "a.ima" plus a pick of
            // "b.ima" becomes "a.ima,b.ima". HD picks replace the field.
            if (actions.owner.pathEdit.getText().toString().length() == 0 ||
                    actions.config.type == Ldosbox.DriveConfig.DriveType.HD)
                actions.owner.pathEdit.setText(path);
            else
                actions.owner.pathEdit.append("," + path);
        }
    }
}
