package lb.myapp.ldosbox;

import android.content.Context;

import app.myapp.TextInputDialog;

/**
 * Text dialog for the sblaster editor, seeded with the current value. The entered text is stored
 * under its key.
 */
class Ldosbox$7$4 extends TextInputDialog {
  final Ldosbox$7 host;
  final String key;

  Ldosbox$7$4(
    final Ldosbox$7 host, 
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
