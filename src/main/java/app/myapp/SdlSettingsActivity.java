/*
 * Hosts the SDL view and keeps the user's display, input and menu settings for it. Settings come
 * from a private properties file, settings.dat, overlaid by a per-app file and backed by a
 * separate global file. onCreate loads these files and parses them into fields. onCreateGoOn, run
 * directly or after a background loading step, pushes the fields to SDLActivityExtItf. A
 * multi-level ChoiceMenu, opened by BACK or the menu key, is rebuilt by buildMenu from three level
 * flags on each opening. onItemSelected changes a field, forwards it to the native side and writes
 * it back to disk through putSetting.
 */
package app.myapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import lb.myapp.ldosbox.R;

import org.libsdl.app.SDLActivity;

/**
 * Acts as the ChoiceMenu callback for its own options menu. Subclasses override the has*,
 * supports* and allows* hooks to choose which menu items appear and which settings are restored.
 */
public class SdlSettingsActivity extends SDLActivity implements ChoiceMenu.Callback {

	/**
	 * When true, onKey sends each key release itself 250 ms after the press and ignores ACTION_UP
	 * events. Change it through setKeysAutoUp so that keyUpHandler is created to match.
	 */
	public boolean keysAutoUp=false;
	
	/**
	 * onKey posts delayed releases to this handler and cancels them through it, so it must be
	 * non-null whenever keysAutoUp is true; setKeysAutoUp keeps the two in step.
	 */
	public Handler keyUpHandler;

	/**
	 * Absolute path of the per-app settings file in getFilesDir(), set in onCreate from
	 * getSettingsFileName(). putSetting writes here, and loadSettings reads it on top of the
	 * defaults when it differs from defaultSettingsPath.
	 */
	private String settingsPath;

	/**
	 * Path of settings.dat, whose values form the base layer that the per-app file overrides.
	 */
	private String defaultSettingsPath;

	/**
	 * Path of global_settings.dat, which holds values such as backButtonMessageCount apart from
	 * the per-app settings.
	 */
	private String globalSettingsPath;

	/**
	 * Window size in pixels, converted from the configuration's dp size by measureDisplay(false)
	 * and measured again on each configuration change.
	 */
	private int windowWidth, windowHeight;

	/**
	 * Physical display size in pixels from the system display metrics, measured once in
	 * onCreateGoOn.
	 */
	private int screenWidth, screenHeight;

	/**
	 * Diagonals in inches, found by dividing each pixel extent by the matching xdpi or ydpi.
	 */
	private float windowDiagonal, screenDiagonal;

	protected static float minTabletDiagonal=5.0f;

    /**
     * onCreateGoOn passes windowDiagonal >= this as the last argument of setMousePadPlugged. A
     * 10-inch window gives true and a 6-inch phone gives false.
     */
    protected static float mousePadMinDiagonal=7.0f;

    /**
     * While false, onCreateGoOn performs its one-time native setup and creates the options menu.
     */
    protected boolean initialized;

    // 0: original, 1: shrink only, 2: full screen, 3: smart zoom
    protected int screenFitting = 3;

    /**
     * Custom vertical zoom read back from the native side after a zoom step and persisted as
     * "zoomFactorV". Null means no custom zoom; any change of fitting type resets it to null.
     */
    protected Float zoomFactorV;

    protected Float zoomFactorH;

    /**
     * 0 or 1. It mirrors the Quality Zoom checkbox and is restored only when hasZoomQuality() is
     * true.
     */
    protected int zoomQuality = 0;

    /**
     * Requested orientation captured right after super.onCreate. applyOrientation acts only when
     * this is neither fixed portrait nor fixed landscape, and it restores this value when rotation
     * is turned back on.
     */
    protected int originalOrientation;

    /**
     * Persisted as "rotationEnabled". False locks the screen to whichever orientation is current
     * when the lock is applied.
     */
    protected boolean rotationEnabled = true;

    /**
     * Persisted under the key "screenOnEnabled", not under the field's name.
     */
    protected boolean keepScreenOn = false;

    /**
     * Forwarded to the native side only when hasMousePad() is true. It also decides whether the
     * mouse pad extras, the key pad item and the overlay items are built into the menu.
     */
    protected boolean mousePadEnabled = false;

    protected boolean keyPadEnabled = false;

    protected boolean mouseKeysEnabled = false;

    protected boolean clickOnScreenEnabled = false;

    /**
     * Created at the end of onCreateGoOn. onBackPressed, onCreateOptionsMenu, openOptionsMenu and
     * resetMenuState all call into it, so they need that step to have run.
     */
    protected ChoiceMenu optionsMenu;

    /**
     * Non-null while showFatalErrorAndWait is blocked. It serves as the monitor for that wait, and
     * buildMenu leaves Quit out of the top level while it is set.
     */
    protected String fatalErrorLock;

    /**
     * Merged view of settings.dat and the per-app file. Each putSetting rewrites the whole set
     * into the per-app file, including keys inherited from the defaults.
     */
    protected Properties settings = new Properties();

    /**
     * Settings kept in the global file, read and written through getGlobalSetting and
     * putGlobalSetting.
     */
    protected Properties globalSettings = new Properties();

    /**
     * Overlay alpha from 0 to 255, chosen on the slider in steps of 32 and clamped at 255.
     */
    protected int alphaDisplay = 0;

    protected boolean mousePadBackColor = true;

    /**
     * Read from disk only when supportsRunInBackground() is true, and returned to the SDL base
     * through isRunInBackground. Turning it on forces detectPause to false.
     */
    protected boolean runInBackground=false;

    /**
     * When true, onWindowFocusChanged also passes focus losses to the base class while in
     * multi-window mode.
     */
    protected boolean detectPause=false;

    /**
     * getSDLPointerIcon picks a 1x1 bitmap when false and the system arrow when true.
     */
    protected boolean pointerVisible=true;

    // Key pad mapping of a subclass; while it is null the default key pad is used.
    protected Map<Integer, Integer> keyPadMap;

	/**
	 * Ids from 999900 to 999923 are matched by the switch in onItemSelected, so ids that a
	 * subclass adds in addMenuItems are kept out of that range.
	 */
	private static final int ORIGINAL_ITEMS_MAX = 999900;

	private static final int ITEM_KEYBOARD = ORIGINAL_ITEMS_MAX;

    private static final int ITEM_QUIT = ORIGINAL_ITEMS_MAX + 1;

	private static final int ITEM_ORIGINAL = ORIGINAL_ITEMS_MAX + 2;

	private static final int ITEM_FULL_SCREEN = ORIGINAL_ITEMS_MAX + 3;

	private static final int ITEM_SHRINK_ONLY = ORIGINAL_ITEMS_MAX + 4;

	private static final int ITEM_SCREEN_OPTIONS = ORIGINAL_ITEMS_MAX + 5;

	private static final int ITEM_SMART = ORIGINAL_ITEMS_MAX + 6;

	private static final int ITEM_MISC_SETTINGS = ORIGINAL_ITEMS_MAX + 7;

