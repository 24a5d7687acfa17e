package app.myapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Lists map entries as "key = value". A click hands the entry to onEntryEdit, and updateEntry
 * applies the edit and reopens the list.
 */
public abstract class KeyValueEditorDialog extends AlertDialog.Builder {
    protected LinkedHashMap<String, String> entries;
    AlertDialog dialog;

    public KeyValueEditorDialog(Context context) {
        super(context);
    }

    private CharSequence getKeyAt(int position) {
        // The position maps to a key by LinkedHashMap order, the same order used to build the item
        // list.
        return entries.keySet().toArray(new CharSequence[0])[position];
    }

    public AlertDialog.Builder setEntries(final LinkedHashMap<String, String> entries) {
        this.entries = entries;
        final List<String> pairs = new ArrayList<>();
        for (CharSequence key : entries.keySet()) {
            String value = entries.get(key);
            // Null values are shown as empty.
            pairs.add(key + " = " + (value == null ? "" : value));
        }

        setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onSave();
                onEntriesChanged(entries);
            }
        });
        setItems(pairs.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                String keyName = getKeyAt(position).toString();
                String valueName = entries.get(keyName);
                onEntryEdit(keyName, valueName);
            }
        });
        return this;
    }

    protected abstract void onSave();

    protected abstract void onEntryEdit(String keyName, String valueName);

    /**
     * Checks an edited value before it is applied: a message refuses it, null accepts it.
     */
    protected String validate(String key, String value) {
        return null;
    }

    // Called after an edited value is put into the entries, before the list is rebuilt.
    protected void onValueModified(String key, String value) {
    }

    // Called with the entries when Ok is pressed.
    protected void onEntriesChanged(LinkedHashMap<String, String> entries) {
    }

    /**
     * Requires show() to have run first, since dialog is set there. A null key changes nothing. A
     * null value removes the key. Otherwise the key is put, unless validate refuses the value. A
     * fresh dialog is then shown.
     */
    public void updateEntry(String key, String value) {
        dialog.dismiss();
        String refusal = key != null && value != null ? validate(key, value) : null;
        if (refusal != null)
            Toast.makeText(getContext(), refusal, Toast.LENGTH_LONG).show();
        else if (key != null)
            if (value != null) {
                entries.put(key, value);
                onValueModified(key, value);
                // The items are rebuilt so the new dialog lists the updated map.
                setEntries(entries);
            } else {
                entries.remove(key);
                setEntries(entries);
            }
        show();
    }

    @Override
    public AlertDialog show() {
        // The reference is kept so updateEntry can dismiss it.
        dialog = super.show();
        return dialog;
    }
}
