/*
 * Base for the Robolectric tests that drive Ldosbox through the menus and dialogs a user taps.
 * start launches the activity and waits until the engine has its arguments. menu, pick, type,
 * slide and press then act on whatever dialog latest finds, each ending with idle so posted work
 * runs before the next step. Tests check conf, toasts, and the calls and arguments that
 * SDLActivity records. Every helper goes through latest, so a step with no cancelable dialog
 * showing fails with a NullPointerException.
 */
package lb.myapp.ldosbox;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Starts the app as its users do and works its menus and dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Ldosbox app;

    @Before
    public void clearEngine() {
        // engineCalls is static and outlives each test, so it is emptied first to keep one test's
        // calls out of another's checks.
        SDLActivity.engineCalls.clear();
    }

    protected static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Starts the activity and lets a first start's background install finish. */
    protected Ldosbox start(Intent intent) {
        // Cleared so the loop below can tell when this start has reached the engine.
        SDLActivity.engineArguments = null;
        app = Robolectric.buildActivity(Ldosbox.class, intent).setup().get();
        // Each round sleeps 10 ms, then runs 100 ms of main-looper time, for up to 500 rounds, and
        // stops as soon as engineArguments is set. If it never is, the app is returned anyway and
        // the caller's checks fail.
        for (int i = 0; i < 500 && SDLActivity.engineArguments == null; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
        return app;
    }

    protected static void idle() {
        // Runs the main looper's tasks due within the next 100 ms of virtual time, including
        // delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    protected static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }

    protected String conf() throws IOException {
        // The file is read again on every call, so a test sees everything the app has written up
        // to that point.
        return read(new File(app.configFilePath));
    }

    /** The newest alert dialog still showing, passing over the notices that can't be closed. */
    protected static AlertDialog latest() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            // Goes from newest to oldest and passes over dialogs that are closed or not
            // cancelable.
            if (dialog instanceof AlertDialog && dialog.isShowing() && shadowOf(dialog).isCancelable()) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Opens the app menu (BACK) and picks the items of these titles in turn. */
    protected void menu(String... titles) {
        app.onBackPressed();
        idle();
        for (String title : titles) {
            pick(title);
        }
    }

    /** Clicks the row of this text in the latest list dialog. */
    protected static void pick(String title) {
        ListView list = latest().getListView();
        // Rows are compared by their exact text, so a title must match the row's full text.
        int i = rows().indexOf(title);
        if (i == -1) {
            fail("no " + title + " in " + rows());
        }
        // Passes the adapter's view, position and id to performItemClick, as a tap would.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        idle();
    }

    /** BACK on the latest dialog, until no dialog is showing. */
    protected static void closeDialogs() {
        while (latest() != null) {
            // A full BACK press, down then up, goes to whichever dialog latest returns at that
            // moment. The loop ends only when no cancelable dialog is left.
            latest().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            latest().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            idle();
        }
    }

    /** Types into the latest text input dialog and presses its Ok. */
    protected static void type(String text) {
        ((EditText) shadowOf(latest()).getView()).setText(text);
        // The dialog's view is taken to be the EditText itself. Pressing Ok after setText lets the
        // dialog check the typed text.
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /** Moves the latest slider dialog's bar by key steps, as a user does, and presses Ok. */
    protected static void slide(int keyCode, int steps) {
        // The SeekBar is taken to be the first child of the dialog's view.
        SeekBar bar = (SeekBar) ((ViewGroup) shadowOf(latest()).getView()).getChildAt(0);
        for (int i = 0; i < steps; i++) {
            // Key events move the bar by its own key step, as a user would, instead of setting the
            // progress directly.
            bar.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        }
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /** The rows of the latest list dialog. */
    protected static List<String> rows() {
        ListView list = latest().getListView();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Each row's text is read from its text1 view.
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        }
        return rows;
    }

    protected static void press(int button) {
        latest().getButton(button).performClick();
        idle();
    }

    protected static List<String> toasts() {
        List<String> texts = new ArrayList<String>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // Toasts come back in the order shown, so the last entry is the newest.
            texts.add(text(toast).getText().toString());
        }
        return texts;
    }

    protected static TextView text(Toast toast) {
        return toast.getView().findViewById(android.R.id.message);
    }
}
