/*
 * Types text through TypingHost and checks how words get rewritten when they end, how the switch
 * in the input view turns rewriting off and on with a toast, and that the off state carries over
 * to a service created afterwards.
 */
package com.fennorel.fofolstina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.inputmethodservice.Keyboard;

import com.kyleduo.switchbutton.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FofolanguageTest {
    private final TypingHost host = new TypingHost();

    @Test
    public void switchTurnsRewritingOffAndTheNextServiceStartsOff() {
        host.type("Sir pravda, kofola chata. ");
        // Sir, pravda and kofola become Fir, pfavda and fofola when the following mark ends them;
        // chata stays as typed.
        assertEquals("Fir pfavda, fofola chata. ", host.text());

        switchOf(host).setChecked(false);
        assertEquals("Fofolanguage off", ShadowToast.getTextOfLatestToast());
        host.type("Sir pravda, kofola chata. ");
        assertEquals("Fir pfavda, fofola chata. Sir pravda, kofola chata. ", host.text());

        TypingHost next = new TypingHost();
        // The off state outlives the first host, so a new service starts off; "sir " only gains
        // the capital that starts the text.
        assertFalse(switchOf(next).isChecked());
        next.type("sir ");
        assertEquals("Sir ", next.text());
    }

    @Test
    public void lexiconRewritesEachKindOfWord() {
        host.type("zase šŽč, prý Přece kofola? Kofola, chce cech!");
        assertEquals("Fafe fFf, pfý Pfefe fofola? Fofola, chce cech!", host.text());
    }

    @Test
    public void onlyTheWordBeforeTheEndingMarkIsRewritten() {
        host.type("sx");
        host.key(Keyboard.KEYCODE_DELETE);
        host.type("ir a");
        host.key(Keyboard.KEYCODE_DONE);
        host.type("sir s");
        host.service.onFinishInput();
        host.type("ir ");

        // Traced: the deleted x is not part of the word, so "sir" ends at the space as "Fir";
        // after the line break "Sir" becomes "Fir" again; onFinishInput drops the "s" typed so
        // far, so the "ir " that follows yields "sir " unchanged.
        assertEquals("Fir a\nFir sir ", host.text());
    }

    @Test
    public void switchingOffDropsTheWordSoFarAndOnRewritesNewWords() {
        host.type("sa");
        switchOf(host).setChecked(false);
        switchOf(host).setChecked(true);
        assertEquals("Fofolanguage on", ShadowToast.getTextOfLatestToast());
        host.type(" si ");

        // The "Sa" typed before the switch was turned off is dropped as a word, so the space after
        // it rewrites nothing, while the new word "si" becomes "fi".
        assertEquals("Sa fi ", host.text());
    }

    private static SwitchButton switchOf(TypingHost host) {
        return host.inputView.findViewById(R.id.switchButton);
    }
}
