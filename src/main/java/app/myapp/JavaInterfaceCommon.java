package app.myapp;

/**
 * Static entry points that forward to the single SdlSettingsActivity instance returned by
 * getInstance().
 */
public class JavaInterfaceCommon
{
	// exit application immediatly
	public static void exit()
	{
		SdlSettingsActivity.getInstance().quitNative();
	}

	// Show fatal error - trailing '\n' are removed from fatalErrorMessage
	public static void fatalError(String fatalErrorMessage)
	{
		SdlSettingsActivity sdlSettingsActivity = SdlSettingsActivity.getInstance();
		// Every trailing '\n' is stripped, not just one, so "a\n\n" becomes "a". Only '\n' is
		// removed, so "a\r\n" ends up as "a\r".
		while (fatalErrorMessage.endsWith("\n"))
		{
			fatalErrorMessage = fatalErrorMessage.substring(0, fatalErrorMessage.length() - 1);
		}
		sdlSettingsActivity.showFatalErrorAndWait(fatalErrorMessage);
	}

	//
	// Pointer feature
	//

	// shows or hides the mouse pointer
	public static void setPointerIconVisible(boolean visible)
	{
		SdlSettingsActivity.getInstance().setPointerVisible(visible);
	}

	//
	// Toast messages feature
	//

	// shows a toast message - trailing '\n' are removed from toastMessage
	public static void toastMessage(String toastMessage, int style)
	{
		SdlSettingsActivity sdlSettingsActivity = SdlSettingsActivity.getInstance();
		// Same trimming as in fatalError. style is passed to showStyledToast unchanged.
		while (toastMessage.endsWith("\n"))
		{
			toastMessage = toastMessage.substring(0, toastMessage.length() - 1);
		}
		sdlSettingsActivity.showStyledToast(toastMessage, style);
	}
}
