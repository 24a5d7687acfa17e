/*
 * Base builder for a single-choice list that passes the chosen entry's text to onChoiceSelected
 * and then closes.
 */
package app.myapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public abstract class SingleChoiceDialog extends AlertDialog.Builder {
	protected CharSequence[] items;
	protected CharSequence[] values;
	
	public SingleChoiceDialog(Context context) {
		super(context);
	}

	public AlertDialog.Builder setChoices(CharSequence[] choices, CharSequence check) {
		return setChoices(choices, null, check);
	}
	
	/**
	 * The list displays values, while a click reports getItemText(which), by default the entry of
	 * choices at that position; with values null both are the same array.
	 */
	public AlertDialog.Builder setChoices(CharSequence[] choices, CharSequence[] values, CharSequence check) {
		items = choices;
		// In case of null values - use options as values
		if(values == null) values = items;
		this.values = values;
		int checkIdx = -1;
		// check is matched against choices, not values; no match or null leaves checkIdx at -1, so
		// no row starts checked.
		if(check != null) for(int i = 0; i < choices.length; ++i) {
			if(choices[i].equals(check)) {
				checkIdx = i;
				break;
			}
		}
		return setSingleChoiceItems(values, checkIdx, new DialogInterface.OnClickListener() {	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CharSequence value = getItemText(which);
				onChoiceSelected(value.toString());
				dialog.dismiss();
			}
		});
	}

	// Dialog-specific methods
	
	protected CharSequence getItemText(int which) {
		return items[which];
	}
	
	protected abstract void onChoiceSelected(String value);
	
}
