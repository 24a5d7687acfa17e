/*
 * Edits the [gus] section as a key-value list. Tapping an entry opens a GusInputDialog seeded with
 * the entry's value, and that dialog writes the new text back through updateEntry. Saving hands
 * the whole entries map to Ldosbox.writeSection under the "[gus]" header.
 */
package lb.myapp.ldosbox;

import android.app.AlertDialog;
import android.content.Context;

import java.util.LinkedHashMap;

import app.myapp.KeyValueEditorDialog;

/**
 * Editor for the [gus] section. Saving writes only that section.
 */
class GusDialog extends KeyValueEditorDialog {
  final Ldosbox ldosbox;
  final LinkedHashMap entries;

  GusDialog(
    final Ldosbox ldosbox,
    final Context context,
    final LinkedHashMap entries
  ) {
    super(context);
    this.ldosbox = ldosbox;
    this.entries = entries;
  }

  @Override
  protected void onSave() {
    // The header string is passed exactly as written, brackets included, and only this map's
    // entries are written.
    this.ldosbox.writeSection("[gus]", this.entries);
  }
  
  @Override
  protected void onEntryEdit(
    final String key, final String value
  ) {
    this.show();
    // Every key in this section is edited as free text, starting from its current value.
    AlertDialog.Builder dialog = new GusInputDialog(this, this.getContext(), value, key);
    dialog.setTitle(key);
    dialog.show();
  }
}
