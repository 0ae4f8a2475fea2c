/*
 * Draws a custom look over the stock Android keyboard view. After the framework paints the
 * keyboard, onDraw walks every key and, going by the key's first code, repaints a background and
 * an image or label for a set of special keys, or adds a small digit to certain letter keys. The
 * constructor opens two private framework fields by reflection: one gives the dim amount used to
 * build the overlay paint, and the other is read on each draw to decide whether to shade redrawn
 * keys. setCaps sets the caps-lock flag that the shift key's image depends on.
 */
package com.fennorel.fofolstina;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

/*
 * Inherit [KeyboardView] to improve softkeyboard appearance. KeyboardView 扩展类，用于改善软键盘显示
 */
public class MyKeyboardView extends KeyboardView {

    /**
     * Handle on the framework's popup-keyboard flag; it stays null if the lookup fails, and then
     * no key is ever shaded.
     */
    private Field miniKeyboardOnScreenField;
    private Field backgroundDimAmountField;
    /**
     * Read once in the constructor; it stays 0 when the field can't be read, which gives the
     * overlay paint an alpha of 0.
     */
    private float backgroundDimAmount;
    /**
     * Pixels per density-independent pixel, used to scale label text sizes.
     */
    private float displayMetricsScale;
    /**
     * Maps a key's first code to the digit drawn in its corner; filled once by
     * initialLittleNumbersMap.
     */
    private HashMap<Integer, String> littleNumbersMap = new HashMap<>();
    private boolean capsLock = false;
    /**
     * Overlay paint for dimmed keys; the constructor sets its colour from the dim amount.
     */
    private Paint paint = new Paint();

    Context context;

