/*
 * Stand-in for the native engine library's JavaInterface members (JNI). Each call is logged in
 * SDLActivity.engineCalls; what the app sets is kept and handed back by the matching getter. What
 * only the engine knows (the running program, the screenshot path, the lock states) starts empty:
 * only a test's own call sets it.
 */
package stubs;

import org.libsdl.app.SDLActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import lb.myapp.ldosbox.JavaInterface;

@Implements(JavaInterface.class)
public class ShadowJavaInterface {
    public static String runningProgram;
    public static String screenshotPath;
    public static boolean capsLock, numLock, scrollLock;
    private static int masterVolume = 100;
    private static int mouseSensitivity = 100;

    @Resetter
    public static void reset() {
        runningProgram = null;
        screenshotPath = null;
        capsLock = numLock = scrollLock = false;
        masterVolume = 100;
        mouseSensitivity = 100;
    }

    @Implementation
    public static void mount(String driveAndDir) {
        SDLActivity.engine("mount " + driveAndDir);
    }

    @Implementation
    public static void imgmount(String fileName) {
        SDLActivity.engine("imgmount " + fileName);
    }

    @Implementation
    public static void setExecCmd(boolean showCmdLine) {
        SDLActivity.engine("setExecCmd " + showCmdLine);
    }

    @Implementation
    public static String getRunningProgram() {
        return runningProgram;
    }

    @Implementation
    public static void setDefaultKeypad(boolean disableKeyboard) {
        SDLActivity.engine("setDefaultKeypad " + disableKeyboard);
    }

    @Implementation
    public static int getMixerMasterVol() {
        return masterVolume;
    }

    @Implementation
    public static void setMixerMasterVol(int vol) {
        SDLActivity.engine("setMixerMasterVol " + vol);
        masterVolume = vol;
    }

    @Implementation
    public static int getMouseSensitivity() {
        return mouseSensitivity;
    }

    @Implementation
    public static void setMouseSensitivity(int sensitivity) {
        SDLActivity.engine("setMouseSensitivity " + sensitivity);
        mouseSensitivity = sensitivity;
    }

    @Implementation
    public static String getScreenshotPath() {
        return screenshotPath;
    }

    @Implementation
    public static boolean getNumLock() {
        return numLock;
    }

    @Implementation
    public static boolean getScrollLock() {
        return scrollLock;
    }

    @Implementation
    public static boolean getCapsLock() {
        return capsLock;
    }
}
