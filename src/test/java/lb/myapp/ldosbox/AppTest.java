package lb.myapp.ldosbox;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Starts the app as its users do and works its menus and dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Ldosbox app;

    @Before
    public void clearEngine() {
        SDLActivity.engineCalls.clear();
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Starts the activity and lets a first start's background install finish. */
    Ldosbox start(Intent intent) {
        SDLActivity.engineArguments = null;
        app = Robolectric.buildActivity(Ldosbox.class, intent).setup().get();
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

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }

    String conf() throws IOException {
        return read(new File(app.configFilePath));
    }

    static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Opens the app menu (BACK) and picks the items of these titles in turn. */
    void menu(String... titles) {
        app.onBackPressed();
        idle();
        for (String title : titles) {
            pick(title);
        }
    }

    /** Clicks the row of this text in the latest list dialog. */
    static void pick(String title) {
        ListView list = latest().getListView();
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText().toString());
            if (rows.get(i).equals(title)) {
                list.performItemClick(row, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        fail("no " + title + " in " + rows);
    }

    static void press(int button) {
        latest().getButton(button).performClick();
        idle();
    }

    static List<String> toasts() {
        List<String> texts = new ArrayList<String>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            texts.add(((TextView) toast.getView().findViewById(android.R.id.message)).getText().toString());
        }
        return texts;
    }
}
