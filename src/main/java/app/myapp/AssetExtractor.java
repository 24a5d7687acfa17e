/*
 * Copies bundled app assets into the app's internal or external files directory, unpacking .zip
 * assets in place, and uses version marker files to decide whether copies already on disk are
 * replaced. The constructor runs checkVersion at once. It compares the given version string with
 * the app_version_ marker left by an earlier run, sets the install flags, and leaves a marker for
 * the current version. extractToFilesDir and extractToExternalDir set dataDir and then walk the
 * asset tree through copyAsset, which checks needsUpdate for each existing target, so the flags
 * are settled before any extraction. unzip, listSortedFiles and replaceStringsInFile are static
 * helpers that can be used on their own.
 */
package app.myapp;

import android.app.Activity;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AssetExtractor {

    private Activity activity;
    private AssetManager assets;
    private String version;
    /**
     * Root that asset paths are resolved against; both extract methods reassign it, so it reflects
     * whichever one ran last.
     */
    private String dataDir;
    private boolean unzipArchives = true;
    /**
     * checkVersion sets at most one of firstInstall, sameMajorVersion, foreignVersion and
     * sameMinorVersion; all stay false when the marker for this exact version already exists.
     */
    private boolean firstInstall;
    private boolean sameMajorVersion;
    private boolean foreignVersion;
    /**
     * In copyAsset overwriteExisting takes precedence, and renameExisting is consulted only when
     * overwriting is off.
     */
    private boolean overwriteExisting = true;
    private boolean sameMinorVersion;
    private boolean renameExisting = false;

    public AssetExtractor(Activity activity, String version) throws IOException {
        this.activity = activity;
        assets = activity.getAssets();
        dataDir = activity.getFilesDir().getAbsolutePath();
        this.version = version;
        // Runs before any copy, since copyAsset reads needsUpdate() for each existing target.
        checkVersion();
    }

    /**
     * Inserts a counter before the last extension and counts up from 1 until no file of that name
     * exists: data.db becomes data.1.db, then data.2.db; a name without a dot ends in a bare dot,
     * as notes.1.
     */
    private File uniqueFile(File file) {
        String filename = file.getName();
        String ext = "";
        int pos = filename.lastIndexOf(".");
        if (pos != -1) {
            ext = filename.substring(pos + 1);
            filename = filename.substring(0, pos);
        }

        int i = 0;
        File parent = file.getParentFile();
        File test;
        do {
            i++;
            test = new File(parent, filename + "." + i + "." + ext);
        } while (test.exists());

        return test;
    }

    /**
     * File's natural order compares pathnames as strings, so app_version_10.0 sorts before
     * app_version_9.0.
     */
    public static List<File> listSortedFiles(File folder, FilenameFilter filter) {
        List<File> files = new ArrayList<File>();
        File[] aFiles = null;
        if (filter != null) {
            aFiles = folder.listFiles(filter);
        } else {
            aFiles = folder.listFiles();
        }
        int nFiles = aFiles.length;
        for(int i = 0; i < nFiles; i++) {
            files.add(aFiles[i]);
        }
        Collections.sort(files);

        return files;
    }

    /**
     * Reads the whole file into memory, applies the pairs in array order, each on the output of
     * the previous one, then truncates and rewrites the file; with olds {"a","b"} and news
     * {"b","c"}, an "a" ends up as "c".
     */
    public static void replaceStringsInFile(File f, String[] olds, String[] news) throws Exception {
        if (olds.length != news.length) {
            throw new Exception("Old strings not equals to new ones");
        }

        FileReader in = null;
        FileWriter out = null;
        try {
            StringBuffer buf = new StringBuffer();
            char[] cbuf = new char[16384];
            in = new FileReader(f);
            for (;;) {
                int len = in.read(cbuf);
                if (len == -1) {
                    break;
                }
                buf.append(cbuf, 0, len);
            }

            String data = buf.toString();
            for (int i = 0;i < olds.length;i++) {
                data = data.replace(olds[i], news[i]);
            }

            // The reader has already reached end of file here, so truncating the file by opening
            // the writer cannot cut the read short.
            out = new FileWriter(f);
            out.write(data);
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    private void copyStream(InputStream in, OutputStream out) throws IOException { // Copy the in stream into the out stream

        try {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            // Both streams are closed here even on failure, so callers must not use them
            // afterwards; copyAsset relies on this to release the asset stream.
            out.close();
            in.close();
        }
    }

    private void copyAsset(String path) throws IOException { // Copy the asset at the specified path to this app's data directory.

        boolean directory = false;

        // If we have a directory, we make it and recurse. If a file, we copy its contents.
        InputStream in = null;
        // A non-empty listing means a directory; a path that lists nothing and cannot be opened is
        // taken as an empty directory below.
        if (assets.list(path).length > 0) {
            directory = true;
        }

        if (!directory) {
            try {
                in = assets.open(path);
            } catch (IOException ex) {
                directory = true;
            }
        }

        // Make the directory.
        if (directory) {
            File dir = new File(dataDir + "/" + path);
            if (!dir.exists()) {
                // mkdir makes one level only; the recursion creates each parent before its
                // children, and the root must already exist.
                dir.mkdir();
            }

            for (String subPath : assets.list(path)) {
                copyAsset(path + "/" + subPath);
            }

            // Copy the file.
        } else {
            String copyPath = dataDir + "/" + path;
            String destPath = copyPath;
            boolean unpack = false;
            // With data/pack.zip the copy goes to dataDir/data/pack.zip, while the existence check
            // looks at dataDir/data/pack, the folder expected from unpacking.
            if (unzipArchives && copyPath.endsWith(".zip")) {
                destPath = copyPath.substring(0, copyPath.lastIndexOf(".zip"));
                unpack = true;
            }

            // Check if it exist
            boolean exists = false;
            File dest = new File(destPath);
            if (dest.exists()) {
                // An existing target is kept unless checkVersion found a different earlier
                // version; on first install, or on a relaunch of the same version, nothing is
                // replaced.
                if (needsUpdate()) {
                    if (overwriteExisting) {
                        dest.delete();
                    } else if (renameExisting) {
                        dest.renameTo(uniqueFile(dest));
                    } else {
                        exists = true;
                    }
                } else {
                    exists = true;
                }
            }

            if (!exists) {
                // The archive is first written under its own name because unzip reads from a file
                // path.
                OutputStream out = new FileOutputStream(new File(copyPath));
                copyStream(in, out);

                if (unpack) {
                    // A null destination means the archive's own parent directory. Entries that
                    // already exist are kept, except on an update, where the old unpacked folder
                    // may still be there (it is deleted only when empty) and is overwritten.
                    unzip(copyPath, null, needsUpdate());
                    (new File(copyPath)).delete();
                }
            } else {
                // This file is skipped, so copyStream never runs and the asset stream has to be
                // closed here.
                in.close();
            }
        }
    }

    /**
     * Any exception ends extraction and is thrown as an IOException. Entries written before the
     * failure stay on disk.
     */
    public static void unzip(String zipFilePath, String destDirectory, boolean overwrite) throws IOException {
        final int BUFFER_SIZE = 16384;

        destDirectory = destDirectory == null ? (new File(zipFilePath)).getParent() : destDirectory;
        try
        {
            // The trailing slash lets entry names be appended directly to form paths.
            if (!destDirectory.endsWith("/")) { destDirectory += "/"; }
            File dir = new File(destDirectory);
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }

            ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFilePath), BUFFER_SIZE));
            try
            {
                ZipEntry entry;
                while ((entry = zipIn.getNextEntry()) != null) {
                    String filePath = destDirectory + entry.getName();
                    File f = new File(filePath);
                    // With overwrite false, entries already on disk are skipped, and getNextEntry
                    // then moves past their unread data.
                    if (!f.exists() || overwrite) {
                        if (!entry.isDirectory()) {
                            File parent = f.getParentFile();
                            if (null != parent && !parent.isDirectory()) {
                                parent.mkdirs();
                            }
                            // Opening with append false truncates, so an overwritten entry
                            // replaces the old content instead of extending it.
                            FileOutputStream fos = new FileOutputStream(f, false);
                            BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER_SIZE);
                            try {
                                byte[] buffer = new byte[BUFFER_SIZE];
                                for (int len = zipIn.read(buffer, 0, BUFFER_SIZE); len != -1; len = zipIn.read(buffer, 0, BUFFER_SIZE)) {
                                    bos.write(buffer, 0, len);
                                }
                                zipIn.closeEntry();
                            }
                            finally {
                                bos.flush();
                                bos.close();
                            }
                        } else {
                            if (!f.isDirectory()) {
                                f.mkdirs();
                            }
                        }
                    }
                }
            }
            finally {
                zipIn.close();
            }
        }
        catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private void copyAssets(String[] paths) throws IOException { // Copy the specified assets to this app's data directory.

        for (String path : paths) {
            copyAsset(path);
        }
    }

    /**
     * Creates the whole root path first, because copyAsset's mkdir makes only one level at a time.
     */
    private void copyAssetsToDataDir(String[] paths) throws IOException {
        // Copy the specified assets to this app's data directory.
        File dir = new File(dataDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        copyAssets(paths);
    }

    private void checkVersion() throws IOException {
        // Splits on literal dots: "2.3.1" gives major 2 and minor 3, and a lone "2" counts as
        // minor 0.
        String[] v = version.split("\\.");
        if (v.length > 3) { // invalid version syntax
            throw new IOException("Invalid version syntax: " + version);
        }

        // Format major.minor[.patch]
        String major = v[0];
        String minor = v.length >= 2 ? v[1] : "0";

        // Get current version file
        String dir = activity.getFilesDir().getAbsolutePath();
        File f = new File(dir + "/app_version_" + this.version);

        // Parse previous versions
        final List<File> files = listSortedFiles(new File(dir), new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith("app_version_");
            }
        });

        if (files.size() == 0) {
            firstInstall = true;
        } else {
            // If the marker for this exact version exists, the app has already run at this version
            // and all comparison flags stay false.
            if (!f.exists()) {
                // Compare with the first previous version file
                File file = files.iterator().next();
                // Compared part by part: "1.20" is not of minor 2, nor "10.0" of major 1.
                String previous = file.getName().substring("app_version_".length()) + ".";
                // With version 2.3.1, a marker for 2.3.0 gives same minor, 2.1 gives same major
                // and 1.9 gives foreign; only the first marker in sorted order is compared.
                if (previous.startsWith(major + "." + minor + ".")) {
                    sameMinorVersion = true;
                } else if (previous.startsWith(major + ".")) {
                    sameMajorVersion = true;
                } else {
                    foreignVersion = true;
                }
            }
        }

        // Clean all file
        for (File file : files) {
            // Every marker is deleted, including the current one, and the current one is recreated
            // below, so only this version's marker remains.
            file.delete();
        }

        f.createNewFile();
    }

    public void extractToFilesDir(String[] files) throws IOException {
        // Resets dataDir to internal storage, since extractToExternalDir may have pointed it
        // elsewhere.
        dataDir = activity.getFilesDir().getAbsolutePath();
        copyAssets(files);
    }

    public boolean isSameMajorVersion() {
        return sameMajorVersion;
    }

    public void extractToExternalDir(String[] files) throws IOException {
        // Points dataDir at the app's external storage and makes sure that root exists before
        // copying.
        dataDir = activity.getExternalFilesDir(null).getAbsolutePath();
        copyAssetsToDataDir(files);
    }

    /**
     * False on first install, on same-minor upgrades and on a relaunch of the same version.
     */
    public boolean isOldOrSameMajorVersion() {
        return foreignVersion || sameMajorVersion;
    }

    public boolean isFirstInstall() {
        return firstInstall;
    }

    /**
     * True when the installed marker has another major version: settings start afresh then.
     */
    public boolean needsReset() {
        return foreignVersion;
    }

    /**
     * True when any earlier, different version was found; false on first install and on a relaunch
     * of the same version.
     */
    public boolean needsUpdate() {
        return foreignVersion || sameMajorVersion || sameMinorVersion;
    }
}
