/*
 * Stand-in for the native engine library's SDLActivityExtItf members (JNI): each call is logged in
 * SDLActivity.engineCalls. The zoom factors are kept: setZoomFactor sets them, zoom in and out
 * scale them by a step, zoom off resets them, and the getters hand them back.
 */
package stubs;

import org.libsdl.app.SDLActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import app.myapp.SDLActivityExtItf;

/**
 * Passes each call to SDLActivity.engine as one string: the method name, then each argument after
 * one space. One pair of zoom factors is kept in static fields, shared by every caller until
 * reset. Each zoom step multiplies or divides both factors by 1.25, so two zoom-ins from 1 give
 * 1.5625, and one zoom-out then gives 1.25. setZoomFactor returns the horizontal factor it was
 * given.
 */
@Implements(SDLActivityExtItf.class)
public class ShadowSDLActivityExtItf {
    private static final float ZOOM_STEP = 1.25f;
    private static float zoomFactorH = 1, zoomFactorV = 1;

    @Resetter
    public static void reset() {
        zoomFactorH = zoomFactorV = 1;
    }

    @Implementation
    public static void myLog(String message) {
        SDLActivity.engine("myLog" + " " + message);
    }

    @Implementation
    public static void setAppHomeDir(String dir) {
        SDLActivity.engine("setAppHomeDir" + " " + dir);
    }

    @Implementation
    public static void setAppWorkDir(String dir) {
        SDLActivity.engine("setAppWorkDir" + " " + dir);
    }

    @Implementation
    public static void setStoragePath(String path) {
        SDLActivity.engine("setStoragePath" + " " + path);
    }

    @Implementation
    public static void setFilesPath(String path) {
        SDLActivity.engine("setFilesPath" + " " + path);
    }

    @Implementation
    public static void setFilesPathSD(String pathSD) {
        SDLActivity.engine("setFilesPathSD" + " " + pathSD);
    }

    @Implementation
    public static void setStoragePathPictures(String path) {
        SDLActivity.engine("setStoragePathPictures" + " " + path);
    }

    @Implementation
    public static void setMultiWindowMode(boolean isMultiWindowMode) {
        SDLActivity.engine("setMultiWindowMode" + " " + isMultiWindowMode);
    }

    @Implementation
    public static void setMousePadPlugged(boolean flgElseUnplug, boolean flgIsFullMousePadElseRemote, int padSurface, boolean flgIgnoreSurfacePad) {
        SDLActivity.engine("setMousePadPlugged" + " " + flgElseUnplug + " " + flgIsFullMousePadElseRemote + " " + padSurface + " " + flgIgnoreSurfacePad);
    }

    @Implementation
    public static void setMousePadEnabled(boolean flgEnabled) {
        SDLActivity.engine("setMousePadEnabled" + " " + flgEnabled);
    }

    @Implementation
    public static void setMousePadClickOnScreenEnabled(boolean flgEnabled) {
        SDLActivity.engine("setMousePadClickOnScreenEnabled" + " " + flgEnabled);
    }

    @Implementation
    public static void setMousePadKeyPadEnabled(boolean flgEnabled) {
        SDLActivity.engine("setMousePadKeyPadEnabled" + " " + flgEnabled);
    }

    @Implementation
    public static void setMousePadMouseKeysEnabled(boolean flgEnabled) {
        SDLActivity.engine("setMousePadMouseKeysEnabled" + " " + flgEnabled);
    }

    @Implementation
    public static void setMousePadUseBackgroundColor(boolean flgEnabled) {
        SDLActivity.engine("setMousePadUseBackgroundColor" + " " + flgEnabled);
    }

    @Implementation
    public static void setScreenFitting(int mode) {
        SDLActivity.engine("setScreenFitting" + " " + mode);
    }

    @Implementation
    public static void setZoomQuality(int zoomQuaty) {
        SDLActivity.engine("setZoomQuality" + " " + zoomQuaty);
    }

    @Implementation
    public static void setAlphaDisplay(int alphaView) {
        SDLActivity.engine("setAlphaDisplay" + " " + alphaView);
    }

    @Implementation
    public static void clearScreen() {
        SDLActivity.engine("clearScreen");
    }

    @Implementation
    public static void repaintScreen() {
        SDLActivity.engine("repaintScreen");
    }

    @Implementation
    public static void setScreenFitZoomOff() {
        SDLActivity.engine("setScreenFitZoomOff");
        zoomFactorH = zoomFactorV = 1;
    }

    @Implementation
    public static void setScreenFitZoomIn() {
        SDLActivity.engine("setScreenFitZoomIn");
        zoomFactorH *= ZOOM_STEP;
        zoomFactorV *= ZOOM_STEP;
    }

    @Implementation
    public static void setScreenFitZoomOut() {
        SDLActivity.engine("setScreenFitZoomOut");
        zoomFactorH /= ZOOM_STEP;
        zoomFactorV /= ZOOM_STEP;
    }

    @Implementation
    public static float setZoomFactor(float zoomFactorH, float zoomFactorV) {
        SDLActivity.engine("setZoomFactor " + zoomFactorH + " " + zoomFactorV);
        ShadowSDLActivityExtItf.zoomFactorH = zoomFactorH;
        ShadowSDLActivityExtItf.zoomFactorV = zoomFactorV;
        return zoomFactorH;
    }

    @Implementation
    public static float getZoomFactorH() {
        return zoomFactorH;
    }

    @Implementation
    public static float getZoomFactorV() {
        return zoomFactorV;
    }
}
