/*
 * Text prompt for one geometry value, which hands the entered text and its key to the owning
 * GeometryDialog's updateEntry.
 */
package lb.myapp.ldosbox;

import android.content.Context;

import app.myapp.TextInputDialog;

class GeometryInputDialog extends TextInputDialog {
    final GeometryDialog geometry;
    final String key;

    GeometryInputDialog(GeometryDialog geometry, Context context, String value, String key) {
        super(context, value);
        this.geometry = geometry;
        this.key = key;
    }

    @Override
    public void onTextEntered(String value) {
        geometry.updateEntry(key, value);
    }
}
