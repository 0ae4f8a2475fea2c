/*
 * Taps keys through the service callbacks in TypingHost and checks the editor text, the shift
 * state after typing and deleting, switching between layouts, and switching input methods through
 * a shadow that counts the calls. One test draws the keyboard into a bitmap and reads the shift
 * icon's colour in each shift state.
 */
package com.fennorel.fofolstina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
    private final TypingHost host = new TypingHost();

    @Test
    public void typingGivesCapitalsAtStartAfterShiftAndAfterSentenceEnd() {
        // Traced: the start of the text capitalises the "h", a shift tap capitalises the "y", ". "
        // capitalises the "o", the "!" is deleted, and after the line break the "x" becomes "X".
        host.type("hi");
        host.key(Keyboard.KEYCODE_SHIFT);
        host.type("yo. ok!");
        host.key(Keyboard.KEYCODE_DELETE);
        host.key(Keyboard.KEYCODE_DONE);
        host.type("x");

        assertEquals("HiYo. Ok\nX", host.text());
    }

    @Test
    public void holdingShiftHalfASecondLocksCapsUntilTheNextTap() throws Exception {
        // A 500 ms hold locks capitals for both letters; the next tap releases the lock, so "c"
        // stays small.
        host.hold(Keyboard.KEYCODE_SHIFT, 500);
        host.type("ab");
        host.key(Keyboard.KEYCODE_SHIFT);
        host.type("c");

        assertEquals("ABc", host.text());
    }

    @Test
    public void deleteShiftsAgainOnlyAtStartAfterSentenceEndOrLineBreak() {
        host.type("a");
        host.key(Keyboard.KEYCODE_DELETE);
        // Delete sets shift again only when the text before the cursor is empty, ends in ". " or
        // ends in a line break; "bo" after deleting the "d" is none of these.
        assertTrue("start of text", host.keyboardView.isShifted());

        host.type("bod");
        host.key(Keyboard.KEYCODE_DELETE);
        assertFalse("inside a word", host.keyboardView.isShifted());

        host.type(". e");
        host.key(Keyboard.KEYCODE_DELETE);
        assertTrue("after \". \"", host.keyboardView.isShifted());

        host.type("f");
        host.key(Keyboard.KEYCODE_DONE);
        host.type("g");
        host.key(Keyboard.KEYCODE_DELETE);
        assertTrue("after a line break", host.keyboardView.isShifted());
        assertEquals("Bo. F\n", host.text());
    }

    @Test
    public void spaceAfterASentenceEndShiftsAlsoWhenTheCapitalIsNoLongerPending() {
        // A leading space keeps the capital pending, so "hi" becomes "Hi"; the "x" directly after
        // the dot is small, yet once it is deleted a space after the dot still shifts for "y".
        host.key(' ');
        host.type("hi.x");
        host.key(Keyboard.KEYCODE_DELETE);
        host.type(" y");
        assertEquals(" Hi. Y", host.text());

        // Typing a comma over a selection replaces the selected " Hi" with it.
        host.editor.setSelection(0, 3);
        host.key(',');
        assertEquals(",. Y", host.text());
    }

    @Test
    public void deleteRemovesASelectionAndTheWordIsNoLongerRewrittenFromIt() {
        host.type("ab");
        host.editor.setSelection(0, 2);
        host.key(Keyboard.KEYCODE_DELETE);
        assertEquals("", host.text());

        // The "s" is rewritten alone, so deleting the selection also cleared the word kept so far;
        // otherwise "Ab" would still be part of it.
        host.type("s ");
        assertEquals("F ", host.text());
    }

    @Test
    public void doneSendsEnterAsAPressAndARelease() {
        List<Integer> actions = new ArrayList<>();
        // The listener returns false, so the editor still handles each event and inserts the line
        // break.
        host.editor.setOnKeyListener((view, keyCode, event) -> {
            actions.add(event.getAction());
            return false;
        });
        host.key(Keyboard.KEYCODE_DONE);
        assertEquals(Arrays.asList(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP), actions);
        assertEquals("\n", host.text());
    }

    @Test
    public void symbolKeysSwitchLayoutsKeepTheModeAndTypeSpecialSigns() {
        host.key(123456);
        assertEquals('1', firstKeyCode());
        host.key(123458);
        assertEquals(123461, firstKeyCode());
        host.key(123460);
        assertEquals('1', firstKeyCode());
        host.key(123458);

        // A second view from the same service opens on the layout chosen last, so the layout mode
        // is held by the service rather than by the view.
        View again = host.service.onCreateInputView();
        MyKeyboardView keyboardView = again.findViewById(R.id.keyboard);
        assertEquals(123461, keyboardView.getKeyboard().getKeys().get(0).codes[0]);

        // Eight consecutive codes type one sign each, in the order shown.
        for (int code = 123461; code <= 123468; code++) {
            host.key(code);
        }
        assertEquals("•√π÷›€ˆ™", host.text());
        // Checked on the newer view, which must follow the service's switch back to the letter
        // layout.
        host.key(123457);
        assertEquals('q', keyboardView.getKeyboard().getKeys().get(0).codes[0]);
    }

    @Test
    @Config(shadows = RecordingInputMethodManager.class)
    public void globeKeySwitchesToTheNextInputMethod() {
        // The counter is static and shared by every use of the shadow, so it is reset before the
        // key is tapped.
        RecordingInputMethodManager.switches = 0;
        // Key code -101 must make exactly one call to switchToNextInputMethod.
        host.key(-101);
        assertEquals(1, RecordingInputMethodManager.switches);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void keyboardDrawsItsLayoutsAndTheShiftIconOfEachState() throws Exception {
        // Three different colours: at the start of the text shift is on, after "a" it is off, and
        // after a 500 ms hold caps are locked.
        assertEquals(0xFF212121, shiftIconPixel());
        host.type("a");
        assertEquals(0xFF9E9E9E, shiftIconPixel());
        host.hold(Keyboard.KEYCODE_SHIFT, 500);
        assertEquals(0xFFF57C00, shiftIconPixel());

        // These layouts are only drawn; the test passes as long as drawing them does not throw.
        host.key(123456);
        draw();
        host.key(123458);
        draw();
    }

    private int firstKeyCode() {
        return host.keyboardView.getKeyboard().getKeys().get(0).codes[0];
    }

    private Bitmap draw() {
        MyKeyboardView view = host.keyboardView;
        // The width is at most 1080 and the height is left open, so the keyboard picks its own
        // height; layout then fixes the size used for the bitmap.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The colour in the middle of the shift key's icon, as MyKeyboardView places it. */
    private int shiftIconPixel() {
        Bitmap bitmap = draw();
        for (Keyboard.Key key : host.keyboardView.getKeyboard().getKeys()) {
            if (key.codes[0] == Keyboard.KEYCODE_SHIFT) {
                // The icon is three quarters of the key height, placed a quarter of the key width
                // from its left and an eighth of its height from its top. For a 160 px key,
                // iconSize is 120 and the pixel read is 60 px right of the icon's start and 20 +
                // 72 px below the key's top.
                int iconSize = key.height - key.height / 4;
                return bitmap.getPixel(key.x + key.width / 4 + iconSize / 2, key.y + key.height / 8 + iconSize * 3 / 5);
            }
        }
        // A layout without a shift key fails the test instead of reading some other pixel.
        throw new AssertionError("no shift key");
    }

    /** Records the calls that Robolectric's InputMethodManager leaves without effect. */
    @Implements(InputMethodManager.class)
    public static class RecordingInputMethodManager extends ShadowInputMethodManager {
        static int switches;

        @Implementation
        protected boolean switchToNextInputMethod(IBinder imeToken, boolean onlyCurrentIme) {
            switches++;
            return true;
        }
    }
}