    // Constructor 构造器
    public MyKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Private KeyboardView fields, read via reflection 通过反射读取 KeyboardView 私有字段
        try {
            // Fields are looked up on KeyboardView, where they are declared, not on this subclass.
            // If the first lookup throws, the second never runs and both handles stay null.
            miniKeyboardOnScreenField = KeyboardView.class.getDeclaredField("mMiniKeyboardOnScreen");
            miniKeyboardOnScreenField.setAccessible(true);
            backgroundDimAmountField = KeyboardView.class.getDeclaredField("mBackgroundDimAmount");
            backgroundDimAmountField.setAccessible(true);
        } catch (NoSuchFieldException e) {
            Log.e("My keyboard view", "cant access field ", e);
        }
        if (backgroundDimAmountField != null) {
            try {
                backgroundDimAmount = backgroundDimAmountField.getFloat(this);
            } catch (IllegalAccessException e) {
                Log.e("My keyboard view", "field not accessible ", e);
            }
        }
        displayMetricsScale = context.getResources().getDisplayMetrics().density;
        // Black with the dim amount scaled to 0..255 as alpha in the top byte. For example, 0.5
        // gives (int) 127.5 = 127, then 127 << 24, a half-transparent black. This must run after
        // backgroundDimAmount is read.
        paint.setColor((int) (backgroundDimAmount * 255.0f) << 24);
        initialLittleNumbersMap();
    }

    // Draw keypad 绘制键盘按键；字母键显示小数字
    @Override
    public void onDraw(Canvas canvas) {
        // Framework drawing runs first, so every branch below paints over the default keys.
        super.onDraw(canvas);
        boolean isDim = false;
        if (miniKeyboardOnScreenField != null) {
            try {
                // Read on every frame because the popup can open or close between draws.
                isDim = miniKeyboardOnScreenField.getBoolean(this);
            } catch (IllegalAccessException e) {
                Log.e("My keyboard view", "field not accessible ", e);
            }
        }
        List<Keyboard.Key> keys = getKeyboard().getKeys();
        for (Keyboard.Key key : keys) {
            // Branches are chosen by the key's first code only; a key matching no branch keeps the
            // framework's drawing.
            if (key.codes[0] == Keyboard.KEYCODE_DELETE) {
                drawBackground(canvas, key);
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.backspace);
                double scaleX = (double) bitmap.getWidth() / bitmap.getHeight();
                // Icon is half the key height with its aspect ratio kept, placed a quarter in from
                // the left and top. For example, a 100x50 bitmap on an 80-pixel key becomes 80x40,
                // drawn at key.x + width/4, key.y + 20.
                Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmap, (int) ((key.height / 2) * scaleX), key.height / 2, false);
                canvas.drawBitmap(bitmapResized, key.x + key.width / 4, key.y + key.height / 4, null);
                if (isDim) {
                    // Redrawn pixels cover the framework's dim, so the shade is painted again over
                    // this key while the popup is shown.
                    canvas.drawRect(key.x, key.y, key.x + key.width, key.y + key.height, paint);
                }
            } else if (key.codes[0] == -101) {
                drawBackground(canvas, key);
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.globe);
                double scaleX = (double) bitmap.getWidth() / bitmap.getHeight();
                Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmap, (int) ((key.height / 2) * scaleX), key.height / 2, false);
                canvas.drawBitmap(bitmapResized, key.x + key.width / 4, key.y + key.height / 4, null);
                if (isDim) {
                    canvas.drawRect(key.x, key.y, key.x + key.width, key.y + key.height, paint);
                }
            } else if (key.codes[0] == Keyboard.KEYCODE_DONE) {
                drawBackground(canvas, key);
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.done_button);
                // Square image sized to the height minus a sixth. For an 80-pixel key that is 80 -
                // 13 = 67 pixels, placed 6 pixels down (80/12) and a sixth of the width across.
                Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmap, key.height - key.height / 6, key.height - key.height / 6, false);
                canvas.drawBitmap(bitmapResized, key.x + key.width / 6, key.y + key.height / 12, null);
                if (isDim){
                    canvas.drawRect(key.x, key.y, key.x + key.width, key.y + key.height, paint);
                }
            } else if (key.codes[0] == Keyboard.KEYCODE_SHIFT) {
                drawBackground(canvas, key);
                Bitmap bitmap;
                // Locked image wins over key.on, so caps lock shows even when the key's own toggle
                // state is off.
                if (capsLock){
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shift_locked_button);
                } else {
                    if (key.on) {
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shift_on_button);
                    } else {
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shift_off_button);
                    }
                }
                double scaleX = (double) bitmap.getWidth() / bitmap.getHeight();
                // Three quarters of the key height with the aspect ratio kept; an 80-pixel key
                // gives a 60-pixel image drawn 10 pixels down.
                Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmap, (int) ((key.height - key.height / 4) * scaleX), key.height - key.height / 4, false);
                canvas.drawBitmap(bitmapResized, key.x + key.width / 4, key.y + key.height / 8, null);
                if (isDim) {
                    canvas.drawRect(key.x, key.y, key.x + key.width, key.y + key.height, paint);
                }
            } else if (key.codes[0] == 32) {
                drawBackground(canvas, key);
                // Drawable stretched over the whole key, on top of the base fill.
                Drawable dr = context.getResources().getDrawable(R.drawable.button_background);
                dr.setBounds(key.x, key.y, key.x + key.width, key.y + key.height);
                dr.draw(canvas);
                if (isDim) {
                    canvas.drawRect(key.x, key.y, key.x + key.width, key.y + key.height, paint);
                }
            } else if (key.codes[0] == 123456 || key.codes[0] == 46 || key.codes[0] == 44
                    || key.codes[0] == 123457 || key.codes[0] == 123458
                    || key.codes[0] == 123459 || key.codes[0] == 123460) {
                drawBackground(canvas, key);
                Paint textPaint = new Paint();
                textPaint.setTextAlign(Paint.Align.CENTER);
                // These two codes get slightly smaller text than the rest of the group.
                if (key.codes[0] == 123458 || key.codes[0] == 123457) {
                    textPaint.setTextSize(16 * displayMetricsScale);
                } else {
                    textPaint.setTextSize(18 * displayMetricsScale);
                }
                textPaint.setFakeBoldText(true);
                textPaint.setAntiAlias(true);
                textPaint.setColor(getResources().getColor(R.color.dark_gray));
                if (key.label != null) {
                    // Baseline sits half the text size below the key's centre, so the glyphs
                    // appear roughly vertically centred.
                    canvas.drawText(key.label.toString(), key.x + key.width / 2, key.y + key.height / 2 + textPaint.getTextSize() / 2, textPaint);
                } else {
                    // Without a label, the key's icon is stretched to the full key bounds.
                    key.icon.setBounds(key.x, key.y, key.x + key.width, key.y + key.height);
                    key.icon.draw(canvas);
                }
                if (isDim) {
                    canvas.drawRect(key.x, key.y, key.x + key.width, key.y + key.height, paint);
                }
            } else if (key.codes[0] == 113 || key.codes[0] == 119 || key.codes[0] == 101 ||
                    key.codes[0] == 114 || key.codes[0] == 116 || key.codes[0] == 122 ||
                    key.codes[0] == 117 || key.codes[0] == 105 || key.codes[0] == 111 || key.codes[0] == 112) {
                // Letter keys keep the framework's drawing; only a small digit is added, with no
                // background and no dim overlay.
                Paint textPaint = new Paint();
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextSize(10 * displayMetricsScale);
                textPaint.setFakeBoldText(true);
                textPaint.setAntiAlias(true);
                textPaint.setColor(getResources().getColor(R.color.light_gray));
                String newSign = littleNumbersMap.get(key.codes[0]);
                // With centre alignment, an x of the right edge minus the text width puts the
                // digit's centre one width in from the right, near the top-right corner. The
                // baseline is one text size below the key top.
                canvas.drawText(newSign, key.x + key.width - textPaint.measureText(newSign), key.y + textPaint.getTextSize(), textPaint);
            }
        }
    }

    // fill background [light_gray_background] 绘制按键底色
    private void drawBackground(Canvas canvas, Keyboard.Key key) {
        // Fills the key bounds with a colour resource, covering what the framework drew there.
        Drawable dr = context.getResources().getDrawable(R.color.light_gray_background);
        dr.setBounds(key.x, key.y, key.x + key.width, key.y + key.height);
        dr.draw(canvas);
    }

    // Small digits shown on the top letter row 顶行字母键上显示的小数字
    private void initialLittleNumbersMap() {
        // Keys here must match the codes tested in onDraw's last branch, since the looked-up
        // string is passed straight to drawText.
        littleNumbersMap.put(113, "1");
        littleNumbersMap.put(119, "2");
        littleNumbersMap.put(101, "3");
        littleNumbersMap.put(114, "4");
        littleNumbersMap.put(116, "5");
        littleNumbersMap.put(122, "6");
        littleNumbersMap.put(117, "7");
        littleNumbersMap.put(105, "8");
        littleNumbersMap.put(111, "9");
        littleNumbersMap.put(112, "0");
    }

    // keypad caps lock 键盘大写锁定
    public void setCaps(boolean capsed){
        // Only stores the flag; no redraw is requested here, so the shift image changes when the
        // view next draws.
        capsLock = capsed;
    }
}
