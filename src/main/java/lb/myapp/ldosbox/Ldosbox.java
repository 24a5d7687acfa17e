/*
 * Drives a DOS emulator inside an SDL activity and edits its key=value configuration file from
 * nested touch menus. onCreate reads the launch kind from the intent (plain, shortcut, launched by
 * another app, or opening a file). onCreateGoOn then resolves the config path, working directory,
 * boot option, stored settings and the four drive slots (A, C, D, E) that it parses from the
 * config's mount lines. Menu choices either send hotkeys to the running emulator, call
 * JavaInterface for live changes, or rewrite the config through KeyValueFile subclasses and set
 * configChanged so a restart notice appears. getArguments turns the launch data into the
 * emulator's command line, and the DriveConfig objects stay in sync with both the live mounts and
 * the config's autoexec lines.
 */
package lb.myapp.ldosbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.myapp.ActionDialog;
import app.myapp.AssetExtractor;
import app.myapp.ChoiceMenu;
import app.myapp.ChoiceMenu.ChoiceItem;
import app.myapp.FileChooser;
import app.myapp.FileChooser.FileSelectedListener;
import app.myapp.IntSliderDialog;
import app.myapp.KeyValueEditorDialog;
import app.myapp.KeyValueFile;
import app.myapp.MultiChoiceDialog;
import app.myapp.SDLActivityExtItf;
import app.myapp.SdlSettingsActivity;
import app.myapp.SingleChoiceDialog;
import app.myapp.StyledChoiceDialog;
import app.myapp.TextInputDialog;
import app.myapp.ValidityDialogs;
import app.myapp.ValidityItf;
import app.myapp.WebPageDialog;
import lb.myapp.pckeyboard.KeyboardState;

import org.libsdl.app.SDLActivity;

public class Ldosbox extends SdlSettingsActivity {

	/**
	 * Absolute path of the config file in use. Every KeyValueFile helper below opens this path, so
	 * it must be set (onCreateGoOn) before any of them run.
	 */
	String configFilePath;
	String appName;
	/**
	 * Directory handed to SDLActivityExtItf as work and home dir. When the user picks one, it is
	 * stored with a trailing slash.
	 */
	String workingDir;
	/**
	 * Directory part of the config path, cut at its last '/'. createShortcut uses it to make
	 * relative config names absolute, and readWorkingDir uses it as a fallback.
	 */
	String configDir;
	AssetExtractor fileInstaller;
	String versionName;
	/**
	 * Config inside the app's private files dir. writeConfigPath treats this path as "no choice
	 * stored", and readConfigPath falls back to it.
	 */
	String defaultConfigPath;
	/**
	 * Drive letter that readBootOption collected from a boot line, e.g. "C" for "boot -l c".
	 */
	String bootOption;

    /**
     * Set by installDefaults on the background thread. onCreateGoOn checks it to call
     * onDefaultsInstalled.
     */
    boolean defaultsInstalled;
    /**
     * Raised by every config edit that only takes effect after restart. onMenuClosed shows the
     * restart toast once and then clears it.
     */
    boolean configChanged;
    /**
     * Both flags are set together by needsBackgroundInit on first install or update.
     * loadInBackground reads them to extract defaults and create the DISK folder.
     */
    boolean diskDirNeeded = false;
    boolean installRequired = false;

	/**
	 * Command codes that handleCommand compares against Message.arg1.
	 */
	final int msgShowKeyboard = 101;
	final int msgScreenshot = 102;
	final int msgDriveReadOnly = 103;

	KeyboardState pcKeyboard;
	/**
	 * Tracks whether the PC keyboard overlay was shown through toggleKeyboard, so
	 * onConfigurationChanged can show it again after a layout change.
	 */
	boolean qwertyShown;
	boolean pcKeyboardEnabled = true;
	boolean pcKeyboardWindowEnabled = true;
	boolean fastKeybLand;
	boolean fullKeypad = true;
	/**
	 * Becomes true after the first msgShowKeyboard request and is never cleared. From then on,
	 * configuration changes re-lay out and re-show the keyboard.
	 */
	boolean keyboardRequested;
	/**
	 * True between a shortcut request that sent the screenshot hotkey and the msgScreenshot
	 * message that opens the shortcut dialog. It blocks a second request in the meantime.
	 */
	boolean screenshotPending;

	/**
	 * Icon for the startup-options submenu, decoded from the launching intent or taken from the
	 * small app icon.
	 */
	Bitmap programIcon;

	/**
	 * Drive slots fixed by letter: C and D hard disks, A floppy, E CD-ROM. loadDriveConfig fills
	 * them, and the mount and unmount methods keep them current.
	 */
	DriveConfig hardDiskC = new DriveConfig();
	DriveConfig hardDiskD = new DriveConfig();
	DriveConfig cdromDrive = new DriveConfig();
	DriveConfig floppyDrive = new DriveConfig();

	/**
	 * Up to three option labels passed by a launching app. An item's position here is its index
	 * for IDM_STARTUPOPTION0 + i.
	 */
	List<String> startupOptions = new ArrayList<String>();

	boolean isOpenFileLaunch;
	boolean isShortcutLaunch;
	boolean isLaunchedFlag;
	/**
	 * True when the config has a boot line. Mount methods then only write config lines without
	 * mounting live, getArguments enables exec mode, and the shortcut item is hidden.
	 */
	boolean hasBootOption;

    /**
     * Parsed state of one drive letter: kind, image or directory path, filesystem and optional
     * hard-disk geometry. It is rebuilt from config lines by loadDriveConfig and reset by
     * unmountDrive.
     */
    public static class DriveConfig {
        public enum DriveType {UNK, HD, FLOPPY, CDROM};

    	public DriveType type = DriveType.UNK;
        public String letter;
    	/**
    	 * Whether a matching mount line was found in the config, or a mount was issued in this
    	 * session.
    	 */
    	boolean mounted;
        public String path;
    	/**
    	 * Set when the mount line has "-fs fat". mountDrive then mounts the image under its letter
    	 * instead of a BIOS disk number.
    	 */
    	boolean isFat;
        boolean isDirectory;
        /**
         * True when the mount path spanned several space-separated tokens before "-t", or several
         * comma-separated images were mounted. The drives menu offers Floppy/CD Swap only when it
         * is set, and a path with spaces is never treated as a directory.
         */
        boolean hasSpaces;
    	/**
    	 * Geometry keyed by label, filled from the four comma-separated "-size" values. Empty
    	 * means default geometry.
    	 */
    	public Map<String,String> geometry = new HashMap<String,String>();

    	/**
    	 * Rebuilds the "-size" argument in the order it was parsed: sector bytes, sectors per
    	 * head, heads, cylinders. For example, a map holding 512, 63, 16, 142 yields
    	 * "512,63,16,142". Any missing entry throws, and mountDrive shows the message and aborts
    	 * the mount.
    	 */
    	public String getGeometry() throws Exception {
    		String value = geometry.get("Sect. Byte Size");
    		if (value == null)  throw new Exception("Geometry Error: Sector Byte Size");

    		String geom = value;

    		value = geometry.get("Sect. Per Head");
            if (value == null) throw new Exception("Geometry Error: Sector Per Head");

            geom += "," + value;

    		value = geometry.get("Heads");
            if (value == null) throw new Exception("Geometry Error: Heads");

            geom += "," + value;

    		value = geometry.get("Cylinders");
            if (value == null) throw new Exception("Geometry Error: Cylinders");

            geom += "," + value;

    		return geom;
    	}
    };

	/**
	 * Returns the running activity by casting the superclass's static mSingleton. It is only valid
	 * once that field holds an Ldosbox.
	 */
	public static Ldosbox getInstance() {
		return (Ldosbox) mSingleton;
	}

    /**
     * Scans the config for every line that mounts, selects or boots this drive. Each such line is
     * handed to transformLine, which gives back null for it.
     */
    private void removeDriveMounts(final DriveConfig drive) {

		KeyValueFile cfgFile = new KeyValueFile(new File(configFilePath), "=") {

			@Override
			protected boolean matchesLine(String line) {
				// Lines are compared trimmed, with whitespace runs collapsed and lowercased, so
				// "IMGMOUNT   C" still matches.
				line = line.trim().replaceAll("(\\s+)", " ").toLowerCase();

				String driveNumber = null;

				// Hard disks are also mounted by BIOS number, letter minus 'A': C gives "2" and D
				// gives "3", matching the numbers mountDrive writes.
				if (drive.letter.equals("C") || drive.letter.equals("D")) driveNumber = ""+(drive.letter.charAt(0) - 'A');

				// For letter C this matches "mount c…", "imgmount c…", "c:", "imgmount 2…" and
				// "boot -l c".
				boolean result = line.startsWith("mount "+drive.letter.toLowerCase()) ||
						line.startsWith("imgmount "+ drive.letter.toLowerCase()) ||
						line.startsWith(drive.letter.toLowerCase() + ":") ||
						(driveNumber != null && line.startsWith("imgmount "+ driveNumber)) ||
						line.startsWith("boot -l "+drive.letter.toLowerCase());

				return result;
			}

			@Override
			protected String transformLine(String line) {
				return null;
			}

		};

		try {
			// Errors while rewriting the file are only shown as a message. The drive fields are
			// still reset by the caller.
			cfgFile.transformLines();
		} catch (Exception e) {
			showMessage(e.getMessage());
		}
    }

	/**
	 * Runs on the background init thread. It copies the readme and default config from assets into
	 * the files dir, then fills the config's placeholders.
	 */
	private void installDefaults() throws Exception {

		fileInstaller.extractToFilesDir(new String[] {"README.txt","ldosbox.conf"});

		// ANDROID_SCALER becomes "none" and ANDROID_SDCARD becomes the app's external files
		// directory, so the default config points at storage that exists on this device.
		AssetExtractor.replaceStringsInFile(new File(defaultConfigPath), new String[] {"ANDROID_SCALER", "ANDROID_SDCARD"},
				new String[] {"none", getExternalFilesDir(null).getAbsolutePath()});

		defaultsInstalled = true;
	}

	/**
	 * Builds and shows the Create Shortcut dialog while the emulator is paused. The Create button
	 * hands the collected name, config, program, CD image and screenshot to createShortcut.
	 */
	private void showShortcutDialog() {

        // Local dialog class that keeps the values chosen so far (screenshot bitmap, CD path,
        // config path) as fields the button handlers below read and update.
        class ShortcutDialog extends ActionDialog {

        	Bitmap screenshot;
        	String screenshotPath;
        	String cdPath;
        	/**
        	 * Starts as the active config. The config chooser may replace it, and the other
        	 * choosers use its location as their start folder.
        	 */
        	String configFile = configFilePath;

        	public ShortcutDialog(Activity activity, int layout, String title, int[] buttonIds) {
				super(activity, layout, title, getResources().getDrawable(R.drawable.iconsmall), buttonIds);
			}

        	/**
        	 * Decodes the image file and scales it to fit a 128×128 box without distortion. If
        	 * decoding fails (null), the previous bitmap and button image stay.
        	 */
        	private void loadScreenshot(String filePath) {

    			screenshot = BitmapFactory.decodeFile(filePath);

    			if (screenshot != null) {
    				Bitmap bmp = screenshot;

    		 		Matrix mat = new Matrix();
    		 		RectF source = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());
    		 		RectF destination = new RectF(0, 0, 128, 128);
    				// CENTER uses one scale factor for both axes. A 320×200 capture scales by
    				// min(128/320, 128/200) = 0.4 to 128×80.
    				mat.setRectToRect(source, destination, Matrix.ScaleToFit.CENTER);

    				screenshot = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, true);
    				((ImageButton) findViewById(R.id.diagScImageSearch)).setImageBitmap(screenshot);
    			}
        	}

        	/**
        	 * Removes the capture file once it is loaded, since the scaled bitmap is what the
        	 * shortcut uses.
        	 */
        	private void deleteTempScreenshot() {
    			if (screenshotPath != null) {
    				File shot = new File(screenshotPath);
    				if (shot.exists()) shot.delete();
    			}
        	}

