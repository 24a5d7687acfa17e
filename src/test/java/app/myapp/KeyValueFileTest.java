/*
 * Pins how KeyValueFile finds, rewrites, inserts and removes lines in a text file, using "=" as
 * the separator. file writes the given text to a fresh temporary file and wraps it, and text reads
 * the bytes back from disk. Each test therefore checks exactly what the class wrote. Anonymous
 * subclasses override matchesLine and transformLine to test the transformLines hook, including a
 * write that the storage refuses.
 */
package app.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class KeyValueFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    File f;

    KeyValueFile file(String text) throws IOException {
        f = folder.newFile();
        Files.write(f.toPath(), text.getBytes());
        return new KeyValueFile(f, "=");
    }

    String text(KeyValueFile kv) throws IOException {
        // Reads from the file rather than through kv, so each check sees what was actually written
        // to disk.
        return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void valuesAreFoundAndUpdatedByTheExactKey() throws Exception {
        KeyValueFile kv = file("[cpu]\n  Cycles= max\nkey = spaced\nempty=\n");
        // Lookup ignores case and leading spaces but needs "=" right after the key. "Cycles" is
        // therefore found by "cycles", and its value keeps the leading space.
        assertEquals(" max", kv.getValue("cycles"));
        assertEquals("", kv.getValue("empty"));
        // "key = spaced" is not found, because a space comes before "=".
        assertNull(kv.getValue("key"));
        assertNull(kv.getValue("core"));

        // An absent key is not added: updateValue returns false and the file stays byte for byte
        // the same.
        assertFalse(kv.updateValue("core", "auto"));
        assertEquals("[cpu]\n  Cycles= max\nkey = spaced\nempty=\n", text(kv));
        assertTrue(kv.updateValue("cycles", "3000"));
        // The matched line is rewritten as key=value with the key as given, so the indentation and
        // the capital in "Cycles" are lost.
        assertEquals("[cpu]\ncycles=3000\nkey = spaced\nempty=\n", text(kv));
    }

    @Test
    public void linesAreInsertedBeforeOrAfterTheFirstMatchOrAtTheEnds() throws Exception {
        KeyValueFile kv = file("[autoexec]\n@echo   off\n\nc:\n");
        // The anchor "@echo off" matches the line "@echo   off" despite the extra spaces, and
        // false places the new line after it.
        assertTrue(kv.insertLine("mount c /x", "@echo off", false));
        // With a null anchor, true puts the line at the top of the file and false puts it at the
        // end.
        assertTrue(kv.insertLine("rem first", null, true));
        assertTrue(kv.insertLine("boot -l c", null, false));
        // The anchor "BOOT" matches "boot -l c", and true inserts just before it.
        assertTrue(kv.insertLine("mount d /y", "BOOT", true));
        // When no line matches the anchor, nothing is inserted and false comes back.
        assertFalse(kv.insertLine("never", "exit", true));
        // The blank line after "@echo   off" is gone from the result, so a rewrite drops empty
        // lines.
        assertEquals("rem first\n[autoexec]\n@echo   off\nmount c /x\nc:\nmount d /y\nboot -l c\n", text(kv));

        // Only the first "mount" line, "mount c /x", is removed; "mount d /y" stays.
        assertTrue(kv.removeKey("mount"));
        assertEquals("rem first\n[autoexec]\n@echo   off\nc:\nmount d /y\nboot -l c\n", text(kv));
        assertFalse(kv.removeKey("exit"));
    }

    @Test
    public void matchedLinesAreTransformedOrDeleted() throws Exception {
        file("a=1\nb=2\nc=3\n");
        // matchesLine selects the lines that transformLines passes to transformLine. A null result
        // deletes the line, and unmatched lines are kept as they are. Here "a=1" becomes "a=9",
        // "c=3" is deleted and "b=2" is untouched.
        KeyValueFile kv = new KeyValueFile(f, "=") {
            @Override
            protected boolean matchesLine(String line) {
                return !line.startsWith("b");
            }

            @Override
            protected String transformLine(String line) {
                return line.startsWith("a") ? "a=9" : null;
            }
        };
        assertTrue(kv.transformLines());
        assertEquals("a=9\nb=2\n", text(kv));
        // With the default hooks, transformLines on the same file returns false.
        assertFalse(new KeyValueFile(f, "=").transformLines());
    }

    @Test
    public void aRewriteThatTheStorageRefusesIsAnError() throws Exception {
        file("a=1\n");
        KeyValueFile kv = new KeyValueFile(f, "=") {
            @Override
            protected boolean matchesLine(String line) {
                return true;
            }

            @Override
            protected String transformLine(String line) {
                // The storage fills up once the file is read: the rewritten text can't be flushed.
                try {
                    f.delete();
                    // On Linux, writes to /dev/full fail with ENOSPC, so the rewrite cannot be
                    // flushed.
                    Files.createSymbolicLink(f.toPath(), new File("/dev/full").toPath());
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                return line;
            }
        };
        try {
            // The write failure must come out as an IOException carrying the system's message.
            kv.transformLines();
            fail();
        } catch (IOException e) {
            assertEquals("No space left on device", e.getMessage());
        }
    }

    @Test
    public void replaceValueKeepsWhatFollowsTheValueAndDropsComments() throws Exception {
        KeyValueFile kv = file("");
        // The key is matched regardless of case and written as given, and everything from the
        // comma after the value is kept: "Size=1,Mode=2" becomes "size=5,Mode=2".
        assertEquals("size=5,Mode=2", kv.replaceValue("Size=1,Mode=2", "size", "5"));
        // A quoted value is taken whole, comma included, so "\"x,y\"" is replaced as one value.
        assertEquals("a=5,b=1", kv.replaceValue("a=\"x,y\",b=1", "a", "5"));
        // A null value leaves the value empty, and the trailing "# Hz" comment is dropped.
        assertEquals("rate=", kv.replaceValue("rate=44100 # Hz", "rate", null));
        // When the key is not in the line, the line comes back unchanged.
        assertEquals("gus=true", kv.replaceValue("gus=true", "irq", "5"));
    }
}
