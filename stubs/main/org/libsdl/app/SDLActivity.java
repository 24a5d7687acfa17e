/*
 * Stand-in for SDL's activity, the host that the app extends (SDL itself is not part of this
 * project). It holds only the members the app uses. Where SDL would load the native libraries and
 * start the engine, it logs the libraries and keeps the engine's arguments; what reaches the engine
 * (here its key and mouse entry points, and the engine stand-ins of the tests) is logged and kept
 * in engineCalls.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SDLActivity extends Activity implements View.OnKeyListener {
    private static final String TAG = "SDL";

    protected static SDLActivity mSingleton;
    protected static Thread mSDLThread;
    protected static ViewGroup mLayout;
    private static View mSurface;

    /** The arguments the engine was started with. */
    public static String[] engineArguments;
    /** Every call that reached the engine, oldest first. */
    public static final List<String> engineCalls = new ArrayList<String>();

    public static Context getContext() {
        return mSingleton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        // The surface is a plain focusable View with this activity as its key listener, whereas
        // SDL builds an SDLSurface that the engine draws to and that passes touch input on.
        mSurface = new View(this);
        mSurface.setFocusable(true);
        mSurface.setFocusableInTouchMode(true);
        mSurface.setOnKeyListener(this);
        createLayout();
        mSurface.requestFocus();
    }

    protected void createLayout() {
        mLayout = new android.widget.FrameLayout(this);
        mLayout.addView(mSurface);
        setContentView(mLayout);
    }

    protected void onCreateGoOn() {
        Log.i(TAG, "libraries: " + Arrays.toString(getLibraries()));
        engineArguments = getArguments();
        Log.i(TAG, "engine arguments: " + Arrays.toString(engineArguments));
    }

    protected String[] getLibraries() {
        return new String[] {"SDL2", "main"};
    }

    protected String[] getArguments() {
        return new String[0];
    }

    public static View getSurface() {
        return mSurface;
    }

    protected PointerIcon getSDLPointerIcon() {
        return PointerIcon.getSystemIcon(this, PointerIcon.TYPE_DEFAULT);
    }

    protected boolean isRunInBackground() {
        return false;
    }

    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
    }

    public static void handleNativeExit() {
        mSDLThread = null;
        if (mSingleton != null) {
            mSingleton.finish();
        }
    }

    /** The engine's messages reach handleCommand on the main thread: arg1 the command, obj its data. */
    public static boolean sendMessage(int command, Object data) {
        final Message msg = Message.obtain();
        msg.arg1 = command;
        msg.obj = data;
        return new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mSingleton != null) {
                    mSingleton.handleCommand(msg);
                }
            }
        });
    }

    protected boolean handleCommand(Message msg) {
        return false;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returns false and sends nothing to the engine, whereas SDL's key listener forwards key
        // presses to onNativeKeyDown and onNativeKeyUp.
        return false;
    }

    public static void onNativeKeyDown(int keycode) {
        engine("keyDown " + keycode);
    }

    public static void onNativeKeyUp(int keycode) {
        engine("keyUp " + keycode);
    }

    public static void onNativeMouse(int button, int action, float x, float y) {
        engine("mouse " + button + " " + action + " " + x + " " + y);
    }

    public static void nativePause(boolean pause) {
        engine("pause " + pause);
    }

    public static void nativeResume() {
        engine("resume");
    }

    public static void engine(String call) {
        Log.i(TAG, call);
        engineCalls.add(call);
    }
}
