/*
 * Edits and queries a small line-based settings file in place, where a line holds a name, a
 * delimiter and a value, and # starts a comment. Each public operation opens the file again and
 * reads it line by line. Edits build the new text in memory and rewrite the whole file only when
 * something changed, and blank lines are dropped from any rewritten file. Names are matched
 * case-insensitively by default. matchesLine and transformLine are hooks that return false and
 * null here, so hasMatchingLine and transformLines only act through subclasses that override them.
 */
package app.myapp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class KeyValueFile {

    private File file;
    private boolean ignoreCase;
    /**
     * Separates the name from the value in updateValue, getValue, parseKey and parseValue, whereas
     * findValueEnd and replaceValue use assignOperator for lines holding several name=value pairs.
     */
    private String delimiter;
    private String valueSeparator;
    private String assignOperator;
    private String commentPrefix;
    private boolean stripComments;

    public KeyValueFile(File file, String delimiter) {
        ignoreCase = true;
        assignOperator = "=";
        valueSeparator = ",";
        commentPrefix = "#";
        stripComments = true;

        this.file = file;
        this.delimiter = delimiter;
    }

    /**
     * Returns the index of the separator that ends the value after the first operator at or after
     * valueStart, or -1 when there is none. In a = "x,y", b=2 the comma inside the quotes is
     * skipped and 9 is returned. An operator followed only by spaces, or an unclosed quote, gives
     * -1. Only one character is stepped over after the operator.
     */
    protected int findValueEnd(String line, int valueStart) {
        line = stripComment(line);
        int pos = line.indexOf(assignOperator, valueStart);
        if (pos != -1) {
            pos++;
            // Ignore all spaces
            while (pos < line.length() && line.charAt(pos) == ' ') {
                pos++;
            }
            if (pos == line.length()) {
                return -1;
            }
            if (line.charAt(pos) == '"') {
                pos++;
                // Until next "
                while (pos < line.length() && line.charAt(pos) != '\"') {
                    pos++;
                }
                if (pos == line.length()) {
                    return -1;
                }
                return line.indexOf(valueSeparator, pos);
            } else {
                return line.indexOf(valueSeparator, pos);
            }
        } else {
            return -1;
        }
    }

    /**
     * Replaces the value after the first occurrence of property anywhere in the line and keeps
     * everything from the separator on: with w=1,h=2, property w and value 5, the end is 3 and the
     * result is w=5,h=2. The comment is stripped and not put back, and property is written in the
     * caller's casing.
     */
    protected String replaceValue(String line, String property, String value) {
        line = stripComment(line);
        if (value == null) {
            value = "";
        }
        int pos;
        if (ignoreCase) {
            pos = line.toLowerCase().indexOf(property.toLowerCase());
        } else {
            pos = line.indexOf(property);
        }
        if (pos != -1) {
            // Find value end
            int end = findValueEnd(line, pos);
            String start = line.substring(0, pos);
            // A -1 end means no separator follows, so everything after the property is replaced.
            String rest = end == -1 ? "" : line.substring(end);
            line = start + property + assignOperator + value + rest;
        }
        return line;
    }

    public boolean hasMatchingLine() throws IOException {
        BufferedReader reader = null;

        try {
            boolean flgContains = false;

            reader = new BufferedReader(new FileReader(file));

            String line = null;
            while (null != (line = reader.readLine())) {
                if (line.length() == 0) continue;

                if (matchesLine(line)) {
                    flgContains = true;
                    break;
                }
            }

            return flgContains;
        }
        finally {
            try {
                if (null != reader) {
                    reader.close();
                }
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Receives raw, untrimmed, non-empty lines.
     */
    protected boolean matchesLine(String line) {
        return false;
    }

    /**
     * Rewrites every line whose name before the first delimiter equals valueName, not just the
     * first. The line is trimmed but the name is not, so with delimiter = the line width = 640 has
     * the name "width " and does not match. A match is written in the caller's casing: Width=640
     * with width and 800 becomes width=800.
     */
    public boolean updateValue(String valueName, String value) throws IOException {
        boolean updated = false;
        BufferedReader reader = null;
        FileWriter writer = null;
        try {
            reader = new BufferedReader(new FileReader(file));

            String data = "";
            for (;;) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }

                if (line.length() != 0) {
                    line = line.trim();

                    int delimiterPos = line.indexOf(delimiter);
                    if (delimiterPos != -1) {
                        String name = line.substring(0, delimiterPos);
                        if ((name.length() != 0)
                                && ((ignoreCase && name.equalsIgnoreCase(valueName))
                                || (name.equals(valueName) ))) {
                            line = valueName + delimiter + value;

                            updated = true;
                        }
                    }

                    data += line + "\n";
                }
            }

            // When no name matched, nothing is written, so the file keeps its blank lines and
            // spacing.
            if (updated) {
                writer = new FileWriter(file);
                writer.write(data);
            }
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {

            }
            // Closing flushes the rewritten text, so its failure (a full storage) is thrown.
            if (writer != null) {
                writer.close();
            }
        }

        return updated;
    }

    /**
     * Inserts line next to the first line whose whitespace-collapsed text starts with value; a
     * null value prepends or appends instead, depending on before. If a value matches no line, the
     * file is untouched and false is returned.
     */
    public boolean insertLine(String line, String value, boolean before) throws IOException {
        boolean inserted = false;
        BufferedReader reader = null;
        FileWriter writer = null;
        try {
            reader = new BufferedReader(new FileReader(file));

            String data = "";
            if (value == null && before) {
                data += line + "\n";
                inserted = true;
            }
            for (;;) {
                String fileLine = reader.readLine();
                if (fileLine == null) {
                    break;
                }

                if (fileLine.length() == 0) {
                    continue;
                }

                // Whitespace is normalized only for the comparison
                String normalized = fileLine.replaceAll("(\\s+)", " ").trim();
                if (!inserted && value != null
                        && ((ignoreCase && normalized.toLowerCase().startsWith(value.toLowerCase())) || (normalized.startsWith(value)))) {
                    if (before) {
                        data += line + "\n" + fileLine + "\n";
                    } else {
                        data += fileLine + "\n" + line + "\n";
                    }
                    inserted = true;
                    // Do not add line, it is already added
                    continue;
                }

                data += fileLine + "\n";
            }

            // Appending after the loop puts the new line after every kept line.
            if (value == null && !before) {
                data += line + "\n";
                inserted = true;
            }

            if (inserted) {
                writer = new FileWriter(file);
                writer.write(data);
            }
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {

            }
            // Closing flushes the rewritten text, so its failure (a full storage) is thrown.
            if (writer != null) {
                writer.close();
            }
        }

        return inserted;
    }

    /**
     * Hook for subclasses: the returned text replaces a matched line, and null drops that line
     * from the file.
     */
    protected String transformLine(String line) {
        return null;
    }

    public boolean transformLines() throws IOException {
        BufferedReader reader = null;
        FileWriter writer = null;

        boolean matched = false;
        try {
            reader = new BufferedReader(new FileReader(file));

            String data = "";
            for (;;) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }

                if (line.length() == 0) {
                    continue;
                }

                if (matchesLine(line)) {
                    line = transformLine(line);
                    matched = true;
                }

                if (line != null) {
                    data += line + "\n";
                }
            }

            if (matched) {
                writer = new FileWriter(file);
                writer.write(data);
            }
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {

            }
            // Closing flushes the rewritten text, so its failure (a full storage) is thrown.
            if (writer != null) {
                writer.close();
            }
        }

        return matched;
    }

    /**
     * Cuts at the first comment prefix wherever it appears, even inside quotes: a=1 # x becomes
     * a=1 with a trailing space, and a line starting with # becomes empty.
     */
    protected String stripComment(String line) {
        if (stripComments && commentPrefix != null && line != null) {
            int pos = line.indexOf(commentPrefix);
            if (pos != -1) {
                if (pos == 0)
                    line = "";
                else
                    line = line.substring(0, pos);
            }
        }
        return line;
    }

    /**
     * Removes only the first line whose whitespace-collapsed text starts with key; the test is a
     * prefix, so key size also matches sizeMax=3 if that line comes first. A null key returns
     * false without reading the file.
     */
    public boolean removeKey(String key) throws IOException {
        boolean removed = false;

        if (key != null) {
            BufferedReader reader = null;
            FileWriter writer = null;
            try {
                reader = new BufferedReader(new FileReader(file));

                String data = "";
                for (;;) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }

                    if (line.length() == 0) {
                        continue;
                    }

                    // Whitespace is normalized only for the comparison
                    String normalized = line.replaceAll("(\\s+)", " ").trim();

                    if (!removed && ((ignoreCase && normalized.toLowerCase().startsWith(key.toLowerCase())) || (normalized.startsWith(key)))) {
                        // Skip the first matching line
                        removed = true;
                        continue;
                    }

                    data += line + "\n";
                }
                if (removed) {
                    writer = new FileWriter(file);
                    writer.write(data);
                }
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (Exception e) {

                }
                // Closing flushes the rewritten text, so its failure (a full storage) is thrown.
                if (writer != null) {
                    writer.close();
                }
            }
        }

        return removed;
    }

    /**
     * Returns the text after the delimiter on the first matching line, an empty string when the
     * delimiter ends the line, and null when no line matches. Only the line is trimmed, not the
     * value: with delimiter = the line a= 5 gives " 5".
     */
    public String getValue(String key) throws IOException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            for (;;) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }

                if (line.length() == 0) {
                    continue;
                }

                line = line.trim();

                int delimiterPos = line.indexOf(delimiter);
                if (delimiterPos != -1) {
                    String name = line.substring(0, delimiterPos);
                    if ((name.length() != 0) && ((ignoreCase && name.equalsIgnoreCase(key))
                            || (name.equals(key)))) {
                        return delimiterPos + 1 >= line.length() ? "" : line.substring(delimiterPos + 1);
                    }
                }
            }

            return null;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the trimmed name before the first delimiter, lower-cased when ignoreCase is set; a
     * line that starts with the delimiter or has none gives null.
     */
    protected String parseKey(String line) {
        int delimiterPos = line.indexOf(delimiter);
        if (delimiterPos <= 0) {
            return null;
        } else {
            String key = line.substring(0, delimiterPos).trim();
            if (ignoreCase) {
                key  = key.toLowerCase();
            }
            return key;
        }
    }

    /**
     * Unlike getValue, the value is trimmed, and a delimiter at index 0 still gives a value: =x
     * gives x.
     */
    protected String parseValue(String line) {
        int delimiterPos = line.indexOf(delimiter);
        if (delimiterPos < 0) {
            return null;
        } else {
            if (line.length() == delimiterPos + 1) {
                return "";
            }
            return line.substring(delimiterPos + 1).trim();
        }
    }
}
