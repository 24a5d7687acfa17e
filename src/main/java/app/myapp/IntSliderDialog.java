/*
 * Builds a dialog with a SeekBar and a bold value label for picking an integer in [min, max].
 * Subclasses receive the value through onValueChosen when OK is pressed. The bar runs from 0 to
 * max-min, and each position is shifted by min to give the value.
 */
package app.myapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public abstract class IntSliderDialog extends AlertDialog.Builder {
	private int minValue, maxValue, currentValue;
	private final String labelPrefix = "   ";
	

	public IntSliderDialog(Context context, int min, int max, int current) {
		super(context);
		minValue = min;
		maxValue = max;
		currentValue = current;
		SeekBar seekBar = new SeekBar(context);
		// Example: min 10, max 50, current 25 gives a bar of 0..40 at progress 15; dragging to 30
		// yields 10 + 30 = 40.
		seekBar.setMax(max-min);
		seekBar.setProgress(current-min);
		final TextView label = new TextView(context);
		label.setTextAppearance(context, android.R.style.TextAppearance_Large);
		label.setTypeface(null, Typeface.BOLD);
		label.setText(labelPrefix+current);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(seekBar);
		layout.addView(label);
		setView(layout);	
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {	}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {	}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags change the value; until then OK reports the current passed to
				// the constructor.
				if(fromUser) {
					currentValue = minValue + progress;
					label.setText(labelPrefix+currentValue);
				}
			}
		});

		setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onValueChosen(currentValue);
			}
		});
	}
	
	protected abstract void onValueChosen(int value);
}
