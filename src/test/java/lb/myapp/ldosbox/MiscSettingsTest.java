/*
 * Toggles the Misc. Settings entries and screen options and checks each change twice: as a setter
 * call to the engine and as a key=value line in settings.dat. A second start must replay the saved
 * values to the engine and restore the window flags, orientation and check marks. A version marker
 * that differs only after the major part must not reset them.
 */
package lb.myapp.ldosbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.ListView;

import org.junit.Test;
import org.libsdl.app.SDLActivity;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class MiscSettingsTest extends AppTest {

    @Test
    public void miscSettingsReachTheEngineAndAreRestored() throws Exception {
        start(launcher());
        SDLActivity.engineCalls.clear();
        // Each pick toggles or applies one entry in order; Zoom In is picked twice before Zoom
        // Out.
        menu("Misc. Settings", "Keep Screen On", "Screen Rotation", "Mouse Pad Keys", "Tap On Screen", "Key Pad",
                "Detect Pause", "Screen Options", "Quality Zoom", "Keys Background", "Zoom In", "Zoom In",
                "Zoom Out", "Controls Overlay");
        // Moves the slider two steps right, which must give the alphaDisplay value of 64 checked
        // below.
        slide(KeyEvent.KEYCODE_DPAD_RIGHT, 2);
        pick("Screen Fitting");
        pick("Full Screen");
        List<String> calls = SDLActivity.engineCalls;
        for (String call : new String[] {"setMousePadMouseKeysEnabled true", "setMousePadClickOnScreenEnabled true",
                "setMousePadKeyPadEnabled false", "setZoomQuality 1", "setMousePadUseBackgroundColor false",
                "setScreenFitZoomIn", "setScreenFitZoomOut", "setAlphaDisplay 64", "setScreenFitting 2"}) {
            assertTrue(call, calls.contains(call));
        }
        assertTrue(toasts().contains("Full Screen"));
        String settings = read(new File(app.getFilesDir(), "settings.dat"));
        for (String line : new String[] {"screenOnEnabled=true", "rotationEnabled=false", "mouseKeysEnabled=true",
                "clickOnScreenEnabled=true", "keyPadEnabled=false", "detectPause=true", "zoomQuality=1",
                "mousePadBackColor=false", "alphaDisplay=64", "fittingType=2"}) {
            // Each line is matched with its newline so that a longer value with the same prefix
            // cannot pass.
            assertTrue(line, settings.contains(line + "\n"));
        }
        pick("Zoom Off");
        pick("Zoom In");
        // Zoom Off resets the zoom, so a single Zoom In afterwards stores 1.25 rather than
        // building on the earlier steps.
        assertTrue(read(new File(app.getFilesDir(), "settings.dat")).contains("zoomFactorH=1.25\n"));
        closeDialogs();
        menu("Misc. Settings", "Mouse Pad");
        assertTrue(calls.contains("setMousePadEnabled false"));

        calls.clear();
        // A new start reads settings.dat back and replays every saved setting to the engine.
        start(launcher());
        for (String call : new String[] {"setScreenFitting 2", "setZoomQuality 1", "setZoomFactor 1.25 1.25",
                "setMousePadEnabled false", "setMousePadKeyPadEnabled false", "setMousePadMouseKeysEnabled true",
                "setMousePadClickOnScreenEnabled true", "setAlphaDisplay 64",
                "setMousePadUseBackgroundColor false"}) {
            assertTrue(call, calls.contains(call));
        }
        assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // With rotation turned off, the activity is kept in portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.getRequestedOrientation());
        menu("Misc. Settings");
        ListView list = latest().getListView();
        int detectPause = rows().indexOf("Detect Pause");
        assertTrue(((CheckedTextView) list.getAdapter().getView(detectPause, null, list)).isChecked());
        pick("Screen Options");
        assertEquals(Arrays.asList("Screen Fitting", "Quality Zoom", "Zoom In", "Zoom Out", "Zoom Off"), rows());

        // Only the part after the major version changes, so the saved settings survive this start.
        new File(app.getFilesDir(), "app_version_1.0").renameTo(new File(app.getFilesDir(), "app_version_1.0.0"));
        start(launcher());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.getRequestedOrientation());
    }
}
