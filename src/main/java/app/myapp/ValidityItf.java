package app.myapp;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Every member is native; no logic is implemented in Java here.
 */
public class ValidityItf
{
	public static native String getCurrentABI();
	public static native String getD();
	public static native boolean checkD();
	public static native boolean checkS();

	// store Application Context & Application package manager for associated functions
	public static native void setAppCtx(Context ctx, PackageManager pm);
}
