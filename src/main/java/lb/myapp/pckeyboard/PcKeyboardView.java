/*
 * Draws extra markings over the stock KeyboardView after super.onDraw: coloured dots for active
 * lock and modifier keys, arrow and page icons on numpad keys, and secondary labels such as
 * shifted symbols. One Paint is shared by all drawing. Its text size is measured from the
 * narrowest single-character key and cached per orientation until resetTextSize clears it. The
 * state shown, including the context and pointer visibility, comes from a KeyboardState that
 * setPcKeyboard must supply before the first draw or pointer query.
 */
package lb.myapp.pckeyboard;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PointerIcon;

import java.util.List;

import lb.myapp.ldosbox.R;

public class PcKeyboardView extends KeyboardView {

    /**
     * Null until setPcKeyboard is called. onDraw and onResolvePointerIcon dereference it.
     */
    KeyboardState keyboardState;


    /**
     * Zero means not yet measured for that orientation.
     */
    float portraitTextSize = 0;
    float landscapeTextSize = 0;
    /**
     * Recomputed at the start of each onDraw, and the label position helpers read it.
     */
    boolean landscape;

    /**
     * Shared by text, dots and icons. drawDot changes its colour and then restores textColor.
     */
    Paint paint = new Paint();
    Rect iconRect = new Rect();
    int textColor = Color.WHITE;
    Bitmap pageUpIcon;
    Bitmap pageDownIcon;
    Bitmap arrowLeftIcon;
    Bitmap arrowRightIcon;
    Bitmap arrowDownIcon;
    Bitmap arrowUpIcon;

