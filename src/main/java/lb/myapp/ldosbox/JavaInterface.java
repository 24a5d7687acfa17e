package lb.myapp.ldosbox;

import app.myapp.JavaInterfaceCommon;

/**
 * Static native bindings into the DOSBox core. Each call goes through JNI, and none of these
 * methods has a Java body.
 */
public class JavaInterface extends JavaInterfaceCommon {

	//Mount a directory to a drive letter in DOSBox
	public static native void mount(String driveAndDir);

	//Mount a disk image file to a drive letter in DOSBox
	public static native void imgmount(String fileName);
	
	public static native void setExecCmd(boolean showCmdLine);
	
	public static native String getRunningProgram();
	
	//Enable/Disable default keypad
	public static native void setDefaultKeypad(boolean disableKeyboard);
	
	public static native int getMixerMasterVol();
	public static native void setMixerMasterVol(int vol);
	
	public static native int getMouseSensitivity();
	public static native void setMouseSensitivity(int sensitivity);

	//Returns file path of screenshot
	public static native String getScreenshotPath();
	
	public static native boolean getNumLock();
	public static native boolean getScrollLock();
	public static native boolean getCapsLock();
}
