package com.fennorel.fofolstina;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * ImageView that decodes a GIF from a stream with android.graphics.Movie and shows it frame after
 * frame, scaled to fit and centred.
 */
public class GifDecoderView extends ImageView {

    //The decoded GIF, or null when the stream held none
    private Movie movie;

    //Uptime of the first frame drawn
    private long movieStart;

    /**
     * Movie.decodeStream gives null for a stream it cannot decode, and onDraw then draws as a
     * plain ImageView.
     */
    public GifDecoderView(Context context, InputStream stream) {
        super(context);
        movie = Movie.decodeStream(stream);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            super.onDraw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Zero means no frame has been drawn yet, so the first call starts the clock.
        if (movieStart == 0) {
            movieStart = now;
        }
        // A GIF without timing shows its first frame.
        int duration = movie.duration();
        // The modulo loops the animation: with a 1000 ms GIF, 2500 ms after the first frame it
        // shows time 500.
        movie.setTime(duration > 0 ? (int) ((now - movieStart) % duration) : 0);

        // The smaller ratio fits the whole GIF without distortion. For a 200x100 view and a 50x50
        // GIF, scale is 2 and the offset is (50, 0).
        float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        // Save and restore keep the translation and scale from reaching later drawing on this
        // canvas.
        canvas.save();
        canvas.translate((getWidth() - movie.width() * scale) / 2, (getHeight() - movie.height() * scale) / 2);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        // Draw the next frame as soon as possible.
        invalidate();
    }
}
