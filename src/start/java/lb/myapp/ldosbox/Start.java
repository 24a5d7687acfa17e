/*
 * Starts the app from a launcher intent under Robolectric, using the AppTest helpers. It then
 * prints what the start produced: the engine arguments, the title and message of every alert
 * dialog shown, and every toast. It asserts nothing and only reports.
 */
package lb.myapp.ldosbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import org.junit.Test;
import org.libsdl.app.SDLActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * Starts the app under Robolectric as the launcher does and prints what it shows:
 * mvn -q test -Dtest=Start
 */
public class Start extends AppTest {

    @Test
    public void run() {
        // The first start installs its files on a thread, then goes on on the main thread.
        start(launcher());
        // engineArguments stays null if start stopped waiting before the engine was reached, so a
        // printed null means exactly that.
        System.out.println("engine arguments: " + Arrays.toString(SDLActivity.engineArguments));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) {
                ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
                System.out.println("dialog: " + shown.getTitle() + ": " + shown.getMessage());
            }
        }
        for (String toast : toasts()) {
            System.out.println("toast: " + toast);
        }
    }
}
