/*
 * Single-choice dialog for one [sblaster] key. The host fills in its choices, and the picked item
 * is sent with the stored key to SoundBlasterDialog.updateEntry.
 */
package lb.myapp.ldosbox;

import android.content.Context;

import app.myapp.SingleChoiceDialog;

/**
 * Choice dialog for the sblaster editor. The picked item is stored under its key.
 */
class SoundBlasterChoiceDialog extends SingleChoiceDialog {
  final SoundBlasterDialog host;
  final String key;

  SoundBlasterChoiceDialog(
    final SoundBlasterDialog host, 
    final Context context, 
    final String key
  ) {
    super(context);
    this.host = host;
    this.key = key;
  }

  @Override
  public void onChoiceSelected(final String item) {
    this.host.updateEntry(this.key, item);
  }
}
