/*
 * Free-text dialog for one [sblaster] key. It starts from the value passed as content, and only
 * once text is entered does it hand that text, with the stored key, to
 * SoundBlasterDialog.updateEntry.
 */
package lb.myapp.ldosbox;

import android.content.Context;

import app.myapp.TextInputDialog;

/**
 * Text dialog for the sblaster editor, seeded with the current value. The entered text is stored
 * under its key.
 */
class SoundBlasterInputDialog extends TextInputDialog {
  final SoundBlasterDialog host;
  final String key;

  SoundBlasterInputDialog(
    final SoundBlasterDialog host, 
    final Context context,
    final String content,
    final String key
  ) {
    super(context, content);
    this.host = host;
    this.key = key;
  }

  @Override
  public void onTextEntered(final String text) {
    this.host.updateEntry(this.key, text);
  }
}
