/*
 * Calls the static JavaInterface entry points as the engine would and checks what reaches the
 * activity: a fatal-error dialog that holds the calling thread until OK is pressed, toasts
 * coloured by level, the pointer flag, and exit.
 */
package lb.myapp.ldosbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

public class EngineCallbacksTest extends AppTest {

    @Test
    public void fatalErrorBlocksTheEngineUntilOk() throws Exception {
        start(launcher());
        // fatalError blocks its caller until the dialog is acknowledged, so it runs on its own
        // thread while the test thread pumps the main looper.
        Thread engine = new Thread(() -> JavaInterface.fatalError("Out of memory\n\n"));
        engine.start();
        AlertDialog dialog = null;
        // Polls up to 500 times at 10 ms each, about five seconds, running the looper each time
        // until the dialog titled FATAL ERROR is the latest.
        for (int i = 0; i < 500 && (dialog == null || !"FATAL ERROR".equals(shadowOf(dialog).getTitle())); i++) {
            Thread.sleep(10);
            idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        // The trailing newlines of the message are trimmed.
        assertEquals("Out of memory", shadowOf(dialog).getMessage());
        assertTrue(engine.isAlive());
        // While the fatal dialog is open, the menu must not offer Quit.
        menu();
        assertFalse(rows().contains("Quit"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A bounded join lets an engine thread that never wakes fail the assertion instead of
        // hanging the test.
        engine.join(5000);
        assertFalse(engine.isAlive());

        JavaInterface.exit();
        assertTrue(app.isFinishing());
    }

    @Test
    public void toastsPointerAndExitReachTheApp() {
        start(launcher());
        // Level 0 gives a plain toast, 1 a yellow one with black text and 2 a red one with white
        // text; the trailing newline is removed.
        JavaInterface.toastMessage("plain\n", 0);
        JavaInterface.toastMessage("warning", 1);
        JavaInterface.toastMessage("error", 2);
        idle();
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        int n = shown.size();
        // Only the last three toasts are compared because startup has already shown others, such
        // as the hint checked below.
        assertEquals(toasts().subList(n - 3, n), List.of("plain", "warning", "error"));
        assertEquals(Color.YELLOW, ((ColorDrawable) shown.get(n - 2).getView().getBackground()).getColor());
        assertEquals(Color.BLACK, text(shown.get(n - 2)).getCurrentTextColor());
        assertEquals(Color.RED, ((ColorDrawable) shown.get(n - 1).getView().getBackground()).getColor());
        assertEquals(Color.WHITE, text(shown.get(n - 1)).getCurrentTextColor());
        Toast hint = shown.get(toasts().indexOf("You can also use BACK button for application menu"));
        assertEquals(Color.BLUE, ((ColorDrawable) hint.getView().getBackground()).getColor());
        assertEquals(Color.WHITE, text(hint).getCurrentTextColor());

        JavaInterface.setPointerIconVisible(false);
        assertFalse(app.pcKeyboard.pointerVisible);
    }
}