	private static final int ITEM_SCREEN_ON_ENABLED = ORIGINAL_ITEMS_MAX + 8;

	private static final int ITEM_RUN_IN_BACKGROUND = ORIGINAL_ITEMS_MAX + 9;

	private static final int ITEM_ROTATION_ENABLED = ORIGINAL_ITEMS_MAX + 10;

	private static final int ITEM_SCREEN_FITTING = ORIGINAL_ITEMS_MAX + 11;

	private static final int ITEM_KEYS_AUTO_UP = ORIGINAL_ITEMS_MAX + 12;

    private static final int ITEM_MOUSE_PAD = ORIGINAL_ITEMS_MAX + 13;

	private static final int ITEM_ALPHA_DISPLAY = ORIGINAL_ITEMS_MAX + 14;

    private static final int ITEM_MOUSE_PAD_KEYS = ORIGINAL_ITEMS_MAX + 15;

	private static final int ITEM_KEYPAD = ORIGINAL_ITEMS_MAX + 16;

    private static final int ITEM_CLICK_ON_SCREEN = ORIGINAL_ITEMS_MAX + 17;

    private static final int ITEM_ZOOM_IN = ORIGINAL_ITEMS_MAX + 18;

    private static final int ITEM_ZOOM_OUT = ORIGINAL_ITEMS_MAX + 19;

	private static final int ITEM_ZOOM_OFF = ORIGINAL_ITEMS_MAX + 20;

	private static final int ITEM_ZOOM_QUALITY = ORIGINAL_ITEMS_MAX + 21;

	private static final int ITEM_MOUSE_PAD_BACK_COLOR = ORIGINAL_ITEMS_MAX + 22;

	private static final int ITEM_DETECT_PAUSE = ORIGINAL_ITEMS_MAX + 23;

	/**
	 * The three flags name the menu level that buildMenu builds on the next canOpen. After a level
	 * is built they name its parent level; all false means the top level. For example, picking
	 * Misc. Settings sets inScreenOptionsMenu, and building that level clears all three flags, so
	 * reopening shows the top menu.
	 */
	protected boolean inFittingTypeMenu = false;

	protected boolean inScreenFittingMenu = false;

	protected boolean inScreenOptionsMenu = false;

    /**
     * Key code whose press has been sent in auto-up mode and whose release is still pending. -1
     * means no key is held.
     */
    private int heldKeyCode=-1;
	
	private String defaultSettingsFileName() {
		return "settings.dat";
	}

    /**
     * putAll order makes the per-app file win over settings.dat for the same key. A key in neither
     * file stays absent, and getSetting then returns null for it.
     */
    private void loadSettings() {
		// First load defaults if there is any
		Properties defaultProps = loadProperties(defaultSettingsPath);
		settings.putAll(defaultProps);
		// Then override with the specific settings file
		if (!settingsPath.equals(defaultSettingsPath)) {
			Properties customProps = loadProperties(settingsPath);
			settings.putAll(customProps);
		}
    }

