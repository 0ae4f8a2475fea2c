/*
 * Clicks the panel buttons of the input view and the sticker views built by the grid's adapter,
 * and checks which of keyboard and grid shows, how many stickers each panel holds, and which
 * button is selected. A tapped sticker is copied to a file and sent with ACTION_SEND to the app
 * running in the foreground. It also becomes first in the favourites panel, which keeps the recent
 * taps, newest first, at most twenty, without repeats.
 */
package com.fennorel.fofolstina;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StickerPanelTest {
    /**
     * Exactly one of these five buttons must be selected at a time.
     */
    private static final int[] BUTTONS = {R.id.keyboardLayoutButton, R.id.emojiTunoLayoutButton,
            R.id.emojiMeflonLayoutButton, R.id.shoutsLayoutButton, R.id.favoritesLayoutButton};

    private final TypingHost host = new TypingHost();
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void panelButtonsSwapTheKeyboardAndTheStickerGrid() {
        assertPanel(R.id.emojiTunoLayoutButton, 24);
        assertPanel(R.id.emojiMeflonLayoutButton, 14);
        assertPanel(R.id.shoutsLayoutButton, 11);
        // Favourites start empty.
        assertPanel(R.id.favoritesLayoutButton, 0);

        click(R.id.keyboardLayoutButton);
        assertEquals(View.VISIBLE, host.keyboardView.getVisibility());
        assertEquals(View.INVISIBLE, grid().getVisibility());
        assertOnlySelected(R.id.keyboardLayoutButton);
    }

    @Test
    public void tappedStickerGoesToTheForegroundAppAndFirstInRecents() throws Exception {
        ComponentName share = new ComponentName("com.example.chat", "com.example.chat.ShareActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(share);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(share, filter);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                "com.example.chat", 1234, new String[] {"com.example.chat"});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        process.importanceReasonCode = 2;
        process.processState = 3;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));

        click(R.id.emojiTunoLayoutButton);
        // Grid positions start at 0 and the drawable names at 1, so position 2 is tuno_emoji3.
        tap(2);

        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The sticker is written as image.png inside a .nomedia folder in the public Pictures
        // directory and shared by its file URI; its bytes must equal the raw drawable.
        File image = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                ".nomedia/image.png");
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/png", sent.getType());
        assertEquals(share, sent.getComponent());
        assertEquals(Uri.fromFile(image), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(app.getResources().openRawResource(R.drawable.tuno_emoji3).readAllBytes(),
                Files.readAllBytes(image.toPath()));
        click(R.id.favoritesLayoutButton);
        assertEquals(R.drawable.tuno_emoji3, stickerAt(0));
    }

    @Test
    public void withoutAForegroundAppNothingIsSent() {
        click(R.id.shoutsLayoutButton);
        tap(0);
        // No running processes are set, so no app is in the foreground and no activity is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void recentsMoveARepeatToTheFrontAndHoldTwenty() {
        click(R.id.emojiTunoLayoutButton);
        // Taps 21 stickers, one more than the recents hold, so the first tap, tuno_emoji1, falls
        // out.
        for (int position = 0; position < 21; position++) {
            tap(position);
        }
        // Tapping tuno_emoji6 again moves it to the front instead of adding it twice: the list
        // becomes emoji6, emoji21, emoji20 and so on down to emoji2, still 20 entries.
        tap(5);

        click(R.id.favoritesLayoutButton);
        assertEquals(20, grid().getAdapter().getCount());
        assertEquals(R.drawable.tuno_emoji6, stickerAt(0));
        assertEquals(R.drawable.tuno_emoji21, stickerAt(1));
        assertEquals(R.drawable.tuno_emoji2, stickerAt(19));
    }

    @Test
    public void tapInFavouritesShowsTheNewOrder() {
        click(R.id.emojiMeflonLayoutButton);
        tap(0);
        tap(1);
        click(R.id.favoritesLayoutButton);
        assertEquals(R.drawable.meflon_emoji2, stickerAt(0));

        // In favourites, position 1 holds meflon_emoji1; tapping it puts it first, and the grid
        // shows the new order at once.
        tap(1);
        assertEquals(R.drawable.meflon_emoji1, stickerAt(0));
        assertEquals(R.drawable.meflon_emoji2, stickerAt(1));
    }

    private void assertPanel(int button, int stickers) {
        click(button);
        assertEquals(View.INVISIBLE, host.keyboardView.getVisibility());
        assertEquals(View.VISIBLE, grid().getVisibility());
        assertEquals(stickers, grid().getAdapter().getCount());
        assertOnlySelected(button);
    }

    private void assertOnlySelected(int button) {
        for (int id : BUTTONS) {
            assertEquals(id == button, host.inputView.findViewById(id).isSelected());
        }
    }

    private void click(int button) {
        host.inputView.findViewById(button).performClick();
    }

    private GridView grid() {
        return host.inputView.findViewById(R.id.emojiLayout);
    }

    private void tap(int position) {
        // getView with no view to reuse builds a fresh sticker view, so the click runs the
        // adapter's own handler.
        grid().getAdapter().getView(position, null, grid()).performClick();
    }

    private int stickerAt(int position) {
        ImageView sticker = (ImageView) grid().getAdapter().getView(position, null, grid());
        return shadowOf(sticker.getDrawable()).getCreatedFromResId();
    }
}
