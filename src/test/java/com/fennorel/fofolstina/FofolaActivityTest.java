/*
 * Drives FofolaActivity through Robolectric by writing the enabled and current input methods into
 * the secure settings, then checks which of the three setup steps the screen shows. The tests show
 * step 1 while Fofola is not enabled, step 2 while it is enabled but another keyboard is current,
 * and step 3 once it is also current. assertStep checks every view that belongs to a step, not
 * just the title. Keyboard changes made while the picker holds the focus are only seen by a
 * periodic poll, so some tests sleep and idle the main looper before they assert.
 */
package com.fennorel.fofolstina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FofolaActivityTest {
    /**
     * Both values use the package/.Class form that the settings hold; an enabled list joins
     * several of them with ':'.
     */
    private static final String OTHER = "com.example.keyboard/.OtherKeyboard";
    private static final String FOFOLA = "com.fennorel.fofolstina/.Fofola";

    /**
     * Set by start and used afterwards by the helpers and for the pause, stop and destroy calls.
     */
    private ActivityController<FofolaActivity> controller;

    @Test
    public void stepsGoFromEnablingThroughThePickerToDone() throws Exception {
        // Fofola is neither enabled nor current, so the screen opens at step 1.
        FofolaActivity activity = start(OTHER, OTHER);
        assertStep(1);

        activity.findViewById(R.id.selectKeyboardLayout).performClick();
        // The step 1 button must start the input method settings for a result with request code
        // 22.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, settings.intent.getAction());
        assertEquals(22, settings.requestCode);
        // The settings are changed before the result is delivered because the step is worked out
        // again on the result: Fofola is now enabled but the other keyboard is still current,
        // which gives step 2.
        setKeyboards(OTHER + ":" + FOFOLA, OTHER);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertStep(2);

        pickKeyboard(FOFOLA);
        assertStep(3);

        activity.findViewById(R.id.doneKeyboardLayout).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickingAnotherKeyboardStaysAtStepTwoWhileThePollGoesOn() throws Exception {
        // Enabled but not current, so step 2 shows at once.
        start(FOFOLA, OTHER);
        assertStep(2);

        // Choosing the other keyboard leaves step 2, but the poll keeps running: when Fofola later
        // becomes current with no focus change at all, the poll alone moves the screen to step 3.
        pickKeyboard(OTHER);
        assertStep(2);
        setKeyboards(FOFOLA, FOFOLA);
        waitForPoll();
        assertStep(3);
    }

    @Test
    public void enabledAndCurrentShowsStepThreeAtOnceWithTheTitleFont() {
        FofolaActivity activity = start(FOFOLA, FOFOLA);
        assertStep(3);

        // A TextView despite its id; its typeface family is the font asset path, which only the
        // legacy typeface shadow records.
        TextView title = activity.findViewById(R.id.descriptionImageView);
        assertEquals("fonts/PosterizerKGRough.otf",
                ((ShadowLegacyTypeface) shadowOf(title.getTypeface())).getFontDescription().getFamilyName());
    }

    @Test
    public void leavingBeforeStepThreeStopsTheFocusPoll() {
        start(OTHER, OTHER);
        // Leaving the screen while still before step 3 must cancel the poll's timer.
        controller.pause().stop().destroy();
        // The timer is private, so it is read by reflection.
        Timer timer = ReflectionHelpers.getField(controller.get(), "timer");
        // java.util.Timer rejects new tasks with IllegalStateException once it has been cancelled,
        // so the throw proves the cancel happened.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    /**
     * The settings must be written before setup, because creating and resuming the activity
     * already reads them.
     */
    private FofolaActivity start(String enabled, String current) {
        setKeyboards(enabled, current);
        controller = Robolectric.buildActivity(FofolaActivity.class).setup();
        return controller.get();
    }

    private static void setKeyboards(String enabled, String current) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ENABLED_INPUT_METHODS, enabled);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD, current);
    }

    /** Step 2's button, the picker taking the focus, the choice, and the focus coming back. */
    private void pickKeyboard(String chosen) throws InterruptedException {
        // Focus is given first so that losing it after the click looks like the picker opening
        // over the screen.
        controller.windowFocusChanged(true);
        controller.get().findViewById(R.id.switchKeyboardLayout).performClick();
        controller.windowFocusChanged(false);
        // This lets the poll run while the picker is up; only after that is the choice written and
        // the focus handed back.
        waitForPoll();
        setKeyboards(OTHER + ":" + FOFOLA, chosen);
        controller.windowFocusChanged(true);
        waitForPoll();
    }

    /** Lets the 500 ms focus poll run a few times on the main looper. */
    private static void waitForPoll() throws InterruptedException {
        // Four rounds of 300 ms make 1200 ms, long enough for the 500 ms poll to tick at least
        // twice; each idle then runs what it posted to the main looper.
        for (int i = 0; i < 4; i++) {
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * For step n, index n - 1 is the current one.
     */
    private void assertStep(int step) {
        FofolaActivity activity = controller.get();
        int[] buttons = {R.id.selectKeyboardLayout, R.id.switchKeyboardLayout, R.id.doneKeyboardLayout};
        int[] pointers = {R.id.pointerFirst, R.id.pointerSecond, R.id.pointerThird};
        int[] images = {R.id.firstStepImage, R.id.secondStepImage, R.id.thirdStepImage};
        int[] selected = {R.drawable.first_step_selected, R.drawable.second_step_selected, R.drawable.third_step_selected};
        int[] titles = {R.string.firstStepTitle, R.string.secondStepTitle, R.string.thirdStepTitle};
        int[] descriptions = {R.string.firstStepDescription, R.string.secondStepDescription, R.string.thirdStepDescription};
        for (int i = 0; i < 3; i++) {
            boolean current = i == step - 1;
            // The other steps' buttons are GONE, but their pointers are only INVISIBLE, so the
            // pointers still take up their space.
            assertEquals(current ? View.VISIBLE : View.GONE, activity.findViewById(buttons[i]).getVisibility());
            assertEquals(current ? View.VISIBLE : View.INVISIBLE, activity.findViewById(pointers[i]).getVisibility());
            ImageView image = activity.findViewById(images[i]);
            // Only the current step's image may come from its selected drawable. For step 2 this
            // holds for index 1 alone.
            assertEquals(current, shadowOf(image.getDrawable()).getCreatedFromResId() == selected[i]);
        }
        assertEquals(activity.getString(titles[step - 1]), ((TextView) activity.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals(activity.getString(descriptions[step - 1]),
                ((TextView) activity.findViewById(R.id.descriptionTextView)).getText().toString());
    }
}
