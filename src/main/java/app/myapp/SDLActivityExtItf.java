/*
 * Declares static native entry points through which Java hands native code the app's paths,
 * multi-window state, virtual mouse pad options, screen fitting and zoom settings, and repaint
 * requests. The class holds no state, and each call goes straight across JNI.
 */
package app.myapp;

public class SDLActivityExtItf
{
	//
	// Manage messages
	//
	public static native void myLog(String message);

	//
	// Manage easy files access
	//
	public static native void setAppHomeDir(String dir);
	/**
	 * Each path setter passes a single string to native code; nothing on the Java side checks or
	 * creates the directory.
	 */
	public static native void setAppWorkDir(String dir);
	public static native void setStoragePath(String path);
	public static native void setFilesPath(String path);
	public static native void setFilesPathSD(String pathSD);
	public static native void setStoragePathPictures(String path);

	//
	// Manage multiWindowMode
	//
	public static native void setMultiWindowMode(boolean isMultiWindowMode);

	//
	// Manage virtualMousePad
	//
	public static native void setMousePadPlugged(boolean flgElseUnplug, boolean flgIsFullMousePadElseRemote,
	                                             int padSurface, boolean flgIgnoreSurfacePad);
	/**
	 * Each of these is a separate boolean toggle, while setMousePadPlugged sets plug state, pad
	 * kind and surface in one call.
	 */
	public static native void setMousePadEnabled(boolean flgEnabled);
	public static native void setMousePadClickOnScreenEnabled(boolean flgEnabled);
	public static native void setMousePadKeyPadEnabled(boolean flgEnabled);
	public static native void setMousePadMouseKeysEnabled(boolean flgEnabled);
	public static native void setMousePadUseBackgroundColor(boolean flgEnabled);

	//
	// Manage large screens OS zoom
	//
	public static native void setScreenFitting(int mode);
	/**
	 * Parameterless alternatives to setScreenFitting, which takes the mode as a number.
	 */
	public static native void setScreenFitZoomOff();
	public static native void setScreenFitZoomIn();
	public static native void setScreenFitZoomOut();
	// miscellaneous
	public static native float setZoomFactor(float zoomFactorH, float zoomFactorV);
	public static native void setZoomQuality(int zoomQuaty);
	/**
	 * Horizontal and vertical factors are read back through separate calls.
	 */
	public static native float getZoomFactorH();
	public static native float getZoomFactorV();

	//
	// Manage video alpha display
	//
	public static native void setAlphaDisplay(int alphaView);

	//
	// Force video screen reset & repaint
	//
	public static native void clearScreen();
	public static native void repaintScreen();
}
