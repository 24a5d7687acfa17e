/*
 * Free-text dialog for one [gus] key. It starts from the value passed as content, and only once
 * text is entered does it hand that text, with the stored key, to GusDialog.updateEntry.
 */
package lb.myapp.ldosbox;

import android.content.Context;

import app.myapp.TextInputDialog;

/**
 * Text dialog for the gus editor, seeded with the current value. The entered text is stored under
 * its key.
 */
class GusInputDialog extends TextInputDialog {
  final GusDialog host;
  final String key;

  GusInputDialog(
    final GusDialog host, 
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
