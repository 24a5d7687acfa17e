/*
 * Builds a text-entry dialog around one EditText and passes the text to onTextEntered when OK is
 * pressed and validate() returns null. When validate() returns a message, a red toast shows it and
 * the dialog is flagged to appear again. The dismiss listener installed by create() does the
 * reopening, so the dialog has to come from this class's create(), which Builder.show() also
 * calls.
 */
package app.myapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public abstract class TextInputDialog extends AlertDialog.Builder {
	private EditText input;
	AlertDialog dialog;
	private boolean numeric, decimal, signed; // Flags for numeric input
	private boolean rangeChecked;			// Perform validation
	private int minValue, maxValue;
	/**
	 * Set by a failed OK click and consumed by the next dismissal.
	 */
	private boolean reshowPending;
		
	public TextInputDialog(Context context, String text) {
		this(context, text, true);
	}
	
	public TextInputDialog(Context context, String text, boolean singleLine) {
		super(context);
		input  = new EditText(context);
		if(text != null) input.setText(text);
		if(singleLine) input.setLines(1);
		setView(input);

		setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String enteredValue = input.getText().toString();
				if(enteredValue == null) enteredValue = "";
				String validated = validate(enteredValue);
				// A non-null result is the message to show. The button click still closes the
				// dialog, and the dismiss listener brings back the same dialog with the typed
				// text.
				if(validated != null) {
					Toast toast = Toast.makeText(getContext(), validated, Toast.LENGTH_LONG);
					toast.getView().setBackgroundColor(Color.RED);
					TextView text = toast.getView().findViewById(android.R.id.message);
					text.setTextColor(Color.WHITE);
					toast.show();
					//to reopen dialog
					reshowPending = true;
				} else {
					onTextEntered(enteredValue);
				}
			}
		});
	}
	
	public AlertDialog.Builder setNumeric(boolean decimal, boolean signed) {
		numeric = true;
		this.decimal = decimal;
		this.signed = signed;
		// Turns range checking off, so validate() only normalises the decimal separator.
		rangeChecked = false;
		return this;
	}

	public abstract void onTextEntered(String value);
	
	protected String validate(String enteredValue) {
		// Call numeric check
		if(numeric) {
			// Only the copy used for checking changes; onTextEntered still receives the text as
			// typed.
			if(decimal) enteredValue = enteredValue.replace(",", ".");
			if(rangeChecked) {
				int value = Integer.parseInt(enteredValue);
				// Example: range 1..10 and input 12 yields the message Value must be >=1 and <=10.
				if(value < minValue || value > maxValue) {
					return "Value must be >="+minValue+" and <="+maxValue;
				}
			}
		}
		return null;
	}
	
	public AlertDialog create() {
		if(numeric) {
			// Example: decimal and signed give TYPE_CLASS_NUMBER | TYPE_NUMBER_FLAG_DECIMAL |
			// TYPE_NUMBER_FLAG_SIGNED.
			int inputType = InputType.TYPE_CLASS_NUMBER;
			if(decimal) inputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
			if(signed) inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
			input.setInputType(inputType);
		}
		dialog = super.create();
		
		// Reopen the dialog if validation failed
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(reshowPending) {
					reshowPending = false;
					// Uses the field rather than the listener parameter of the same name, so the
					// same dialog and its EditText return.
					TextInputDialog.this.dialog.show();
				}
			}
		});
		
		return dialog;
	}
}