    public PcKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadIcons();
    }

    public PcKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadIcons();
    }

    /**
     * Called from both constructors. It decodes the six icon bitmaps once per view and sets up the
     * paint.
     */
    private void loadIcons() {

        paint.setColor(textColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        arrowLeftIcon = BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.pc_keyboard_arrow_left);
        arrowRightIcon = BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.pc_keyboard_arrow_right);

        arrowUpIcon = BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.pc_keyboard_arrow_up);
        arrowDownIcon = BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.pc_keyboard_arrow_down);

        pageUpIcon = BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.pc_keyboard_pgup);
        pageDownIcon = BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.pc_keyboard_pgdown);
    }

    /**
     * Grows the size from zero in steps of 0.1. For an 80 by 100 key the limits are 20 and 25
     * pixels, and the loop stops at the first size whose glyph bounds exceed either one. If even
     * 0.1 is too large it returns 0. The paint is left at the rejected size, so callers must set
     * the text size afterwards.
     */
    float measureTextSize(Keyboard.Key key) {

        float size = 0;

        int targetWidth = key.width / 4;
        int targetHeight = key.height / 4;

        Rect bounds = new Rect();
        boolean isOK = true;

        // Returns the largest size whose "@" still fits in a quarter of the key
        while (isOK) {
            float next = size + 0.1f;
            paint.setTextSize(next);
            paint.getTextBounds("@", 0, 1, bounds);

            if (bounds.width() > targetWidth || bounds.height() > targetHeight)
                isOK = false;
            else
                size = next;

        }

        return size;
    }

    /**
     * Both orientations are measured again on their next draw.
     */
    public void resetTextSize() {
        landscapeTextSize = 0;
        portraitTextSize = 0;
    }

    /**
     * Scales the whole bitmap into a square of side min(width, height)/3, with its top-left at 4/7
     * of the key width and 1/4 of its height. A 90 by 60 key at (0,0) gets the square
     * (51,15)-(71,35).
     */
    void drawIcon(Canvas canvas, Bitmap icon, Keyboard.Key key) {
        int x = key.x + (key.width * 4) / 7;
        int y = key.y + (key.height) / 4;

        int sz = Math.min(key.width / 3, key.height / 3);
        iconRect.set(x, y, x + sz, y + sz);
        canvas.drawBitmap(icon, null, iconRect, paint);
    }

    void drawSpecialKey(Canvas canvas, final Keyboard.Key key) {
        // Only the first key code is checked. Lock keys get a green dot when on, and shift, alt
        // and ctrl get a sticky-mode dot only while active.
        switch (key.codes[0]) {

            case KeyEvent.KEYCODE_CAPS_LOCK:
                if (keyboardState.capsLock)
                    drawGreenDot(canvas, key);
                break;

            case KeyEvent.KEYCODE_SHIFT_LEFT:
                if (keyboardState.shiftLeft)
                    drawStateDot(canvas, key);
                break;

            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                if (keyboardState.shiftRight)
                    drawStateDot(canvas, key);
                break;

            case KeyEvent.KEYCODE_NUM_LOCK:
                if (keyboardState.numLock)
                    drawGreenDot(canvas, key);

                break;
            case KeyEvent.KEYCODE_SCROLL_LOCK:
                if (keyboardState.scrollLock)
                    drawGreenDot(canvas, key);
                break;

            case KeyEvent.KEYCODE_ALT_LEFT:
                if (keyboardState.altLeft)
                    drawStateDot(canvas, key);
                break;

            case KeyEvent.KEYCODE_ALT_RIGHT:
                if (keyboardState.altRight)
                    drawStateDot(canvas, key);
                break;
            case KeyEvent.KEYCODE_CTRL_LEFT:
                if (keyboardState.ctrlLeft)
                    drawStateDot(canvas, key);
                break;
            case KeyEvent.KEYCODE_CTRL_RIGHT:
                if (keyboardState.ctrlRight)
                    drawStateDot(canvas, key);
                break;
            case KeyboardState.STICKY_KEY:
                // The sticky key always gets a dot, coloured by the current sticky mode.
                drawStateDot(canvas, key);
                break;


            // These numpad icons are drawn whether or not numLock is on.
            case KeyEvent.KEYCODE_NUMPAD_4:
                drawIcon(canvas, arrowLeftIcon, key);
                break;

            case KeyEvent.KEYCODE_NUMPAD_6:
                drawIcon(canvas, arrowRightIcon, key);
                break;
            case KeyEvent.KEYCODE_NUMPAD_2:
                drawIcon(canvas, arrowDownIcon, key);
                break;

            case KeyEvent.KEYCODE_NUMPAD_8:
                drawIcon(canvas, arrowUpIcon, key);
                break;

            case KeyEvent.KEYCODE_NUMPAD_9:
                drawIcon(canvas, pageUpIcon, key);
                break;

            case KeyEvent.KEYCODE_NUMPAD_3:
                drawIcon(canvas, pageDownIcon, key);
                break;

            default:
                break;
        }

    }

    /**
     * Labels longer than one character start a third of the way across the key. Single characters
     * sit further right, at positions that differ by orientation.
     */
    void drawLabel(Canvas canvas, String label, Keyboard.Key key) {
        int x, y;

        if (label.length() > 1) {
            x = labelXLong(key);
            y = labelYLong(key);
        } else {
            x = labelX(key);
            y = labelY(key);
        }

        canvas.drawText(label, x, y, paint);
    }

    /**
     * The radius is min(height, width)/12, and the centre sits min(height, width)/4 plus the
     * radius in from the key's top-left. A key 60 wide and 48 high gets radius 4, centred 16
     * pixels in on each axis.
     */
    void drawDot(Keyboard.Key key, Canvas canvas, int color) {
        paint.setColor(color);
        int sz = Math.min(key.height / 12, key.width / 12);
        int x = key.x + Math.min(key.height / 4, key.width / 4) + sz;
        int y = key.y + Math.min(key.height / 4, key.width / 4) + sz;

        canvas.drawCircle(x, y, sz, paint);
        // Restoring the colour keeps later labels in textColor.
        paint.setColor(textColor);
    }

    int labelX(Keyboard.Key key) {
        return landscape ? key.x + (key.width * 2) / 3 :
                key.x + (key.width * 3) / 5;
    }

    void drawGreenDot(Canvas canvas, Keyboard.Key key) {
        drawDot(key, canvas, Color.GREEN);
    }

    /**
     * The baseline is at half the height in landscape and 2/5 in portrait, so a 50-high key at y
     * 100 gets 125 or 120.
     */
    int labelY(Keyboard.Key key) {
        return landscape ? key.y + (key.height) / 2 :
                key.y + (key.height * 2) / 5;
    }

    /**
     * Yellow for TRANS, magenta for PERM, and any other mode draws nothing.
     */
    void drawStateDot(Canvas canvas, Keyboard.Key key) {
        if (keyboardState.stickyMode == KeyboardState.StickyMode.TRANS)
            drawDot(key, canvas, Color.YELLOW);
        else if (keyboardState.stickyMode == KeyboardState.StickyMode.PERM)
            drawDot(key, canvas, Color.MAGENTA);
    }

    int labelXLong(Keyboard.Key key) {
        return key.x + key.width / 3;
    }

    int labelYLong(Keyboard.Key key) {
        return key.y + (key.height * 2) / 5;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Orientation is read every frame so that the cached size for the current orientation is
        // used.
        landscape = keyboardState.context.getResources().getConfiguration().
                orientation == Configuration.ORIENTATION_LANDSCAPE;
        List<Keyboard.Key> keys = getKeyboard().getKeys();


        // The narrowest single-character key sets one text size for every label, so that label
        // fits even on the smallest key.
        Keyboard.Key smallestKey = null;
        for (Keyboard.Key key : keys) {
            if (key.label != null && key.label.length() == 1) {
                if (smallestKey == null || key.width < smallestKey.width)
                    smallestKey = key;
            }
        }
        setTextSize(smallestKey);

        // Each key first gets its state overlay, then a secondary label chosen by its first code.
        // Keys not listed get no label.
        for (Keyboard.Key key : keys) {
            drawSpecialKey(canvas, key);
            switch (key.codes[0]) {
                case KeyEvent.KEYCODE_0:
                    drawLabel(canvas, ")", key);
                    break;
                case KeyEvent.KEYCODE_1:
                    drawLabel(canvas, "!", key);
                    break;
                case KeyEvent.KEYCODE_2:
                    drawLabel(canvas, "@", key);
                    break;
                case KeyEvent.KEYCODE_3:
                    drawLabel(canvas, "#", key);
                    break;
                case KeyEvent.KEYCODE_4:
                    drawLabel(canvas, "$", key);
                    break;
                case KeyEvent.KEYCODE_5:
                    drawLabel(canvas, "%", key);
                    break;
                case KeyEvent.KEYCODE_6:
                    drawLabel(canvas, "^", key);
                    break;
                case KeyEvent.KEYCODE_7:
                    drawLabel(canvas, "&", key);
                    break;
                case KeyEvent.KEYCODE_8:
                    drawLabel(canvas, "*", key);
                    break;
                case KeyEvent.KEYCODE_9:
                    drawLabel(canvas, "(", key);
                    break;
                case KeyEvent.KEYCODE_COMMA:
                    drawLabel(canvas, "<", key);
                    break;
                case KeyEvent.KEYCODE_PERIOD:
                    drawLabel(canvas, ">", key);
                    break;
                case KeyEvent.KEYCODE_GRAVE:
                    drawLabel(canvas, "~", key);
                    break;
                // Numpad keys also carry their navigation names: Del here, and Ins, End and Hom
                // below.
                case KeyEvent.KEYCODE_NUMPAD_DOT:
                    drawLabel(canvas, "Del", key);
                    break;
                case KeyEvent.KEYCODE_MINUS:
                    drawLabel(canvas, "_", key);
                    break;
                case KeyEvent.KEYCODE_EQUALS:
                    drawLabel(canvas, "+", key);
                    break;
                case KeyEvent.KEYCODE_LEFT_BRACKET:
                    drawLabel(canvas, "{", key);
                    break;
                case KeyEvent.KEYCODE_RIGHT_BRACKET:
                    drawLabel(canvas, "}", key);
                    break;
                case KeyEvent.KEYCODE_BACKSLASH:
                    drawLabel(canvas, "|", key);
                    break;
                case KeyEvent.KEYCODE_SEMICOLON:
                    drawLabel(canvas, ":", key);
                    break;
                case KeyEvent.KEYCODE_APOSTROPHE:
                    drawLabel(canvas, "\"", key);
                    break;
                case KeyEvent.KEYCODE_SLASH:
                    drawLabel(canvas, "?", key);
                    break;


                case KeyEvent.KEYCODE_NUMPAD_0:
                    drawLabel(canvas, "Ins", key);
                    break;

                case KeyEvent.KEYCODE_NUMPAD_1:
                    drawLabel(canvas, "End", key);
                    break;

                case KeyEvent.KEYCODE_NUMPAD_7:
                    drawLabel(canvas, "Hom", key);
                    break;

                case KeyEvent.KEYCODE_BREAK:
                    drawLabel(canvas, "Pau", key);
                    break;

                case KeyEvent.KEYCODE_SYSRQ:
                    drawLabel(canvas, "P.S", key);
                    break;
            }
        }
    }

    /**
     * The annotation names API 24 (N), the level that added PointerIcon.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public PointerIcon onResolvePointerIcon(MotionEvent e, int pointerIndex) {
        PointerIcon icon;
        // A hidden pointer is a new 1 by 1 black bitmap with its hotspot at (0,0), created on each
        // call. Otherwise the system default pointer is returned.
        if (!keyboardState.pointerVisible) {
            Bitmap nullBitmap = Bitmap.createBitmap(
                    1, 1, Bitmap.Config.ARGB_8888);
            Canvas nullCanvas = new Canvas(nullBitmap);
            nullCanvas.drawColor(Color.BLACK);
            icon = PointerIcon.create(nullBitmap, 0, 0);
        } else
            icon = PointerIcon.getSystemIcon(
                    keyboardState.context, PointerIcon.TYPE_DEFAULT);
        return icon;
    }

    /**
     * Must be called before the view is drawn.
     */
    public void setPcKeyboard(KeyboardState keyboardState) {
        this.keyboardState = keyboardState;
    }

    /**
     * Uses the cached size for the current orientation and measures only while it is zero, so a
     * measured result of 0 is measured again on every draw.
     */
    void setTextSize(Keyboard.Key key) {


        if (landscape) {
            if (landscapeTextSize == 0)
                landscapeTextSize = measureTextSize(key);
            paint.setTextSize(landscapeTextSize);
        } else {
            if (portraitTextSize == 0)
                // Text sizes are cached once measured
                portraitTextSize = measureTextSize(key);
            paint.setTextSize(portraitTextSize);
        }
    }
}