        	/**
        	 * Fills the dialog from the live session. It pre-fills the config path and app name
        	 * and, when a program is running, its name, path, screenshot and mounted CD.
        	 */
        	@Override
        	protected void initContent() {

    			((TextView) findViewById(R.id.diagScConfigFile)).setText(configFile);
    			((TextView) findViewById(R.id.diagScName)).setText(appName);

    			String runningProg = JavaInterface.getRunningProgram();

    			// Without a running program, the name stays the app name and the program and
    			// screenshot fields stay empty.
    			if (runningProg != null) {
    				String name = getProgramName(runningProg);
    				if (name != null) {
    					((TextView) findViewById(R.id.diagScName)).setText(name);
    				}
    				((TextView) findViewById(R.id.diagScProgram)).setText(runningProg);

    		    	screenshotPath = JavaInterface.getScreenshotPath();

    				loadScreenshot(screenshotPath);

    		    	if (cdromDrive.mounted) {
    		    		cdPath = cdromDrive.path;
    					((ImageButton) findViewById(R.id.diagScCDSearch)).setImageResource(R.drawable.cdrom_inserted);
    				}

    				// Runs after loadScreenshot, so the file is no longer needed. It runs even if
    				// decoding failed.
    				deleteTempScreenshot();
    			}
        	}

        };

        final ShortcutDialog dialog= new ShortcutDialog(this, R.layout.dialog_shortcut, "Create Shortcut", new int[] {R.id.diagScButCreateSC,
        		R.id.diagScSearch, R.id.diagScImageSearch, R.id.diagScCDSearch});

        // Pauses native execution while the dialog is open. Only the negative button resumes it in
        // the listener below.
        nativePause(false);

        // The returned flag is createShortcut's result for the Create button and false for the
        // chooser buttons and Cancel.
        dialog.showWithListener(new ActionDialog.ActionListener() {

        	@Override
        	public boolean onAction(int buttonId) {

        		boolean result = false;

        		switch (buttonId) {
        		// Cancel resumes the emulator paused before the dialog was shown.
        		case DialogInterface.BUTTON_NEGATIVE:
        			SDLActivity.nativeResume();
        			break;

        		case R.id.diagScButCreateSC:
        	        String name = ((TextView) dialog.findViewById(R.id.diagScName)).getText().toString();

        	        String configFile = ((TextView) dialog.findViewById(R.id.diagScConfigFile)).getText().toString();

        	        String program =  ((TextView) dialog.findViewById(R.id.diagScProgram)).getText().toString();

        	        boolean copy =  ((CheckBox) dialog.findViewById(R.id.diagScCheckCopy)).isChecked();

        	        // Reads the current text fields, so edits the user typed in the dialog take
        	        // precedence over the pre-filled values.
        	        result = createShortcut(name, configFile, dialog.cdPath, program, copy, dialog.screenshot);

        			break;

        		case R.id.diagScCDSearch:
        			// Opens in the current CD image's folder if one is chosen, otherwise at the
        			// config file, and lists only .iso and .cue files.
        			FileChooser cdChooser = new FileChooser(mSingleton, new File(dialog.cdPath != null ? dialog.cdPath : configFilePath),
        				getResources().getDrawable(R.drawable.cdrom));

        			cdChooser.setExtensionFilters(new String[] {".iso",".cue"});
        			cdChooser.setFileSelectedListener(new FileSelectedListener() {

        				@Override
        				public void onFileSelected(File file) {
        					dialog.cdPath = file.getAbsolutePath();
        					((ImageButton) dialog.findViewById(R.id.diagScCDSearch)).setImageResource(R.drawable.cdrom_inserted);
        				}

        			});

        			// Cancelling the chooser clears any CD choice, so the shortcut then carries no
        			// cdromPath.
        			cdChooser.setCancelListener(new FileChooser.CancelListener() {

        				@Override
        				public void onCancelled() {
        					dialog.cdPath = null;
        					((ImageButton) dialog.findViewById(R.id.diagScCDSearch)).setImageResource(R.drawable.cdrom);
        				}

        			});

        			cdChooser.show();
        			break;

        		// A chosen PNG replaces the captured screenshot as the shortcut icon. It goes
        		// through the same 128×128 scaling.
        		case R.id.diagScImageSearch:
        			FileChooser imageChooser = new FileChooser(mSingleton, new File(dialog.configFile),
        				getResources().getDrawable(R.drawable.iconsmall));

        			imageChooser.setExtensionFilters(new String[] {".png"});
        			imageChooser.setFileSelectedListener(new FileSelectedListener() {

        				@Override
        				public void onFileSelected(File file) {
        					dialog.loadScreenshot(file.getAbsolutePath());
        				}

        			});

        			imageChooser.show();
        			break;

        		// Choosing another .conf updates both the field and dialog.configFile, so later
        		// choosers start in that file's folder.
        		case R.id.diagScSearch:
        			FileChooser confChooser = new FileChooser(mSingleton, new File(dialog.configFile),
        					getResources().getDrawable(R.drawable.iconsmall));

        			confChooser.setExtensionFilters(new String[] {".conf"});
        			confChooser.setFileSelectedListener(new FileSelectedListener() {

        				@Override
        				public void onFileSelected(File file) {
        					dialog.configFile = file.getAbsolutePath();
        					((TextView) dialog.findViewById(R.id.diagScConfigFile)).setText(dialog.configFile);
        				}

        			});

        			confChooser.show();
        			break;
        		}

        		return result;
        	}

        });
	}

	/**
	 * Set by another app that starts this activity with its own config, icon and options.
	 */
	protected boolean readLaunchedFlag() {
		return getIntent().getBooleanExtra("launched", false);
	}

	protected boolean readShortcutFlag() {
		return getIntent().getBooleanExtra("shortcut", false);
	}

	/**
	 * True for VIEW or EDIT intents that carry a data URI. getArguments then runs that file
	 * directly.
	 */
	protected boolean readOpenFileFlag() {

		String action = getIntent().getAction();

		boolean result = action.equals(Intent.ACTION_VIEW) || action.equals(Intent.ACTION_EDIT);

		if (result) result = getIntent().getData() != null;

		return result;
	}

	/**
	 * For launched starts only: decodes the passed icon bytes (or uses the small app icon) and
	 * collects menuOption0..2. No more than three options are read, matching the three
	 * startup-option menu ids.
	 */
	protected void readLaunchOptions() {
		if (isLaunchedFlag) {

			if (getIntent().hasExtra("programIcon")) {
				byte[] bytes = getIntent().getByteArrayExtra("programIcon");
				programIcon = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}
			else {
				programIcon = BitmapFactory.decodeResource(getResources(), R.drawable.iconsmall);
			}

			if (getIntent().getStringExtra("menuOption0") != null) startupOptions.add(getIntent().getStringExtra("menuOption0"));
			if (getIntent().getStringExtra("menuOption1") != null) startupOptions.add(getIntent().getStringExtra("menuOption1"));
			if (getIntent().getStringExtra("menuOption2") != null) startupOptions.add(getIntent().getStringExtra("menuOption2"));
		}
	}

	/**
	 * Resolves the config path in priority order: the cfgFilePath extra for shortcut or launched
	 * starts, then the first line of the private file config.cfg, then defaultConfigPath.
	 */
	protected String readConfigPath() {

		String path = null;

		if (isShortcutLaunch || isLaunchedFlag) {

			path = getIntent().getStringExtra("cfgFilePath");

			if (path != null) return path;
		}

		BufferedReader in = null;

		try {
			// config.cfg is written by writeConfigPath. A missing file raises an IOException,
			// which is swallowed, so path stays null.
			FileInputStream fis = openFileInput("config.cfg");
	        in = new BufferedReader (new InputStreamReader (fis));
	        path  = in.readLine();
		}
		catch (IOException e) {
		}
		finally {
		    if (in != null) {
		    	try {
		    		in.close();
		    	}
		    	catch (IOException e) {}
		    }
		}

		// An empty first line counts as missing, as does an absent file.
		if (path == null || path.length() == 0) {
			path = defaultConfigPath;
		}

		return path;
	}

	/**
	 * Order: the user's stored workingDir setting, then the launcher's workingDirPath extra, then
	 * the external files dir for the default config, or else the config's own folder.
	 */
	protected String readWorkingDir() {

		String result = getSetting("workingDir");

		// if null workingDir has never been set by user

		if (result == null) {

			result = getIntent().getStringExtra("workingDirPath");

			if (result == null) {

				if (configFilePath.equals(defaultConfigPath))
					result = getExternalFilesDir(null).getAbsolutePath();
				else
					result = configDir;
			}
		}

		return result;
	}

	/**
	 * Shortcut and launched starts use the passed appName, and the app label otherwise.
	 * getSettingsFileName also derives the settings file name from this.
	 */
	protected String readAppName() {

		String name = null;

		if (isShortcutLaunch || isLaunchedFlag) {

			name = getIntent().getStringExtra("appName");

			if (name != null) return name;
		}

		name = getResources().getString(R.string.app_name);

		return name;
	}

	/**
	 * Falls back to the default config when the resolved path is gone, and stores that fallback so
	 * the next start uses it too.
	 */
	protected void checkConfigExists() {
		// If configuration not exists fallback to default

		if (!new File(configFilePath).exists()) {
			showMessage("Config file "+configFilePath+" not found!");
			configFilePath = defaultConfigPath;
			// writeConfigPath deletes config.cfg when given the default path, so this erases the
			// stale choice.
			writeConfigPath(configFilePath);
		}
	}

	/**
	 * Edits the [sblaster] section. The type is always forced to sb16 before display, and the
	 * whole entry set is written back only when the dialog reports changes.
	 */
	void showSoundBlasterDialog() {

		String[] keys = new String[] {"sbtype", "irq", "dma", "hdma", "oplmode", "oplemu"};

		final LinkedHashMap<String, String> sbConfig = readSection("[sblaster]", keys);

		// Written back with the other entries, so enabling Sound Blaster through this dialog
		// always stores sbtype=sb16.
		sbConfig.put("sbtype", "sb16");

		KeyValueEditorDialog dialog = new SoundBlasterDialog(this, this, sbConfig) {
			@Override
			public void onValueModified(String key, String value) {
				// Keeps the emulation setting consistent with the OPL mode: "none" turns emulation
				// off, and any other mode resets it to "default".
				if (key.equals("oplmode")) {
					if (value.equals("none")) sbConfig.put("oplemu", "none");
					else sbConfig.put("oplemu", "default");
				}
			}

			@Override
			protected void onEntriesChanged(LinkedHashMap<String, String> entries) {
				// writeSection replaces values only on keys already present in the section. Keys
				// missing from the file are not added.
				writeSection("[sblaster]", entries);
				configChanged = true;
			}

			@Override
			protected String validate(String key, String value) {
		    	// Returning null accepts every value unchecked.
		    	return null;
			}
		};

		dialog.setEntries(sbConfig);
		dialog.setTitle("Sound Blaster");
		dialog.setIcon(R.drawable.sound);
		dialog.show();
	}

	/**
	 * Same flow as the Sound Blaster editor, for the [gus] section's base, IRQ and DMA keys,
	 * without any forced value.
	 */
	void showGusDialog() {

		String[] keys = new String[] {"gusbase", "gusirq", "gusdma"};

		final LinkedHashMap<String, String> gusConfig = readSection("[gus]", keys);

		KeyValueEditorDialog dialog = new GusDialog(this, this, gusConfig) {
			@Override
			public void onValueModified(String key, String value) {
			}

			@Override
			protected void onEntriesChanged(LinkedHashMap<String, String> entries) {
				writeSection("[gus]", entries);
				configChanged = true;
			}

			@Override
			protected String validate(String key, String value) {
				return null;
			}

		};

		dialog.setEntries(gusConfig);
		dialog.setTitle("Gravis Ultrasound");
		dialog.setIcon(R.drawable.sound);
		dialog.show();
	}

	/**
	 * Presses Ctrl, taps F5 and releases Ctrl, so the emulator sees F5 with Ctrl held. The
	 * Screenshot item and shortcut creation both use this combo.
	 */
	void sendKeyCombo() {
		onNativeKeyDown(KeyEvent.KEYCODE_CTRL_LEFT);
		onNativeKeyDown(KeyEvent.KEYCODE_F5);
		onNativeKeyUp(KeyEvent.KEYCODE_F5);
		onNativeKeyUp(KeyEvent.KEYCODE_CTRL_LEFT);
	}

    /**
     * Clears all submenu flags, marks the drives level and closes the options menu with the reopen
     * flag, so canOpen builds the drives list next.
     */
    public void openDrivesMenu() {
    	resetMenuState();
    	drivesMenuOpen = true;
        optionsMenu.dismissWith(true);
    }

	/**
	 * Shows the tutorial page in an in-app web dialog. A malformed URL only produces a message.
	 */
	void showTutorial() {

		try {
			URL url = new URL("https://www.dosbox.com/wiki/Basic_Setup_and_Installation_of_DosBox");

			new WebPageDialog(this, "Dosbox Tutorial", url).show();

		} catch (MalformedURLException e) {

			showMessage(e.getMessage());
		}
	}

	/**
	 * Opens the EditConfig activity in "config" mode on the active file.
	 */
	protected void editConfig () {

	  Log.d (getClass ().getName (), "editConfig");

	  Intent intent = new Intent (this, EditConfig.class);

		intent.putExtra ("viewType", "config");
		intent.putExtra ("cfgFilePath", configFilePath);

		startActivity (intent);
	}

	/**
	 * Lets the user pick another .conf. It only stores the choice through writeConfigPath, so the
	 * running session keeps its config until restart, and configChanged triggers the restart
	 * notice.
	 */
	protected void newConfig () {

		String dir = defaultConfigPath;

		FileChooser fileChooser = new FileChooser(this, new File(dir),
				getResources().getDrawable(R.drawable.config_new));

		fileChooser.setExtensionFilters(new String[] {".conf"});
		fileChooser.setFileSelectedListener(new FileSelectedListener() {

			@Override
			public void onFileSelected(File file) {

				String filePath = file.getAbsolutePath();

				writeConfigPath(filePath);
				configChanged = true;
			}

		});

		fileChooser.show();
	}

	/**
	 * About dialog body: the host CPU ABI followed by fixed credits.
	 */
	protected String getAboutText() {

		String text = "Host CPU type: "+ ValidityItf.getCurrentABI();

		text += "\n\nThanks to:\nSDL (libsdl.org)\nDosBox (dosbox.com)\nFree icons authors (iconarchive.com)\n\nPorting by Alex M.";

		return text;
	}

	/**
	 * Opens EditConfig in "help" mode on a help file in the private files dir, named by a string
	 * resource.
	 */
	protected void helpConfig () {

		Log.d (getClass ().getName (), "helpConfig");

		Intent intent = new Intent (this, EditConfig.class);

		intent.putExtra ("viewType","help");

		String fileName = getFilesDir().getAbsolutePath()+"/"+getResources().getString(R.string.help_cfg_file_name);

		intent.putExtra ("helpCfgFilePath", fileName);

		startActivity (intent);
	}

    /**
     * In multi-window mode the PC keyboard needs the global switch, the window switch and a window
     * diagonal of at least minTabletDiagonal. Otherwise only the global switch counts.
     */
    boolean isPcKeyboardActive() {
    	return isMultiWindow() ? pcKeyboardEnabled && pcKeyboardWindowEnabled && (getWindowDiagonal() >= minTabletDiagonal) :
			pcKeyboardEnabled;
    }

	/**
	 * Copies the emulator's Caps, Num and Scroll Lock states to the overlay before showing it, so
	 * its indicators match.
	 */
	protected void refreshKeyboardState() {

		pcKeyboard.setCapsLock(JavaInterface.getCapsLock());
		pcKeyboard.setNumLock(JavaInterface.getNumLock());
		pcKeyboard.setScrollLock(JavaInterface.getScrollLock());
		pcKeyboard.show();
	}

    /**
     * Collects the values of the given keys inside one section into an ordered map. The map is
     * filled as a side effect of scanning, and null is returned on a read error.
     */
    LinkedHashMap<String, String> readSection(final String section, final String[] keys) {

    	final LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();

		KeyValueFile cfgFile = new KeyValueFile(new File(configFilePath), "=") {

			boolean inSection = false;

			@Override
			protected boolean matchesLine(String line) {

				// Keys are parsed from the lowercased line, so the keys array and the section name
				// must be lowercase to match, e.g. "[mixer]".
				line = line.trim().replaceAll("(\\s+)", " ").toLowerCase();

				boolean result = false;

				// The header line itself only arms the scan. Keys before it are ignored even if
				// they have the same name.
				if (line.startsWith(section)) {
					inSection = true;
				} else if (inSection) {
					// The next header after the section is reported as the match. Lines after that
					// point are not collected into the map.
					if (line.startsWith("[")) {
						result = true;
					}
					else {
						String key = parseKey(line);
						if (Arrays.asList(keys).contains(key)) {
							String value = parseValue(line);
							map.put(key, value);
						}
					}
				}

				return result;
			}
		};

		try {
			// The boolean result is ignored. Only the map built during the scan matters.
			cfgFile.hasMatchingLine();

		} catch (Exception e) {
			showMessage(e.getMessage());
			// Callers receive null here and pass it straight into the editor dialogs.
			return null;
		}

		return map;
	}

    /**
     * Rewrites key=value lines inside one section with the map's values. Other lines are not
     * matched and are never handed to transformLine.
     */
    void writeSection(final String section, final Map<String, String> map) {

		KeyValueFile cfgFile = new KeyValueFile(new File(configFilePath), "=") {

			boolean inSection = false;

			@Override
			protected boolean matchesLine(String line) {

				boolean result = true;

				// Matching is against the raw line: the header must start at column 0 with the
				// same case as the given section name.
				if (!inSection && line.startsWith(section)) {
					inSection = true;
				} else if (inSection) {
					// Reaching any other header ends the section. Lines from then on are not
					// matched.
					if (line.startsWith("["))
						inSection = false;
					else
						return result;
				}

				return false;
			}

			@Override
			protected String transformLine(String line) {

				// Matched lines come back normalized and lowercased even when their key is not in
				// the map.
				line = line.trim().replaceAll("(\\s+)", " ").toLowerCase();

				String key = parseKey(line);

				if (map.containsKey(key)) {
					// Substitute the new value
					String newVal = map.get(key);
					line = replaceValue(line, key, newVal);
				}

				return line;
			}

		};

		try {
			cfgFile.transformLines();
		} catch (Exception e) {
			showMessage(e.getMessage());
		}
	}

	/**
	 * Fills one drive slot from the first config line that mounts that letter with a kind that
	 * fits the slot. When none is found, it marks the slot unmounted with the slot's default kind.
	 */
	void loadDriveConfig(final String letter, final DriveConfig drive) {

		drive.letter = letter;

		KeyValueFile cfgFile = new KeyValueFile(new File(configFilePath), "=") {

			@Override
			protected boolean matchesLine(String line) {
				boolean result = false;

				line = line.trim().replaceAll("(\\s+)", " ");

				// Blank lines are skipped before tokenizing, so tokens[0] always exists past this
				// point.
				if (line.length() == 0) return result;

				String[] tokens = line.split(" ");

				// The line is split on single spaces after collapsing whitespace. For example,
				// "imgmount 2 /sd/hd.img -t hdd -fs none -size 512,63,16,142" gives
				// tokens[0]="imgmount", tokens[1]="2".
				boolean isMount = ((tokens[0].equalsIgnoreCase("mount") || tokens[0].equalsIgnoreCase("imgmount")) && tokens[1].equalsIgnoreCase(letter));

				// C and D may also be mounted by BIOS number, C as "2" and D as "3". This lets the
				// example line above count as drive C.
				if (!isMount && tokens[0].equalsIgnoreCase("imgmount") && (letter.equals("C") || letter.equals("D"))) {
					String driveNumber = ""+(letter.charAt(0) - 'A');
					if (tokens[1].equals(driveNumber)) isMount = true;
				}

				if (isMount) {

					// A mount line without a path token is never a match.
					if (tokens.length >= 3) {

						// Extract drive path, check if contains spaces

						drive.path = tokens[2];
						boolean hasSpaces = false;
						// Joins tokens up to "-t" into the path. "imgmount a /sd/d1.img /sd/d2.img
						// -t floppy" yields path "/sd/d1.img /sd/d2.img" with hasSpaces set.
						for (int i = 3; i < tokens.length; i++) {
							if (tokens[i].equalsIgnoreCase("-t"))
								break;
							else {
								drive.path += " " + tokens[i];
								hasSpaces = true;
							}
						}

						drive.hasSpaces = hasSpaces;

						// A multi-token path is never checked as a directory. A single token is a
						// directory only if it exists as one on the device.
						if (hasSpaces) drive.isDirectory = false;
						else {
							File check = new File(drive.path);
							drive.isDirectory = check.isDirectory();
						}

						int index;

						// index ends one past "-t". If "-t" is absent it ends at tokens.length,
						// and the else branch below then assumes a hard disk.
						for (index = 0; index < tokens.length; index++) {
							if (tokens[index].equalsIgnoreCase("-t")) {
								index++;
								break;
							}
						}

						// An unknown type word leaves the previous type unchanged. A missing "-t"
						// means HD.
						if (index > 0 && index < tokens.length) {
							if (tokens[index].equalsIgnoreCase("floppy")) drive.type = DriveConfig.DriveType.FLOPPY;
							else if (tokens[index].equalsIgnoreCase("cdrom")) drive.type = DriveConfig.DriveType.CDROM;
							else if (tokens[index].equalsIgnoreCase("hdd")) drive.type = DriveConfig.DriveType.HD;
						}
						else
							drive.type = DriveConfig.DriveType.HD;

						// Filesystem and geometry options only matter for image files. Directory
						// mounts skip them.
						if (!drive.isDirectory) {

							for (index = 0; index < tokens.length; index++) {
								if (tokens[index].equalsIgnoreCase("-fs")) {
									index++;
									break;
								}
							}

							// "-fs iso" overrides the type to CDROM. "-fs fat" marks the image as
							// FAT-formatted.
							if (index > 0 && index < tokens.length) {
								if (tokens[index].equalsIgnoreCase("fat")) drive.isFat = true;
								else if (tokens[index].equalsIgnoreCase("iso")) drive.type = DriveConfig.DriveType.CDROM;
							}

							for (index = 0; index < tokens.length; index++) {
								if (tokens[index].equalsIgnoreCase("-size")) {
									index++;
									break;
								}
							}

							// "-size" must give exactly four comma-separated values. Anything else
							// shows an error dialog and ends this line's check early.
							if (index > 0 && index < tokens.length) {
								String val = tokens[index];
								String[] geom = val.split(",");

								// Returns isMount, which is true here, so the line counts as the
								// drive's mount with no geometry and the kind checks below
								// skipped.
								if (geom.length != 4) {
									showErrorDialog("Geometry Wrong: "+val);
									return isMount;
								}

								// Geometry values order in cfg file
								drive.geometry.put("Sect. Byte Size", geom[0]);
								drive.geometry.put("Sect. Per Head", geom[1]);
								drive.geometry.put("Heads", geom[2]);
								drive.geometry.put("Cylinders", geom[3]);
							}
						}

						// Kind must fit the slot: C/D hard disk, A floppy, E CD-ROM. For example,
						// "mount c /sd -t cdrom" leaves drive C unmatched.
						if ((letter.equals("C") || letter.equals("D")) && drive.type != DriveConfig.DriveType.HD) return result;

						if (letter.equals("A") && drive.type != DriveConfig.DriveType.FLOPPY) return result;

						if (letter.equals("E") && drive.type != DriveConfig.DriveType.CDROM) return result;

						result = true;
					}
				}

				return result;
			}
		};

		try {
			// mounted is exactly whether some line passed the checks. Path and flags parsed from
			// rejected lines stay in the object.
			drive.mounted = cfgFile.hasMatchingLine();

			// Unmounted slots still get a kind, so the drive dialog and mount methods know what to
			// offer.
			if (!drive.mounted) {
				if (letter.equals("C") || letter.equals("D")) drive.type = DriveConfig.DriveType.HD;
				else if (letter.equals("A")) drive.type = DriveConfig.DriveType.FLOPPY;
				else if (letter.equals("E")) drive.type = DriveConfig.DriveType.CDROM;
			}

		} catch (Exception e) {
			showMessage(e.getMessage());
		}
	}

	@Override
	public void onMenuClosed(ChoiceMenu menu, boolean shouldReopen) {
		super.onMenuClosed(menu, shouldReopen);

		if (configChanged) {
			showToast("Config. param changed. Please restart app", false, Color.YELLOW, Color.BLACK);
			configChanged = false;
		}
	}

	/**
	 * Always unmounts in the running emulator. The config lines for the drive are removed only
	 * when asked, and that raises configChanged.
	 */
	void unmountDrive(DriveConfig drive, boolean removeConfigLine) {

		// Always unmount
		mountCommand("mount -u " + drive.letter);

		if (removeConfigLine) {

			removeDriveMounts(drive);

			configChanged = true;
		}

		// Resets everything parsed about the image, but keeps letter and type so the slot can be
		// mounted again.
		drive.mounted = false;
		drive.path = null;
		drive.geometry.clear();
		drive.isFat = false;
		drive.isDirectory = false;
		drive.hasSpaces = false;
	}

	/**
	 * Installs a home-screen shortcut whose intent restarts this activity with name, config,
	 * program and CD path. Returns false only when copying the config fails or the target already
	 * exists.
	 */
	protected boolean createShortcut(String name, String cfgFile, String cdFile, String exeFile, boolean copyCfgFile, Bitmap bitmap) {

		Log.d (getClass ().getName (), "createShortcut");

		// Relative names are taken to be in the current config's folder, e.g. "game.conf" becomes
		// configDir + "/game.conf".
		if (!cfgFile.startsWith("/")) cfgFile = configDir +"/"+cfgFile;

		if (copyCfgFile) {

			try {
				File myFile = new File(cfgFile);

				// The copy never overwrites an existing file. An existing target aborts the whole
				// shortcut.
				if (myFile.exists()) {
					showMessage("File already exists!\nCopy Aborted");
					return false;
				}

				myFile.createNewFile();

				FileReader fileIn = new FileReader(configFilePath);
				FileWriter fileOut = new FileWriter(myFile);

				char[] buf = new char[1024];
				int n;

				while ((n = fileIn.read(buf, 0, buf.length)) != -1) {
					fileOut.write(buf, 0, n);
				}

				fileOut.close();
				fileIn.close();
			}
			catch (IOException e) {
				showMessage(e.getMessage());
				return false;
			}
		}

		// These extras are read back at the next start: "shortcut" by readShortcutFlag, appName by
		// readAppName, cfgFilePath by readConfigPath, programPath and cdromPath by getArguments.
		Intent shortcutIntent = new Intent(getApplicationContext(), Ldosbox.class);

		shortcutIntent.putExtra("shortcut", true);
		shortcutIntent.putExtra("appName", name);
		shortcutIntent.putExtra("cfgFilePath", cfgFile);

		// The program path is stored with DOS separators, which getArguments splits on.
		if (exeFile != null && exeFile.length() > 0) exeFile = exeFile.replace("/", "\\");

		shortcutIntent.putExtra("programPath", exeFile);
		shortcutIntent.putExtra("cdromPath", cdFile);

		Intent intent = new Intent();

		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);

		int image;

		// Without a screenshot, the icon is a bundled image: the program icon when a program path
		// is set, the app icon otherwise.
		if (bitmap == null) {

			image = exeFile.length() > 0 ? R.drawable.iconprog : R.drawable.icon;

			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext
					(getApplicationContext(), image));

		}
		else {

			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);

		}

		// Uses the launcher's install-shortcut broadcast, with the target intent and name as
		// extras.
		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

		getApplicationContext().sendBroadcast(intent);

		return true;
	}

	/**
	 * Reports whether any config line starts with "boot". When a buffer is passed, it appends the
	 * boot drive: "A" for lines with fewer than three tokens, or the upper-cased letter after
	 * "-l".
	 */
	boolean readBootOption(final StringBuffer drive) {
		boolean result = false;

		KeyValueFile cfgFile = new KeyValueFile(new File(configFilePath), "=") {

			@Override
			protected boolean matchesLine(String line) {
				line = line.trim().replaceAll("(\\s+)", " ").toLowerCase();
				boolean result = line.startsWith("boot");

				if (result && drive != null) {
					String[] tokens = line.split(" ");
					// "boot" alone appends "A", "boot -l c" appends "C". A three-token line
					// without "-l" appends nothing.
					if (tokens.length < 3) drive.append("A");
					else if (tokens[1].equals("-l")) drive.append(tokens[2].toUpperCase());
				}

				return result;
			}

		};

		try {
			result = cfgFile.hasMatchingLine();
		} catch (Exception e) {
			showMessage(e.getMessage());
		}

		return result;
	}

    /**
     * Builds the menu level picked by the open flag. Each branch clears the flags, leaves the
     * parent's flag set (or none, for top levels) so the next call builds the parent, and asks the
     * menu to reopen. With no flag set, the superclass builds the root menu.
     */
    @Override
    public boolean canOpen(ChoiceMenu menu) {

        // Top settings level. It sets no parent flag, so the following call falls through to the
        // root menu.
        if (settingsMenuOpen) {

            resetMenuState();
            menu.setPendingReopen(true);

            menu.clear();

            // Drive management is hidden for file-open and launched starts, whose drives come from
            // elsewhere.
            if (! isOpenFileLaunch && ! isLaunchedFlag) {
            	ChoiceItem item = menu.addItem(0, IDM_DRIVES, 0, "Drives");
            	item.markAsSubmenu();
            	item.setIcon(R.drawable.drives);
            }

            ChoiceItem item = menu.addItem(0, IDM_OPTIONS, 0, "Options");
            item.setIcon(R.drawable.options);
            item.markAsSubmenu();

            item = menu.addItem(0, IDM_CONFIG, 0, "Configuration");
            item.markAsSubmenu();
            item.setIcon(R.drawable.config);

            // No shortcut item when the config boots a disk or another app launched this activity.
            if (! hasBootOption && ! isLaunchedFlag) {
            	menu.addItem(0, IDM_SHORTCUT, 0, "Create Shortcut").setIcon(R.drawable.iconmenu);
            }

            menu.addItem(0, IDM_ABOUT, 0, "About").setIcon(R.drawable.about);

            return true;

        } else if (optionsMenuOpen) {

            // Options is a child of settings, so settings stays flagged as the next level to
            // build.
            resetMenuState();
            settingsMenuOpen = true;
            menu.setPendingReopen(true);

            menu.clear();

            // In multi-window mode the item appears only if the PC keyboard is enabled globally,
            // and its check mark then reflects the window setting.
            if (!isMultiWindow() || pcKeyboardEnabled) {

            	ChoiceItem item = menu.addItem(0, IDM_QWERTY, 0, "PC Keyboard");
            	item.setCheckable(true);
            	item.setChecked(isMultiWindow() ? pcKeyboardWindowEnabled : pcKeyboardEnabled);
            	item.setIcon(R.drawable.qwerty);
            }

            ChoiceItem item = menu.addItem(0, IDM_FASTKEYB, 0, "Fast Keyb. Open");
            item.setCheckable(true);
            item.setChecked(fastKeybLand);
            item.setIcon(R.drawable.qwerty);

            // Full Keypad only makes sense with both the mouse pad and key pad in use.
            if (mousePadEnabled && keyPadEnabled) {

            	item = menu.addItem(0, IDM_FULLKEYPAD, 0, "Full Keypad");
            	item.setCheckable(true);
            	item.setChecked(fullKeypad);
            	item.setIcon(R.drawable.sdl_keypad);
            }

        } else if (runMenuOpen) {

            resetMenuState();
            menu.setPendingReopen(true);

            menu.clear();

            menu.addItem(0, IDM_INCCYCLES, 0, "Cycles +").setIcon(R.drawable.cycles_plus);

            menu.addItem(0, IDM_DECCYCLES, 0, "Cycles -").setIcon(R.drawable.cycles_minus);

            menu.addItem(0, IDM_INCFRAMESKIP, 0, "Frameskip +").setIcon(R.drawable.skip_plus);

            menu.addItem(0, IDM_DECFRAMESKIP, 0, "Frameskip -").setIcon(R.drawable.skip_minus);

            menu.addItem(0, IDM_SCREENSHOT, 0, "Screenshot").setIcon(R.drawable.screenshot);

        } else if (configMenuOpen) {
        	// First sub menu on settings menu

            resetMenuState();
            // Configuration is also a child of settings.
            settingsMenuOpen = true;
            menu.setPendingReopen(true);

            menu.clear();

            ChoiceItem item = menu.addItem(0, IDM_SYSTEM, 0, "Config. System");
            item.markAsSubmenu();
            item.setIcon(R.drawable.cfg_system);

            item = menu.addItem(0, IDM_SCREEN, 0, "Config. Screen");
            item.markAsSubmenu();
            item.setIcon(R.drawable.cfg_screen);

            item = menu.addItem(0, IDM_SOUND, 0, "Config. Sound");
            item.markAsSubmenu();
            item.setIcon(R.drawable.sound);

            if (! isLaunchedFlag) {
            	item = menu.addItem(0, IDM_EDITCONFIG, 0, "Manual Config.");
            	item.markAsSubmenu();
            	item.setIcon(R.drawable.config_manual);
            }

            menu.addItem(0, IDM_TUTORIAL, 0, "Dosbox Tutorial").setIcon(R.drawable.tutorial);

            // Only launched starts can choose a working directory here. Other starts derive it in
            // readWorkingDir.
            if (isLaunchedFlag) menu.addItem(0, IDM_WORKINGDIR, 0, "Set Working Directory").setIcon(R.drawable.work_dir);

        } else if (cpuMenuOpen) {
        	// Sub menu on configuration menu

            resetMenuState();
            // System, screen, sound and manual-config levels all return to the configuration
            // level.
            configMenuOpen = true;
            menu.setPendingReopen(true);

            menu.clear();

            menu.addItem(0, IDM_CYCLES, 0, "CPU Cycles").setIcon(R.drawable.cycles);

            if (! isLaunchedFlag) {
            	menu.addItem(0, IDM_MACHINETYPE, 0, "Machine Type").setIcon(R.drawable.iconmenu);
            	menu.addItem(0, IDM_CORETYPE, 0, "Core Type").setIcon(R.drawable.iconmenu);
            	menu.addItem(0, IDM_CPUTYPE, 0, "CPU Type").setIcon(R.drawable.cpu);
            	menu.addItem(0, IDM_MEMSIZE, 0, "RAM Size").setIcon(R.drawable.ram);
            	menu.addItem(0, IDM_MEMTYPE, 0, "Memory Type").setIcon(R.drawable.ram);
            }

        } else if (screenMenuOpen) {

            resetMenuState();
            configMenuOpen = true;
            menu.setPendingReopen(true);

            menu.clear();

            menu.addItem(0, IDM_MOUSESENS, 0, "Mouse Sensitivity").setIcon(R.drawable.mouse);
    		menu.addItem(0, IDM_SCALERTYPE, 0, "Scaler").setIcon(R.drawable.scaler);
    		menu.addItem(0, IDM_FRAMESKIP, 0, "Frameskip").setIcon(R.drawable.image);
    		menu.addItem(0, IDM_ASPECT, 0, "Aspect").setIcon(R.drawable.image);

        } else if (soundMenuOpen) {

            resetMenuState();
            configMenuOpen = true;
            menu.setPendingReopen(true);

            menu.clear();

			menu.addItem(0, IDM_VOLUME, 0, "Volume Master").setIcon(R.drawable.sound);
			menu.addItem(0, IDM_MIXERPARAM, 0, "Mixer Params").setIcon(R.drawable.sound_setting);

			if (!isLaunchedFlag) menu.addItem(0, IDM_SOUNDDEVICES, 0, "Sound Devices").setIcon(R.drawable.sound);

        } else if (editConfigMenuOpen) {

            resetMenuState();
            configMenuOpen = true;
            menu.setPendingReopen(true);

            menu.clear();

			menu.addItem(0, IDM_EDIT, 0, "Edit Config.").setIcon(R.drawable.config_edit);

			// Changing the config file is offered only when the path did not come from a shortcut
			// or an opened file.
			if (! isShortcutLaunch && ! isOpenFileLaunch) menu.addItem(0, IDM_NEW, 0, "Change Config.").setIcon(R.drawable.config_new);

			menu.addItem(0, IDM_HELP, 0, "Help").setIcon(R.drawable.config_help);

        } else if (drivesMenuOpen) {

            resetMenuState();
            settingsMenuOpen = true;
            menu.setPendingReopen(true);

            menu.clear();

			menu.addItem(0, IDM_HARDDISKC, 0, "Hard Disk C").setIcon(hardDiskC.mounted ? R.drawable.disk_inserted : R.drawable.disk);

			menu.addItem(0, IDM_HARDDISKD, 0, "Hard Disk D").setIcon(hardDiskD.mounted ? R.drawable.disk_inserted : R.drawable.disk);

			menu.addItem(0, IDM_FLOPPYDISK, 0, "Floppy").setIcon(floppyDrive.mounted ? R.drawable.floppy_inserted : R.drawable.floppy);

			menu.addItem(0, IDM_CDROMDISK, 0, "CD Rom").setIcon(cdromDrive.mounted ? R.drawable.cdrom_inserted : R.drawable.cdrom);

        	// Swap items appear only for drives holding several images, see DriveConfig.hasSpaces.
        	if (floppyDrive.hasSpaces) menu.addItem(0, IDM_SWAP_FLOPPY, 0, "Floppy Swap").setIcon(R.drawable.floppy_swap);

        	if (cdromDrive.hasSpaces) menu.addItem(0, IDM_SWAP_CDROM, 0, "CD Swap").setIcon(R.drawable.cdrom_swap);

        } else if (startupMenuOpen) {

        	resetMenuState();
            menu.setPendingReopen(true);

            menu.clear();

            // Item ids follow the option's position, so IDM_STARTUPOPTION0 + 1 selects
            // startupOptions.get(1).
            for (int i = 0; i < startupOptions.size(); i++) {
            	menu.addItem(0, IDM_STARTUPOPTION0 + i, 0, startupOptions.get(i));
            }

        } else
        	return super.canOpen(menu);

		// Every branch above built a menu, so the menu can open.
		return true;
    }

    /**
     * Acts on one picked item. Submenu items set a level flag, request a reopen and return true.
     * Hotkey items inject key presses, and config items open a dialog whose callback edits the
     * config file. Unknown ids go to the superclass.
     */
    @Override
    public boolean onItemSelected(final ChoiceMenu menu, final ChoiceItem item) {

        boolean result = false;

        switch (item.getItemId()) {

        case IDM_SETTINGS:
        	resetMenuState();
    		settingsMenuOpen = true;
        	menu.setPendingReopen(true);
        	result = true;
        	break;

        case IDM_OPTIONS:
        	resetMenuState();
    		optionsMenuOpen = true;
        	menu.setPendingReopen(true);
        	result = true;
        	break;

        case IDM_RUN:
        	resetMenuState();
        	runMenuOpen = true;
        	menu.setPendingReopen(true);
        	result = true;
        	break;

        // Cycle and frameskip steps send the emulator's Ctrl+F-key hotkeys the same way as
        // sendKeyCombo: Ctrl+F12/F11 for cycles, Ctrl+F8/F7 for frameskip.
        case IDM_INCCYCLES:
			onNativeKeyDown(KeyEvent.KEYCODE_CTRL_LEFT);
			onNativeKeyDown(KeyEvent.KEYCODE_F12);
			onNativeKeyUp(KeyEvent.KEYCODE_F12);
			onNativeKeyUp(KeyEvent.KEYCODE_CTRL_LEFT);
      	    break;

        case IDM_DECCYCLES:
			onNativeKeyDown(KeyEvent.KEYCODE_CTRL_LEFT);
			onNativeKeyDown(KeyEvent.KEYCODE_F11);
			onNativeKeyUp(KeyEvent.KEYCODE_F11);
			onNativeKeyUp(KeyEvent.KEYCODE_CTRL_LEFT);
        	break;

        case IDM_INCFRAMESKIP:
			onNativeKeyDown(KeyEvent.KEYCODE_CTRL_LEFT);
			onNativeKeyDown(KeyEvent.KEYCODE_F8);
			onNativeKeyUp(KeyEvent.KEYCODE_F8);
			onNativeKeyUp(KeyEvent.KEYCODE_CTRL_LEFT);
        	break;

        case IDM_DECFRAMESKIP:
			onNativeKeyDown(KeyEvent.KEYCODE_CTRL_LEFT);
			onNativeKeyDown(KeyEvent.KEYCODE_F7);
			onNativeKeyUp(KeyEvent.KEYCODE_F7);
			onNativeKeyUp(KeyEvent.KEYCODE_CTRL_LEFT);
        	break;

        // The toggle is stored as a separate setting in multi-window mode. Turning the keyboard
        // off also hides it and clears qwertyShown, so onConfigurationChanged will not bring it
        // back.
        case IDM_QWERTY:
			if (isMultiWindow()) {
				pcKeyboardWindowEnabled = item.isChecked();
				if (!pcKeyboardWindowEnabled) {
					pcKeyboard.hide();
					qwertyShown = false;
				}
				putSetting("useQwertyWindow", Boolean.toString(pcKeyboardWindowEnabled));
			}
			else {
				pcKeyboardEnabled = item.isChecked();
				showToast("PC Keyboard "+(pcKeyboardEnabled ? "enabled" : "disabled"), false);
				if (!pcKeyboardEnabled) {
					pcKeyboard.hide();
					qwertyShown = false;
				}
				putSetting("useQwerty", Boolean.toString(pcKeyboardEnabled));
			}
    		// Key auto-up is switched off whenever the PC keyboard setting changes.
    		setKeysAutoUp(false);
        	break;

        // Takes a capture via Ctrl+F5 and keeps the menu closed.
        case IDM_SCREENSHOT:
        	sendKeyCombo();
        	menu.setPendingReopen(false);
        	result = true;
        	break;

        // Applied immediately through JavaInterface and stored as a setting, not in the config, so
        // it needs no restart.
        case IDM_FULLKEYPAD:
        	fullKeypad = item.isChecked();
        	item.setChecked(fullKeypad);
            JavaInterface.setDefaultKeypad(fullKeypad);
            putSetting("fullKeypad", Boolean.toString(fullKeypad));
            // Resets zoom and repaints so the new keypad layout is drawn at once.
            SDLActivityExtItf.setZoomFactor(0, 0);
            SDLActivityExtItf.repaintScreen();
        	break;

        // With this option, a short Back press toggles the keyboard and a long press opens the
        // menu, see onKeyDown and onKeyUp.
        case IDM_FASTKEYB:

        	fastKeybLand = item.isChecked();
			putSetting("fastKeybLand", Boolean.toString(fastKeybLand));

        	if (fastKeybLand) showToast("Long Press Back for Menu", false);

        	break;

        case IDM_SYSTEM:
        	resetMenuState();
    		cpuMenuOpen = true;
        	menu.setPendingReopen(true);
        	result = true;
        	break;

        case IDM_SCREEN:
        	resetMenuState();
        	screenMenuOpen = true;
        	menu.setPendingReopen(true);
        	result = true;
       	    break;

        case IDM_SOUND:
        	resetMenuState();
        	soundMenuOpen = true;
        	menu.setPendingReopen(true);
        	result = true;
       	    break;

        case IDM_ABOUT:

        	// Title is the app label, version and "(Beta)", plus the launched app's name when
        	// another app started this one.
        	String aboutText = getResources().getString(R.string.app_name)+ " " + versionName;

        	aboutText += " (Beta)";

        	if (isLaunchedFlag) aboutText += " - "+appName;

	  	  	new AlertDialog.Builder(this)
            	.setTitle(aboutText)
            	.setIcon(R.drawable.iconsmall)
            	.setMessage(getAboutText())
            	.show();

        	break;

        case IDM_TUTORIAL:
        	showTutorial();
        	break;

        case IDM_CONFIG:
        	resetMenuState();
        	configMenuOpen = true;
        	menu.setPendingReopen(true);
        	result = true;
        	break;

        case IDM_CYCLES:

			// Current cycles value, captured final so the custom-value dialog can show it as its
			// initial text.
			final String cycles = getConfigValue("cycles");

			final Map<String, String> map = new LinkedHashMap<String, String>();

			map.put("auto", "auto");
			map.put("max", "max");
			map.put("Custom Value", "custom");
			map.put("~i8088 PC XT", "700");
			map.put("~i286 PC AT", "1400");
			map.put("~i386dx 16mhz", "3000");
			map.put("~i386dx 33mhz", "6000");
			map.put("~amd386dx 40mhz", "8000");
			map.put("~i486dx 25mhz", "9000");
			map.put("~i486dx 33mhz", "12000");
			map.put("~i486dx2 66mhz", "24000");
			map.put("~iPentium 66mhz", "37000");

			// LinkedHashMap keeps insertion order, so the choices appear as listed above.
			String[] choices = map.keySet().toArray(new String[0]);

			// Search the value among default, otherwise we have a custom value
			String searchedKey = null;
			// Reverse lookup from stored value to label: "12000" preselects "~i486dx 33mhz", while
			// "5000" matches nothing and preselects "Custom Value".
			for (String key : map.keySet()) {
				String val = map.get(key);
				if (val.equals(cycles)) {
					searchedKey = key;
					break;
				}
			}

			String selectedChoice = searchedKey != null ? searchedKey : "Custom Value";

			SingleChoiceDialog cyclesChooser = new SingleChoiceDialog(this) {

				@Override
				public void onChoiceSelected(String choice) {

					// Custom Value opens a text input instead of storing a value. Picking a preset
					// stores its mapped value.
					if (choice.equals("Custom Value")) {
						TextInputDialog cyclesInput = new  TextInputDialog(Ldosbox.getInstance(), cycles) {

							@Override
							public void onTextEntered(String text) {
								setConfigValue("cycles", text);
								configChanged = true;
							}

							@Override
							protected String validate(String text) {
								String result = null;

								// Whole-string match: "auto", "max" or three or more digits. "99"
								// is rejected, while "100" and "0500" are accepted.
								if (!text.matches("auto|max|(\\d){3,}+"))
									result = "Invalid data format, must be: auto, max or a number>=100";

								return result;
							}
						};
						cyclesInput.setTitle(appName+" - CPU Cycles");
						cyclesInput.setMessage("CPU cycles");
						cyclesInput.setIcon(R.drawable.cycles);
						cyclesInput.show();
					}
					else {
						setConfigValue("cycles", map.get(choice));
						configChanged = true;
					}
				}
			};

			cyclesChooser.setChoices(choices, selectedChoice);
			cyclesChooser.setTitle(appName+" - CPU Cycles");
			cyclesChooser.setIcon(R.drawable.cycles);
			cyclesChooser.show();

        	break;

        case IDM_SCALERTYPE:

    		// Preselects the configured scaler. Picking one writes it back to the scaler key.
    		String scaler = getConfigValue("scaler");

			String choiceItems[] = new String[] { "none", "normal2x", "normal3x", "advmame2x", "advmame3x", "advinterp2x", "advinterp3x", "hq2x", "hq3x", "2xsai",
					"super2xsai", "supereagle", "tv2x", "tv3x", "rgb2x", "rgb3x", "scan2x", "scan3x"};

			SingleChoiceDialog scalerChooser = new SingleChoiceDialog(this) {

				@Override
				public void onChoiceSelected(String choice) {
					setConfigValue("scaler", choice);
					configChanged = true;
				}
			};

			scalerChooser.setChoices(choiceItems, scaler);
			scalerChooser.setTitle(appName+" - Scaler");
			scalerChooser.setIcon(R.drawable.scaler);
			scalerChooser.show();

        	break;

        case IDM_MACHINETYPE:

    		String mtype = getConfigValue("machine");

			choiceItems = new String[] { "hercules", "cga", "tandy", "pcjr", "ega", "vgaonly", "svga_s3", "svga_et3000", "svga_et4000", "svga_paradise",
					"vesa_nolfb", "vesa_oldvbe"};

			SingleChoiceDialog machineChooser = new SingleChoiceDialog(this) {

				@Override
				public void onChoiceSelected(String choice) {
					setConfigValue("machine", choice);
					configChanged = true;
				}
			};

			machineChooser.setChoices(choiceItems, mtype);
			machineChooser.setTitle(appName+" - Machine Type");
			machineChooser.setIcon(R.drawable.iconsmall);
			machineChooser.show();

        	break;

        case IDM_CPUTYPE:

    		String ctype = getConfigValue("cputype");

			choiceItems = new String[] { "auto", "386", "386_slow", "486_slow", "386_prefetch", "pentium_slow"};

			SingleChoiceDialog cpuChooser = new SingleChoiceDialog(this) {

				@Override
				public void onChoiceSelected(String choice) {
					setConfigValue("cputype", choice);
					configChanged = true;
				}
			};

			cpuChooser.setChoices(choiceItems, ctype);
			cpuChooser.setTitle(appName+" - CPU Type");
			cpuChooser.setIcon(R.drawable.cpu);
			cpuChooser.show();

        	break;

        case IDM_CORETYPE:

    		String coreType = getConfigValue("core");

			choiceItems = new String[] { "auto", "dynamic", "normal", "simple"};

			SingleChoiceDialog coreChooser = new SingleChoiceDialog(this) {

				@Override
				public void onChoiceSelected(String choice) {
					setConfigValue("core", choice);
					configChanged = true;
				}
			};

			coreChooser.setChoices(choiceItems, coreType);
			coreChooser.setTitle(appName+" - Core Type");
			coreChooser.setIcon(R.drawable.iconsmall);
			coreChooser.show();

        	break;

        case IDM_MEMSIZE:

			String sliderValue = getConfigValue("memsize");
			// A conf without a number here opens the slider at the engine's default, 16 MB.
			if (sliderValue == null || !sliderValue.trim().matches("\\d+")) sliderValue = "16";

			// Slider range 1..63. A non-numeric stored value was already replaced above, so
			// parseInt cannot fail here.
			IntSliderDialog slider = new IntSliderDialog(this, 1, 63, Integer.parseInt(sliderValue.trim())) {

				@Override
				protected void onValueChosen(int res) {
					setConfigValue("memsize", ""+res);
    				configChanged = true;
				}
			};

			slider.setTitle(appName+" - Memory Size");
			slider.setMessage("RAM MegaBytes");
			slider.setIcon(R.drawable.ram);
			slider.show();

			break;

        case IDM_VOLUME:

			// Volume comes from the running mixer rather than the config, and changes are applied
			// live.
			int volume = JavaInterface.getMixerMasterVol();

			slider = new IntSliderDialog(this, 0, 100, volume) {

				@Override
				protected void onValueChosen(int res) {
					JavaInterface.setMixerMasterVol(res);
					// Also persists the level as a mixer command in the config. No restart notice
					// is needed since it already took effect.
					setMixerVolume(res);
				}
			};

			slider.setTitle(appName+" - Volume Master");
			slider.setMessage("Volume Master");
			slider.setIcon(R.drawable.sound);
			slider.show();

			break;

        case IDM_MOUSESENS:

			int sensitivity = JavaInterface.getMouseSensitivity();

			slider = new IntSliderDialog(this, 1, 100, sensitivity) {

				@Override
				protected void onValueChosen(int res) {
					JavaInterface.setMouseSensitivity(res);
    				// Applied live and written to the config key "sensitivity", again without a
    				// restart notice.
    				setConfigValue("sensitivity", ""+res);
				}
			};

			slider.setTitle(appName+" - Mouse Sensitivity");
			slider.setMessage("Mouse Sensitivity");
			slider.setIcon(R.drawable.mouse);
			slider.show();

			break;


        case IDM_MEMTYPE:

        	Map<String, Boolean> memTypes = new HashMap<String, Boolean>();

        	// Each box starts checked only if its key reads "true" in any case.
        	memTypes.put("XMS", getConfigValue("xms").equalsIgnoreCase("true"));
        	memTypes.put("EMS", getConfigValue("ems").equalsIgnoreCase("true"));
        	memTypes.put("UMB", getConfigValue("umb").equalsIgnoreCase("true"));

			MultiChoiceDialog memTypeChooser = new MultiChoiceDialog(this) {

				@Override
				protected void onItemChecked(String item, boolean isChecked) {

				}

				@Override
				public void onConfirm(Map<String, Boolean> options) {

					// An empty result changes nothing. Otherwise every returned option is written
					// as "true" or "false".
					if (options.size() == 0) return;

					for (String choice : options.keySet()) {

						if (choice.equals("XMS")) {
							setConfigValue("xms", options.get(choice) ? "true" : "false");
						}
						else if (choice.equals("EMS")) {
							setConfigValue("ems", options.get(choice)? "true" : "false");
						}
						else if (choice.equals("UMB")) {
							setConfigValue("umb", options.get(choice) ? "true" : "false");
						}
					}

					configChanged = true;
				}
			};

			memTypeChooser.setOptions(memTypes);
			memTypeChooser.setTitle(appName+" - Memory Type");
			memTypeChooser.setIcon(R.drawable.ram);
			memTypeChooser.show();

        	break;

        case IDM_FRAMESKIP:

			sliderValue = getConfigValue("frameskip");
			// A conf without a number here opens the slider at the engine's default, 0.
			if (sliderValue == null || !sliderValue.trim().matches("\\d+")) sliderValue = "0";

			// Slider range 0..5.
			slider = new IntSliderDialog(this, 0, 5, Integer.parseInt(sliderValue.trim())) {

				@Override
				protected void onValueChosen(int res) {
					setConfigValue("frameskip", ""+res);
					configChanged = true;
				}
			};

			slider.setTitle(appName+" - Frameskip");
			slider.setMessage("How many frames to skip before drawing one");
			slider.setIcon(R.drawable.ram);
			slider.show();

			break;

        case IDM_ASPECT:

    		// Lowercased so a stored "True" still preselects the "true" choice.
    		String aspect = getConfigValue("aspect").toLowerCase();

			String aspectChoices[] = new String[] {"true", "false"};

			StyledChoiceDialog aspectChooser = new StyledChoiceDialog(this) {

				@Override
				public void onChoiceSelected(String choice) {
					setConfigValue("aspect", choice);
					configChanged = true;
				}
			};

    		aspectChooser.setChoices(aspectChoices, aspect);
    		// "false" is shown in bold.
    		aspectChooser.setItemStyle("false", Typeface.BOLD);
    		aspectChooser.setTitle(appName+" - Aspect Correction");
    		aspectChooser.setIcon(R.drawable.cfg_screen);
    		aspectChooser.show();

        	break;

		case IDM_MIXERPARAM:

			String[] mixerKeys = new String[] { "nosound", "rate", "blocksize", "prebuffer"};

			// Same section-editor flow as the sound cards, for the [mixer] keys. Values are
			// written back only when entries change.
			final LinkedHashMap<String, String> mixerConfig = readSection("[mixer]", mixerKeys);

			KeyValueEditorDialog mixerEditor = new MixerDialog(this, this, mixerConfig) {

				@Override
				public void onValueModified(String key, String value) {
				}

				@Override
				protected void onEntriesChanged(LinkedHashMap<String, String> entries) {
					writeSection("[mixer]", entries);
					configChanged = true;
				}

				@Override
				protected String validate(String key, String value) {
					return null;
				}

			};

			mixerEditor.setEntries(mixerConfig);
			mixerEditor.setTitle("Mixer Parameters");
			mixerEditor.setIcon(R.drawable.sound);
			mixerEditor.show();

			break;

		// Flags the startup level without clearing the other flags first.
		case IDM_STARTUPMENU:
        	startupMenuOpen = true;
        	menu.setPendingReopen(true);
        	result = true;
			break;

        case IDM_STARTUPOPTION0:
        case IDM_STARTUPOPTION1:
        case IDM_STARTUPOPTION2:
    		// Maps the id to 0..2 and writes that option for the launching app to read.
    		saveStartupOption(item.getItemId() - IDM_STARTUPOPTION0);
        	break;

        case IDM_DRIVES:
        	resetMenuState();
        	drivesMenuOpen = true;
        	menu.setPendingReopen(true);
        	result = true;
        	break;

        case IDM_HARDDISKC:
        	// Constructing the dialog is all that happens here. Mounting and unmounting are driven
        	// from DriveConfigDialog through the methods of this activity.
        	new DriveConfigDialog(this, "HD C Selection", hardDiskC);
        	break;

        case IDM_HARDDISKD:
        	new DriveConfigDialog(this, "HD D Selection", hardDiskD);
        	break;

        case IDM_CDROMDISK:
        	new DriveConfigDialog(this, "CD Selection", cdromDrive);
        	break;

        case IDM_FLOPPYDISK:
        	new DriveConfigDialog(this, "Floppy Selection", floppyDrive);
        	break;

        // Both swap items send the same Ctrl+F4 hotkey.
        case IDM_SWAP_FLOPPY:
        case IDM_SWAP_CDROM:
			onNativeKeyDown(KeyEvent.KEYCODE_CTRL_LEFT);
			onNativeKeyDown(KeyEvent.KEYCODE_F4);
			onNativeKeyUp(KeyEvent.KEYCODE_F4);
			onNativeKeyUp(KeyEvent.KEYCODE_CTRL_LEFT);
			showToast("Disk Swapped", false);
        	break;

        case IDM_EDITCONFIG:
        	resetMenuState();
        	editConfigMenuOpen = true;
        	menu.setPendingReopen(true);
        	result = true;
        	break;

        case IDM_EDIT:
        	editConfig();
        	break;

        case IDM_NEW:
        	newConfig();
        	break;

        case IDM_HELP:
        	helpConfig();
        	break;

        case IDM_SHORTCUT:
        	// With a program running, it first captures a screen via Ctrl+F5 and waits for
        	// msgScreenshot to open the dialog. The pending flag ignores repeated taps until then.
        	if (!screenshotPending) {
	        	if (JavaInterface.getRunningProgram() != null) {
	        		screenshotPending = true;
	        		sendKeyCombo();
	        	}
	        	else
	        		showShortcutDialog();
        	}
        	break;

        case IDM_SOUNDDEVICES:

        	Map<String, Boolean> soundMap = new HashMap<String, Boolean>();

        	// Initial states are derived from the config: Sound Blaster counts as on unless sbtype
        	// is "none", and Tandy unless "off".
        	soundMap.put("PC Speaker", getConfigValue("pcspeaker").equalsIgnoreCase("true"));
        	soundMap.put("Sound Blaster", !getConfigValue("sbtype").equalsIgnoreCase("none"));
        	soundMap.put("Gravis Ultrasound", getConfigValue("gus").equalsIgnoreCase("true"));
        	soundMap.put("Tandy", !getConfigValue("tandy").equalsIgnoreCase("off"));

			MultiChoiceDialog soundDevicesChooser = new MultiChoiceDialog(this) {

				@Override
				protected void onItemChecked(String item, boolean isChecked) {

					// Each toggle writes its key immediately, before the dialog is confirmed.
					if (item.equals("PC Speaker")) {
						setConfigValue("pcspeaker", isChecked ? "true" : "false");
					}
					else if (item.equals("Sound Blaster")) {
						// Enabling Sound Blaster writes nothing here. The opened editor forces
						// sbtype to sb16 when it saves.
						if (isChecked) showSoundBlasterDialog();
						else setConfigValue("sbtype", "none");
					}
					else if (item.equals("Gravis Ultrasound")) {
						setConfigValue("gus", isChecked ? "true" : "false");
						if (isChecked) showGusDialog();
					}
					else if (item.equals("Tandy")) {
						setConfigValue("tandy", isChecked ? "on" : "off");
					}
				}

				@Override
				public void onConfirm(Map<String, Boolean> options) {
					// Confirming only raises the restart notice, since the values were written per
					// toggle.
					if (options.size() == 0) return;

					configChanged = true;
				}
			};

			soundDevicesChooser.setOptions(soundMap);
			soundDevicesChooser.setTitle(appName+" - Sound Devices");
			soundDevicesChooser.setIcon(R.drawable.sound);
			soundDevicesChooser.show();

        	break;

        case IDM_WORKINGDIR:

        	// Chooser restricted to folders, opening at the current working directory.
        	FileChooser fileChooser = new FileChooser(this, new File(workingDir), getResources().getDrawable(R.drawable.work_dir));

        	fileChooser.enableDirectoriesOnly();
        	fileChooser.setFileSelectedListener(new FileSelectedListener() {

        		@Override
        		public void onFileSelected(File file) {

        			workingDir = file.getAbsolutePath();

        			// Stored with a trailing slash, e.g. "/sdcard/dos" becomes "/sdcard/dos/".
        			if (!workingDir.endsWith("/")) workingDir += "/";

        			// readWorkingDir reads this setting first at the next start, ahead of any
        			// intent extra.
        			putSetting("workingDir", workingDir);

        			configChanged = true;
        		}

        	});

        	fileChooser.show();

        	break;


        default:
        	result = super.onItemSelected(menu, item);
        	break;
        }

        return result;
    }

	/**
	 * Mounts a hard-disk slot and, with config set, records it in the config. It returns false
	 * only when the geometry is incomplete. With a boot option present, nothing is mounted live
	 * and only the config is written.
	 */
	boolean mountDrive(DriveConfig drive, boolean config, final boolean autoboot) {

		String command, number, fs;

        // Case hardDisk directory
        if (drive.isDirectory) {
   			command = "mount "+drive.letter+" "+drive.path;
   			// Directory form: "mount C /sdcard/dos".
   			if (!hasBootOption) mountCommand(command);
        }
        // Case hardDisk image
        else {

       		// Image form: FAT images mount under the drive letter, other images under BIOS number
       		// 2 for C and 3 for anything else.
       		if (drive.isFat)
        		fs = "fat";
        	else
        		fs = "none";

        	if (!drive.isFat) {
        		if (drive.letter.equals("C"))
        			number = "2";
        		else
        			number = "3";
        	}
        	else
        		number = drive.letter;

        	try {
        		// Case hardDisk User defined Geometry
                if (drive.geometry.size() > 0) {
                	// Example: "imgmount 2 /sd/hd.img -t hdd -fs none -size 512,63,16,142".
                	command = "imgmount "+number+" "+drive.path+" -t hdd -fs "+fs+" -size "+drive.getGeometry();
             	}
                // Case hardDisk with default Geometry
                else {
                	command = "imgmount "+number+" "+drive.path+" -t hdd -fs "+fs;
                }
        	}
        	catch (Exception e) {
        		showErrorDialog(e.getMessage());
        		return false;
        	}

    		// mountCommand and imgmountCommand strip the command word before calling the native
    		// side.
    		if (!hasBootOption) imgmountCommand(command);
        }

        if (command != null) {
        	// Any letter other than C is handled as drive D.
        	if (drive.letter.equals("C")) {
        		hardDiskC.mounted = true;
            	if (config) {
            		// C's mount line goes near the top of autoexec. Then either the old boot line
            		// is replaced with "boot -l C", or "C:" is appended so the prompt starts on C.
            		insertConfigLine(command, false);
                    if (autoboot) {
                       	removeConfigLine("boot");
                       	insertConfigLine("boot -l "+drive.letter, true);
                    }
                    else
                       	insertConfigLine(drive.letter+":", true);
            		configChanged = true;
            	}
        	}
        	else {
        		hardDiskD.mounted = true;
            	if (config) {
            		// D's mount line is appended at the end, and D only gets a boot line when
            		// autoboot is set.
            		insertConfigLine(command, true);
                    if (autoboot) {
                       	removeConfigLine("boot");
                       	insertConfigLine("boot -l "+drive.letter, true);
                    }
					configChanged = true;
            	}
        	}
        }

        return true;
	}

	/**
	 * Writes the chosen option's text to the file path the launching app passed. Nothing is
	 * written without that extra, and the new option applies after a restart.
	 */
	void saveStartupOption(int index) {

		String path = getIntent().getStringExtra("startupOptionFilePath");

		if (path != null) {

			String option = startupOptions.get(index);

			try {
				BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path)));

				out.write(option);
				out.close();

				showToast("Please exit and restart the application", false, Color.YELLOW, Color.BLACK);
			}
			catch (IOException e) {
				showMessage(e.getMessage());
			}
		}
	}

	void insertConfigLine(String line, boolean atEof) {


		KeyValueFile cfgFile = new KeyValueFile(new File(configFilePath), "=") {
		};

		try {
			if (atEof) {

				if (!cfgFile.insertLine(line, "boot", true)) {

					cfgFile.insertLine(line, null, false);
				}
			}
			else {

				if (!cfgFile.insertLine(line, "@echo off", false)) {

					if (!cfgFile.insertLine(line, "echo off", false)) {

						cfgFile.insertLine(line, "[autoexec]", false);
					}
				}
			}

		} catch (Exception e) {
			showMessage(e.getMessage());
		}
	}

    /**
     * Adds the root menu entries: Run Options only when keyPadMap is null, Settings always, and
     * the launched app's options submenu when it passed any.
     */
    @Override
    protected void addMenuItems(ChoiceMenu menu) {

          if (keyPadMap == null) {
        	  ChoiceItem item = menu.addItem(0, IDM_RUN, 0, "Run Options");
        	  item.markAsSubmenu();
        	  item.setIcon(R.drawable.running);
          }

          ChoiceItem item = menu.addItem(0, IDM_SETTINGS, 0, "Settings");
          item.markAsSubmenu();
          item.setIcon(R.drawable.iconsmall);

          if (startupOptions.size() > 0) {
        	  item = menu.addItem(0, IDM_STARTUPMENU, 0, appName+" - Options");
        	  item.markAsSubmenu();
        	  item.setIcon(new BitmapDrawable(getResources(), programIcon));
          }
    }

	/**
	 * Mounts drive E as a CD-ROM, optionally recording the command in the config. Several images,
	 * comma-separated in drive.path, are quoted one by one and mounted together.
	 */
	void mountCdrom(DriveConfig drive, boolean config) {

		String command = null;

		String[] paths = null;

      // Case cdrom directory
       if (drive.isDirectory)  {

    	   command = "mount " + drive.letter + " " + drive.path +" -t cdrom";
           // Directory form: "mount E /sdcard/cd -t cdrom".
           if (!hasBootOption) mountCommand(command);
       }
       // Case cdrom image(s)
       else {

    	   // "/sd/a.cue,/sd/b b.cue" becomes `/sd/a.cue "/sd/b b.cue"`, giving "imgmount E
    	   // /sd/a.cue "/sd/b b.cue" -t cdrom".
    	   paths = drive.path.split(",");

    	   String path = null;

    	   for (String aPath: paths) {
    		   String qPath = quotePath(aPath);
    		   if (path != null)
    			   path += " " + qPath;
    		   else
    			   path = qPath;
    	   }

    	   command = "imgmount "+drive.letter+" "+path+" -t cdrom";
           if (!hasBootOption) imgmountCommand(command);
   		}

		// The config line goes near the top of autoexec, like the other mount lines.
		if (config) {
			insertConfigLine(command, false);
			configChanged = true;
		}

		if (command != null) {
			drive.mounted = true;
			// More than one image marks the drive as swappable, so the CD Swap item appears.
			if (paths != null && paths.length > 1) drive.hasSpaces = true;
		}
	}

	/**
	 * Same as mountCdrom for a floppy. With autoboot, the old boot line is also replaced by "boot
	 * -l" plus the drive letter.
	 */
	void mountFloppy(DriveConfig drive, boolean config, final boolean autoboot) {

		String command = null;

		String[] paths = null;

    	// Case floppy directory
        if (drive.isDirectory) {
        	command = "mount " + drive.letter + " " + drive.path + " -t floppy";
            if (!hasBootOption) mountCommand(command);
        }
        // Case floppy image(s)
        else {
     	   paths = drive.path.split(",");
    	   String path = null;
    	   for (String aPath: paths) {
    		   String qPath = quotePath(aPath);
    		   if (path != null) path += " " + qPath; else path = qPath;
    	   }
    	   command = "imgmount "+drive.letter+" "+path+" -t floppy";
           if (!hasBootOption) imgmountCommand(command);
    	}

		if (config) {
			insertConfigLine(command, false);
			if (autoboot) {
            	removeConfigLine("boot");
            	insertConfigLine("boot -l "+drive.letter, true);
			}
            configChanged = true;
		}

		if (command != null) {
			drive.mounted = true;
			if (paths != null && paths.length > 1) drive.hasSpaces = true;
		}
	}

	/**
	 * Replaces any "mixer master L:R…" line with the given level for both channels. When
	 * transformLines reports false, the command is inserted near the top of autoexec instead.
	 */
	void setMixerVolume(final int volume) {

		KeyValueFile cfgFile = new KeyValueFile(new File(configFilePath), "=") {

			@Override
			protected boolean matchesLine(String line) {

				line = line.trim().replaceAll("(\\s+)", " ").toLowerCase();

				// Matches on the normalized line, e.g. "mixer master 80:80 /noshow".
				return line.matches("mixer master \\d+:\\d+.*");
			}

			@Override
			protected String transformLine(String line) {
				return "mixer master " + volume + ":" + volume + " /noshow";
			}

		};

		try {
			if (!cfgFile.transformLines()) {
				insertConfigLine("mixer master " + volume + ":" + volume + " /noshow", false);
			}
		} catch (Exception e) {
			showMessage(e.getMessage());
		}
	}

	/**
	 * Writes one key through KeyValueFile with "=" as separator. Failures only produce a message.
	 */
	void setConfigValue(String key, String value) {

		KeyValueFile cfgFile = new KeyValueFile(new File(configFilePath), "=") {
		};

		try {
			cfgFile.updateValue(key, value);
		} catch (Exception e) {
			showMessage(e.getMessage());
		}
	}

    /**
     * Settings are reset when the asset installer asks for it, or when a launching app passes
     * resetConfig=true.
     */
    @Override
    protected boolean shouldResetSettings() {
		return fileInstaller.needsReset() || ((isLaunchedFlag && getIntent().getBooleanExtra("resetConfig", false)));
    }


    /**
     * Keeps the PC keyboard overlay's full-screen mode in step with the activity.
     */
    @Override
    public void setFullScreen(boolean fullScreen) {
    	super.setFullScreen(fullScreen);

    	pcKeyboard.setFullScreen(fullScreen);
    }

    /**
     * The overlay is told whether the mouse pointer is visible.
     */
    @Override
    public void setPointerVisible(boolean visible) {
    	super.setPointerVisible(visible);

    	pcKeyboard.pointerVisible = visible;
    }

    /**
     * New or updated installs need background work: defaults and the DISK folder. A newer major
     * version than supported skips the background init. An installer error closes the activity.
     */
    @Override
    protected boolean needsBackgroundInit() {

        boolean init = true;

        try {

			// Both flags are read later by loadInBackground on the background thread.
			if (fileInstaller.needsUpdate()|| fileInstaller.isFirstInstall()) {
				installRequired = true;
				diskDirNeeded = true;
			}
			else if (!fileInstaller.isOldOrSameMajorVersion())
				init = false;
        }
        catch (Exception e) {
        	Log.e(getClass().getSimpleName(), "ERROR ", e);
        	showMessage(e.getMessage());
        	finish();
        	init = false;
        }

        return init;
    }

	/**
	 * Writes the config path that readConfigPath reads at the next start
	 */

    void writeConfigPath(String fileName) {

    	final String file = "config.cfg";

		// The default config is stored as the absence of config.cfg.
		if (fileName == null || fileName.equals(defaultConfigPath)) {

			deleteFile(file);

			return;
		}

		PrintWriter propWriter = null;

		try {
			FileOutputStream fos = openFileOutput(file, Context.MODE_PRIVATE);
			propWriter = new PrintWriter (fos);
			propWriter.write(fileName);
		} catch (FileNotFoundException e) {
		}
		finally {
			if (propWriter != null) propWriter.close();
		}
	}

	/**
	 * External storage is used, for the DISK folder and the extracted archive.
	 */
	@Override
	protected boolean usesExternalStorage() {
		return true;
	}

	/**
	 * Builds the emulator's command line. Opening a file runs it and exits. Otherwise it passes
	 * the config and optional -c commands to remount the CD, switch drive and folder, run the
	 * program and exit.
	 */
	@Override
	protected String[] getArguments() {

		String[] args = null;

		// Any non-plain start switches the native side to command-execution mode.
		if (isOpenFileLaunch || isShortcutLaunch || isLaunchedFlag || hasBootOption) {
			JavaInterface.setExecCmd(true);
		}

      if (isOpenFileLaunch) {

			Uri data = getIntent().getData();

			String programStr = null;

      	// content: URIs carry no usable file path, so the path is matched against files under
      	// external storage. "" is used when nothing is found.
      	if (data.getScheme().equals("content")) {

      		programStr = findExternalFile(data.getPath());

      		if (programStr == null) programStr = "";

      	}
      	else {

      		programStr = getIntent().getData().getPath();

      	}

        // Runs the file with the active config and quits the emulator when it ends.
        args = new String[] { programStr, "-conf "+quotePath(configFilePath), "-exit" };

      } else {

    		// A DOS-style path such as "C:\APPS\TOOL\RUN.BAT", from a shortcut or launching app.
    		String progPath = getIntent().getStringExtra("programPath");
    		String cdPath = null;

    		if (isShortcutLaunch) cdPath = getIntent().getStringExtra("cdromPath");

    		List<String> list = new ArrayList<String>();

    		String prog = null;
    		String mount = null;
    		String path = null;

    		if (progPath != null && progPath.length() > 0) {
    			// Without a colon the whole path is ignored. No drive, folder or program commands
    			// are added.
    			int index = progPath.indexOf(":");

    			if (index == -1) {
    				prog = null;
    				path = null;
    				mount = null;

    			} else {
    				index += 1;
    				mount = progPath.substring(0, index);

    				// mount holds the drive part including the colon, e.g. "C:". Without any
    				// backslash only that drive switch is run.
    				index = progPath.indexOf("\\");
    				if (index == -1) {
        				path = null;
        				prog = null;

    				} else {
    					int lastIndex = progPath.lastIndexOf("\\");

    					// Folder is the text between the first and last backslash: "APPS\TOOL" in
    					// the example. A single backslash gives no folder.
    					if (lastIndex > index) {
        					path = progPath.substring(index+1, lastIndex);
    					} else
    						path = null;

    					// Program is the text after the last backslash, "RUN.BAT" here. A trailing
    					// backslash means there is no program.
    					if (lastIndex+1 != progPath.length()) {
        					prog = progPath.substring(lastIndex+1);
    					} else
    						prog = null;
    				}
    			}
    		}

    		list.add("-conf");
    		list.add(quotePath(configFilePath));

    		// Shortcut CDs replace whatever E held: a quiet unmount first, then the image is
    		// mounted as a CD-ROM.
    		if (cdPath != null) {
    			list.add("-c");
    			list.add("imgmount -u E -q");
    			list.add("-c");
    			list.add("imgmount E " + quotePath(cdPath) +" -t cdrom");
    		}

    		if (mount != null) {
    			list.add("-c");
    			list.add(mount);
    		}
    		if (path != null) {
    			list.add("-c");
    			list.add("cd " +path);
    		}
    		// The example yields "-c C:", "-c cd APPS\TOOL", "-c CALL RUN.BAT", "-c exit". Batch
    		// files are run with CALL, and the emulator exits after the program.
    		if (prog != null) {

				String batch = prog;

				int index = batch.lastIndexOf(".");

				if (index != -1 && batch.substring(index).equalsIgnoreCase(".bat"))  batch = "CALL " + batch;

				list.add("-c");
				list.add(batch);
        		list.add("-c");
        		list.add("exit");
    		}

    		args = list.toArray(new String[list.size()]);
      }

		return args;
	}

	/**
	 * Native libraries this activity needs, returned in this order.
	 */
	@Override
	protected String[] getLibraries() {
		return new String[] {"SDL2", "ldosbox"};
	}

	/**
	 * Strips the folder and extension from a DOS path: "C:\APPS\RUN.EXE" gives "RUN". A path with
	 * no backslash, or ending in one, is returned unchanged.
	 */
	String getProgramName(String path) {
		String name = null;

		int index = path.lastIndexOf("\\");

		if (index != -1 && index+1 != path.length()) {
				name = path.substring(index+1);
				index = name.lastIndexOf(".");
				if (index != -1) name = name.substring(0, index);
		}
		else
			name = path;


		return name;
	}

	/**
	 * Background part of startup. It installs defaults when needed, always extracts the archive
	 * asset to the external dir, and creates the external DISK folder if it is missing.
	 */
	@Override
	protected void loadInBackground() throws Exception {

    	if (installRequired) installDefaults();

		fileInstaller.extractToExternalDir(new String[] {"dosbox_src.tgz"});

    	if (diskDirNeeded) {
    		File dir = new File(getExternalFilesDir(null).getAbsolutePath() + "/DISK");

    		if (!dir.exists()) dir.mkdir();
    	}
	}

    /**
     * Handles messages from the native side by arg1 code. Unknown codes return false.
     */
    @Override
    protected boolean handleCommand(Message msg) {
    	boolean result = false;

    	switch (msg.arg1) {

    	case msgShowKeyboard:
        	// Recorded so later configuration changes keep handling the keyboard. In portrait it
        	// shows the PC keyboard if active, otherwise the system soft keyboard when not in
        	// multi-window.
        	keyboardRequested = true;

    		if (isPcKeyboardActive() && isPortrait()) refreshKeyboardState();
    		else if (isPortrait() && !isMultiWindow())
	        	((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(getCurrentFocus(), 0);


   			result = true;
    		break;

    	case msgScreenshot:

        	// A capture started by the shortcut item opens the shortcut dialog. Any other capture
        	// only shows a toast.
        	if (screenshotPending) {

        		screenshotPending = false;

        		showShortcutDialog();
        	}
        	else {
        		showToast("Screenshot saved", false);
        	}

    		result = true;
    		break;

    	case msgDriveReadOnly:
    		// msg.obj holds the drive index from 'A': 2 reports drive C.
    		showToast("Drive "+(char) ('A'+(Integer)msg.obj)+" mounted read only", false, Color.YELLOW, Color.BLACK);
    		result = true;
    		break;
    	}

    	return result;
    }

    /**
     * Shortcut and launched starts keep separate settings files named after the app, such as
     * "settings_<name>.dat". deleteSettings removes all of them.
     */
    @Override
    protected String getSettingsFileName() {

		return (isShortcutLaunch || isLaunchedFlag) ?
				"settings_"+readAppName().replaceAll("\b+", "_") +".dat" : super.getSettingsFileName();
	}

	/**
	 * Looks for an existing file whose path ends with a suffix of the given path, longest suffix
	 * first. For "/a/b/f.exe" it tries <ext>//a/b/f.exe, <ext>/a/b/f.exe, <ext>/b/f.exe and then
	 * <ext>/f.exe. Returns null if none is a file.
	 */
	String findExternalFile(String path) {

		String [] terms = path.split("/");

		for (int y = 0; y < terms.length; y++) {
			String newPath = Environment.getExternalStorageDirectory().getAbsolutePath();

			for (int x = y; x < terms.length; x++) {
				newPath += "/"+terms[x];
			}

			try {
				File newFile = new File(newPath);

				if (newFile.exists() && newFile.isFile()) {
					return newPath;
				}
			} catch (Exception e) {
			}
		}

		return null;
	}

    /**
     * Wraps a path containing a space in double quotes so it stays one argument.
     */
    String quotePath(String path) {
    	if (path.contains(" ")) path = "\""+path+"\"";
    	return path;
    }

    // Also deletes the settings_*.dat files
    @Override
    protected void deleteSettings() {

    	super.deleteSettings();

		// Deletes every per-app settings_*.dat file in the private files dir.
		for (File entry : getFilesDir().listFiles()) {
			String fileName = entry.getName();
			if (fileName.startsWith("settings_") && fileName.endsWith(".dat")) entry.delete();
       }
    }

	/**
	 * Reads one key's value from the config. When reading throws, the message is shown and "" is
	 * returned, so callers can compare strings without a null check in that case.
	 */
	String getConfigValue(String key) {

		final String defVal = "";

		KeyValueFile cfgFile = new KeyValueFile(new File(configFilePath), "=") {
		};

		String val = defVal;

		try {
			val = cfgFile.getValue(key);

		} catch (Exception e) {
			showMessage(e.getMessage());
		}

		return val;
	}

	@Override
	protected boolean hasMousePad() {
		return true;
	}

	/**
	 * Calls removeKey with the given text. The mount methods call it with "boot" before writing a
	 * new boot line.
	 */
	void removeConfigLine(String line) {

		KeyValueFile cfgFile = new KeyValueFile(new File(configFilePath), "=") {
		};

		try {
			cfgFile.removeKey(line);

		} catch (Exception e) {
			showMessage(e.getMessage());
		}
	}

	/**
	 * Removes the word "mount" from the command text and trims it. "mount C /sdcard/dos" reaches
	 * JavaInterface.mount as "C /sdcard/dos", and "mount -u E" as "-u E".
	 */
	void mountCommand(String val) {
		JavaInterface.mount(val.replace("mount", "").trim());
	}

	@Override
	protected boolean hasKeyPad() {
		return true;
	}

	/**
	 * Same for images: "imgmount E a.iso -t cdrom" is passed as "E a.iso -t cdrom".
	 */
	void imgmountCommand(String imgVal) {
		JavaInterface.imgmount(imgVal.replace("imgmount", "").trim());
	}

    /**
     * Key auto-up is only offered while the PC keyboard overlay is not in use.
     */
    @Override
    protected boolean hasKeyAutoUpOption() {
    	return !isPcKeyboardActive();
	}

	/**
	 * Once a keyboard has been requested, every layout change rebuilds the overlay for the new
	 * size and restores the visible keyboard.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

        if (keyboardRequested) {

        	pcKeyboard.hide();
			pcKeyboard.refreshLayout();

			if (isPcKeyboardActive()) {
				// A keyboard hidden before the change is shown again only in portrait. One that
				// was showing is re-shown in any orientation.
				if (! qwertyShown) {
					if (isPortrait()) refreshKeyboardState();
				}
				else {
					pcKeyboard.show();
				}
			}
			else if (isPortrait() && !isMultiWindow())
	        	((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(getCurrentFocus(), 0);
        }
	}

	/**
	 * Reads launch flags and paths that the superclass's creation may depend on, then hands over
	 * to super.onCreate. Most setup continues in onCreateGoOn.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		try {
			versionName = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			versionName = "1.0";
		}

		// Read from the intent at every creation, as a recreated activity keeps its intent.
		isShortcutLaunch = readShortcutFlag();
		isLaunchedFlag = readLaunchedFlag();
		// Shortcut and launched starts are never treated as file-open starts, even with a VIEW
		// action.
		if (!isShortcutLaunch && !isLaunchedFlag) isOpenFileLaunch = readOpenFileFlag();

        // Keypad is always needed

		mousePadEnabled = true;
        keyPadEnabled = true;

		// Must be set before readAppName and any config lookup, since readConfigPath and
		// writeConfigPath compare against it.
		defaultConfigPath = getFilesDir().getAbsolutePath()+"/ldosbox.conf";
		appName = readAppName();

		FileChooser.setFolderIcon(getResources().getDrawable(R.drawable.filedialog_dir));

   		// On failure the error dialog is shown and fileInstaller stays null.
   		try {
			fileInstaller = new AssetExtractor(this, versionName);
		} catch (IOException e) {
			showErrorDialog(e.getMessage());
		}

		// These fields are set before super.onCreate runs, so any call back into this class during
		// it, such as getSettingsFileName, sees them.
		super.onCreate(savedInstanceState);
	}

	/**
	 * Continues startup in dependency order: config path, its folder, working dir, existence
	 * check, boot option, stored settings, keyboard overlay, drive slots, launch options.
	 */
	@Override
    protected void onCreateGoOn() {

		configFilePath = readConfigPath();
		// Computed from the path before checkConfigExists can switch to the default config.
		configDir = configFilePath.substring(0, configFilePath.lastIndexOf("/"));
		workingDir = readWorkingDir();

		checkConfigExists();

		StringBuffer drive = new StringBuffer();

		// The buffer collects the boot drive letter while the config is scanned for a boot line.
		hasBootOption = readBootOption(drive);

		if (hasBootOption) bootOption = drive.toString();

		String ret = getSetting("useQwerty");

		if (ret != null) {
			pcKeyboardEnabled = Boolean.parseBoolean(ret);
		}

		ret = getSetting("useQwertyWindow");

		if (ret != null) {
			pcKeyboardWindowEnabled = Boolean.parseBoolean(ret);
		}

		ret = getSetting("fullKeypad");

		if (ret != null) {
			fullKeypad = Boolean.parseBoolean(ret);
		}

		// Sets a default fitting value when the user never stored one.
		if (getSetting("fittingType") == null) screenFitting = 3;

		ret = getSetting("fastKeybLand");

		if (ret != null) {
			fastKeybLand = Boolean.parseBoolean(ret);
		}

		ValidityDialogs.setAppContext(this, getPackageManager());

		SDLActivityExtItf.setAppWorkDir(workingDir);
		SDLActivityExtItf.setAppHomeDir(workingDir);

		super.onCreateGoOn();

		ValidityDialogs.showExpiryNotice(this, getResources().getString
				(R.string.app_name), R.drawable.iconsmall);

		ValidityDialogs.showInstallError(this, getResources().getString
				(R.string.app_name), R.drawable.iconsmall);

		// Created after super.onCreateGoOn. setFullScreen and setPointerVisible use pcKeyboard, so
		// they are only safe once it exists.
		pcKeyboard = new KeyboardState(this);

		setFullScreen(false);

		// Drive slots are parsed once at startup. Later changes go through the mount and unmount
		// methods.
		loadDriveConfig("C", hardDiskC);
		loadDriveConfig("D", hardDiskD);
		loadDriveConfig("A", floppyDrive);
		loadDriveConfig("E", cdromDrive);

		// Set on the background thread by installDefaults when defaults were extracted at this
		// start.
		if (defaultsInstalled) onDefaultsInstalled();

        JavaInterface.setDefaultKeypad(fullKeypad);

		readLaunchOptions();
    }

    /**
     * With fast keyboard open on, in landscape or without the PC keyboard, Back is tracked for a
     * long press instead of being handled now.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result = true;

        if (keyCode == KeyEvent.KEYCODE_BACK && fastKeybLand && (!isPortrait() || !isPcKeyboardActive())) event.startTracking();
        else {
        	result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * A long Back press (tracked in onKeyDown) runs the normal back action.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {

        boolean result = true;

        if (fastKeybLand && keyCode == KeyEvent.KEYCODE_BACK) {
        	onBackPressed();
        }
        else {
        	result = super.onKeyLongPress(keyCode, event);
        }

        return result;
    }

    /**
     * Short Back toggles the keyboard under the same condition as onKeyDown. After a long press,
     * the key-up is swallowed so Back does not also toggle the keyboard.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        boolean result = true;

        if ((event.getFlags() & KeyEvent.FLAG_CANCELED_LONG_PRESS) == 0) {

			if (keyCode == KeyEvent.KEYCODE_BACK && fastKeybLand && (!isPortrait() || !isPcKeyboardActive())) {
				toggleKeyboard();
			} else {
				result = super.onKeyUp(keyCode, event);
			}
        }

        return result;
    }

	/**
	 * Clears the superclass's state and all submenu flags, so at most one level flag is set after
	 * the caller raises it.
	 */
	@Override
    protected void resetMenuState() {
		super.resetMenuState();

        settingsMenuOpen = false;
        runMenuOpen = false;
        configMenuOpen = false;
        optionsMenuOpen = false;
        editConfigMenuOpen = false;
        drivesMenuOpen = false;
        startupMenuOpen = false;
        cpuMenuOpen = false;
        screenMenuOpen = false;
        soundMenuOpen = false;
	}

	/**
	 * Shows or hides the PC keyboard overlay when active, refreshing lock states before showing,
	 * and keeps qwertyShown in step. Otherwise the superclass toggles its own keyboard.
	 */
	@Override
	public void toggleKeyboard() {

		if (isPcKeyboardActive()) {
			if (pcKeyboard.isShowing()) {
				pcKeyboard.hide();
				qwertyShown = false;
			}
			else {
				refreshKeyboardState();
				qwertyShown = true;
			}
		}
		else {
			super.toggleKeyboard();
		}
	}

    /**
     * Menu item ids, all distinct. The three startup-option ids are consecutive, so id minus
     * IDM_STARTUPOPTION0 indexes startupOptions.
     */
    static final int IDM_SETTINGS = 999100;
    static final int IDM_ABOUT = 999109;
    static final int IDM_HELP = 999115;
    static final int IDM_NEW = 999114;
    static final int IDM_EDIT = 999113;
    static final int IDM_SHORTCUT = 999110;
    static final int IDM_RUN = 999101;
    static final int IDM_OPTIONS = 999146;
    static final int IDM_SYSTEM = 999129;
    static final int IDM_EDITCONFIG = 999112;
    static final int IDM_MEMSIZE = 999135;
    static final int IDM_MACHINETYPE = 999134;
    static final int IDM_CPUTYPE = 999132;
    static final int IDM_SOUND = 999141;
    static final int IDM_SCALERTYPE = 999131;
    static final int IDM_CONFIG = 999111;
    static final int IDM_SOUNDDEVICES = 999139;
    static final int IDM_SCREEN = 999140;
    static final int IDM_TUTORIAL = 999145;
    static final int IDM_QWERTY = 999106;
    static final int IDM_ASPECT = 999143;
    static final int IDM_MIXERPARAM = 999144;
    static final int IDM_FULLKEYPAD = 999108;
    static final int IDM_FASTKEYB = 999107;
    static final int IDM_CYCLES = 999130;
    static final int IDM_CORETYPE = 999133;
    static final int IDM_FRAMESKIP = 999142;
    static final int IDM_MOUSESENS = 999137;
    static final int IDM_INCCYCLES = 999102;
    static final int IDM_DECCYCLES = 999103;
    static final int IDM_INCFRAMESKIP = 999104;
    static final int IDM_DECFRAMESKIP = 999105;
    static final int IDM_VOLUME = 999136;
    static final int IDM_SCREENSHOT = 999116;
    static final int IDM_MEMTYPE = 999138;
    static final int IDM_DRIVES = 999117;
    static final int IDM_CDROMDISK = 999118;
    static final int IDM_HARDDISKC = 999119;
    static final int IDM_HARDDISKD = 999120;
    static final int IDM_FLOPPYDISK = 999121;
    static final int IDM_SWAP_FLOPPY = 999122;
    static final int IDM_SWAP_CDROM = 999123;
    static final int IDM_STARTUPOPTION0 = 999125;
    static final int IDM_STARTUPOPTION1 = 999126;
    static final int IDM_STARTUPOPTION2 = 999127;
    static final int IDM_STARTUPMENU = 999124;
    static final int IDM_WORKINGDIR = 999128;

    /**
     * Level flags read by canOpen to decide which submenu to build next. resetMenuState clears
     * them all.
     */
    private boolean settingsMenuOpen = false;
    private boolean runMenuOpen = false;
    private boolean configMenuOpen = false;
    private boolean optionsMenuOpen = false;
    private boolean drivesMenuOpen = false;
    private boolean startupMenuOpen = false;
    private boolean editConfigMenuOpen = false;
    private boolean cpuMenuOpen = false;
    private boolean screenMenuOpen = false;
    private boolean soundMenuOpen = false;
}
