package com.fennorel.fofolstina;

import android.content.ContentResolver;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app with Robolectric as its Android host (see README): the setup screen on a phone
 * whose keyboard is another one, then the keyboard typing the -Dtext sentence into an editor.
 */
@RunWith(RobolectricTestRunner.class)
public class FofolaStart {

    /**
     * Prints what a user would see instead of asserting, so it always passes.
     */
    @Test
    public void start() {
        ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();
        String otherKeyboard = "com.example.keyboard/.OtherKeyboard";
        // Both settings name another keyboard, so the setup screen opens at step 1.
        Settings.Secure.putString(settings, Settings.Secure.ENABLED_INPUT_METHODS, otherKeyboard);
        Settings.Secure.putString(settings, Settings.Secure.DEFAULT_INPUT_METHOD, otherKeyboard);
        FofolaActivity setup = Robolectric.buildActivity(FofolaActivity.class).setup().get();
        System.out.println("Setup screen: " + ((TextView) setup.findViewById(R.id.titleTextView)).getText());

        TypingHost host = new TypingHost();
        // The sentence comes from the system property text, with a default when it is unset.
        host.type(System.getProperty("text", "sir pravda, kofola chata. "));
        System.out.println("Typed: " + host.text());
    }
}
