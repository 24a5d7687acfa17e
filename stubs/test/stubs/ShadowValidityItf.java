/*
 * Stand-in for the native library's expiry and install checks (ValidityItf, JNI). Both checks
 * always refuse and no expiry date is given: the checks stay in force, and runs go on behind their
 * notices. The host CPU type is the machine's real architecture.
 */
package stubs;

import android.content.Context;
import android.content.pm.PackageManager;

import org.libsdl.app.SDLActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.myapp.ValidityItf;

@Implements(ValidityItf.class)
public class ShadowValidityItf {

    @Implementation
    public static String getCurrentABI() {
        String arch = System.getProperty("os.arch");
        return arch.equals("aarch64") ? "arm64-v8a" : arch.equals("amd64") ? "x86_64" : arch;
    }

    @Implementation
    public static String getD() {
        return null;
    }

    @Implementation
    public static boolean checkD() {
        return false;
    }

    @Implementation
    public static boolean checkS() {
        return false;
    }

    @Implementation
    public static void setAppCtx(Context ctx, PackageManager pm) {
        SDLActivity.engine("setAppCtx " + ctx.getPackageName());
    }
}
