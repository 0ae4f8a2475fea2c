package com.fennorel.fofolstina;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The phone's part for the keyboard: a focused editor in an app, the Fofola service with its input
 * view started on that editor, and keys sent as KeyboardView sends them.
 */
class TypingHost {
    final EditText editor;
    final Fofola service;
    final View inputView;
    final MyKeyboardView keyboardView;

    TypingHost() {
        ActivityController<Activity> app = Robolectric.buildActivity(Activity.class).setup();
        editor = new EditText(app.get());
        // Multi-line, so the Enter sent by done puts a line break into the text.
        editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        app.get().setContentView(editor);
        // The editor needs the focus and a focused window before it hands out an input connection;
        // idle runs what this posted.
        editor.requestFocus();
        app.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();

        service = Robolectric.buildService(Fofola.class).create().get();
        inputView = service.onCreateInputView();
        keyboardView = inputView.findViewById(R.id.keyboard);
        EditorInfo info = new EditorInfo();
        // onCreateInputConnection fills info, and startInput ties the service to the editor as the
        // system would.
        service.onCreateInputMethodInterface().startInput(editor.onCreateInputConnection(info), info);
    }

    /** One tap on the key with this code: onPress, onKey, onRelease. */
    void key(int code) {
        service.onPress(code);
        service.onKey(code, new int[] {code});
        service.onRelease(code);
        // Runs what the key posted to the main looper before the next key.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Holds the key down for this long before it is released. */
    void hold(int code, long millis) throws InterruptedException {
        service.onPress(code);
        // The real sleep is the time the key stays down between onPress and onKey.
        Thread.sleep(millis);
        service.onKey(code, new int[] {code});
        service.onRelease(code);
    }

    /** Taps the key of each character of the text. */
    void type(String text) {
        for (char c : text.toCharArray()) {
            // Each char widens to its own code, so a letter's key code is the character.
            key(c);
        }
    }

    String text() {
        return editor.getText().toString();
    }
}
