/*
 * Shows a single-choice list whose rows can carry a text style, color and enabled state, each
 * looked up in a map keyed by the item text. setChoices only records the choices and the checked
 * entry. show() then builds the adapter, creates the dialog and handles clicks itself, calling
 * onChoiceSelected for enabled rows.
 */
package app.myapp;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;

import java.util.HashMap;
import java.util.Map;

/*
 * Normal choice dialog in form of simple list
 */
public abstract class StyledChoiceDialog extends SingleChoiceDialog {
	private CharSequence selected;
	private Map<CharSequence, Integer> itemStyles = new HashMap<CharSequence, Integer>();
	private Map<CharSequence, Integer> itemColors = new HashMap<CharSequence, Integer>();
	private Map<CharSequence, Boolean> enabledStates = new HashMap<CharSequence, Boolean>();
	private ListAdapter adapter;
	
	public StyledChoiceDialog(Context context) {
		super(context);
	}

	@Override
	public AlertDialog.Builder setChoices(CharSequence[] choices, CharSequence check) {
		this.items = choices;
		// Nothing is attached to the builder here; the list exists only once show() runs.
		selected = check;
		return this;
	}
	
	public void setItemStyle(CharSequence item, int style) {
		// Keyed by text, so equal texts share one style; 0 means no style.
		itemStyles.put(item, style);
	}
	
	public AlertDialog show() {
		adapter = new ArrayAdapter<CharSequence>(getContext(),
				android.R.layout.select_dialog_singlechoice,
                android.R.id.text1, items) {
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater inflater = LayoutInflater.
						from(getContext());
				View v = inflater.inflate(android.R.layout.select_dialog_singlechoice, parent, false);
				CheckedTextView tv = v.findViewById(android.R.id.text1);
				CharSequence item = StyledChoiceDialog.this.items[position];
				tv.setText(item);
				// A missing entry counts as enabled; a missing or 0 style or color keeps the
				// layout default.
				Boolean enabled = enabledStates.get(item);
				tv.setEnabled(enabled == null ? true : enabled);
				Integer ts = itemStyles.get(item);
				if(ts != null && ts != 0) tv.setTypeface(null, ts);
				Integer tc = itemColors.get(item);
				if(tc != null && tc != 0) tv.setTextColor(tc);
				// The checked row is the one equal to selected, so with duplicate texts every
				// equal row is checked.
				tv.setChecked(item.equals(selected));
				return v;
			}
		};
		setAdapter(adapter, null);

		final AlertDialog dialog = create();
		dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CharSequence item = items[position];
				Boolean enabled = enabledStates.get(item);
				// A click on a disabled row does nothing and the dialog stays open. An enabled
				// click records the selection, so a later show() checks that row.
				if(enabled == null || enabled) {
					selected = item;
					onChoiceSelected(item.toString());
					dialog.dismiss();
				}
			}
		});
		dialog.show();
		return dialog;
	}
	
}
