/*
 * Base for dialogs built from a layout whose listed button views all report to one ActionListener.
 * The constructor sets an optional left title icon, the layout, a dark gray background and a width
 * chosen from screen size and orientation. showWithListener then runs prepare, which calls the
 * subclass's initContent, and wires the cancel, dismiss and button callbacks. It then locks the
 * activity to its current orientation and shows the dialog. Dismissal reports -2 and restores the
 * orientation recorded at construction.
 */
package app.myapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;

public abstract class ActionDialog extends Dialog {
	protected Activity activity;
	private int originalOrientation;
	protected int[] buttonIds;
	protected String title;
	protected ActionListener listener;

	public ActionDialog(Activity activity, int layoutId, String title,
						Drawable titleIcon, int[] buttonIds) {
		super(activity);
		this.activity = activity;

		// The left-icon feature has to be requested before setContentView, and its drawable can
		// only be set once the feature exists, hence the two checks on either side of
		// setContentView.
		if (titleIcon != null)
			requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(layoutId);
		if (titleIcon != null)
			setFeatureDrawable(Window.FEATURE_LEFT_ICON, titleIcon);

		this.buttonIds = buttonIds;
		this.title = title;
		// Captured here so that unlocking restores the orientation the activity asked for before
		// the dialog opened, not the one the lock imposed.
		originalOrientation = activity.getRequestedOrientation();

		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.DKGRAY));
		getWindow().setLayout(calculateWidth(), calculateHeight());
	}

	protected abstract void initContent();

	public void showWithListener(ActionListener listener) {
		this.listener = listener;

		prepare();

		// Android cancels a dialog by dismissing it, so a cancel reports -1 and then -2.
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (ActionDialog.this.listener != null)
					ActionDialog.this.listener.onAction(-1);
			}
		});
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (ActionDialog.this.listener != null)
					ActionDialog.this.listener.onAction(-2);
				setOrientationLocked(false);
			}
		});
		// Without a listener no button handlers are attached. A button whose onAction returns true
		// dismisses the dialog, which also reports -2.
		if (listener != null && buttonIds != null) {
			for (final int id : buttonIds) {
				final View btn = findViewById(id);
				if (btn instanceof CompoundButton) {
					((CompoundButton) btn).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// A radio button also fires when another button in its group unchecks
							// it, so only the change to checked counts here; other compound
							// buttons report both directions.
							if (buttonView instanceof RadioButton) {
								if (isChecked)
									if (ActionDialog.this.listener.onAction(id))
										dismiss();
							} else {
								if (ActionDialog.this.listener.onAction(id))
									dismiss();
							}
						}
					});
				} else
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (ActionDialog.this.listener.onAction(id))
								dismiss();
						}
					});
			}
		}
		// Locked just before showing; the dismiss listener undoes the lock.
		setOrientationLocked(true);
		show();
	}

	private void setOrientationLocked(boolean lock) {
		// Only portrait and landscape are pinned; any other configuration value leaves the
		// requested orientation unchanged.
		if (lock) {
			switch (activity.getResources().getConfiguration().orientation) {
				case Configuration.ORIENTATION_PORTRAIT:
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				case Configuration.ORIENTATION_LANDSCAPE:
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
			}
		} else {
			activity.setRequestedOrientation(originalOrientation);
		}
	}

	private int calculateWidth() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = WindowManager.LayoutParams.MATCH_PARENT;
		// The diagonal is in inches. For example, 1600x2560 px at 320 dpi gives sqrt(5²+8²) ≈ 9.4,
		// which is above 7, so the portrait width is 7*1600/10 = 1120 px. A 1080x1920 phone at 480
		// dpi gives about 4.6, so the dialog fills the width.
		switch (activity.getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				if (getScreenDiagonal() > 7)
					width = 7 * metrics.widthPixels / 10;
				else if (getScreenDiagonal() > 5)
					width = 9 * metrics.widthPixels / 10;
				else
					width = WindowManager.LayoutParams.MATCH_PARENT;
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				if (getScreenDiagonal() > 7)
					width = 7 * metrics.widthPixels / 10;
				else
					width = 9 * metrics.widthPixels / 10;
				break;
			default:
				// Reached only for an orientation that is neither portrait nor landscape; it
				// leaves a 40-pixel margin in total.
				width = metrics.widthPixels - 40;
		}
		return width;
	}

	private int calculateHeight() {
		return WindowManager.LayoutParams.WRAP_CONTENT;
	}

	private double getScreenDiagonal() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		int density = metrics.densityDpi;
		// Dividing the pixel sizes by dots per inch gives the sides in inches, and the diagonal
		// follows by Pythagoras.
		return Math.sqrt(Math.pow((double) width / density, 2) + Math.pow((double) height / density, 2));
	}

	protected void prepare() {
		setTitle(title);
		setCanceledOnTouchOutside(true);
		setCancelable(true);
		initContent();
	}

	public interface ActionListener {
		/**
		 * Called upon button push based on buttonId, or with -1 on cancel, with -2 on dismiss.
		 *
		 * @return - true to dismiss this dialog, false otherwise.
		 */
		boolean onAction(int buttonId);
	}
}
