/*
 * Checks how AssetExtractor treats the version marker file in the files directory. flags empties
 * that directory, optionally plants an app_version_ marker for an earlier install, and builds an
 * extractor for the new version. It returns the extractor's five flags as one string, so each
 * assertion pins the flags for one kind of upgrade.
 */
package app.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AssetExtractorTest {
    Activity activity = Robolectric.buildActivity(Activity.class).get();

    /** first install, same minor, same major, foreign, needs reset: for the version after the marker. */
    String flags(String marker, String version) throws IOException {
        // Markers left by the previous call are removed, so each case starts from only the marker
        // it plants.
        for (File old : activity.getFilesDir().listFiles()) {
            old.delete();
        }
        if (marker != null) {
            new File(activity.getFilesDir(), "app_version_" + marker).createNewFile();
        }
        AssetExtractor extractor = new AssetExtractor(activity, version);
        // After construction only the new version's marker remains, so the extractor replaces the
        // old marker rather than adding to it.
        assertEquals(Arrays.asList("app_version_" + version), Arrays.asList(activity.getFilesDir().list()));
        // The order of the five flags is isFirstInstall, needsUpdate, isSameMajorVersion,
        // isOldOrSameMajorVersion, needsReset.
        return extractor.isFirstInstall() + " " + extractor.needsUpdate() + " " + extractor.isSameMajorVersion()
                + " " + extractor.isOldOrSameMajorVersion() + " " + extractor.needsReset();
    }

    @Test
    public void versionMarkersTellTheKindOfUpdate() throws IOException {
        assertEquals("true false false false false", flags(null, "1.2"));
        assertEquals("false false false false false", flags("1.2", "1.2"));
        // "1.2.0" to "1.2.1" needs an update, yet both same-major flags stay false.
        assertEquals("false true false false false", flags("1.2.0", "1.2.1"));
        // "1.1" to "1.2" keeps the first number, and both same-major flags are true.
        assertEquals("false true true true false", flags("1.1", "1.2"));
        // "0.9" to "1.2" changes the first number, so it needs a reset.
        assertEquals("false true false true true", flags("0.9", "1.2"));
        try {
            // A four-part version makes the constructor throw an IOException whose message names
            // that version.
            flags(null, "1.2.3.4");
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("1.2.3.4"));
        }
    }
}
