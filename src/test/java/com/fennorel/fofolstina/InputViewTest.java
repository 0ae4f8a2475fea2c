/*
 * Checks a new input view as created for TypingHost: letter keys in QWERTZ order, the rewriting
 * switch on, and 24 stickers in the grid.
 */
package com.fennorel.fofolstina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.inputmethodservice.Keyboard;
import android.widget.GridView;

import com.kyleduo.switchbutton.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputViewTest {

    @Test
    public void inputViewHasQwertzKeysSwitchAndTunoStickers() {
        TypingHost host = new TypingHost();

        StringBuilder letters = new StringBuilder();
        for (Keyboard.Key key : host.keyboardView.getKeyboard().getKeys()) {
            // The null check must come first, because keys shown with an icon have no label;
            // multi-character labels are skipped as well.
            if (key.label != null && Character.isLetter(key.label.charAt(0)) && key.label.length() == 1) {
                letters.append(key.label);
            }
        }
        assertEquals("qwertzuiopasdfghjklyxcvbnm", letters.toString());
        assertTrue(((SwitchButton) host.inputView.findViewById(R.id.switchButton)).isChecked());
        assertEquals(24, ((GridView) host.inputView.findViewById(R.id.emojiLayout)).getAdapter().getCount());
    }
}
