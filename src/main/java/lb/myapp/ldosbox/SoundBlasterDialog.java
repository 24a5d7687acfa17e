/*
 * Edits the [sblaster] section as a key-value list over the entries map it is given. sbtype,
 * oplmode and oplemu open a SoundBlasterChoiceDialog with a fixed list, and every other key opens
 * a SoundBlasterInputDialog. Both sub-dialogs call updateEntry, and only onSave writes the map
 * back to the file.
 */
package lb.myapp.ldosbox;

import android.app.AlertDialog;
import android.content.Context;

import java.util.LinkedHashMap;

import app.myapp.KeyValueEditorDialog;
import app.myapp.SingleChoiceDialog;

/**
 * Editor for the [sblaster] section. Saving writes the entries back with no other keys touched.
 */
class SoundBlasterDialog extends KeyValueEditorDialog {
  final Ldosbox ldosbox;
  final LinkedHashMap entries;

  SoundBlasterDialog(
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
    // Unlike the mixer editor, saving writes only this section and does not set configChanged on
    // Ldosbox.
    this.ldosbox.writeSection("[sblaster]", this.entries);
  }
  
  @Override
  protected void onEntryEdit(
    final String key, final String value
  ) {
    AlertDialog.Builder dialog = null;
    // The editor is shown again before the sub-dialog is built, so the sub-dialog's own show at
    // the end of this method comes last.
    this.show();
    
    // sbtype, oplmode and oplemu offer fixed choices, with the current value passed along.
    if(key.equals("sbtype")) {
      dialog = new SoundBlasterChoiceDialog(this, this.getContext(), key);
      ((SingleChoiceDialog)dialog).setChoices(
        new CharSequence[] {"sb1", "sb2", "sbpro1", "sbpro2", "sb16", "gb"},
        value
      );
    } else if(key.equals("oplmode")) {
      dialog = new SoundBlasterChoiceDialog(this, this.getContext(), key);
      ((SingleChoiceDialog)dialog).setChoices(
        new CharSequence[] {"auto", "cms", "opl2", "dualopl2", "opl3", "none"},
        value
      );
    } else if(key.equals("oplemu")) {
      dialog = new SoundBlasterChoiceDialog(this, this.getContext(), key);
      ((SingleChoiceDialog)dialog).setChoices(
        new CharSequence[] {
          "default", "compat", "fast"
        },
        value
      );
    } else {
      // Every other key is edited as free text, starting from its current value.
      dialog = new SoundBlasterInputDialog(this, this.getContext(), value, key);
    }
    
    // Every branch assigns dialog, so the sub-dialog is always titled with the key that was
    // tapped.
    if(dialog != null) {
      dialog.setTitle(key);
      dialog.show();
    }
  }
}
