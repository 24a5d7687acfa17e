/*
 * Edits the [mixer] section as a key-value list over the entries map it is given. Tapping an entry
 * opens either a MixerChoiceDialog with a fixed list (nosound, rate, blocksize) or a
 * MixerInputDialog for free text, and both report back through updateEntry. Saving writes the
 * section first, then copies its rate into the per-device rate keys and flags the configuration as
 * changed.
 */
package lb.myapp.ldosbox;

import android.app.AlertDialog;
import android.content.Context;

import java.util.LinkedHashMap;

import app.myapp.KeyValueEditorDialog;
import app.myapp.SingleChoiceDialog;

/**
 * Editor for the [mixer] section. The entries map holds setting names and values in insertion
 * order.
 */
class MixerDialog extends KeyValueEditorDialog {
  final Ldosbox ldosbox;
  final LinkedHashMap entries;

  MixerDialog(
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
    // The section is written before the rate keys are copied, so the copied rate is the one just
    // saved.
    this.ldosbox.writeSection("[mixer]", this.entries);
    
    // If "rate" is absent, null is passed to each setConfigValue call below.
    String rate = (String) this.entries.get("rate");
    
    // The mixer rate is copied to the per-device rate keys, keeping them equal to it.
    this.ldosbox.setConfigValue("oplrate", rate);
    this.ldosbox.setConfigValue("gusrate", rate);
    this.ldosbox.setConfigValue("pcrate", rate);
    this.ldosbox.setConfigValue("tandyrate", rate);
    this.ldosbox.setConfigValue("tandyrate", rate);
    
    // Marks the configuration as changed on the owning Ldosbox.
    this.ldosbox.configChanged = true;
  }
  
  @Override
  protected void onEntryEdit(
    final String key, final String value
  ) {
    AlertDialog.Builder dialog = null;
    this.show();
    
    // Keys with a fixed set of values get a choice list with the current value passed along. Any
    // other key gets free text input.
    if(key.equals("nosound")) {
      dialog = new MixerChoiceDialog(this, this.getContext(), key);
      ((SingleChoiceDialog)dialog).setChoices(
        new CharSequence[] {"true", "false"},
        value
      );
    } else if(key.equals("rate")) {
      // The picked rate becomes the value that onSave later copies into oplrate, gusrate, pcrate
      // and tandyrate.
      dialog = new MixerChoiceDialog(this, this.getContext(), key);
      ((SingleChoiceDialog)dialog).setChoices(
        new CharSequence[] {
          "8000", "11025", "16000", "22050", "32000", "44100", "48000", "49716"
        },
        value
      );
    } else if(key.equals("blocksize")) {
      dialog = new MixerChoiceDialog(this, this.getContext(), key);
      ((SingleChoiceDialog)dialog).setChoices(
        new CharSequence[] {
          "512", "1024", "2048", "4096", "8192"
        },
        value
      );
    } else {
      // Any key outside the three above, including keys unknown here, falls through to free text,
      // so no entry is left without an editor.
      dialog = new MixerInputDialog(this, this.getContext(), value, key);
    }
    
    // Every branch above assigns dialog, so this check always passes.
    if(dialog != null) {
      dialog.setTitle(key);
      dialog.show();
    }
  }
}
