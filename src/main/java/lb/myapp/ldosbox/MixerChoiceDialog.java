/*
 * Single-choice dialog for one [mixer] key. The host fills in its choices, and the picked item
 * goes with the stored key to MixerDialog.updateEntry.
 */
package lb.myapp.ldosbox;

import android.content.Context;

import app.myapp.SingleChoiceDialog;

/**
 * Choice dialog for the mixer editor. The picked item is stored under its key.
 */
class MixerChoiceDialog extends SingleChoiceDialog {
  final MixerDialog host;
  final String key;

  MixerChoiceDialog(
    final MixerDialog host, 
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
