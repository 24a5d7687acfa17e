/*
 * Key-value editor for the hard disk geometry map. Each entry edit opens a GeometryInputDialog,
 * which passes the entered text back through updateEntry, and saving copies the map into the drive
 * config.
 */
package lb.myapp.ldosbox;

import android.content.Context;

import java.util.LinkedHashMap;

import app.myapp.KeyValueEditorDialog;
import app.myapp.TextInputDialog;

class GeometryDialog extends KeyValueEditorDialog {
    final DriveDialogActions actions;
    final LinkedHashMap map;

    GeometryDialog(DriveDialogActions actions, Context context, LinkedHashMap map) {
        super(context);
        this.actions = actions;
        this.map = map;
    }

    @Override
    protected void onSave() {
        // Clears first so the saved geometry holds exactly the map's keys.
        actions.config.geometry.clear();
        actions.config.geometry.putAll(map);
    }

    @Override
    protected void onEntryEdit(String key, String value) {
        show();
        TextInputDialog textInputDialog = new GeometryInputDialog(this, actions.owner.host, value, key);
        textInputDialog.setNumeric(false, false);
        textInputDialog.setTitle("Hard Disk Geometry");
        textInputDialog.setMessage(key);
        textInputDialog.setIcon(R.drawable.disk);
        textInputDialog.show();
    }
}
