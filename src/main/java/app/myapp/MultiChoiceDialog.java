/*
 * Builder for a checklist whose labels and starting states come from a map. Each click is reported
 * through onItemChecked, and OK hands the collected changes to onConfirm.
 */
package app.myapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.HashMap;
import java.util.Map;

public abstract class MultiChoiceDialog extends AlertDialog.Builder {
    private Map<String, Boolean> selection = new HashMap<>();
    private CharSequence[] labels;

    public MultiChoiceDialog(Context context) {
        super(context);
    }

    protected CharSequence getLabelAt(int position) {
        return labels[position];
    }

    protected abstract void onItemChecked(String label, boolean checked);

    protected abstract void onConfirm(Map<String, Boolean> selection);

    public AlertDialog.Builder setOptions(Map<String, Boolean> options) {
        // labels and checked share indexes, in the map's key iteration order, which is also how a
        // clicked position is turned back into a label.
        labels = options.keySet().toArray(new CharSequence[0]);
        final boolean[] checked = new boolean[options.size()];
        int i = 0;
        for (CharSequence label : labels) {
            checked[i++] = options.get(label);
        }

        setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onConfirm(selection);
                dialog.dismiss();
            }
        });
        return setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                String entryId = getLabelAt(which).toString();
                onItemChecked(entryId, isChecked);
                // A label clicked an odd number of times is stored with its new state, and an even
                // number of clicks removes it. So selection holds only the labels whose state
                // differs from the options given.
                if (selection.remove(entryId) == null)
                    selection.put(entryId, isChecked);
            }
        });
    }
}
