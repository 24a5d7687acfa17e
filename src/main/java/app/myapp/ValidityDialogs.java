/*
 * Static helpers that show non-cancelable alerts on an SdlSettingsActivity, driven by results from
 * ValidityItf. The expiry path shows a final message whose OK quits through hideKeyboardAndQuit.
 * When the check passes, it shows a warning only if the date from getExpiryDate is 30 days away or
 * less. The install path shows an error that also quits on OK.
 */
package app.myapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ValidityDialogs {

	public static String getExpiryDate() {
		return ValidityItf.getD();
	}
	
	public static void setAppContext(Context c, PackageManager pm) {
		ValidityItf.setAppCtx(c, pm);
	}
	
	public static void showExpiryNotice(final SdlSettingsActivity activity, String notice, int alertType) {
		
		String expiryDateString;
		// A failed check ends here with a dialog whose only button quits the activity.
		if (!ValidityItf.checkD()) {
			expiryDateString = getExpiryDate();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
			new AlertDialog.Builder(activity)
			.setTitle(notice)
			.setIcon(alertType)
			.setCancelable(false)
			.setMessage("This is an obsolete and unsupported version.\nApplication expired on "+expiryDateString+".\nIf you still really need it, adjust your device clock.")
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.hideKeyboardAndQuit();
				}
			})
			.show();
			return;
		} else {
			// check date
			long days;

			expiryDateString = getExpiryDate();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
			try {
				// The string must match yyyy/MM/dd and parses to midnight in the default time
				// zone; an unparsable string shows nothing.
				Date expiry = dateFormat.parse(expiryDateString);
				Date today = new Date();
				// Whole days are truncated toward zero and then 1 is added, e.g. 36 hours ahead
				// gives 1 + 1 = 2, and 12 hours past gives 0 + 1 = 1.
				days = TimeUnit.DAYS.convert(expiry.getTime() - today.getTime(), TimeUnit.MILLISECONDS)+1;

				// Past dates also fall under this bound; OK here only closes the warning.
				if (days <= 30) {
					new AlertDialog.Builder(activity)
							.setTitle(notice)
							.setIcon(alertType)
							.setCancelable(false)
							.setMessage("This is an obsolete and unsupported version.\nApplication will expire on "+expiryDateString+".\n(~"+days+" remaining days)")
							.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.show();
				}

			} catch(ParseException  exc) {
				return;
			}
			return;
		}

	}

	public static void showInstallError(final SdlSettingsActivity activity, String error, int alertType) {
		// Shown only when checkS() returns false; with cancel disabled, the quitting OK button is
		// the only way out.
		if (!ValidityItf.checkS()) {
			new AlertDialog.Builder(activity)
					.setTitle(error)
					.setIcon(alertType)
					.setCancelable(false)
					.setMessage("Installation Error\nApplication can't start")
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.hideKeyboardAndQuit();
						}
					})
					.show();
		}
	}
}