	/**
	 * A failed write shows showFatalError, whose Ok button finishes the activity. The activity
	 * title is written as the file's header comment.
	 */
	private void saveSettings() {
		FileWriter fw=null;
		try {
			fw = new FileWriter(settingsPath);
			settings.store(fw, getTitle().toString());
		} catch (IOException e) {
			showFatalError(e.getMessage());
		} finally {
			if (fw!=null) {
				try {
					fw.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	/**
	 * A missing file leaves globalSettings empty, so first runs read null for every global key.
	 */
	private void loadGlobalSettings() {
		File f=new File(globalSettingsPath);
		FileReader fr=null;
		try {
			if (f.exists()) {
				fr = new FileReader(globalSettingsPath);
				globalSettings.load(fr);
			}
		} catch (IOException e) {
			showFatalError(e.getMessage());
		} finally {
			if (fr!=null) {
				try {
					fr.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	private void saveGlobalSettings() {
		FileWriter fw=null;
		try {
			fw = new FileWriter(globalSettingsPath);
			globalSettings.store(fw, getTitle().toString());
		} catch (IOException e) {
			showFatalError(e.getMessage());
		} finally {
			if (fw!=null) {
				try {
					fw.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	/**
	 * Scales by densityDpi/160 and truncates. For example, 400 dp at 480 dpi gives 400 * 3.0 =
	 * 1200 px.
	 */
	public static int dpToPx(int dp)
	{
		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		return (int)(dp * (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
	}

	/**
	 * Casts the SDL singleton, so it needs the running SDL activity to be this class or a
	 * subclass.
	 */
	public static SdlSettingsActivity getInstance() {
		return (SdlSettingsActivity) mSingleton;
	}

    /**
     * A missing file yields an empty Properties. An IOException shows the fatal error dialog and
     * returns whatever was loaded before the failure.
     */
    private Properties loadProperties(String propsPath) {
		Properties props = new Properties();
		FileReader fr= null;
		File f=new File(propsPath);
		try {
			if (f.exists()) {
				fr = new FileReader(propsPath);
				props.load(fr);
			}
		} catch (IOException e) {
			showFatalError(e.getMessage());
		} finally {
			if (fr!=null) {
				try {
					fr.close();
				} catch (IOException ignore) {
				}
			}
		}

		return props;
	}

	protected void measureWindow() {
		measureDisplay(false);
	}

    public boolean isWindowFourThree() {
        return isFourThreeAspect(false);
    }

    public void quitNative() {
		mSDLThread=null;
		handleNativeExit();
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	/**
	 * Returns null when the key is in neither settings file; onCreate uses that null to keep the
	 * field's default.
	 */
	protected String getSetting(String name) {
        return settings.getProperty(name);
    }

    /**
     * Posts to the main looper, so any thread can call it. Styles other than 0, 1 and 2 match no
     * case and show nothing; style 2, for example, gives a red toast with white text.
     */
    public void showStyledToast(final String msg, final int style) {
        Handler handler = new Handler(getContext().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // 0: plain toast, 1: warning, 2: error
                switch (style) {
                    case 0:
                        showToast(msg, false);
                        break;
                    case 1:
                        showToast(msg, false, Color.YELLOW, Color.BLACK);
                        break;
                    case 2:
                        showToast(msg, false, Color.RED, Color.WHITE);
                        break;
                }
            }
        });
    }

    /**
     * A null listener is replaced by a no-op, so the Ok button is still present to dismiss the
     * dialog.
     */
    public void showMessageDialog(final String msg, final DialogInterface.OnClickListener clickListener) {
        new AlertDialog.Builder(this)
                .setTitle("MESSAGE")
                .setIcon(R.drawable.sdl_message)
                .setMessage(msg)
                .setPositiveButton("Ok", clickListener == null ? new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }
                        : clickListener)
                .show();
    }
	
	/**
	 * A null value removes the key. Every call rewrites the file, so a fitting-type change that
	 * sets three keys writes the file three times.
	 */
	protected void putSetting(String name,String value) {
        if (value==null) {
            settings.remove(name);
        } else {
            settings.setProperty(name, value);
        }
        saveSettings();
    }
	
	public void showToast(String msg,boolean longDuration) {
		showToast(msg,longDuration,0,0);
	}
	
	/**
	 * 0 (fully transparent) means "keep the toast's own color".
	 */
	public void showToast(String msg,boolean longDuration,int bgColor,int fgColor) {
		Toast toast=Toast.makeText(getApplicationContext(),msg, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		if (bgColor!=0) {
			toast.getView().setBackgroundColor(bgColor);
		}
		if (fgColor!=0) {
			TextView text = toast.getView().findViewById(android.R.id.message);
			text.setTextColor(fgColor);
		}
		toast.show();
	}

    /**
     * A close without a pending reopen returns the menu to its top level on the next opening.
     */
    @Override
	public void onMenuClosed(ChoiceMenu menu,boolean shouldReopen) {
	    if (!shouldReopen) {
            resetMenuState();
        }
	}
	
	/**
	 * Handler() binds to the calling thread's looper, which is where onKey's delayed releases will
	 * then run.
	 */
	public void setKeysAutoUp(boolean keysAutoUp) {
		this.keysAutoUp=keysAutoUp;
		if (keysAutoUp) {
			keyUpHandler=new Handler();
		} else {
			keyUpHandler=null;
		}
	}

    /**
     * Each opening rebuilds the items from the current fields. Single choice is reset here and
     * turned back on only by the fitting-type level in buildMenu.
     */
    @Override
	public boolean canOpen(ChoiceMenu menu) {
        menu.setSingleChoice(false);
        buildMenu(menu);
        return true;
	}

    /**
     * Returns false for the checkbox toggles, zoom steps and the alpha dialog, and true for level
     * changes, fitting choices, Keyboard, Quit, and any id the switch does not match.
     */
    @Override
	public boolean onItemSelected(ChoiceMenu menu,ChoiceMenu.ChoiceItem item) {
		switch (item.getItemId()) {
			// Switches to the fitting-type level, where buildMenu shows the four modes as
			// single-choice items.
			case ITEM_SCREEN_FITTING:
                resetMenuState();
				inFittingTypeMenu = true;
                menu.setPendingReopen(true);
				return true;
			// The four fitting modes share the same steps: clear the screen, send and persist the
			// mode, then drop any custom zoom in memory and on disk, since a factor chosen under
			// one mode is discarded when the mode changes.
			case ITEM_ORIGINAL:
				screenFitting = 0;
				SDLActivityExtItf.clearScreen();
				SDLActivityExtItf.setScreenFitting(screenFitting);
				showToast("Original Size", false);
                putSetting("fittingType", Integer.toString(screenFitting));
                zoomFactorH = zoomFactorV = null;
                putSetting("zoomFactorV", null);
                putSetting("zoomFactorH", null);
				return true;
			case ITEM_SHRINK_ONLY:
				screenFitting = 1;
				SDLActivityExtItf.clearScreen();
				SDLActivityExtItf.setScreenFitting(screenFitting);
				showToast("Shrink Only", false);
                putSetting("fittingType", Integer.toString(screenFitting));
                zoomFactorH = zoomFactorV = null;
                putSetting("zoomFactorV", null);
                putSetting("zoomFactorH", null);
				return true;
			case ITEM_FULL_SCREEN:
				screenFitting = 2;
				SDLActivityExtItf.clearScreen();
				SDLActivityExtItf.setScreenFitting(screenFitting);
				showToast("Full Screen", false);
                putSetting("fittingType", Integer.toString(screenFitting));
                zoomFactorH = zoomFactorV = null;
                putSetting("zoomFactorV", null);
                putSetting("zoomFactorH", null);
				return true;
			case ITEM_SMART:
				screenFitting = 3;
				SDLActivityExtItf.clearScreen();
				SDLActivityExtItf.setScreenFitting(screenFitting);
				showToast("Smart Zoom", false);
                putSetting("fittingType", Integer.toString(screenFitting));
				zoomFactorH = zoomFactorV = null;
                putSetting("zoomFactorV", null);
                putSetting("zoomFactorH", null);
				return true;
			// The native side changes the zoom. Both factors are then read back and persisted, so
			// onCreateGoOn can restore them through setZoomFactor on the next start.
			case ITEM_ZOOM_IN:
				SDLActivityExtItf.clearScreen();
				SDLActivityExtItf.setScreenFitZoomIn();
                zoomFactorV = SDLActivityExtItf.getZoomFactorV();
                zoomFactorH = SDLActivityExtItf.getZoomFactorH();
                putSetting("zoomFactorV", Float.toString(zoomFactorV));
                putSetting("zoomFactorH", Float.toString(zoomFactorH));
				return false;
			case ITEM_ZOOM_OUT:
				SDLActivityExtItf.clearScreen();
				SDLActivityExtItf.setScreenFitZoomOut();
                zoomFactorV = SDLActivityExtItf.getZoomFactorV();
                zoomFactorH = SDLActivityExtItf.getZoomFactorH();
                putSetting("zoomFactorV", Float.toString(zoomFactorV));
                putSetting("zoomFactorH", Float.toString(zoomFactorH));
				return false;
			case ITEM_ZOOM_OFF:
				SDLActivityExtItf.clearScreen();
				SDLActivityExtItf.setScreenFitZoomOff();
                zoomFactorV = SDLActivityExtItf.getZoomFactorV();
                zoomFactorH = SDLActivityExtItf.getZoomFactorH();
                putSetting("zoomFactorV", Float.toString(zoomFactorV));
                putSetting("zoomFactorH", Float.toString(zoomFactorH));
				return false;
			// The new state comes from the item's checked flag. inScreenOptionsMenu is set so that
			// the same level is rebuilt, showing or hiding the mouse pad keys and tap items.
			case ITEM_MOUSE_PAD:
                mousePadEnabled = item.isChecked();
				SDLActivityExtItf.setMousePadEnabled(mousePadEnabled);
				showToast("Mouse Pad " + (mousePadEnabled ? "enabled" : "disabled"), false);
                putSetting("mousePadEnabled", Boolean.toString(mousePadEnabled));
                inScreenOptionsMenu = true;
                SDLActivityExtItf.setZoomFactor(0, 0);
                menu.setPendingReopen(true);
				return true;
			// Changing the key pad resets the native zoom to 0,0 and discards the stored factors
			// in memory and on disk.
			case ITEM_KEYPAD:
                keyPadEnabled = item.isChecked();
				SDLActivityExtItf.setMousePadKeyPadEnabled(keyPadEnabled);
				showToast("Key Pad " + (keyPadEnabled ? "enabled" : "disabled"), false);
                putSetting("keyPadEnabled", Boolean.toString(keyPadEnabled));
                SDLActivityExtItf.setZoomFactor(0, 0);
                zoomFactorH = zoomFactorV = null;
	            putSetting("zoomFactorV", null);
            	putSetting("zoomFactorH", null);
				return false;
			case ITEM_MOUSE_PAD_KEYS:
                mouseKeysEnabled = item.isChecked();
				SDLActivityExtItf.setMousePadMouseKeysEnabled(mouseKeysEnabled);
				showToast((mouseKeysEnabled ? "Sending key events" : "Sending mouse events"), false);
                putSetting("mouseKeysEnabled", Boolean.toString(mouseKeysEnabled));
				return false;
			case ITEM_CLICK_ON_SCREEN:
				clickOnScreenEnabled=item.isChecked();
				SDLActivityExtItf.setMousePadClickOnScreenEnabled(clickOnScreenEnabled);
				putSetting("clickOnScreenEnabled", Boolean.toString(clickOnScreenEnabled));
				return false;
			case ITEM_ZOOM_QUALITY:
				zoomQuality=item.isChecked() ? 1 : 0;
				SDLActivityExtItf.setZoomQuality(zoomQuality);
				putSetting("zoomQuality", Integer.toString(zoomQuality));
				return false;
            // Toggles from the field rather than from the item's checked flag. The toast appears
            // only when auto-up is being turned on.
            case ITEM_KEYS_AUTO_UP:
                final boolean autoUp = !isKeysAutoUp();
                if (autoUp) {
                    showToast("Auto send key release delayed", false);
                }
                setKeysAutoUp(autoUp);
                return false;
            case ITEM_ALPHA_DISPLAY:
                // Maps the alpha to the 0..8 slider. For example, 255 is treated as 256 and
                // becomes position 8, and 100 becomes 100/32 = 3. Choosing 3 then stores 96, while
                // choosing 8 gives 256, which is clamped to 255.
                final int alphaInt = alphaDisplay >= 255 ? 256 : alphaDisplay;
                final IntSliderDialog alphaDlg = new IntSliderDialog(this, 0, 8, alphaInt / 32) {
                    @Override
                    public void onValueChosen(int value) {
                        alphaDisplay = 32 * value;
                        if (alphaDisplay > 255) {
                            alphaDisplay = 255;
                        }
                        SDLActivityExtItf.setAlphaDisplay(alphaDisplay);
                        putSetting("alphaDisplay", Integer.toString(alphaDisplay));
                    }
                };
                alphaDlg.setTitle("Controls Overlay");
                alphaDlg.setMessage("Alpha level");
                alphaDlg.setIcon(R.drawable.sdl_alpha);
                alphaDlg.show();
                return false;
            case ITEM_MOUSE_PAD_BACK_COLOR:
                mousePadBackColor=item.isChecked();
                SDLActivityExtItf.setMousePadUseBackgroundColor(mousePadBackColor);
                putSetting("mousePadBackColor", Boolean.toString(mousePadBackColor));
                return false;
			case ITEM_KEYBOARD:
                menu.setResetOnDismiss(false);
                toggleKeyboard();
                return true;
            // Yes hides the soft keyboard and finishes the activity; No closes the dialog and does
            // nothing else.
            case ITEM_QUIT:
                menu.setResetOnDismiss(false);
                new AlertDialog.Builder(this)
                        .setTitle("Quit?")
                        .setIcon(R.drawable.sdl_quit)
                        .setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        hideKeyboardAndQuit();
                                    }
                                })
                        .setNegativeButton("No",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                        .show();
                return true;
			case ITEM_SCREEN_OPTIONS:
                resetMenuState();
				inScreenFittingMenu = true;
                menu.setPendingReopen(true);
				return true;
			case ITEM_MISC_SETTINGS:
                resetMenuState();
		        inScreenOptionsMenu = true;
                menu.setPendingReopen(true);
				return true;
			// Disabling rotation locks the current orientation, and enabling it restores
			// originalOrientation.
			case ITEM_ROTATION_ENABLED:
                rotationEnabled = item.isChecked();
                applyOrientation(!rotationEnabled);
                putSetting("rotationEnabled", Boolean.toString(rotationEnabled));
                return false;
			// The window flag changes at once, and the value is saved under "screenOnEnabled".
			case ITEM_SCREEN_ON_ENABLED:
                keepScreenOn = item.isChecked();
                if (keepScreenOn) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                putSetting("screenOnEnabled", Boolean.toString(keepScreenOn));
                return false;
			// Turning this on forces detectPause to false and persists both. The options level is
			// rebuilt so that Detect Pause reappears, disabled while this is on.
			case ITEM_RUN_IN_BACKGROUND:
                runInBackground=item.isChecked();
                putSetting("runInBackground", Boolean.toString(runInBackground));
                if (runInBackground) {
                    detectPause=false;
                    putSetting("detectPause", Boolean.toString(detectPause));
                }
                inScreenOptionsMenu = true;
                menu.setPendingReopen(true);
                return true;
			case ITEM_DETECT_PAUSE:
                detectPause=item.isChecked();
                putSetting("detectPause", Boolean.toString(detectPause));
                return false;
		}

		// Ids outside the switch, such as those a subclass adds, fall through to true.
		return true;
	}

    protected String getGlobalSetting(String name) {
        return globalSettings.getProperty(name);
    }

    /**
     * A null value removes the key, and every call rewrites global_settings.dat.
     */
    protected void putGlobalSetting(String name, String value) {
        if (value == null) {
            globalSettings.remove(name);
        } else {
            globalSettings.setProperty(name, value);
        }
        saveGlobalSettings();
    }
	
	/**
	 * Subclass hook for top-level items. They are added after Quit and before Misc. Settings and
	 * Keyboard.
	 */
	protected void addMenuItems(ChoiceMenu menu) {
	}
	
	/**
	 * Has no effect for activities whose original orientation is fixed portrait or landscape. When
	 * locking, a configuration orientation other than portrait or landscape leaves the current
	 * request unchanged.
	 */
	public void applyOrientation(boolean rotationDisabled) {
		if (originalOrientation!=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && originalOrientation!=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            if (rotationDisabled) {
                final Configuration configuration = getResources().getConfiguration();
                switch (configuration.orientation) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                    case Configuration.ORIENTATION_LANDSCAPE:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                }
            } else {
                setRequestedOrientation(originalOrientation);
            }
		}
	}

    /**
     * true selects the physical display diagonal and false the window diagonal, both in inches.
     */
    public float getScreenDiagonal(boolean screen) {
        return screen ? screenDiagonal : windowDiagonal;
    }
	
	protected void showCpuInfo() {
		showToast(Build.CPU_ABI + " Target CPU", false);
	}

    /**
     * Cannot be cancelled. Ok finishes the activity, which makes any load or save failure end the
     * session.
     */
    public void showFatalError(final String msg) {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.sdl_error)
                .setTitle("FATAL ERROR")
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        })
                .show();
    }

    /**
     * The level comes from the flags, checked in order: screen fitting, then fitting type, then
     * screen options; with none set, the top level is built. Each branch resets the flags and then
     * sets the parent level's flag, so a pending reopen lands one level up.
     */
    protected void buildMenu(ChoiceMenu menu) {
		if (inScreenFittingMenu) {
            resetMenuState();
            inScreenOptionsMenu = true;
            menu.setPendingReopen(true);
            ChoiceMenu.ChoiceItem item = menu.addItem(0, ITEM_SCREEN_FITTING, 0, "Screen Fitting");
            item.markAsSubmenu();
            switch (screenFitting) {
                case 0: // original
                    item.setIcon(R.drawable.sdl_screen_orig);
                    break;
                case 1: // shrink only
                    item.setIcon(R.drawable.sdl_screen_shrink);
                    break;
                case 2: // full screen
                    item.setIcon(R.drawable.sdl_screen_full);
                    break;
                case 3: // smart zoom
                    item.setIcon(R.drawable.sdl_screen_smart);
                    break;

            }
			// The overlay items are shown only when a mouse pad exists and is enabled.
			if (hasZoomQuality()) {
				item = menu.addItem(0, ITEM_ZOOM_QUALITY, 0, "Quality Zoom");
                item.setIcon(R.drawable.sdl_zoom_quality);
                item.setCheckable(true);
				item.setChecked(zoomQuality==1);
			}
            if (hasMousePad()) {
                if (mousePadEnabled) {
                    item = menu.addItem(0, ITEM_ALPHA_DISPLAY, 0, "Controls Overlay");
                    item.setIcon(R.drawable.sdl_alpha);
                    item = menu.addItem(0, ITEM_MOUSE_PAD_BACK_COLOR, 0, "Keys Background");
                    item.setIcon(R.drawable.sdl_keypad);
                    item.setCheckable(true);
                    item.setChecked(mousePadBackColor);
                }
            }
            // Zoom steps are hidden in Original mode (0) and offered in the other three fitting
            // modes.
            if (screenFitting != 0) {
                item = menu.addItem(0, ITEM_ZOOM_IN, 0, "Zoom In");
                item.setIcon(R.drawable.sdl_zoomin);
                item = menu.addItem(0, ITEM_ZOOM_OUT, 0, "Zoom Out");
                item.setIcon(R.drawable.sdl_zoomout);
                item = menu.addItem(0, ITEM_ZOOM_OFF, 0, "Zoom Off");
                item.setIcon(R.drawable.sdl_zoomoff);
            }
	    } else if (inFittingTypeMenu) {
            resetMenuState();
			inScreenFittingMenu = true;
            menu.setPendingReopen(true);
            // The four modes are single-choice, and the current screenFitting value is the checked
            // one.
            menu.setSingleChoice(true);
            ChoiceMenu.ChoiceItem item = menu.addItem(0, ITEM_SMART, 0, "Smart");
            item.setCheckable(true);
			item.setChecked(screenFitting==3);
            item.setIcon(R.drawable.sdl_screen_smart);
            item = menu.addItem(0, ITEM_SHRINK_ONLY, 0, "Shrink Only");
            item.setCheckable(true);
			item.setChecked(screenFitting==1);
            item.setIcon(R.drawable.sdl_screen_shrink);
            item = menu.addItem(0, ITEM_FULL_SCREEN, 0, "Full Screen");
            item.setCheckable(true);
			item.setChecked(screenFitting==2);
            item.setIcon(R.drawable.sdl_screen_full);
            item = menu.addItem(0, ITEM_ORIGINAL, 0, "Original");
            item.setCheckable(true);
			item.setChecked(screenFitting==0);
            item.setIcon(R.drawable.sdl_screen_orig);
		} else if (inScreenOptionsMenu) {
            resetMenuState();
            menu.setPendingReopen(true);
            ChoiceMenu.ChoiceItem item = menu.addItem(0, ITEM_SCREEN_OPTIONS, 0, "Screen Options");
            item.setIcon(R.drawable.sdl_screen);
            item.markAsSubmenu();
            // Red text marks this item, and it appears only in subclasses that return true from
            // supportsRunInBackground.
            if (supportsRunInBackground()) {
                item = menu.addItem(0, ITEM_RUN_IN_BACKGROUND, 0, "Run In Background");
                item.setCheckable(true);
                item.setChecked(runInBackground);
                item.setTextColor(Color.RED);
                item.setIcon(R.drawable.sdl_run_background);
            }
            item = menu.addItem(0, ITEM_SCREEN_ON_ENABLED, 0, "Keep Screen On");
            item.setCheckable(true);
            item.setChecked(keepScreenOn);
            item.setIcon(R.drawable.sdl_lighton);
            item = menu.addItem(0, ITEM_ROTATION_ENABLED, 0, "Screen Rotation");
            item.setCheckable(true);
            item.setChecked(rotationEnabled);
            item.setIcon(R.drawable.sdl_rotate);
            if (hasKeyAutoUpOption()) {
                item = menu.addItem(0, ITEM_KEYS_AUTO_UP, 0, "Keys Auto-Up");
                item.setCheckable(true);
                item.setChecked(isKeysAutoUp());
                item.setIcon(R.drawable.sdl_keyrepeat);
            }
            if (hasMousePad() && allowsMousePadExtras()) {
                item = menu.addItem(0,ITEM_MOUSE_PAD,0,"Mouse Pad");
                item.setCheckable(true);
                item.setChecked(mousePadEnabled);
                item.setIcon(R.drawable.sdl_mousepad);
                if (mousePadEnabled) {
                    item = menu.addItem(0, ITEM_MOUSE_PAD_KEYS, 0, "Mouse Pad Keys");
                    item.setCheckable(true);
                    item.setChecked(mouseKeysEnabled);
                    item.setIcon(R.drawable.sdl_mousepad_keys);
                    item = menu.addItem(0, ITEM_CLICK_ON_SCREEN, 0, "Tap On Screen");
                    item.setCheckable(true);
                    item.setChecked(clickOnScreenEnabled);
                    item.setIcon(R.drawable.sdl_tap);
                }
            }
            if (hasMousePad() && hasKeyPad() && mousePadEnabled) {
                item = menu.addItem(0, ITEM_KEYPAD, 0, "Key Pad");
                item.setCheckable(true);
                item.setChecked(keyPadEnabled);
                item.setIcon(R.drawable.sdl_keypad);
            }
            item = menu.addItem(0, ITEM_DETECT_PAUSE, 0, "Detect Pause");
            item.setCheckable(true);
            item.setChecked(detectPause);
            item.setIcon(R.drawable.sdl_pause);
            // Detect Pause stays listed but is disabled while runInBackground is on, matching the
            // rule that the two cannot both be true.
            if (runInBackground) {
                item.setEnabled(false);
            }
        } else {
            // Quit is left out while showFatalErrorAndWait is blocked.
            if (fatalErrorLock==null) {
				menu.addItem(0, ITEM_QUIT, 0, "Quit").setIcon(R.drawable.sdl_quit);
			}
			addMenuItems(menu);
			if (hasMiscSettings()) {
				ChoiceMenu.ChoiceItem item = menu.addItem(0, ITEM_MISC_SETTINGS, 0, "Misc. Settings");
                item.setIcon(R.drawable.sdl_settings);
                item.setItalic();
                item.markAsSubmenu();
			}
			if (hasKeyboardItem()) {
				// The tweaked keyboard icon marks auto-up mode, where the option is offered.
				menu.addItem(0, ITEM_KEYBOARD, 0, "Keyboard").setIcon(hasKeyAutoUpOption() && keysAutoUp ? R.drawable.sdl_keyboardtweak : R.drawable.sdl_keyboard);
			}
		}

    }

    /**
     * The SDL surface is placed inside the sdlview container of the main layout.
     * hideKeyboardAndQuit takes its window token from that same view.
     */
    @Override
    protected void createLayout() {
        setContentView(R.layout.main);
        mLayout = findViewById(R.id.sdlview);
        mLayout.addView(getSurface());
    }
	
	public void showMessage(final String msg) {
		showMessageDialog(msg,null);
	}
	
	/**
	 * xdpi and ydpi are floats, so the division is in floating point. For example, 1080x1920 px at
	 * 400 dpi gives 2.7 and 4.8 inches, and sqrt(7.29 + 23.04) is about 5.51 inches. The window
	 * branch turns dp into pixels with densityDpi but divides by xdpi and ydpi.
	 */
	protected void measureDisplay(boolean toScreen) {
        DisplayMetrics dm=Resources.getSystem().getDisplayMetrics();
        if (toScreen) {
            screenWidth=dm.widthPixels;
            screenHeight=dm.heightPixels;
        	double x = Math.pow(screenWidth/dm.xdpi, 2);
        	double y = Math.pow(screenHeight/dm.ydpi, 2);
        	screenDiagonal = (float) Math.sqrt(x + y);
        } else {
            windowWidth=dpToPx(getResources().getConfiguration().screenWidthDp);
            windowHeight=dpToPx(getResources().getConfiguration().screenHeightDp);
        	double x = Math.pow(windowWidth/dm.xdpi, 2);
        	double y = Math.pow(windowHeight/dm.ydpi, 2);
        	windowDiagonal = (float) Math.sqrt(x + y);
        }
    }
	
	/**
	 * Returning true makes onCreate delete the global and per-app files before anything is loaded.
	 */
	protected boolean shouldResetSettings() {
		return false;
	}

    /**
     * Returning true makes onCreate run loadInBackground on a worker thread behind a progress
     * dialog before onCreateGoOn.
     */
    protected boolean needsBackgroundInit() {
		return false;
	}

    protected String getLoadingMessage() {
		return "Initial Settings...Please wait";
	}

    /**
     * Unlike showFatalError, this dialog is cancelable and leaves the activity running.
     */
    public void showErrorDialog(final String msg) {
        new AlertDialog.Builder(this)
                .setTitle("ERROR")
                .setIcon(R.drawable.sdl_alert)
                .setMessage(msg)
                .show();
    }

    /**
     * Picks whichever of 4:3 and 16:9 the long-to-short ratio is closer to. 1024x768 gives 1.333,
     * which is true; 1280x800 gives 1.6, which is 0.178 from 16:9 against 0.267 from 4:3, so
     * false. A zero short side gives Infinity or NaN, and the result is false.
     */
    public boolean isFourThreeAspect(boolean toScreen) {
        int maxSize, minSize;
        if (toScreen) {
            if (screenWidth > screenHeight) {
                maxSize = screenWidth;
                minSize = screenHeight;
            } else {
                maxSize = screenHeight;
                minSize = screenWidth;
            }
        } else {
            if (windowWidth > windowHeight) {
                maxSize = windowWidth;
                minSize = windowHeight;
            } else {
                maxSize = windowHeight;
                minSize = windowWidth;
            }
        }
        float ratio = (float) maxSize / minSize;
        return Math.abs(ratio - 4.0 / 3.0) < Math.abs(ratio - 16.0 / 9.0);
    }

    /**
     * Blocks the caller until Ok is pressed, so it must run off the main thread. On the main
     * thread the posted dialog could never run while the caller waits.
     */
    public void showFatalErrorAndWait(final String msg) {
        Handler handler = new Handler(getContext().getMainLooper());
        // new String() creates a distinct monitor object, whereas a literal would be shared
        // through interning.
        fatalErrorLock = new String();
        synchronized (fatalErrorLock) {
            // The runnable is posted while the lock is held. wait() then releases the lock, and
            // the Ok listener's notify, taken under the same lock, wakes the caller.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    final AlertDialog dlg = new AlertDialog.Builder(SdlSettingsActivity.this)
                            .setTitle("FATAL ERROR")
                            .setIcon(R.drawable.sdl_error)
                            .setMessage(msg)
                            .setCancelable(false)
                            .setPositiveButton("Ok",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            synchronized (fatalErrorLock) {
                                                fatalErrorLock.notify();
                                            }
                                        }
                                    }
                            )
                            .create();
                    dlg.setCanceledOnTouchOutside(false);
                    // BACK while the dialog is up opens the options menu instead of dismissing it;
                    // other keys keep the dialog's default handling.
                    dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode,
                                             KeyEvent event) {
                            boolean ret;
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                getInstance().onBackPressed();
                                ret = true;
                            } else {
                                ret = false;
                            }

                            return ret;
                        }
                    });
                    dlg.show();
                }
            });
            try {
                fatalErrorLock.wait();
                // Clearing the field lets buildMenu show Quit again.
                fatalErrorLock = null;
            } catch (InterruptedException ignore) {
            }
        }
    }

    /**
     * Below API 24 only the field changes, and the visible pointer stays as it is.
     */
    public void setPointerVisible(boolean visible) {
        pointerVisible=visible;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
            getSurface().setPointerIcon(getSDLPointerIcon());
        }
    }

    public void setFullScreen(boolean fullScreen) {
        if (fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Requests a new layout of the content view so the changed fullscreen flag takes effect.
        findViewById(android.R.id.content).requestLayout();
    }

    @Override
    protected PointerIcon getSDLPointerIcon() {
        PointerIcon ptr;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
            if (!pointerVisible) {
                // The hidden pointer is a 1x1 black bitmap with its hotspot at 0,0.
                Bitmap bitmap=Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888);
                Canvas canvas=new Canvas(bitmap);
                canvas.drawColor(Color.BLACK);
                ptr=PointerIcon.create(bitmap,0,0);
            } else {
                ptr = PointerIcon.getSystemIcon(this,PointerIcon.TYPE_ARROW);
            }
        } else {
            ptr=super.getSDLPointerIcon();
        }
        return ptr;
    }

	/**
	 * Returning true makes onCreateGoOn pass external storage, Pictures and app-specific external
	 * paths to the native side.
	 */
	protected boolean usesExternalStorage() {
		return false;
	}
	
	/**
	 * Runs on a worker thread when needsBackgroundInit() is true. A thrown exception's message
	 * goes to showFatalError, and onCreateGoOn is then not reached.
	 */
	protected void loadInBackground() throws Exception {
	}

	// Runs on the main thread after a first install of the default files.
	protected void onDefaultsInstalled() {
		showToast("Default settings installed", false);
	}

	/**
	 * A different name gives each app its own per-app file layered over settings.dat; the default
	 * name makes the two paths equal.
	 */
	protected String getSettingsFileName() {
		return defaultSettingsFileName();
	}

    @Override
    protected boolean isRunInBackground() {
        return runInBackground;
    }

    /**
     * Removes only the global and per-app files. When the per-app name differs, settings.dat is
     * kept.
     */
    protected void deleteSettings() {
		File f=new File(globalSettingsPath);
		if (f.exists()) {
			f.delete();
		}
		f=new File(settingsPath);
		if (f.exists()) {
			f.delete();
		}
	}

	protected boolean hasMousePad() {
		return false;
	}

	protected boolean allowsMousePadExtras() {
        return true;
    }

	protected boolean hasKeyPad() {
		return false;
	}

    /**
     * 3 when mouse pad extras are allowed, otherwise 0; the value is passed to setMousePadPlugged.
     */
    protected int getMousePadType() {
        return allowsMousePadExtras() ? 3 : 0;
    }

	protected boolean hasKeyAutoUpOption() {
        return false;
    }

    /**
     * BACK opens the options menu instead of leaving the activity.
     */
    @Override
	public void onBackPressed() {
		optionsMenu.show();
	}

    /**
     * Only the window values are measured again; the screen size and diagonal keep their startup
     * values.
     */
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		measureWindow();
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// All three files live in the app's private files directory.
		defaultSettingsPath = getFilesDir().getAbsolutePath() + "/" + defaultSettingsFileName();
		settingsPath = getFilesDir().getAbsolutePath() + "/" + getSettingsFileName();
		globalSettingsPath=getFilesDir().getAbsolutePath() + "/" + "global_settings.dat";
		if (shouldResetSettings()) {
			deleteSettings();
		}
		// Both settings files are loaded before super.onCreate, and the fields below are parsed
		// from them after it.
		loadGlobalSettings();
		loadSettings();

		super.onCreate(savedInstanceState);
		// Read after super.onCreate so that the value stored is the one in effect for the created
		// activity.
		originalOrientation = getRequestedOrientation();

		// Retrieve previously saved settings
		String strVal;

		if (hasZoomQuality()) {
			strVal = getSetting("zoomQuality");
			if (strVal != null) {
				zoomQuality = Integer.parseInt(strVal);
			}
		}

		strVal = getSetting("fittingType");
		if (strVal != null) {
			screenFitting = Integer.parseInt(strVal);
		}

		strVal = getSetting("mousePadEnabled");
		if (strVal != null) {
			mousePadEnabled = Boolean.parseBoolean(strVal);
		}

		strVal = getSetting("keyPadEnabled");
		if (strVal != null) {
			keyPadEnabled = Boolean.parseBoolean(strVal);
		}

		strVal = getSetting("mouseKeysEnabled");
		if (strVal != null) {
			mouseKeysEnabled = Boolean.parseBoolean(strVal);
		}

		// Each factor is restored on its own; onCreateGoOn passes 0 for a factor that has no saved
		// value.
		strVal = getSetting("zoomFactorV");
		if (strVal != null) {
			zoomFactorV = Float.parseFloat(strVal);
		}

		strVal = getSetting("zoomFactorH");
		if (strVal != null) {
			zoomFactorH = Float.parseFloat(strVal);
		}

        strVal = getSetting("alphaDisplay");
        if (strVal != null) {
            alphaDisplay = Integer.parseInt(strVal);
        }

        strVal=getSetting("mousePadBackColor");
        if (strVal!=null) {
            mousePadBackColor=Boolean.parseBoolean(strVal);
        }

		strVal = getSetting("clickOnScreenEnabled");
		if (strVal != null) {
			clickOnScreenEnabled = Boolean.parseBoolean(strVal);
		}

		strVal = getSetting("screenOnEnabled");
		if (strVal != null) {
			keepScreenOn = Boolean.parseBoolean(strVal);
		}

		strVal = getSetting("rotationEnabled");
		if (strVal != null) {
			rotationEnabled = Boolean.parseBoolean(strVal);
		}

        strVal=getSetting("detectPause");
        if (strVal!=null) {
            detectPause=Boolean.parseBoolean(strVal);
        }

        // runInBackground is restored only when supported, and a saved true overrides a saved
        // detectPause.
        if (supportsRunInBackground()) {
            strVal = getSetting("runInBackground");
            if (strVal != null) {
                runInBackground=Boolean.parseBoolean(strVal);
            }
            if (runInBackground) {
                detectPause=false;
            }
        }

		if (needsBackgroundInit()) {
			// Orientation stays locked while the progress dialog is up and is unlocked after
			// failure, or after success unless screen rotation is off.
			applyOrientation(true);
			// Created on the main thread in onCreate, so both posted runnables run there.
			final Handler handler = new Handler();
			final ProgressDialog progress = ProgressDialog.show(this, getTitle(), getLoadingMessage());
			new Thread() {
	            public void run() {
	            	try {
						loadInBackground();
					} catch (final Exception e) {
						// On failure the dialog closes, the fatal error is shown, and the
						// orientation is unlocked; onCreateGoOn is never called.
						handler.post(new Runnable() {
							@Override
							public void run() {
								progress.dismiss();
								showFatalError(e.getMessage());
								applyOrientation(false);
							}
						});
						return;
					}
	    			// On success the native setup runs before the dialog closes, and the
	    			// orientation then follows the rotation setting.
	    			handler.post(new Runnable() {
						@Override
						public void run() {
							onCreateGoOn();
							progress.dismiss();
							applyOrientation(!rotationEnabled);
						}
					});
	            }
            }.start();
		} else {
			onCreateGoOn();
		}
	}
	
	@Override
	protected void onCreateGoOn() {
		// Native setup happens before super.onCreateGoOn, so the SDL base starts with these values
		// already set.
		if (!initialized) {
			if (usesExternalStorage()) {
				SDLActivityExtItf.setStoragePath(Environment.getExternalStorageDirectory().getAbsolutePath());
                SDLActivityExtItf.setStoragePathPictures(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
                File extFiles=getExternalFilesDir(null);
                SDLActivityExtItf.setFilesPathSD(extFiles.getAbsolutePath());
			}
            SDLActivityExtItf.setFilesPath(getFilesDir().getAbsolutePath());
			// Both measurements come before setMousePadPlugged, which needs windowDiagonal.
			measureDisplay(true);
            measureDisplay(false);
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                SDLActivityExtItf.setMultiWindowMode(isInMultiWindowMode());
            }
            SDLActivityExtItf.setMousePadPlugged(hasMousePad(), allowsMousePadExtras(), getMousePadType(), windowDiagonal >= mousePadMinDiagonal);
            SDLActivityExtItf.setZoomQuality(zoomQuality);
            SDLActivityExtItf.setScreenFitting(screenFitting);
            // Sends the saved zoom only when at least one factor exists; for example, a saved H of
            // 1.5 with no V sends 1.5 and 0.
            if (zoomFactorV != null || zoomFactorH != null) {
                SDLActivityExtItf.setZoomFactor(zoomFactorH == null ? 0 : zoomFactorH.floatValue(), zoomFactorV == null ? 0 : zoomFactorV.floatValue());
            }
            // The mouse pad settings go to the native side only for subclasses that have one.
            if (hasMousePad()) {
                SDLActivityExtItf.setMousePadEnabled(mousePadEnabled);
                SDLActivityExtItf.setMousePadKeyPadEnabled(keyPadEnabled);
                SDLActivityExtItf.setMousePadMouseKeysEnabled(mouseKeysEnabled);
                SDLActivityExtItf.setMousePadClickOnScreenEnabled(clickOnScreenEnabled);
                SDLActivityExtItf.setAlphaDisplay(alphaDisplay);
                SDLActivityExtItf.setMousePadUseBackgroundColor(mousePadBackColor);
            }
			if (keepScreenOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
            if (!rotationEnabled) {
                applyOrientation(true);
            }
			super.onCreateGoOn();
            // Counts starts in the global file. A stored "2" shows the hint and writes "3"; the
            // next start reads 3 and shows nothing.
            int backButtonMessageCount = 0;
            String strVal = getGlobalSetting("backButtonMessageCount");
            if (strVal != null) {
                backButtonMessageCount = Integer.parseInt(strVal);
            }
            // The hint about the BACK button is only shown the first three times
            if (backButtonMessageCount < 3) {
                putGlobalSetting("backButtonMessageCount", "" + (backButtonMessageCount + 1));
                ViewConfiguration cfg = ViewConfiguration.get(this);
                // The wording depends on whether the device has a hardware menu key.
                if (cfg.hasPermanentMenuKey()) {
                    showToast("You can also use BACK button for application menu", true, Color.BLUE, Color.WHITE);
                } else {
                    showToast("Use BACK button for application menu", true, Color.BLUE, Color.WHITE);
                }
            }
            optionsMenu = new ChoiceMenu(this);
        }
	}

    /**
     * Shows the custom menu and returns false, so the system options menu is not displayed.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		optionsMenu.show();
		return false;
	}

    @Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean ret=false;
        // A BACK from a mouse becomes a secondary-button mouse event: the button value on press
        // and 0 on release, with -1,-1 as coordinates.
        if ((event.getSource()&InputDevice.SOURCE_MOUSE)!=0) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    int action=event.getAction()==KeyEvent.ACTION_DOWN ? MotionEvent.BUTTON_SECONDARY : 0;
                    onNativeMouse(action, event.getAction(), -1, -1);
                    return true;
            }
        }
        // Menu, volume and back keys are not handled here
        if (event.getKeyCode()!=KeyEvent.KEYCODE_MENU && event.getKeyCode()!=KeyEvent.KEYCODE_VOLUME_DOWN && event.getKeyCode()!=KeyEvent.KEYCODE_VOLUME_UP && event.getKeyCode()!=KeyEvent.KEYCODE_BACK) {
            // Keyboard sources and a source of 0 are handled here; other sources go to the base
            // class.
            if ((event.getSource() &  InputDevice.SOURCE_KEYBOARD) != 0 || event.getSource()==0) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // In auto-up mode a new press first releases any held key and drops its pending
                    // release. Pressing the held key again only clears it, so it is not pressed again.
                    if (keysAutoUp) {
                        if (heldKeyCode!=-1) {
                            SDLActivity.onNativeKeyUp(heldKeyCode);
                            keyUpHandler.removeCallbacksAndMessages(null);
                        }
                        if (keyCode!=heldKeyCode) {
                            SDLActivity.onNativeKeyDown(keyCode);
                            heldKeyCode=keyCode;
                            // For example, pressing A sends A down and schedules A up after 250
                            // ms. Pressing B within 100 ms sends A up, cancels that release, sends
                            // B down and schedules B up. Pressing B again sends B up and clears it
                            // without a new press.
                            keyUpHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    SDLActivity.onNativeKeyUp(heldKeyCode);
                                    heldKeyCode=-1;
                                }
                            },250);
                        } else {
                            heldKeyCode=-1;
                        }
                    } else {
                        SDLActivity.onNativeKeyDown(keyCode);
                    }
                    ret = true;
	            } else if (event.getAction() == KeyEvent.ACTION_UP) {
		            if (!keysAutoUp) {
		                SDLActivity.onNativeKeyUp(keyCode);
		            }
		            ret = true;
	            } else {
                    // Other actions, such as repeated-key events, go to the base class.
                    ret=super.onKey(v,keyCode,event);
                }
            } else {
                ret=super.onKey(v,keyCode,event);
            }
        }						

		return ret;
	}

    /**
     * Leaves fullscreen while in multi-window mode and returns to it afterwards, after telling the
     * native side about the mode.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public void onMultiWindowModeChanged(boolean modeIsOn) {
        SDLActivityExtItf.setMultiWindowMode(modeIsOn);
        setFullScreen(!modeIsOn);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // On API 24 and later, focus gains always reach the base class, while focus losses reach
        // it only in multi-window mode with detectPause on. Below API 24 nothing is passed on.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N && (hasFocus || (isInMultiWindowMode() && detectPause))) {
            super.onWindowFocusChanged(hasFocus);
        }
    }

    /**
     * Routes menu requests to the custom ChoiceMenu.
     */
    @Override
	public void openOptionsMenu() {
		optionsMenu.show();
	}

	protected boolean hasMiscSettings() {
		return true;
	}

	protected boolean hasZoomQuality() {
		return true;
	}

	protected boolean hasKeyboardItem() {
		return true;
	}

	protected boolean supportsRunInBackground() {
		return false;
	}

    /**
     * Empty override; the requested width, height and hint are not applied, and orientation
     * changes here come from applyOrientation and the background-init flow.
     */
    @Override
	public void setOrientationBis(int w, int h, boolean resizable, String hint) {
	}

	/**
	 * Also clears the menu's pending reopen, so it needs optionsMenu to exist.
	 */
	protected void resetMenuState() {
		inFittingTypeMenu=false;
		inScreenFittingMenu=false;
		inScreenOptionsMenu=false;
        optionsMenu.setPendingReopen(false);
	}

	public boolean isKeysAutoUp() {
		return keysAutoUp;
	}

	/**
	 * The keyboard is hidden against the sdlview window before finishing, so it does not stay on
	 * screen.
	 */
	public void hideKeyboardAndQuit() {
		View rootView = findViewById(R.id.sdlview);
		InputMethodManager imm=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
		finish();
	}

	/**
	 * SHOW_FORCED makes the toggle open the keyboard even without a focused text field.
	 */
	public void toggleKeyboard() {
		InputMethodManager imm=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);		
	}

    public float getWindowDiagonal() {
        return getScreenDiagonal(false);
    }

    /**
     * A square window counts as not portrait.
     */
    public boolean isPortrait() {
        return windowWidth<windowHeight;
	}

    /**
     * Multi-window mode exists from API 24 (N), so older devices report false.
     */
    public boolean isMultiWindow() {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
            return isInMultiWindowMode();
        } else {
            return false;
        }
    }
}
